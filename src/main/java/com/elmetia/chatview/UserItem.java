package com.elmetia.chatview;

import android.view.View;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.UserModel;

/**
 * A user: in the blocked chat users a row whose button unblocks (action 1) and whose other taps
 * open the profile (action 2), both handing on the target; on the hot page a cell of an active
 * user.
 */
public class UserItem extends UserRow {

	public UserItem(ActionListener listener, KTChatTarget target) {
		super(listener, target);
	}

	public UserItem(UserModel user) {
		super(null, user);
	}

	@Override
	protected int getLayoutId() {
		// Chat targets get the row layout with the unblock button; any other data, a UserModel,
		// gets the hot page's cell layout.
		return data instanceof KTChatTarget ? super.getLayoutId() : LayoutIds.friendsUserCell;
	}

	@Override
	protected void updateView(View view) {
		if (data instanceof KTChatTarget) {
			KTChatTarget target = (KTChatTarget) data;
			showUser(view, target.displayName(), target.avatar());
			// Only the chat-target branch shows the button, so only the row layout needs one.
			showButton(view, ResourceIds.friendsRowButton, StringIds.unblockUserTitle, true);
		} else {
			UserModel user = (UserModel) data;
			showUser(view, user.nickname, user.headUrl);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on the avatar and on the row both land here; only the row button gives action 1.
		fireAction(v.getId() == ResourceIds.friendsRowButton ? 1 : 2, data);
	}
}
