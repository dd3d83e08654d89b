/*
 * Abstract dialog that wraps a caller's view together with a hidden loading overlay and shows a
 * spinning icon over the content while work is pending. If the overlay is still up when a
 * countdown ends, it swaps the spinner for a failed view with a retry button. The spin animation
 * and the countdown are static, so all instances share them, and the last dialog to start the
 * countdown owns its listener. attachContent must run before the other view methods, because they
 * look up overlay ids that exist only after it calls setContentView. show registers the dialog
 * with PanelManager, and dismiss resets that registration to null.
 */
package com.elmetia.core.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.kryptanium.util.CountdownTimer;
import com.elmetia.dialog.DialogCallback;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

/**
 * Loading 弹窗
 */
public abstract class LoadingDialog extends Dialog implements PanelListener {

	/**
	 * Shared by all instances; it is created on the first showWithCallback and afterwards only
	 * gets a new listener.
	 */
	private static CountdownTimer ticker;
	/**
	 * Shared by all instances; showSpinner builds it only when none exists, while showLoading
	 * always replaces it.
	 */
	private static Animation spinAnimation;

	public LoadingDialog(Context context) {
		super(context);

		final Window window = getWindow();
		// A window feature must be requested before any content is set, so this has to stay in the
		// constructor, ahead of attachContent.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The back key and outside touches do not cancel the dialog.
		this.setCancelable(false);
	}
	
	private void showSpinner() {
		final View spinnerGroup = findViewById(ResourceIds.loadingContainer);
		final View spinnerGroupParent = (View) spinnerGroup.getParent();
		// The spinner is looked up from the container's parent, so it need not sit inside the
		// container.
		final View spinner = spinnerGroupParent.findViewById(ResourceIds.loadingSpinner);

		if (spinAnimation == null) {
			// Turns once about the view's centre (pivots at 0.5 of its own size) every 1500 ms,
			// repeating without end at constant speed.
			spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			spinAnimation.setDuration(1500);
			spinAnimation.setRepeatCount(Animation.INFINITE);
			spinAnimation.setInterpolator(new LinearInterpolator());
		}
		spinner.setAnimation(spinAnimation);

		// Before the first layout pass, width and height are 0, so the container keeps its own
		// size. Once the parent is laid out, e.g. at 720 by 1280, the container is stretched to
		// 720 by 1280 and covers the content.
		final int w = spinnerGroupParent.getWidth();
		final int h = spinnerGroupParent.getHeight();
		if (w > 0 && h > 0) {
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinnerGroup.getLayoutParams();
			params.width = w;
			params.height = h;
			spinnerGroup.setLayoutParams(params);
		}
		spinnerGroup.setVisibility(View.VISIBLE);
		spinAnimation.startNow();
	}
	
	@Override
	public void showLoading() {
		final View spinnerGroup = findViewById(ResourceIds.loadingContainer);
		final View spinnerGroupParent = (View) spinnerGroup.getParent();
		final View spinner = spinnerGroupParent.findViewById(ResourceIds.loadingSpinner);

		// Unlike showSpinner, this builds a new animation on each call and replaces the shared
		// one, so showFailedView and resetView then act on the new one.
		spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		spinAnimation.setDuration(1500);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(spinAnimation);
        
		final int w = spinnerGroupParent.getWidth();
		final int h = spinnerGroupParent.getHeight();
		if (w > 0 && h > 0) {
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spinnerGroup.getLayoutParams();
			params.width = w;
			params.height = h;
			spinnerGroup.setLayoutParams(params);
		}

		spinnerGroup.setVisibility(View.VISIBLE);
		spinAnimation.startNow();
	}

	@Override
	public void attachContent(View contentView) {
		// The overlay is added after the content, so in the FrameLayout it draws on top of it.
		final FrameLayout panel = new FrameLayout(this.getContext());
		panel.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// content
		panel.addView(contentView);

		// loading
		final View loading = this.getLayoutInflater().inflate(LayoutIds.loadingLayout, null);
		// The overlay starts hidden until showSpinner or showLoading makes its container visible.
		loading.setVisibility(View.GONE);
		panel.addView(loading);

		setContentView(panel);
	}

	@Override
	public void showWithCallback(final DialogCallback callback) {
		// The spinner becomes visible before the timer starts, so isLoadingVisible is true when
		// the countdown ends unless resetView ran in the meantime.
		showSpinner();
		// The timer is shared, so its listener is bound again to this dialog and callback.
		if (ticker == null) {
			// After 5 s with 1 s ticks, onTimerFinish shows the failed view if the spinner is still up.
			ticker = new CountdownTimer(5, 1);
		}
			ticker.setListener(new CountdownTimer.Listener() {

				@Override
				public void onTimerFinish(CountdownTimer ticker) {
					// 如果加载未完成则弹出失败界面
					if (isLoadingVisible()) {
						// Retry runs the callback first; resetView then hides the overlay and
						// stops the timer. With a null callback, only the reset happens.
						findViewById(ResourceIds.retryButton).setOnClickListener(new View.OnClickListener() {
                            
							@Override
							public void onClick(View v) {
								if (callback != null) {
									callback.onRetry();
								}
								resetView();
							}
						});
						showFailedView();
					}
				}

				@Override
				public void onTimerStart(CountdownTimer ticker) {
				}

				@Override
				public void onTimerTick(CountdownTimer ticker, int seconds) {
				}
			});
		ticker.start();
	}

	public void showFailedView() {
		// The container stays visible, so isLoadingVisible stays true. Only its loading content is
		// hidden and the failed view inside it is shown, and the shared animation is moved onto
		// the failed icon and restarted.
		spinAnimation.cancel();
		final View container = findViewById(ResourceIds.loadingContainer);
		findViewById(ResourceIds.loadingContent).setVisibility(View.GONE);
		findViewById(ResourceIds.failedIcon).setAnimation(spinAnimation);
		container.findViewById(ResourceIds.failedView).setVisibility(View.VISIBLE);

		spinAnimation.startNow();
	}

	@Override
	public void resetView() {
		// The animation is null until a spinner has been shown, because it is created lazily.
		if (spinAnimation != null) {
			spinAnimation.cancel();
		}
		findViewById(ResourceIds.loadingContent).setVisibility(View.VISIBLE);
		findViewById(ResourceIds.failedView).setVisibility(View.GONE);
		// Hiding the container makes isLoadingVisible false, so a countdown that still finishes
		// shows no failed view.
		findViewById(ResourceIds.loadingContainer).setVisibility(View.GONE);
		if (ticker != null && ticker.isRunning())
			ticker.stop();
	}

	public boolean isLoadingVisible() {
		return findViewById(ResourceIds.loadingContainer).getVisibility() == View.VISIBLE;
	}

	@Override
	public void dismiss() {
		PanelManager.setListener(null);
		super.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs a no-op dismiss listener, which replaces any listener set on this dialog before
		// its first show.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	@Override
	public void show() {
		// Registers first, so PanelManager points at this dialog before the window appears.
		PanelManager.setListener(this);
		super.show();
	}
}
