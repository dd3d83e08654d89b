package com.elmetia.chatview;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.res.ids.LayoutIds;

/**
 * A chat message from the other user: the same as MediaMessageItem, drawn on the other side.
 */
public class TextMessageItem extends MediaMessageItem {

	public TextMessageItem(ActionListener listener, KTChatMessage message, boolean showTime) {
		super(listener, message, showTime);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.chatMessageOther;
	}
}
