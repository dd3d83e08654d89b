package com.elmetia.activity;

/**
 * Where GetPhotoActivity hands its result: the one pending callback, set by the page that starts
 * the activity and cleared when the result is delivered.
 */
public class PhotoCallbacks {

	/**
	 * Holds one callback at a time; a second page setting it replaces the first.
	 */
	public static PhotoCallback callback;
}
