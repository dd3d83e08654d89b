package com.elmetia.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.kryptanium.util.PrefsUtil;
import com.elmetia.addfriends.NearbyFriendController;
import com.elmetia.controller.BaseController;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.user.UserModel;
import com.elmetia.widget.AlertDialogBuilder;

/**
 * The SDK's question dialogs: a plain confirm dialog, and the consent dialogs of the contacts and
 * nearby pages, whose answer is kept per user.
 */
public class DialogHelper {

	/**
	 * A message with an OK button (calling the listener, which may be null) and, when
	 * showCancel is true, a cancel button.
	 */
	public static void showConfirmDialog(Context context, String title, String message, int okId, int cancelId,
			DialogInterface.OnClickListener listener, boolean showCancel) {
		AlertDialogBuilder builder = new AlertDialogBuilder(context, LayoutIds.alertDialog);
		// A null title leaves the builder's title unset.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(okId), listener);
		if (showCancel) {
			// The cancel button gets no listener; the OK listener never hears a cancel.
			builder.setNegativeButton(context.getString(cancelId), null);
		}
		builder.show();
	}

	/**
	 * Asks to read the address book. Yes is kept for the user and sends what 1 to the handler;
	 * no sends what 2.
	 */
	public static void showAuthorizeDialog(final Context context, BaseController controller, int layoutId,
			int messageId, int cancelId, int confirmId, final Handler handler) {
		AlertDialogBuilder builder = new AlertDialogBuilder(context, layoutId);
		builder.setMessage(context.getString(messageId));
		// The user has to pick a button, so the handler always gets 1 or 2.
		builder.setCancelable(false);
		builder.setNegativeButton(context.getString(cancelId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(2);
			}
		});
		builder.setPositiveButton(context.getString(confirmId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Kept before the message goes out, so the handler already finds the consent
				// stored.
				remember(context, "kt_friend_CONTACTS_IS_ENABLE");
				handler.sendEmptyMessage(1);
			}
		});
		builder.show();
	}

	/**
	 * Asks to use the location on the nearby page. Yes is kept for the user and starts locating;
	 * no closes the page.
	 */
	public static void showLocationConsentDialog(final Activity activity, final BaseController controller, int layoutId,
			int messageId, int negativeId, int positiveId) {
		AlertDialogBuilder builder = new AlertDialogBuilder(activity, layoutId);
		builder.setMessage(activity.getString(messageId));
		// Not cancelable: leaving without a button would keep the loading shown and the page open.
		builder.setCancelable(false);
		builder.setNegativeButton(activity.getString(negativeId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loading goes first, then the page is left.
				controller.hideLoading();
				controller.backInHorizontal(activity);
			}
		});
		builder.setPositiveButton(activity.getString(positiveId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The consent is stored before locating starts. The cast holds only for a
				// NearbyFriendController; any other controller throws on yes.
				remember(activity, "kt_comfirm_lbs_skip");
				((NearbyFriendController) controller).locateAndLoad();
			}
		});
		builder.show();
	}

	/**
	 * Tells that location services are off; yes opens the device's location settings.
	 */
	public static void showLocationDialog(final Activity activity, final BaseController controller, int layoutId,
			int messageId, int negativeId, int positiveId) {
		AlertDialogBuilder builder = new AlertDialogBuilder(activity, layoutId);
		builder.setMessage(activity.getString(messageId));
		builder.setNegativeButton(activity.getString(negativeId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.hideLoading();
			}
		});
		builder.setPositiveButton(activity.getString(positiveId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.hideLoading();
				// Started from the activity, so it opens as part of the app's task.
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.show();
	}

	/**
	 * Keeps a yes for the logged-in user under the key prefix + user id.
	 */
	private static void remember(Context context, String prefix) {
		UserModel user = LoginManager.getCurrentUser();
		// With no user the key is the bare prefix, shared by every logged-out use.
		String key = prefix + (user != null ? user.userId : "");
		// apply writes in the background, but later reads in this process already see the value.
		PrefsUtil.getPreferences(context).edit().putBoolean(key, true).apply();
	}
}
