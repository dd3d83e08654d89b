package com.elmetia.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A panel event for a Unity host (0 the panel appeared, 1 it went away), in the message shape
 * the host reads: {"what": event}.
 */
public class StatusEventPayload {

	public int event;

	public String toJson() {
		try {
			return new JSONObject().put("what", event).toString();
		} catch (JSONException e) {
			// The key is a literal and the value an int, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}
}
