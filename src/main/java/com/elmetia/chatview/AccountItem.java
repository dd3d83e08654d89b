package com.elmetia.chatview;

import android.view.View;
import android.widget.CheckBox;

import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.LoginUserModel;

/**
 * A saved account in the saved-accounts list, with a check box; one account is selected at a
 * time. A tap selects the account (action 0) or, when it was selected, clears it (action 1); both
 * hand on the account.
 */
public class AccountItem extends UserRow {

	private boolean selected;

	public AccountItem(ActionListener listener, LoginUserModel account, boolean selected) {
		super(listener, account);
		this.selected = selected;
	}

	@Override
	protected void updateView(View view) {
		LoginUserModel account = (LoginUserModel) data;
		showUser(view, account.user.nickname, account.user.avatarUrl);
		CheckBox check = (CheckBox) view.findViewById(ResourceIds.friendsRowCheck);
		check.setVisibility(View.VISIBLE);
		check.setChecked(selected);
	}

	@Override
	public void onClick(View v) {
		// Flipped first so the other rows are cleared only when this one becomes selected.
		selected = !selected;
		if (selected && getContainer() != null) {
			// Clearing another row only sets its field and redraws it; it fires no action for that
			// row.
			for (int i = 0; i < getContainer().getCount(); i++) {
				ListItem item = (ListItem) getContainer().getItem(i);
				if (item != this && item instanceof AccountItem) {
					((AccountItem) item).selected = false;
					item.refresh();
				}
			}
		}
		refresh();
		// This row is redrawn before the action fires: 0 after selecting, 1 after clearing.
		fireAction(selected ? 0 : 1, data);
	}
}
