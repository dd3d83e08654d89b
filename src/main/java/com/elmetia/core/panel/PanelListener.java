package com.elmetia.core.panel;

import android.content.Context;
import android.view.View;

import com.elmetia.dialog.DialogCallback;

/**
 * The window that hosts a panel: it receives the panel's root view, shows and hides the loading
 * overlay, and is told when the panel closes.
 */
public interface PanelListener {

	void attachContent(View contentView);

	void showLoading();

	void resetView();

	/**
	 * Shows the loading overlay; retry and cancel from it go to the callback.
	 */
	void showWithCallback(DialogCallback callback);

	void onWindowClosed(Context context);
}
