package com.kryptanium.util.bitmap;

/**
 * The size of a BitmapCache's memory cache: how many bitmaps it keeps, and how many megabytes
 * they may take together.
 */
public class BitmapCacheParams {
	public final int maxCount;
	public final int maxMegabytes;

	/**
	 * BitmapMemoryCache turns maxMegabytes into bytes, so 20 means 20 x 1024 x 1024 bytes.
	 */
	public BitmapCacheParams(int maxCount, int maxMegabytes) {
		this.maxCount = maxCount;
		this.maxMegabytes = maxMegabytes;
	}
}
