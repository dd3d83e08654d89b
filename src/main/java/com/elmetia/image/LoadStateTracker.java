package com.elmetia.image;

import com.kryptanium.util.bitmap.BitmapLoadListener;

/**
 * The load state of one BitmapLoader: whether a request is in flight or a bitmap has arrived, and
 * the listener its requests report to.
 */
public class LoadStateTracker {
	private BitmapLoadListener listener;
	private boolean loading;
	private boolean loaded;

	public void setListener(BitmapLoadListener listener) {
		this.listener = listener;
	}

	public BitmapLoadListener getListener() {
		return listener;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * True while no request is in flight.
	 */
	public boolean isIdle() {
		// A bitmap that has arrived also counts as idle; use isLoaded to tell the two apart.
		return !loading;
	}

	public void release() {
		// Only the listener is dropped; loading and loaded keep their values.
		listener = null;
	}
}
