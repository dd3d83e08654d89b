package com.elmetia.core;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Reaches the device's location through the system LocationManager: whether location is on, the
 * best enabled provider, and updates from it on the main thread.
 */
public class LocationHelper {

	private static LocationManager getManager() {
		// Needs AppContext.init first; before it the context is null.
		return (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isLocationEnabled() {
		return getManager().isLocationEnabled();
	}

	/**
	 * Returns the best enabled provider, or null when none is enabled.
	 */
	public static String getProvider() {
		return getManager().getBestProvider(new Criteria(), true);
	}

	public static void requestUpdates(String provider, LocationListener listener) {
		// With 0 ms and 0 m every update the provider gives is delivered, on the main thread,
		// until removeUpdates is called with the same listener.
		getManager().requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
	}

	public static void removeUpdates(LocationListener listener) {
		getManager().removeUpdates(listener);
	}
}
