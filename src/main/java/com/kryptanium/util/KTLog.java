package com.kryptanium.util;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under the caller's tag.
 */
public class KTLog {
	private static final String TAG = "KTLog";

	/**
	 * Whether verbose logging is on (setprop log.tag.KTLog VERBOSE).
	 */
	public static boolean isLogOn() {
		// Only this switch uses the KTLog tag; the methods below log under the caller's tag
		// without checking it.
		return Log.isLoggable(TAG, Log.VERBOSE);
	}

	/**
	 * Nothing here checks isLogOn; callers that want the switch must test it themselves.
	 */
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
