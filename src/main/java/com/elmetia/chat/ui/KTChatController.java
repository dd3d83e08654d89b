/*
 * Runs a one-to-one chat screen for a single target: a nav bar with a target menu, a message list,
 * and an input row with send, gallery and camera buttons. The constructor registers for chat
 * notifications, and handleNotification routes each result back into the list, the header or the
 * loading indicator. onViewCreated binds the views, asks for the target's user info and loads both
 * avatars; the avatar callbacks request messages once both loads end, and the loaded messages
 * become rows through createMessageItems. Outgoing text and images get a row at once, and that row
 * is found again by record id when the send succeeds or fails; images are prepared on a worker
 * thread and return through handleMessage. The shared state is the adapter, the target and
 * contentChanged, which onDestroy turns into a session-changed notification.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbacks;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chatview.TextMessageItem;
import com.elmetia.chatview.MediaMessageItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ItemData;
import com.elmetia.user.UserModel;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.CameraCapture;
import com.elmetia.tools.ImageUtils;
import com.elmetia.tools.PhotoSelection;
import com.elmetia.tools.PopupMenuUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.popup.ListPopup;
import com.elmetia.widget.popup.PopupMenuAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Message rows are built with this controller as their ActionListener, so taps on a row come back
 * through onAction.
 */
public class KTChatController extends PagedController implements ActionListener {
	public static final int ACTION_ITEM_SEND_LOADING = 10;
	public static final int REQUEST_TITLE_PLAYER_DETAILS = 0;
	public static final int REQUEST_TITLE_PLAYER_SHIELD = 2;
	public static final int REQUEST_TITLE_REPORT = 1;

	private ListView messageListView;
	private ItemAdapter messageAdapter;

	private KTChatUser currentUser;
	private KTChatTarget target;

	/**
	 * Set whenever this screen reads, receives, sends or deletes messages; onDestroy posts the
	 * session-changed notification only when it is true.
	 */
	private boolean contentChanged;
	/**
	 * These two flags let whichever avatar callback finishes second start the message request.
	 */
	private boolean selfAvatarLoaded;
	private boolean targetAvatarLoaded;
	/**
	 * Starts at zero, so the first disTimeItem call always returns true.
	 */
	long lastTimeCheckMillis;

	TextView sendButton;
	ImageView addButton;
	EditText inputEditText;
	RelativeLayout bottomLayout;
	LinearLayout addButtonPanel;
	ImageView galleryButton;
	ImageView cameraButton;

	public KTChatController(Context context, Intent intent, HashMap<String, Object> hashMap) {
		super(context, intent);

		// The map must hold a non-null "target", since its id is read at once. Several methods
		// also cast target to KTChatUser, so the value must be a KTChatUser.
		target = (KTChatTarget) hashMap.get("target");
		// onDestroy resets this to null, so the helper holds this target id only while the screen
		// exists.
		KTChatHelper.setTargetId(target.getId());

		// Unread messages are marked read on open, and contentChanged makes onDestroy report the
		// change for this session.
		if (KTChat.unreadMessageCount(context, target) > 0) {
			KTChat.markMessagesAsRead(getContext(), target);
			contentChanged = true;
		}

		currentUser = KTChat.currentLoginUser(getContext());
		// Fills currentUser from the logged-in profile before any row is built, because rows for
		// outgoing messages take currentUser as their sender.
		KTChatHelper.copyProfileToChatUser(LoginManager.getCurrentUser(), currentUser);

		// init notification center
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.failed");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.success");
		NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.failed");

		NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
	}

	@Override
	public void onBackPressed(Context context) {
		// Closes the attachment panel and re-pins the input row before the base class handles
		// back. This relies on bottomLayout, which findViews sets.
		hideAddButtonView();

		super.onBackPressed(context);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chatView;
	}

	@Override
	protected View createHeaderView(Context context) {
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		// The title switches to the "blocked" format string while the target is blocked;
		// replaceHeaderView rebuilds it after block state changes.
		if (((KTChatUser) target).isBlocked) {
			String blocked = AppContext.getContext().getString(StringIds.blockedTitle);
			config.title = String.format(ToastUtil.convertFormat(blocked), target.displayName());
		} else {
			config.title = target.displayName();
		}

		config.iconRes = DrawableIds.chatMenuIcon;
		config.backHorizontal = true;
		config.clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ObserverRegistry.hideSoftInput(getView());

				Activity rootActivity = (Activity) AppContext.getContext();
				MenuInflater menuInflater = rootActivity.getMenuInflater();
				Menu menu = new PopupMenuAdapter(rootActivity);
				menuInflater.inflate(MenuIds.chatTargetMenu, menu);

				// Block is offered only while the target is not blocked. This is checked each time
				// the menu opens, so it follows the latest block state.
				if (((KTChatUser) target).isBlocked) {
					menu.removeItem(ResourceIds.menuBlock);
				}

				PopupMenuUtils.showMenu((Activity) AppContext.getContext(), getView(), menu, new ListPopup.ItemClickListener() {
					@Override
					public void onDismissed(ListPopup listPopup) {
					}

					@Override
					public void onItemSelected(ListPopup listPopup, MenuItem menuItem) {
						int itemId = menuItem.getItemId();
						// Opens the profile screen with a UserModel that carries only the target's
						// id.
						if (itemId == ResourceIds.menuProfile) {
						    Context context = AppContext.getContext();
				            UserModel theUser = new UserModel();
				            theUser.userId = target.getId();
				            HashMap<String, Object> params = new HashMap<String, Object>();
				            params.put("model", theUser);
				            UserProfileController controller = new UserProfileController(context, null, params);
				            pushControllerInHorizontal(context, controller);
						} else if (itemId == ResourceIds.menuBlock) {
							confirmBlockUser(target);
						}
					}
				});
			}
		};

		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		findViews(view);
		bindInputListeners();

		// The reply arrives as userinfo.get.success, which copies isBlocked into target and
		// rebuilds the header.
		KTChat.requestUserInfo(getContext(), (KTChatUser) target);
		// loadAvatars also shows the loading indicator and starts the first message request.
		loadAvatars();
	}

	@Override
	protected void refreshContent() {

	}

	@Override
	protected boolean showLoadMoreFooter() {
		return false;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return false;
	}

	@Override
	public void handleNotification(KTNotification notification) {
		// An incoming message always sets contentChanged, but it is listed only when its sender id
		// matches this screen's target. Messages from other chats are ignored here.
		if (notification.matches("elmetia.notification.chat.message.receive_success")) {
			contentChanged = true;
			KTChatMessage recievedMessage = (KTChatMessage) notification.data;
			if (recievedMessage.sender.getId().equals(target.getId())) {
				// Replaces the sender and receiver with this screen's objects, so the row uses the
				// profiles already loaded here.
				recievedMessage.sender = target;
				recievedMessage.receiver = currentUser;

				addMessageItem(createMessageItem(recievedMessage), false);
				KTChat.markMessageAsRead(getContext(), recievedMessage);
			}
		} else if (notification.matches("elmetia.notification.chat.message.send.success")) {
			KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
			contentChanged = true;
			KTChatMessage sendedMessage = (KTChatMessage) notification.data;

			String recordId = sendedMessage.recordId;
			// A send from an earlier chat screen can finish before this one lists any message.
			ListItem item = messageAdapter == null ? null : messageAdapter.findItemById(recordId);
			if (item != null) {
				// The row is looked up by the record id of the sent message. If no row matches,
				// for example after a delete, the notification changes only contentChanged.
				item.update(0, 0, notification.data);
				int position = messageAdapter.indexOfId(sendedMessage.recordId);
				// The first row (0) has no predecessor, and -1 is not found. With the last message
				// at 10:00:00 and this one at 10:05:01, the gap is 301000 ms > 300000 and event 4
				// shows the time.
				if (position > 0) {
					ItemData data = (ItemData) ((ListItem) messageAdapter.getItem(position - 1)).getData();
					KTChatMessage lastMessage = (KTChatMessage) data.getObject();
					if (lastMessage != null) {
						boolean showTime = (sendedMessage.time - lastMessage.time > 1000 * 60 * 5);
						if (showTime)
							item.update(4, notification.code, notification.data);
					}
				}

				KTLog.d("KTChatController", "KTChatController.refreshItem");
				// Update code 6 receives the row's current child view, so a row that is on screen
				// can redraw in place.
				item.update(6, 0, PageUtils.findChildForItem(messageListView, item));
			}
		} else if (notification.matches("elmetia.notification.chat.message.send.failed")) {
			contentChanged = true;
			KTChatMessage sendedMessage = (KTChatMessage) notification.data;
			String recordId = sendedMessage.recordId;
			ListItem item = messageAdapter == null ? null : messageAdapter.findItemById(recordId);
			if (item != null) {
				// The failure code is passed on with code 1 and again with the view refresh, so
				// the row can show its failed state.
				item.update(1, notification.code, notification.data);
				item.update(6, notification.code, PageUtils.findChildForItem(messageListView, item));
			}
		} else if (notification.matches("elmetia.notification.chat.messages.load.success")) {
			getPullRefreshView().stopRefreshing();

			ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>) notification.data;
			if (messages != null && !messages.isEmpty()) {
				for (KTChatMessage message : messages) {
					// Own messages keep their sender object, which is refreshed from the login
					// profile. Every other message is given target as its sender.
					if (KTChatHelper.isMessageSendFromMe(message)) {
						KTChatHelper.copyProfileToChatUser(LoginManager.getCurrentUser(), (KTChatUser) message.sender);
					} else {
						message.sender = target;

						// Only incoming messages with status 1 are marked read.
						if (message.status == 1)
							KTChat.markMessageAsRead(getContext(), message);
					}
				}

				// A full load replaces what is listed. Clearing first keeps rows from appearing
				// twice, and the new list is then inserted at index 0 of the empty adapter.
				if (messageAdapter != null && messageAdapter.getCount() > 0) {
					messageAdapter.clearItems();
					setSendingState(false);
				}

				addMessageItems(createMessageItems(messages), true);
			}
		} else if (notification.matches("elmetia.notification.chat.messages.load.failed")) {
			getPullRefreshView().stopRefreshing();
		} else if (notification.matches("elmetia.notification.chat.messages.get.success")) {
			// A finished fetch triggers a request for the stored messages, which then arrive as
			// messages.load.success.
			KTChat.requestMessages(getContext(), target, false);
		} else if (notification.matches("elmetia.notification.chat.messages.download.success")) {
			hideLoading();
			// Passes false so that, if the downloaded file is still missing, showImageMessage does
			// not start another download and loop.
			showImageMessage((KTChatMessage) notification.data, false);
		} else if (notification.matches("elmetia.notification.chat.messages.download.failed")) {
			hideLoading();
		} else if (notification.matches("elmetia.notification.chat.user.block.success")) {
			hideLoading();
			((KTChatUser) target).isBlocked = true;
			replaceHeaderView();
		} else if (notification.matches("elmetia.notification.chat.user.block.failed")) {
			hideLoading();
			ToastUtil.showToast(StringIds.blockFailed);
		} else if (notification.matches("elmetia.notification.chat.userinfo.get.success")) {
			hideLoading();
			KTChatUser infoUser = (KTChatUser) notification.data;
			// Replies for other users are ignored, apart from hiding the loading indicator.
			if (infoUser.userId.equals(((KTChatUser) target).userId)) {
				((KTChatUser) target).isBlocked = infoUser.isBlocked;
				replaceHeaderView();
			}
		} else if (notification.matches("elmetia.notification.chat.userinfo.get.failed")) {
			hideLoading();
		} else if (notification.matches("elmetia.notification.chat.user.logout.success")) {
			KTChatLoginController controller = new KTChatLoginController(getContext());
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	@Override
	public void onAction(final ListItem item, int action, Object data) {
		// data is cast before the switch, so every action delivered here must carry a
		// KTChatMessage.
		final KTChatMessage message = (KTChatMessage) data;
		switch (action) {
		case 2:
		case 100:
			showImageMessage(message, true);
			break;
		case 3:
		case 101:
			showMessageMenu(data, item);
			break;
		case 7:
			PopupMenuUtils.showMenuRes((Activity) AppContext.getContext(), getView(), MenuIds.resendMenu,
					new ListPopup.ItemClickListener() {
						@Override
						public void onDismissed(ListPopup listPopup) {
						}

						@Override
						public void onItemSelected(ListPopup listPopup, MenuItem menuItem) {
							int itemId = menuItem.getItemId();
							if (itemId == ResourceIds.menuFailedDelete) {
								KTChat.deleteMessage(getContext(), message);
								messageAdapter.removeItem(item);
								contentChanged = true;
							} else if (itemId == ResourceIds.menuResend) {
								// Resend deletes the stored copy and its row, then clears both ids
								// so the message is sent again as a new one with a fresh row at
								// the bottom.
								KTChat.deleteMessage(getContext(), message);
								messageAdapter.removeItemById(message.recordId);
								message.messageId = null;
								message.recordId = null;
								addMessageItem(createMessageItem(message), true);
								KTChat.sendMessage(getContext(), message);
							}

							if (messageListView != null)
								messageAdapter.refresh();
						}
					});

			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View sender) {
		int viewId = sender.getId();
		final Activity rootActivity = (Activity) AppContext.getContext();

		if (viewId == ResourceIds.addButton) {
			// Opening the panel hides the keyboard. It clears the row's ALIGN_PARENT_BOTTOM rule
			// (0 removes it) and anchors the input row above the panel, so the panel shows below
			// it.
			if (addButtonPanel.getVisibility() == View.GONE) {
				ObserverRegistry.hideSoftInput(getView());
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				layoutParams.addRule(RelativeLayout.ABOVE, ResourceIds.addButtonPanel);
				bottomLayout.setLayoutParams(layoutParams);
				addButtonPanel.setVisibility(View.VISIBLE);
			} else {
				hideAddButtonView();
			}
		} else if (viewId == ResourceIds.sendButton) {
			hideAddButtonView();
			sendTextMessage();
		} else if (viewId == ResourceIds.galleryButton) {
			Intent intent = new Intent();
			intent.setClass(rootActivity, GetPhotoActivity.class);
			intent.putExtra("path_only", true);
			// PhotoCallbacks.callback is a single static slot, so a later picker request replaces
			// this callback.
			PhotoCallbacks.callback = new PhotoCallback() {
				@Override
				public void onPhotoPicked(Bitmap bitmap, Uri path) {
					if (path != null)
						processImage(path);
				}
			};

			rootActivity.startActivity(intent);
		} else if (viewId == ResourceIds.cameraButton) {
			// The capture is limited to a single photo before the camera opens.
			PhotoSelection.setMaxCount(1);
			CameraCapture.capture((Activity) getContext(), false, new CameraCapture.Callback() {
				@Override
				public void onCaptured(byte mediaResult, Bitmap bitmap, Uri uri) {
					PageUtils.showImageDialog(getContext().getContentResolver(), uri);
					// processImage ignores a null uri, so a cancelled capture sends nothing.
					processImage(uri);
				}
			});
		}
	}

	public void hideAddButtonView() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
		// Re-pins the input row to the parent bottom and hides the panel, which reverses the
		// opening branch in onClick.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomLayout.setLayoutParams(layoutParams);
		addButtonPanel.setVisibility(View.GONE);
	}

	public void intentGetPhoto(Activity activity, String sdPath) {
		Intent intent = new Intent();
		intent.setClass(activity, GetPhotoActivity.class);
		intent.putExtra("Photograph", true);
		intent.putExtra("path_only", true);
		// Needs a non-null sdPath; getSDPath can return null, which would give the literal
		// "null/elmetia/..." path.
		intent.putExtra("path", Uri.fromFile(new File(sdPath + "/elmetia/tmp/photo/chatPic.png")));
		PhotoCallbacks.callback = new PhotoCallback() {
			@Override
			public void onPhotoPicked(Bitmap bitmap, Uri path) {
				if (path != null) {
					// The picked photo is shown in a dialog and, at the same time, prepared and
					// sent as an image message.
					PageUtils.showImageDialog(getContext().getContentResolver(), path);
					processImage(path);
				}
			}
		};

		activity.startActivity(intent);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		// onPause and onDestroy call deactivateSession, so an active session lasts only while the
		// screen is in the foreground.
		KTChat.activateSession(getContext(), target);
	}

	@Override
	public void onPause(Context context) {
		KTChat.deactivateSession(context, target);
		super.onPause(context);
	}

	@Override
	public void onRefresh() {
		KTLog.v("KTChatController", "TopicList refresh...");
		super.onRefresh();
		ObserverRegistry.hideSoftInput(getView());

		// A pull-to-refresh requests messages with true. load.success or load.failed then stops
		// the refresh spinner.
		KTChat.requestMessages(getContext(), target, true);
	}

	@Override
	public void onDestroy(Context context) {
		// Clears the target id first, then closes the session. If contentChanged is true, it tells
		// listeners that this target's session changed.
		KTChatHelper.setTargetId(null);

		KTChat.deactivateSession(context, target);
		if (contentChanged) {
			KTNotification notification = new KTNotification("elmetia.notification.chat.session.content.changed");
			notification.data = target;
			NotificationCenter.post(notification);
		}

		super.onDestroy(context);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// What 1 carries the prepared image path posted by processImage, so the send runs on
			// the handler's thread.
			sendImageMessage((String) msg.obj);
			break;
		default:
			break;
		}

		// Every message is also passed to the base class, and its result is returned.
		return super.handleMessage(msg);
	}

	public String getSDPath() {
		File sdDir = Environment.getExternalStorageDirectory();

		// Returns null when the platform gives no external storage directory.
		if (sdDir != null)
			return sdDir.toString();
		else
			return null;
	}

	@Override
	protected int[] viewsHasClickEvent() {
		// Lists the four ids that onClick branches on.
		return new int[] { ResourceIds.addButton, ResourceIds.sendButton, ResourceIds.galleryButton, ResourceIds.cameraButton };
	}

	public boolean disTimeItem() {
		// Returns true at most once a minute. After a check at 10:00:00, a call at 10:00:30
		// returns false, and a call at 10:01:01 returns true and moves the mark to 10:01:01.
		long nowTimeCheckMillis = System.currentTimeMillis();
		// one minute
		if ((nowTimeCheckMillis - lastTimeCheckMillis) > 60000) {
			lastTimeCheckMillis = nowTimeCheckMillis;
			return true;
		}
		return false;
	}
	
	protected void copyToClipboard(String str){
		// An empty string leaves the clipboard unchanged.
		if (str.length() > 0) {
			ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(str);
		}
	}

	private void showMessageMenu(Object data, final ListItem item) {
		final KTChatMessage message = (KTChatMessage) data;
		final Activity rootActivity = (Activity) AppContext.getContext();
		MenuInflater menuInflater = rootActivity.getMenuInflater();
		Menu menu = new PopupMenuAdapter(rootActivity);
		menuInflater.inflate(MenuIds.messageMenu, menu);
		// only text messages can be copied
		if (message.type != 3)
			menu.removeItem(ResourceIds.menuCopy);
		
		PopupMenuUtils.showMenu(rootActivity, getView(), menu, new ListPopup.ItemClickListener() {
			@Override
			public void onDismissed(ListPopup listPopup) {
			}

			@Override
			public void onItemSelected(ListPopup listPopup, MenuItem menuItem) {
				int itemId = menuItem.getItemId();
				if(itemId == ResourceIds.menuCopy){
					copyToClipboard(message.text);
				}
				else if (itemId == ResourceIds.menuDelete) {
					KTChat.deleteMessage(getContext(), message);
					// The stored message is deleted in every case, but its row is removed only
					// when the list view exists.
					if (messageListView != null) {
						messageAdapter.removeItem(item);
						messageAdapter.refresh();
					}
				}
			}
		});
	}

	private void confirmBlockUser(final KTChatTarget user) {
		String blockString = AppContext.getContext().getString(StringIds.blockUserConfirm);
		String messageString = String.format(ToastUtil.convertFormat(blockString), user.displayName());
		DialogHelper.showConfirmDialog(getContext(), AppContext.getContext().getString(StringIds.alertTitle), messageString, StringIds.confirm,
				StringIds.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result comes back as user.block.success or user.block.failed in
						// handleNotification.
						KTChat.blockUser(getContext(), (KTChatUser) user);
					}
				}, true);
	}

	private void loadAvatars() {
		// The indicator is hidden by the second avatar callback, or by a later result that calls
		// hideLoading.
		showLoading();
		/* Self avatar */
		String selfAvatarUrl = null;
		if (!TextUtils.isEmpty(currentUser.avatar())) {
			// Avatars are requested at 60 by 60. An empty avatar passes a null URL to the loader.
			selfAvatarUrl = ImageUtils.getResizedUrl(currentUser.avatar(), 60, 60);
		}
		AvatarLoader.loadCircleAvatar(getContext(), selfAvatarUrl, new BitmapLoadListener() {

			@Override
			public void onLoadFailed() {
				// A failed load counts as done, so a missing avatar never blocks the message
				// request.
				onLoaded(null);
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				selfAvatarLoaded = true;
				// Messages are requested only after both avatars load or fail; each callback checks
				// the other flag, so exactly the second one to finish requests.
				if (targetAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
				}
			}
		});

		/* Target avatar */
		String targetAvatarUrl = null;
		if (!TextUtils.isEmpty(target.avatar())) {
			targetAvatarUrl = ImageUtils.getResizedUrl(target.avatar(), 60, 60);
		}
		AvatarLoader.loadCircleAvatar(getContext(), targetAvatarUrl, new BitmapLoadListener() {

			@Override
			public void onLoadFailed() {
				onLoaded(null);
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				targetAvatarLoaded = true;
				if (selfAvatarLoaded) {
					KTChat.requestMessages(getContext(), target, false);
					hideLoading();
				}
			}
		});
	}

	private void findViews(View view) {
		messageListView = (ListView) view.findViewById(ResourceIds.messageList);

		sendButton = (TextView) view.findViewById(ResourceIds.sendButton);
		// sendButton is the only view here that gets the TouchListener.
		sendButton.setOnTouchListener(new TouchListener());
		addButton = (ImageView) view.findViewById(ResourceIds.addButton);

		inputEditText = (EditText) view.findViewById(ResourceIds.inputText);
		bottomLayout = (RelativeLayout) view.findViewById(ResourceIds.bottomLayout);
		addButtonPanel = (LinearLayout) view.findViewById(ResourceIds.addButtonPanel);
		galleryButton = (ImageView) view.findViewById(ResourceIds.galleryButton);
		cameraButton = (ImageView) view.findViewById(ResourceIds.cameraButton);

		// Each attachment button is hidden when its feature check fails. The buttons can still
		// appear in the panel independently of each other.
		if (!KryptaniumFeatureManager.hasFeature(2048L)) {
			cameraButton.setVisibility(View.GONE);
		}

		if (!KryptaniumFeatureManager.hasFeature(4096L)) {
			galleryButton.setVisibility(View.GONE);
		}
	}

	private void bindInputListeners() {
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty input shows the add button in place of send, and any text swaps them
				// back. Because of this, send can only be tapped while text is present.
				if (inputEditText.getText().toString().length() == 0) {
					sendButton.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
				}
			}
		});
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus, the field makes sure it can be focused by touch and takes
				// focus again, so the keyboard targets it.
				if (hasFocus) {
					inputEditText.setFocusable(true);
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					inputEditText.requestFocusFromTouch();
				}
			}
		});
	}

	private void addMessageItem(ListItem item, boolean scrollToBottom) {
		// Nothing is added before onViewCreated sets messageListView, so rows that arrive earlier
		// are dropped.
		if (messageListView != null) {
			boolean bottomMessageVisible;
			if (scrollToBottom) {
				bottomMessageVisible = true;
			} else {
				// Without a forced scroll, the list follows a new row only if the last row was
				// visible before the add. A reader who scrolled up keeps their position.
				int lastVisiblePosition = messageListView.getLastVisiblePosition();
				int lastDataPositon = (messageAdapter == null ? 0
						: messageAdapter.getCount() - 1);
				bottomMessageVisible = (lastVisiblePosition == lastDataPositon);
			}

			if (messageAdapter == null) {
				ArrayList<ListItem> dataList = new ArrayList<ListItem>();
				dataList.add(item);
				// The first row creates the adapter and attaches it to the list, and later rows
				// are appended to it.
				messageAdapter = new ItemAdapter(getContext(), messageListView, dataList);
				messageListView.setAdapter(messageAdapter);
				messageAdapter.refresh();
			} else {
				messageAdapter.addItem(item);
				messageAdapter.refresh();
			}

			if (bottomMessageVisible) {
				messageListView.setSelection(messageAdapter.getCount() - 1);
			}
		}
	}

	private void addMessageItems(ArrayList<ListItem> items, boolean scrollToBottom) {
		if (messageListView != null) {
			// Whether the bottom is visible is measured before the items change, and only then is
			// the list moved to the new last row.
			int lastVisiblePosition = messageListView.getLastVisiblePosition();
			int lastDataPositon = (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
			boolean bottomMessageVisible = (lastVisiblePosition == lastDataPositon);

			if (messageAdapter == null) {
				messageAdapter = new ItemAdapter(getContext(), messageListView, items);
				messageListView.setAdapter(messageAdapter);
				messageAdapter.refresh();
				// A fresh adapter always jumps to the newest row, whatever the scroll position was
				// before.
				messageListView.setSelection(messageAdapter.getCount() - 1);
			} else {
				// Despite its name, true inserts the items at the start of the list and false
				// appends them.
				if (scrollToBottom)
					messageAdapter.insertItems(items, 0);
				else
					messageAdapter.addItems(items);

				messageAdapter.refresh();
			}

			if (bottomMessageVisible) {
				messageListView.setSelection(messageAdapter.getCount() - 1);
			}
		}
	}

	// Prepares the image off the UI thread, then hands its path to handleMessage
	private void processImage(final Object imageSource) {
		if (imageSource != null) {
			new Thread() {
				@Override
				public void run() {
					String imagePath = KTChatHelper.preprocessImagePath(getContext().getContentResolver(), imageSource);
					// If preprocessing yields no path, no message is posted and nothing is sent.
					if (imagePath != null) {
						getHandler().obtainMessage(1, imagePath).sendToTarget();
					}
				}
			}.start();
		}
	}

	private void sendTextMessage() {
		setSendingState(true);

		String messageText = inputEditText.getText().toString();
		// Text is cut to 500 characters, so a 620-character input sends only its first 500.
		if (messageText.length() > 500)
			messageText = messageText.substring(0, 500);

		KTChatMessage message = new KTChatMessage();
		message.text = messageText;
		message.receiver = target;
		message.sender = currentUser;

		message.type = 3;
		// Outgoing text and image messages start with status 3, and the row is added only after
		// the send has been handed to KTChat.
		message.status = 3;
		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");

		ListItem item = createMessageItem(message);
		addMessageItem(item, true);
	}

	private void sendImageMessage(String imagePath) {
		setSendingState(true);

		String inputMessageText = inputEditText.getText().toString();
		KTChatMessage message = new KTChatMessage();
		// Any text typed in the input goes with the image as the message text, and the input is
		// then cleared.
		message.text = inputMessageText;
		message.receiver = target;
		message.sender = currentUser;

		message.type = 2;
		message.status = 3;

		KTChatMedia media = new KTChatMedia();
		media.path = imagePath;
		// Both paths point to the local file, so showImageMessage can open the sent image without
		// a download.
		media.largeImagePath = imagePath;

		message.media = media;
		KTChat.sendMessage(getContext(), message);

		inputEditText.setText("");

		ListItem item = createMessageItem(message);
		addMessageItem(item, true);
	}

	private void setSendingState(boolean editing) {

	}

	private ListItem createMessageItem(KTChatMessage message) {
		ListItem item = null;

		// a time label is shown when more than five minutes passed since the previous message
		boolean showTime = (messageAdapter == null || messageAdapter.getCount() == 0);
		if (!showTime) {
			// A message with no time gets no label unless it is the first row. With the last row
			// at 10:00:00 and this one at 10:04:00, the gap is 240000 ms, which is not above
			// 300000, so no label is shown.
			if (message.time > 0) {
				ItemData data = (ItemData) ((ListItem) messageAdapter.getItem(messageAdapter.getCount() - 1))
						.getData();
				KTChatMessage lastMessage = (KTChatMessage) data.getObject();
				if (lastMessage != null) {
					showTime = (message.time - lastMessage.time > 1000 * 60 * 5);
				}
			}
		}

		// Outgoing messages become MediaMessageItem rows and incoming ones become TextMessageItem
		// rows, whatever their type. Sender and receiver are set to this screen's objects either
		// way.
		if (KTChatHelper.isMessageSendFromMe(message)) {
			message.sender = currentUser;
			message.receiver = target;
			item = new MediaMessageItem(this, message, showTime);
		} else {
			message.sender = target;
			message.receiver = currentUser;
			item = new TextMessageItem(this, message, showTime);
		}

		return item;
	}

	private ArrayList<ListItem> createMessageItems(ArrayList<KTChatMessage> messages) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int messageNum = (messages == null ? 0 : messages.size());
		for (int i = 0; i < messageNum; i++) {
			KTChatMessage message = messages.get(i);

			// Each message is compared only with the one before it in the same list, so the first
			// message of a loaded batch always shows its time.
			boolean showTime = (i == 0);
			if (!showTime) {
				KTChatMessage previousMessage = messages.get(i - 1);
				showTime = (message.time - previousMessage.time > 1000 * 60 * 5);
			}

			if (KTChatHelper.isMessageSendFromMe(message)) {
				message.sender = currentUser;
				message.receiver = target;
				items.add(new MediaMessageItem(this, message, showTime));
			} else {
				message.sender = target;
				message.receiver = currentUser;
				items.add(new TextMessageItem(this, message, showTime));
			}
		}

		return items;
	}

	private void showImageMessage(KTChatMessage message, boolean needLoadFromNet) {
		// largeImagePath is preferred and path is the fallback. When both are empty nothing
		// happens, and media must be non-null.
		String path = message.media.largeImagePath;
		if (TextUtils.isEmpty(path))
			path = message.media.path;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists())
				PageUtils.showImageDataDialog(null, path, null);
			else {
				// A local file opens at once. Otherwise the download runs only when asked for, and
				// download.success calls back here with the file.
				if (needLoadFromNet) {
					showLoading();
					KTChat.downloadMessage(getContext(), message);
				}
			}
		}
	}
}
