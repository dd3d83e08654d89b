package com.elmetia.widget.popup;

import android.content.Context;

/**
 * One entry to add to a PopupMenuAdapter: a title and the index reported back as its item id.
 */
public class PopupMenuItem {

	String title;

	/**
	 * Stays 0 until setIndex is called, so items left unset all report id 0.
	 */
	int index;

	public PopupMenuItem(Context context) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
