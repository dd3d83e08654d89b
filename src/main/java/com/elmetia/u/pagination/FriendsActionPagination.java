package com.elmetia.u.pagination;

import com.kryptanium.util.KTLog;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 响应分页
 * 
 * 
 */
public class FriendsActionPagination extends ContactsResponse {

	/* require count. */
	public int requireCount;

	/* request id. */
	public String requestId;

	/* responder Id. */
	public String targetUserId;

	/**
	 * key names the JSON array holding items; c is the class instantiated for each element.
	 */
	public FriendsActionPagination(String key, Class c) {
		super(key, c);
	}

	/**
	 * Reports one extra item when offset divides evenly by requireCount, signalling that more may
	 * follow. Without a requireCount from the server, only the items are counted.
	 */
	@Override
	public int getItemCount() {
		/*
		 * 如果请求用户的数量整除每次请求联系人的最大数量requireCount，则表示可能还存在多个联系人的请求，否则表示所有请求都已返回
		 * 。
		 */
		return requireCount != 0 && offset % requireCount == 0 ? items.size() + 1 : items.size();
	}

	@Override
	public void fromJSON(JSONObject json, String s) {
		super.fromJSON(json, s);
		// json is dereferenced without a null check here, unlike the leaderboard variant.
		requireCount = json.optInt("require_count");
		requestId = json.optString("request_id");
		targetUserId = json.optString("target_user_id");

		JSONArray dataArray = json.optJSONArray(listKey);
		int count = dataArray == null ? 0 : dataArray.length();
		items = new ArrayList<BaseEntry>();
		for (int i = 0; i < count; i++) {
			if (itemClass != null && BaseEntry.class.isAssignableFrom(itemClass)) {
				try {
					BaseEntry item = (BaseEntry) itemClass.newInstance();
					item.fromJSON(dataArray.optJSONObject(i), s);

					items.add(item);
				} catch (InstantiationException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				} catch (IllegalAccessException e) {
					KTLog.d("KTFriendsActionPagination", "", e);
				}
			}
		}

	}

}
