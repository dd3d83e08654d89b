package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbacks;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.res.ids.StringIds;

import java.io.File;
import java.util.ArrayList;

/**
 * Gets one image for a composer through GetPhotoActivity: from the gallery, or, when the camera
 * is offered, from a menu of camera and gallery over the given view.
 */
public class ImagePicker {

	public interface Callback {
		/**
		 * isCamera is 1 for a photo just taken, 0 for one from the gallery. Not called when the
		 * user cancels.
		 */
		void onPicked(byte isCamera, Bitmap bmp, Uri uri);
	}

	public static void pick(Activity activity, boolean withCamera, Callback callback) {
		// No anchor and no crop.
		pick(activity, null, withCamera, false, callback);
	}

	/**
	 * crop cuts the image to a centred square.
	 */
	public static void pick(final Activity activity, View anchor, boolean withCamera, final boolean crop,
			final Callback callback) {
		if (!withCamera) {
			// Goes straight to the gallery without a menu.
			start(activity, false, crop, callback);
			return;
		}
		// The order matters: onItemSelected treats index 0 as the camera.
		ArrayList<String> items = new ArrayList<String>();
		items.add(activity.getString(StringIds.pickCamera));
		items.add(activity.getString(StringIds.pickGallery));
		PageUtils.showPopupMenu(activity, null, items, -1, anchor, new PageUtils.MenuCallback() {
			@Override
			public String getItemTitle(Object item) {
				return (String) item;
			}

			@Override
			public void onItemSelected(int index, Object item) {
				start(activity, index == 0, crop, callback);
			}

			// Dismissing the menu without a choice opens nothing.
			@Override
			public void onDismissed() {
			}
		});
	}

	private static void start(Activity activity, final boolean camera, boolean crop, final Callback callback) {
		Intent intent = new Intent();
		intent.setClass(activity, GetPhotoActivity.class);
		intent.putExtra("Photograph", camera);
		intent.putExtra("need_crop", crop);
		if (camera) {
			// One fixed cache file, so each photo taken overwrites the last.
			intent.putExtra("path", Uri.fromFile(new File(activity.getCacheDir(), "picked_photo.jpg")));
		}
		// One static slot, shared with CameraCapture. The latest request wins.
		PhotoCallbacks.callback = new PhotoCallback() {
			@Override
			public void onPhotoPicked(Bitmap bitmap, Uri uri) {
				// A null bitmap, as on cancel, means the callback is never called.
				if (bitmap != null) {
					callback.onPicked((byte) (camera ? 1 : 0), bitmap, uri);
				}
			}
		};
		activity.startActivity(intent);
	}
}
