package com.elmetia.user;

import com.kryptanium.util.KTLog;
import com.elmetia.u.pagination.JsonParsable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a server list: the items found under listKey, each parsed into a new itemClass, plus
 * the paging values the server sends with them.
 */
public class ContactsResponse implements JsonParsable {

	protected String listKey;

	protected Class itemClass;

	protected ArrayList<BaseEntry> items = new ArrayList<BaseEntry>();

	protected String nextCursor;

	protected String previousCursor;

	/**
	 * The size of the whole list on the server; this page's size when the server leaves it out.
	 */
	protected int total;

	protected int offset;

	/**
	 * The server's time of the query, kept by pages that ask for news since their last load.
	 */
	public long queryTime;

	public ContactsResponse(String listKey, Class itemClass) {
		this.listKey = listKey;
		this.itemClass = itemClass;
	}

	/**
	 * Items that fail to parse are logged and skipped.
	 */
	@Override
	public void fromJSON(JSONObject json, String deepName) {
		// A new list, not a cleared one, so a list handed out earlier by getItems keeps the
		// previous page.
		items = new ArrayList<BaseEntry>();
		JSONArray array = json.optJSONArray(listKey);
		int count = array == null ? 0 : array.length();
		for (int i = 0; i < count; i++) {
			try {
				// itemClass needs a public no-argument constructor. A failure to create an item is
				// caught and skipped like a parse error.
				BaseEntry item = (BaseEntry) itemClass.newInstance();
				// A non-object element arrives as null. Item classes that read it without a check
				// throw, and the item is skipped.
				item.fromJSON(array.optJSONObject(i), deepName);
				items.add(item);
			} catch (Exception e) {
				KTLog.d("ContactsResponse", "item " + i + " of " + listKey, e);
			}
		}
		// count includes skipped items: 10 elements with 1 bad one give total 10 and 9 items.
		total = json.optInt("total", count);
		offset = json.optInt("offset");
		// Missing cursors give empty strings, not null.
		nextCursor = json.optString("next_cursor_str");
		previousCursor = json.optString("previous_cursor_str");
		queryTime = json.optLong("query_time");
	}

	public ArrayList<BaseEntry> getItems() {
		return items;
	}

	public int getItemCount() {
		return items.size();
	}

	public int getTotal() {
		return total;
	}

	/**
	 * Keeps only the first n items.
	 */
	public void truncate(int n) {
		// Drops items from the end. An n at or above the size keeps everything; 0 or less empties
		// the list.
		while (items.size() > n) {
			items.remove(items.size() - 1);
		}
	}
}
