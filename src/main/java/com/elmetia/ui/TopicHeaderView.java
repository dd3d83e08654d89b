/*
 * Builds the head row of a topic's detail page from one TopicDetail. createView inflates the post
 * layout and wires its clicks to fireAction with an action code. updateView fills in the author,
 * time, text, images and counts.
 */
package com.elmetia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.chatview.TopicItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.TopicDetail;

/**
 * The topic itself at the head of its detail page, with its buttons. Action 1001 deletes the
 * topic (one's own only), 1002 reports it, 1003 likes it, 1004 opens the author and 4 the image,
 * with its URL.
 */
public class TopicHeaderView extends ListItem {

	private TopicDetail topic;

	public TopicHeaderView(TopicDetail topic, ActionListener listener) {
		super(listener, topic);
		this.topic = topic;
	}

	public View getContentView() {
		return getView(AppContext.getContext(), null);
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.postItem, parent, false);
		// The array order fixes the action codes: delete 1001, report 1002, like 1003, avatar
		// 1004.
		int[] ids = { ResourceIds.postDelete, ResourceIds.postReport, ResourceIds.postLike, ResourceIds.postAvatar };
		for (int i = 0; i < ids.length; i++) {
			// Each pass gets its own final copy, so every listener keeps its own code; for
			// example, i 2 gives 1003.
			final int action = 1001 + i;
			view.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The avatar (1004) hands over the author, and the other buttons hand over the
					// topic.
					fireAction(action, action == 1004 ? topic.author : topic);
				}
			});
		}
		view.findViewById(ResourceIds.postImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first image URL is sent.
				fireAction(4, topic.imageUrls.get(0));
			}
		});
		return view;
	}

	@Override
	protected void updateView(View view) {
		TopicItem.bindPost(view, topic.author, topic.createdAt, topic.title, topic.imageUrls);
		TextView note = (TextView) view.findViewById(ResourceIds.postNote);
		note.setVisibility(View.VISIBLE);
		// The string's format arguments take likeCount first, then replyCount.
		note.setText(view.getContext().getString(StringIds.postCounts, topic.likeCount, topic.replyCount));
		TopicItem.bindActions(view, topic.author, topic.likeCount);
	}
}
