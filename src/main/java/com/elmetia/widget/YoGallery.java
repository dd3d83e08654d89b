package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery that can draw the items away from the centre smaller: an item one width off the
 * centre is drawn at the scale factor. A factor of 0 or less draws every item at full size.
 */
@SuppressWarnings("deprecation")
public class YoGallery extends Gallery {

	private float scaleFactor = -1;

	public YoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this flag, Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	public void setScaleFactor(float factor) {
		scaleFactor = factor;
		invalidate();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		if (scaleFactor <= 0 || child.getWidth() == 0) {
			return false;
		}
		// The distance from the child's centre to this view's centre, in child widths.
		float offset = Math.abs(getWidth() / 2f - (child.getLeft() + child.getWidth() / 2f)) / child.getWidth();
		// With factor 0.5: a centred item is drawn at 1, one half a width off at 0.75, and one a
		// width or more off at 0.5.
		float scale = 1 - (1 - scaleFactor) * Math.min(1f, offset);
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// Scales about the child's centre, so the item shrinks in place.
		t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
