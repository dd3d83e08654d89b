package com.elmetia.chatview;

import android.view.View;

import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.ActionItem;

/**
 * One entry of the friends' activity feed: the friend and the topic's text. The avatar asks for
 * the friend's profile (action 0, with the UserModel); the rest opens the topic (action 1, with
 * the TopicDetail).
 */
public class FriendActivityItem extends UserRow {

	public FriendActivityItem(ActionListener listener, ActionItem action) {
		super(listener, action);
	}

	@Override
	protected void updateView(View view) {
		ActionItem action = (ActionItem) data;
		showUser(view, action.user.nickname, action.user.headUrl);
		showInfo(view, action.topic.title);
	}

	@Override
	public void onClick(View v) {
		ActionItem action = (ActionItem) data;
		// Only the avatar is told apart; a click on any other view opens the topic.
		if (v.getId() == ResourceIds.friendsRowAvatar) {
			// Hands on the UserModel, not the ActionItem.
			fireAction(0, action.user);
		} else {
			fireAction(1, action.topic);
		}
	}
}
