package com.kryptanium.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings: one preferences file of its own, plus named files for callers that
 * keep a store apart.
 */
public class PrefsUtil {
	private static final String PREFS_NAME = "kryptanium";

	public static SharedPreferences getPreferences(Context context) {
		// This is the same file that putString without a file name writes to.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void commit(SharedPreferences.Editor editor) {
		// commit writes before returning; its success flag is not passed on.
		editor.commit();
	}

	/**
	 * A null value removes the key.
	 */
	public static void putString(Context context, String key, String value) {
		putString(context, PREFS_NAME, key, value);
	}

	public static void putString(Context context, String prefsName, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		// Removing the key keeps a stored null from being told apart from a missing key.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// This runs synchronously, so the value is on disk once the method returns.
		editor.commit();
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getEditor(context).putBoolean(key, value).commit();
	}
}
