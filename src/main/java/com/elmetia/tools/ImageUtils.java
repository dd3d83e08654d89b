package com.elmetia.tools;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kryptanium.util.bitmap.BitmapCache;
import com.elmetia.image.BitmapLoader;

/**
 * Loads an image URL from a bitmap cache into an ImageView, with a placeholder until it arrives;
 * also builds the URLs of resized images.
 */
public class ImageUtils extends BitmapLoader {

	public ImageUtils(ImageView imageView, BitmapCache bitmapCache) {
		super(imageView, bitmapCache);
	}

	/**
	 * The URL of the image scaled to fit width x height pixels.
	 */
	public static String getResizedUrl(String url, int width, int height) {
		// Null and empty URLs come back unchanged.
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		// "a.jpg" at 100x80 gives "a.jpg?w=100&h=80". "a.jpg?v=2" gives "a.jpg?v=2&w=100&h=80".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
	}

	@Override
	protected void showPlaceholder(View view) {
		getImageView(view).setImageResource(getPlaceholderResId());
	}

	@Override
	protected void showBitmap(View view, Bitmap bitmap) {
		getImageView(view).setImageBitmap(bitmap);
	}

	/**
	 * Nothing to mark: the view is only an ImageView.
	 */
	@Override
	protected void setLoaded(View view, boolean loaded) {
	}

	@Override
	protected ImageView getImageView(View view) {
		// The view handed in is the ImageView itself.
		return (ImageView) view;
	}
}
