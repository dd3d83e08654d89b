package com.elmetia.login;

import android.content.Context;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.user.LoginUserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The accounts saved on this device, one per account id, kept in the preferences.
 */
public class UserModelLoader {

	private static final String KEY = "kt_saved_accounts";

	/**
	 * Null when no account is saved. newestFirst orders them by their last login.
	 */
	public static ArrayList<LoginUserModel> load(Context context, boolean newestFirst) {
		ArrayList<LoginUserModel> users = new ArrayList<LoginUserModel>();
		String text = PrefsUtil.getPreferences(context).getString(KEY, null);
		if (text != null) {
			try {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) {
					users.add(LoginUserModel.parse(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				KTLog.e("UserModelLoader", "load failed", e);
			}
		}
		// Both an empty list and nothing stored give null.
		if (users.isEmpty()) {
			return null;
		}
		if (newestFirst) {
			Collections.sort(users, new Comparator<LoginUserModel>() {
				@Override
				public int compare(LoginUserModel a, LoginUserModel b) {
					// b before a puts the newest first; Long.compare avoids the overflow of
					// subtracting the times.
					return Long.compare(b.lastLogin, a.lastLogin);
				}
			});
		}
		return users;
	}

	/**
	 * Adds the account, or replaces the saved one with the same key.
	 */
	public static void save(Context context, LoginUserModel model) {
		// Removed before being added, so each key is kept at most once; the new entry goes to the
		// end.
		ArrayList<LoginUserModel> users = without(context, model.user.getKey());
		users.add(model);
		write(context, users);
	}

	/**
	 * Forgets the account, and tells the saved-accounts list to reload.
	 */
	public static void remove(Context context, String key) {
		write(context, without(context, key));
		NotificationCenter.post("com.elmetia.notification.sso.account.deleted");
	}

	private static ArrayList<LoginUserModel> without(Context context, String key) {
		ArrayList<LoginUserModel> users = load(context, false);
		if (users == null) {
			users = new ArrayList<LoginUserModel>();
		}
		// Walks backwards, so removing an entry does not shift those still to be checked.
		for (int i = users.size() - 1; i >= 0; i--) {
			if (users.get(i).user.getKey().equals(key)) {
				users.remove(i);
			}
		}
		return users;
	}

	private static void write(Context context, ArrayList<LoginUserModel> users) {
		JSONArray array = new JSONArray();
		try {
			for (LoginUserModel user : users) {
				array.put(user.toJson());
			}
		} catch (JSONException e) {
			KTLog.e("UserModelLoader", "save failed", e);
		}
		// Always written, even as an empty array, which load then returns as null.
		PrefsUtil.putString(context, KEY, array.toString());
	}
}
