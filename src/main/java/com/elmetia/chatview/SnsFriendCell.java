package com.elmetia.chatview;

import android.view.View;

import com.kryptanium.plugin.sns.KTSNSUser;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.UserModel;

/**
 * A friend from an SNS service who also plays here, with their name there. The button sends a
 * friend request (action 1) and shows "sent" after state 1; the avatar asks for the profile
 * (action 2). Both hand on the UserModel.
 */
public class SnsFriendCell extends UserRow {

	private KTSNSUser snsUser;

	private boolean sent;

	public SnsFriendCell(ActionListener listener, UserModel user, KTSNSUser snsUser) {
		super(listener, user);
		this.snsUser = snsUser;
	}

	@Override
	protected void updateView(View view) {
		UserModel user = (UserModel) data;
		showUser(view, user.nickname, user.headUrl);
		// The second line shows the name on the SNS service.
		showInfo(view, snsUser.getNickname());
		showButton(view, ResourceIds.friendsRowButton, sent ? StringIds.friendsRowSent : StringIds.friendsRowAdd, !sent);
	}

	@Override
	public void update(int code, int arg, Object data) {
		// State 1 marks the request as sent; nothing resets it.
		if (code == 1) {
			sent = true;
		}
		super.update(code, arg, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.friendsRowButton) {
			fireAction(1, data);
		} else if (id == ResourceIds.friendsRowAvatar) {
			fireAction(2, data);
		}
	}
}
