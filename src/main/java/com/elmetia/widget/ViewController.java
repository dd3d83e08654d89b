package com.elmetia.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * One page shown by a ControllerContainer. The container builds its view once (createRootView,
 * then onViewCreated) and drives its lifecycle: resume while on top, pause when covered, destroy
 * when removed. Containers added with addManager follow the page's lifecycle.
 */
public abstract class ViewController {

	/**
	 * Used only to pause containers added in addManager.
	 */
	private Context context;

	private View view;

	private ControllerContainer manager;

	private ArrayList<ControllerContainer> childManagers;

	/** A page counts as paused until its container first resumes it. */
	private boolean paused = true;

	private boolean destroyed;

	public ViewController(Context context) {
		this.context = context;
	}

	protected abstract View createRootView(Context context);

	/**
	 * Called once the root view exists; getView() already returns it here.
	 */
	protected void onViewCreated(Context context, View view) {
	}

	/**
	 * Builds the root view on first use.
	 */
	View createView(Context context) {
		// The view is stored before onViewCreated, so getView() works there; later calls return
		// that same view.
		if (view == null) {
			view = createRootView(context);
			onViewCreated(context, view);
		}
		return view;
	}

	public View getView() {
		return view;
	}

	public ControllerContainer getManager() {
		return manager;
	}

	void setManager(ControllerContainer manager) {
		this.manager = manager;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Registers a nested container that is resumed, paused and closed with this page.
	 */
	public void addManager(ControllerContainer container) {
		if (childManagers == null) {
			childManagers = new ArrayList<ControllerContainer>();
		}
		childManagers.add(container);
		// A container added to a resumed page keeps its own state until the page's next onResume
		// or onPause.
		if (paused) {
			container.pause(context);
		}
	}

	public void onBackPressed(Context context) {
	}

	/**
	 * Overrides must call super, or paused goes stale and nested containers are no longer resumed,
	 * paused or closed.
	 */
	public void onResume(Context context) {
		paused = false;
		if (childManagers != null) {
			for (ControllerContainer c : childManagers) {
				c.resume(context);
			}
		}
	}

	public void onPause(Context context) {
		paused = true;
		if (childManagers != null) {
			for (ControllerContainer c : childManagers) {
				c.pause(context);
			}
		}
	}

	public void onDestroy(Context context) {
		destroyed = true;
		if (childManagers != null) {
			for (ControllerContainer c : childManagers) {
				c.close(context);
			}
			// Closed containers are dropped, so later lifecycle calls reach none of them; an
			// addManager after this starts a new list.
			childManagers = null;
		}
	}
}
