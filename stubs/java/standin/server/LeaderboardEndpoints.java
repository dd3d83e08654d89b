package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the leaderboard endpoints of the SDK's server (a game's server, outside this
 * project). It keeps each user's best score per leaderboard for the current period and for the
 * last one, and ranks them, highest first, among all players or among the user and the user's
 * friends (FriendEndpoints' friendships). The leaderboards are only those the test or the start
 * set up through {@link #of(SdkServer)}; a new period is started the same way.
 * <p>
 * A page: {leaderboard_id, leaderboard_name, leaderboard_icon, total, my_rank, my_score,
 * next_cursor_str, previous_cursor_str, leaderboards: [{user_id, nick_name, head_url,
 * login_user_id, gender, score, rank (or friend_rank)}]}. It starts at "cursor" (an offset), or at
 * page "pageindex" (from 0) of "pagesize".
 */
public class LeaderboardEndpoints {

	public static final int NOT_FOUND = 190404;

	private static final WeakHashMap<SdkServer, LeaderboardEndpoints> byServer = new WeakHashMap<SdkServer, LeaderboardEndpoints>();

	private final SdkServer server;

	/** Name and icon of each leaderboard, by id. */
	private final HashMap<String, String[]> boards = new HashMap<String, String[]>();

	/** Best score of each user, by leaderboard id and user_id: this period and the last. */
	private final HashMap<String, HashMap<String, Long>> current = new HashMap<String, HashMap<String, Long>>();

	private final HashMap<String, HashMap<String, Long>> last = new HashMap<String, HashMap<String, Long>>();

	private LeaderboardEndpoints(SdkServer server) {
		this.server = server;
	}

	public static LeaderboardEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	public void addLeaderboard(String id, String name, String icon) {
		synchronized (server) {
			boards.put(id, new String[] { name, icon });
			current.put(id, new HashMap<String, Long>());
			last.put(id, new HashMap<String, Long>());
		}
	}

	/** Ends the leaderboard's period: its scores become the last period's. */
	public void newPeriod(String id) {
		synchronized (server) {
			last.put(id, current.get(id));
			current.put(id, new HashMap<String, Long>());
		}
	}

	public static void register(final SdkServer server) {
		final LeaderboardEndpoints l = new LeaderboardEndpoints(server);
		byServer.put(server, l);
		server.route("leaderboard/score/submit", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String userId = l.me(request).optString("user_id");
				HashMap<String, Long> scores = l.scores(l.current, request);
				long score = Long.parseLong(request.param("scores"));
				if (!scores.containsKey(userId) || scores.get(userId) < score) {
					scores.put(userId, score);
				}
				return new JSONObject().put("leaderboard_id", request.param("leaderboard_id"));
			}
		});
		server.route("leaderboard/users/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return l.page(request, l.scores(l.current, request), false);
			}
		});
		server.route("leaderboard/users/list/last", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return l.page(request, l.scores(l.last, request), false);
			}
		});
		server.route("leaderboard/friends/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return l.page(request, l.scores(l.current, request), true);
			}
		});
		server.route("leaderboard/friends/list/last", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				return l.page(request, l.scores(l.last, request), true);
			}
		});
	}

	private JSONObject me(SdkServer.Request request) throws SdkServer.Failure {
		JSONObject user = server.userFor(request);
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}

	private HashMap<String, Long> scores(HashMap<String, HashMap<String, Long>> period, SdkServer.Request request)
			throws SdkServer.Failure {
		HashMap<String, Long> scores = period.get(request.param("leaderboard_id"));
		if (scores == null) {
			throw new SdkServer.Failure(NOT_FOUND, "no such leaderboard");
		}
		return scores;
	}

	/** The ranked page; a friends board ranks only the user and the user's friends. */
	private JSONObject page(SdkServer.Request request, HashMap<String, Long> scores, boolean friends) throws Exception {
		JSONObject me = friends ? me(request) : server.userFor(request);
		String myId = request.param("user_id") != null ? request.param("user_id") : me == null ? null : me.optString("user_id");
		ArrayList<Map.Entry<String, Long>> ranked = new ArrayList<Map.Entry<String, Long>>();
		Set<String> friendIds = friends ? FriendEndpoints.of(server).friendsOf(myId) : null;
		for (Map.Entry<String, Long> entry : scores.entrySet()) {
			if (!friends || entry.getKey().equals(myId) || friendIds.contains(entry.getKey())) {
				ranked.add(entry);
			}
		}
		Collections.sort(ranked, new Comparator<Map.Entry<String, Long>>() {
			public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
				return Long.compare(b.getValue(), a.getValue());
			}
		});
		int count = intParam(request, request.param("pagesize") != null ? "pagesize" : "count");
		int start = request.param("pageindex") != null ? intParam(request, "pageindex") * count : intParam(request, "cursor");
		int end = Math.min(ranked.size(), start + count);
		String[] board = boards.get(request.param("leaderboard_id"));
		JSONObject page = new JSONObject().put("leaderboard_id", request.param("leaderboard_id"))
				.put("leaderboard_name", board[0]).put("leaderboard_icon", board[1]).put("total", ranked.size())
				.put("next_cursor_str", end < ranked.size() ? String.valueOf(end) : "")
				.put("previous_cursor_str", start > 0 ? String.valueOf(Math.max(0, start - count)) : "");
		JSONArray users = new JSONArray();
		for (int i = 0; i < ranked.size(); i++) {
			Map.Entry<String, Long> entry = ranked.get(i);
			if (entry.getKey().equals(myId)) {
				page.put("my_rank", i + 1).put("my_score", String.valueOf(entry.getValue()));
			}
			JSONObject user = server.users.get(entry.getKey());
			if (i >= start && i < end && user != null) {
				users.put(new JSONObject().put("user_id", entry.getKey()).put("nick_name", user.optString("nickname"))
						.put("head_url", user.optString("head_url")).put("login_user_id", user.optString("login_user_id"))
						.put("gender", user.optInt("gender")).put("score", String.valueOf(entry.getValue()))
						.put(friends ? "friend_rank" : "rank", String.valueOf(i + 1)));
			}
		}
		return page.put("leaderboards", users);
	}

	private static int intParam(SdkServer.Request request, String name) {
		String value = request.param(name);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
