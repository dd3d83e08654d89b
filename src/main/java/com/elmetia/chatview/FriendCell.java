package com.elmetia.chatview;

import android.view.View;
import android.widget.CheckBox;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.UserModel;

/**
 * A user who can be picked for a friend request. A tap on the row checks or unchecks it (action 0
 * or 1, with this cell); a tap on the avatar asks for the user's profile (action 2, with the
 * UserModel). State 1 marks the user as invited: the cell then shows "sent" and cannot be picked.
 */
public class FriendCell extends UserRow {

	public UserModel user;

	/** Shows the user's city under the name. */
	private boolean showCity;

	private boolean selected;

	private boolean invited;

	public FriendCell(ActionListener listener, UserModel user, boolean showCity) {
		super(listener, user);
		this.user = user;
		this.showCity = showCity;
	}

	@Override
	protected void updateView(View view) {
		showUser(view, user.nickname, user.headUrl);
		showInfo(view, showCity ? user.city : null);
		showButton(view, ResourceIds.friendsRowButton, invited ? StringIds.friendsRowSent : 0, false);
		CheckBox check = (CheckBox) view.findViewById(ResourceIds.friendsRowCheck);
		// Once the user is invited, the check box is hidden and the Sent label shows instead.
		check.setVisibility(invited ? View.GONE : View.VISIBLE);
		check.setChecked(selected);
	}

	@Override
	public void update(int code, int arg, Object data) {
		// State 1 sets invited for good and drops the pick; nothing here ever clears invited.
		if (code == 1) {
			invited = true;
			selected = false;
		}
		super.update(code, arg, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.friendsRowAvatar) {
			fireAction(2, user);
		} else if (!invited) {
			selected = !selected;
			refresh();
			// Hands on the cell itself, unlike action 2, which hands on the UserModel.
			fireAction(selected ? 0 : 1, this);
		}
	}
}
