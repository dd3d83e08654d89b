package com.elmetia.chat;

/**
 * The image of a chat message. path is the local file of an image sent from here, or else the URL
 * the chat service serves the image from; largeImagePath is the local file once there is one.
 */
public class KTChatMedia {
	/**
	 * Sending reads this as a local file, while downloadMessage loads it as a URL.
	 */
	public String path;
	public String largeImagePath;
}
