package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by key. When there are more than maxCount of them, or they take more
 * than maxMegabytes, the least recently used go first (the newest always stays).
 */
public class BitmapMemoryCache {
	private final int maxCount;
	private final long maxBytes;
	private long bytes;
	/**
	 * Access order: each get or put moves the key to the end, so iteration starts at the least
	 * recently used entry.
	 */
	private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

	public BitmapMemoryCache(int maxCount, int maxMegabytes) {
		this.maxCount = maxCount;
		// 1024L keeps the product in long; with int arithmetic, 3000 megabytes would overflow.
		this.maxBytes = maxMegabytes * 1024L * 1024L;
	}

	public synchronized Bitmap get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		Bitmap old = map.put(key, bitmap);
		// The replaced bitmap's bytes come off so that each key is counted only once in the total.
		if (old != null) {
			bytes -= old.getByteCount();
		}
		bytes += bitmap.getByteCount();
		Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
		// size > 1 keeps the bitmap just put, even when it alone is over maxBytes: a 5 MB bitmap
		// stays in a 4 MB cache.
		while (map.size() > 1 && (map.size() > maxCount || bytes > maxBytes)) {
			bytes -= it.next().getValue().getByteCount();
			it.remove();
		}
	}

	public synchronized void clear() {
		map.clear();
		bytes = 0;
	}
}
