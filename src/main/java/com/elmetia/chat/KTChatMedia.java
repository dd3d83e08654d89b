package com.elmetia.chat;

/**
 * The image of a chat message: local files (path, largeImagePath) and the URL the chat service
 * serves it from.
 */
public class KTChatMedia {
	public String path;
	public String largeImagePath;
	public String url;
}
