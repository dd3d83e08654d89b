/*
 * Draws a reply on the topic detail page, using the same post layout as other posts. Each button
 * passes its index in the ids array as its action.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.ReplyInfo;

/**
 * A reply on the topic detail page with its buttons. Action 0 reports the reply, 1 deletes it
 * (one's own only), 2 likes it, 3 opens the author and 4 the image, with its URL.
 */
public class ReplyItemWrapper extends ListItem {

	private ReplyInfo reply;

	public ReplyItemWrapper(ActionListener listener, ReplyInfo reply) {
		super(listener, reply);
		this.reply = reply;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.postItem, parent, false);
		// The array's order fixes the action numbers: report is 0, delete 1, like 2 and avatar 3.
		// Reordering it changes what each action means.
		int[] ids = { ResourceIds.postReport, ResourceIds.postDelete, ResourceIds.postLike, ResourceIds.postAvatar };
		for (int i = 0; i < ids.length; i++) {
			final int action = i;
			view.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the avatar, action 3, hands on the author; the other buttons hand on
					// the reply.
					fireAction(action, action == 3 ? reply.author : reply);
				}
			});
		}
		view.findViewById(ResourceIds.postImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireAction(4, reply.imageUrls.get(0));
			}
		});
		return view;
	}

	@Override
	protected void updateView(View view) {
		TopicItem.bindPost(view, reply.author, reply.createdAt, reply.content, reply.imageUrls);
		// Shows delete on one's own reply and report on anyone else's, plus the like count.
		TopicItem.bindActions(view, reply.author, reply.likeCount);
	}
}
