package com.elmetia.chatview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.image.BitmapLoader;
import com.elmetia.model.ItemData;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ImageUtils;

import java.io.File;

/**
 * A chat message the logged-in user sent: its time label (when shown), the sender's avatar, and a
 * bubble with the text or the image, with the sending state beside it. A tap on an image shows it
 * (action 2), a long press asks for the message menu (action 3), a tap on the failed mark asks to
 * resend (action 7); each hands on the message. Its id is the message's recordId.
 */
public class MediaMessageItem extends ListItem implements View.OnClickListener, View.OnLongClickListener {
	private boolean showTime;
	private BitmapLoader imageLoader;

	public MediaMessageItem(ActionListener listener, KTChatMessage message, boolean showTime) {
		// The message is wrapped in ItemData; message() unwraps it again.
		super(listener, new ItemData(message));
		this.showTime = showTime;
	}

	/**
	 * One line for the message: its text, or what kind of message it is.
	 */
	static String summary(Context context, KTChatMessage message) {
		// A user-data message counts as the friendship notice only when it parses; otherwise its
		// text is used.
		if (message.type == 4 && KTChatHelper.parseChatUserData(message) != null) {
			return context.getString(StringIds.chatFriendshipCreated);
		}
		// An image message with a caption keeps the caption.
		if (message.type == 2 && TextUtils.isEmpty(message.text)) {
			return context.getString(StringIds.chatImageMessage);
		}
		// May be null when a message has no text.
		return message.text;
	}

	protected int getLayoutId() {
		return LayoutIds.chatMessageMine;
	}

	private KTChatMessage message() {
		return (KTChatMessage) ((ItemData) data).getObject();
	}

	@Override
	public String getId() {
		// recordId is the local id set by sendMessage, so the row has an id before the service
		// assigns messageId.
		return message().recordId;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		// The context must be an Activity, or the cast fails.
		View view = ((Activity) context).getLayoutInflater().inflate(getLayoutId(), parent, false);
		View bubble = view.findViewById(ResourceIds.chatMessageBubble);
		bubble.setOnClickListener(this);
		bubble.setOnLongClickListener(this);
		// Taps on the failed mark go to onClick as action 7.
		view.findViewById(ResourceIds.chatMessageFailed).setOnClickListener(this);
		return view;
	}

	@Override
	protected void updateView(View view) {
		KTChatMessage message = message();
		Context context = view.getContext();
		TextView time = (TextView) view.findViewById(ResourceIds.chatMessageTime);
		time.setVisibility(showTime ? View.VISIBLE : View.GONE);
		time.setText(DateUtils.formatDateTime(context, message.time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

		// the controller has loaded both avatars before it shows messages
		String avatarUrl = message.sender.avatar();
		((ImageView) view.findViewById(ResourceIds.chatMessageAvatar)).setImageBitmap(AvatarLoader.getCircleAvatar(context,
				TextUtils.isEmpty(avatarUrl) ? null : ImageUtils.getResizedUrl(avatarUrl, 60, 60), true));

		// An image message shows its caption as it is, because summary would put the image
		// placeholder text above the image.
		String text = message.type == 2 ? message.text : summary(context, message);
		TextView textView = (TextView) view.findViewById(ResourceIds.chatMessageText);
		textView.setText(text);
		// Empty text hides the text view, e.g. for an image without a caption.
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

		ImageView image = (ImageView) view.findViewById(ResourceIds.chatMessageImage);
		// An image message without media shows no image.
		image.setVisibility(message.type == 2 && message.media != null ? View.VISIBLE : View.GONE);
		if (message.type == 2 && message.media != null) {
			showImage(message, image);
		}

		// Status 3 (being sent) shows the progress and 5 (failed) the failed mark; other statuses
		// show neither.
		view.findViewById(ResourceIds.chatMessageProgress).setVisibility(message.status == 3 ? View.VISIBLE : View.GONE);
		view.findViewById(ResourceIds.chatMessageFailed).setVisibility(message.status == 5 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the local image when there is one, otherwise loads it from its URL.
	 */
	private void showImage(KTChatMessage message, ImageView image) {
		String path = message.media.path;
		// A path that exists on the device is decoded directly with optimizeBitmap at 240 by 240;
		// otherwise it is treated as a URL.
		if (new File(path).exists()) {
			image.setImageBitmap(BitmapUtil.optimizeBitmap(path, 240, 240));
			return;
		}
		// Created on first use, once per item, and freed in release.
		if (imageLoader == null) {
			imageLoader = UserRow.thumbnailLoader(this, DrawableIds.defaultPlaceholder);
		}
		imageLoader.display(path, image);
	}

	/**
	 * Codes: 0 sent, 1 sending failed (arg: the error code), 4 show the time label, 6 redraw. The
	 * message already holds its new status, so each redraws the row.
	 */
	@Override
	public void update(int code, int arg, Object data) {
		// Only code 4 changes state here; the other codes redraw with the status the message
		// already holds.
		if (code == 4) {
			showTime = true;
		}
		super.update(code, arg, data);
	}

	@Override
	public void onClick(View v) {
		// The failed mark resends; a bubble tap counts only for image messages.
		if (v.getId() == ResourceIds.chatMessageFailed) {
			fireAction(7, message());
		} else if (message().type == 2) {
			fireAction(2, message());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		fireAction(3, message());
		// Consumes the long press, so the bubble's tap does not fire as well.
		return true;
	}

	@Override
	public void release() {
		// Releases the lazily made loader and clears it, so a later showImage makes a new one.
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
		super.release();
	}
}
