package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Checks one text field against its rules each time its text changes and tells the bound
 * buttons. The text is formatted (see setFormat) before the rules see it.
 */
public class InputValidator implements TextWatcher {

	/**
	 * Turns the typed text into the text the rules check.
	 */
	public interface Format {
		String format(String text);
	}

	private TextView field;

	private Format format;

	private ArrayList<Gate.Rule> rules = new ArrayList<Gate.Rule>();

	private ArrayList<ButtonBinder> binders = new ArrayList<ButtonBinder>();

	public InputValidator(TextView field) {
		this.field = field;
		// Listens from construction on; only the release by its last binder removes the listener.
		field.addTextChangedListener(this);
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	/**
	 * Does not refresh; call refresh() afterwards so the buttons follow the new rules.
	 */
	public void addRule(Gate.Rule rule) {
		// A rule already present, by equals, is not added a second time.
		if (!rules.contains(rule)) {
			rules.add(rule);
		}
	}

	/**
	 * Does not refresh; call refresh() afterwards.
	 */
	public void removeRule(Gate.Rule rule) {
		rules.remove(rule);
	}

	public boolean isValid() {
		String text = field.getText().toString();
		// Without a format the raw text is checked.
		if (format != null) {
			text = format.format(text);
		}
		// With no rules, any text, even an empty one, is valid.
		for (Gate.Rule rule : rules) {
			if (!rule.accept(text)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the field again, e.g. after its rules changed.
	 */
	public void refresh() {
		for (ButtonBinder binder : binders) {
			binder.refresh();
		}
	}

	void addBinder(ButtonBinder binder) {
		binders.add(binder);
	}

	void release(ButtonBinder binder) {
		binders.remove(binder);
		// The listener stays while another binder still uses this field.
		if (binders.isEmpty()) {
			field.removeTextChangedListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after the change is applied, so isValid reads the new text.
		refresh();
	}
}
