package com.elmetia.core;

import android.content.Context;

import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What the game hands the SDK at its start: the game's activity, which every SDK window is shown
 * on, and the game's app key and secret.
 */
public class AppContext {

	private static Context context;

	private static String appKey;

	private static String appSecret;

	public static void init(Context activity, String key, String secret) {
		// Kept statically; getContext returns null until init has run.
		context = activity;
		appKey = key;
		appSecret = secret;
		// The ready flag is set last, after the key and secret are stored.
		CoreConfig.isReady = true;
	}

	/**
	 * The game's activity.
	 */
	public static Context getContext() {
		return context;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getAppSecret() {
		return appSecret;
	}

	/**
	 * Errors of plug-ins that failed, by plug-in name, as the plug-in executor recorded them.
	 */
	public static Hashtable<String, ArrayList<KTPluginError>> getPluginErrors() {
		return KTPluginExecutor.getErrors();
	}

	/**
	 * The plug-in errors as text, one line each: "plug-in: description".
	 */
	public static String getPluginErrorText(Context context) {
		// Gives an empty string when no plug-in failed. Hashtable keys come in no set order, so
		// the plug-ins' lines do not either.
		StringBuilder text = new StringBuilder();
		Hashtable<String, ArrayList<KTPluginError>> errors = getPluginErrors();
		for (String plugin : errors.keySet()) {
			for (KTPluginError error : errors.get(plugin)) {
				text.append(plugin).append(": ").append(error.description).append('\n');
			}
		}
		return text.toString();
	}
}
