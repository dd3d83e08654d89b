package com.elmetia.widget.popup;

import android.graphics.drawable.Drawable;
import android.view.Menu;

import com.elmetia.res.ids.LayoutIds;

/**
 * What a ListPopup shows: its layout and view ids (0 takes the default ids), a title, a cancel
 * button, the menu items and the item rows' look.
 */
public class PopupMenuConfig {

	/**
	 * How each item row looks: its layout and an icon for rows whose item has none.
	 */
	public static class ItemStyle {
		public int layoutRes = LayoutIds.popupMenuItem;
		public Drawable iconDrawable;
	}

	/**
	 * Used unless the caller sets another layout.
	 */
	public int layoutId = LayoutIds.popupMenuBackground;
	public boolean outsideTouchable = true;
	/**
	 * Each view id here is 0 until set, and 0 takes the default id.
	 */
	public int titleViewId;
	public String title;
	public int cancelButtonId;
	public String cancelText;
	public int listViewId;
	public Menu items;
	/**
	 * Items per row; a single column unless set.
	 */
	public int numColumns = 1;
	/** Index of the item shown selected. */
	public int selection;
	/** Whether the selected item is marked as checked. */
	public boolean checkable;
	/**
	 * A fresh style per config, so changing one config's style leaves the others alone.
	 */
	public ItemStyle itemStyle = new ItemStyle();
}
