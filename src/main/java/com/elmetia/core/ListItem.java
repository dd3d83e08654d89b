package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.panel.ActionListener;

/**
 * One cell of an ItemAdapter: holds its data, builds its view once and keeps it, and reports taps
 * to its ActionListener. Subclasses build the view in createView and fill it in updateView.
 */
public abstract class ListItem {

	protected ActionListener listener;

	protected Object data;

	private ItemAdapter adapter;

	private View view;

	public ListItem(Object data) {
		this(null, data);
	}

	public ListItem(ActionListener listener, Object data) {
		this.listener = listener;
		this.data = data;
	}

	/**
	 * Builds the cell's view; called once, the view is then kept.
	 */
	protected abstract View createView(Context context, ViewGroup parent);

	/**
	 * Shows the current data and state in the view; called each time the cell is drawn.
	 */
	protected void updateView(View view) {
	}

	public View getView(Context context, ViewGroup parent) {
		if (view == null) {
			// Built on the first draw and reused after, so createView runs once per item until
			// release.
			view = createView(context, parent);
		}
		updateView(view);
		return view;
	}

	/**
	 * The cell's view, or null while it has not been drawn.
	 */
	public View getView() {
		return view;
	}

	public Object getData() {
		return data;
	}

	/**
	 * The id the adapter finds this cell by: the data's id when it has one.
	 */
	public String getId() {
		return data instanceof Identifiable ? ((Identifiable) data).getId() : null;
	}

	/**
	 * The key that ItemAdapter.invalidateItem redraws this cell by.
	 */
	public Object getKey() {
		// By default the item itself, so invalidateItem finds it only when given this item;
		// override it to key the item by its data.
		return this;
	}

	public ItemAdapter getContainer() {
		return adapter;
	}

	public void attachAdapter(ItemAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Changes the cell's state (the code and its argument are the cell's) and redraws it.
	 */
	public void update(int code, int arg, Object data) {
		// The base ignores the code and arguments and only redraws.
		refresh();
	}

	/**
	 * Redraws the view, if the cell has one.
	 */
	public void refresh() {
		if (view != null) {
			updateView(view);
		}
	}

	/**
	 * Hands an action of this cell to its listener.
	 */
	protected void fireAction(int action, Object data) {
		if (listener != null) {
			listener.onAction(this, action, data);
		}
	}

	/**
	 * Lets go of the view and the listener when the list is destroyed.
	 */
	public void release() {
		// After release, getView(context, parent) builds a fresh view, and fireAction does nothing
		// because the listener is gone.
		view = null;
		listener = null;
		adapter = null;
	}
}
