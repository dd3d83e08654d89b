package com.elmetia.chatview;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.user.NearbyUser;

/**
 * A user near the current user, picked for friend requests the same way as a FriendCell.
 */
public class FriendCandidate extends FriendCell {

	/**
	 * Behaves exactly like FriendCell; only the constructor's user type is narrowed to NearbyUser.
	 */
	public FriendCandidate(ActionListener listener, NearbyUser user, boolean showCity) {
		super(listener, user, showCity);
	}
}
