package com.elmetia.user;

import com.elmetia.u.pagination.JsonParsable;

import org.json.JSONObject;

/**
 * The deep link a message opens in the game (game/deeplink/request).
 */
public class DeepLinkResult implements JsonParsable {

	public String deepLink;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// json must not be null. A missing deep_link gives an empty string.
		deepLink = json.optString("deep_link");
	}
}
