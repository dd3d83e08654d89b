/*
 * Holds a user's profile and counters, read from JSON by fromJSON and written back by toJson in
 * the same key layout. merge overlays non-empty or positive values from another instance. The
 * avatar bitmap is loaded lazily for the logged-in user only: getAvatar starts a thumbnail load
 * and returns null. Once the load is done, a notification carries the bitmap to listeners. copy
 * makes a shallow clone that shares the sns table and bitmap with the original.
 */
package com.elmetia.user;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.core.Identifiable;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;
import com.elmetia.tools.ImageUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Identifiable, BaseEntry, Cloneable {

	public boolean chatActive;
	public String city;
	public int gender = 0;
	public String email;
	public String headUrl;
	public String nickname;
	public String username;
	public String userId;
	public String userToken;
	public boolean requireNickname;
	public boolean newRegistered;
	public int replyCount;
	public int topicCount;
	public int friendCount;
	public int beLikedCount;
	public long lastLikeTime;
	public long lastLikeDate;
	public int snsCount;
	public int topicFollowCount;
	/** Topics and replies this user published in this session. */
	public int publishCount;
	public int password;
	public String loginUserId;
	public String phoneNumber;
	public String phoneRegionCode;
	public String phoneCountry;
	public String platformLoginCode;
	public String snsType = null;
	public Hashtable<String, String> snsList = new Hashtable<String, String>();
	private Bitmap avatarBitmap;
	private boolean avatarLoading;

	/**
	 * Returns v1 when it is above zero, else v2: (3, 5) gives 3, while (0, 5) and (-1, 5) give 5.
	 */
	private static int pickPositive(int v1, int v2) {
		int value = v2;
		if (!(v1 <= 0)) {
			value = v1;
		}

		return value;
	}

	public static final UserModel parse(JSONObject jo) {
		UserModel user = new UserModel();
		user.fromJSON(jo, null);
		return user;
	}

	private static String firstNonEmpty(String s1, String s2) {
		return TextUtils.isEmpty(s1) ? s2 : s1;
	}

	/**
	 * The avatarLoading flag stops parallel loads of the same avatar. It is reset even when the
	 * bitmap is null, so a later getAvatar tries again.
	 */
	private synchronized void loadAvatar() {
		if (!avatarLoading && !TextUtils.isEmpty(headUrl)) {
			avatarLoading = true;
			ImageCacheManager.getThumbnailCache().load(
					ImageUtils.getResizedUrl(headUrl, 120, 120),
					new com.kryptanium.util.bitmap.BitmapLoadListener() {

						@Override
						public void onLoadStart() {

						}

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								avatarBitmap = bitmap;
								KTNotification n = new KTNotification(
										"elmetia.notification.account.useravatarchanged");
								n.data = bitmap;
								NotificationCenter.post(n);
							}

							avatarLoading = false;
						}
					});
		}
	}

	public UserModel() {
	}

	@Override
	public String getId() {
		return userId;
	}

	public String getSns(String key) {
		if (snsList != null) {
			return snsList.get(key);
		}

		return null;
	}

	/**
	 * Merges another user's info into this one.
	 */
	public void merge(UserModel other) {
		if (other != null) {
			headUrl = firstNonEmpty(other.headUrl, headUrl);
			nickname = firstNonEmpty(other.nickname, nickname);
			beLikedCount = pickPositive(other.beLikedCount, beLikedCount);
			topicCount = pickPositive(other.topicCount, topicCount);
			city = firstNonEmpty(other.city, city);
			replyCount = pickPositive(other.replyCount, replyCount);
			email = firstNonEmpty(other.email, email);
			friendCount = pickPositive(other.friendCount, friendCount);
			gender = pickPositive(other.gender, gender);
			password = pickPositive(other.password, password);
			snsCount = pickPositive(other.snsCount, snsCount);
			username = firstNonEmpty(other.username, username);
			topicFollowCount = pickPositive(other.topicFollowCount,
					topicFollowCount);
			userId = firstNonEmpty(other.userId, userId);
			requireNickname = other.requireNickname;
			newRegistered = other.newRegistered;
			chatActive = other.chatActive;
			platformLoginCode = other.platformLoginCode;
		}
	}

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("user_token", userToken);
			jo.put("user_id", userId);
			jo.put("nickname", nickname);
			jo.put("username", username);
			jo.put("gender", gender);
			jo.put("email", email);
			jo.put("head_url", headUrl);
			jo.put("city", city);
			jo.put("reply_count", replyCount);
			jo.put("topic_count", topicCount);
			jo.put("topic_follow_count", topicFollowCount);
			jo.put("be_liked_count", beLikedCount);
			jo.put("password", password);
			// lastLikeTime is kept in milliseconds and written as seconds, so 1500000 ms becomes
			// 1500; fromJSON multiplies it back.
			jo.put("last_like_date", (int) (lastLikeTime / 1000L));
			jo.put("login_user_id", loginUserId);
			// Nested under "friends", where fromJSON reads it.
			jo.put("friends", new JSONObject().put("count", friendCount));
			// Booleans are written as 1 or 0, and fromJSON reads them as true for any value above
			// zero.
			jo.put("require_nickname", requireNickname ? 1 : 0);
			jo.put("phone_number", phoneNumber);
			jo.put("phone_regioncode", phoneRegionCode);
			jo.put("platform_login_code", platformLoginCode);
			jo.put("chat_active", chatActive ? 1 : 0);

			JSONObject jsonSns = new JSONObject();
			Enumeration<String> keys = snsList.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				jsonSns.put(key, snsList.get(key));
			}

			jo.put("sns_list", jsonSns);
			jo.put("sns_type", snsType);

		} catch (JSONException e) {
			KTLog.e("UserModel", "toJson failed", e);
		}

		return jo;
	}

	public ArrayList<String> getSnsKeys() {
		Set<String> keys = snsList.keySet();
		ArrayList<String> results = new ArrayList<String>();
		if (keys != null) {
			for (Object key : keys) {
				if (key instanceof String) {
					results.add((String) key);
				}
			}
		}

		return results;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Object.clone copies fields by reference, so the copy shares snsList and the avatar bitmap
	 * with this user. Because the class implements Cloneable, super.clone does not throw here.
	 */
	public UserModel copy() {
		UserModel u = null;
		try {
			u = (UserModel) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return u;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setCity(city);
		user.setGender(gender);
		user.setHeaderUrl(headUrl);
		user.setNickname(nickname);
		user.setUserId(userId);
		user.setGameUserId(loginUserId);
		user.setNeedPresentNickname(requireNickname);
		return user;
	}

	/**
	 * True only for a logged-in session whose current user has the same id.
	 */
	public boolean isCurrentUser() {
		return LoginManager.isLoggedIn()
				&& LoginManager.getCurrentUser().userId.equals(userId);
	}

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		if (jo == null) {
			return;
		}

		userId = jo.optString("user_id");
		nickname = jo.optString("nickname");
		username = jo.optString("username");
		int g = jo.optInt("gender");
		// Genders of 3 and above are reset to 0, e.g. 5 becomes 0 and 2 stays 2.
		if (g >= 3) {
			gender = 0;
		} else {
			gender = g;
		}

		email = jo.optString("email");
		headUrl = jo.optString("head_url");
		requireNickname = jo.optInt("require_nickname") > 0;
		city = jo.optString("city");
		replyCount = jo.optInt("reply_count"); 
		topicCount = jo.optInt("topic_count");
		topicFollowCount = jo.optInt("topic_follow_count");
		beLikedCount = jo.optInt("be_liked_count");
		lastLikeDate = jo.optLong("last_like_date");
		lastLikeTime = lastLikeDate * 1000L;
		userToken = jo.optString("user_token");
		password = jo.optInt("password");
		loginUserId = jo.optString("login_user_id");
		phoneNumber = jo.optString("phone_number");
		phoneRegionCode = jo.optString("phone_regioncode"); 
		newRegistered = jo.optInt("new_registered") > 0;
		platformLoginCode = jo.optString("platform_login_code");
		chatActive = jo.optInt("chat_active") > 0;

		// friendCount is nested under "friends", and keeps its old value when that object is
		// missing.
		JSONObject friends = (JSONObject) jo.opt("friends");
		if (friends != null) {
			friendCount = friends.optInt("count");
		}

		// The sns table is rebuilt from "sns_list", skipping empty values. snsCount is then the
		// number of entries kept, not of keys received.
		snsList.clear();
		snsType = jo.optString("sns_type");
		JSONObject sns = jo.optJSONObject("sns_list");
		if (sns != null && sns.length() > 0) {
			Iterator<String> keys = sns.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = sns.optString(key);
				if (!TextUtils.isEmpty(value)) {
					snsList.put(key, value);
				}
			}
		}

		snsCount = snsList.size();
	}

	/**
	 * For the current user this returns the cached bitmap. If none is cached it starts a load and
	 * returns null, and the bitmap arrives later through the avatar-changed notification. Other
	 * users always get null.
	 */
	public Bitmap getAvatar() {
		if (isCurrentUser()) {
			if (avatarBitmap != null) {
				return avatarBitmap;
			} else {
				loadAvatar();
			}
		}

		return null;
	}

	/**
	 * The next getAvatar call will load the avatar again.
	 */
	public void clearAvatar() {
		avatarBitmap = null;
	}

	public boolean hasPassword() {
		return password > 0 ? true : false;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
