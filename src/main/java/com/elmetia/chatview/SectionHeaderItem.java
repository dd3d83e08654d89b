package com.elmetia.chatview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.res.ids.LayoutIds;

/**
 * A section title between the rows of a list; it does nothing when tapped.
 */
public class SectionHeaderItem extends ListItem {

	public SectionHeaderItem(String title) {
		super(title);
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		// The context must be an Activity, and the layout's root must be a TextView.
		TextView view = (TextView) ((Activity) context).getLayoutInflater().inflate(LayoutIds.friendsSectionHeader, parent, false);
		// The title is set only when the view is created; this class does not override updateView.
		view.setText((String) data);
		return view;
	}
}
