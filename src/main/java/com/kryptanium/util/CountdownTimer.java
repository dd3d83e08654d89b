package com.kryptanium.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts a number of ticks down on the main thread, one tick per interval (in seconds), and
 * tells its listener when it starts, at each tick (with the ticks left) and when it ends.
 */
public class CountdownTimer {

	public interface Listener {
		void onTimerStart(CountdownTimer timer);

		void onTimerTick(CountdownTimer timer, int remains);

		void onTimerFinish(CountdownTimer timer);
	}

	private final int ticks;
	private final int interval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private int remains;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Example: ticks 3, interval 1 gives ticks of 3 at start, 2 after 1 s and 1 after 2 s,
			// then finish after 3 s.
			remains--;
			if (remains > 0) {
				if (listener != null) {
					listener.onTimerTick(CountdownTimer.this, remains);
				}
				// The long multiply keeps large intervals from overflowing int milliseconds.
				handler.postDelayed(this, interval * 1000L);
			} else {
				// Cleared before the listener is called, so isRunning reads false inside
				// onTimerFinish.
				running = false;
				if (listener != null) {
					listener.onTimerFinish(CountdownTimer.this);
				}
			}
		}
	};

	public CountdownTimer(int ticks, int interval) {
		this.ticks = ticks;
		this.interval = interval;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		// A restart drops any pending tick, so two calls to start never count twice.
		handler.removeCallbacks(tick);
		remains = ticks;
		running = true;
		if (listener != null) {
			listener.onTimerStart(this);
			// The first tick reports the full count at once, before any delay.
			listener.onTimerTick(this, remains);
		}
		handler.postDelayed(tick, interval * 1000L);
	}

	/**
	 * Stops without telling the listener.
	 */
	public void stop() {
		handler.removeCallbacks(tick);
		running = false;
	}
}
