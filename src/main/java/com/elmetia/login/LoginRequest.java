package com.elmetia.login;

import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.RouteController;
import com.elmetia.open.KTAccountManager;

/**
 * The settings of one run of the login flow. Every login page gets the same object under
 * "login_settings" and hands it on, so they all share it.
 */
public class LoginRequest {

	/**
	 * The first page of the flow, which the flow goes back to when a check fails.
	 */
	public BaseController controller;

	/**
	 * 0 for a login the user may leave, 1 for one that is forced (an expired session), where back
	 * only works once a user has logged in on this device.
	 */
	public int flowType;

	/**
	 * Whether the login pages show a close button; the profile tab hides it.
	 */
	public boolean showCloseButton = true;

	/**
	 * The tab page that started the flow, so the flow can return to it.
	 */
	public RouteController router;

	/**
	 * Style passed to each page's onViewReady.
	 */
	public int extraStyle;

	/**
	 * 1 centres the phone pages' back link below their form.
	 */
	public int layoutType;

	/**
	 * Told once of the flow's outcome: success when it completes, failure when it is left.
	 */
	public KTAccountManager.KTLoginListener listener;
}
