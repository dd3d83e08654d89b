package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.FriendEntry;

/**
 * A received friend request: accept (action 1) and reject (action 2) hand on the FriendEntry; a
 * tap elsewhere asks for the sender's profile (action 3, with the sender's UserModel).
 */
public class FriendRequestCell extends UserRow {

	/**
	 * The entry comes first and the listener second, the reverse of the other rows.
	 */
	public FriendRequestCell(FriendEntry entry, ActionListener listener) {
		super(listener, entry);
	}

	@Override
	protected void updateView(View view) {
		FriendEntry entry = (FriendEntry) data;
		showUser(view, entry.user.nickname, entry.user.headUrl);
		showButton(view, ResourceIds.friendsRowButton, StringIds.friendsRowAccept, true);
		showButton(view, ResourceIds.friendsRowButton2, StringIds.friendsRowReject, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.friendsRowButton) {
			fireAction(1, data);
		} else if (id == ResourceIds.friendsRowButton2) {
			fireAction(2, data);
		} else {
			fireAction(3, ((FriendEntry) data).user);
		}
	}
}
