/*
 * Draws a reply in the post layout, with a note naming the topic it answers. It wires three taps:
 * the whole row, the avatar and the image. A tap on the avatar or the image goes to that view's
 * own listener rather than to the row's.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Reply;

/**
 * A reply in the topic list, under the text of the topic it answers. Action 0 opens the author, 1
 * the topic and 1001 the image, with its URL.
 */
public class ReplyItem extends ListItem {

	private Reply reply;

	public ReplyItem(Reply reply, ActionListener listener, int sourceIndex) {
		super(listener, reply);
		this.reply = reply;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.postItem, parent, false);
		// A tap anywhere outside the avatar and the image opens the topic.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireAction(1, reply.topic);
			}
		});
		view.findViewById(ResourceIds.postAvatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireAction(0, reply.author);
			}
		});
		view.findViewById(ResourceIds.postImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bindPost hides the image when imageUrls is empty, so this tap only happens when
				// there is at least one URL.
				fireAction(1001, reply.imageUrls.get(0));
			}
		});
		return view;
	}

	@Override
	protected void updateView(View view) {
		TopicItem.bindPost(view, reply.author, reply.createdAt, reply.content, reply.imageUrls);
		TextView note = (TextView) view.findViewById(ResourceIds.postNote);
		note.setVisibility(View.VISIBLE);
		// Fills the postReplyTo string with the answered topic's title.
		note.setText(view.getContext().getString(StringIds.postReplyTo, reply.topic.title));
	}
}
