package com.elmetia.user;

import org.json.JSONObject;

/**
 * The reply of a call whose data the caller does not read; only success or failure counts.
 */
public class EmptyResponse implements BaseEntry {

	/**
	 * Reads nothing, so any data object, even null, parses.
	 */
	@Override
	public void fromJSON(JSONObject json, String deepName) {
	}
}
