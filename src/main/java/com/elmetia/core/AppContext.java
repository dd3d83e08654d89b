package com.elmetia.core;

import android.content.Context;

import com.kryptanium.plugin.KTPluginError;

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

	/**
	 * Errors of plug-ins that failed, by plug-in name; whoever meets one adds it here.
	 */
	private static final Hashtable<String, ArrayList<KTPluginError>> pluginErrors = new Hashtable<String, ArrayList<KTPluginError>>();

	public static void init(Context activity, String key, String secret) {
		context = activity;
		appKey = key;
		appSecret = secret;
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

	public static Hashtable<String, ArrayList<KTPluginError>> getPluginErrors() {
		return pluginErrors;
	}

	/**
	 * The plug-in errors as text, one line each: "plug-in: description".
	 */
	public static String getMessageSource(Context context) {
		StringBuilder text = new StringBuilder();
		for (String plugin : pluginErrors.keySet()) {
			for (KTPluginError error : pluginErrors.get(plugin)) {
				text.append(plugin).append(": ").append(error.description).append('\n');
			}
		}
		return text.toString();
	}
}
