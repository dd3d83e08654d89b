/*
 * Keeps chat state for one logged-in game user in static fields and reports every outcome as a
 * notification instead of a return value. login() first calls stop(), which wipes that state and
 * bumps loginCount, then sends the login request; on success it stores chatSession, fills
 * loginUser and starts a poll chain that repeats every POLL_INTERVAL on the main handler for as
 * long as loginCount is unchanged. Each server reply that carries messages goes through
 * addMessages(), which merges them into the per-peer sessions, skips duplicates and deleted ones,
 * and re-sorts each session by time. Message status is 1 unread incoming, 2 read, 3 sending, 4
 * sent or own, and 5 failed. initWithConfig should run before login, or login sends an empty
 * chat_app_key.
 */
package com.elmetia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kryptanium.cache.FileCache;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.http.HttpClient;
import com.elmetia.open.KTError;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's chat facade. It logs the game user in to the chat service, keeps that user's sessions
 * and messages in memory, and reports every result as a KTNotification named
 * "elmetia.notification.chat.*" (payload in data, error code in code) on the main thread.
 * <p>
 * The chat service is outside code: every request below goes over HttpClient to a "chat/..."
 * path, which the server stand-in answers (stubs/java/standin/server/ChatEndpoints.java). New
 * messages are fetched by polling while logged in.
 */
public class KTChat {
	private static final String TAG = "KTChat";
	/**
	 * Put before every notification name in post(), so "user.login.success" is posted as
	 * "elmetia.notification.chat.user.login.success".
	 */
	private static final String PREFIX = "elmetia.notification.chat.";
	/**
	 * Milliseconds from one poll's response to the next poll request; the next poll is only
	 * scheduled from a response, so a chain has at most one poll in flight.
	 */
	private static final long POLL_INTERVAL = 3000;
	/**
	 * How many older messages requestMessages asks for per server page.
	 */
	private static final int PAGE_SIZE = 20;
	/** Code of a logout forced by the chat service (the user logged in to chat elsewhere). */
	public static final int CODE_FORCED_LOGOUT = 600;

	/**
	 * Bound to the main looper; both notifications and poll rescheduling run through it.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until initWithConfig; isAvailable and the login app key both read it.
	 */
	private static KTChatConfig config;
	/** 1 logged in, 2 logging in, 0 logged out. */
	private static int loginStatus;
	/**
	 * stop() replaces this with a fresh object rather than clearing it, so a user handed out
	 * earlier by currentLoginUser keeps its fields.
	 */
	private static KTChatUser loginUser = new KTChatUser();
	/**
	 * Taken from the login response and sent with every poll; null while logged out.
	 */
	private static String chatSession;
	/** Sessions by target id; each holds the target and its messages, oldest first. */
	private static final LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** For each session deleted here, its latest message id: older messages stay away. */
	private static final HashMap<String, Long> deletedUpTo = new HashMap<String, Long>();
	/**
	 * Id of the target whose incoming unread messages addMessages marks as read on arrival.
	 */
	private static String activeTargetId;
	/**
	 * Poll cursor: "0" asks from the start; it is replaced by each poll's "last_id" and kept when
	 * that is absent.
	 */
	private static String lastMessageId = "0";
	/**
	 * Suffix for local record ids, so two messages made in the same millisecond still differ, as
	 * "r<millis>_1" and "r<millis>_2".
	 */
	private static int recordCount;
	/** Counts logins, so that a poll started for an earlier login stops. */
	private static int loginCount;

	/**
	 * One conversation: target is the other party, and messages are kept sorted by time after each
	 * addMessages.
	 */
	private static class Session {
		KTChatUser target;
		ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
	}

	public static void initWithConfig(Context context, KTChatConfig chatConfig) {
		config = chatConfig;
		// init.success only when the key is non-empty; the config is stored either way, so a later
		// call can replace it.
		post(isAvailable(context) ? "init.success" : "init.failed", null, 0);
	}

	public static boolean isAvailable(Context context) {
		return config != null && !TextUtils.isEmpty(config.appKey);
	}

