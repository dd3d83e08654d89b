package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbacks;

/**
 * Takes a photo with the camera through GetPhotoActivity and hands it to a callback.
 */
public class CameraCapture {

	public interface Callback {
		/** mediaResult is 0 for a photo; uri is where the photo was saved. */
		void onCaptured(byte mediaResult, Bitmap bitmap, Uri uri);
	}

	/** Starts the camera; with pathOnly the photo is not decoded and bitmap is null. */
	public static void capture(Activity activity, boolean pathOnly, final Callback callback) {
		Intent intent = new Intent();
		intent.setClass(activity, GetPhotoActivity.class);
		intent.putExtra("Photograph", true);
		intent.putExtra("path_only", pathOnly);
		// PhotoCallbacks.callback is one static slot. A later capture or pick replaces this
		// callback before it fires.
		PhotoCallbacks.callback = new PhotoCallback() {
			@Override
			public void onPhotoPicked(Bitmap bitmap, Uri path) {
				// Without a path, as when no photo was taken, the callback is never called.
				if (path != null) {
					callback.onCaptured((byte) 0, bitmap, path);
				}
			}
		};
		activity.startActivity(intent);
	}
}
