package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

/**
 * Hears how one bitmap load goes, on the main thread. A listener overrides what it needs; a
 * failed load reaches {@link #onLoaded} with null unless {@link #onLoadFailed} is overridden.
 */
public abstract class BitmapLoadListener {

	/**
	 * Called at once on the caller's thread, before the cache is looked at, so a cached hit also
	 * sees start and then loaded.
	 */
	public void onLoadStart() {
	}

	public void onLoaded(Bitmap bitmap) {
	}

	public void onLoadFailed() {
		onLoaded(null);
	}
}
