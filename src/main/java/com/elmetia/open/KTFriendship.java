package com.elmetia.open;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.addfriends.FriendRequestPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friend.FriendHelper;
import com.elmetia.friend.FriendSettings;
import com.elmetia.widget.ControllerContainer;

import java.util.ArrayList;

/**
 * Public API of the friendship module: the current user's friends, friend requests to send, and
 * the screen of received requests.
 */
public class KTFriendship {

	public interface OnGetFriendsListener {
		void onGetFriendsResult(boolean success, ArrayList<KTUser> friends, int count, KTError error);
	}

	public interface OnAddFriendsListener {
		void onAddFriendResult(boolean success, int count, KTError error);
	}

	public static void friendList(OnGetFriendsListener listener) {
		FriendHelper.getFriends(listener);
	}

	/**
	 * Sends a friend request to each user id. The source the ids came from is not sent to the
	 * server.
	 */
	public static void sendFriendRequests(int sourceType, ArrayList<String> userIds, OnAddFriendsListener listener) {
		FriendHelper.addFriends(userIds, listener);
	}

	/**
	 * Opens the panel on the friends tab, then the received requests over it. The tab then shows
	 * the friend list, not the players it recommends on a first visit, which would cover the
	 * requests.
	 */
	public static void showFriendRequestsView() {
		Intent intent = new Intent();
		intent.putExtra("target-module", 1002);
		// Set before the panel is posted, so the tab reads it when it is built.
		FriendSettings.setShouldCheckFriends(false);
		ElmeTia.showPanel(intent);
		// Posted after the panel's own show message, so the tab host exists when this runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ControllerContainer host = PanelManager.getTabHost();
				// With no tab host the requests page is not shown, and nothing reports that.
				if (host != null) {
					Context context = AppContext.getContext();
					// Pushed onto the tab host, over the friends tab, with an empty Intent.
					host.push(context, new FriendRequestPage(context, new Intent()), null, null);
				}
			}
		});
	}
}
