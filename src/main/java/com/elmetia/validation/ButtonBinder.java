package com.elmetia.validation;

import android.view.View;

import java.util.ArrayList;

/**
 * Keeps a button enabled only while all its fields are valid and all its gates are open.
 */
public class ButtonBinder {

	private View button;

	private ArrayList<InputValidator> validators = new ArrayList<InputValidator>();

	private ArrayList<Gate> gates = new ArrayList<Gate>();

	public ButtonBinder(View button) {
		this.button = button;
	}

	public void addValidator(InputValidator validator) {
		validators.add(validator);
		// Linked both ways, so a text change in the field reaches this binder's refresh.
		validator.addBinder(this);
	}

	public void bindGate(Gate gate) {
		gates.add(gate);
		gate.addBinder(this);
	}

	/**
	 * Checks the fields and gates and enables or disables the button.
	 */
	public void refresh() {
		// After release there is no button, so late calls do nothing.
		if (button == null) {
			return;
		}
		// With no validators and no gates the button is enabled.
		boolean enabled = true;
		// Every validator and gate is asked on each refresh; none is skipped.
		for (InputValidator validator : validators) {
			enabled &= validator.isValid();
		}
		for (Gate gate : gates) {
			enabled &= gate.isSatisfied();
		}
		button.setEnabled(enabled);
	}

	/**
	 * Stops following the fields and gates.
	 */
	public void release() {
		// A validator drops its text listener only once no binder is left on it.
		for (InputValidator validator : validators) {
			validator.release(this);
		}
		for (Gate gate : gates) {
			gate.removeBinder(this);
		}
		validators.clear();
		gates.clear();
		button = null;
	}
}
