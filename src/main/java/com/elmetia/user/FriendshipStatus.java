package com.elmetia.user;

import org.json.JSONObject;

/**
 * Answer of friendlist/friendships/show about two users: their relation, 1 when they are friends.
 */
public class FriendshipStatus implements BaseEntry {

	public int relation;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// A null reply leaves relation 0, read as not friends.
		if (json != null) {
			relation = json.optInt("relation");
		}
	}
}
