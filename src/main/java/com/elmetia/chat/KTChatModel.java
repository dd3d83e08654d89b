package com.elmetia.chat;

import com.elmetia.user.BaseEntry;

import org.json.JSONObject;

public class KTChatModel {
	public static class NewFriendshipNotification implements BaseEntry{
		public String receiverId;
		public String senderId;
		
        @Override
		public void fromJSON(JSONObject json, String parentTag) {
			if (json != null){
				receiverId = json.optString("receiver_id");
				senderId = json.optString("sender_id");
			}
		}
		
	}
}
