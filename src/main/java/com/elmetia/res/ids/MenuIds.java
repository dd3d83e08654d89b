package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Menus of the SDK's resources: the one table every page reads them from.
 */
public class MenuIds {
	/**
	 * Menu resource ids, inflated for example by PopupMenuUtils.showMenuRes.
	 */
	public static int chatSessionMenu = R.menu.chat_session_menu;
	public static int chatTargetMenu = R.menu.chat_target_menu;
	public static int messageMenu = R.menu.message_menu;
	public static int resendMenu = R.menu.resend_menu;
}
