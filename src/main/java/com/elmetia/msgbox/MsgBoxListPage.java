/*
 * Shows the message box as a paged list. On first load it asks GameApi for messages newer than the
 * id stored under kt_query_last_msgid, hands the result to MessageSync, then lists pages of 15
 * messages from cursor; each page's lastMsgId becomes the next cursor. The first page installs a
 * new adapter, later pages are appended to listItems, and unread messages of each page are
 * reported read. Row actions come back through onAction, pull-to-refresh resets cursor to 0 and
 * reloads, and the header button follows accountless mode and login state, rebuilt when login
 * status changes.
 */
package com.elmetia.msgbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageSync;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.listitem.MessageListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.u.pagination.GameInformPagination;
import com.elmetia.u.pagination.GameRewardsPagination;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.profile.AccountSettingsController;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.DeepLinkResult;
import com.elmetia.user.MessageItem;
import com.elmetia.user.UserModel;

import java.util.ArrayList;

public class MsgBoxListPage extends PagedController implements ActionListener {

	ListView listView;
	/**
	 * Checked by onRefresh: while false a pull reloads from cursor 0, otherwise the pull only
	 * stops; updateList sets it back to false.
	 */
	private boolean reloadable;
	/**
	 * Holds the rows of the first page's adapter; later pages are appended here before the adapter
	 * is refreshed.
	 */
	private ArrayList<ListItem> listItems;
	/**
	 * 0 marks a first load, in which refreshContent syncs the latest messages before listing;
	 * otherwise it holds the last message id of the loaded pages.
	 */
	private int cursor = 0;
	/**
	 * The same getLoadMoreFooter view is used as the list footer and serves as the "more" indicator.
	 */
	View footerView = getLoadMoreFooter();

	public MsgBoxListPage(Context ctx, Intent intent) {
		super(ctx, intent);
		ExperimentUtil.setNewStatus(1, false);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.msgbox_list_page;
	}

