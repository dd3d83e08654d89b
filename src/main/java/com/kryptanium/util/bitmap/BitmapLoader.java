package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.cache.FileCache;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.processor.BitmapProcessor;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL: from its memory cache when it has one, else off the main thread from the
 * file cache or, failing that, from the network into the file cache. The bitmap is decoded, kept
 * in the memory cache and handed to the listener on the main thread.
 */
public class BitmapLoader {
	/**
	 * Shared by every loader: at most three images are fetched or decoded at once, and the rest
	 * wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	protected BitmapMemoryCache memoryCache;
	protected int maxWidth;
	protected int maxHeight;
	protected BitmapProcessor processor;

	public void setMemoryCache(BitmapMemoryCache memoryCache) {
		this.memoryCache = memoryCache;
	}

	/**
	 * The bitmap in the memory cache, or null.
	 */
	public Bitmap get(String url) {
		return memoryCache == null ? null : memoryCache.get(url);
	}

	public void load(String url, BitmapLoadListener listener) {
		loadScaled(url, 0, 0, listener);
	}

	/**
	 * Like load, decoding at no more than width x height (0 keeps the loader's maximum size).
	 */
	public void loadScaled(final String url, int width, int height, final BitmapLoadListener listener) {
		if (listener != null) {
			listener.onLoadStart();
		}
		Bitmap cached = get(url);
		// A memory hit is answered on the caller's thread before loadScaled returns, not posted to
		// the main thread.
		if (cached != null) {
			if (listener != null) {
				listener.onLoaded(cached);
			}
			return;
		}
		final int w = width > 0 ? width : maxWidth;
		final int h = height > 0 ? height : maxHeight;
		// Size and processor are read now, so a later setMaxSize or setProcessor does not change a
		// load that is already queued.
		final BitmapProcessor proc = processor;
		final Handler main = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					String path = FileCache.getCachedPath(url);
					// An image already in the file cache is decoded from there and not downloaded
					// again.
					if (path == null) {
						path = FileCache.put(url, KTNetRequest.readAll(new URL(url).openStream()));
					}
					bitmap = BitmapUtil.optimizeBitmap(path, w, h);
					if (bitmap != null && proc != null) {
						bitmap = proc.process(url, bitmap);
					}
					if (bitmap != null && memoryCache != null) {
						memoryCache.put(url, bitmap);
					}
				} catch (Exception e) {
					KTLog.w("BitmapLoader", "load " + url + " failed", e);
				}
				final Bitmap result = bitmap;
				// Every listener call after a queued load runs on the main thread, whether the
				// load worked or not.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result != null) {
							listener.onLoaded(result);
						} else {
							listener.onLoadFailed();
						}
					}
				});
			}
		});
	}
}
