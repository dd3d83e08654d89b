package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the community endpoints of the SDK's server (a game's server, outside this
 * project): topics, replies, likes, reports, shares, the hot page's content and a user's topics.
 * Topics, replies, likes and reports are only what clients posted (it keeps the users'
 * topic_count and reply_count in step). The hot page's games row shows GameEndpoints' games; a
 * first share is rewarded with the message that the test or the start set up through
 * {@link #setShareReward}, sent to the user's message box.
 * <p>
 * A topic goes out as {topic_id, category, content, images[], user{...}, like_count, reply_count,
 * closed, created_at (seconds)}, a reply as {reply_id, topic_id, content, images[], user{...},
 * like_count, created_at}; in topic lists and searches a reply also carries its "topic". Lists
 * are paged by pageindex (the number of items the client already has) and pagesize, hold only
 * what existed at "time" (the first page's query_time) when it is set, and carry total and
 * query_time.
 */
public class TopicEndpoints {

	public static final int NOT_FOUND = 160404;
	public static final int NOT_ALLOWED = 160403;
	public static final int ALREADY_DONE = 160409;

	private static final WeakHashMap<SdkServer, TopicEndpoints> byServer = new WeakHashMap<SdkServer, TopicEndpoints>();

	private final SdkServer server;

	private long nextId = 1;

	/** Topics, newest first, as stored: without user and counts. */
	private final ArrayList<JSONObject> topics = new ArrayList<JSONObject>();

	/** Replies, oldest first. */
	private final ArrayList<JSONObject> replies = new ArrayList<JSONObject>();

	/** Likes as "t<topic_id>:<user_id>" and "r<reply_id>:<user_id>", with their time in seconds. */
	private final HashMap<String, Long> likes = new HashMap<String, Long>();

	/** Reports received, one {type, type_id, rtype, user_id} each. */
	public final ArrayList<JSONObject> reports = new ArrayList<JSONObject>();

	/** Shares reported, one user_id each. */
	public final ArrayList<String> shares = new ArrayList<String>();

	private JSONObject shareReward;

	private TopicEndpoints(SdkServer server) {
		this.server = server;
	}

	public static TopicEndpoints of(SdkServer server) {
		return byServer.get(server);
	}

	/**
	 * The reward message (in MessageEndpoints.addMessage's shape) that each user's first share
	 * brings.
	 */
	public void setShareReward(JSONObject message) {
		synchronized (server) {
			shareReward = message;
		}
	}

	/** Every topic as clients get it, newest first. */
	public ArrayList<JSONObject> topics() throws JSONException {
		synchronized (server) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject topic : topics) {
				list.add(topicOut(topic));
			}
			return list;
		}
	}

	/**
	 * The users who liked the user's topics and replies, each once as {user_id, liked_at
	 * (seconds)}, latest like first.
	 */
	public ArrayList<JSONObject> likersOf(String userId) throws JSONException {
		synchronized (server) {
			HashMap<String, Long> latest = new HashMap<String, Long>();
			for (Map.Entry<String, Long> like : likes.entrySet()) {
				String key = like.getKey();
				int colon = key.indexOf(':');
				long id = Long.parseLong(key.substring(1, colon));
				JSONObject target = key.charAt(0) == 't' ? lookup(topics, "topic_id", id) : lookup(replies, "reply_id", id);
				String liker = key.substring(colon + 1);
				if (target != null && target.optString("user_id").equals(userId)
						&& (!latest.containsKey(liker) || latest.get(liker) < like.getValue())) {
					latest.put(liker, like.getValue());
				}
			}
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (Map.Entry<String, Long> liker : latest.entrySet()) {
				list.add(new JSONObject().put("user_id", liker.getKey()).put("liked_at", (long) liker.getValue()));
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Long.compare(b.optLong("liked_at"), a.optLong("liked_at"));
				}
			});
			return list;
		}
	}

	private JSONObject me(SdkServer.Request request) throws SdkServer.Failure {
		JSONObject user = server.userFor(request);
		if (user == null) {
			throw new SdkServer.Failure(GameEndpoints.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static long longParam(SdkServer.Request request, String name) {
		String value = request.param(name);
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}

	private static JSONObject lookup(ArrayList<JSONObject> list, String key, long id) {
		for (JSONObject item : list) {
			if (item.optLong(key) == id) {
				return item;
			}
		}
		return null;
	}

	private JSONObject find(ArrayList<JSONObject> list, String key, long id) throws SdkServer.Failure {
		JSONObject item = lookup(list, key, id);
		if (item == null) {
			throw new SdkServer.Failure(NOT_FOUND, "not found");
		}
		return item;
	}

	private void like(String key) throws SdkServer.Failure {
		if (likes.containsKey(key)) {
			throw new SdkServer.Failure(ALREADY_DONE, "already liked");
		}
		likes.put(key, now());
	}

	private int count(String prefix) {
		int n = 0;
		for (String like : likes.keySet()) {
			if (like.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/** Keeps the user's topic_count or reply_count in step with what they posted. */
	private void addCount(String userId, String key, int delta) throws JSONException {
		JSONObject user = server.users.get(userId);
		user.put(key, user.optInt(key) + delta);
	}

	/** The uploaded files images0, images1, ... stored and served back, as URLs. */
	private JSONArray storeImages(SdkServer.Request request) {
		JSONArray urls = new JSONArray();
		for (int i = 0; request.files.containsKey("images" + i); i++) {
			urls.put(server.storeFile(request.files.get("images" + i)));
		}
		return urls;
	}

	private JSONArray repliesOf(long topicId) {
		JSONArray list = new JSONArray();
		for (JSONObject reply : replies) {
			if (reply.optLong("topic_id") == topicId) {
				list.put(reply);
			}
		}
		return list;
	}

	private JSONObject topicOut(JSONObject topic) throws JSONException {
		long id = topic.optLong("topic_id");
		return new JSONObject(topic.toString()).put("user", server.users.get(topic.optString("user_id")))
				.put("like_count", count("t" + id + ":")).put("reply_count", repliesOf(id).length());
	}

	private JSONObject replyOut(JSONObject reply, boolean withTopic) throws Exception {
		JSONObject out = new JSONObject(reply.toString()).put("user", server.users.get(reply.optString("user_id")))
				.put("like_count", count("r" + reply.optLong("reply_id") + ":"));
		if (withTopic) {
			out.put("topic", topicOut(find(topics, "topic_id", reply.optLong("topic_id"))));
		}
		return out;
	}

	/** One page of items (already converted) under key, with total and query_time. */
	private static JSONObject page(SdkServer.Request request, String key, ArrayList<JSONObject> items) throws Exception {
		long time = longParam(request, "time");
		ArrayList<JSONObject> kept = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			if (time <= 0 || item.optLong("created_at") <= time) {
				kept.add(item);
			}
		}
		int from = (int) longParam(request, "pageindex");
		int size = (int) longParam(request, "pagesize");
		int to = size <= 0 ? kept.size() : Math.min(kept.size(), from + size);
		JSONArray list = new JSONArray();
		for (int i = from; i < to; i++) {
			list.put(kept.get(i));
		}
		return new JSONObject().put(key, list).put("total", kept.size()).put("query_time", time > 0 ? time : now());
	}

	public static void register(final SdkServer server) {
		final TopicEndpoints t = new TopicEndpoints(server);
		byServer.put(server, t);
		// Category 0 lists every category.
		server.route("game/topic/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				long category = longParam(request, "category");
				ArrayList<JSONObject> items = new ArrayList<JSONObject>();
				for (JSONObject topic : t.topics) {
					if (category == 0 || topic.optLong("category") == category) {
						items.add(t.topicOut(topic));
					}
				}
				return page(request, "topics", items);
			}
		});
		// Topics and replies whose text holds the keyword, ignoring case, newest first.
		server.route("game/topic/search", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				long category = longParam(request, "category");
				String keyword = String.valueOf(request.param("keyword")).toLowerCase();
				ArrayList<JSONObject> items = new ArrayList<JSONObject>();
				for (JSONObject topic : t.topics) {
					if ((category == 0 || topic.optLong("category") == category)
							&& topic.optString("content").toLowerCase().contains(keyword)) {
						items.add(t.topicOut(topic));
					}
				}
				for (JSONObject reply : t.replies) {
					JSONObject topic = t.find(t.topics, "topic_id", reply.optLong("topic_id"));
					if ((category == 0 || topic.optLong("category") == category)
							&& reply.optString("content").toLowerCase().contains(keyword)) {
						items.add(t.replyOut(reply, true));
					}
				}
				Collections.sort(items, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("created_at"), a.optLong("created_at"));
					}
				});
				return page(request, "topics", items);
			}
		});
		server.route("game/topic/create", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				JSONObject topic = new JSONObject().put("topic_id", t.nextId++)
						.put("category", longParam(request, "category"))
						.put("content", request.param("content")).put("images", t.storeImages(request))
						.put("user_id", me.optString("user_id")).put("closed", 0).put("created_at", now());
				t.topics.add(0, topic);
				t.addCount(me.optString("user_id"), "topic_count", 1);
				return new JSONObject().put("topics", new JSONArray().put(t.topicOut(topic)));
			}
		});
		server.route("game/topic/like", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				long id = t.find(t.topics, "topic_id", longParam(request, "topic_id")).optLong("topic_id");
				t.like("t" + id + ":" + me.optString("user_id"));
				return null;
			}
		});
		// Only the author deletes a topic; its replies go with it.
		server.route("game/topic/delete", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				JSONObject topic = t.find(t.topics, "topic_id", longParam(request, "topic_id"));
				if (!topic.optString("user_id").equals(me.optString("user_id"))) {
					throw new SdkServer.Failure(NOT_ALLOWED, "not your topic");
				}
				t.topics.remove(topic);
				t.addCount(me.optString("user_id"), "topic_count", -1);
				JSONArray gone = t.repliesOf(topic.optLong("topic_id"));
				for (int i = 0; i < gone.length(); i++) {
					t.replies.remove(gone.get(i));
					t.addCount(gone.getJSONObject(i).optString("user_id"), "reply_count", -1);
				}
				return null;
			}
		});
		// Replies oldest first.
		server.route("topic/reply/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				long id = t.find(t.topics, "topic_id", longParam(request, "topic_id")).optLong("topic_id");
				JSONArray list = t.repliesOf(id);
				ArrayList<JSONObject> items = new ArrayList<JSONObject>();
				for (int i = 0; i < list.length(); i++) {
					items.add(t.replyOut(list.getJSONObject(i), false));
				}
				return page(request, "replies", items).put("topic_id", id);
			}
		});
		server.route("topic/reply/create", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				JSONObject topic = t.find(t.topics, "topic_id", longParam(request, "topic_id"));
				if (topic.optInt("closed") > 0) {
					throw new SdkServer.Failure(NOT_ALLOWED, "topic closed");
				}
				JSONObject reply = new JSONObject().put("reply_id", t.nextId++)
						.put("topic_id", topic.optLong("topic_id")).put("content", request.param("content"))
						.put("images", t.storeImages(request)).put("user_id", me.optString("user_id"))
						.put("created_at", now());
				t.replies.add(reply);
				t.addCount(me.optString("user_id"), "reply_count", 1);
				return new JSONObject().put("topic_id", topic.optLong("topic_id"))
						.put("replies", new JSONArray().put(t.replyOut(reply, false)));
			}
		});
		server.route("topic/reply/like", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				JSONObject reply = t.find(t.replies, "reply_id", longParam(request, "reply_id"));
				if (reply.optString("user_id").equals(me.optString("user_id"))) {
					throw new SdkServer.Failure(NOT_ALLOWED, "own reply");
				}
				t.like("r" + reply.optLong("reply_id") + ":" + me.optString("user_id"));
				return null;
			}
		});
		// Only the reply's author deletes it.
		server.route("topic/reply/delete", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				JSONObject reply = t.find(t.replies, "reply_id", longParam(request, "reply_id"));
				if (!reply.optString("user_id").equals(me.optString("user_id"))) {
					throw new SdkServer.Failure(NOT_ALLOWED, "not your reply");
				}
				t.replies.remove(reply);
				t.addCount(me.optString("user_id"), "reply_count", -1);
				return null;
			}
		});
		server.route("message/report/create", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				JSONObject me = t.me(request);
				t.reports.add(new JSONObject().put("type", longParam(request, "type"))
						.put("type_id", longParam(request, "type_id")).put("rtype", request.param("rtype"))
						.put("user_id", me.optString("user_id")));
				return null;
			}
		});
		// Hot topics are the most liked and replied, at most 5; image topics the newest 10 with
		// images.
		server.route("game/mainpage/content_v_1_3_4", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				ArrayList<JSONObject> hot = new ArrayList<JSONObject>();
				JSONArray images = new JSONArray();
				for (JSONObject topic : t.topics) {
					JSONObject out = t.topicOut(topic);
					hot.add(out);
					if (topic.getJSONArray("images").length() > 0 && images.length() < 10) {
						images.put(out);
					}
				}
				Collections.sort(hot, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return (b.optInt("like_count") + b.optInt("reply_count")) - (a.optInt("like_count") + a.optInt("reply_count"));
					}
				});
				return new JSONObject().put("topics", new JSONArray(hot.subList(0, Math.min(5, hot.size()))))
						.put("topic_images", images).put("games", new JSONArray(GameEndpoints.of(server).games));
			}
		});
		// A user's first share is rewarded, when a reward is set.
		server.route("game/share/shared", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String userId = t.me(request).optString("user_id");
				boolean rewarded = t.shareReward != null && !t.shares.contains(userId);
				t.shares.add(userId);
				if (rewarded) {
					MessageEndpoints.of(server).addMessage(new JSONObject(t.shareReward.toString()).put("user_id", userId));
				}
				return new JSONObject().put("rewarded", rewarded ? 1 : 0);
			}
		});
		// The topics a user wrote or replied to, by latest activity, each with the user's last
		// reply in it.
		server.route("user/topicfollow/list", new SdkServer.Handler() {
			public JSONObject handle(SdkServer.Request request) throws Exception {
				String userId = request.param("user_id");
				ArrayList<JSONObject> items = new ArrayList<JSONObject>();
				for (JSONObject topic : t.topics) {
					JSONObject out = t.topicOut(topic);
					JSONArray list = t.repliesOf(topic.optLong("topic_id"));
					for (int i = 0; i < list.length(); i++) {
						if (list.getJSONObject(i).optString("user_id").equals(userId)) {
							out.put("last_reply", t.replyOut(list.getJSONObject(i), false));
						}
					}
					if (out.has("last_reply") || topic.optString("user_id").equals(userId)) {
						items.add(out.put("active_at", out.has("last_reply")
								? out.getJSONObject("last_reply").optLong("created_at") : topic.optLong("created_at")));
					}
				}
				Collections.sort(items, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("active_at"), a.optLong("active_at"));
					}
				});
				return page(request, "topics", items);
			}
		});
	}
}
