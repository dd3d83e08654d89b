package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.user.UserModel;

/**
 * A most-liked member in the top grid, named with their place (index 0 is first). A tap asks for
 * the member's profile (action 0, with the UserModel).
 */
public class LikedItem extends UserRow {

	private int index;

	public LikedItem(ActionListener listener, UserModel user, int index) {
		super(listener, user);
		this.index = index;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.friendsUserCell;
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		// index is zero-based, so index 0 shows "1. " before the nickname.
		showUser(view, (index + 1) + ". " + user.nickname, user.headUrl);
	}

	@Override
	public void onClick(View v) {
		// Action 0 here, where LikedGridItem fires 1 for the same profile request.
		fireAction(0, data);
	}
}
