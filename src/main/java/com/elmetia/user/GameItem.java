package com.elmetia.user;

import org.json.JSONObject;

/**
 * A game the server recommends ("more games"): its name, icon and the link that opens it. Account
 * pickers use the same shape, with the account's avatar as the icon.
 */
public class GameItem implements BaseEntry {

	public String name;

	private String avatarUrl;

	private String openUrl;

	public static GameItem parse(JSONObject jo) {
		GameItem game = new GameItem();
		// fromJSON does not use deepName.
		game.fromJSON(jo, null);
		return game;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Null when the server gave no link.
	 */
	public String getOpenUrl() {
		return openUrl;
	}

	@Override
	public void fromJSON(JSONObject jo, String deepName) {
		// A null object leaves every field null, so parse never returns null.
		if (jo == null) {
			return;
		}
		name = jo.optString("name");
		// icon_url is kept as the avatar, which account pickers rely on.
		avatarUrl = jo.optString("icon_url");
		// The null fallback keeps a missing link null rather than an empty string, as getOpenUrl
		// promises.
		openUrl = jo.optString("open_url", null);
	}
}
