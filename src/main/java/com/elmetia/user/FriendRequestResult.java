package com.elmetia.user;

import org.json.JSONObject;

/**
 * Answer to sent friend requests: how many users were asked; 0 means nobody was.
 */
public class FriendRequestResult implements BaseEntry {

	public int count;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// A null reply leaves count 0, the same as nobody asked.
		if (json != null) {
			count = json.optInt("count");
		}
	}
}
