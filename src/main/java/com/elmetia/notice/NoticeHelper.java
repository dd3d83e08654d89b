package com.elmetia.notice;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elmetia.core.AppContext;
import com.elmetia.notice2.NoticeStack;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.MessageItem;
import com.elmetia.widget.ControllerContainer;

/**
 * Shows one notice (a NoticeView) at a time in its own window over the game. A notice the user
 * closed or acted on is seen: it is taken off NoticeStack.
 */
public class NoticeHelper {

	/**
	 * Whether the login that a notice's claim started has finished.
	 */
	public static boolean loginFinished;

	private static Dialog window;

	private static ControllerContainer container;

	/**
	 * Shows the notice on the main thread, unless a notice is showing.
	 */
	public static void showNotice(final MessageItem notice) {
		// window is checked inside the posted task, so of two quick calls only the first notice
		// shows.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (window != null) {
					return;
				}
				Context context = AppContext.getContext();
				final NoticeView.NoticeCallback callback = new NoticeView.NoticeCallback() {
					@Override
					public void onAction(boolean canceled, MessageItem seen) {
						// This only takes the notice off the stack; the window is closed by
						// whoever calls it.
						NoticeStack.getInstance().remove(seen);
					}
				};
				// A deep link closes the notice only once it was handled, so its request is not
				// cancelled with the notice.
				NoticeListeners listeners = new NoticeListeners();
				listeners.deepLinkListener = new NoticeListeners.DeepLinkListener() {
					@Override
					public void onDeepLinkOpened(Context context) {
						closeNotice();
					}
				};
				View frame = LayoutInflater.from(context).inflate(LayoutIds.modalDialog, null);
				frame.findViewById(ResourceIds.dialogCloseButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The window closes before the notice is marked seen.
						closeNotice();
						callback.onAction(true, notice);
					}
				});
				container = new ControllerContainer(context);
				((ViewGroup) frame.findViewById(ResourceIds.dialogContainer)).addView(container.getView());
				window = new Dialog(context);
				window.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// With the back key able to dismiss it, window would stay set and no later notice
				// could show.
				window.setCancelable(false);
				window.setContentView(frame);
				// The controller is set before show, so the window opens with the notice in it.
				container.setController(context, new NoticeView(context, notice, listeners, callback), null, null);
				window.show();
			}
		});
	}

	/**
	 * Does nothing with no notice showing. Clearing window lets the next showNotice through.
	 */
	public static void closeNotice() {
		if (window != null) {
			container.close(AppContext.getContext());
			window.dismiss();
			window = null;
			container = null;
		}
	}
}
