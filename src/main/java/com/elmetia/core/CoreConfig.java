package com.elmetia.core;

/**
 * The SDK's own switches: which tabs and entries the panel offers and how it is laid out. The
 * defaults are the full panel; chatEnabled is set once the chat service answers.
 */
public class CoreConfig {

	/**
	 * Set when the game has started the SDK.
	 */
	public static boolean isReady;

	public static boolean enabled = true;

	public static boolean panelEnabled = true;

	public static boolean legacyMode;

	public static boolean communityEnabled = true;

	public static boolean homeTabEnabled = true;

	public static boolean topicTabEnabled = true;

	public static boolean friendTabEnabled = true;

	public static boolean chatTabEnabled = true;

	/**
	 * Starts false, unlike the panel switches, so chat stays off until the chat service answers.
	 */
	public static boolean chatEnabled;

	public static boolean featuresEnabled = true;

	public static boolean moreGameEnabled = true;

	public static boolean analyticsEnabled = true;

	public static boolean richLayoutEnabled = true;

	public static boolean interstitialEnabled = true;

	public static boolean showAddFriend = true;

	public static boolean nearbyEnabled = true;

	public static boolean contactsEnabled = true;

	public static boolean accountBindingEnabled = true;

	public static boolean cacheSettingEnabled = true;

	/**
	 * The message box without accounts: no login, and its own way back.
	 */
	public static boolean accountless;

	/**
	 * Defaults off, like legacyMode and accountless.
	 */
	public static boolean backVertical;

	/**
	 * Liked members as a grid above the list, for wide screens.
	 */
	public static boolean isWideLayout;
}
