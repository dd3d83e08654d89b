package com.elmetia.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.community.topic.PublishSource;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.MessageSync;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.notice.NoticeHelper;
import com.elmetia.notice2.NoticeStack;
import com.elmetia.redeem.ui.DialogManager;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.MessageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The SDK's public entry for the game: its start, the community panel, sharing into the
 * community, notices and redeem codes, and the listeners through which the game hears of the
 * panel, the SDK's availability, new activity, deep links and rewards.
 */
public class ElmeTia {

	public interface OnAppearListener {
		void onAppear();
	}

	public interface OnDisappearListener {
		void onDisappear();
	}

	public interface OnAvailabilityChangedListener {
		void onAvailabilityChanged(boolean isEnabled);
	}

	public interface OnActivityStatusChangedListener {
		void onActivityChanged(boolean isHasNew);
	}

	public interface OnDeepLinkListener {
		void onDeepLink(String linkScheme);
	}

	public interface OnDispatchRewardsListener {
		void onDispatchRewards(ArrayList<KTRewardItem> rewards);
	}

	private static OnAppearListener appearListener;

	private static OnDisappearListener disappearListener;

	private static OnAvailabilityChangedListener availabilityListener;

	private static OnActivityStatusChangedListener activityListener;

	/**
	 * Degrees the screenshot is turned by before it is shared.
	 */
	private static float screenshotRotation;

	/**
	 * Hears the panel's window close and the badges change.
	 */
	private static final Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Only the two names registered in init reach here, so anything but the window close
			// counts as a badge change.
			KTNotification n = (KTNotification) data;
			if (n.matches("com.elmetia.windows.closed")) {
				if (disappearListener != null) {
					disappearListener.onDisappear();
				}
			} else if (activityListener != null) {
				activityListener.onActivityChanged(ExperimentUtil.hasNewStatus(-1));
			}
		}
	};

	/**
	 * Starts the SDK from the game's activity with the game's app key and secret: restores the
	 * saved interstitial notice and fetches the base info; once the server has the SDK on, it
	 * fetches the new messages and notices.
	 */
	public static void init(Activity activity, String appKey, String appSecret) {
		// AppContext goes first; every step below reads it.
		AppContext.init(activity, appKey, appSecret);
		// Observers are added before any request, so no close or badge change is missed.
		NotificationCenter.addObserver(observer, "com.elmetia.windows.closed");
		NotificationCenter.addObserver(observer, "com.elmetia.newmsgstatus.changed");
		// Saved notices are loaded before the base info can start a sync.
		NoticeStack.getInstance().load();
		KTChatHelper.init(activity);
		GameApi.getBaseInfo(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
				// On failure the availability listener is not called and nothing syncs; nothing
				// here retries.
				if (!success) {
					KTLog.w("ElmeTia", "base info failed: " + error);
					return;
				}
				// Config is loaded before the listener runs, so isEnabled reports the new info.
				Config.load((JSONObject) data);
				NotificationCenter.post("com.elmetia.notification.baseinfo.updated");
				if (availabilityListener != null) {
					availabilityListener.onAvailabilityChanged(isEnabled());
				}
				update();
			}
		});
	}

	/**
	 * Asks the server for new messages and notices, and shows a new popup notice. The game calls
	 * it when it comes back to the front.
	 */
	public static void update() {
		// While the server has the SDK off, this does nothing.
		if (isEnabled()) {
			MessageSync.getInstance().sync();
		}
	}

	/**
	 * Whether the server has the SDK on for the game.
	 */
	public static boolean isEnabled() {
		return Config.isEnabled();
	}

	public static boolean isShowing() {
		return ChannelConfig.panelShowing;
	}

	public static void show() {
		showPanel(null);
	}

	public static void dismiss() {
		PanelManager.scheduleDismiss();
	}

	/**
	 * The same switch as the account settings' "new status" notifications.
	 */
	public static void setNotificationEnabled(boolean enabled) {
		// The same preference key as the account settings, so either place changes both.
		PrefsUtil.setBoolean(AppContext.getContext(), "kt_receive_new_status", enabled);
	}

	public static void setScreenshotRotation(float degrees) {
		// Applied at the next screenshot; 0 shares it unturned.
		screenshotRotation = degrees;
	}

	/**
	 * Takes a picture of the game's screen and opens the topic composer with it and the text.
	 */
	public static void shareScreenshotToKT(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Context context = AppContext.getContext();
				// The context must be the game's Activity; any other Context fails this cast.
				View screen = ((Activity) context).getWindow().getDecorView();
				// A screen not yet laid out has width or height 0, and createBitmap throws for
				// that.
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				if (screenshotRotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(screenshotRotation);
					// A turn by 90 degrees swaps the sides, e.g. 1920x1080 becomes 1080x1920;
					// filtering smooths the turned pixels.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				// Always the same file, overwritten by each screenshot.
				File file = new File(context.getCacheDir(), "kt_screenshot.png");
				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					KTLog.e("ElmeTia", "screenshot not saved", e);
					// A failed save opens no composer.
					return;
				}
				shareImageToKT(file.getPath(), text);
			}
		});
	}

	/**
	 * Opens the panel's topic tab, whose composer then takes the image file and the text.
	 */
	public static void shareImageToKT(String imagePath, String text) {
		// Set before the panel is posted, so the composer sees it when it opens.
		PublishSource.set(PublishSource.PATH);
		Intent intent = new Intent();
		intent.putExtra("target-module", 1001);
		intent.putExtra("ui-path", imagePath);
		intent.putExtra("ui-description", text);
		showPanel(intent);
	}

	/**
	 * Shows the interstitial notice that is waiting, if there is one.
	 */
	public static void showInterstitialNotification() {
		ArrayList<BaseEntry> interstitials = NoticeStack.getInstance().getInterstitials();
		// Only the first waiting interstitial shows. It leaves the stack only once it is seen.
		if (!interstitials.isEmpty()) {
			// Entries from getInterstitials must be MessageItems, or this cast fails.
			NoticeHelper.showNotice((MessageItem) interstitials.get(0));
		}
	}

	public static void showRedemptionView() {
		DialogManager.showRedeemDialog(0);
	}

	public static void setOnAppearListener(OnAppearListener listener) {
		appearListener = listener;
	}

	public static void setOnDisappearListener(OnDisappearListener listener) {
		disappearListener = listener;
	}

	public static void setOnAvailabilityChangedListener(OnAvailabilityChangedListener listener) {
		availabilityListener = listener;
	}

	public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener listener) {
		activityListener = listener;
	}

	public static void setOnDeepLinkListener(OnDeepLinkListener listener) {
		// Kept in ChannelConfig rather than here.
		ChannelConfig.deepLinkListener = listener;
	}

	public static void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
		ChannelConfig.rewardsListener = listener;
	}

	/**
	 * Shows the panel on the main thread and tells the appear listener when it opened; every
	 * panel the game asks for opens through here.
	 */
	static void showPanel(final Intent extra) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PanelManager.showInternal(extra);
				// The listener hears only if showInternal actually left the panel showing.
				if (ChannelConfig.panelShowing && appearListener != null) {
					appearListener.onAppear();
				}
			}
		});
	}
}
