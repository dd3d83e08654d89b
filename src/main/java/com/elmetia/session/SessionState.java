package com.elmetia.session;

import android.content.Context;

/**
 * The game's session with the SDK's server: when a call last refreshed it.
 */
public class SessionState {

	/**
	 * Wall-clock milliseconds of the last refresh, 0 before any.
	 */
	private static long lastRefresh;

	public static void refresh(Context context) {
		lastRefresh = System.currentTimeMillis();
	}
}
