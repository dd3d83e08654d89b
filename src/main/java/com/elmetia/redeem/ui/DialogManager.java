/*
 * Opens the redeem flow in a modal dialog that hosts RedeemCodeController inside one shared
 * ControllerContainer. showRedeemDialog posts the work to a main-looper Handler that calls
 * showDialog, and registers an observer so a core dismiss notification closes the dialog.
 * currentDialog tracks the open dialog; ModalDialog clears it when its window goes away, which
 * lets the guard in both show methods pass again. dismiss unregisters the observer, and hideDialog
 * closes and drops the widget so the next show builds a fresh container.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.Config;
import com.elmetia.widget.ControllerContainer;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class DialogManager {

	/**
	 * Set by showDialog and reset to null by ModalDialog; a non-null showing value blocks another
	 * dialog.
	 */
	static ModalDialog currentDialog;
	/**
	 * showRedeemDialog removes the previous observer before adding its own, and dismiss removes
	 * it.
	 */
	static Observer dismissObserver;

	private static ControllerContainer sharedWidget;//generic widget

	public interface CloseCallback {
		public void onClose();
	}
	
	public synchronized static ControllerContainer getSharedWidget() {
		// Created on first use and again after hideDialog has set it to null.
		if (sharedWidget == null) {
			sharedWidget = new ControllerContainer(AppContext.getContext());
		}
		return sharedWidget;
	}
	
	public static void showRedeemDialog(int requestType) {

		if (!Config.isEnabled()) {
			return;
		}

		if (currentDialog != null && currentDialog.isShowing()) {
			// the redeem dialog is already showing
			return;
		}

		DialogOptions options = new DialogOptions();
		options.closable = true;
		options.cancelable = false;
		options.requestType = requestType;

		Handler handler = createHandler();
		// Posting to the main looper lets showRedeemDialog be called from any thread while
		// showDialog builds views on the UI thread.
		handler.sendMessage(handler.obtainMessage(MSG_SHOW, options));

		//auto dismiss the redeem dialog; a call made before the posted show ran replaces the observer
		NotificationCenter.removeObserver(dismissObserver);
		dismissObserver = new Observer() {

			@Override
			public void update(Observable observable, Object data) {

				if (null != data && data instanceof KTNotification) {
					KTNotification notification = (KTNotification) data;
					if ("com.elmetia.notification.core.dismiss".equals(notification.name)) {
						dismiss();
					}
				}
			}
		};

		NotificationCenter.addObserver(dismissObserver, "com.elmetia.notification.core.dismiss");
	}

	public static void showDialog(final DialogOptions options) {
		// A second show posted before the first one ran opens no second dialog.
		if (currentDialog != null && currentDialog.isShowing()) {
			return;
		}
		Context context = AppContext.getContext();
		ControllerContainer widget = getSharedWidget();
		
		CloseCallback closeCallback = new CloseCallback() {

			@Override
			public void onClose() {
				dismiss();
			}
		};
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("closedialog", closeCallback);
		// The close callback reaches RedemptionResultController through this extras map, which
		// RedeemCodeController forwards with the check result added.
		widget.setController(context, new RedeemCodeController(context, null, extras), null, null);
		currentDialog = new ModalDialog(context, widget);
		options.dialog = currentDialog;
		
		// The context is cast to Activity to get its inflater, so AppContext.getContext() must be
		// an Activity here.
		ViewGroup decorView = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(LayoutIds.modalDialog, null);
		currentDialog.attachContent(decorView);
		View closeButton = decorView.findViewById(ResourceIds.dialogCloseButton);
		currentDialog.show();
		ViewGroup containerView = (ViewGroup) decorView.findViewById(ResourceIds.dialogContainer);
		// The shared widget's view may still sit in an earlier dialog's container; a view can have
		// only one parent, so it is removed before being added again.
		ViewGroup old = (ViewGroup) widget.getView().getParent();
		if (old != null) {
			if (old.indexOfChild(widget.getView()) != -1) {
				old.removeView(widget.getView());
			}
		}
		containerView.addView(widget.getView());
		if (options.closable) {
			closeButton.setOnClickListener(new ViewGroup.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// Closing counts as a cancelled login: the listener gets false, no user info
					// and a KTError reading "Cancelled".
					if (options.loginListener != null) {
						KTError err = new KTError("Cancelled", "Cancelled", "Cancelled");
						options.loginListener.onLoginResult(false, null, err);//userInfo == null
					}
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	public static void hideDialog() {
		if (sharedWidget != null) {
			sharedWidget.close(AppContext.getContext());
		}

		if (currentDialog != null) {
			currentDialog.onWindowClosed(AppContext.getContext());
		}
		
		// Dropping the reference makes getSharedWidget build a new container for the next dialog.
		sharedWidget = null;
	}

	public static void dismiss() {
		NotificationCenter.removeObserver(dismissObserver);
		hideDialog();
	}

	private static final int MSG_SHOW = 1;

	private static Handler createHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				showDialog((DialogOptions) msg.obj);
				return false;
			}
		});
	}
}
