package com.elmetia.login;

import android.content.Context;

import com.kryptanium.util.PrefsUtil;

/**
 * A login whose session the server granted but whose flow was not completed (e.g. the profile step
 * was left). The login page offers to resume it with its token.
 */
public class PendingLogin {

	/**
	 * 4: the session was granted and the flow can be resumed.
	 */
	public int state;

	public String token;

	private static final String KEY = "kt_pending_login";

	/**
	 * Null when no login is pending.
	 */
	public static PendingLogin find(Context context) {
		// Only the token is stored; every pending login found has state 4.
		String token = PrefsUtil.getPreferences(context).getString(KEY, null);
		if (token == null) {
			return null;
		}
		PendingLogin pending = new PendingLogin();
		pending.state = 4;
		pending.token = token;
		return pending;
	}

	/**
	 * Package-private: only the login package saves and clears the token.
	 */
	static void save(Context context, String token) {
		PrefsUtil.putString(context, KEY, token);
	}

	static void clear(Context context) {
		PrefsUtil.putString(context, KEY, null);
	}
}
