package com.elmetia.core;

import android.content.Context;

/**
 * Whether the SDK is in use in the game: its panel active on screen, and when the game last
 * called the SDK's public API.
 */
public class AppState {

	private static final AppState instance = new AppState();

	private boolean active;

	private long lastUpdate;

	public static AppState getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static void update(Context context) {
		// Stamps the time of the call, in milliseconds since the epoch.
		instance.lastUpdate = System.currentTimeMillis();
	}
}
