package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.user.UserModel;

/**
 * A liked member in the members grid. A tap asks for the member's profile (action 1, with the
 * UserModel).
 */
public class LikedGridItem extends UserRow {

	public LikedGridItem(ActionListener listener, UserModel user) {
		super(listener, user);
	}

	@Override
	protected int getLayoutId() {
		// Uses the grid's user cell layout.
		return LayoutIds.friendsUserCell;
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		showUser(view, user.nickname, user.headUrl);
	}

	@Override
	public void onClick(View v) {
		// Any tap, whether on the avatar or not, hands on the UserModel.
		fireAction(1, data);
	}
}
