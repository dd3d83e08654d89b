package com.elmetia.tools;

import android.app.Activity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.panel.PageUtils;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.popup.ListPopup;
import com.elmetia.widget.popup.PopupMenuAdapter;
import com.elmetia.widget.popup.PopupMenuConfig;

/**
 * Shows a menu as a ListPopup in the middle of a page, with a cancel button.
 */
public class PopupMenuUtils {

	public static void showMenu(Activity activity, View anchor, Menu menu, ListPopup.ItemClickListener listener) {
		PopupMenuConfig config = new PopupMenuConfig();
		// The popup lists every item of the menu.
		config.items = menu;
		config.cancelText = activity.getString(StringIds.cancel);
		// Four fifths of the popup width: 500 gives 400.
		ListPopup popup = ListPopup.create(activity, config, PageUtils.getPopupWidth() * 4 / 5,
				ViewGroup.LayoutParams.WRAP_CONTENT, listener);
		// Centred in the anchor's window, whatever the anchor's position.
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows the items of a menu resource.
	 */
	public static void showMenuRes(Activity activity, View anchor, int menuRes, ListPopup.ItemClickListener listener) {
		// PopupMenuAdapter serves as the Menu the inflater fills.
		Menu menu = new PopupMenuAdapter(activity);
		activity.getMenuInflater().inflate(menuRes, menu);
		showMenu(activity, anchor, menu, listener);
	}
}
