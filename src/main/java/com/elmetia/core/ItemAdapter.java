package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import java.util.ArrayList;

/**
 * Adapter over a list of ListItems; each item draws its own cell. The list given to the
 * constructor or to setItems is kept, so callers may change it and then call refresh().
 */
public class ItemAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<ListItem> items;

	public ItemAdapter(Context context, AdapterView<?> adapterView, ArrayList<ListItem> items) {
		this.context = context;
		setItems(items);
	}

	/**
	 * The ItemAdapter set on the view, also behind list header views, or null.
	 */
	public static ItemAdapter from(AdapterView<?> adapterView) {
		if (adapterView == null) {
			return null;
		}
		Adapter adapter = adapterView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used: each item keeps its own view, so views are not recycled between
		// positions.
		return items.get(position).getView(context, parent);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<ListItem> items) {
		// Null gives an empty list. The list passed in is used as it is, not copied.
		this.items = items != null ? items : new ArrayList<ListItem>();
		for (ListItem item : this.items) {
			item.attachAdapter(this);
		}
		notifyDataSetChanged();
	}

	public void addItem(ListItem item) {
		item.attachAdapter(this);
		items.add(item);
		notifyDataSetChanged();
	}

	public void addItems(ArrayList<ListItem> list) {
		insertItems(list, items.size());
	}

	public void insertItems(ArrayList<ListItem> list, int index) {
		if (list != null) {
			for (ListItem item : list) {
				item.attachAdapter(this);
			}
			// index must lie between 0 and the size, or addAll throws.
			items.addAll(index, list);
		}
		notifyDataSetChanged();
	}

	public void removeItem(ListItem item) {
		// No redraw when the item was not in the list. The removed item is not released.
		if (items.remove(item)) {
			notifyDataSetChanged();
		}
	}

	public void removeAt(int index) {
		if (index >= 0 && index < items.size()) {
			removeItem(items.get(index));
		}
	}

	public void removeItemById(String id) {
		// An unknown id gives -1, which removeAt ignores.
		removeAt(indexOfId(id));
	}

	public void clearItems() {
		// The items are dropped without release and keep their link to this adapter.
		items.clear();
		notifyDataSetChanged();
	}

	public int indexOfId(String id) {
		for (int i = 0; i < items.size(); i++) {
			if (id != null && id.equals(items.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	public ListItem findItemById(String id) {
		int index = indexOfId(id);
		return index < 0 ? null : items.get(index);
	}

	/**
	 * Redraws the cell with the given key, when it is in the list.
	 */
	public void invalidateItem(Object key) {
		for (ListItem item : items) {
			// Matches by identity or equals; every match is redrawn, not only the first.
			if (item.getKey() == key || (key != null && key.equals(item.getKey()))) {
				item.refresh();
			}
		}
	}

	/**
	 * Lets go of every cell; called when the list's page is destroyed.
	 */
	public void release() {
		for (ListItem item : items) {
			item.release();
		}
		// A new list, so the list the caller handed in keeps its released items.
		items = new ArrayList<ListItem>();
		notifyDataSetChanged();
	}
}
