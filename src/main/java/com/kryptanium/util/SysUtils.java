package com.kryptanium.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Facts about the device: its id, phone number, network and the app's icon.
 */
public class SysUtils {

	/**
	 * An id made once for this installation and kept in the SDK's preferences.
	 */
	public static synchronized String generateDeviceId(Context context) {
		// Synchronized so that two first calls cannot each make and store a different id. Once an
		// id is stored, every later call returns that same one.
		String id = PrefsUtil.getPreferences(context).getString("kt_device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			PrefsUtil.putString(context, "kt_device_id", id);
		}
		return id;
	}

	/**
	 * The SIM's own number, or null when the device does not tell it.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getLine1Number can throw SecurityException when the phone permission is missing.
			// That case and a missing TelephonyManager both give null.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service and having no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static Bitmap loadAppIcon(Context context) {
		Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
		// A drawable with no intrinsic size reports -1, and createBitmap rejects sides below 1, so
		// such an icon is drawn into a 1 x 1 bitmap.
		int w = Math.max(icon.getIntrinsicWidth(), 1);
		int h = Math.max(icon.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, w, h);
		icon.draw(canvas);
		return bitmap;
	}
}
