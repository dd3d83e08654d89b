package com.kryptanium.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * One plug-in, such as an SNS sign-in and share service. Plug-ins are named in the app's manifest
 * (see KTPluginExecutor) and reached by their name; each says which actions and regions it serves
 * and runs an action with named parameters, answering through the callback.
 */
public abstract class KTPlugin {

	/**
	 * The name by which callers reach it (the platform name, e.g. an SNS type).
	 */
	public abstract String getName(Context context);

	/**
	 * The name shown to the user, as opposed to the lookup name from getName.
	 */
	public abstract String getLocalizedName(Context context);

	/**
	 * Its icon in one of the sizes the SDK asks for ("size_login", "medium").
	 */
	public abstract Drawable getIcon(Context context, String size);

	/**
	 * Action names are those KTSNS passes, such as "authorize", "requestFriends" and "postStatus".
	 */
	public abstract boolean isActionSupported(String action);

	/**
	 * Whether it serves the region ("China" or "International").
	 */
	public abstract boolean isRegionSupported(String region);

	/**
	 * Whether the service's app is there to run the actions.
	 */
	public abstract boolean isInstalled(Context context);

	/**
	 * Keys are the plug-in's own; KTSNS hands the value back unchanged.
	 */
	public abstract Object getProperty(String key);

	/**
	 * KTPluginExecutor.execute calls this only once isActionSupported and isInstalled both hold.
	 */
	public abstract void execute(Context context, String action, HashMap<String, Object> params,
			KTPluginExecutor.Callback callback);
}
