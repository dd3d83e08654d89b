/*
 * Row count, items and ids all come from config.items. Each row is a TextView, either reused or
 * inflated from the item style's layout. It is filled with the item's title, its icon or the
 * style's default icon, and its selected and enabled state. Clicking a row calls
 * popup.select(item, false).
 */
package com.elmetia.widget.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a ListPopup: one per visible menu item; a tap selects it in the popup.
 */
public class PopupAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private PopupMenuConfig config;

	private ListPopup popup;

	public PopupAdapter(Context context, PopupMenuConfig config, ListPopup popup) {
		this.inflater = LayoutInflater.from(context);
		this.config = config;
		this.popup = popup;
	}

	@Override
	public int getCount() {
		return config.items.size();
	}

	@Override
	public Object getItem(int position) {
		return config.items.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return config.items.getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuItem item = config.items.getItem(position);
		// A reused view is cast as it is, so the style's layout must have a TextView as its root.
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(config.itemStyle.layoutRes, parent, false));
		row.setText(item.getTitle());
		Drawable icon = item.getIcon() != null ? item.getIcon() : config.itemStyle.iconDrawable;
		row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// A row is marked selected only when the config is checkable and its position equals
		// config.selection.
		row.setSelected(config.checkable && position == config.selection);
		row.setEnabled(item.isEnabled());
		// The listener is set again on each bind, so a reused row selects its current item, not an
		// earlier one.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.select(item, false);
			}
		});
		return row;
	}
}
