package com.elmetia.core;

import com.kryptanium.notification.NotificationCenter;

/**
 * The panel's main tabs, as far as they show the logged-in user (the profile tab's avatar).
 */
public class MainTabs {
	private static final MainTabs instance = new MainTabs();

	public static MainTabs instance() {
		return instance;
	}

	/**
	 * Turned off on logout: the profile tab drops the user's avatar for its logged-out icon.
	 */
	public void setEnabled(boolean enabled) {
		// Only turning off posts the avatar change; turning on does nothing here.
		if (!enabled) {
			NotificationCenter.post("elmetia.notification.account.useravatarchanged");
		}
	}
}
