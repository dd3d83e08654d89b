package com.elmetia.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Receives each usage event the SDK logs; the game sets one to pass them to its own analytics.
 */
public interface AnalyticsDelegate {

	void onEvent(Context context, String event, Map<String, String> params);
}
