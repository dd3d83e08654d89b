package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.UserModel;

/**
 * A user who liked a user's posts. On one's own profile, a like newer than the last look at the
 * list is marked new. A tap asks for the user's profile (action 1, with the UserModel).
 */
public class UserLikeItem extends UserRow {

	private final boolean isNew;

	public UserLikeItem(UserModel user, ActionListener listener, long lastQueryTime, boolean isMyProfile) {
		super(listener, user);
		// Fixed when the item is built, so the mark stays until the item is rebuilt. A like at
		// exactly lastQueryTime counts as seen.
		isNew = isMyProfile && user.lastLikeTime > lastQueryTime;
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		showUser(view, user.nickname, user.headUrl);
		// A null text hides the second line.
		showInfo(view, isNew ? view.getContext().getString(StringIds.userLikeNew) : null);
	}

	@Override
	public void onClick(View v) {
		fireAction(1, data);
	}
}
