/*
 * Wraps a title-less Dialog with a transparent window background around one inflated layout. The
 * constructor hides the title and both buttons, and each setter fills its view and shows it again.
 * All setters find their views by id in the one kept root view, so they can be called in any order
 * before show(). A button click dismisses the dialog, then passes the dialog and BUTTON_POSITIVE
 * or BUTTON_NEGATIVE to that button's listener.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.res.ids.ResourceIds;

/**
 * A dialog built from a layout with a title, a message and up to two buttons (dialogTitle,
 * dialogMessage, dialogNegativeButton, dialogPositiveButton). Parts that are not set stay hidden;
 * a button closes the dialog, then calls its listener.
 */
public class AlertDialogBuilder {

	/**
	 * Created in the constructor; the buttons dismiss it and pass it to their listeners.
	 */
	private Dialog dialog;

	/**
	 * Root of the inflated layout; every setter looks up its view here by id.
	 */
	private View view;

	public AlertDialogBuilder(Context context, int layoutId) {
		dialog = new Dialog(context);
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		view = LayoutInflater.from(context).inflate(layoutId, null);
		// The message view is not hidden, so it always shows, even with only the layout's own
		// text.
		view.findViewById(ResourceIds.dialogTitle).setVisibility(View.GONE);
		view.findViewById(ResourceIds.dialogNegativeButton).setVisibility(View.GONE);
		view.findViewById(ResourceIds.dialogPositiveButton).setVisibility(View.GONE);
		dialog.setContentView(view);
	}

	public void setTitle(String title) {
		TextView titleView = (TextView) view.findViewById(ResourceIds.dialogTitle);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setMessage(String message) {
		((TextView) view.findViewById(ResourceIds.dialogMessage)).setText(message);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		setButton(ResourceIds.dialogPositiveButton, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		setButton(ResourceIds.dialogNegativeButton, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Calling this again for the same button replaces its text and listeners; the TouchListener
	 * dims the button while it is pressed.
	 */
	private void setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
		TextView button = (TextView) view.findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnTouchListener(new TouchListener());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the listener finds the dialog already closed; with a
				// null listener a click only closes it.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
	}
}
