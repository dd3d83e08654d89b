/*
 * Hosts the friends panel as a route. On each onStart it installs a fresh FriendsController as its
 * controller. On pause it clears the pending friend flag before the base pause runs.
 */
package com.elmetia.addfriends;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.RouteController;
import com.elmetia.friend.FriendSettings;
import com.elmetia.widget.ControllerContainer;

public class FriendsPanelPage extends RouteController {

	public FriendsPanelPage(ControllerContainer container) {
		super(container);
	}

	@Override
	protected void onStart() {
		FriendsController currentPage = new FriendsController(AppContext.getContext(),
				new Intent(), null);
		this.setController(currentPage, null, null);
	}

	@Override
	public void onPause() {
		FriendSettings.clearPending();
		super.onPause();
	}
}
