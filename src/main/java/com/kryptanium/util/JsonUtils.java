package com.kryptanium.util;

import org.json.JSONObject;

/**
 * Helpers for reading the server's JSON.
 */
public class JsonUtils {

	/**
	 * The object found under deepName, a dotted path of keys ("a.b"); the object itself when
	 * deepName is empty, and null when a key on the way is missing.
	 */
	public static JSONObject findObject(String deepName, JSONObject jo) {
		if (deepName == null || deepName.length() == 0) {
			return jo;
		}
		// Example: "a.b" on {"a":{"b":{}}} gives the inner object. A key whose value is not an
		// object also yields null.
		for (String key : deepName.split("\\.")) {
			if (jo == null) {
				return null;
			}
			jo = jo.optJSONObject(key);
		}
		return jo;
	}
}
