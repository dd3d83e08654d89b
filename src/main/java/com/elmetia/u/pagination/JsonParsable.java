package com.elmetia.u.pagination;

import org.json.JSONObject;

/**
 * Anything filled from a server reply: the request hands it the reply's data object.
 */
public interface JsonParsable {

	/**
	 * deepName, when a class uses it, names a nested object to read instead of the given one.
	 */
	void fromJSON(JSONObject json, String deepName);
}
