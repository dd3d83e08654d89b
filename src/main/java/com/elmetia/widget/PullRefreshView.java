/*
 * onInterceptTouchEvent records the down position. It takes over a gesture once the finger moves
 * down past the touch slop while the content cannot scroll further up. onTouchEvent then moves the
 * content down by half the finger's distance. A release past the threshold holds the content
 * there, shows the spinner and calls the listener. The refreshing flag then ignores every gesture
 * until stopRefreshing.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one scrolling child (a list). Pulling the child down while it is at its top, past a
 * threshold, shows a spinner and calls the OnRefreshListener; stopRefreshing() ends it.
 */
public class PullRefreshView extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;

	private ProgressBar spinner;

	private boolean refreshing;

	private float downY;

	/**
	 * 64dp in pixels, for example 128 at density 2.
	 */
	private int threshold;

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (64 * getResources().getDisplayMetrics().density);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Hides the spinner and puts the content back in place.
	 */
	public void stopRefreshing() {
		refreshing = false;
		spinner.setVisibility(View.GONE);
		View content = getContent();
		if (content != null) {
			content.setTranslationY(0);
		}
	}

	/**
	 * Returns the first child other than the spinner, which the constructor added first.
	 */
	private View getContent() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != spinner) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View content = getContent();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && listener != null
				&& content != null && !content.canScrollVertically(-1)) {
			// A negative direction in canScrollVertically means upward, so the pull starts only
			// when the content is already at its top.
			return ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View content = getContent();
		if (content == null || refreshing) {
			return false;
		}
		// Half the finger's travel, never negative: a 300px drag gives 150, past a threshold of
		// 128.
		float pull = Math.max(0, (ev.getY() - downY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The drag is capped at 1.5 times the threshold, 192px at density 2.
			content.setTranslationY(Math.min(pull, threshold * 1.5f));
			return true;
		case MotionEvent.ACTION_UP:
			// Without a listener a long pull still snaps back and never refreshes.
			if (pull >= threshold && listener != null) {
				refreshing = true;
				content.setTranslationY(threshold);
				spinner.setVisibility(View.VISIBLE);
				listener.onRefresh();
			} else {
				content.setTranslationY(0);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			content.setTranslationY(0);
			return true;
		// Returning true for every other action, the down included, keeps the rest of the gesture
		// coming here.
		default:
			return true;
		}
	}
}
