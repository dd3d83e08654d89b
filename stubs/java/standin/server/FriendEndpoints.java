package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.WeakHashMap;

/**
 * Stand-in for the friendship endpoints of the SDK's server (a game's server, outside this
 * project): friends and friend requests, user suggestions and search, SNS and address-book
 * matches, nearby users, the friends' activity feed, liked and active members. It holds only what
 * clients posted: requests, friendships, locations, address books and chat-active reports; the
 * users themselves are the server's shared ones.
 * <p>
 * Users go out in the shape UserModel reads, without user_token and password; friendships keep
 * each user's "friends": {count}. Lists carry "total". A request goes out as {request_id, user}
 * (its sender), a feed entry as {user, topic} with a friend's topic in TopicEndpoints' shape, an
 * address-book match as {phone_number, phone_regioncode, relation (1 = friends), user}.
 */
public class FriendEndpoints {

	public static final int NOT_FOUND = 170404;

	private static final String[] PATHS = { "friendlist/friends/list_by", "friendlist/friendship_requests/list",
			"friendlist/friendships/request", "friendlist/friendships/accept", "friendlist/friendships/deny",
			"friendlist/friendships/denyall", "friendlist/friendships/remove", "friendlist/friendships/show",
			"friendlist/friendship_requests/check", "friendlist/user/recommend", "friendlist/user/specify",
			"friendlist/user/search", "friendlist/sns_friends/list_by", "friendlist/action/list",
			"game/user/nearby_list", "game/location/upload", "account/addressbook/upload", "game/user/popularlist",
			"game/user/list", "game/user/lively_list", "chat/user/active" };

	private static final WeakHashMap<SdkServer, FriendEndpoints> byServer = new WeakHashMap<SdkServer, FriendEndpoints>();

	private final SdkServer server;

	private long nextId = 1;

	/** Each user's friends, by user_id, in the order the friendships were made. */
	private final HashMap<String, LinkedHashSet<String>> friends = new HashMap<String, LinkedHashSet<String>>();

	/** Pending requests, oldest first: {request_id, from, to, created_at}. */
	private final ArrayList<JSONObject> requests = new ArrayList<JSONObject>();

	/** Last posted location of each user: longitude, latitude. */
	private final HashMap<String, double[]> locations = new HashMap<String, double[]>();

	/** The address book each user uploaded last. */
	public final HashMap<String, JSONArray> addressBooks = new HashMap<String, JSONArray>();

	/** Users reported active, least recent first. */
	private final LinkedHashSet<String> active = new LinkedHashSet<String>();

	private FriendEndpoints(SdkServer server) {
		this.server = server;
	}

