/*
 * A LoadingDialog wrapping the shared ControllerContainer; it sends back presses to the container
 * and clears DialogManager.currentDialog when its window closes or detaches, so DialogManager can
 * open a new dialog.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.kryptanium.util.ObserverRegistry;
import com.elmetia.core.panel.LoadingDialog;
import com.elmetia.widget.ControllerContainer;

public class ModalDialog extends LoadingDialog {

	private ControllerContainer popup;

	public ModalDialog(Context context, ControllerContainer widget) {
		super(context);
		popup = widget;
		
	}
	
	@Override
	public void onWindowClosed(Context context) {
		super.onDetachedFromWindow();
		ObserverRegistry.dismiss(this);
		DialogManager.currentDialog = null;
	}
	
	@Override
	public void onBackPressed() {
		// Without calling super, the dialog's own back handling is skipped and navigation happens
		// inside the hosted controllers.
		popup.back(getContext());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DialogManager.currentDialog = null;
	}
}
