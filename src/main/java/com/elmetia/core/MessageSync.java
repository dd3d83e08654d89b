package com.elmetia.core;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.core.api.GameApi;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.notice.NoticeHelper;
import com.elmetia.notice2.NoticeStack;
import com.elmetia.u.pagination.GameInformPagination;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.FriendEntry;
import com.elmetia.user.MessageItem;

import java.util.ArrayList;

/**
 * Keeps the SDK up to date with the game's messages: asks the server for those newer than the
 * last one seen (prefs "kt_query_last_msgid"), remembers the newest and hands the notices among
 * them to NoticeStack; for a logged-in user it also looks for new friend requests.
 */
public class MessageSync {

	private static final MessageSync instance = new MessageSync();

	/**
	 * Set when a fetch starts and cleared only when its reply arrives.
	 */
	private boolean syncing;

	public static MessageSync getInstance() {
		return instance;
	}

	/**
	 * Fetches the new messages, one fetch at a time; new ones raise the message badge, and the
	 * newest popup notice is shown.
	 */
	public void sync() {
		if (syncing) {
			return;
		}
		syncing = true;
		// Starts from "0" when no id has been stored yet.
		String lastId = PrefsUtil.getPreferences(AppContext.getContext()).getString("kt_query_last_msgid", "0");
		GameApi.getLatestMessages(lastId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				// Cleared first, so a sync started from the handlers below is not dropped.
				syncing = false;
				if (handleResult(success, data, error)) {
					ExperimentUtil.setNewStatus(1, true);
				}
				// Shown even when this fetch brought nothing, as long as NoticeStack holds a
				// popup.
				ArrayList<BaseEntry> popups = NoticeStack.getInstance().getPopups();
				if (!popups.isEmpty()) {
					NoticeHelper.showNotice((MessageItem) popups.get(0));
				}
			}
		});
		// Runs alongside the message fetch, not after it, and is not held back by syncing.
		if (LoginManager.isLoggedIn()) {
			checkFriendRequests();
		}
	}

	/**
	 * Raises the friend-request badge (flag 4) when a request came in since the last check.
	 */
	private void checkFriendRequests() {
		long since = PrefsUtil.getPreferences(AppContext.getContext()).getLong("kt_friend_request_time", 0);
		// Seconds, taken before the request, so a request arriving while it runs is caught by the
		// next check.
		final long now = System.currentTimeMillis() / 1000;
		FriendApi.checkFriendRequests(since, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				if (!success) {
					return;
				}
				// The time is stored only on success, so a failed check is tried again from the
				// old time.
				PrefsUtil.commit(PrefsUtil.getEditor(AppContext.getContext()).putLong("kt_friend_request_time", now));
				if (((FriendEntry) data).user != null) {
					ExperimentUtil.setNewStatus(4, true);
				}
			}
		});
	}

	/**
	 * Takes the reply of game/msgbox/latest; returns whether it brought new messages.
	 */
	public boolean handleResult(boolean success, Object data, Object error) {
		if (!success) {
			return false;
		}
		GameInformPagination page = (GameInformPagination) data;
		// An empty page keeps the stored id and raises no badge.
		if (page.getItems().isEmpty()) {
			return false;
		}
		// The newest id is stored before the notices are handed on.
		PrefsUtil.putString(AppContext.getContext(), "kt_query_last_msgid", page.lastMsgId);
		NoticeStack.getInstance().addNotices(page.getItems());
		return true;
	}
}
