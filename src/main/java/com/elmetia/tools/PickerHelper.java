package com.elmetia.tools;

import android.app.Activity;
import android.view.View;

import com.elmetia.core.panel.PageUtils;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Config;

/**
 * The topic category menu over a view, listing the categories of the server's base info.
 */
public class PickerHelper {

	public interface Callback {
		void onPicked(int categoryId, String categoryName);
	}

	/**
	 * withTitle shows the menu's title; markSelected checks the category selectedId.
	 */
	public static void show(Activity activity, View anchor, boolean withTitle, boolean markSelected, int selectedId,
			final Callback callback) {
		int checked = -1;
		for (int i = 0; markSelected && i < Config.categories.size(); i++) {
			if (Config.categories.get(i).id == selectedId) {
				checked = i;
			}
		}
		String title = withTitle ? activity.getString(StringIds.chooseCategoryTitle) : null;
		PageUtils.showPopupMenu(activity, title, Config.categories, checked, anchor, new PageUtils.MenuCallback() {
			@Override
			public String getItemTitle(Object item) {
				return ((Config.Category) item).name;
			}

			@Override
			public void onItemSelected(int index, Object item) {
				Config.Category category = (Config.Category) item;
				callback.onPicked(category.id, category.name);
			}

			@Override
			public void onDismissed() {
			}
		});
	}
}
