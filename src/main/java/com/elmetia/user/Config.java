package com.elmetia.user;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's base info from the server (game/general/baseinfo), read once at the SDK's start:
 * whether the SDK and its panel are on, the game's name, icon and link, and the topic categories
 * and report reasons. Everything stays off or empty until load is called.
 */
public class Config {

	/**
	 * A topic category; id goes to the server when a topic is published.
	 */
	public static class Category {
		public int id;
		public String name;
	}

	/**
	 * A reason a user may give when reporting a topic or reply; id goes to the server.
	 */
	public static class ReportReasonEntity {
		public String id;
		public String title;
	}

	public static boolean panelEnabled;

	/**
	 * Kept as the raw number, not turned into a flag.
	 */
	public static int betaStatus;

	public static String applicationName;

	public static String appIcon;

	public static String appLink;

	public static String chatAppKey;

	/**
	 * Not set by load.
	 */
	public static String versionId;

	/**
	 * Not set by load.
	 */
	public static String externalUserId;

	public static ArrayList<Category> categories = new ArrayList<Category>();

	public static ArrayList<ReportReasonEntity> reportReasons = new ArrayList<ReportReasonEntity>();

	private static boolean enabled;

	private static boolean showWithoutLogin;

	private static int features;

	/**
	 * Takes the base info's data object. Keys: enabled, panel_enabled, show_without_login (0 or
	 * 1), beta_status, features (bit n on = feature n), app_name, app_icon, app_link,
	 * chat_app_key, categories [{id, name}], report_reasons [{id, title}].
	 */
	public static void load(JSONObject data) {
		// Any positive value turns a flag on; a missing key turns it off.
		enabled = data.optInt("enabled") > 0;
		panelEnabled = data.optInt("panel_enabled") > 0;
		showWithoutLogin = data.optInt("show_without_login") > 0;
		betaStatus = data.optInt("beta_status");
		// A bit mask; see isFeatureEnabled.
		features = data.optInt("features");
		applicationName = data.optString("app_name");
		appIcon = data.optString("app_icon");
		appLink = data.optString("app_link");
		chatAppKey = data.optString("chat_app_key");

		JSONArray array = data.optJSONArray("categories");
		// Refilled in place like the report reasons below. A missing array leaves the list empty.
		categories.clear();
		for (int i = 0; array != null && i < array.length(); i++) {
			// jo is used without a null check, so every element must be an object.
			JSONObject jo = array.optJSONObject(i);
			Category category = new Category();
			// Category ids are ints, while report reason ids are strings.
			category.id = jo.optInt("id");
			category.name = jo.optString("name");
			categories.add(category);
		}
		// Cleared and refilled in place: pages hold this very list.
		array = data.optJSONArray("report_reasons");
		reportReasons.clear();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject jo = array.optJSONObject(i);
			ReportReasonEntity reason = new ReportReasonEntity();
			reason.id = jo.optString("id");
			reason.title = jo.optString("title");
			reportReasons.add(reason);
		}
	}

	/**
	 * Whether the server has the SDK on for this game.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Whether the panel may open for a user who is not logged in.
	 */
	public static boolean canShowWithoutLogin() {
		return showWithoutLogin;
	}

	/**
	 * Feature n is on when bit n of the base info's features is set, e.g. features 5 turns on 0
	 * and 2.
	 */
	public static boolean isFeatureEnabled(int feature) {
		// feature must be 0 to 31. Java masks the shift count, so 32 tests bit 0 again.
		return (features & (1 << feature)) != 0;
	}
}
