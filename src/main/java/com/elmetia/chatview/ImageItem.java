/*
 * Shows a topic's first image as a square tile in a horizontal strip. Its side is taken from the
 * strip's height when the tile is created. Taps go to the strip, not to this item.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.TopicDetail;
import com.elmetia.widget.HorizontalListView;

/**
 * A tile of the hot page's image strip: the topic's first image, as high as the strip. The strip
 * handles taps.
 */
public class ImageItem extends ListItem {

	private TopicDetail topic;
	/**
	 * Read only in createView, for its layout height.
	 */
	private HorizontalListView strip;

	public ImageItem(TopicDetail topic, ActionListener listener, HorizontalListView strip) {
		super(listener, topic);
		this.topic = topic;
		this.strip = strip;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.tileItem, parent, false);
		// For example, a strip 120 px high and 10 px tile padding at top and bottom give a 100 ×
		// 100 image. A strip sized MATCH_PARENT (-1) or WRAP_CONTENT (-2) gives a size of zero or
		// less, so the layout's own image size is kept.
		int size = strip.getLayoutParams().height - view.getPaddingTop() - view.getPaddingBottom();
		if (size > 0) {
			View image = view.findViewById(ResourceIds.tileImage);
			image.getLayoutParams().width = size;
			image.getLayoutParams().height = size;
		}
		return view;
	}

	@Override
	protected void updateView(View view) {
		// A topic without images loads nothing, and the tile's image stays as it was.
		if (!topic.imageUrls.isEmpty()) {
			TopicItem.showImage((ImageView) view.findViewById(ResourceIds.tileImage), topic.imageUrls.get(0));
		}
	}
}
