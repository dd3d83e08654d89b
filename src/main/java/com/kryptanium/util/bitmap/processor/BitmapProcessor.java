package com.kryptanium.util.bitmap.processor;

import android.graphics.Bitmap;

/**
 * Turns a loaded bitmap into the one that a BitmapCache keeps (e.g. puts a border on it).
 */
public interface BitmapProcessor {
	/**
	 * Runs on a loader thread before the bitmap is cached. Returning null makes the load end in
	 * onLoadFailed.
	 */
	Bitmap process(String key, Bitmap bitmap);
}
