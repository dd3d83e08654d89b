package com.elmetia.user;

import org.json.JSONObject;

/**
 * One entry of the friends' activity feed: a friend and the topic the friend posted.
 */
public class ActionItem implements BaseEntry {

	public UserModel user;

	public TopicDetail topic;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		if (json == null) {
			return;
		}
		// UserModel.parse takes the object even when it is missing.
		user = UserModel.parse(json.optJSONObject("user"));
		// A missing topic still yields a TopicDetail with default fields, never null.
		topic = TopicDetail.parse(json.optJSONObject("topic"));
	}
}
