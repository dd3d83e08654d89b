package com.kryptanium.util;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View helpers shared by the SDK's pages: the soft keyboard, focus, dialogs and sizes.
 */
public class ObserverRegistry {

	/**
	 * Hides the soft keyboard shown for the view's window.
	 */
	public static void hideSoftInput(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hide the keyboard whether it was shown implicitly or by request.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Takes the focus away from whatever child of the view holds it, and hides the keyboard.
	 */
	public static void clearFocus(View view) {
		if (view == null) {
			return;
		}
		// findFocus gives the view itself or a descendant, or null when none of them holds focus.
		View focused = view.findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		// The keyboard is hidden even when nothing held focus.
		hideSoftInput(view);
	}

	/**
	 * Closes the dialog when it is still showing.
	 */
	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static int dpToPx(Context context, float dp) {
		// The cast truncates toward zero: 1.5 dp at density 1.5 is 2.25 px, which gives 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
