package com.elmetia.callback;

/**
 * Told by the topic detail page when its topic changed (a reply was removed), so the page that
 * opened it can reload.
 */
public interface TopicCallback {

	/**
	 * No detail of the change is passed; the listener must reload all of it.
	 */
	void onChanged();
}
