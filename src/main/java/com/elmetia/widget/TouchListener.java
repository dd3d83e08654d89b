package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for clickable views: the view is dimmed while it is held down. The event is not
 * consumed, so the click listener still gets it.
 */
public class TouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.6f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		// Cancel and outside also restore full alpha, so the view is not left dimmed when a press
		// ends without an up event.
		case MotionEvent.ACTION_OUTSIDE:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		return false;
	}
}
