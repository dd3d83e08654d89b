package com.elmetia.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.kryptanium.util.PrefsUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.UserModel;

/**
 * Static helpers of the SDK: input checks, counters kept in the preferences, device facts and
 * running work on the host activity.
 */
public class Tools {

	/**
	 * Shared by every caller of isFastClick. It starts at 0, so the first call returns false
	 * unless the device booted under 500 ms ago.
	 */
	private static long lastClickTime;

	/**
	 * Runs the task on the activity's UI thread instead of the calling thread.
	 */
	public static void postToActivity(Activity activity, Runnable task) {
		activity.runOnUiThread(task);
	}

	/**
	 * True for a second tap within 500 ms of the previous one.
	 */
	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = now - lastClickTime < 500;
		// Stored even for a fast tap, so taps 400 ms apart stay fast every time.
		lastClickTime = now;
		return fast;
	}

	/**
	 * The length of a text with each non-ASCII character (e.g. Chinese) counted twice.
	 */
	public static int getTextLength(String text) {
		int length = 0;
		// A null text has length 0.
		for (int i = 0; text != null && i < text.length(); i++) {
			// For example, "ab" followed by one Chinese character counts 4.
			length += text.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	/**
	 * A password is 6 to 18 long and made of letters, digits and underscores; otherwise a toast
	 * tells why and false is returned.
	 */
	public static boolean checkPassword(Context context, String password) {
		// A null password has length 0 and stops here, so matches below never sees null.
		int length = getTextLength(password);
		if (length < 6 || length > 18) {
			ToastUtil.showToast(String.format(ToastUtil.convertFormat(context.getString(StringIds.password_length)), 6, 18));
			return false;
		}
		// The pattern allows only ASCII, so an accepted password's length is its character count.
		if (!password.matches("^[a-zA-Z0-9_]+$")) {
			ToastUtil.showToast(StringIds.invalid_password_chars);
			return false;
		}
		return true;
	}

	/**
	 * A verification code is made of digits; otherwise a toast asks for it and false is returned.
	 */
	public static boolean checkVerifyCode(Context context, String code) {
		// isDigitsOnly accepts any Unicode digit, not only 0 to 9.
		if (TextUtils.isEmpty(code) || !TextUtils.isDigitsOnly(code)) {
			ToastUtil.showToast(StringIds.verifyCodeInvalid);
			return false;
		}
		return true;
	}

	/**
	 * The SNS platform of the last login on this channel, or null.
	 */
	public static String currentPlatform() {
		return ChannelConfig.getInstance().getLoginPlatform();
	}

	/**
	 * The session token of the logged-in user, or null.
	 */
	public static String getToken() {
		UserModel user = LoginManager.getCurrentUser();
		return user != null ? user.userToken : null;
	}

	/**
	 * The name (an email address) of the device's first Google account, or null.
	 */
	public static String getDeviceAccount() {
		Account[] accounts = AccountManager.get(AppContext.getContext()).getAccountsByType("com.google");
		// Only the first account AccountManager lists is used.
		return accounts.length > 0 ? accounts[0].name : null;
	}

	/**
	 * The host activity when the SDK runs in front of one, or null.
	 */
	public static Activity getForeground() {
		Context context = AppContext.getContext();
		return context instanceof Activity ? (Activity) context : null;
	}

	/**
	 * The number of contacts in the device's address book.
	 */
	public static int getContactCount(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// A null cursor counts as 0, and so does a refused contacts permission, caught below.
			// The cursor is closed after getCount is read.
			return cursor != null ? cursor.getCount() : 0;
		} catch (SecurityException e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The number of the logged-in user's friend requests already seen, kept where MyFriendsPage
	 * resets it; the requests page lowers it for each request it handles.
	 */
	public static int getRequestCount(Context context) {
		// parseInt throws if the stored text is not a number. Until something is saved the count
		// is 0.
		return Integer.parseInt(context.getSharedPreferences("rms_community_datacache_type", Context.MODE_PRIVATE)
				.getString(requestCountKey(), "0"));
	}

	public static void saveRequestCount(Context context, int count) {
		PrefsUtil.putString(context, "rms_community_datacache_type", requestCountKey(), String.valueOf(count));
	}

	private static String requestCountKey() {
		// One counter per user id, so switching accounts starts from that user's own count. Call
		// this only while a user is logged in: the current user is read here without the null
		// check getToken makes.
		return "rms_community_datacache_name_friendship_request_count" + LoginManager.getCurrentUser().userId;
	}
}
