/*
 * Builds a focusable popup from a PopupMenuConfig layout, fills an optional title and cancel
 * button, and binds a PopupAdapter to a ListView or GridView. The listener gets one callback per
 * close. select detaches the dismiss listener before dismissing and reports either a chosen item
 * or a cancel. Back, menu or search keys and other dismissals reach onDismissed through the
 * dismiss listener.
 */
package com.elmetia.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kryptanium.ui.res.values.Dimens;
import com.kryptanium.ui.res.values.Ids;
import com.elmetia.widget.TouchListener;

public class ListPopup extends PopupWindow {

	private ItemClickListener listener;

	/**
	 * Returns null for a null config; otherwise inflates config.layoutId without a parent and
	 * builds the popup.
	 */
	public static final ListPopup create(Context context, PopupMenuConfig config, int width, int height, ItemClickListener listener) {
		if (config == null) {
			return null;
		}

		View view = LayoutInflater.from(context).inflate(config.layoutId, null);

		return new ListPopup(context, view, config, width, height, listener);
	}

	private ListPopup(Context context, View view, PopupMenuConfig config, int width, int height, ItemClickListener listener) {
		super(view, width, height, true);
		this.listener = listener;
		
		setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        setOutsideTouchable(config.outsideTouchable);
		

		// A zero id falls back to the default title view; the title is set only when text is given
		// and the resulting id is nonzero.
		int titleId = config.titleViewId;
		if (titleId == 0) {
			titleId = Ids.popupTitle;
		}

		if (config.title != null && titleId != 0) {
			TextView titleView = (TextView) view.findViewById(titleId);
			titleView.setText(config.title);
		}

		int btnId =config.cancelButtonId;
		if (btnId == 0) {
			btnId = Ids.popupCancel;
		}

		if (config.cancelText != null && btnId != 0) {
			TextView btn = (TextView) view.findViewById(btnId);
			btn.setText(config.cancelText);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					select(null, true);
				}
			});
			btn.setOnTouchListener(new TouchListener());
		}

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				if (ListPopup.this.listener != null) {
					ListPopup.this.listener.onDismissed(ListPopup.this);
				}
			}
		});

		final PopupAdapter adapter = new PopupAdapter(context, config, this);

		int listViewId = config.listViewId;
		if (listViewId == 0) {
			listViewId = Ids.popupList;
		}

		AbsListView list = (AbsListView) view.findViewById(listViewId);
		// Caps the list height: with 48 px items and a 400 px maximum, 5 items (240) wrap their
		// content while 10 items (480) get exactly 400. An empty item list keeps the layout's own
		// height.
		if (config.items.size() != 0) {
			ViewGroup.LayoutParams layoutparams = list.getLayoutParams();
			int itemheight = context.getResources().getDimensionPixelSize(Dimens.popupItemHeight);
			int size = config.items.size();
			int maxheight = context.getResources().getDimensionPixelSize(Dimens.popupMaxHeight);
			if (itemheight * size < maxheight) {
				layoutparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				list.setLayoutParams(layoutparams);
			} else {
				layoutparams.height = maxheight;
				list.setLayoutParams(layoutparams);
			}
		}

		if (list instanceof ListView) {
			((ListView) list).setAdapter(adapter);
		} else if (list instanceof GridView) {
			((GridView) list).setAdapter(adapter);
		}

		list.setFocusable(true);
		if (list instanceof GridView) {
			((GridView) list).setNumColumns(config.numColumns);
		}
		list.setSelection(config.selection);

		// Each listed key-down dismisses, which reaches onDismissed through the dismiss listener;
		// returning false leaves the event unconsumed.
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					dismiss();
				}
					break;

				case KeyEvent.KEYCODE_MENU: {
					dismiss();
				}
					break;

				case KeyEvent.KEYCODE_SEARCH: {
					dismiss();
				}
					break;

				default:
					break;
				}

				return false;
			}
		});
	}

	/**
	 * Clearing the dismiss listener first keeps dismiss() from also firing onDismissed, so a
	 * cancel reports onDismissed once and a choice reports only onItemSelected.
	 */
	void select(MenuItem item, boolean isCancel) {
		setOnDismissListener(null);
		dismiss();
		if (listener != null) {
			if (isCancel) {
				listener.onDismissed(this);
			} else {
				listener.onItemSelected(this, item);
			}
		}
	}

	public interface ItemClickListener {

		public void onItemSelected(ListPopup pup, MenuItem item);

		public void onDismissed(ListPopup pup);
	}
}
