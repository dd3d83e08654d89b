package com.elmetia.activity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Hears the photo that GetPhotoActivity got.
 */
public interface PhotoCallback {

	/**
	 * A cancelled or failed pick gives null for both; with "path_only" the bitmap is null.
	 */
	void onPhotoPicked(Bitmap bitmap, Uri uri);
}
