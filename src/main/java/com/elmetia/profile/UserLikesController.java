/*
 * Shows a paged list of the users that a given user likes, loaded eight at a time through
 * AccountApi.fetchUserLikes. The user to show comes from argumentMap under "model", and the
 * is_myprofile extra decides whether a last query time is read from and saved to preferences.
 * onViewCreated binds an empty adapter and starts the first load through refreshContent. The
 * request callback builds UserLikeItems, replaces or appends them, toggles the empty tip and
 * reports to updatePage. Action code 1 on an item opens the page for that item's object.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.chatview.UserLikeItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserLikesController extends PagedController implements ActionListener{
	private UserModel userModel;
	private ArrayList<ListItem> likeItems;
	private boolean isMyProfile;
	public static String currentUserId;
	public UserLikesController(Context context, Intent intent, HashMap<String, Object> argumentMap) {
		super(context, intent);
		// argumentMap must hold a UserModel under "model"; its userId is read on every load.
		userModel = (UserModel) argumentMap.get("model");
		// Static, and reset to "0" by each new instance; it is sent as the second argument of
		// every fetch.
		currentUserId = "0";
		isMyProfile = intent.getBooleanExtra("is_myprofile", false);
	}
	
	@Override
	protected View createHeaderView(Context context) {
		NavConfig cfg = new NavConfig();
		cfg.backHorizontal = true;
		if(isMyProfile){
			cfg.title = AppContext.getContext().getString(R.string.kt_my_likes);
		}else{
			cfg.title = AppContext.getContext().getString(R.string.kt_my_likes);
		}
		return TabbarFactory.buildNavBar(context, this, cfg);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(R.id.content_list);
		listView.setAdapter(new ItemAdapter(getContext(), listView, null));
		bindAdapter(listView);
		refreshContent();
		showLoading();
		
	}
	@Override
	public int[] adapterViewIds() {
		return new int[] { R.id.content_list };
	}
	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_user_likes;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		reload();
	}
	
	@Override
	public void onClick(View v) {

	}
	
	@Override
	protected boolean hideLoadMoreFooter() {
		return true;
}
	@Override
	public void onAction(ListItem item, int actionCode, Object actionControlObject) {
		
		switch (actionCode) {
		
		case 1:
			PageUtils.pushModelPage(this, actionControlObject);
			break;
			
		default:
			break;
		}
	}
	private ArrayList<ListItem> buildItems(ArrayList<BaseEntry> profiles) {
		// A null list counts as empty and gives no items. Every entry is cast to UserModel.
		int num = profiles == null ? 0 : profiles.size();
		ArrayList<ListItem> likeItems = new ArrayList<ListItem>();
		long currentTime = 0 ;
		if (isMyProfile) {
			// For one's own profile, the stored query time (0 if none was stored) goes to each
			// item together with isMyProfile.
			currentTime = PrefsUtil.getPreferences(getContext()).getLong("kt_query_user_likes" + LoginManager.getCurrentUser().userId, 0L);
		}
		for (int i = 0; i < num; ++i) {
			BaseEntry baseEntry = profiles.get(i);
			UserModel userModel = (UserModel) baseEntry;
			final UserLikeItem item = new UserLikeItem(userModel, this, currentTime, isMyProfile);
			likeItems.add(item);
		}
		return likeItems;
	}
	@Override
	protected boolean showLoadMoreFooter() {
		return true;
	}
	
	private void showItems(ArrayList<ListItem> items, int pos) {
		// set default text
		TextView defaultTxt = (TextView)getView().findViewById(R.id.kt_default_tip);
		if(LoginManager.getCurrentUser() != null && userModel.userId.equals(LoginManager.getCurrentUser().userId)){
			defaultTxt.setText(R.string.kt_my_likes_nullarray);
		}else{
			defaultTxt.setText(R.string.kt_likes_nullarray);
		}
		
		
		ListView listView = (ListView) getView().findViewById(R.id.content_list);
		// On the first page the adapter is replaced with the new items; later pages are appended
		// and refreshed.
		if (isEmpty(pos)) {
			likeItems = items;
			listView.setAdapter(new ItemAdapter(getContext(), listView, likeItems));
		}else{
			ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
			adapter.addItems(items);
			adapter.refresh();
		}
		
	}

	
	private void loadUserLikes() {

		getContext();
		// The number of items already loaded, used as the offset. For example, after two full
		// pages of 8 it is 16. The callback reuses this captured value to decide between replacing
		// and appending.
		final int pos = getItemCount();

		KTNetRequest request = AccountApi.fetchUserLikes(userModel.userId, currentUserId, pos, 8, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseObject, Object error) {
				// Returns before touching any views once the page is destroyed; onDestroy clears
				// userModel, which the rest of the callback reads.
				if (isDestroyed()) {
					return;
				}
				hideLoading();
				getPullRefreshView().stopRefreshing();
				ContactsResponse response = null;
					if (success) {
						response = (ContactsResponse) responseObject;
						ArrayList<BaseEntry> baseEntries = response.getItems();
						ArrayList<ListItem> items = buildItems(baseEntries);
						showItems(items, pos);
						if (isMyProfile) {
							SharedPreferences.Editor editor = PrefsUtil.getEditor(getContext());
							// The server's query time is saved under a key ending in the shown
							// user's id.
							editor.putLong("kt_query_user_likes" + userModel.userId, response.queryTime);
							PrefsUtil.commit(editor);
						}
						// on the first page, show the default text when the list is empty
						if (isEmpty(pos)) {
							if(response.getTotal() <= 0){
								UserLikesController.this.getView().findViewById(R.id.kt_default_tip).setVisibility(View.VISIBLE);
								
								
							}else{
								UserLikesController.this.getView().findViewById(R.id.kt_default_tip).setVisibility(View.GONE);
							}
						}
					} else {
						PageUtils.showErrorToast(error);
					}
					// Runs on both success and failure; on failure response is null and the error
					// flag is true, and the page size of 8 matches the request.
					updatePage(response, !success, 8);
			}
		});

		// keep track of the request
		addRequestTag(request.getId());
	}
	
	@Override
	protected void refreshContent() {
		loadUserLikes();
		
	}
	@Override
	public void onDestroy(Context context) {
		if (isMyProfile) {
			// Leaving one's own likes clears new-status 16 through ExperimentUtil; the references
			// are then dropped before the base teardown.
			ExperimentUtil.setNewStatus(16, false);
		}
		userModel = null;
		likeItems = null;
		super.onDestroy(context);
	}
	
}
