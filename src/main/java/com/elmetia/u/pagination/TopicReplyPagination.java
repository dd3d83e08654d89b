/*
 * Parses a page of replies to one topic: after ContactsResponse, it reads "topic_id" and rebuilds
 * items from the array under listKey, passing replyType on to each item's own fromJSON.
 */
package com.elmetia.u.pagination;

import com.kryptanium.util.KTLog;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 话题回复分页
 */
public class TopicReplyPagination extends ContactsResponse {

	public String topicId;

	public TopicReplyPagination(String key, Class c) {
		super(key, c);
	}

	@Override
	public void fromJSON(JSONObject json, String replyType) {
		super.fromJSON(json, replyType);
		topicId = json.optString("topic_id");
		JSONArray dataArray = json.optJSONArray(listKey);
		int count = dataArray == null ? 0 : dataArray.length();
		items = new ArrayList<BaseEntry>();
		for (int i = 0; i < count; i++) {
			// A null or non-BaseEntry itemClass leaves items empty; an element that cannot be
			// instantiated is logged and skipped.
			if (itemClass != null && BaseEntry.class.isAssignableFrom(itemClass)) {
				try {
					BaseEntry item = (BaseEntry) itemClass.newInstance();
					item.fromJSON(dataArray.optJSONObject(i), replyType);

					items.add(item);
				} catch (InstantiationException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTTopicReplyPagination", "", e);
				}
			}
		}
	}

}