	/**
	 * Logs in to chat as the given game user, whose SDK session (user_token) the request carries.
	 * The third argument is reserved; callers pass null.
	 */
	public static void login(Context context, final String userId, Object reserved) {
		// Same user already logged in: repost success with no request. A login still in progress
		// (status 2) does not match, so it is restarted and the earlier reply is dropped.
		if (loginStatus == 1 && userId.equals(loginUser.userId)) {
			post("user.login.success", loginUser, 0);
			return;
		}
		// stop() bumps loginCount, so any older login reply or poll sees a mismatch and quits.
		stop();
		loginStatus = 2;
		// Captures this login's number for the reply and the poll chain to compare against.
		final int login = loginCount;
		KTNetRequest request = request("chat/user/login", true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				// A later login or a logout happened meanwhile; this reply is stale and must not
				// touch state.
				if (login != loginCount) {
					return;
				}
				if (!success) {
					// The error code is the KTError code, else 0.
					loginStatus = 0;
					post("user.login.failed", null, codeOf(error));
					return;
				}
				JSONObject data = (JSONObject) result;
				loginStatus = 1;
				// optString gives "" when the field is absent.
				chatSession = data.optString("chat_session");
				readUser(data.optJSONObject("user"), loginUser);
				post("user.login.success", loginUser, 0);
				// Starts the chain with first = true, so unread messages are posted as one batch.
				poll(login, true);
			}
		});
		request.addParameter("user_id", userId);
		// Sends an empty key when initWithConfig was never called.
		request.addParameter("chat_app_key", config == null ? "" : config.appKey);
		HttpClient.sendRequest(request);
	}

	public static void logout(Context context) {
		logout(0);
	}

	/**
	 * code is 0 for a user logout and CODE_FORCED_LOGOUT when polling is refused; listeners read
	 * it from the notification.
	 */
	private static void logout(int code) {
		stop();
		post("user.logout.success", null, code);
	}

	/** Forgets the logged-in user and everything kept for them. */
	private static void stop() {
		loginStatus = 0;
		loginCount++;
		loginUser = new KTChatUser();
		chatSession = null;
		sessions.clear();
		deletedUpTo.clear();
		activeTargetId = null;
		lastMessageId = "0";
	}

	public static int loginStatus(Context context) {
		return loginStatus;
	}

	/** The chat account of the logged-in user; callers copy the game profile into it. */
	public static KTChatUser currentLoginUser(Context context) {
		return loginUser;
	}

	/**
	 * Asks the chat service for the sessions' latest messages, then posts the targets of all
	 * sessions, latest first.
	 */
	public static void requestSessionList(Context context) {
		// change is false, so this keeps the request's default method rather than POST.
		HttpClient.sendRequest(request("chat/session/list", false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (!success) {
					post("sessionlist.get.failed", null, codeOf(error));
					return;
				}
				// May create sessions for peers not yet seen, each with a blank target holding
				// only the id.
				addMessages(((JSONObject) result).optJSONArray("sessions"));
				ArrayList<Session> list = new ArrayList<Session>(sessions.values());
				// Latest last message first; empty sessions count as time 0 and go last. Last
				// times 50, 0 and 120 give the order 120, 50, 0.
				Collections.sort(list, new Comparator<Session>() {
					@Override
					public int compare(Session lhs, Session rhs) {
						return Long.compare(lastTime(rhs), lastTime(lhs));
					}
				});
				List<KTChatTarget> targets = new ArrayList<KTChatTarget>();
				for (Session session : list) {
					targets.add(session.target);
				}
				post("sessionlist.get.success", targets, 0);
			}
		}));
	}

	public static KTChatMessage lastMessage(Context context, KTChatTarget target) {
		Session session = sessions.get(target.getId());
		return session == null || session.messages.isEmpty() ? null
				: session.messages.get(session.messages.size() - 1);
	}

	public static int unreadMessageCount(Context context, KTChatTarget target) {
		Session session = sessions.get(target.getId());
		int count = 0;
		if (session != null) {
			for (KTChatMessage message : session.messages) {
				// Only status 1, incoming and unread, counts.
				if (message.status == 1) {
					count++;
				}
			}
		}
		return count;
	}

	public static int totalUnreadMessageCount(Context context) {
		int count = 0;
		for (Session session : sessions.values()) {
			count += unreadMessageCount(context, session.target);
		}
		return count;
	}

	/** Drops the session here; with deleteMessages the chat service drops its messages too. */
	public static void deleteSession(Context context, KTChatTarget target, boolean deleteMessages) {
		// Without deleteMessages nothing is recorded in deletedUpTo, so a later session list can
		// bring the session back.
		Session session = sessions.remove(target.getId());
		if (deleteMessages) {
			long latest = 0;
			// Finds the highest server id among kept messages; local unsent ones have no id and
			// are skipped. Ids "12", "15" and one unsent give 15; with no session it stays 0.
			for (KTChatMessage message : session == null ? new ArrayList<KTChatMessage>() : session.messages) {
				latest = message.messageId == null ? latest : Math.max(latest, Long.parseLong(message.messageId));
			}
			// addMessages then drops any message with this peer whose id is at most this value.
			deletedUpTo.put(target.getId(), latest);
			// No listener, so the server's outcome is never reported.
			KTNetRequest request = request("chat/session/delete", true, null);
			request.addParameter("target_id", target.getId());
			HttpClient.sendRequest(request);
		}
	}

	/** Incoming messages of the active session are read as they arrive. */
	public static void activateSession(Context context, KTChatTarget target) {
		// Affects only messages that arrive later; unread ones already kept stay unread.
		activeTargetId = target.getId();
	}

	public static void deactivateSession(Context context, KTChatTarget target) {
		// Only clears when this target is the active one, so deactivating a stale page does not
		// clear a newer one.
		if (target.getId().equals(activeTargetId)) {
			activeTargetId = null;
		}
	}

	public static void markMessagesAsRead(Context context, final KTChatTarget target) {
		// Marks locally first; the local status stays 2 even when the request fails.
		Session session = sessions.get(target.getId());
		if (session != null) {
			for (KTChatMessage message : session.messages) {
				if (message.status == 1) {
					message.status = 2;
				}
			}
		}
		KTNetRequest request = request("chat/message/read", true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				post(success ? "messages.markasread.success" : "messages.markasread.failed", target, codeOf(error));
			}
		});
		request.addParameter("target_id", target.getId());
		HttpClient.sendRequest(request);
	}

	public static void markMessageAsRead(Context context, final KTChatMessage message) {
		// Nothing to send for a message already read, own, or not yet on the server; success is
		// posted at once.
		if (message.status != 1 || message.messageId == null) {
			post("message.markasread.success", message, 0);
			return;
		}
		// Set before the request, so the same message is not marked twice while it is in flight.
		message.status = 2;
		KTNetRequest request = request("chat/message/read", true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				post(success ? "message.markasread.success" : "message.markasread.failed", message, codeOf(error));
			}
		});
		request.addParameter("message_id", message.messageId);
		HttpClient.sendRequest(request);
	}

	/**
	 * Posts "messages.load.success" with the target's messages, oldest first. fromServer first
	 * fetches a page of messages older than those kept here from the chat service.
	 */
	public static void requestMessages(Context context, final KTChatTarget target, boolean fromServer) {
		if (!fromServer) {
			post("messages.load.success", messagesOf(target), 0);
			return;
		}
		KTNetRequest request = request("chat/message/list", false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (!success) {
					post("messages.load.failed", null, codeOf(error));
					return;
				}
				// The success post carries every kept message for the target, not just this page.
				addMessages(((JSONObject) result).optJSONArray("messages"));
				post("messages.load.success", messagesOf(target), 0);
			}
		});
		request.addParameter("target_id", target.getId());
		// Messages are sorted oldest first, so this is the oldest with a server id, or "0" when
		// none has one.
		request.addParameter("before_id", oldestMessageId(target));
		request.addParameter("count", PAGE_SIZE);
		HttpClient.sendRequest(request);
	}

	/**
	 * Gives a new message its recordId at once and keeps it in its session, then sends it; posts
	 * "message.send.success" or "message.send.failed" with the message.
	 */
	public static void sendMessage(Context context, final KTChatMessage message) {
		// Only a new local message gets a record id; a failed message sent again keeps its own.
		if (message.recordId == null && message.messageId == null) {
			message.recordId = "r" + System.currentTimeMillis() + "_" + (++recordCount);
		}
		if (message.sender == null) {
			message.sender = loginUser;
		}
		// Local time makes it sort last for now; the server time replaces it on success.
		message.time = System.currentTimeMillis();
		message.status = 3;
		// When the session is new and the receiver is a KTChatUser, that object becomes its
		// target.
		Session session = sessionOf(message.receiver.getId(), message.receiver);
		// A message sent again after a failure is not added to its session a second time.
		if (!session.messages.contains(message)) {
			session.messages.add(message);
		}

		KTNetRequest request = request("chat/message/send", true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (!success) {
					message.status = 5;
					post("message.send.failed", message, codeOf(error));
					return;
				}
				JSONObject sent = ((JSONObject) result).optJSONObject("message");
				// Once it has a server id, a poll returning this same message is matched by id in
				// addMessages and not added again.
				message.messageId = sent.optString("message_id");
				message.time = sent.optLong("time");
				message.status = 4;
				post("message.send.success", message, 0);
			}
		});
		request.addParameter("receiver_id", message.receiver.getId());
		request.addParameter("type", message.type);
		request.addParameter("text", message.text == null ? "" : message.text);
		request.addParameter("extras", new JSONObject(message.extras).toString());
		if (message.userData != null) {
			// Sent as a String; addMessages turns it back into bytes with getBytes.
			request.addParameter("user_data", new String(message.userData));
		}
		if (message.media != null && message.media.path != null) {
			// readFile gives empty bytes when the file cannot be read, so the message still goes
			// out with an empty media part.
			request.addFile("media", readFile(message.media.path));
		}
		HttpClient.sendRequest(request);
	}

	/** Drops the message here and at the chat service. */
	public static void deleteMessage(Context context, KTChatMessage message) {
		// The session is keyed by the other party, found by peerOf.
		Session session = sessions.get(peerOf(message).getId());
		if (session != null) {
			session.messages.remove(message);
		}
		// Only a message the server knows (one with a server id) is deleted there.
		if (message.messageId != null) {
			KTNetRequest request = request("chat/message/delete", true, null);
			request.addParameter("message_id", message.messageId);
			HttpClient.sendRequest(request);
		}
	}

	/** Fetches the message's image from the chat service into a local file (largeImagePath). */
	public static void downloadMessage(Context context, final KTChatMessage message) {
		new BitmapLoader().load(message.media.path, new BitmapLoadListener() {
			@Override
			public void onLoadFailed() {
				post("messages.download.failed", message, 0);
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				// Set to FileCache's path for the URL once the loader reports the bitmap loaded.
				message.media.largeImagePath = FileCache.getCachedPath(message.media.path);
				post("messages.download.success", message, 0);
			}
		});
	}

	/** Posts "userinfo.get.success" with the user, its isBlocked read from the chat service. */
	public static void requestUserInfo(Context context, final KTChatUser user) {
		KTNetRequest request = request("chat/user/info", false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (!success) {
					post("userinfo.get.failed", user, codeOf(error));
					return;
				}
				// Missing field reads as false.
				user.isBlocked = ((JSONObject) result).optBoolean("is_blocked");
				post("userinfo.get.success", user, 0);
			}
		});
		request.addParameter("target_id", user.userId);
		HttpClient.sendRequest(request);
	}

	public static void blockUser(Context context, KTChatUser user) {
		// The name prefix gets "success" or "failed" appended, giving "user.block.success".
		setBlocked(user, true, "chat/block/add", "user.block.");
	}

	public static void unblockUser(Context context, KTChatUser user) {
		setBlocked(user, false, "chat/block/remove", "user.unblock.");
	}

	private static void setBlocked(final KTChatUser user, final boolean blocked, String path, final String name) {
		KTNetRequest request = request(path, true, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (success) {
					// The flag changes only when the server accepted the change.
					user.isBlocked = blocked;
				}
				post(name + (success ? "success" : "failed"), user, codeOf(error));
			}
		});
		request.addParameter("target_id", user.userId);
		HttpClient.sendRequest(request);
	}

	/** Posts "blocklist.get.success" with the users the logged-in user has blocked. */
	public static void requestBlockedList(Context context) {
		HttpClient.sendRequest(request("chat/block/list", false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (!success) {
					post("blocklist.get.failed", null, codeOf(error));
					return;
				}
				JSONArray users = ((JSONObject) result).optJSONArray("users");
				List<KTChatTarget> list = new ArrayList<KTChatTarget>();
				// A missing "users" array gives an empty list.
				for (int i = 0; users != null && i < users.length(); i++) {
					KTChatUser user = readUser(users.optJSONObject(i), new KTChatUser());
					user.isBlocked = true;
					list.add(user);
				}
				post("blocklist.get.success", list, 0);
			}
		}));
	}

	/**
	 * Fetches the messages received since the last poll. The first poll after login fetches every
	 * unread message and posts them at once ("messages.get.success"); later ones post each
	 * message ("message.receive_success").
	 */
	private static void poll(final int login, final boolean first) {
		KTNetRequest request = request("chat/message/receive", false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				if (login != loginCount) {
					return;
				}
				// A forced logout ends the chain: logout bumps loginCount and nothing is
				// rescheduled.
				if (!success && codeOf(error) == CODE_FORCED_LOGOUT) {
					logout(CODE_FORCED_LOGOUT);
					return;
				}
				if (success) {
					JSONObject data = (JSONObject) result;
					// Keeps the previous cursor when the reply has no "last_id".
					lastMessageId = data.optString("last_id", lastMessageId);
					ArrayList<KTChatMessage> received = addMessages(data.optJSONArray("messages"));
					// The first poll sends one batch, and only when something arrived.
					if (first && !received.isEmpty()) {
						post("messages.get.success", received, 0);
					}
					for (int i = 0; !first && i < received.size(); i++) {
						post("message.receive_success", received.get(i), 0);
					}
				}
				// Any other failure is retried after POLL_INTERVAL as well.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked again because a logout or new login can happen during the delay.
						if (login == loginCount) {
							poll(login, false);
						}
					}
				}, POLL_INTERVAL);
			}
		});
		request.addParameter("after_id", lastMessageId);
		request.addParameter("chat_session", chatSession);
		HttpClient.sendRequest(request);
	}

	/** Keeps the messages the chat service sent in their sessions; returns those that were new. */
	private static ArrayList<KTChatMessage> addMessages(JSONArray array) {
		ArrayList<KTChatMessage> added = new ArrayList<KTChatMessage>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			// A message is mine when its sender is the logged-in user; the peer is then its
			// receiver.
			boolean mine = loginUser.userId != null && loginUser.userId.equals(json.optString("sender_id"));
			String peerId = json.optString(mine ? "receiver_id" : "sender_id");
			String messageId = json.optString("message_id");
			// Ids compare as numbers: with 15 recorded, id 15 is dropped and id 16 is kept.
			if (deletedUpTo.containsKey(peerId) && Long.parseLong(messageId) <= deletedUpTo.get(peerId)) {
				continue;
			}
			Session session = sessionOf(peerId, null);
			boolean known = false;
			for (KTChatMessage kept : session.messages) {
				// Dedupes by server id, which also catches messages sent from here once they got
				// their id.
				known |= messageId.equals(kept.messageId);
			}
			if (known) {
				continue;
			}
			KTChatMessage message = new KTChatMessage();
			message.messageId = messageId;
			// Record ids of server messages are "m" plus the id, as "m42", apart from local "r..."
			// ones.
			message.recordId = "m" + messageId;
			message.type = json.optInt("type");
			message.text = json.optString("text");
			message.time = json.optLong("time");
			message.sender = mine ? loginUser : session.target;
			message.receiver = mine ? session.target : loginUser;
			boolean read = json.optBoolean("read");
			// Own messages are already sent (4); incoming ones are read (2) or unread (1) per the
			// server.
			message.status = mine ? 4 : (read ? 2 : 1);
			if (json.has("user_data")) {
				message.userData = json.optString("user_data").getBytes();
			}
			JSONObject extras = json.optJSONObject("extras");
			// Null-safe: no extras object means no extras are added.
			for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext();) {
				String key = keys.next();
				message.putStringExtra(key, extras.optString(key));
			}
			if (json.has("media_url")) {
				message.media = new KTChatMedia();
				message.media.path = json.optString("media_url");
			}
			// An unread message in the active session is marked read at once, which also posts
			// message.markasread.
			if (!mine && !read && session.target.userId.equals(activeTargetId)) {
				markMessageAsRead(null, message);
			}
			session.messages.add(message);
			added.add(message);
		}
		// Re-sorts every session by time; the sort is stable, so messages with equal times keep
		// their order.
		for (Session session : sessions.values()) {
			Collections.sort(session.messages, new Comparator<KTChatMessage>() {
				@Override
				public int compare(KTChatMessage lhs, KTChatMessage rhs) {
					return Long.compare(lhs.time, rhs.time);
				}
			});
		}
		return added;
	}

	/** The session with the target, made on first use; a known KTChatUser becomes its target. */
	private static Session sessionOf(String targetId, KTChatTarget known) {
		Session session = sessions.get(targetId);
		if (session == null) {
			session = new Session();
			// The id always overwrites the target's userId, so every session target carries its
			// key.
			session.target = known instanceof KTChatUser ? (KTChatUser) known : new KTChatUser();
			session.target.userId = targetId;
			sessions.put(targetId, session);
		}
		return session;
	}

	private static KTChatTarget peerOf(KTChatMessage message) {
		// Mine when it is the logged-in user object itself or has the same id.
		boolean mine = message.sender == loginUser || message.sender.getId().equals(loginUser.userId);
		return mine ? message.receiver : message.sender;
	}

	private static ArrayList<KTChatMessage> messagesOf(KTChatTarget target) {
		Session session = sessions.get(target.getId());
		// A copy, so callers cannot change a session's list.
		return session == null ? new ArrayList<KTChatMessage>() : new ArrayList<KTChatMessage>(session.messages);
	}

	private static String oldestMessageId(KTChatTarget target) {
		for (KTChatMessage message : messagesOf(target)) {
			if (message.messageId != null) {
				return message.messageId;
			}
		}
		return "0";
	}

	private static long lastTime(Session session) {
		return session.messages.isEmpty() ? 0 : session.messages.get(session.messages.size() - 1).time;
	}

	private static KTChatUser readUser(JSONObject json, KTChatUser user) {
		if (json != null) {
			user.fromJSON(json, null);
			// avatar is filled from headUrl.
			user.avatar = user.headUrl;
		}
		return user;
	}

	private static byte[] readFile(String path) {
		try {
			return KTNetRequest.readAll(new FileInputStream(path));
		} catch (Exception e) {
			KTLog.w(TAG, "media: " + e);
			return new byte[0];
		}
	}

	private static KTNetRequest request(String path, boolean change, KTNetRequestListener listener) {
		// Every chat request is created with true, the user-session flag; change picks POST, else
		// the request's default method.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl(path), true, listener);
		if (change) {
			request.setHttpMethod(KTNetRequest.METHOD_POST);
		}
		return request;
	}

	private static int codeOf(Object error) {
		// 0 for anything not a KTError, including null.
		return error instanceof KTError ? ((KTError) error).code : 0;
	}

	private static void post(String name, Object data, int code) {
		final KTNotification notification = new KTNotification(PREFIX + name);
		notification.data = data;
		notification.code = code;
		// Always queued on the main handler, so even a call from the main thread delivers after it
		// returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.post(notification);
			}
		});
	}
}
