/*
 * Drops a single-choice list of the categories in Config.categories below an anchor view, inside a
 * focusable PopupWindow as wide as that anchor. The tapped category's id and name go to the
 * callback after the popup closes.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Config;

import java.util.ArrayList;

/**
 * The topic category menu, dropped down below a view, listing the categories of the server's
 * base info.
 */
public class PickerHelper {

	public interface Callback {
		void onPicked(int categoryId, String categoryName);
	}

	/**
	 * withTitle shows the menu's title above the categories; markSelected checks the category
	 * selectedId.
	 */
	public static void show(Activity activity, View anchor, boolean withTitle, boolean markSelected, int selectedId,
			final Callback callback) {
		ArrayList<String> names = new ArrayList<String>();
		for (Config.Category category : Config.categories) {
			names.add(category.name);
		}
		ListView list = new ListView(activity);
		// The width is taken from the anchor, so the anchor must already be laid out.
		final PopupWindow popup = new PopupWindow(list, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(ColorIds.barBackground)));
		if (withTitle) {
			TextView title = new TextView(activity);
			title.setText(StringIds.chooseCategoryTitle);
			// The title header is not selectable, so tapping it fires no item click.
			list.addHeaderView(title, null, false);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With markSelected false the loop never runs. The checked row is shifted by the header
		// count: with the title shown, category 2 is list row 3.
		for (int i = 0; markSelected && i < Config.categories.size(); i++) {
			if (Config.categories.get(i).id == selectedId) {
				list.setItemChecked(i + list.getHeaderViewsCount(), true);
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				// For a list with headers, ListView passes the wrapped adapter's item id, which
				// ArrayAdapter makes the item's index, so id indexes Config.categories directly
				// whether or not the title is shown.
				Config.Category category = Config.categories.get((int) id);
				callback.onPicked(category.id, category.name);
			}
		});
		popup.showAsDropDown(anchor);
	}
}
