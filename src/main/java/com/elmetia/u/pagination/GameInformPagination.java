/*
 * Parses a page of game messages: after ContactsResponse, it reads "last_msg_id" and rebuilds
 * items from the array under listKey. When the server sends no last id, or sends "0", the first
 * parsed message's id is used instead, which requires itemClass to be MessageItem.
 */
package com.elmetia.u.pagination;

import android.text.TextUtils;

import com.kryptanium.util.KTLog;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.MessageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends ContactsResponse {

	public String lastMsgId;

	public GameInformPagination(String key, Class c) {
		super(key, c);
	}

	@Override
	public void fromJSON(JSONObject json, String param) {
		super.fromJSON(json, param);
		lastMsgId = json.optString("last_msg_id");
		JSONArray dataArray = json.optJSONArray(listKey);
		int count = dataArray == null ? 0 : dataArray.length();
		items = new ArrayList<BaseEntry>();
		for (int i = 0; i < count; i++) {
			if (itemClass != null && BaseEntry.class.isAssignableFrom(itemClass)) {
				try {
					BaseEntry item = (BaseEntry) itemClass.newInstance();
					item.fromJSON(dataArray.optJSONObject(i), param);

					items.add(item);
					// Only index 0 counts: if last_msg_id is "0" and the first item's id is
					// "1052", lastMsgId becomes "1052"; if that first element fails to
					// instantiate, later items are not used instead.
					if (i == 0) {
						// store the last msg id.
						if (TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId)) {
							lastMsgId = ((MessageItem) item).id;
						}
					}
				} catch (InstantiationException e) {
					KTLog.d("KTGameInformPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTGameInformPagination", "", e);
				}
			}
		}
	}

}
