package com.elmetia.user;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

/**
 * A friend request received by the current user: the request's id and the user who sent it.
 */
public class FriendEntry implements Identifiable, BaseEntry {

	public String id;

	public UserModel user;

	@Override
	public String getId() {
		// The request's id, not the sender's user id.
		return id;
	}

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		if (json == null) {
			return;
		}
		id = json.optString("request_id");
		user = UserModel.parse(json.optJSONObject("user"));
	}
}
