package com.elmetia.image;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.elmetia.core.ListItem;
import com.elmetia.res.ids.DrawableIds;
import com.kryptanium.util.bitmap.BitmapCache;
import com.kryptanium.util.bitmap.BitmapLoadListener;

/**
 * Shows a cached bitmap in a view, or a placeholder while it requests the bitmap. The target is
 * either a list item, which is redrawn through its container, or an ImageView.
 */
public abstract class BitmapLoader {
	private boolean touchFeedback;
	private BitmapLoadListener loadListener;
	private BitmapCache bitmapCache;
	private ListItem imageHolder;
	private View.OnTouchListener touchListener;

	protected LoadStateTracker cacheState;
	protected int placeholderResId;
	protected ImageView imageView;
	private boolean released;

	public BitmapLoader(ListItem imageHolder,
			BitmapCache bitmapCache) {
		this.imageHolder = imageHolder;
		this.bitmapCache = bitmapCache;
		setupLoadCallback();
	}

	public BitmapLoader(ImageView imageView,
			BitmapCache bitmapCache) {
		this.imageView = imageView;
		this.bitmapCache = bitmapCache;
		setupLoadCallback();
	}

	private void applyTouchListener(View view) {
		// apply effect on touch event
		if (touchFeedback) {
			view.setOnTouchListener(getTouchListener());
		}
	}

	private void setupLoadCallback() {
		cacheState = new LoadStateTracker();
		// release() nulls cacheState and the targets, so a callback arriving late would otherwise
		// dereference null fields.
		cacheState.setListener(new BitmapLoadListener() {

			@Override
			public void onLoadStart() {
				// prevent callback when this loader has been released
				if (released)
					return;

				if (loadListener != null)
					loadListener.onLoadStart();
				cacheState.setLoading(true);
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				// prevent callback when this loader has been released
				if (released)
					return;

				if (loadListener != null)
					loadListener.onLoaded(bitmap);
				// reset whenever image have been loaded
				cacheState.setLoading(false);
				// Loading is cleared even for a null bitmap, so a later call can retry; only a
				// non-null bitmap marks the loader as loaded.
				if (bitmap != null) {
					cacheState.setLoaded(true);
					// loading finished successfully
					if (imageHolder != null) {
						// Without a container nothing is redrawn, and onImageLoaded is not called.
						if (imageHolder.getContainer() != null) {
							// invalid the cell which display this image holder
							// view
							imageHolder.getContainer().invalidateItem(
									imageHolder.getKey());
							// run optional callback
							onImageLoaded();
						}
					} else if (imageView != null) {
						// stop any running animation first
						if(imageView.getAnimation() != null){
							imageView.setAnimation(null);
						}
						imageView.setImageBitmap(bitmap);
						// run optional callback
						onImageLoaded();
					}

				}
			}
		});
	}

	private View.OnTouchListener getTouchListener() {
		// The listener is created once and shared by every view this loader touches.
		if (touchListener == null) {
			touchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView imageView = getImageView(v);
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						// 0x80 is 128 of 255, about half opacity. It is restored to 0xFF on up,
						// outside or cancel.
						imageView.getDrawable().setAlpha(0x80);
						v.invalidate();
					} else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_OUTSIDE
							|| action == MotionEvent.ACTION_CANCEL) {
						imageView.getDrawable().setAlpha(0xFF);
						v.invalidate();

					}
					// Returning false lets the event still reach click handling.
					return false;
				}
			};
		}
		return touchListener;
	}

	protected int getPlaceholderResId() {
		// A zero or negative id falls back to the default placeholder.
		if(placeholderResId <= 0) {
			placeholderResId = DrawableIds.defaultPlaceholder;
		}
		return placeholderResId;
	}
	
	/**
	 * set the place holder resource id
	 */
	public void setPlaceholderResId(int placeholderResId) {
		this.placeholderResId = placeholderResId;
	}

	protected abstract void showPlaceholder(View view);

	protected abstract void showBitmap(View view, Bitmap bitmap);

	protected abstract void setLoaded(View view, boolean loaded);

	public boolean display(String url, int widthPx, int heightPx, View view,
			boolean async) {
		Bitmap bitmap = bitmapCache.get(url);
		boolean loaded = bitmap != null;
		setLoaded(view, loaded);
		applyTouchListener(view);

		// A cache hit is shown at once. Otherwise the placeholder is shown and a scaled load is
		// requested if idle. In both cases the return value reports the cache hit.
		if (bitmap != null) {
			showBitmap(view, bitmap);
		} else {
			Animation animation = view.getAnimation();
			int placeholder = placeholderResId;
			if (animation != null) {
				// The loading placeholder is for this view only; the stored id is put back below.
				setPlaceholderResId(DrawableIds.loadingPlaceholder);
				animation.startNow();
			}

			showPlaceholder(view);
			setPlaceholderResId(placeholder);
			// isIdle stops a second request from starting while one is in flight.
			if (async && cacheState.isIdle()) {
				bitmapCache.loadScaled(url, widthPx, heightPx,
						cacheState.getListener());
			}
		}

		return loaded;
	}

	public boolean display(String url, View view) {
		return display(url, view, true);
	}

	public boolean display(String url, View view, boolean async) {
		// Passes 0 for both sizes.
		return display(url, 0, 0, view, async);
	}

	protected abstract ImageView getImageView(View view);

	protected void onImageLoaded() {

	}

	public boolean load(String url, View view) {
		return load(url, view, true);
	}

	/**
	 * load an image from cache, or request it from the bitmap cache
	 * @return true if the bitmap was already cached
	 */
	public boolean load(String url, View view, boolean async) {
		Bitmap bitmap = bitmapCache.get(url);
		boolean loaded = bitmap != null;
		setLoaded(view, loaded);
		applyTouchListener(view);

		if (bitmap != null) {
			showBitmap(view, bitmap);
		} else {
			showPlaceholder(view);
			if (async && cacheState.isIdle()) {
				bitmapCache.load(url, cacheState.getListener());
			}
		}

		return loaded;
	}

	public void release() {
		if (cacheState != null) {
			cacheState.release();
			cacheState = null;
		}
		bitmapCache = null;
		loadListener = null;
		imageHolder = null;
		touchListener = null;
		imageView = null;
		// Set after the fields are cleared; the load callbacks check it before touching them.
		released = true;
	}

}
