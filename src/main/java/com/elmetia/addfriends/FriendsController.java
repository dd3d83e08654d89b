/*
 * Hosts the friends module screen: a tab bar in the header and a content container, listManager,
 * whose body changes with the selected tab. Tab 0 shows the liked-items page directly, and tab 1
 * hands control to a FriendsRouteController that picks the login prompt, the friends list or
 * friend recommendations. Notifications registered in the constructor redraw the body or the
 * add-friend badge after login, logout, friend deletion, a finished recommendation or a new-status
 * change. onDestroy tears down the route controller and click listeners, which is why
 * onTabSelected returns early once the controller is destroyed.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.TabListener;
import com.elmetia.friend.FriendSettings;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Config;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * "朋友"模块的主controller
 * 
 */
public class FriendsController extends BaseController implements TabListener
{

	/**
	 * Container for the tab body. It is also the route controller's secondary manager, so routed
	 * pages land here while the tab host is the main manager.
	 */
	private ControllerContainer listManager;

	/**
	 * Last tab chosen in onTabSelected, and notifications restart routing only while it is 1. It
	 * stays 0 until a tab is selected.
	 */
	private int currentTab;
	private FriendsRouteController routeController;

	public FriendsController(Context context, Intent intent, HashMap<String, Object> viewData)
	{
		super(context, intent, viewData);
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.recommend.complete");
		listManager = new ControllerContainer(context);
		addManager(listManager);
		routeController = new FriendsRouteController(PanelManager.getTabHost(), listManager);

		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
	}

	private LikedItemsPage createLikedItemsPage(Context context)
	{
		return new LikedItemsPage(AppContext.getContext(), new Intent());
	}

	@Override
	protected int getLayoutId()
	{
		return 0;
	}

	@Override
	protected View createHeaderView(Context context)
	{
		Activity activity = (Activity) context;
		LayoutInflater layoutInflater = activity.getLayoutInflater();

		TextView titleView = (TextView) layoutInflater.inflate(LayoutIds.titleText, null);
		titleView.setText(StringIds.friendsTitle);
		View addFriendView = null;
		// The add-friend button and its badge exist only when CoreConfig.showAddFriend is on, so
		// handleNotification checks the flag and onDestroy null-checks the button.
		if (CoreConfig.showAddFriend)
		{
			addFriendView = layoutInflater.inflate(LayoutIds.addFriendButton, null);
			// The badge starts visible when a type-4 new status is pending, and later changes
			// arrive through the newmsgstatus notification.
			addFriendView.findViewById(ResourceIds.addFriendBadge).setVisibility(ExperimentUtil.hasNewStatus(4) ? View.VISIBLE : View.GONE);
			View btnAddFriend = addFriendView.findViewById(ResourceIds.addFriendButton);
			btnAddFriend.setOnTouchListener(new TouchListener());
			btnAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					ObserverRegistry.hideSoftInput(getView());
					// Signed-out users get the login page instead of the add-friends page, and no
					// analytics event is logged for them.
					if (!LoginManager.isLoggedIn())
					{
						PageUtils.showLoginPage(FriendsController.this);
						return;
					}
					Context context = getContext();
					Analytics.logEvent(getContext(), "elmetia_community_friend_click_add", null);
					AddFriendsController addFriendPage = new AddFriendsController(context, null);
					pushControllerInHorizontal(context, addFriendPage);
				}
			});
		}

		// Picks the initial tab handed to the tab bar: 1 when the setting makes the friends tab
		// the default, otherwise 0. This local does not set the currentTab field.
		int currentTab = FriendSettings.isFriendsTabDefault() ? 1 : 0;

		return CoreConfig.showAddFriend ? TabbarFactory.buildTabs(context, this, currentTab, titleView, addFriendView) : TabbarFactory.buildTabs(context, this, currentTab,
		        titleView);
	}

	@Override
	protected void onViewCreated(Context context, View view)
	{
		super.onViewCreated(context, view);
	}

	@Override
	public void onTabReselected(int tabId, View bodyView)
	{

	}

	@Override
	public void onTabSelected(int tabId, View tab)
	{
		// Tab events can still arrive after onDestroy has nulled listManager and routeController,
		// so they are ignored then.
		if (isDestroyed())
		{
			return;
		}
		currentTab = tabId;
		Context context = getContext();
		switch (tabId)
		{
		case 0:
			LikedItemsPage bodyView = createLikedItemsPage(context);
			listManager.setController(context, bodyView, null, null);
			break;
		case 1:
			// Routing restarts on each selection, so the login state and the friend check are
			// evaluated again every time tab 1 is chosen.
			routeController.startRoute();
			break;
		}
	}

	@Override
	protected View createDefaultView(Context context)
	{
		// Tab pages are swapped inside this container view rather than replacing the controller's
		// view.
		return listManager.getView();
	}

	@Override
	public void onTabDeselected(int tabId, View bodyView)
	{

	}

	@Override
	protected PullRefreshView getPullRefreshView()
	{
		return null;
	}

	@Override
	protected Hashtable<String, Object> getMoreGameInfo()
	{
		// Returns extra info only when both the more-game config and feature flag 2 are on, and
		// null otherwise.
		if (CoreConfig.moreGameEnabled && Config.isFeatureEnabled(2))
		{
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put("analytics", "friends");
			return table;
		}
		return null;
	}

	@Override
	protected void handleNotification(KTNotification notification)
	{
		super.handleNotification(notification);
		if (notification.matches("com.elmetia.notification.friend.recommend.complete"))
		{
			// The finished recommendation puts the friends list, with no pagination config, in
			// place of whatever page the container holds.
			MyFriendsPage page = new MyFriendsPage(AppContext.getContext(), new Intent(), null);
			listManager.setController(getContext(), page, null, null);
		}
		else if (notification.matches("com.elmetia.notification.account.loginorregister.finish")
		        || notification.matches("elmetia.notification.account.logout")
		        || notification.matches("com.elmetia.notification.friend.delete"))
		{
			// Account and friend-list changes rerun routing only while tab 1 is showing. On tab 0
			// the liked-items page stays as it is.
			if (currentTab == 1)
			{
				routeController.startRoute();
			}
		}
		else if (notification.matches("com.elmetia.newmsgstatus.changed"))
		{
			// The add-friend badge exists only when showAddFriend is on.
			if (notification.type == 4 && CoreConfig.showAddFriend)
			{
				// For example, a count of 2 shows the badge and a count of 0 hides it. Other
				// notification types leave the badge unchanged.
				getView().findViewById(ResourceIds.addFriendBadge).setVisibility(notification.count > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected int[] viewsHasClickEvent()
	{
		return null;
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);

	}

	@Override
	public void onPause(Context context)
	{
		super.onPause(context);
	}

	@Override
	public void onDestroy(Context context)
	{
		listManager = null;
		// The route controller is cancelled and then released. All of this runs before
		// super.onDestroy, while getView() is still used below.
		if (routeController != null)
		{
			routeController.cancel();
			routeController = null;
		}
		TabbarFactory.clearClickListeners(getView());
		// The button is absent when showAddFriend is off, hence the null check before its click
		// listener is removed.
		View btnAddFriend = getView().findViewById(ResourceIds.addFriendButton);
		if (btnAddFriend != null)
		{
			btnAddFriend.setOnClickListener(null);
		}
		super.onDestroy(context);
	}

}
