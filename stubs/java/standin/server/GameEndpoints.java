package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Stand-in for the game endpoints of the SDK's server (a game's server, outside this project):
 * the game's base info, its "more games" list, start-up reports and the users' state messages.
 * The base info, games and state messages are only what the test or the start set up through
 * {@link #of(SdkServer)}.
 */
public class GameEndpoints {

	/** The failure code of a call for a user made without a session. */
	public static final int NOT_LOGGED_IN = 150201;

	private static final WeakHashMap<SdkServer, GameEndpoints> byServer = new WeakHashMap<SdkServer, GameEndpoints>();

	private final SdkServer server;

	private JSONObject baseInfo = new JSONObject();

	/** The "more games", which the hot page's games row shows too. */
	final ArrayList<JSONObject> games = new ArrayList<JSONObject>();

	/** Start-ups reported, one {app_key, user_id} each. */
	public final ArrayList<JSONObject> startups = new ArrayList<JSONObject>();

	/** State messages waiting for each user, by user_id. */
	private final HashMap<String, JSONArray> stateMessages = new HashMap<String, JSONArray>();

	private GameEndpoints(SdkServer server) {
		this.server = server;
	}

	public static GameEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	/** The base info's data, in the keys Config.load reads. */
	public void setBaseInfo(JSONObject info) {
		synchronized (server) {
			baseInfo = info;
		}
	}

	/** A game in the "more games" list: name, icon_url, open_url. */
	public void addGame(JSONObject game) {
		synchronized (server) {
			games.add(game);
		}
	}

	/** A state message the user gets with the next query/state/messages. */
	public void addStateMessage(String userId, JSONObject message) {
		synchronized (server) {
			if (!stateMessages.containsKey(userId)) {
				stateMessages.put(userId, new JSONArray());
			}
			stateMessages.get(userId).put(message);
		}
	}

	public static void register(final SdkServer server) {
		final GameEndpoints game = new GameEndpoints(server);
		byServer.put(server, game);
		server.route("game/general/baseinfo", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) {
				return game.baseInfo;
			}
		});
		// A page of 15 from the offset on.
		server.route("game/store/content", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONArray page = new JSONArray();
				int offset = Integer.parseInt(request.param("offset"));
				for (int i = offset; i < game.games.size() && i < offset + 15; i++) {
					page.put(game.games.get(i));
				}
				return new JSONObject().put("games", page).put("total", game.games.size());
			}
		});
		server.route("game/startup/upload", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject user = server.userFor(request);
				game.startups.add(new JSONObject().put("app_key", request.param("app_key"))
						.put("user_id", user == null ? null : user.optString("user_id")));
				return null;
			}
		});
		// Each message is answered once.
		server.route("query/state/messages", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject user = server.userFor(request);
				if (user == null) {
					throw new SdkServer.Failure(NOT_LOGGED_IN, "not logged in");
				}
				JSONArray messages = game.stateMessages.remove(user.optString("user_id"));
				return new JSONObject().put("messages", messages == null ? new JSONArray() : messages);
			}
		});
	}
}
