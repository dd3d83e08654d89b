package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Stand-in for the message endpoints of the SDK's server (a game's server, outside this project):
 * the message box (its messages are also the notices: notify_type 1 popup, 3 interstitial),
 * promotion clicks, rewards claimed from messages, deep links, redeem codes and random players.
 * Games, messages and redeem codes are only those the test or the start set up through
 * {@link #of(SdkServer)}.
 * <p>
 * A message goes out as {msg_id, notify_type, type, status, title, content, icon_url, image, link,
 * button_text}, status being the user's ("0" unread, "1" read, "2" rewards claimed). Rewards go
 * out as {msg_id or redeem_code, contents: [{type_id, name, value}], signature}: the MD5 (hex) of
 * the game's secret, then the message id (or the usage time and the code), then the rewards as
 * "type_id%3Dvalue" joined by "%26".
 */
public class MessageEndpoints {

	public static final int BAD_REQUEST = 180400;

	public static final int NOT_FOUND = 180404;

	/** Rewards already claimed, or a redeem code already used. */
	public static final int USED = 180409;

	private static final WeakHashMap<SdkServer, MessageEndpoints> byServer = new WeakHashMap<SdkServer, MessageEndpoints>();

	private final SdkServer server;

	/** Each game's secret, by app key. */
	private final HashMap<String, String> secrets = new HashMap<String, String>();

	/** Messages, oldest first; one with a user_id is that user's only. */
	private final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();

	/** Each user's status of a message, by user_id ("" before login), then msg_id. */
	private final HashMap<String, HashMap<String, String>> statuses = new HashMap<String, HashMap<String, String>>();

	private final HashMap<String, HashSet<String>> deleted = new HashMap<String, HashSet<String>>();

	/** Redeem codes: {contents, used_by}. */
	private final HashMap<String, JSONObject> codes = new HashMap<String, JSONObject>();

	/** Promotion clicks reported, one {msg_id, user_id} each. */
	public final ArrayList<JSONObject> promotions = new ArrayList<JSONObject>();

	private MessageEndpoints(SdkServer server) {
		this.server = server;
	}

	public static MessageEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	/** The game's app key and the secret its rewards are signed with. */
	public void registerGame(String appKey, String secret) {
		synchronized (server) {
			secrets.put(appKey, secret);
		}
	}

	/**
	 * Adds a message in the shape it goes out in (without msg_id and status), plus "rewards"
	 * [{type_id, name, value}] for type "reward", "deep_link" for type "deeplink" and an optional
	 * "user_id"; notify_type defaults to 2 (the message box only). Returns its msg_id.
	 */
	public String addMessage(JSONObject message) throws Exception {
		synchronized (server) {
			String id = String.valueOf(messages.size() + 1);
			if (!message.has("notify_type")) {
				message.put("notify_type", 2);
			}
			messages.add(message.put("msg_id", id));
			return id;
		}
	}

	/** A redeem code that gives the rewards [{type_id, name, value}] once. */
	public void addRedeemCode(String code, JSONArray rewards) throws Exception {
		synchronized (server) {
			codes.put(code, new JSONObject().put("contents", rewards));
		}
	}

	public static void register(final SdkServer server) {
		final MessageEndpoints m = new MessageEndpoints(server);
		byServer.put(server, m);
		SdkServer.Handler handler = new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return m.handle(request);
			}
		};
		for (String path : new String[] { "game/msgbox/latest", "game/msgbox/list", "game/msgbox/read",
				"game/msgbox/delete", "game/msgbox/empty", "game/message/promotion", "game/rewards/request",
				"game/deeplink/request", "game/redeem/check", "game/redeem/usage", "game/user/randomlist" }) {
			server.route(path, handler);
		}
	}

	private JSONObject handle(SdkServer.Request request) throws Exception {
		JSONObject user = server.userFor(request);
		String userId = user == null ? "" : user.optString("user_id");
		switch (request.path) {
		case "game/msgbox/latest": {
			// Newer than last_msg_id, newest first.
			JSONArray page = new JSONArray();
			for (JSONObject message : visible(userId)) {
				if (Integer.parseInt(message.getString("msg_id")) > intParam(request, "last_msg_id")) {
					page.put(out(message, userId));
				}
			}
			return new JSONObject().put("contents", page);
		}
		case "game/msgbox/list": {
			// pagesize messages older than last_msg_id (0: the newest), newest first; last_msg_id
			// then names the oldest of them.
			int cursor = intParam(request, "last_msg_id");
			JSONArray page = new JSONArray();
			JSONObject result = new JSONObject();
			for (JSONObject message : visible(userId)) {
				int id = Integer.parseInt(message.getString("msg_id"));
				if ((cursor == 0 || id < cursor) && page.length() < intParam(request, "pagesize")) {
					page.put(out(message, userId));
					result.put("last_msg_id", String.valueOf(id));
				}
			}
			return result.put("contents", page);
		}
		case "game/msgbox/read":
			for (String id : String.valueOf(request.param("msg_ids")).split(",")) {
				if (!id.isEmpty() && "0".equals(status(userId, id))) {
					statuses(userId).put(id, "1");
				}
			}
			return new JSONObject().put("contents", new JSONArray());
		case "game/msgbox/delete":
			for (String id : String.valueOf(request.param("msg_id")).split(",")) {
				deleted(me(user)).add(id);
			}
			return null;
		case "game/msgbox/empty":
			for (JSONObject message : visible(me(user))) {
				deleted(userId).add(message.getString("msg_id"));
			}
			return null;
		case "game/message/promotion":
			message(request.param("msg_id"), null);
			promotions.add(new JSONObject().put("msg_id", request.param("msg_id")).put("user_id", userId));
			return null;
		case "game/rewards/request": {
			JSONObject message = message(request.param("msg_id"), "reward");
			if ("2".equals(status(me(user), message.getString("msg_id")))) {
				throw new SdkServer.Failure(USED, "rewards already claimed");
			}
			statuses(userId).put(message.getString("msg_id"), "2");
			JSONArray rewards = message.optJSONArray("rewards");
			return new JSONObject().put("msg_id", message.getString("msg_id")).put("contents", rewards)
					.put("signature", sign(request, message.getString("msg_id"), rewards));
		}
		case "game/deeplink/request":
			return new JSONObject().put("deep_link", message(request.param("msg_id"), "deeplink").optString("deep_link"));
		case "game/redeem/check": {
			String code = request.param("redeem_code");
			return new JSONObject().put("redeem_code", code).put("contents", code(code).get("contents"));
		}
		case "game/redeem/usage": {
			String code = request.param("redeem_code");
			JSONObject redeem = code(code).put("used_by", me(user));
			JSONArray rewards = redeem.getJSONArray("contents");
			return new JSONObject().put("redeem_code", code).put("contents", rewards)
					.put("signature", sign(request, request.param("time") + code, rewards));
		}
		case "game/user/randomlist": {
			ArrayList<JSONObject> users = new ArrayList<JSONObject>(server.users.values());
			Collections.shuffle(users);
			JSONArray page = new JSONArray();
			for (int i = 0; i < users.size() && i < intParam(request, "count"); i++) {
				JSONObject u = users.get(i);
				page.put(new JSONObject().put("user_id", u.optString("user_id")).put("nickname", u.optString("nickname"))
						.put("head_url", u.optString("head_url")));
			}
			return new JSONObject().put("users", page);
		}
		default:
			return null;
		}
	}

	private static String me(JSONObject user) throws SdkServer.Failure {
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user.optString("user_id");
	}

	/** The user's messages that are not deleted, newest first. */
	private ArrayList<JSONObject> visible(String userId) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject message : messages) {
			String to = message.optString("user_id");
			if ((to.isEmpty() || to.equals(userId)) && !deleted(userId).contains(message.optString("msg_id"))) {
				list.add(0, message);
			}
		}
		return list;
	}

	private JSONObject out(JSONObject message, String userId) throws Exception {
		JSONObject out = new JSONObject(message.toString());
		out.remove("rewards");
		out.remove("deep_link");
		out.remove("user_id");
		return out.put("status", status(userId, message.getString("msg_id")));
	}

	/** The message with the id, of the type unless type is null. */
	private JSONObject message(String id, String type) throws SdkServer.Failure {
		for (JSONObject message : messages) {
			if (message.optString("msg_id").equals(id) && (type == null || type.equals(message.optString("type")))) {
				return message;
			}
		}
		throw new SdkServer.Failure(NOT_FOUND, "no such message");
	}

	private JSONObject code(String code) throws SdkServer.Failure {
		if (code == null || code.isEmpty()) {
			throw new SdkServer.Failure(BAD_REQUEST, "enter a redeem code");
		}
		JSONObject redeem = codes.get(code);
		if (redeem == null) {
			throw new SdkServer.Failure(NOT_FOUND, "no such redeem code");
		}
		if (redeem.has("used_by")) {
			throw new SdkServer.Failure(USED, "this redeem code was used");
		}
		return redeem;
	}

	/** The user's status of the message: "0" unread, "1" read, "2" rewards claimed. */
	public String status(String userId, String msgId) {
		String status = statuses(userId).get(msgId);
		return status == null ? "0" : status;
	}

	private HashMap<String, String> statuses(String userId) {
		if (!statuses.containsKey(userId)) {
			statuses.put(userId, new HashMap<String, String>());
		}
		return statuses.get(userId);
	}

	private HashSet<String> deleted(String userId) {
		if (!deleted.containsKey(userId)) {
			deleted.put(userId, new HashSet<String>());
		}
		return deleted.get(userId);
	}

	/** Signs with the secret the calling game registered for its app_key. */
	private String sign(SdkServer.Request request, String prefix, JSONArray rewards) throws Exception {
		String secret = secrets.get(request.param("app_key"));
		if (secret == null) {
			throw new SdkServer.Failure(BAD_REQUEST, "unknown app key");
		}
		StringBuilder text = new StringBuilder(secret).append(prefix);
		for (int i = 0; rewards != null && i < rewards.length(); i++) {
			JSONObject reward = rewards.getJSONObject(i);
			text.append(i == 0 ? "" : "%26").append(reward.optString("type_id")).append("%3D").append(reward.optString("value"));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static int intParam(SdkServer.Request request, String name) {
		String value = request.param(name);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
