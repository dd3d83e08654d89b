package com.elmetia.chatview;

import android.view.View;

import com.elmetia.res.ids.LayoutIds;
import com.elmetia.user.UserModel;

/**
 * The avatar of a user who sent a friend request, in the requests banner's gallery.
 */
public class RequestItem extends UserRow {

	public RequestItem(UserModel user) {
		// Has no listener; the banner's gallery handles taps.
		super(null, user);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.friendsUserCell;
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		showUser(view, user.nickname, user.headUrl);
	}

	@Override
	public void onClick(View v) {
	}
}
