package com.elmetia.open;

import com.elmetia.user.Config;

/**
 * Which optional features the server turned on for the game (the base info's features). A
 * feature is one bit, e.g. 8192 the message-box button, 131072 chat.
 */
public class KryptaniumFeatureManager {

	public static boolean hasFeature(long feature) {
		// 8192 is 2^13, so index 13; with several bits set, only the lowest is checked.
		return Config.isFeatureEnabled(Long.numberOfTrailingZeros(feature));
	}
}
