/*
 * Shows one player's avatar as a small head on a notice's strip of players.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.core.ListItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.user.Notice;

/**
 * A player's face on a notice's strip of players.
 */
public class NoticeListItem extends ListItem {

	public NoticeListItem(Notice player) {
		super(player);
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(LayoutIds.noticeHeadItem, parent, false);
	}

	@Override
	protected void updateView(View view) {
		// The inflated root is used as the ImageView itself, so noticeHeadItem's root must be an
		// ImageView.
		TopicItem.showImage((ImageView) view, ((Notice) data).getAvatarUrl());
	}
}
