package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.AddressBookUser;

/**
 * A person of the phone's address book. One the server matched to an account (payloadType 1)
 * offers a friend request (action 1), shown as sent once requestSent is set; anyone else offers an
 * SMS invitation (action 0). Both hand on the AddressBookUser.
 */
public class AddressBookItem extends UserRow {

	/** Shows the phone number under the name. */
	private boolean showNumber;

	public AddressBookItem(ActionListener listener, AddressBookUser user, boolean showNumber) {
		super(listener, user);
		this.showNumber = showNumber;
	}

	@Override
	protected void updateView(View view) {
		AddressBookUser user = (AddressBookUser) data;
		// Only a matched account has account data, so the others get no avatar URL.
		boolean member = user.payloadType == 1;
		showUser(view, user.name, member ? user.account.headUrl : null);
		showInfo(view, showNumber ? user.phoneNumber : null);
		// Invite for non-members; for members, Sent once requestSent is set, otherwise Add.
		int label = !member ? StringIds.friendsRowInvite : user.requestSent ? StringIds.friendsRowSent : StringIds.friendsRowAdd;
		showButton(view, ResourceIds.friendsRowButton, label, !user.requestSent);
	}

	@Override
	public void onClick(View v) {
		// Only the button fires; a tap elsewhere on the row does nothing.
		if (v.getId() == ResourceIds.friendsRowButton) {
			// Same test as updateView, so the action matches the label shown.
			fireAction(((AddressBookUser) data).payloadType == 1 ? 1 : 0, data);
		}
	}
}
