package com.elmetia.user;

import com.elmetia.u.pagination.JsonParsable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state messages the server holds for the user (query/state/messages).
 */
public class StateMessage implements JsonParsable {

	public JSONArray messages;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// Kept as raw JSON; null when the reply has no messages array.
		messages = json.optJSONArray("messages");
	}
}
