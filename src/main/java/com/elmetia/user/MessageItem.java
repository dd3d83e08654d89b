package com.elmetia.user;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the game to the user, shown in the message box and, by its notifyType, as a
 * notice: 0 pending, 1 popup, 3 interstitial, 2 the message box only. type is "notification"
 * (with or without a link), "reward" or "deeplink"; status "0" unread, "1" read, "2" rewards
 * claimed.
 */
public class MessageItem implements BaseEntry {

	public String id;

	/**
	 * A missing notify_type reads as 0, i.e. pending.
	 */
	public int notifyType;

	public String type;

	/**
	 * A string: compare with "0", "1" or "2", not with ints.
	 */
	public String status;

	public String title;

	public String content;

	public String iconUrl;

	public String image;

	public String link;

	public String buttonText;

	/**
	 * Keys: msg_id, notify_type, type, status, title, content, icon_url, image, link, button_text.
	 */
	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// json must not be null. Missing keys give empty strings and 0.
		id = json.optString("msg_id");
		notifyType = json.optInt("notify_type");
		type = json.optString("type");
		status = json.optString("status");
		title = json.optString("title");
		content = json.optString("content");
		iconUrl = json.optString("icon_url");
		image = json.optString("image");
		link = json.optString("link");
		buttonText = json.optString("button_text");
	}

	/**
	 * The keys fromJSON reads, for keeping a notice across restarts.
	 */
	public JSONObject toJSON() throws JSONException {
		// Same keys as fromJSON. put with a null value drops the key, so a null field reads back
		// as an empty string.
		return new JSONObject().put("msg_id", id).put("notify_type", notifyType).put("type", type)
				.put("status", status).put("title", title).put("content", content).put("icon_url", iconUrl)
				.put("image", image).put("link", link).put("button_text", buttonText);
	}
}
