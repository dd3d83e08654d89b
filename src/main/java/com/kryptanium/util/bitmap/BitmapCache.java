package com.kryptanium.util.bitmap;

import com.kryptanium.util.bitmap.processor.BitmapProcessor;

/**
 * A BitmapLoader set up as one of the SDK's image caches: a memory cache of the given size, a
 * maximum decode size, and an optional processor applied before a bitmap is kept.
 */
public class BitmapCache extends BitmapLoader {

	public void setParams(BitmapCacheParams params) {
		// Replaces any earlier memory cache, and with it the bitmaps that cache held.
		setMemoryCache(new BitmapMemoryCache(params.maxCount, params.maxMegabytes));
	}

	public void setMaxSize(int width, int height) {
		// Used by loads that pass 0 for a side. A 0 here leaves that side without a limit.
		maxWidth = width;
		maxHeight = height;
	}

	public void setProcessor(BitmapProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Empties the memory cache; the file cache stays.
	 */
	public void clear() {
		if (memoryCache != null) {
			memoryCache.clear();
		}
	}
}
