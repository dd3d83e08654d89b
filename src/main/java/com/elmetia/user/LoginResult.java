package com.elmetia.user;

import com.elmetia.u.pagination.JsonParsable;

import org.json.JSONObject;

/**
 * The server's text for the login pages (the user agreement), shown as a page of its own.
 */
public class LoginResult implements JsonParsable {

	private String text;

	public String getText() {
		return text;
	}

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// json must not be null. Missing content gives an empty string.
		text = json.optString("content");
	}
}
