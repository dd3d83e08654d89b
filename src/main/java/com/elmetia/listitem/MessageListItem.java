/*
 * Draws one message box row from a MessageItem and turns taps into action codes through
 * fireAction. The action button depends on the message type. For a "reward" message, its label and
 * enabled state follow status, where "2" means claimed. Update code 1 sets that status before
 * passing on to the superclass.
 */
package com.elmetia.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.chatview.TopicItem;
import com.elmetia.core.ListItem;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.MessageItem;

/**
 * A row of the message box. Taps go to the page with the message: 0 the image, 2 delete, 3 the
 * link, 4 claim the rewards, 5 the deep link. update(1, ...) marks the rewards claimed.
 */
public class MessageListItem extends ListItem implements View.OnClickListener {

	private MessageItem message;

	public MessageListItem(MsgBoxListPage page, MessageItem message) {
		super(page, message);
		this.message = message;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		// The image, action and delete views all use this row as their click listener, and onClick
		// tells them apart by view id.
		View view = LayoutInflater.from(context).inflate(LayoutIds.messageItem, parent, false);
		view.findViewById(ResourceIds.messageImage).setOnClickListener(this);
		view.findViewById(ResourceIds.messageAction).setOnClickListener(this);
		view.findViewById(ResourceIds.messageDelete).setOnClickListener(this);
		return view;
	}

	@Override
	protected void updateView(View view) {
		((TextView) view.findViewById(ResourceIds.messageTitle)).setText(message.title);
		((TextView) view.findViewById(ResourceIds.messageContent)).setText(message.content);
		ImageView image = (ImageView) view.findViewById(ResourceIds.messageImage);
		image.setVisibility(TextUtils.isEmpty(message.image) ? View.GONE : View.VISIBLE);
		TopicItem.showImage(image, message.image);
		TextView action = (TextView) view.findViewById(ResourceIds.messageAction);
		// Only a reward with status "2" counts as claimed, so the button of any other type stays
		// enabled.
		boolean claimed = "reward".equals(message.type) && "2".equals(message.status);
		action.setEnabled(!claimed);
		// The button shows for rewards and deep links, and for other types only when a link is
		// set. For example, type "notice" with an empty link hides it.
		action.setVisibility("reward".equals(message.type) || "deeplink".equals(message.type)
				|| !TextUtils.isEmpty(message.link) ? View.VISIBLE : View.GONE);
		// Label order: the claimed text first, then the message's own buttonText, then a default
		// chosen by type.
		if (claimed) {
			action.setText(StringIds.kt_reward_claimed);
		} else if (!TextUtils.isEmpty(message.buttonText)) {
			action.setText(message.buttonText);
		} else {
			action.setText("reward".equals(message.type) ? StringIds.claim : StringIds.open);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.messageImage) {
			fireAction(0, message);
		} else if (id == ResourceIds.messageDelete) {
			fireAction(2, message);
		} else if ("reward".equals(message.type)) {
			fireAction(4, message);
		} else {
			// Any type other than "reward" and "deeplink" reports 3, the link action.
			fireAction("deeplink".equals(message.type) ? 5 : 3, message);
		}
	}

	@Override
	public void update(int code, int arg, Object data) {
		if (code == 1) {
			message.status = "2";
		}
		super.update(code, arg, data);
	}
}
