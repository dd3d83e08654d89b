package com.kryptanium.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SNS plug-ins, reached by platform name: which ones serve an action in a region, their names,
 * icons and properties, and their actions. "authorize" signs in and answers a KTSNSUser,
 * "requestFriends" answers the signed-in user's friends as an ArrayList of KTSNSUser, and
 * "postStatus" shares a text with an optional image.
 */
public class KTSNS {

	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region) {
		// Includes plug-ins whose app is not installed.
		return pluginsWithActionSupported(context, action, region, false);
	}

	/**
	 * @param installedOnly leave out plug-ins whose app is not installed
	 */
	public static ArrayList<KTPlugin> pluginsWithActionSupported(Context context, String action, String region,
			boolean installedOnly) {
		ArrayList<KTPlugin> found = new ArrayList<KTPlugin>();
		for (KTPlugin plugin : KTPluginExecutor.getPlugins(context)) {
			// Results keep the manifest order of KTPluginExecutor.getPlugins.
			if (plugin.isActionSupported(action) && plugin.isRegionSupported(region)
					&& (!installedOnly || plugin.isInstalled(context))) {
				found.add(plugin);
			}
		}
		return found;
	}

	public static boolean isActionSupported(Context context, String platform, String action) {
		KTPlugin plugin = KTPluginExecutor.findPlugin(context, platform);
		// False for an unknown platform.
		return plugin != null && plugin.isActionSupported(action);
	}

	/**
	 * The plug-in's property, or null.
	 */
	public static Object getProperty(Context context, String platform, String key) {
		KTPlugin plugin = KTPluginExecutor.findPlugin(context, platform);
		return plugin == null ? null : plugin.getProperty(key);
	}

	/**
	 * The platform's name for the user to read, or defaultName for an unknown platform.
	 */
	public static String localizedName(Context context, String platform, String defaultName) {
		KTPlugin plugin = KTPluginExecutor.findPlugin(context, platform);
		// defaultName applies only to an unknown platform; a known plug-in's own name is returned
		// as is.
		return plugin == null ? defaultName : plugin.getLocalizedName(context);
	}

	public static Drawable localizedIcon(Context context, String platform, String size, Drawable defaultIcon) {
		KTPlugin plugin = KTPluginExecutor.findPlugin(context, platform);
		// Likewise, defaultIcon applies only to an unknown platform, and a known plug-in's icon is
		// returned even when null.
		return plugin == null ? defaultIcon : plugin.getIcon(context, size);
	}

	public static void authorize(Context context, String platform, KTPluginExecutor.Callback callback) {
		// Each call passes a new empty map, so nothing is shared between calls.
		KTPluginExecutor.execute(context, platform, "authorize", new HashMap<String, Object>(), callback);
	}

	public static void requestFriends(Context context, String platform, KTPluginExecutor.Callback callback) {
		KTPluginExecutor.execute(context, platform, "requestFriends", new HashMap<String, Object>(), callback);
	}

	/**
	 * @param image a file path or URL (String), a Bitmap, or null
	 */
	public static void postStatus(Context context, String platform, String imageType, String appKey, String text,
			Object image, String appName, KTPluginExecutor.Callback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Null values are kept in the map, so a plug-in sees every key, and a missing image
		// arrives as "image" mapped to null.
		params.put("image.type", imageType);
		params.put("app.key", appKey);
		params.put("text", text);
		params.put("image", image);
		params.put("app.name", appName);
		// An unknown platform or action, or a missing app, fails through the callback without
		// reaching the plug-in.
		KTPluginExecutor.execute(context, platform, "postStatus", params, callback);
	}
}
