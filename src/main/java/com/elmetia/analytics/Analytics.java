package com.elmetia.analytics;

import android.content.Context;

import com.kryptanium.util.KTLog;

import java.util.Map;

/**
 * The SDK's usage events (a tab switched, a button tapped): each is written to the log and handed
 * to the delegate, if one is set. Nothing is sent anywhere else.
 */
public class Analytics {

	private static AnalyticsDelegate delegate;

	public static void setDelegate(AnalyticsDelegate d) {
		delegate = d;
	}

	/**
	 * params may be null.
	 */
	public static void logEvent(Context context, String event, Map<String, String> params) {
		KTLog.d("Analytics", event + " " + params);
		if (delegate != null) {
			delegate.onEvent(context, event, params);
		}
	}
}
