/*
 * Abstract base for a UI flow. A subclass puts up its first screen in onStart, and the flow then
 * moves between screens by pushing or replacing ViewControllers in a main or an optional secondary
 * ControllerContainer. Request ints recorded with addRequestTag are passed to
 * HttpClient.cancelRequest whenever the flow pauses or is canceled. Flags gate the calls: a pause
 * blocks screen changes until resume, and cancel is final, because nothing clears canceled and it
 * drops both containers. Screen changes, startRoute and cancel all lock on this object, so they do
 * not interleave.
 */
package com.elmetia.core.panel;

import android.view.animation.Animation;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.network.http.HttpClient;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.ViewController;

import java.util.ArrayList;
import java.util.Observer;

public abstract class RouteController {
	/**
	 * When true, each lifecycle event and each request cancellation is logged.
	 */
	public static final boolean VERBOSE = true;
	public static final int CONTROLLER_MANAGER_MAIN = 0;
	public static final int CONTROLLER_MANAGER_SECONDARY = 1;
	private boolean started;
	private boolean canceled;
	private boolean paused;
	private ControllerContainer mainManager;
	private ControllerContainer secondaryManager;
	/**
	 * Created lazily and never cleared, so every pause or cancel cancels again each tag added so
	 * far, duplicates included.
	 */
	private ArrayList<Integer> requestTags;

	public RouteController(final ControllerContainer mainManager) {
		this(mainManager, null);
	}

	public RouteController(
			final ControllerContainer mainManager,
			final ControllerContainer secondaryManager) {
		this.mainManager = mainManager;
		this.secondaryManager = secondaryManager;
	}

	protected abstract void onStart();

	protected synchronized void addRequestTag(final int requestTag) {
		if (requestTags == null) {
			requestTags = new ArrayList<Integer>();
		}
		requestTags.add(requestTag);
	}

	/**
	 * 对该RouteController的LifeCycle.onCanceled生命周期事件做响应。
	 */
	protected void onCanceled() {
		// 取消该流程下面的所有事件订阅
		if (VERBOSE) KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");
		// Removal from NotificationCenter happens only when the subclass implements Observer.
		if (this instanceof Observer) {
			NotificationCenter.removeObserver((Observer) this);
		}
		cancelRequests();
	}

	protected void onResume() {
		if (VERBOSE) KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
	}

	public synchronized void cancel() {
		canceled = true;
		started = false;
		// Dropping both containers makes every later pushController and setController call do
		// nothing, even apart from the canceled flag.
		mainManager = null;
		secondaryManager = null;
		onCanceled();
	}

	protected void cancelRequests() {
		if (requestTags != null) {
			// Locks this object, as addRequestTag does, so no tag is added while the list is read.
			synchronized (this) {
				for (final int tag : requestTags) {
					HttpClient.cancelRequest(tag);
					if (VERBOSE && KTLog.isLogOn()) {
						KTLog.v(getClass().getSimpleName(),
								"KTNet-CancelFromRouter(tag=" + tag
										+ ",thread="
										+ Thread.currentThread().getName()
										+ ")");
					}
				}
			}
		}
	}

	public boolean isPaused() {
		return paused;
	}

	protected void onPause() {
		if (VERBOSE)
			KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
		cancelRequests();
	}

	public void pause() {
		paused = true;
		onPause();
	}

	public synchronized void pushController(final ViewController controller,
			final Animation inAnim, final Animation outAnim) {
		pushController(controller, inAnim, outAnim, CONTROLLER_MANAGER_MAIN);
	}

	public synchronized void pushController(final ViewController controller,
			final Animation inAnim, final Animation outAnim, final int whichManager) {
		if (!canceled && !paused && mainManager != null) {
			// Any value other than CONTROLLER_MANAGER_MAIN picks secondaryManager, which is null
			// when the one-container constructor was used. Callers therefore pass SECONDARY only
			// after supplying a second container.
			final ControllerContainer manager = (whichManager == CONTROLLER_MANAGER_MAIN) ? mainManager
					: secondaryManager;
			manager.push(AppContext.getContext(), controller, inAnim, outAnim);
			// Clearing started lets a later startRoute run onStart again after a screen change.
			started = false;
		}
	}

	public void resume() {
		// Clears only the pause; a canceled route stays inert.
		paused = false;
		onResume();
	}

	public synchronized void setController(ViewController controller,
			Animation in, Animation out) {
		setController(controller, in, out, CONTROLLER_MANAGER_MAIN);
	}

	public synchronized void setController(ViewController controller,
			Animation in, Animation out, int whichManager) {
		if (!canceled && !paused && mainManager != null) {
			ControllerContainer manager = (whichManager == CONTROLLER_MANAGER_MAIN) ? mainManager
					: secondaryManager;
			manager.setController(AppContext.getContext(), controller, in, out);
			started = false;
		}
	}

	public synchronized void startRoute() {
		// Neither a canceled nor a paused route starts.
		if (!started && !canceled && !paused) {
			started = true;
			onStart();
			if (VERBOSE)
				KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");
		}
	}
}
