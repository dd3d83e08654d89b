package com.elmetia.core.panel;

import com.elmetia.core.ListItem;

/**
 * Receives the actions of list cells (a tap on a button, a selection, ...); the meaning of the
 * action code and of the data is the cell's.
 */
public interface ActionListener {

	/**
	 * Action codes are per cell: the same number can mean different actions in different cells.
	 */
	void onAction(ListItem item, int action, Object data);
}
