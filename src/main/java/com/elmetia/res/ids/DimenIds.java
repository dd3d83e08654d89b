/*
 * Gives readable names to the generated dimension resource ids, so pages read sizes through these
 * static fields rather than through R. Each field is public and not final, so code at run time can
 * point a name at another resource.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Dimensions of the SDK's resources: the one table every page reads them from.
 */
public class DimenIds {
	/**
	 * Most fields keep the resource's own name, in camelCase or snake_case alike, so renaming a
	 * resource means renaming its field.
	 */
	public static int headItemSpacing = R.dimen.headItemSpacing;
	public static int headItemWidth = R.dimen.headItemWidth;
	public static int imageGalleryHeight = R.dimen.imageGalleryHeight;
	public static int indicatorSpacing = R.dimen.indicatorSpacing;
	public static int noticeIconLayoutMarginLeft = R.dimen.noticeIconLayoutMarginLeft;
	public static int noticeIconLayoutMarginRight = R.dimen.noticeIconLayoutMarginRight;
	public static int noticeIconLayoutMarginTop = R.dimen.noticeIconLayoutMarginTop;
	public static int noticeIconLayoutWidthLarge = R.dimen.noticeIconLayoutWidthLarge;
	public static int noticeImageWidthLarge = R.dimen.noticeImageWidthLarge;
	public static int panel_height = R.dimen.panel_height;
	public static int panel_status_size = R.dimen.panel_status_size;
	public static int panel_width = R.dimen.panel_width;
	public static int picture_size = R.dimen.picture_size;
	/**
	 * Phone and tablet popup sizes are separate entries, and nothing here chooses between them.
	 */
	public static int popupHeightPhone = R.dimen.popupHeightPhone;
	public static int popupHeightTablet = R.dimen.popupHeightTablet;
	public static int popupWidthPhone = R.dimen.popupWidthPhone;
	public static int popupWidthTablet = R.dimen.popupWidthTablet;
	public static int share_button_height = R.dimen.share_button_height;
	public static int share_popup_margin_top = R.dimen.share_popup_margin_top;
	public static int share_popup_size = R.dimen.share_popup_size;
	public static int snsIconSize = R.dimen.snsIconSize;
	public static int tabBarPadding = R.dimen.tabBarPadding;
	public static int tab_bar_height = R.dimen.tab_bar_height;
	public static int tab_bar_width = R.dimen.tab_bar_width;
	public static int tab_icon_height = R.dimen.tab_icon_height;
	public static int tab_icon_width = R.dimen.tab_icon_width;
	public static int thumbnailSize = R.dimen.thumbnailSize;
	public static int topContainerHeight = R.dimen.topContainerHeight;
}
