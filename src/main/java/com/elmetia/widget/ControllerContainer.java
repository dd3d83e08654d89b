package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.elmetia.core.panel.PageUtils;

import java.util.ArrayList;

/**
 * A stack of pages inside its own root view. Only the top page is visible and resumed; pages
 * below it stay built but hidden and paused. close() destroys every page and then calls
 * onDismiss.
 */
public class ControllerContainer {

	private FrameLayout rootView;

	private ArrayList<ViewController> controllers = new ArrayList<ViewController>();

	/**
	 * While the container is paused, a page that is pushed or uncovered stays paused until
	 * resume().
	 */
	private boolean paused;

	public ControllerContainer(Context context) {
		rootView = new FrameLayout(context);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getView() {
		return rootView;
	}

	public ViewController getTopController() {
		// Null when the stack is empty.
		return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
	}

	public int getControllerCount() {
		return controllers.size();
	}

	/**
	 * Puts the page on top; the page below is paused and hidden.
	 */
	public void push(Context context, ViewController controller, Animation in, Animation out) {
		ViewController top = getTopController();
		if (top != null) {
			// The covered page is hidden, not removed: it keeps its view in rootView and its place
			// in the list.
			pausePage(context, top);
			top.getView().setVisibility(View.GONE);
			if (out != null) {
				top.getView().startAnimation(out);
			}
		}
		// Listed and given its manager before createView, so createRootView and onViewCreated can
		// already use getManager().
		controllers.add(controller);
		controller.setManager(this);
		View view = controller.createView(context);
		rootView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (in != null) {
			view.startAnimation(in);
		}
		if (!paused) {
			resumePage(context, controller);
		}
	}

	/**
	 * Replaces the whole stack with one root page.
	 */
	public void setController(Context context, ViewController controller, Animation in, Animation out) {
		// The stack is empty before push, so push finds no top to pause and the out animation is
		// never used.
		destroyAll(context);
		push(context, controller, in, out);
	}

	/**
	 * Destroys the top page and shows the one below it.
	 */
	public void pop(Context context, Animation in, Animation out) {
		ViewController top = getTopController();
		if (top == null) {
			return;
		}
		// Removed before it is destroyed, so showTop finds the page below as the new top.
		controllers.remove(top);
		destroyPage(context, top);
		showTop(context, in);
	}

	/**
	 * Hands the back key to the top page, which closes itself by default.
	 */
	public void back(Context context) {
		ViewController top = getTopController();
		if (top != null) {
			top.onBackPressed(context);
		}
	}

	/**
	 * Removes a page from anywhere in the stack.
	 */
	public void remove(Context context, ViewController controller) {
		if (controller == getTopController()) {
			// The top page goes through pop so that the page below is shown and resumed.
			pop(context, null, null);
		} else if (controllers.remove(controller)) {
			// A page below the top is already paused and hidden, so it is only destroyed.
			destroyPage(context, controller);
		}
	}

	/**
	 * Pops every page above the given one.
	 */
	public void backTo(Context context, ViewController controller) {
		// A page not in the stack leaves it unchanged; the loop below would otherwise never reach
		// it.
		if (!controllers.contains(controller)) {
			return;
		}
		// Pages above the target are destroyed newest first, without animation.
		while (getTopController() != controller) {
			ViewController top = getTopController();
			controllers.remove(top);
			destroyPage(context, top);
		}
		showTop(context, null);
	}

	/**
	 * Destroys every page, then calls onDismiss.
	 */
	public void close(Context context) {
		destroyAll(context);
		// onDismiss runs with the stack already empty, so getControllerCount() is 0 there.
		onDismiss(context);
	}

	/**
	 * Called when the container has been closed.
	 */
	public void onDismiss(Context context) {
	}

	/**
	 * Pushes the login page, for a user whose session has ended.
	 */
	public void showLogin(Context context, Animation in, Animation out) {
		// The login page goes on top of the current pages rather than replacing them.
		push(context, PageUtils.createLoginController(null), in, out);
	}

	/**
	 * Driven by the ViewController that registered this container with addManager.
	 */
	void resume(Context context) {
		paused = false;
		ViewController top = getTopController();
		if (top != null) {
			resumePage(context, top);
		}
	}

	void pause(Context context) {
		paused = true;
		ViewController top = getTopController();
		if (top != null) {
			pausePage(context, top);
		}
	}

	private void showTop(Context context, Animation in) {
		ViewController top = getTopController();
		if (top != null) {
			top.getView().setVisibility(View.VISIBLE);
			if (in != null) {
				top.getView().startAnimation(in);
			}
			if (!paused) {
				resumePage(context, top);
			}
		}
	}

	private void destroyAll(Context context) {
		// The list is copied and cleared first, so it is already empty while pages are destroyed,
		// newest first.
		ArrayList<ViewController> old = new ArrayList<ViewController>(controllers);
		controllers.clear();
		for (int i = old.size() - 1; i >= 0; i--) {
			destroyPage(context, old.get(i));
		}
	}

	private void destroyPage(Context context, ViewController controller) {
		// A page is always paused before onDestroy, so a page on top still gets onPause.
		pausePage(context, controller);
		controller.onDestroy(context);
		rootView.removeView(controller.getView());
	}

	/**
	 * Both helpers check the page's own flag, so onResume and onPause never run twice in a row.
	 */
	private static void resumePage(Context context, ViewController controller) {
		if (controller.isPaused()) {
			controller.onResume(context);
		}
	}

	private static void pausePage(Context context, ViewController controller) {
		if (!controller.isPaused()) {
			controller.onPause(context);
		}
	}
}
