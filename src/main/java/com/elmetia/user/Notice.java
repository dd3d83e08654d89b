package com.elmetia.user;

import org.json.JSONObject;

/**
 * A player shown on a notice's strip of faces (game/user/randomlist).
 */
public class Notice implements BaseEntry {

	private String userId;

	private String avatarUrl;

	public String getUserId() {
		return userId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Keys: user_id, head_url.
	 */
	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// json must not be null. head_url is stored as the avatar; missing keys give empty
		// strings.
		userId = json.optString("user_id");
		avatarUrl = json.optString("head_url");
	}
}
