/*
 * Shows one image full screen over a nearly opaque black background, taking it from raw bytes, a
 * file path or a URL, in that order of preference. It closes through the controller manager when
 * the view asks to close or when loading fails. Bytes and paths are decoded on a new thread, and
 * the result goes back to the main looper through a one-off Handler; URLs go through BitmapLoader.
 * A spinner from startLoading fills the view until a bitmap arrives, and gestures are switched on
 * only once a loaded bitmap is shown.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ImageUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

public class ImagePreviewController extends BaseController {
	private byte[] imageData;
	private String imageUrl;
	private String imagePath;
	/**
	 * Created on first use and then shared by every instance of this class, so each preview reuses
	 * the same infinite spin.
	 */
	private static RotateAnimation rotateAnimation;

	public ImagePreviewController(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		if (data != null) {
			// Bytes come from the data map, not the intent; a value of another type makes this
			// cast throw ClassCastException.
			imageData = (byte[]) data.get("image_data");
		}
		imageUrl = intent.getStringExtra("image_url");
		imagePath = intent.getStringExtra("image_path");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.image_preview;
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
		final YoMoveImage image = (YoMoveImage) bodyView.findViewById(ResourceIds.preview_image);
		// Clears any earlier bitmap so nothing stale shows before the spinner or the loaded image
		// is set.
		image.setImageBitmap(null);
		image.setOnCloseListener(new YoMoveImage.OnCloseListener() {
			@Override
			public void onClose() {
				if (!isDestroyed()) {
					getManager().close(context);
				}
			}
		});
		// Only one source is used: bytes win over a path, and a path wins over a URL. With none of
		// the three, or an empty URL, the view stays blank and gestures stay off.
		if (imageData != null) {
			startLoading(image);
			new Thread() {

				@Override
				public void run() {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					// The decoded bitmap, or null, travels as msg.obj, and this callback runs on
					// the main thread, where views may be touched. Returning false passes the
					// message on to the plain Handler's own handleMessage, which does nothing.
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							// Assumes the spinner from startLoading is still attached. Bytes that
							// cannot be decoded fail as a URL that cannot be loaded does.
							image.getAnimation().cancel();
							image.setAnimation(null);
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap == null) {
								failLoading(context);
								return false;
							}
							KTLog.d("KryptaniumScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x"
							        + bitmap.getHeight());
							image.setImageBitmap(bitmap);
							image.setGestureEnabled(true);
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			}.start();
		} else if (imagePath != null) {
			startLoading(image);
			new Thread() {

				@Override
				public void run() {
					// Passes 1024 by 1024 as the size limit to BitmapUtil and runs on this worker
					// thread, so file reading stays off the UI thread.
					final Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							image.getAnimation().cancel();
							image.setAnimation(null);
							Bitmap bitmap = (Bitmap) msg.obj;
							// A missing or unreadable file fails as a URL that cannot be loaded does.
							if (bitmap == null) {
								failLoading(context);
								return false;
							}
							KTLog.d("KryptaniumScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x"
							        + bitmap.getHeight());
							image.setImageBitmap(bitmap);
							image.setGestureEnabled(true);
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			}.start();
		} else if (imageUrl != null && imageUrl.length() > 0) {
			startLoading(image);
			// The image is requested through a 768 by 1024 resized URL rather than the original.
			String cropUrl = ImageUtils.getResizedUrl(imageUrl, 768, 1024);
			new BitmapLoader().load(cropUrl, new BitmapLoadListener() {

				@Override
				public void onLoadStart() {

				}

				@Override
				public void onLoaded(Bitmap bitmap) {
					// The load can finish after the preview has closed, and in that case the views
					// are left alone.
					if (!isDestroyed()) {
						if (bitmap != null) {
							image.getAnimation().cancel();
							image.setAnimation(null);
							image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							image.setImageBitmap(bitmap);
							image.setGestureEnabled(true);

						} else {
							failLoading(context);
						}
					}
				}
			});
		}

	}

	/**
	 * An image that cannot be loaded or decoded shows a toast and closes the viewer, unless it is
	 * already closed.
	 */
	private void failLoading(Context context) {
		if (!isDestroyed()) {
			ToastUtil.showToast(StringIds.image_load_failed);
			getManager().close(context);
		}
	}

	private void startLoading(YoMoveImage image) {
		if (rotateAnimation == null) {
			// Spins from 0 to 359 degrees around the view's own centre (0.5 of its width and
			// height), one turn every 1500 ms, repeating forever at a constant rate.
			rotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1500);
			rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
			rotateAnimation.setInterpolator(new LinearInterpolator());
		}
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setAnimation(rotateAnimation);
		image.setImageResource(DrawableIds.loading);
		// startNow resets the shared animation's start time, so it begins again from 0 degrees
		// even if an earlier preview already ran it.
		rotateAnimation.startNow();
	}

	@Override
	public void onDestroy(Context context) {
		// Drops this controller's references to all three sources and clears the large-image cache
		// before the base class tears down.
		imageData = null;
		imagePath = null;
		imageUrl = null;
		ImageCacheManager.getInstance().clearLargeCache();
		super.onDestroy(context);
	}

}
