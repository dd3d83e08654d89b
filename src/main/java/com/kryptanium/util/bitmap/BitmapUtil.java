/*
 * Turns bitmaps into JPEG bytes or round cut-outs with an optional ring, and decodes files, byte
 * arrays or content URIs at a reduced size. Each decode reads the bounds first, picks a
 * power-of-two sample size from them, then decodes the pixels with that sample; BitmapLoader uses
 * the file form on its worker threads.
 */
package com.kryptanium.util.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers: JPEG bytes, round avatars, and decoding at no more than a given size.
 */
public class BitmapUtil {

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		// Quality 90 on the 0 to 100 scale that Bitmap.compress takes.
		return bitmapToJpeg(bitmap, 90);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/**
	 * A border of 0 skips the ring, so the mask circle reaches the square's edges.
	 */
	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		return createCircleBitmapWithBorder(bitmap, 0, 0);
	}

	/**
	 * The largest centred circle of the bitmap, inside a ring of the given width and colour.
	 */
	public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int border, int color) {
		// The square side is the shorter edge: for a 100 x 60 bitmap the size is 60, and the
		// bitmap is drawn at x = -20, cropping 20 pixels on each side.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = size / 2f;
		canvas.drawCircle(r, r, r - border, paint);
		// SRC_IN keeps the bitmap's pixels only where the mask circle was painted, which leaves
		// the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		if (border > 0) {
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(border);
			ring.setColor(color);
			// The stroke is centred on r - border/2, so with border 4 and size 60 it covers radius
			// 26 to 30, just outside the mask of radius 26.
			canvas.drawCircle(r, r, r - border / 2f, ring);
		}
		return out;
	}

	public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
		// no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap optimizeBitmap(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * Null when the content cannot be read.
	 */
	public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// The first stream was used up by the bounds pass, so a second one is opened for the
			// pixels.
			opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
			opts.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure to open or decode the content ends here as null.
			return null;
		}
	}

	/**
	 * The power of two that brings the decoded bounds within the maximum (0 means no limit).
	 */
	private static int sampleSize(BitmapFactory.Options opts, int maxWidth, int maxHeight) {
		// Example: bounds of 1000 x 600 with a 300 x 300 limit go from 1 to 2 (500 > 300) to 4
		// (250 and 150 fit), so the result is 4.
		int sample = 1;
		while ((maxWidth > 0 && opts.outWidth / sample > maxWidth)
				|| (maxHeight > 0 && opts.outHeight / sample > maxHeight)) {
			sample *= 2;
		}
		return sample;
	}
}
