/*
 * Caps an EditText at max characters with a LengthFilter and keeps a counter showing the current
 * length over max. attach wires everything up; the counter updates only after it has run.
 */
package com.elmetia.text;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.controller.BaseController;

/**
 * Caps a text field at a number of characters and shows "typed/max" in a counter view.
 */
public class TextLimitHelper implements TextWatcher {

	private EditText editText;

	private TextView counter;

	private int max;

	public TextLimitHelper(Context context) {
	}

	public void attach(BaseController controller, EditText editText, TextView counter, int max) {
		this.editText = editText;
		this.counter = counter;
		this.max = max;
		// This replaces any filters the field already had.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
		editText.addTextChangedListener(this);
		// Run once so the counter starts right, e.g. "0/140" for an empty field with max 140.
		afterTextChanged(editText.getText());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (counter != null) {
			counter.setText(editText.length() + "/" + max);
		}
	}
}
