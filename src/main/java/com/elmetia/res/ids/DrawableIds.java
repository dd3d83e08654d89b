/*
 * Gives readable names to the generated drawable resource ids, so pages read images through these
 * static, reassignable fields rather than through R.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Drawables of the SDK's resources: the one table every page reads them from.
 */
public class DrawableIds {
	/**
	 * avatarPlaceholder, defaultAvatar and default_avatar all name the same drawable; reassigning
	 * one of them leaves the other two unchanged.
	 */
	public static int avatarPlaceholder = R.drawable.default_avatar;
	public static int chatMenuIcon = R.drawable.chat_menu_icon;
	public static int defaultAvatar = R.drawable.default_avatar;
	public static int defaultPlaceholder = R.drawable.image_placeholder;
	public static int default_avatar = R.drawable.default_avatar;
	public static int deny_all_icon = R.drawable.deny_all_icon;
	public static int indicatorNormal = R.drawable.indicator_normal;
	public static int indicatorSelected = R.drawable.indicator_selected;
	public static int loading = R.drawable.loading;
	public static int loadingPlaceholder = R.drawable.image_loading;
	public static int navIconBackgroundAlternate = R.drawable.nav_icon_background_alternate;
	public static int navIconBackgroundDefault = R.drawable.nav_icon_background_default;
	public static int newChatIcon = R.drawable.new_chat_icon;
	public static int popupMenuItemIcon = R.drawable.popup_menu_item_icon;
	public static int publishIcon = R.drawable.publish_icon;
	public static int share_icon = R.drawable.share_icon;
	/**
	 * Three states of a tab icon: normal, selected and expanded.
	 */
	public static int tabIconExpanded = R.drawable.tab_icon_expanded;
	public static int tabIconNormal = R.drawable.tab_icon_normal;
	public static int tabIconSelected = R.drawable.tab_icon_selected;
	/**
	 * One icon for each tab of the panel.
	 */
	public static int tab_chat = R.drawable.tab_chat;
	public static int tab_friends = R.drawable.tab_friends;
	public static int tab_home = R.drawable.tab_home;
	public static int tab_hot = R.drawable.tab_hot;
	public static int tab_profile = R.drawable.tab_profile;
	public static int tab_topic = R.drawable.tab_topic;
}
