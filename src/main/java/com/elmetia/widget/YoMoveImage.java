package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image viewer: a tap asks to close it; once gestures are enabled (the image has loaded) the
 * image can be dragged and pinched between its own size and four times that, and a double tap
 * puts it back.
 */
public class YoMoveImage extends ImageView {

	public interface OnCloseListener {
		void onClose();
	}

	private OnCloseListener closeListener;

	private boolean gestureEnabled;

	private Matrix matrix;

	private float scale = 1;

	private GestureDetector gestures;

	private ScaleGestureDetector scaleGestures;

	public YoMoveImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The detector reports taps, double taps and scrolls only when the down event is
				// accepted.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after the double-tap timeout, so a double tap does not also close the
				// image.
				if (closeListener != null) {
					closeListener.onClose();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Dropping the matrix means the next gesture starts again from the centred
				// CENTER_INSIDE image.
				if (matrix != null) {
					matrix = null;
					scale = 1;
					setScaleType(ScaleType.CENTER_INSIDE);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (gestureEnabled) {
					// distanceX and distanceY are the old position minus the new one, so negating
					// them moves the image with the finger.
					startMatrix().postTranslate(-distanceX, -distanceY);
					setImageMatrix(matrix);
				}
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (gestureEnabled) {
					// The running scale stays within 1 to 4: at scale 3.5, a gesture factor of 1.5
					// gives 4 / 3.5, about 1.14.
					float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
					scale *= factor;
					startMatrix().postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setGestureEnabled(boolean enabled) {
		gestureEnabled = enabled;
	}

	/**
	 * Switches to matrix scaling, starting from what is on screen now.
	 */
	private Matrix startMatrix() {
		if (matrix == null) {
			// Copying the current image matrix keeps the image where it is when the scale type
			// switches to MATRIX.
			matrix = new Matrix(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		return matrix;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and the event is always consumed so that the moves that
		// follow arrive here.
		scaleGestures.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}
}
