package com.elmetia.chatview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

import java.text.DateFormat;

/**
 * A chat session in the conversation list: the target, its last message and time, and the unread
 * count. A tap opens the session (action 2), a long press asks for its menu (action 1); both hand
 * on the target.
 */
public class ConversationItem extends UserRow implements View.OnLongClickListener {
	private KTChatMessage lastMessage;
	private int unread;

	public ConversationItem(ActionListener listener, KTChatTarget target, KTChatMessage lastMessage, Integer unread) {
		super(listener, target);
		this.lastMessage = lastMessage;
		// unread must not be null, because it is unboxed here.
		this.unread = unread;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chatConversationItem;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = super.createView(context, parent);
		// The long press covers the whole row and opens the session menu as action 1.
		view.setOnLongClickListener(this);
		return view;
	}

	@Override
	protected void updateView(View view) {
		KTChatTarget target = (KTChatTarget) data;
		showUser(view, target.displayName(), target.avatar());
		showInfo(view, lastMessage == null ? null : MediaMessageItem.summary(view.getContext(), lastMessage));
		TextView time = (TextView) view.findViewById(ResourceIds.chatSessionTime);
		// formatSameDayTime gives only the time for a message from today and only the date for an
		// older one.
		time.setText(lastMessage == null ? "" : DateUtils.formatSameDayTime(lastMessage.time,
				System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
		TextView badge = (TextView) view.findViewById(ResourceIds.chatSessionUnread);
		badge.setText(String.valueOf(unread));
		// The badge is hidden at zero, although its text is still set.
		badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Code 2 reads the session's last message and unread count again, then redraws.
	 */
	@Override
	public void update(int code, int arg, Object data) {
		// Reads the target's last message and unread count from KTChat again; every other code
		// only redraws.
		if (code == 2) {
			lastMessage = KTChat.lastMessage(null, (KTChatTarget) this.data);
			unread = KTChat.unreadMessageCount(null, (KTChatTarget) this.data);
		}
		super.update(code, arg, data);
	}

	@Override
	public void onClick(View v) {
		fireAction(2, data);
	}

	@Override
	public boolean onLongClick(View v) {
		fireAction(1, data);
		// Returning true consumes the long press, so the tap (action 2) does not fire as well.
		return true;
	}
}
