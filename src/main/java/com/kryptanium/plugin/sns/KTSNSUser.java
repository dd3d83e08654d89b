package com.kryptanium.plugin.sns;

/**
 * A user of an SNS service, as its plug-in tells of them: the signed-in user, or one of their
 * friends there.
 */
public class KTSNSUser {
	private final String userId;
	private final String nickname;

	/**
	 * Both values are kept as given, null included, and never change afterwards.
	 */
	public KTSNSUser(String userId, String nickname) {
		this.userId = userId;
		this.nickname = nickname;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}
}
