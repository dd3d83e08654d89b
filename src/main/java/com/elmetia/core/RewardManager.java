package com.elmetia.core;

/**
 * Looks for rewards the server granted outside the message box, e.g. for a share: they reach the
 * user as new messages.
 */
public class RewardManager {

	private static final RewardManager instance = new RewardManager();

	public static RewardManager getInstance() {
		return instance;
	}

	/**
	 * Rewards reach the user as messages, so a message sync is how they are found.
	 */
	public void checkRewards() {
		MessageSync.getInstance().sync();
	}
}
