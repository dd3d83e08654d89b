package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Stand-in for the chat service (outside this project) that com.elmetia.chat.KTChat talks to over
 * the SDK's server: chat logins (one chat session per user; an older one gets code 600), the
 * messages users send each other (text, user data, images uploaded as files and served back by
 * URL), read marks, each user's own deletions and block lists. It holds only what clients
 * posted. (The chat-active mark, chat/user/active, is FriendEndpoints'.)
 */
public class ChatEndpoints {

	/** Sending to a user who blocked the sender. */
	public static final int BLOCKED = 160101;
	/** The other user does not exist. */
	public static final int NO_USER = 160102;
	/** The user logged in to chat elsewhere since. */
	public static final int FORCED_LOGOUT = 600;

	private static class Message {
		final long id;
		final JSONObject json;
		final HashSet<String> hiddenFor = new HashSet<String>();

		Message(long id, JSONObject json) {
			this.id = id;
			this.json = json;
		}

		String sender() {
			return json.optString("sender_id");
		}

		String receiver() {
			return json.optString("receiver_id");
		}

		boolean visibleTo(String userId) {
			return (sender().equals(userId) || receiver().equals(userId)) && !hiddenFor.contains(userId);
		}

		boolean between(String userId, String peerId) {
			return visibleTo(userId) && (sender().equals(peerId) || receiver().equals(peerId));
		}
	}

	private final SdkServer server;
	private final ArrayList<Message> messages = new ArrayList<Message>();
	/** Blocked user ids, by the user_id of who blocked them. */
	private final HashMap<String, LinkedHashSet<String>> blocks = new HashMap<String, LinkedHashSet<String>>();
	/** The current chat session of each user, by user_id. */
	private final HashMap<String, String> chatSessions = new HashMap<String, String>();

	private ChatEndpoints(SdkServer server) {
		this.server = server;
	}

	private String me(SdkServer.Request request) throws SdkServer.Failure {
		JSONObject user = server.userFor(request);
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user.optString("user_id");
	}

	private LinkedHashSet<String> blocksOf(String userId) {
		if (!blocks.containsKey(userId)) {
			blocks.put(userId, new LinkedHashSet<String>());
		}
		return blocks.get(userId);
	}

	private Message find(String messageId) {
		for (Message message : messages) {
			if (String.valueOf(message.id).equals(messageId)) {
				return message;
			}
		}
		return null;
	}

	private interface Route {
		JSONObject handle(String me, SdkServer.Request request) throws Exception;
	}

	/** Routes a path whose calls need a logged-in user. */
	private void route(String path, final Route route) {
		server.route(path, new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return route.handle(me(request), request);
			}
		});
	}

	public static void register(SdkServer server) {
		new ChatEndpoints(server).routes();
	}

	private void routes() {
		route("chat/user/login", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				if (!me.equals(request.param("user_id"))) {
					throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not this user's session");
				}
				String session = UUID.randomUUID().toString();
				chatSessions.put(me, session);
				return new JSONObject().put("user", server.users.get(me)).put("chat_session", session);
			}
		});
		// after_id 0 (the first poll of a chat login) fetches every unread message; later polls
		// fetch what arrived after the last_id they got.
		route("chat/message/receive", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				if (!request.param("chat_session").equals(chatSessions.get(me))) {
					throw new SdkServer.Failure(FORCED_LOGOUT, "logged in to chat elsewhere");
				}
				long after = Long.parseLong(request.param("after_id"));
				JSONArray list = new JSONArray();
				for (Message message : messages) {
					if (message.receiver().equals(me) && message.visibleTo(me)
							&& (after == 0 ? !message.json.optBoolean("read") : message.id > after)) {
						list.put(message.json);
					}
				}
				return new JSONObject().put("messages", list).put("last_id", String.valueOf(messages.size()));
			}
		});
		route("chat/message/send", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				String receiver = request.param("receiver_id");
				if (!server.users.containsKey(receiver)) {
					throw new SdkServer.Failure(NO_USER, "no such user");
				}
				if (blocksOf(receiver).contains(me)) {
					throw new SdkServer.Failure(BLOCKED, "this user does not take your messages");
				}
				long id = messages.size() + 1;
				JSONObject json = new JSONObject().put("message_id", String.valueOf(id)).put("sender_id", me)
						.put("receiver_id", receiver).put("type", Integer.parseInt(request.param("type")))
						.put("text", request.param("text")).put("time", System.currentTimeMillis())
						.put("extras", new JSONObject(request.param("extras"))).put("read", false);
				if (request.param("user_data") != null) {
					json.put("user_data", request.param("user_data"));
				}
				if (request.files.containsKey("media")) {
					json.put("media_url", server.storeFile(request.files.get("media")));
				}
				messages.add(new Message(id, json));
				return new JSONObject().put("message", json);
			}
		});
		// The count messages with the target before before_id (0: the latest), oldest first.
		route("chat/message/list", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				long before = Long.parseLong(request.param("before_id"));
				int count = Integer.parseInt(request.param("count"));
				ArrayList<JSONObject> page = new ArrayList<JSONObject>();
				for (int i = messages.size() - 1; i >= 0 && page.size() < count; i--) {
					Message message = messages.get(i);
					if (message.between(me, request.param("target_id")) && (before == 0 || message.id < before)) {
						page.add(0, message.json);
					}
				}
				return new JSONObject().put("messages", new JSONArray(page));
			}
		});
		// The latest message of each conversation, latest first.
		route("chat/session/list", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<String, JSONObject>();
				for (int i = messages.size() - 1; i >= 0; i--) {
					Message message = messages.get(i);
					String peer = message.sender().equals(me) ? message.receiver() : message.sender();
					if (message.visibleTo(me) && !latest.containsKey(peer)) {
						latest.put(peer, message.json);
					}
				}
				return new JSONObject().put("sessions", new JSONArray(latest.values()));
			}
		});
		// One message (message_id) or all from a user (target_id) sent to this user become read.
		route("chat/message/read", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				for (Message message : messages) {
					boolean chosen = request.param("message_id") != null
							? String.valueOf(message.id).equals(request.param("message_id"))
							: message.sender().equals(request.param("target_id"));
					if (chosen && message.receiver().equals(me)) {
						message.json.put("read", true);
					}
				}
				return null;
			}
		});
		route("chat/message/delete", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				Message message = find(request.param("message_id"));
				if (message != null && message.visibleTo(me)) {
					message.hiddenFor.add(me);
				}
				return null;
			}
		});
		route("chat/session/delete", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				for (Message message : messages) {
					if (message.between(me, request.param("target_id"))) {
						message.hiddenFor.add(me);
					}
				}
				return null;
			}
		});
		route("chat/user/info", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				String target = request.param("target_id");
				if (!server.users.containsKey(target)) {
					throw new SdkServer.Failure(NO_USER, "no such user");
				}
				return new JSONObject().put("user", server.users.get(target))
						.put("is_blocked", blocksOf(me).contains(target));
			}
		});
		route("chat/block/add", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				String target = request.param("target_id");
				if (!server.users.containsKey(target)) {
					throw new SdkServer.Failure(NO_USER, "no such user");
				}
				blocksOf(me).add(target);
				return null;
			}
		});
		route("chat/block/remove", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				blocksOf(me).remove(request.param("target_id"));
				return null;
			}
		});
		route("chat/block/list", new Route() {
			public JSONObject handle(String me, SdkServer.Request request) throws Exception {
				JSONArray users = new JSONArray();
				for (String userId : blocksOf(me)) {
					users.put(server.users.get(userId));
				}
				return new JSONObject().put("users", users);
			}
		});
	}
}
