/*
 * Second page of the redeem dialog: lists the rewards from the code check and, once the user is
 * logged in, claims them with requestRedeemUsage. The check result and the dialog's close callback
 * arrive in the view-parameter map. When logged out, the status button starts login, and login
 * notifications then trigger the claim and switch the status view and header to the done state.
 * When logged in, the status button posts to this controller's handler, whose handleMessage closes
 * the whole dialog through the callback.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.chatview.RewardItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.redeem.api.RedeemRequests;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.u.pagination.GameRewardsPagination;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedemptionResultController extends BaseController {

	private DialogManager.CloseCallback closeCallback;
	
	private GameRewardsPagination models;
	
	private ListView listView;
	private TextView statusText;
	private ImageView emptyIcon;
	
	
	public RedemptionResultController(Context context, Intent initParams,
			HashMap<String, Object> viewParams) {
		super(context, initParams);
		// Both observers are added before the page is shown, so a login finished on the login page
		// pushed from onClick still reaches handleNotification.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.account.login");
		// The login notification is handled at once, even while the page is paused, not queued for later.
		allowNotification("elmetia.notification.account.login");
		closeCallback = (DialogManager.CloseCallback)viewParams.get("closedialog");
		// The check result: its redeemCode is what loadRedemptionResult claims, and its items are
		// the rewards listed.
		models = (GameRewardsPagination) viewParams.get("models");
	}
	
	//将list转换为listItem
	private ArrayList<ListItem> toRewardItems(List<BaseEntry> models) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		
		// Each entry is cast to KTRewardItem, the item class requestRedeemCheck asked the
		// pagination to build.
		for (BaseEntry model : models) {
			items.add(new RewardItem((KTRewardItem) model));
		}
		
		return items;
	}
	
	//展示内容
	private void showRewards(ArrayList<ListItem> items) {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(adapter);
		adapter.refresh();
	}
	
	private void loadContent() {
		// Views must be found before updateLoginState writes the status text and icon and before
		// showRewards sets the adapter.
		findViews();

		updateLoginState();

		getNavigationManager();
		
		showRewards(toRewardItems(models.getItems()));
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.redemptionResult;
	}
	
	@Override
	protected View createHeaderView(Context context) {
		NavConfig config = new NavConfig();
		// The title follows login state when the header is built; after login, handleNotification
		// calls replaceHeaderView to rebuild it.
		if (LoginManager.isLoggedIn()) {
			config.title = getContext().getResources().getString(StringIds.redemptionTitle);
		} else {
			config.title = getContext().getResources().getString(StringIds.loginTitle);
			config.backHorizontal = true;
		}
		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		loadContent();
	}
	
	// looks up the list, status text and icon views
	public void findViews() {
		listView = (ListView) getView().findViewById(ResourceIds.rewardList);
		statusText = (TextView) getView().findViewById(ResourceIds.redeemStatusButton);
		emptyIcon = (ImageView) getView().findViewById(ResourceIds.redeemStatusIcon);
	}
	
	//登录成功立刻刷新页面
	public void updateLoginState() {
		
		// When already logged in, the claim starts at once; otherwise it waits for the login
		// notification.
		if (LoginManager.isLoggedIn()) {
			loadRedemptionResult();
			statusText.setText(StringIds.redemptionDone);
			emptyIcon.setVisibility(View.GONE);
		} else {
			statusText.setText(StringIds.loginPrompt);
			emptyIcon.setVisibility(View.VISIBLE);
		}
		
		
		
	}

	public void getNavigationManager() {
	}

	public void loadRedemptionResult() {
		showLoading();
		// The time is captured once, so the value sent with the claim is the same one used to
		// verify the response.
		final String code = models.redeemCode;
		final long time = System.currentTimeMillis();
		addRequestTag(RedeemRequests.requestRedeemUsage(code, time, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				hideLoading();

				if (success) {
					GameRewardsPagination models = (GameRewardsPagination) result;
					
					// A response for another code, or one whose signature fails for the sent time,
					// is dropped without delivering rewards or showing a message.
					if (!code.equals(models.redeemCode)) {
						return;
					}
					
					if (!models.verifySignature(time)) {
						return;
					}
					
					// Entries are copied into an ArrayList of KTRewardItem for
					// ChannelConfig.deliverRewards.
					ArrayList<KTRewardItem> items = new ArrayList<KTRewardItem>();
					for (int i=0; i<models.getItems().size(); i++) {
						items.add((KTRewardItem) models.getItems().get(i));
					}
					ChannelConfig.getInstance().deliverRewards(items);
				} else {
					// A failed claim closes this page and then toasts the error description.
					close(AppContext.getContext(), null, null);
					ToastUtil.showToast(((KTError)error).description);
				}

			}
		}));
		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Any message closes the whole dialog, since the callback is DialogManager's, which calls
		// dismiss.
		closeCallback.onClose();
		return super.handleMessage(msg);
	}
	
	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);
		KTLog.v("KTRedemptionResultController", "Redemption.handleNotification:" + notification);
		
		// The login notification starts the claim; the finish notification only updates the status
		// view and header.
		if ("elmetia.notification.account.login".equals(notification.name)) {
			loadRedemptionResult();
		} else if ("com.elmetia.notification.account.loginorregister.finish".equals(notification.name)) {

			statusText.setText(StringIds.redemptionDone);
			emptyIcon.setVisibility(View.GONE);
			
			replaceHeaderView();
		}
	}
	

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.redeemStatusButton };
	}

	@Override
	public void onClick(View v) {
		
		Activity activity = (Activity) getContext();
		
		if (v.getId() == ResourceIds.redeemStatusButton) {
		
			if (LoginManager.isLoggedIn()) {
				// Message 0 reaches handleMessage, which closes the dialog; a logged-out user gets
				// the login page instead.
				getHandler().sendEmptyMessage(0);
			} else {
				LoginRequest params = new LoginRequest();
				params.flowType = 0;
				PageUtils.pushLoginController(RedemptionResultController.this, params);
			} //end if isLogined
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		listView = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
}
