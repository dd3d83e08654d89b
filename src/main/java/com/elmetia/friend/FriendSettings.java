package com.elmetia.friend;

import com.elmetia.login.LoginManager;

/**
 * State of the friends panel kept between its pages: whether the friend list must be checked
 * again when the friends tab opens, and a pending redirect to the add-friends page.
 */
public class FriendSettings {

	/** True until the friends tab has checked the friend list; set again when the panel closes. */
	private static boolean checkFriends = true;

	private static boolean pending;

	public static boolean shouldCheckFriends() {
		return checkFriends;
	}

	/**
	 * The friends tab sets this to false once it has checked; closing the panel sets it back to
	 * true.
	 */
	public static void setShouldCheckFriends(boolean check) {
		checkFriends = check;
	}

	public static boolean hasPending() {
		return pending;
	}

	public static void clearPending() {
		pending = false;
	}

	/**
	 * The friends tab opens first for a logged-in user; otherwise the liked members, which need no
	 * login.
	 */
	public static boolean isFriendsTabDefault() {
		// Read from the login state on each call, so logging in or out changes the default tab.
		return LoginManager.isLoggedIn();
	}
}
