package com.elmetia.user;

import org.json.JSONObject;

/**
 * One entry of a topic list or search: a reply when the object has a "reply_id", else a topic.
 */
public class TopicInfo extends ListEntry {

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// jo must not be null. An object with a reply_id key, even one holding JSON null, becomes
		// a Reply.
		BaseEntry item = jo.has("reply_id") ? new Reply() : new TopicDetail();
		item.fromJSON(jo, deepName);
		entry = item;
	}
}
