package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for the account endpoints of the SDK's server (a game's server, outside this project):
 * logins (name, phone, SMS code, SNS user, session token, game user id, saved-account check),
 * registration by phone and e-mail, verification codes, the logged-in user's profile, password,
 * e-mail and phone, and users' profiles and likes. SMS and e-mails are not sent anywhere: they are
 * kept in {@link #messages}, where a test or the start reads them as a user reads a message. Users
 * are only those registered here or set up with SdkServer.addUser and {@link #setPassword}.
 */
public class AccountEndpoints {

	public static final int ACCOUNT_GONE = 150109;
	public static final int WRONG_PICK = 150110;
	public static final int WRONG_PASSWORD = 150202;
	public static final int TAKEN = 150203;
	public static final int BAD_CODE = 150204;
	public static final int BAD_TOKEN = 150205;
	public static final int NO_USER = 150206;

	private static final WeakHashMap<SdkServer, AccountEndpoints> byServer = new WeakHashMap<SdkServer, AccountEndpoints>();

	private final SdkServer server;

	private final Random random = new Random();

	/** Passwords, by user_id. */
	private final HashMap<String, String> passwords = new HashMap<String, String>();

	/** Verification codes, by "+<country code><phone>:<mode>". */
	private final HashMap<String, String> codes = new HashMap<String, String>();

	/** Saved-account checks, by session_id: {account_id, index}. */
	private final HashMap<String, JSONObject> checks = new HashMap<String, JSONObject>();

	/** Every SMS and e-mail sent, oldest first: {to, text}; to is "+<country code><phone>" or the e-mail. */
	public final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();

	private String agreement = "";

	private AccountEndpoints(SdkServer server) {
		this.server = server;
	}

	public static AccountEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	/** The password a set-up user logs in with. */
	public void setPassword(String userId, String password) throws Exception {
		synchronized (server) {
			setPassword(server.users.get(userId), password);
		}
	}

	/** The user agreement's text. */
	public void setAgreement(String text) {
		synchronized (server) {
			agreement = text;
		}
	}

	/** The text of the last message sent to the address, or null. */
	public String lastMessageTo(String to) {
		synchronized (server) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).optString("to").equals(to)) {
					return messages.get(i).optString("text");
				}
			}
			return null;
		}
	}

	private void send(String to, String text) throws Exception {
		messages.add(new JSONObject().put("to", to).put("text", text));
	}

	private String digits() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	private static String phoneOf(SdkServer.Request request) {
		return "+" + request.param("country_code") + request.param("phone");
	}

	/** The first user whose field has the value, or null. */
	private JSONObject find(String field, String value) {
		for (JSONObject user : server.users.values()) {
			if (value != null && value.equals(user.optString(field))) {
				return user;
			}
		}
		return null;
	}

	private JSONObject findByPhone(SdkServer.Request request) {
		for (JSONObject user : server.users.values()) {
			if (phoneOf(request).equals("+" + user.optString("phone_regioncode") + user.optString("phone_number"))) {
				return user;
			}
		}
		return null;
	}

	/** A new user with the next free numeric user_id; no nickname means it must set one. */
	private JSONObject create(String nickname) throws Exception {
		int id = 10001 + server.users.size();
		while (server.users.containsKey(String.valueOf(id))) {
			id++;
		}
		return server.addUser(new JSONObject().put("user_id", String.valueOf(id)).put("nickname", nickname)
				.put("require_nickname", nickname == null || nickname.isEmpty() ? 1 : 0));
	}

	private void checkCode(SdkServer.Request request, int mode) throws SdkServer.Failure {
		String code = codes.get(phoneOf(request) + ":" + mode);
		if (code == null || !code.equals(request.param("code"))) {
			throw new SdkServer.Failure(BAD_CODE, "wrong verification code");
		}
		codes.remove(phoneOf(request) + ":" + mode);
	}

	private JSONObject me(SdkServer.Request request) throws SdkServer.Failure {
		JSONObject user = server.userFor(request);
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}

	/** The user with a new session's user_token, and new_registered when just made. */
	private JSONObject session(JSONObject user, boolean created) throws Exception {
		return new JSONObject(user.toString()).put("user_token", server.createSession(user.optString("user_id")))
				.put("new_registered", created ? 1 : 0);
	}

	private JSONObject checkPassword(JSONObject user, String password) throws SdkServer.Failure {
		if (user == null || password == null || !password.equals(passwords.get(user.optString("user_id")))) {
			throw new SdkServer.Failure(WRONG_PASSWORD, "wrong account or password");
		}
		return user;
	}

	private void setPassword(JSONObject user, String password) throws Exception {
		passwords.put(user.optString("user_id"), password);
		user.put("password", 1);
	}

	public static void register(final SdkServer server) {
		final AccountEndpoints a = new AccountEndpoints(server);
		byServer.put(server, a);
		// mode 0 login, 1 binding, 2 registration (the code then becomes the password).
		server.route("account/verifycode/send", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String mode = request.param("mode");
				if ("2".equals(mode) && a.findByPhone(request) != null) {
					throw new SdkServer.Failure(TAKEN, "phone number already registered");
				}
				String code = a.digits();
				a.codes.put(phoneOf(request) + ":" + mode, code);
				a.send(phoneOf(request), "Your verification code is " + code
						+ ("2".equals(mode) ? "; it is also your password." : "."));
				return null;
			}
		});
		server.route("account/register/phone", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				a.checkCode(request, 2);
				if (a.findByPhone(request) != null) {
					throw new SdkServer.Failure(TAKEN, "phone number already registered");
				}
				JSONObject user = a.create(request.param("nickname"));
				user.put("phone_number", request.param("phone")).put("phone_regioncode", request.param("country_code"));
				a.setPassword(user, request.param("code"));
				return null;
			}
		});
		server.route("account/email/submit", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String email = request.param("email");
				if (a.find("email", email) != null) {
					throw new SdkServer.Failure(TAKEN, "e-mail already registered");
				}
				JSONObject user = a.create(email.substring(0, email.indexOf('@')));
				user.put("username", email).put("email", email);
				String password = a.digits();
				a.setPassword(user, password);
				a.send(email, "Your account is " + email + " and your password is " + password + ".");
				return null;
			}
		});
		// By user name or e-mail.
		server.route("account/login", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String name = request.param("username");
				JSONObject user = a.find("username", name);
				if (user == null) {
					user = a.find("email", name);
				}
				return a.session(a.checkPassword(user, request.param("password")), false);
			}
		});
		server.route("account/login/phone", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return a.session(a.checkPassword(a.findByPhone(request), request.param("password")), false);
			}
		});
		// A phone new here registers with the nickname.
		server.route("account/login/sms", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				a.checkCode(request, 0);
				JSONObject user = a.findByPhone(request);
				if (user != null) {
					return a.session(user, false);
				}
				user = a.create(request.param("nickname"));
				user.put("phone_number", request.param("phone")).put("phone_regioncode", request.param("country_code"));
				return a.session(user, true);
			}
		});
		server.route("account/login/sns", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String type = request.param("sns_type");
				String snsId = request.param("sns_user_id");
				for (JSONObject user : server.users.values()) {
					JSONObject sns = user.optJSONObject("sns_list");
					if (sns != null && snsId.equals(sns.optString(type))) {
						return a.session(user, false);
					}
				}
				JSONObject user = a.create(request.param("nickname"));
				user.put("sns_type", type).put("sns_list", new JSONObject().put(type, snsId));
				return a.session(user, true);
			}
		});
		server.route("account/login/token", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String token = request.param("token");
				String userId = server.sessions.get(token);
				if (userId == null) {
					throw new SdkServer.Failure(BAD_TOKEN, "the login has expired");
				}
				return new JSONObject(server.users.get(userId).toString()).put("user_token", token);
			}
		});
		server.route("account/login/game", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String gameUserId = request.param("game_user_id");
				JSONObject user = a.find("login_user_id", gameUserId);
				if (user != null) {
					return a.session(user, false);
				}
				user = a.create(null);
				user.put("login_user_id", gameUserId);
				return a.session(user, true);
			}
		});
		// The account's avatar among up to seven of other users, in random order.
		server.route("account/check/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject account = server.users.get(request.param("account_id"));
				if (account == null) {
					throw new SdkServer.Failure(ACCOUNT_GONE, "the account no longer exists");
				}
				String own = account.optString("head_url");
				ArrayList<String> avatars = new ArrayList<String>();
				avatars.add(own);
				for (JSONObject user : server.users.values()) {
					String url = user.optString("head_url");
					if (avatars.size() < 8 && !url.isEmpty() && !avatars.contains(url)) {
						avatars.add(url);
					}
				}
				Collections.shuffle(avatars, a.random);
				String sessionId = UUID.randomUUID().toString();
				a.checks.put(sessionId, new JSONObject().put("account_id", account.optString("user_id"))
						.put("index", avatars.indexOf(own)));
				JSONArray list = new JSONArray();
				for (String url : avatars) {
					list.put(new JSONObject().put("icon_url", url));
				}
				return new JSONObject().put("accounts", list).put("session_id", sessionId);
			}
		});
		// One pick per check.
		server.route("account/login/account", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject account = server.users.get(request.param("account_id"));
				if (account == null) {
					throw new SdkServer.Failure(ACCOUNT_GONE, "the account no longer exists");
				}
				JSONObject check = a.checks.remove(request.param("session_id"));
				if (check == null || !check.optString("account_id").equals(account.optString("user_id"))
						|| !String.valueOf(check.optInt("index")).equals(request.param("index"))) {
					throw new SdkServer.Failure(WRONG_PICK, "that is not the account's avatar");
				}
				return a.session(account, false);
			}
		});
		server.route("account/agreement", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return new JSONObject().put("content", a.agreement);
			}
		});
		// A nickname when given, a gender above 0, an avatar file when sent.
		server.route("account/profile/update", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = a.me(request);
				String nickname = request.param("nickname");
				if (nickname != null && !nickname.isEmpty()) {
					me.put("nickname", nickname).put("require_nickname", 0);
				}
				int gender = Integer.parseInt(request.param("gender"));
				if (gender > 0) {
					me.put("gender", gender);
				}
				if (request.files.containsKey("avatar")) {
					me.put("head_url", server.storeFile(request.files.get("avatar")));
				}
				return me;
			}
		});
		server.route("account/password/change", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = a.checkPassword(a.me(request), request.param("old_password"));
				a.setPassword(me, request.param("new_password"));
				return null;
			}
		});
		// Binds the e-mail and sets the password, each when sent.
		server.route("account/update", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = a.me(request);
				JSONObject owner = a.find("email", request.param("email"));
				if (owner != null && owner != me) {
					throw new SdkServer.Failure(TAKEN, "e-mail already registered");
				}
				if (request.param("email") != null) {
					me.put("email", request.param("email"));
				}
				if (request.param("password") != null) {
					a.setPassword(me, request.param("password"));
				}
				return me;
			}
		});
		// Binds the phone with a code of mode 1; sets the password when one is sent.
		server.route("account/phone/bind", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = a.me(request);
				a.checkCode(request, 1);
				JSONObject owner = a.findByPhone(request);
				if (owner != null && owner != me) {
					throw new SdkServer.Failure(TAKEN, "phone number already registered");
				}
				me.put("phone_number", request.param("phone")).put("phone_regioncode", request.param("country_code"));
				if (request.param("password") != null) {
					a.setPassword(me, request.param("password"));
				}
				return me;
			}
		});
		// be_liked_count: the users who liked the user's topics and replies.
		server.route("account/user/profiles", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONArray users = new JSONArray();
				for (String id : request.param("user_ids").split(",")) {
					if (!server.users.containsKey(id)) {
						throw new SdkServer.Failure(NO_USER, "no such user");
					}
					users.put(new JSONObject(server.users.get(id).toString()).put("be_liked_count",
							TopicEndpoints.of(server).likersOf(id).size()));
				}
				return new JSONObject().put("users", users);
			}
		});
		// The users who liked the user's topics and replies, by their latest like; a page from
		// offset. query_time is in milliseconds, as the clients compare like times with it.
		server.route("account/user/likes", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				if (!server.users.containsKey(request.param("user_id"))) {
					throw new SdkServer.Failure(NO_USER, "no such user");
				}
				ArrayList<JSONObject> likers = TopicEndpoints.of(server).likersOf(request.param("user_id"));
				int offset = Integer.parseInt(request.param("offset"));
				int end = Math.min(likers.size(), offset + Integer.parseInt(request.param("count")));
				JSONArray users = new JSONArray();
				for (int i = offset; i < end; i++) {
					JSONObject like = likers.get(i);
					users.put(new JSONObject(server.users.get(like.optString("user_id")).toString())
							.put("last_like_date", like.optLong("liked_at")));
				}
				return new JSONObject().put("users", users).put("total", likers.size())
						.put("query_time", System.currentTimeMillis());
			}
		});
	}
}
