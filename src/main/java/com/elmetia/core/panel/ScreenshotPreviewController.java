/*
 * Shows a screenshot briefly and then closes itself. The image comes from the intent's
 * "image_path" extra, either a file path string or a content Uri read through the given
 * ContentResolver, and is decoded on a new thread. The result is handed to the main looper, where
 * a short shrink-and-return animation plays and its end closes the preview through the controller
 * manager. Failure to produce a bitmap closes the preview at once.
 */
package com.elmetia.core.panel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

import java.util.HashMap;

public class ScreenshotPreviewController extends BaseController {
	private ContentResolver resolver;
	/**
	 * Kept as Object because it may hold a String path or a Uri; any other type yields no bitmap
	 * and so closes the preview.
	 */
	private Object imagePath;

	public ScreenshotPreviewController(Context context, ContentResolver resolver, Intent intent,
	        HashMap<String, Object> data) {
		super(context, intent, data);
		this.resolver = resolver;
		// With no extras at all, imagePath stays null and nothing is loaded.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			this.imagePath = extras.get("image_path");
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.screenshot_preview;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onViewCreated(final Context context, View bodyView) {
		super.onViewCreated(context, bodyView);
		bodyView.setBackgroundColor(Color.argb(245, 0, 0, 0));
		final ImageView previewView = (ImageView) bodyView.findViewById(ResourceIds.preview_image);

		// With no path or Uri, no thread starts and the preview stays open until closed by other
		// means.
		if (imagePath != null) {
			new Thread() {

				@Override
				public void run() {
					Bitmap bitmap = null;
					if (imagePath instanceof String) {

						bitmap = BitmapUtil.optimizeBitmap((String) imagePath, 1024, 1024);
					} else if (imagePath instanceof Uri) {

						// A Uri is opened through the resolver passed to the constructor, with the
						// same 1024 by 1024 limit as a path.
						bitmap = BitmapUtil.optimizeBitmap(resolver, (Uri) imagePath, 1024, 1024);
					}
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {

							// A shot that is missing or cannot be decoded closes the preview at once.
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap == null) {
								if (!isDestroyed()) {
									getManager().close(context);
								}
								return false;
							}
							KTLog.d("KryptaniumScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x"
							        + bitmap.getHeight());
							previewView.setImageBitmap(bitmap);
							// Shrinks to 96% of the width and 97% of the height around the centre
							// over 500 ms, then repeats once in reverse, so the whole effect takes
							// about 1000 ms and ends back at full size.
							ScaleAnimation animation = new ScaleAnimation(1.0f, 0.96f, 1.0f,
							        0.97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animation.setDuration(500);
							animation.setFillAfter(true);
							animation.setRepeatCount(1);
							animation.setRepeatMode(Animation.REVERSE);
							animation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								// The end of the animation is what closes the preview, unless it
								// was already destroyed.
								@Override
								public void onAnimationEnd(Animation animation) {
									if (!isDestroyed()) {
										getManager().close(context);
									}
								}
							});
							previewView.setAnimation(animation);
							animation.startNow();
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			}.start();
		}

	}

	@Override
	public void onDestroy(Context context) {
		// Drops the resolver and source references and clears the large-image cache before the
		// base class tears down.
		resolver = null;
		imagePath = null;
		ImageCacheManager.getInstance().clearLargeCache();
		super.onDestroy(context);
	}

}
