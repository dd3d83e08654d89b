/*
 * Static entry point that shows and dismisses the tab panel, keeping at most one TabPanel in a
 * static field. Requests are posted as messages to the main looper (1 to show, 2 to dismiss), so
 * they end up in showInternal or dismiss on the main thread. showInternal stores the request
 * intent in extraIntent, and callers record and check handled actions on that intent while the
 * panel lives. Loading calls are forwarded to a listener set from outside and are ignored while
 * none is set.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppState;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.dialog.DialogCallback;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Config;
import com.elmetia.widget.ControllerContainer;

public class PanelManager {
	private static PanelListener listener;
	private static Intent extraIntent;
	private static TabPanel panel;

	/**
	 * Same as postShow with no extra, which opens the panel on its default tab.
	 */
	public static void show() {
		postShow(null);
	}

	public static void postShow(Intent extra) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = extra;
		// getHandler builds a new Handler on each call, but all of them post to the main looper's
		// queue.
		getHandler().sendMessage(msg);
	}

	public static void showLoadingWithCallback(DialogCallback callback) {
		if (listener != null) {
			listener.showWithCallback(callback);
		}
	}

	public static void setListener(PanelListener listener) {
		PanelManager.listener = listener;
	}

	public static void markActionHandled(String action) {
		if (extraIntent != null) {
			// The flag lives on the stored intent, so a later show with a different intent starts
			// with no action marked. Before any panel request, nothing is recorded.
			extraIntent.putExtra("action-handled-" + action, true);
		}
	}

	public static Intent getIntent() {
		return extraIntent;
	}

	public static void showInternal(Intent extra) {

		// Each refusal returns before extraIntent or the current panel is touched, so an earlier
		// panel and its flags stay as they were.
		if (!Config.panelEnabled) {
			return;
		}
		if (!SysUtils.isNetworkAvailable(AppContext.getContext())) {
			// The network is not available,do not show plugin
			ToastUtil.showToast(StringIds.network_unavailable);
			return;
		}

		// A user who is not logged in is refused when canShowWithoutLogin is false.
		if (!LoginManager.isLoggedIn() && !Config.canShowWithoutLogin()) {
			return;
		}

		// A null extra is replaced by an empty intent, so markActionHandled has somewhere to
		// write.
		extraIntent = extra == null ? new Intent() : extra;

		final Context context = AppContext.getContext();
		// dismiss showing panel
		if (panel != null) {
			panel.dismiss(context);
		}
		// This comes after the old panel's dismiss, which can mark the app inactive when that
		// panel has a listener.
		AppState.getInstance().setActive(true);
		panel = new TabPanel(context);
		WindowDialog dialog = new WindowDialog(context, panel);
		dialog.show();

		// Default tab: hot when the home tab is on, otherwise friends or home. An explicit extra
		// overrides this with its "target-module", if it has one.
		int targetModule = 1000;
		if (!CoreConfig.homeTabEnabled) {
			if (CoreConfig.friendTabEnabled) {
				targetModule = 1002;

			} else {
				targetModule = 1004;
			}
		}
		if (extra != null) {
			// Example: home tab off, friends tab on, and an extra without "target-module" gives
			// 1002; an extra carrying 1003 opens profile instead.
			targetModule = extra.getIntExtra("target-module", targetModule);
		}
		panel.selectTab(targetModule);
		ChannelConfig.panelShowing=true;

	}

	public static boolean isActionHandled(String action) {
		if (extraIntent != null) {
			return extraIntent.getBooleanExtra("action-handled-" + action,
					false);
		}
		return false;
	}

	public static ControllerContainer getTabHost() {
		return panel != null ? panel.getTabHost() : null;
	}

	public static void showLoading() {
		if (listener != null) {
			listener.showLoading();
		}

	}

	public static void hideLoading() {
		if (listener != null) {
			listener.resetView();
		}
	}

	public static void scheduleDismiss() {
		Handler handler = getHandler();
		// Posting defers the dismissal to the main thread, after the message now being handled
		// finishes.
		handler.sendEmptyMessage(2);
	}

	public static void dismiss() {
		if (panel != null) {
			panel.dismiss(AppContext.getContext());
		}
		// Cleared even when no panel was showing, and the dismiss notification is posted in both
		// cases.
		panel = null;
		NotificationCenter.post("com.elmetia.notification.core.dismiss");
	}

	private static Handler getHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showInternal((Intent) msg.obj);
					break;
				case 2:
					dismiss();
					break;
				// Codes other than 1 and 2 are ignored.
				default:
					break;
				}
				return false;
			}
		});
	}
}
