package com.elmetia.user;

import org.json.JSONObject;

/**
 * Answer of friendlist/friendships/show about two users. Nothing reads its content yet.
 */
public class FriendshipStatus implements BaseEntry {

	@Override
	public void fromJSON(JSONObject json, String deepName) {
	}
}
