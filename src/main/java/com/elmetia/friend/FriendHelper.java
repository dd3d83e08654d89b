/*
 * Static helpers for friend lists and friend requests built on FriendApi, which turn raw network
 * callbacks into KTFriendship listener results. A shared static bitmask records friend changes
 * seen through notifications, so that a single handler message can be sent when a window closes.
 * Both request helpers call AppState.update right after sending.
 */
package com.elmetia.friend;

import android.os.Handler;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.AppState;
import com.elmetia.core.CoreConfig;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.core.AppContext;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendRequestResult;
import com.elmetia.user.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FriendHelper {

	/**
	 * Bitmask of pending friend changes: bit 1 marks an accepted request and bit 2 marks a
	 * deletion. It is shared by every observer registered here.
	 */
	public static int pendingFlags;

	public static final void addPendingFlag(int flag) {
		pendingFlags |= flag;
	}

	/**
	 * Registers observers for friend notifications; the handler is notified
	 * when a window closes after a friend change.
	 * 
	 * @param handler
	 */

	public static final void registerFriendObservers(final Handler handler) {
		Observer observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof KTNotification) {
					KTNotification note = (KTNotification) data;
					if ("com.elmetia.windows.closed".equals(note.name)) {
						// Flags are cleared before notifying, so several changes collapse into one
						// message. For example, a delete then an accept make 3, and the next
						// window close sends one message 0 and resets the mask to 0. A close with
						// no flags set sends nothing.
						if (pendingFlags != 0) {
							pendingFlags = 0;
							if (null != handler) {
								handler.sendEmptyMessage(0);
							}
						}
					} else if ("com.elmetia.notification.friend.delete".equals(note.name)) {
						addPendingFlag(2);
					} else if ("com.elmetia.notification.friend.request.accepted".equals(note.name)) {
						addPendingFlag(1);
					}
				}
			}
		};

		NotificationCenter.addObserver(observer, "com.elmetia.windows.closed");
		NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.request.accepted");
	}

	/**
	 * get friends
	 * 
	 * @param listener
	 */
	public static void getFriends(final KTFriendship.OnGetFriendsListener listener) {
		KTNetRequestListener netRequestListener = new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest kRequest, boolean success, Object response, Object error) {
				if (success) {
					ContactsResponse contactsResponse = (ContactsResponse) response;
					// Each entry must be a UserModel, and the reported count is the size of the
					// converted list.
					ArrayList<BaseEntry> friendItems = contactsResponse.getItems();
					ArrayList<KTUser> friends = new ArrayList<KTUser>();
					for (BaseEntry baseEntry : friendItems) {
						UserModel userModel = (UserModel) baseEntry;
						KTUser opUser = userModel.toKTUser();
						friends.add(opUser);
					}
					listener.onGetFriendsResult(success, friends, friends.size(), null);
				} else {
					// On failure the listener gets a null list and a count of 0, with the error
					// cast to KTError.
					KTError ktError = (KTError) error;
					listener.onGetFriendsResult(success, null, 0, ktError);
				}

			}

		};
		FriendApi.fetchFriends(netRequestListener);
		AppState.update(AppContext.getContext());
	}

	/**
	 * add friends
	 * 
	 * @param users
	 * @param listener
	 */
	public static void addFriends(ArrayList<String> users, final KTFriendship.OnAddFriendsListener listener) {

		// When the core is not ready, the listener is told at once with a locally created error
		// and no request is sent.
		if (!CoreConfig.isReady && null != listener) {
			KTError ktError = ToastUtil.createError();
			listener.onAddFriendResult(false, 0, ktError);
			return;
		}
		// Ids are comma-joined: "4" and "8" give "4,8", and an empty list gives an empty string.
		String ids = "";
		for (String id : users) {
			ids += id + ",";
		}
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		KTNetRequestListener netRequestListener = new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest kRequest, boolean success, Object response, Object error) {
				FriendRequestResult requestResult = (FriendRequestResult) response;
				// Success needs a nonzero count. A transport success with count 0 is reported as a
				// failure, with an addFriendFailed error of code 0 when no other error was given.
				if (success && requestResult.count != 0) {
					listener.onAddFriendResult(success, requestResult.count, null);
				} else {
					KTError ktError = (KTError) error;
					if (ktError == null && requestResult != null && requestResult.count == 0) {
						ktError = new KTError(0, AppContext.getContext().getResources().getString(StringIds.addFriendFailed));
					}
					listener.onAddFriendResult(false, requestResult != null ? requestResult.count : 0, ktError);

				}

			}

		};
		FriendApi.sendFriendRequest(ids, netRequestListener);
		AppState.update(AppContext.getContext());
	}

}