	public static FriendEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	public static void register(SdkServer server) {
		final FriendEndpoints f = new FriendEndpoints(server);
		byServer.put(server, f);
		SdkServer.Handler handler = new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return f.handle(request);
			}
		};
		for (String path : PATHS) {
			server.route(path, handler);
		}
	}

	private JSONObject handle(SdkServer.Request request) throws Exception {
		switch (request.path) {
		case "friendlist/friends/list_by": {
			String target = request.param("target_user_id");
			return list("users", users(friendsOf(target == null ? id(me(request)) : target)), intParam(request, "cursor"),
					intParam(request, "count"));
		}
		case "friendlist/friendship_requests/list": {
			String me = id(me(request));
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject r : requests) {
				if (r.optString("to").equals(me)) {
					items.add(0, requestOut(r));
				}
			}
			return list("requests", items, intParam(request, "cursor"), intParam(request, "count"));
		}
		case "friendlist/friendships/request": {
			String me = id(me(request));
			int count = 0;
			for (String to : String.valueOf(request.param("target_user_id")).split(",")) {
				if (to.equals(me) || !server.users.containsKey(to) || friendsOf(me).contains(to)) {
					continue;
				}
				if (findRequest(me, to) == null) {
					requests.add(new JSONObject().put("request_id", String.valueOf(nextId++)).put("from", me).put("to", to)
							.put("created_at", System.currentTimeMillis() / 1000));
				}
				count++;
			}
			return new JSONObject().put("count", count);
		}
		case "friendlist/friendships/accept": {
			JSONObject r = receivedRequest(request);
			befriend(r.optString("from"), r.optString("to"));
			return new JSONObject().put("accepted", 1).put("friend_id", r.optString("from"));
		}
		case "friendlist/friendships/deny": {
			JSONObject r = receivedRequest(request);
			requests.remove(r);
			return new JSONObject().put("actions", new JSONArray()).put("request_id", r.optString("request_id"))
					.put("target_user_id", r.optString("from"));
		}
		case "friendlist/friendships/denyall": {
			String me = id(me(request));
			for (Iterator<JSONObject> it = requests.iterator(); it.hasNext();) {
				if (it.next().optString("to").equals(me)) {
					it.remove();
				}
			}
			return new JSONObject().put("actions", new JSONArray());
		}
		case "friendlist/friendships/remove": {
			String me = id(me(request));
			String target = request.param("target_user_id");
			if (!friendsOf(me).remove(target)) {
				throw new SdkServer.Failure(NOT_FOUND, "not a friend");
			}
			friendsOf(target).remove(me);
			countFriends(me);
			countFriends(target);
			return null;
		}
		case "friendlist/friendships/show":
			return new JSONObject().put("relation",
					friendsOf(request.param("source_user_id")).contains(request.param("target_user_id")) ? 1 : 0);
		case "friendlist/friendship_requests/check": {
			// The newest request received after "time" (seconds), or nothing.
			String me = id(me(request));
			for (int i = requests.size() - 1; i >= 0; i--) {
				JSONObject r = requests.get(i);
				if (r.optString("to").equals(me) && r.optLong("created_at") > longParam(request, "time")) {
					return requestOut(r);
				}
			}
			return null;
		}
		case "friendlist/user/recommend":
		case "friendlist/user/specify": {
			// Users not yet friends nor asked by the current user.
			String me = id(me(request));
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject user : server.users.values()) {
				String id = id(user);
				if (!id.equals(me) && !friendsOf(me).contains(id) && findRequest(me, id) == null) {
					items.add(userOut(user));
				}
			}
			int count = intParam(request, "count");
			return list("users", items, 0, count > 0 ? count : 20);
		}
		case "friendlist/user/search": {
			// Nicknames holding the keyword, ignoring case.
			String me = id(me(request));
			String keyword = String.valueOf(request.param("keyword")).toLowerCase();
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject user : server.users.values()) {
				if (!id(user).equals(me) && user.optString("nickname").toLowerCase().contains(keyword)) {
					items.add(userOut(user));
				}
			}
			return list("users", items, intParam(request, "cursor"), intParam(request, "count"));
		}
		case "friendlist/sns_friends/list_by": {
			// Users whose id on that SNS service is one of "ids".
			String me = id(me(request));
			ArrayList<String> ids = new ArrayList<String>();
			Collections.addAll(ids, String.valueOf(request.param("ids")).split(","));
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject user : server.users.values()) {
				JSONObject sns = user.optJSONObject("sns_list");
				if (!id(user).equals(me) && sns != null && ids.contains(sns.optString(request.param("snstype")))) {
					items.add(userOut(user));
				}
			}
			return list("users", items, 0, 0);
		}
		case "friendlist/action/list": {
			// The friends' topics, newest first.
			LinkedHashSet<String> mine = friendsOf(id(me(request)));
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject topic : TopicEndpoints.of(server).topics()) {
				JSONObject author = topic.optJSONObject("user");
				if (author != null && mine.contains(id(author))) {
					items.add(new JSONObject().put("user", userOut(author)).put("topic", topic));
				}
			}
			// "offset" is where the next page starts; a full page (offset a multiple of
			// require_count) tells the client that more may follow.
			int cursor = intParam(request, "cursor");
			int count = intParam(request, "count");
			JSONObject page = list("actions", items, cursor, count);
			return page.put("offset", cursor + page.getJSONArray("actions").length()).put("require_count", count);
		}
		case "game/user/nearby_list": {
			// Everyone with a known location, nearest first.
			String me = id(me(request));
			final double[] here = location(request, me);
			ArrayList<String> ids = new ArrayList<String>(locations.keySet());
			ids.remove(me);
			Collections.sort(ids, new Comparator<String>() {
				public int compare(String a, String b) {
					return Double.compare(distance(here, locations.get(a)), distance(here, locations.get(b)));
				}
			});
			return list("users", users(ids), 0, intParam(request, "count"));
		}
		case "game/location/upload":
			location(request, id(me(request)));
			return null;
		case "account/addressbook/upload": {
			// Each number of the book that is a user's phone number, once.
			String me = id(me(request));
			JSONArray book = new JSONArray(request.param("addressbook"));
			addressBooks.put(me, book);
			ArrayList<JSONObject> items = new ArrayList<JSONObject>();
			LinkedHashSet<String> seen = new LinkedHashSet<String>();
			for (int i = 0; i < book.length(); i++) {
				JSONObject entry = book.getJSONObject(i);
				String number = digits(entry.optString("phone_number"));
				for (JSONObject user : server.users.values()) {
					String phone = digits(user.optString("phone_number"));
					if (!id(user).equals(me) && !phone.isEmpty()
							&& (number.equals(phone) || number.equals(entry.optString("phone_regioncode") + phone))
							&& seen.add(number)) {
						items.add(new JSONObject(entry.toString()).put("user", userOut(user))
								.put("relation", friendsOf(me).contains(id(user)) ? 1 : 0));
					}
				}
			}
			return list("users", items, 0, 0);
		}
		case "game/user/popularlist":
			return list("users", liked(), 0, 10);
		case "game/user/list":
			return list("users", liked(), intParam(request, "pageindex"), intParam(request, "pagesize"));
		case "game/user/lively_list": {
			ArrayList<String> ids = new ArrayList<String>(active);
			Collections.reverse(ids);
			return list("users", users(ids), 0, intParam(request, "count"));
		}
		case "chat/user/active": {
			JSONObject me = me(request);
			me.put("chat_active", 1);
			active.remove(id(me));
			active.add(id(me));
			return null;
		}
		default:
			return null;
		}
	}

	private JSONObject me(SdkServer.Request request) throws SdkServer.Failure {
		JSONObject user = server.userFor(request);
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}

	private static String id(JSONObject user) {
		return user.optString("user_id");
	}

	private static long longParam(SdkServer.Request request, String name) {
		String value = request.param(name);
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}

	private static int intParam(SdkServer.Request request, String name) {
		return (int) longParam(request, name);
	}

	private static String digits(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	private static double distance(double[] a, double[] b) {
		double x = (a[0] - b[0]) * Math.cos(Math.toRadians((a[1] + b[1]) / 2));
		return Math.hypot(x, a[1] - b[1]);
	}

	private double[] location(SdkServer.Request request, String userId) {
		double[] here = { Double.parseDouble(request.param("longitude")), Double.parseDouble(request.param("latitude")) };
		locations.put(userId, here);
		return here;
	}

	/** A user as others see it: without the session and the password. */
	private static JSONObject userOut(JSONObject user) throws Exception {
		JSONObject out = new JSONObject(user.toString());
		out.remove("user_token");
		out.remove("password");
		return out;
	}

	private ArrayList<JSONObject> users(Iterable<String> ids) throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : ids) {
			if (server.users.containsKey(id)) {
				list.add(userOut(server.users.get(id)));
			}
		}
		return list;
	}

	/** Users whose topics and replies were liked, most liked first, with be_liked_count. */
	private ArrayList<JSONObject> liked() throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject user : server.users.values()) {
			int likes = TopicEndpoints.of(server).likersOf(id(user)).size();
			if (likes > 0) {
				list.add(userOut(user).put("be_liked_count", likes));
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("be_liked_count") - a.optInt("be_liked_count");
			}
		});
		return list;
	}

	/** Up to count items from cursor (all the rest when count is 0) under key, with the total. */
	private static JSONObject list(String key, ArrayList<JSONObject> items, int cursor, int count) throws Exception {
		int to = count <= 0 ? items.size() : Math.min(items.size(), cursor + count);
		JSONArray page = new JSONArray();
		for (int i = cursor; i < to; i++) {
			page.put(items.get(i));
		}
		return new JSONObject().put(key, page).put("total", items.size());
	}

	/** The user's friends' ids; a live set, to be read under the server's lock. */
	public LinkedHashSet<String> friendsOf(String userId) {
		if (!friends.containsKey(userId)) {
			friends.put(userId, new LinkedHashSet<String>());
		}
		return friends.get(userId);
	}

	/** Keeps the user's "friends": {count} in step with the friendships. */
	private void countFriends(String userId) throws Exception {
		JSONObject user = server.users.get(userId);
		if (user != null) {
			user.put("friends", new JSONObject().put("count", friendsOf(userId).size()));
		}
	}

	private JSONObject findRequest(String from, String to) {
		for (JSONObject r : requests) {
			if (r.optString("from").equals(from) && r.optString("to").equals(to)) {
				return r;
			}
		}
		return null;
	}

	/** The request named by request_id, when the current user received it. */
	private JSONObject receivedRequest(SdkServer.Request request) throws SdkServer.Failure {
		String me = id(me(request));
		for (JSONObject r : requests) {
			if (r.optString("request_id").equals(request.param("request_id")) && r.optString("to").equals(me)) {
				return r;
			}
		}
		throw new SdkServer.Failure(NOT_FOUND, "no such request");
	}

	/** Makes two users friends and drops the requests between them, both ways. */
	private void befriend(String a, String b) throws Exception {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
		requests.remove(findRequest(a, b));
		requests.remove(findRequest(b, a));
		countFriends(a);
		countFriends(b);
	}

	private JSONObject requestOut(JSONObject r) throws Exception {
		return new JSONObject().put("request_id", r.optString("request_id"))
				.put("user", userOut(server.users.get(r.optString("from"))));
	}
}
