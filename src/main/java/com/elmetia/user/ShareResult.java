package com.elmetia.user;

import org.json.JSONObject;

/**
 * The server's answer to a reported share: whether it granted a reward.
 */
public class ShareResult implements BaseEntry {

	public boolean rewarded;

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// jo must not be null. Any positive value counts as rewarded.
		rewarded = jo.optInt("rewarded") > 0;
	}
}
