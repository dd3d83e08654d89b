package com.elmetia.chat;

import android.text.TextUtils;

import com.elmetia.user.UserModel;

/**
 * A chat account: the game user's profile (userId, username, nickname, gender) plus the avatar URL
 * and whether the logged-in user has blocked it.
 */
public class KTChatUser extends UserModel implements KTChatTarget {
	public String avatar;
	public boolean isBlocked;

	/**
	 * Falls back from nickname to username to userId; an empty string counts as missing, the same
	 * as null.
	 */
	@Override
	public String displayName() {
		if (!TextUtils.isEmpty(nickname)) {
			return nickname;
		}
		return TextUtils.isEmpty(username) ? userId : username;
	}

	@Override
	public String avatar() {
		return avatar;
	}
}
