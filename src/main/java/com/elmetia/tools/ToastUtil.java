package com.elmetia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.kryptanium.util.CountdownTimer;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;

/**
 * Toasts and small helpers of the SDK's pages: resource text formats, screen size, links and the
 * shared resend-code countdown.
 */
public class ToastUtil {

	private static CountdownTimer countdown;

	public static void showToast(int resId) {
		showToast(AppContext.getContext().getString(resId));
	}

	/**
	 * Shows the text on the main thread, whatever thread calls this.
	 */
	public static void showToast(final String text) {
		// Null or empty text shows no toast.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// Posted even when already on the main thread, so the toast appears after the current
		// work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns a resource text into a String.format pattern: "%@" placeholders become "%s".
	 */
	public static String convertFormat(String text) {
		// "%@ liked %2$@" becomes "%s liked %2$s". Without an index, $1 is replaced by nothing.
		return text == null ? null : text.replaceAll("%(\\d+\\$)?@", "%$1s");
	}

	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text);
	}

	/**
	 * True on a large screen, where the panel is shown as a popup of its own size.
	 */
	public static boolean isTablet(Context context) {
		// Large and xlarge screens both count.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Opens the link in the device's browser.
	 */
	public static void openUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the application context starts the activity from outside any Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}

	/**
	 * The error reported when the SDK is called before it is ready.
	 */
	public static KTError createError() {
		return new KTError(0, "The SDK is not ready");
	}

	/**
	 * The countdown shared by every page that sends verification codes: 60 one-second ticks.
	 */
	public static synchronized CountdownTimer getCountdown() {
		if (countdown == null) {
			countdown = new CountdownTimer(60, 1);
		}
		return countdown;
	}
}
