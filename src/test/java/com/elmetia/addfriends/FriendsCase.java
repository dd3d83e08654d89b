package com.elmetia.addfriends;

import android.view.View;
import android.widget.AdapterView;

import com.elmetia.SdkTestCase;

/**
 * What the friends tests share: the panel's friends tab, the pages' delayed messages and the rows
 * of a list.
 */
public abstract class FriendsCase extends SdkTestCase {

	/** Opens the panel as the game does and taps its friends tab. */
	protected void openFriendsTab() throws Exception {
		openTab(1002);
		later();
	}

	/** A second later: the pages' delayed messages have run, then the requests they start. */
	protected static void later() throws Exception {
		// 1000 ms, enough for the pages' delayed messages and the requests they start.
		later(1000);
	}

	/** The row of the shown list with the id that shows the text, laid out or not. */
	protected static View row(int listId, String text) {
		AdapterView<?> list = (AdapterView<?>) shown(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build every row, so rows off screen are found
			// too; the first match wins, and null means none.
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, text) != null) {
				return row;
			}
		}
		return null;
	}
}
