package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.UserModel;

/**
 * A friend in a friend list. A tap on the avatar asks for the friend's profile (action 1); a tap
 * on the rest of the row picks the friend (action 2). Both hand on the friend's UserModel.
 */
public class FriendItem extends UserRow {

	public FriendItem(ActionListener listener, UserModel user) {
		super(listener, user);
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		showUser(view, user.nickname, user.headUrl);
	}

	@Override
	public void onClick(View v) {
		// Every click other than one on the avatar picks the friend.
		fireAction(v.getId() == ResourceIds.friendsRowAvatar ? 1 : 2, data);
	}
}
