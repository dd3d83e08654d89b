/*
 * Serves a 40×30 red PNG from SdkServer and loads it through BitmapCache, which scales it and
 * keeps it both in memory and in FileCache. The server is then stopped to show that later loads
 * come from those caches. A bare BitmapLoader returns the full-size file copy, and it fails for a
 * URL that nothing holds.
 */
package com.kryptanium.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.kryptanium.cache.FileCache;
import com.kryptanium.net.KTNetRequestTest;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

	static class Result extends BitmapLoadListener {
		Bitmap bitmap;
		boolean failed;

		@Override
		public void onLoaded(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void onLoadFailed() {
			failed = true;
		}
	}

	@Test
	public void servedBitmapLoadsIntoMemoryAndFileCachesAndComesBackFromThem() throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		SdkServer server = new SdkServer();
		server.start();
		String url = server.storeFile(png.toByteArray());

		BitmapCache cache = new BitmapCache();
		cache.setParams(new BitmapCacheParams(20, 10));
		// The 40×30 picture is fitted inside 20×20 with its ratio kept: width 20 and height
		// 30×20/40 = 15, as asserted below.
		cache.setMaxSize(20, 20);
		Result first = new Result();
		cache.load(url, first);
		KTNetRequestTest.awaitMainLooper();
		assertEquals(20, first.bitmap.getWidth());
		assertEquals(15, first.bitmap.getHeight());
		assertEquals(Color.RED, first.bitmap.getPixel(5, 5));
		assertSame(first.bitmap, cache.get(url));
		assertNotNull(FileCache.getCachedPath(url));

		server.stop();
		Result second = new Result();
		cache.load(url, second);
		// No looper wait here, so a memory hit calls onLoaded at once with the very same Bitmap.
		assertSame(first.bitmap, second.bitmap);

		Result fromFile = new Result();
		// With the server stopped, a new BitmapLoader can only read the file copy; width 40 shows
		// that copy is unscaled.
		new BitmapLoader().load(url, fromFile);
		KTNetRequestTest.awaitMainLooper();
		assertEquals(40, fromFile.bitmap.getWidth());

		Result missing = new Result();
		// Appending "0" gives a URL that is neither cached nor served, so onLoadFailed runs once
		// the looper is idled.
		new BitmapLoader().load(url + "0", missing);
		KTNetRequestTest.awaitMainLooper();
		assertEquals(true, missing.failed);
	}
}
