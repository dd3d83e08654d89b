package com.elmetia.chat;

import java.util.HashMap;

/**
 * One chat message. type: 2 image, 3 text, 4 user data. status: 1 received and unread, 2 received
 * and read, 3 being sent, 4 sent, 5 sending failed. recordId is the local id that
 * {@link KTChat#sendMessage} gives a new message; messageId is the chat service's id.
 */
public class KTChatMessage {
	public int type;
	public int status;
	public String text;
	public KTChatTarget sender;
	public KTChatTarget receiver;
	public String recordId;
	public String messageId;
	/** Time in ms. */
	public long time;
	public byte[] userData;
	public KTChatMedia media;
	HashMap<String, String> extras = new HashMap<String, String>();

	/**
	 * A key that is missing or maps to null both give defaultValue, so a stored null cannot be
	 * told apart from no entry.
	 */
	public void putStringExtra(String key, String value) {
		extras.put(key, value);
	}

	public String getStringExtra(String key, String defaultValue) {
		String value = extras.get(key);
		return value == null ? defaultValue : value;
	}
}
