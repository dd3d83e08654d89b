package com.elmetia.listitem;

import android.view.View;

import com.elmetia.chatview.FriendItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.user.UserModel;

/**
 * A user in a user's friend list; a tap anywhere on the row asks for the user's profile (action
 * 1, with the UserModel).
 */
public class UserItem extends FriendItem {

	public UserItem(ActionListener listener, UserModel user) {
		super(listener, user);
	}

	@Override
	public void onClick(View v) {
		// Replaces FriendItem's handling of taps: whatever view was tapped sends action 1 with the
		// row's data.
		fireAction(1, data);
	}
}
