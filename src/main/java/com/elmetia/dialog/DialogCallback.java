package com.elmetia.dialog;

/**
 * Callback of the loading overlay: onRetry when the user taps retry on the failed view, onCancel
 * when the wait is cancelled.
 */
public abstract class DialogCallback {

	/**
	 * Both do nothing by default, so a subclass overrides only the one it needs.
	 */
	public void onCancel() {
	}

	public void onRetry() {
	}
}
