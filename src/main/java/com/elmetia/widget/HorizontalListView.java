/*
 * Builds one child per adapter item, all at once, whenever the adapter is set or reports a change,
 * and recycles nothing. onMeasure gives each child unlimited width. onLayout places the children
 * end to end starting at minus scrollOffset. A drag seen by the GestureDetector adds to
 * scrollOffset and requests a layout. setSelection leaves a pending index that the next layout
 * turns into an offset.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that scrolls sideways; a tap on an item reports it to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;

	/**
	 * Pixels of content scrolled past the left edge; onLayout clamps it between 0 and the content
	 * width minus the view width.
	 */
	private int scrollOffset;

	/**
	 * Pending item to scroll to, or -1; the next onLayout uses it and resets it.
	 */
	private int selection = -1;

	private GestureDetector gestures;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down keeps the detector following the gesture, so scrolls and
				// taps are reported.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left: a 30px drag to the left adds
				// 30, and the next layout shifts every child 30px left.
				scrollOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						// The child index equals the adapter position, because fill adds exactly
						// one child per item in order.
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		fill();
	}

	@Override
	public View getSelectedView() {
		// Because onLayout resets selection to -1, this returns a view only between setSelection
		// and the next layout.
		return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
	}

	/**
	 * Scrolls the item to the left edge.
	 */
	@Override
	public void setSelection(int position) {
		selection = position;
		requestLayout();
	}

	private void fill() {
		// Every child is dropped and rebuilt with no convertView.
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// Adding in layout without a request per child; the single requestLayout below lays
			// them all out.
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeight = child.getLayoutParams().height;
			// Width is unspecified, so each child takes its natural width. A fixed pixel height is
			// used exactly; MATCH_PARENT or WRAP_CONTENT (negative values) wrap within the
			// parent's height spec.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
							: getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// The offset becomes the sum of the widths before the selected child: widths 100, 80,
			// 120 with selection 2 give 180.
			if (i == selection) {
				scrollOffset = total;
			}
			total += getChildAt(i).getMeasuredWidth();
		}
		selection = -1;
		// With a total of 300 and a view width of 200, the offset is capped at 100. When the
		// content is narrower than the view, the cap is negative and the offset becomes 0.
		scrollOffset = Math.max(0, Math.min(scrollOffset, total - (right - left)));
		int x = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// The detector sees every event, even one a child handled; the event counts as handled if
		// either side took it.
		return gestures.onTouchEvent(event) || handled;
	}
}
