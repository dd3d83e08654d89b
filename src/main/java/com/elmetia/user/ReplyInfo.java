package com.elmetia.user;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One reply to a topic: its text, images, author and like count.
 */
public class ReplyInfo implements BaseEntry {

	public long id;
	public long topicId;
	public String content;
	/**
	 * readImages refills this list in place; it is never replaced.
	 */
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public UserModel author;
	public int likeCount;
	/**
	 * Creation time in seconds.
	 */
	public long createdAt;

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// A null object keeps the defaults: ids 0, no images, no author.
		if (jo == null) {
			return;
		}
		id = jo.optLong("reply_id");
		topicId = jo.optLong("topic_id");
		content = jo.optString("content");
		TopicDetail.readImages(jo.optJSONArray("images"), imageUrls);
		author = UserModel.parse(jo.optJSONObject("user"));
		likeCount = jo.optInt("like_count");
		// Seconds; multiply by 1000 for Java milliseconds.
		createdAt = jo.optLong("created_at");
	}
}