	@Override
	protected View createHeaderView(final Context context) {
		TabbarFactory.NavConfig conf = new TabbarFactory.NavConfig();
		conf.title = context.getString(R.string.msgbox_title);
		// In accountless mode the header button clears all messages instead of opening settings or
		// login.
		if (CoreConfig.accountless) {
			if (CoreConfig.backVertical) {
				conf.backVertical = true;
			}
			conf.iconRes = R.drawable.clear_icon;
			conf.clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ListView list = (ListView) getView().findViewById(R.id.msgbox_list);
					String msg = context.getString(R.string.msgbox_clear_confirm);
					// The confirm dialog opens only when the list has an adapter with at least one
					// row, so an empty box ignores the tap.
					if (list != null && ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() > 0) {
						DialogHelper.showConfirmDialog(context, null, msg, R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (PageUtils.requireLogin(MsgBoxListPage.this)) {
									MsgBoxListPage.this.showLoading();
									int reqId = GameApi.emptyMessages(new KTNetRequestListener() {
										@Override
										public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
											MsgBoxListPage.this.hideLoading();
											if (success) {
												ItemAdapter adapter = ItemAdapter.from(list);
												// After a successful clear the rows are dropped
												// locally and the empty text is shown, without
												// reloading from the server.
												adapter.clearItems();
												adapter.refresh();
												TextView tv = (TextView) MsgBoxListPage.this.getView().findViewById(R.id.msgbox_empty_text);
												tv.setVisibility(View.VISIBLE);
												tv.setText(R.string.msgbox_empty);

											} else {
												PageUtils.showErrorToast(error);
											}
										}
									});
									MsgBoxListPage.this.addRequestTag(reqId);
									MsgBoxListPage.this.hideLoadMoreFooter();
								}
							}
						}, true);
					}
				}
			};
		} else if (LoginManager.isLoggedIn()) {
			conf.iconRes = R.drawable.settings_icon;
			conf.clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AccountSettingsController controller = new AccountSettingsController(context, null);
					MsgBoxListPage.this.pushControllerInHorizontal(context, controller);
				}
			};
		} else {
			conf.text = context.getString(R.string.login);
			conf.clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// click pop up login page.
					PageUtils.showLoginPage(MsgBoxListPage.this);
				}

			};
		}
		View view = TabbarFactory.buildNavBar(context, this, conf);
		return view;

	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		PanelManager.markActionHandled("action-open-msgbox");
		if (!CoreConfig.accountless) {
			// Only account mode listens for login changes, because only that header depends on
			// login state.
			NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		}
		this.listView = (ListView) view.findViewById(R.id.msgbox_list);
		listView.addFooterView(getLoadMoreFooter());
		// The footer starts hidden with a negative top padding of its own height, so it takes no
		// space until showLoadMoreFooter sets 20 pixels of padding.
		this.getLoadMoreFooter().setVisibility(View.GONE);
		this.getLoadMoreFooter().setPadding(0, -this.getLoadMoreFooter().getHeight(), 0, 0);
		this.bindAdapter(listView);
		// The loading indicator shown here is hidden in loadMessagePage's callback.
		this.showLoading();
		this.refreshContent();
	}
	
	public void removeItem(MessageListItem item){
		ListView li = (ListView)this.getView().findViewById(R.id.msgbox_list);
		if(li != null){
			ItemAdapter adapter = ItemAdapter.from(li);
			adapter.removeItem(item);
			adapter.refresh();
		}
	}
	

	@Override
	public int[] adapterViewIds() {
		return new int[] { R.id.msgbox_list };
	}

	@Override
	protected void refreshContent() {
		if(this.cursor == 0){
			// Without a stored id the query starts from "0".
			int reqId = GameApi.getLatestMessages(PrefsUtil.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0"), new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
					MessageSync.getInstance().handleResult(success, data, error);
					// The first page is listed whether or not the sync succeeded.
					MsgBoxListPage.this.loadMessagePage();
				}
			});
			addRequestTag(reqId);
		} else {
			this.loadMessagePage();
		}

	}

	private void loadMessagePage() {
		int reqId = GameApi.listMessages(this.cursor, 15, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				// The reply can arrive after the page closed; then all view work is skipped.
				if (!isDestroyed()) {
					// The row count is read before any change, so isEmpty tells whether this reply
					// is the first page.
					int sizeBeforeUpdate = getItemCount();
					hideLoading();
					getPullRefreshView().stopRefreshing();
					GameInformPagination page = null;
					if (success) {
						page = (GameInformPagination) data;
						if (page != null) {
							ArrayList<BaseEntry> msgList = page.getItems();
							// The empty text shows only when the reply has no messages and the
							// list had none before; an empty later page keeps existing rows
							// visible.
							if ((msgList == null || msgList.size() == 0) && isEmpty(sizeBeforeUpdate)) {
								TextView tv = (TextView) getView().findViewById(R.id.msgbox_empty_text);
								tv.setVisibility(View.VISIBLE);
								tv.setText(R.string.msgbox_empty);
							} else {
								TextView tv = (TextView) getView().findViewById(R.id.msgbox_empty_text);
								tv.setVisibility(View.GONE);
							}
							// The next cursor is the server's last message id; an empty page has none
							// and keeps the cursor.
							if (!TextUtils.isEmpty(page.lastMsgId)) {
								// lastMsgId must be a decimal integer string, since parseInt
								// throws on anything else.
								MsgBoxListPage.this.cursor = Integer.parseInt(page.lastMsgId);
							}
							ArrayList<ListItem> list = buildItemList(msgList);
							MsgBoxListPage.this.updateList(list, sizeBeforeUpdate);
							MsgBoxListPage.this.markMessagesRead(msgList);
						}
					} else {
						KTError kr = (KTError) error;
						KTLog.d("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + kr.code);
						ToastUtil.showToast(kr.description);
					}
					// Called on success and failure alike, with a null page on failure and the
					// same page size of 15 as the request.
					updatePage(page, !success, 15);
				}
			}
		});
		addRequestTag(reqId);
	}

	/**
	 * A null message list gives an empty row list; every entry must be a MessageItem.
	 */
	private ArrayList<ListItem> buildItemList(ArrayList<BaseEntry> messages) {
		int size = messages == null ? 0 : messages.size();
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			MessageItem message = (MessageItem) messages.get(i);
			list.add(new MessageListItem(this, message));
		}
		return list;
	}

	private void updateList(ArrayList<ListItem> aList, int sizeBeforeUpdate) {
		reloadable = false;
		ListView list = (ListView) this.getView().findViewById(R.id.msgbox_list);
		// The first page replaces the adapter with one built over the new rows; later pages attach
		// each row to the existing adapter before adding it.
		if (this.isEmpty(sizeBeforeUpdate)) {
			listItems = aList;
			list.setAdapter(new ItemAdapter(getContext(), list, listItems));
		} else {
			ItemAdapter adapter = ItemAdapter.from(list);
			int size = aList == null ? 0 : aList.size();
			for (int i = 0; i < size; i++) {
				ListItem item = aList.get(i);
				item.attachAdapter(adapter);
				listItems.add(item);
			}
			adapter.refresh();
		}
	}

	/**
	 * Collects ids of messages whose status is "0", each led by a comma, so ids 7 and 9 give
	 * ",7,9"; readMessages is sent only when at least one was found.
	 */
	private void markMessagesRead(ArrayList<BaseEntry> msgList) {
		String msgIds = "";
		int size = msgList == null ? 0 : msgList.size();
		for (int i = 0; i < size; i++) {

			MessageItem msg = (MessageItem) msgList.get(i);
			String status = msg.status;
			String msgId = msg.id;
			if (status != null && msgId != null && status.equals("0")) {
				msgIds += "," + msgId;
			}
		}

		// get device id;
		String deviceId = SysUtils.generateDeviceId(getContext());

		// get external user id
		String extId = Config.externalUserId + "";

		// access token

		String accessToken = null;
		UserModel userInfo = LoginManager.getCurrentUser();
		if (userInfo != null) {
			accessToken = userInfo.userToken;
		}

		if (!TextUtils.isEmpty(msgIds)) {
			GameApi.readMessages(msgIds, null);
		}
	}

	@Override
	protected boolean showLoadMoreFooter() {
		// Restores the footer with 20 pixels of padding above and below, undoing the negative
		// padding set by hideLoadMoreFooter.
		this.getLoadMoreFooter().setVisibility(View.VISIBLE);
		this.getLoadMoreFooter().setPadding(0, 20, 0, 20);
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		this.getLoadMoreFooter().setVisibility(View.GONE);
		this.getLoadMoreFooter().setPadding(0, -this.getLoadMoreFooter().getHeight(), 0, 0);
		return true;
	}
	

	@Override
	protected void handleNotification(KTNotification n) {
		if ("elmetia.notification.account.loginstatuschanged".equals(n.name)) {
			// Rebuilding the header swaps the settings and login buttons to match the new state.
			replaceHeaderView();
		}
	}

	@Override
	public void onAction(ListItem item, int action, Object obj) {
		// obj is cast to MessageItem before the switch, so every action, even an unhandled one,
		// needs a MessageItem.
		MessageItem msg = (MessageItem) obj;
		// Action 4 claims rewards with a dialog, 5 requests a deep link, 3 reports the promotion
		// and opens msg.link, 0 shows msg.image, 2 deletes the message; others are ignored.
		switch (action) {
		case 4:
			claimRewardWithDialog(item, msg);
			break;
		case 5:
			claimReward(msg);
			break;
		case 3:
			addRequestTag(GameApi.requestPromotion(msg.id, null));
			ToastUtil.openUrl(msg.link);
			break;
		case 0:
			PageUtils.showImageDataDialog(null, null, msg.image);
			break;
		case 2:
			deleteMessage(item, msg);
			break;
		default:
			break;
		}
	}

	private void deleteMessage(final ListItem item, final MessageItem msg) {
		// Deleting needs a login; the row is removed only after the server confirms.
		if (PageUtils.requireLogin(this)) {
			showLoading();
			addRequestTag(GameApi.deleteMessage(msg.id, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
					MsgBoxListPage.this.hideLoading();
					if (success) {
						MsgBoxListPage.this.removeItem((MessageListItem)item);
						ToastUtil.showToast(R.string.msgbox_deleted);
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			}));
		}
	}

	private void claimRewardWithDialog(final ListItem item, final MessageItem msg) {
		if (PageUtils.requireLogin(this)) {
			final KTNetRequestListener listener = new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
					if (!MsgBoxListPage.this.isDestroyed()) {
						hideLoading();
					}
					if (success) {
						GameRewardsPagination page = (GameRewardsPagination)data;
						// Rewards are delivered only when the response signature verifies against
						// the message id; a failed check ends silently with no toast.
						if(page.verifySignatureWithPrefix(msg.id)){
							item.update(1, 0, null);
							ArrayList<KTRewardItem> rewardList = new ArrayList<KTRewardItem>();
							if (page != null) {
								for (int i = 0; i < page.getItems().size(); i++) {
									KTRewardItem reward = (KTRewardItem) page.getItems().get(i);
									rewardList.add(reward);
								}
							}
							// Rewards go to ChannelConfig as the list of KTRewardItem taken from
							// the page.
							ChannelConfig.getInstance().deliverRewards(rewardList);
							// The rewards reach the game even after the page has closed; the dialog
							// only shows on the open page.
							if (!MsgBoxListPage.this.isDestroyed()) {
								Context ctx = MsgBoxListPage.this.getContext();
								String title = ctx.getString(R.string.reward_received);
								DialogHelper.showConfirmDialog(ctx, null, title, R.string.ok, R.string.cancel, null, false);
							}
						}
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			};
			showLoading();
			GameApi.requestRewards(msg.id, listener);
		}
	}

	public void claimReward(final MessageItem msg) {
		// Needs no login; the request carries the message id and this device's generated id.
		String deviceId = SysUtils.generateDeviceId(AppContext.getContext());
		addRequestTag(GameApi.requestDeepLink(msg.id, deviceId, new KTNetRequestListener() {
					
					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
						if (success) {
							DeepLinkResult deeplinkResult = (DeepLinkResult) data;
							// A successful deep link hands its payload to ChannelConfig and closes
							// the ElmeTia UI.
							ChannelConfig.getInstance().handleDeepLink(deeplinkResult.deepLink);
							ElmeTia.dismiss();
						} else {
							KTError kr = (KTError) error;
							String msg = kr.description;
							int errorCode = kr.code;
							ToastUtil.showToast(msg);
							KTLog.e("YpMsgBoxListPage", "getRewards failed, errorCode = " + errorCode);
						}
					}
				}));
	}
	
	

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// Resets cursor so refreshContent goes through the first-load sync again.
		if(!reloadable){
			this.cursor = 0;
			reload();
		} else {
			this.getPullRefreshView().stopRefreshing();
		}
	}

	@Override
	public void onBackPressed(Context context) {
		this.backInVertical(context);
	}
	
	
	@Override
	public void onDestroy(Context context) {
		ExperimentUtil.setNewStatus(1, false);
		this.listItems = null;
		// Pending rewards and links held by ChannelConfig are cleared when the page closes.
		ChannelConfig.pendingRewards.clear();
		ChannelConfig.pendingLinks.clear();
		super.onDestroy(context);
	}
}
