/*
 * Hosts the community screen as a tab bar above a ControllerContainer. Tab 0 puts a new
 * TopicListPage in the container. Tab 1, built only when CoreConfig.richLayoutEnabled, starts the
 * EntryRouteController's friend route into the same container. Reselecting tab 0 opens a category
 * picker whose choice is stored in categoryId, passed to the topic list currently on top, and
 * given to any list page created later. Login, logout and friend-delete notifications restart the
 * friend route while tab 1 is current.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.TabListener;
import com.elmetia.addfriends.EntryRouteController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.PickerHelper;
import com.elmetia.tools.PickerHelper.Callback;
import com.elmetia.user.Config;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;
import java.util.Hashtable;

public class TopicMainController extends BaseController implements TabListener {
	/**
	 * Last selected tab index; handleNotification reads it.
	 */
	private int currentTab;
	/**
	 * Starts at 0 and is updated by the picker. createListPage passes it on.
	 */
	private int categoryId;

	private ControllerContainer containerField;
	private EntryRouteController friendRouter;

	public TopicMainController(Context context, Intent intent,
			HashMap<String, Object> map) {
		super(context, intent, map);

		containerField = new ControllerContainer(context);
		friendRouter = new EntryRouteController(PanelManager.getTabHost(), containerField);
		// The container is registered with addManager; the friend router gets both the tab host
		// and this container.
		addManager(containerField);

		// register notification
		String[] notificationTables = new String[] {
				"com.elmetia.notification.account.loginorregister.finish",
				"elmetia.notification.account.logout",
				"com.elmetia.notification.friend.delete", };
		for (String s : notificationTables) {
			NotificationCenter.addObserver(this, s);
		}

	}

	/**
	 * TopicListPage's constructor reads the "category_id" extra and copies it into its static
	 * categoryId.
	 */
	private TopicListPage createListPage(Context context) {
		Intent intent = new Intent();
		intent.putExtra("category_id", categoryId);
		return new TopicListPage(context, intent, null);
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	/**
	 * The topic segment is always tab 0. The friends label becomes a second tab only when
	 * richLayoutEnabled, and tab 0 starts selected.
	 */
	@Override
	protected View createHeaderView(Context context) {
		Activity activity = ((Activity)context);
		View segment = activity.getLayoutInflater().inflate(LayoutIds.topicTab, null);
		if (CoreConfig.richLayoutEnabled) {
			TextView myFriends = (TextView) activity.getLayoutInflater().inflate(
					LayoutIds.tabLabel, null);
			myFriends.setText(StringIds.friendsTabTitle);
			return TabbarFactory.buildTabs(context, this, 0, segment, myFriends);
		} else {
			return TabbarFactory.buildTabs(context, this, 0, segment);
		}
	}

	/**
	 * Selecting tab 0 builds a fresh TopicListPage each time instead of reusing an earlier one.
	 * Selecting tab 1 logs the click and starts the friend route.
	 */
	@Override
	public void onTabSelected(int index, View tabView) {
		if (isDestroyed()) {
			return;
		}

		ObserverRegistry.clearFocus(getView());
		currentTab = index;
		KTLog.v("KTTopicMainController", "onTabSelected,index=" + index);
		Context context = getContext();
		switch (index) {
		case 0: {
			ImageView topic_tab_bg = (ImageView) tabView
					.findViewById(ResourceIds.tabIcon);
			topic_tab_bg.setImageResource(DrawableIds.tabIconSelected);
			TopicListPage topicListPage = createListPage(context);
			containerField.setController(context, topicListPage, null, null);
			break;
		}
		case 1: {
			Analytics.logEvent(getContext(), "elmetia_community_topic_click_friend_active_detail", null);
			friendRouter.startRoute();
			break;
		}
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
	}

	/**
	 * Tab 0 gets the expanded icon, and the picker is anchored to the tab's parent with the
	 * current categoryId.
	 */
	@Override
	public void onTabReselected(int index, View tabView) {
		if (isDestroyed()) {
			return;
		}

		KTLog.v("KTTopicMainController", "onTabClick,index=" + index);
		switch (index) {
		case 0: {
			final View view = tabView;
			ImageView topic_tab_bg = (ImageView) view
					.findViewById(ResourceIds.tabIcon);
			topic_tab_bg.setImageResource(DrawableIds.tabIconExpanded);
			PickerHelper.show(((Activity) getContext()),
					((View) tabView.getParent()), false, true, categoryId,
					new Callback() {
						@Override
						public void onPicked(int categoryId, String categoryName) {
							TopicMainController.this.categoryId = categoryId;
							((TopicListPage) containerField.getTopController())
									.onCategorySelected(categoryId,
											categoryName);
							((TextView) view.findViewById(ResourceIds.tabTitle))
									.setText(categoryName);
						}
					});
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected PullRefreshView getPullRefreshView() {
		// This controller has no pull-refresh view of its own.
		return null;
	}

	@Override
	protected View createDefaultView(Context context) {
		// The screen's default view is the container's view, so the tab pages are drawn inside it.
		return containerField.getView();
	}

	/**
	 * Tab 0 goes back to its normal, visible icon; other tabs need no change.
	 */
	@Override
	public void onTabDeselected(int index, View tabView) {
		if (isDestroyed()) {
			return;
		}

		switch (index) {
		case 0:
			ImageView badge = (ImageView) tabView.findViewById(ResourceIds.tabIcon);
			badge.setImageResource(DrawableIds.tabIconNormal);
			badge.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	/**
	 * Returns a map with "analytics" set to "discussion" only when analytics is enabled and
	 * Config.isFeatureEnabled(1) holds; otherwise it returns null.
	 */
	@Override
	protected Hashtable<String, Object> getMoreGameInfo() {
		Hashtable<String, Object> moreGameInfo = null;

		if (CoreConfig.analyticsEnabled && Config.isFeatureEnabled(1)) {
			moreGameInfo = new Hashtable<String, Object>();
			moreGameInfo.put("analytics", "discussion");
		}

		return moreGameInfo;
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);

		if (notification.matches("com.elmetia.notification.account.loginorregister.finish")
				|| notification
						.matches("com.elmetia.notification.friend.delete")
				|| notification.matches("elmetia.notification.account.logout")) {
			// Only the friends tab is refreshed; the topic tab ignores these notifications here.
			if (currentTab == 1) {
				friendRouter.startRoute();
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy(Context context) {
		// The friend route is cancelled and the tab click listeners are cleared before the base
		// class is destroyed.
		containerField = null;

		if (friendRouter != null) {
			friendRouter.cancel();
			friendRouter = null;
		}

		TabbarFactory.clearClickListeners(getView());
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
}
