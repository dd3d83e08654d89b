/*
 * Sizes every dot as the largest intrinsic side of the two drawables, puts spacing between dots,
 * and centres the row in the view. Setters that change the size request a layout; setCurrentPage
 * only redraws.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot drawn in the selected style.
 */
public class PageIndicator extends View {

	private int pageCount;

	private int currentPage;

	private int spacing;

	private Drawable selected;

	private Drawable normal;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageCount(int count) {
		pageCount = count;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	public void setIndicatorSpacing(int px) {
		spacing = px;
		requestLayout();
	}

	public void setSelectedIndicator(int drawableRes) {
		selected = getResources().getDrawable(drawableRes);
		requestLayout();
	}

	public void setNormalIndicator(int drawableRes) {
		normal = getResources().getDrawable(drawableRes);
		requestLayout();
	}

	/**
	 * Gives 0 when neither drawable is set, which makes the measured height 0.
	 */
	private int dotSize() {
		int size = 0;
		if (selected != null) {
			size = Math.max(selected.getIntrinsicWidth(), selected.getIntrinsicHeight());
		}
		if (normal != null) {
			size = Math.max(size, Math.max(normal.getIntrinsicWidth(), normal.getIntrinsicHeight()));
		}
		return size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = dotSize();
		// Five pages with size 12 and spacing 8 give 5*12 + 4*8 = 92 pixels.
		int width = pageCount > 0 ? pageCount * size + (pageCount - 1) * spacing : 0;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = dotSize();
		// Left edge of the centred row; the same formula as onMeasure, so in a view of 112 pixels
		// that fits the 92-pixel row, the row starts at 10.
		int x = (getWidth() - (pageCount * size + (pageCount - 1) * spacing)) / 2;
		int y = (getHeight() - size) / 2;
		for (int i = 0; i < pageCount; i++) {
			// A currentPage outside 0 to pageCount-1 marks no dot; a drawable that is not set
			// leaves an empty slot of the same width.
			Drawable dot = i == currentPage ? selected : normal;
			if (dot != null) {
				dot.setBounds(x, y, x + size, y + size);
				dot.draw(canvas);
			}
			x += size + spacing;
		}
	}
}
