package com.elmetia.open;

import com.elmetia.user.BaseEntry;

import org.json.JSONObject;

/**
 * One reward the server granted the user (from a message, a notice or a redeem code), handed to
 * the game: the game's own reward type, its name and the amount.
 */
public class KTRewardItem implements BaseEntry {

	private String typeId;
	private String name;
	private long value;

	public String getTypeId() {
		return typeId;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}

	/**
	 * Keys: type_id, name, value.
	 */
	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// A missing key gives an empty type or name and a value of 0; deepName is not used.
		typeId = json.optString("type_id");
		name = json.optString("name");
		value = json.optLong("value");
	}

	@Override
	public String toString() {
		return "KTRewardItem{typeId=" + typeId + ", name=" + name + ", value=" + value + "}";
	}
}
