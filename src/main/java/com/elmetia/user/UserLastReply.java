/*
 * Parses a topic and its last reply from one JSON object: the topic from the whole object and the
 * reply from "last_reply", left null when absent.
 */
package com.elmetia.user;

import org.json.JSONObject;

import com.elmetia.core.Identifiable;

public class UserLastReply implements Identifiable, BaseEntry {

	public TopicDetail topic;
	public ReplyInfo lastReply;

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		if (jo != null) {
			topic = new TopicDetail();
			topic.fromJSON(jo, null);
			JSONObject reply = jo.optJSONObject("last_reply");
			if (reply != null) {
				lastReply = new ReplyInfo();
				lastReply.fromJSON(reply, null);
			}
		}

	}

}
