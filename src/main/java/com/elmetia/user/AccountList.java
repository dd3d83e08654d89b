package com.elmetia.user;

import com.elmetia.u.pagination.JsonParsable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The avatars offered by a saved account's security check: the user proves the account is theirs
 * by picking its avatar, within the check's session.
 */
public class AccountList implements JsonParsable {

	private ArrayList<GameItem> items = new ArrayList<GameItem>();

	private String sessionId;

	public ArrayList<GameItem> getItems() {
		return items;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// Cleared first, so a second parse replaces the avatars instead of adding to them.
		items.clear();
		// json must not be null. A missing accounts array leaves the list empty.
		JSONArray array = json.optJSONArray("accounts");
		for (int i = 0; array != null && i < array.length(); i++) {
			items.add(GameItem.parse(array.optJSONObject(i)));
		}
		// A missing session_id gives an empty string, not null.
		sessionId = json.optString("session_id");
	}
}
