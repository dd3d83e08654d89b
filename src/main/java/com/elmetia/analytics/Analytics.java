package com.elmetia.analytics;

import android.content.Context;

import com.kryptanium.util.KTLog;

import java.util.Map;

/**
 * The SDK's usage events (a tab switched, a button tapped): each is written to the log. Nothing is
 * sent anywhere else.
 */
public class Analytics {

	/**
	 * params may be null.
	 */
	public static void logEvent(Context context, String event, Map<String, String> params) {
		// A null params map is logged as the word "null".
		KTLog.d("Analytics", event + " " + params);
	}
}
