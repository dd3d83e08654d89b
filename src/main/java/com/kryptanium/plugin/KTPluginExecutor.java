package com.kryptanium.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Finds the plug-ins and runs their actions. The plug-ins are the classes named, comma-separated,
 * in the application's manifest meta-data "com.kryptanium.plugins"; each needs a public no-argument
 * constructor. They are made once; a class that cannot be made is recorded in {@link #getErrors()}.
 */
public class KTPluginExecutor {
	public static final String META_DATA = "com.kryptanium.plugins";

	public interface Callback {
		void onExecutionSuccess(Object result);

		void onExecutionFailure(KTPluginError error);
	}

	/**
	 * Null until the first getPlugins. After that the list is kept as it is, even when empty, so a
	 * class that failed is never tried again.
	 */
	private static ArrayList<KTPlugin> plugins;
	private static final Hashtable<String, ArrayList<KTPluginError>> errors = new Hashtable<String, ArrayList<KTPluginError>>();

	/**
	 * Synchronized so that concurrent first calls build the list only once.
	 */
	public static synchronized ArrayList<KTPlugin> getPlugins(Context context) {
		if (plugins == null) {
			plugins = new ArrayList<KTPlugin>();
			String names = null;
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				Bundle meta = info.metaData;
				names = meta == null ? null : meta.getString(META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// no manifest entry: no plug-ins
			}
			if (names != null) {
				for (String name : names.split(",")) {
					// Entries are trimmed, so "a.B, c.D" names two classes.
					name = name.trim();
					try {
						// A class that is not a KTPlugin fails the cast and is recorded like any
						// other failure.
						plugins.add((KTPlugin) Class.forName(name).getConstructor().newInstance());
					} catch (Exception e) {
						ArrayList<KTPluginError> list = new ArrayList<KTPluginError>();
						list.add(new KTPluginError(KTPluginError.UNKNOWN_PLUGIN, String.valueOf(e)));
						// A name listed twice keeps only the error from its last attempt.
						errors.put(name, list);
					}
				}
			}
		}
		return plugins;
	}

	/**
	 * The plug-in of that name, or null.
	 */
	public static KTPlugin findPlugin(Context context, String name) {
		for (KTPlugin plugin : getPlugins(context)) {
			// The first match in manifest order wins.
			if (plugin.getName(context).equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Runs the action on the plug-in of that name. An unknown plug-in or action fails with
	 * {@link KTPluginError#UNKNOWN_PLUGIN}, one whose app is missing with
	 * {@link KTPluginError#APP_NOT_INSTALLED}.
	 */
	public static void execute(Context context, String name, String action, HashMap<String, Object> params,
			Callback callback) {
		KTPlugin plugin = findPlugin(context, name);
		// The action is checked before installation, so an unknown action reports UNKNOWN_PLUGIN
		// even when the app is also missing.
		if (plugin == null || !plugin.isActionSupported(action)) {
			callback.onExecutionFailure(new KTPluginError(KTPluginError.UNKNOWN_PLUGIN,
					"no plug-in " + name + " for " + action));
		} else if (!plugin.isInstalled(context)) {
			callback.onExecutionFailure(new KTPluginError(KTPluginError.APP_NOT_INSTALLED, name + " is not installed"));
		} else {
			plugin.execute(context, action, params, callback);
		}
	}

	/**
	 * The plug-ins that could not be made, by class name.
	 */
	public static Hashtable<String, ArrayList<KTPluginError>> getErrors() {
		// The table itself is returned, not a copy.
		return errors;
	}
}
