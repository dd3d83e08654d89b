/*
 * Loading dialog tied to a TabPanel: it registers itself as the panel's listener and hands back
 * presses to the panel. When the window is reported closed, it dismisses itself through
 * ObserverRegistry, drops the panel and posts a closed notification.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;

/**
 * KTPlay弹窗
 */
public class WindowDialog extends LoadingDialog {

	private TabPanel controller;

	public WindowDialog(Context context, TabPanel controller) {
		super(context);
		this.controller = controller;
		// Done in the constructor, so the panel has its listener before the dialog is shown.
		this.controller.setListener(this);
	}

	@Override
	public void onWindowClosed(Context ctx) { // 弹窗关闭时
		// Closes this dialog before posting the closed notification.
		ObserverRegistry.dismiss(this);
		controller = null; // 释放控制器
		// 发出弹窗被关闭的通知
		NotificationCenter.post("com.elmetia.windows.closed");
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the panel alone decides what the back key does.
		controller.onBackPressed(getContext());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
}
