package com.elmetia.user;

import android.content.Context;

import com.elmetia.login.UserModelLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account saved on this device by a login, offered again in the saved-accounts list. It also
 * keeps how many times in a row its security check (picking the account's avatar) failed.
 */
public class LoginUserModel {

	/**
	 * What is shown of the saved account.
	 */
	public static class Account {
		public String accountId;
		public String nickname;
		public String avatarUrl;

		public String getKey() {
			// accountId is what identifies a saved account.
			return accountId;
		}
	}

	public Account user = new Account();

	private int failCount;

	/**
	 * When this account last logged in, in milliseconds.
	 */
	public long lastLogin;

	public int getFailCount() {
		return failCount;
	}

	public void markFailed(Context context) {
		// Saved right away so the run of failures survives a restart.
		failCount++;
		UserModelLoader.save(context, this);
	}

	public void markVerified(Context context) {
		// A passed check resets the run of failures to 0 and saves it.
		failCount = 0;
		UserModelLoader.save(context, this);
	}

	/**
	 * The keys must match parse. A key renamed on one side reads back as empty or 0.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("account_id", user.accountId);
		jo.put("nickname", user.nickname);
		jo.put("avatar_url", user.avatarUrl);
		jo.put("fail_count", failCount);
		jo.put("last_login", lastLogin);
		return jo;
	}

	public static LoginUserModel parse(JSONObject jo) {
		LoginUserModel model = new LoginUserModel();
		model.user.accountId = jo.optString("account_id");
		model.user.nickname = jo.optString("nickname");
		model.user.avatarUrl = jo.optString("avatar_url");
		// Missing keys read back as 0, e.g. an entry saved without fail_count starts with no
		// failures.
		model.failCount = jo.optInt("fail_count");
		model.lastLogin = jo.optLong("last_login");
		return model;
	}
}
