/*
 * Holds one leaderboard entry parsed from JSON and turns it into a KTUser, taking the rank from
 * rank or, if that is empty, from friendRank.
 */
package com.elmetia.user;

import android.text.TextUtils;

import com.kryptanium.util.JsonUtils;
import com.elmetia.core.Identifiable;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

public class RankedUser implements Identifiable, BaseEntry {

	public String score;

	public String rank;

	public String friendRank;

	public String userId;

	public String nickName;

	public String headUrl;

	public String loginUserId;

	public int gender;
	
	private int isFriend;

	@Override
	public String getId() {
		return friendRank;
	}

	public KTUser toKTUser() {
		KTUser user = new KTUser();
		user.setUserId(userId);
		user.setNickname(nickName);
		user.setHeaderUrl(headUrl);
		user.setScore(score);
		// An empty rank falls back to friendRank, and both empty give 0. Otherwise the text must
		// parse as a long, or parseLong throws.
		String r = null;
		if (TextUtils.isEmpty(rank)) {
			r = friendRank;
		} else {
			r = rank;
		}
		long rankValue;
		if (TextUtils.isEmpty(r)) {
			rankValue = 0;
		} else {
			rankValue = Long.parseLong(r);
		}
		user.setRank(rankValue);
		user.setGameUserId(loginUserId);
		user.setGender(gender);
		return user;
	}

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// Descends to the object found for deepName first; if none is found, the fields keep their
		// old values.
		jo = JsonUtils.findObject(deepName, jo);
		if (jo != null) {
			friendRank = jo.optString("friend_rank");
			rank = jo.optString("rank");
			score = jo.optString("score");
			userId = jo.optString("user_id");
			nickName = jo.optString("nick_name");
			headUrl = jo.optString("head_url");
			loginUserId = jo.optString("login_user_id");
			gender = jo.optInt("gender");
			isFriend = jo.optInt("is_friend"); 
		}
	}

}
