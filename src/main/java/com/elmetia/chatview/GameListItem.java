/*
 * Shows one game as a tile with its icon and name, filled in from the GameItem it is built with.
 * It registers no listener, so the row holding it handles taps.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.GameItem;

/**
 * A tile of the hot page's games row: the game's icon and name. The row handles taps.
 */
public class GameListItem extends ListItem {

	private GameItem game;

	public GameListItem(GameItem game) {
		super(game);
		this.game = game;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.tileItem, parent, false);
		// ImageItem uses the same tile layout and leaves the title as the layout sets it; this
		// tile sets it visible so the game's name shows.
		view.findViewById(ResourceIds.tileTitle).setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	protected void updateView(View view) {
		// An empty avatar URL leaves the image as it is. Otherwise the URL becomes the view's tag,
		// so a late load for another URL is dropped.
		TopicItem.showImage((ImageView) view.findViewById(ResourceIds.tileImage), game.getAvatarUrl());
		((TextView) view.findViewById(ResourceIds.tileTitle)).setText(game.name);
	}
}
