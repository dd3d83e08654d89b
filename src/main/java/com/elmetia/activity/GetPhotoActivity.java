package com.elmetia.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.kryptanium.util.KTLog;

import java.io.InputStream;

/**
 * Gets a photo for the SDK's pages: picked from the gallery, or taken with the camera (extra
 * "Photograph", written to the Uri in extra "path", else to a new image in the media store).
 * Extra "need_crop" cuts it to a centred square; with "path_only" only its Uri is handed on. The
 * result goes to PhotoCallbacks.callback.
 */
public class GetPhotoActivity extends Activity {

	private Uri output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start. After a recreation the camera or gallery is already open,
		// and starting it again would ask twice.
		if (savedInstanceState == null) {
			Intent request;
			if (getIntent().getBooleanExtra("Photograph", false)) {
				output = getIntent().getParcelableExtra("path");
				if (output == null) {
					// With no target Uri given, a new empty media-store entry receives the
					// camera's photo.
					output = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				}
				request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				request.putExtra(MediaStore.EXTRA_OUTPUT, output);
			} else {
				request = new Intent(Intent.ACTION_GET_CONTENT);
				request.setType("image/*");
			}
			startActivityForResult(request, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		Uri uri = null;
		if (resultCode == RESULT_OK) {
			// The camera writes to output and may give no Uri in data. A gallery pick gives its
			// Uri only in data.
			uri = output != null ? output : data.getData();
			if (!getIntent().getBooleanExtra("path_only", false)) {
				bitmap = decode(uri);
				if (bitmap != null && getIntent().getBooleanExtra("need_crop", false)) {
					// Cuts out the centred square: a 400×300 image gives size 300 at x 50, y 0.
					int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
					bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
							(bitmap.getHeight() - size) / 2, size, size);
				}
				// A photo that cannot be read reports a null Uri too, so the callback sees it as
				// failed.
				if (bitmap == null) {
					uri = null;
				}
			}
		}
		// The callback is taken and cleared before it runs, so each result is delivered once. A
		// cancel reaches it too, with nulls.
		PhotoCallback callback = PhotoCallbacks.callback;
		PhotoCallbacks.callback = null;
		if (callback != null) {
			callback.onPhotoPicked(bitmap, uri);
		}
		finish();
	}

	private Bitmap decode(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			KTLog.w("GetPhotoActivity", "cannot read " + uri, e);
			return null;
		}
	}
}
