/*
 * Plain holder for a public user: most fields have a getter and a setter, while snsUserId and
 * loginType have only getters, so within this class nothing assigns them and they stay null.
 */
package com.elmetia.open;

/**
 * A user as the game sees it: the SDK's public user object handed to the host.
 */
public class KTUser {

	/**
	 * All fields start at Java defaults: null, 0 or false.
	 */
	private String userId;
	private String headerUrl;
	private String nickname;
	/**
	 * Gender is a bare int; no values for it are defined here.
	 */
	private int gender;
	private String city;
	/**
	 * Score is kept as a string, rank as a long.
	 */
	private String score;
	private long rank;
	private String snsUserId;
	private String loginType;
	private String gameUserId;
	/**
	 * Read through getNeedPresentNickname; false until set.
	 */
	private boolean needPresentNickname;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public String getSnsUserId() {
		return snsUserId;
	}

	public String getLoginType() {
		return loginType;
	}

	public String getGameUserId() {
		return gameUserId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public boolean getNeedPresentNickname() {
		return needPresentNickname;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}

	@Override
	public String toString() {
		// Lists every field, including the two that have no setter.
		return "KTUser{userId=" + userId + ", nickname=" + nickname + ", headerUrl=" + headerUrl
				+ ", gender=" + gender + ", city=" + city + ", score=" + score + ", rank=" + rank
				+ ", snsUserId=" + snsUserId + ", loginType=" + loginType + ", gameUserId="
				+ gameUserId + ", needPresentNickname=" + needPresentNickname + "}";
	}
}
