/*
 * Builds a page whose one clickable view, the add-friend button, opens the add-friends screen once
 * a login check passes. The constructor reads the "has-title" intent extra once. That flag then
 * decides whether createHeaderView builds a titled nav bar or returns no header at all.
 */
package com.elmetia.addfriends;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;

/**
 * Page with a button to add friends, optionally showing a title bar.
 */
public class FriendRequestsPage extends BaseController {
	private boolean showTitle = false;

	public FriendRequestsPage(Context context, Intent intent) {
		super(context, intent);
		if (intent != null) {
			// A null intent or a missing extra leaves showTitle false, so createHeaderView returns
			// null.
			showTitle = intent.getBooleanExtra("has-title", false);
		}
		setNavigationContentManager(PanelManager.getTabHost());
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.friendRequestsPage;
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.addFriendButton, };
	}

	@Override
	protected View createHeaderView(Context context) {
		View nav = null;
		if (showTitle) {
			TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
			// The nav config carries only a title, the localized friends string.
			config.title = context.getString(StringIds.friendsTitle);

			nav = TabbarFactory.buildNavBar(context, this, config);
		}
		return nav;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (ResourceIds.addFriendButton == id) {
			// When requireLogin returns false, no analytics event is logged and no page is pushed.
			if (PageUtils.requireLogin(this)) {
				Analytics.logEvent(getContext(), "elmetia_community_friend_click_add", null);

				AddFriendsController afPage = new AddFriendsController(AppContext.getContext(),
						new Intent());
				this.pushControllerInHorizontal(AppContext.getContext(), afPage);
			}
		}
	}
}
