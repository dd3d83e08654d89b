package com.elmetia.user;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One community topic as the server sends it: its text, images, author and counters.
 */
public class TopicDetail implements BaseEntry {

	public long id;
	/**
	 * The topic's text (key "content"), shown as its title.
	 */
	public String title;
	/**
	 * readImages refills this list in place; it is never replaced.
	 */
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public UserModel author;
	public int likeCount;
	public int replyCount;
	public boolean closed;
	/**
	 * Creation time in seconds.
	 */
	public long createdAt;

	public static TopicDetail parse(JSONObject jo) {
		TopicDetail topic = new TopicDetail();
		// parse(null) gives a topic with default fields, never null.
		topic.fromJSON(jo, null);
		return topic;
	}

	/**
	 * Fills a list from a JSON array of image URLs; a missing array leaves it empty.
	 */
	static void readImages(JSONArray images, ArrayList<String> urls) {
		// Cleared first, so a second parse replaces the images instead of adding to them.
		urls.clear();
		int count = images == null ? 0 : images.length();
		for (int i = 0; i < count; i++) {
			// A non-string element becomes its text, e.g. the number 5 becomes "5".
			urls.add(images.optString(i));
		}
	}

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		if (jo == null) {
			return;
		}
		id = jo.optLong("topic_id");
		title = jo.optString("content");
		readImages(jo.optJSONArray("images"), imageUrls);
		author = UserModel.parse(jo.optJSONObject("user"));
		likeCount = jo.optInt("like_count");
		replyCount = jo.optInt("reply_count");
		// Any positive value marks the topic closed.
		closed = jo.optInt("closed") > 0;
		// Seconds; multiply by 1000 for Java milliseconds.
		createdAt = jo.optLong("created_at");
	}
}
