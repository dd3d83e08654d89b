package com.elmetia.validation;

import java.util.ArrayList;

/**
 * A condition outside the input fields (e.g. a running countdown) that a ButtonBinder also
 * waits for. refresh() makes the bound buttons check it again.
 */
public abstract class Gate {

	/**
	 * A check of a field's text.
	 */
	public interface Rule {
		/**
		 * Gets the formatted text. Returning false keeps the bound buttons disabled.
		 */
		boolean accept(String text);
	}

	private ArrayList<ButtonBinder> binders = new ArrayList<ButtonBinder>();

	public abstract boolean isSatisfied();

	/**
	 * Call this whenever isSatisfied may have changed; the bound buttons never poll it.
	 */
	public void refresh() {
		for (ButtonBinder binder : binders) {
			binder.refresh();
		}
	}

	void addBinder(ButtonBinder binder) {
		// No duplicate check: a binder added twice refreshes twice.
		binders.add(binder);
	}

	void removeBinder(ButtonBinder binder) {
		binders.remove(binder);
	}
}
