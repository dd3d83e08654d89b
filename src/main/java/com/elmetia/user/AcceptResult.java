package com.elmetia.user;

import org.json.JSONObject;

/**
 * Answer to an accepted friend request: whether the friendship was made and the new friend's id.
 * The page adds the friend's nickname before posting it with the request-accepted notification.
 */
public class AcceptResult implements BaseEntry {

	public boolean accepted;

	public String friendId;

	/**
	 * Not read from the reply; it stays null until the page sets it.
	 */
	public String nickname;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		if (json == null) {
			return;
		}
		// Any positive value means the friendship was made; a missing key means it was not.
		accepted = json.optInt("accepted") > 0;
		friendId = json.optString("friend_id");
	}
}
