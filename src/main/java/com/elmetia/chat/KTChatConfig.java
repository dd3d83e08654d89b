package com.elmetia.chat;

/**
 * Settings for {@link KTChat#initWithConfig}.
 */
public class KTChatConfig {
	/** The game's key at the chat service; chat is unavailable without it. */
	public String appKey;
}
