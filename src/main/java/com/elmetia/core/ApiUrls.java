package com.elmetia.core;

/**
 * Where the SDK's server is. The address is a setting: the game (or a test) points the SDK at its
 * server with setServerUrl.
 */
public class ApiUrls {

	private static String serverUrl = "https://sdk.example.com";

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * The server URL + "/" + path, e.g. "game/store/content".
	 */
	public static String buildUrl(String path) {
		// Nothing is trimmed, so a serverUrl ending in "/" yields "//" before the path.
		return serverUrl + "/" + path;
	}
}
