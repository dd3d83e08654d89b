/*
 * Checks that NotificationCenter delivers a notification posted on a background thread to every
 * observer of its name, and only to them, on the main looper. It also checks that a removed
 * observer hears nothing more. Recorder keeps each notification's data and whether update ran on
 * the main looper.
 */
package com.kryptanium.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	static class Recorder implements Observer {
		final ArrayList<Object> seen = new ArrayList<Object>();
		final ArrayList<Boolean> onMain = new ArrayList<Boolean>();

		@Override
		public void update(Observable observable, Object arg) {
			seen.add(((KTNotification) arg).data);
			onMain.add(Looper.myLooper() == Looper.getMainLooper());
		}
	}

	@Test
	public void postReachesObserversOnTheMainThreadAndNotOneRemoved() throws Exception {
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		Recorder other = new Recorder();
		NotificationCenter.addObserver(a, "test.changed");
		NotificationCenter.addObserver(b, "test.changed");
		NotificationCenter.addObserver(other, "test.other");

		Thread poster = new Thread(new Runnable() {
			@Override
			public void run() {
				KTNotification n = new KTNotification("test.changed");
				n.data = "first";
				NotificationCenter.post(n);
			}
		});
		poster.start();
		poster.join();
		// Nothing arrives before the paused main looper runs, so a post from another thread is
		// queued, not delivered directly.
		assertTrue(a.seen.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[first]", a.seen.toString());
		assertEquals("[first]", b.seen.toString());
		assertEquals("[true]", a.onMain.toString());
		assertTrue(other.seen.isEmpty());

		NotificationCenter.removeObserver(b);
		// Posted by name from the test thread, this is delivered before the next line without
		// idling, and its data is null.
		NotificationCenter.post("test.changed");
		assertEquals("[first, null]", a.seen.toString());
		assertEquals("[first]", b.seen.toString());
		// Registrations are made through static calls, so each observer is removed before the test
		// ends.
		NotificationCenter.removeObserver(a);
		NotificationCenter.removeObserver(other);
	}
}
