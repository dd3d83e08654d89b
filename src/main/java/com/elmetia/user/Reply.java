package com.elmetia.user;

import org.json.JSONObject;

/**
 * A reply as it appears in a topic list, carrying the topic it answers.
 */
public class Reply extends ReplyInfo {

	public TopicDetail topic;

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// The reply's own fields come first. The topic is read only when the object exists.
		super.fromJSON(jo, deepName);
		if (jo != null) {
			// A missing topic still gives a TopicDetail with default fields.
			topic = TopicDetail.parse(jo.optJSONObject("topic"));
		}
	}
}
