package com.elmetia.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.ReplyInfo;
import com.elmetia.user.TopicDetail;
import com.elmetia.user.UserLastReply;
import com.elmetia.user.UserModel;

import java.util.ArrayList;

/**
 * A topic cell: a row of the topic list, whose tap opens the topic; a card of the hot page's
 * gallery, whose taps the gallery handles; or a row of a profile's topics with the user's last
 * reply in it.
 */
public class TopicItem extends ListItem {

	private TopicDetail topic;
	private ReplyInfo lastReply;
	private boolean card;
	private boolean fresh;

	/**
	 * A list row: action 0 opens the author, 1 the topic and 2 the image, with its URL.
	 */
	public TopicItem(ActionListener listener, TopicDetail topic) {
		super(listener, topic);
		this.topic = topic;
	}

	/**
	 * A hot page card: action 1001 opens the author.
	 */
	public TopicItem(TopicDetail topic, ActionListener listener) {
		// The argument order alone picks this constructor over the list row's.
		this(listener, topic);
		card = true;
	}

	/**
	 * A profile row. On one's own profile a last reply newer than lastQueryTime (the seconds of
	 * the previous load) is marked new.
	 */
	public TopicItem(UserLastReply entry, ActionListener listener, long lastQueryTime, boolean isMyProfile) {
		this(listener, entry.topic);
		lastReply = entry.lastReply;
		// createdAt and lastQueryTime are both in seconds, e.g. 1700 > 1600 marks the reply new.
		// Only one's own profile marks anything.
		fresh = isMyProfile && lastReply != null && lastReply.createdAt > lastQueryTime;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(LayoutIds.postItem, parent, false);
		view.findViewById(ResourceIds.postAvatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A card fires 1001 for the author, where a list row fires 0.
				fireAction(card ? 1001 : 0, topic.author);
			}
		});
		// Cards get no row or image handlers, because the gallery handles those taps.
		if (!card) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireAction(1, topic);
				}
			});
			view.findViewById(ResourceIds.postImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reachable only with an image, because bindPost hides the image view when the
					// list is empty.
					fireAction(2, topic.imageUrls.get(0));
				}
			});
		}
		return view;
	}

	@Override
	protected void updateView(View view) {
		bindPost(view, topic.author, topic.createdAt, topic.title, topic.imageUrls);
		TextView note = (TextView) view.findViewById(ResourceIds.postNote);
		note.setVisibility(View.VISIBLE);
		// A profile row shows the last reply, marked new or last; other rows show the like and
		// reply counts.
		if (lastReply != null) {
			note.setText(view.getContext().getString(fresh ? StringIds.postNewReply : StringIds.postLastReply,
					lastReply.content));
		} else {
			note.setText(view.getContext().getString(StringIds.postCounts, topic.likeCount, topic.replyCount));
		}
	}

	/**
	 * Shows an author, a time (seconds), a text and the first of the images in a post item view.
	 */
	public static void bindPost(View view, UserModel author, long createdAt, String text, ArrayList<String> images) {
		((TextView) view.findViewById(ResourceIds.postAuthor)).setText(author.nickname);
		((TextView) view.findViewById(ResourceIds.postTime)).setText(DateUtils.getRelativeTimeSpanString(createdAt * 1000));
		((TextView) view.findViewById(ResourceIds.postText)).setText(text);
		// createdAt is in seconds and is turned into ms for the relative time, e.g. 90 becomes
		// 90000. An empty headUrl keeps the avatar already shown.
		showImage((ImageView) view.findViewById(ResourceIds.postAvatar), author.headUrl);
		ImageView image = (ImageView) view.findViewById(ResourceIds.postImage);
		// images must not be null; an empty list hides the image view.
		image.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
		if (!images.isEmpty()) {
			showImage(image, images.get(0));
		}
	}

	/**
	 * Shows the buttons of a post on its detail page: delete on one's own post, report on another's,
	 * and like with the post's likes.
	 */
	public static void bindActions(View view, UserModel author, int likeCount) {
		// One's own post shows delete, and anyone else's shows report; never both.
		boolean own = author.isCurrentUser();
		view.findViewById(ResourceIds.postActions).setVisibility(View.VISIBLE);
		view.findViewById(ResourceIds.postDelete).setVisibility(own ? View.VISIBLE : View.GONE);
		view.findViewById(ResourceIds.postReport).setVisibility(own ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(ResourceIds.postLike)).setText(view.getContext().getString(StringIds.postLike,
				likeCount));
	}

	/**
	 * Shows the image at url from the thumbnail cache, loading it first when needed; an empty url
	 * leaves the view as it is.
	 */
	public static void showImage(final ImageView view, final String url) {
		// The view and its tag stay as they were, so a reused view keeps its earlier image.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The tag is set before the lookup, so a load still running for an earlier URL sees the
		// change and drops its bitmap.
		view.setTag(url);
		Bitmap cached = ImageCacheManager.getThumbnailCache().get(url);
		// A cache hit is shown at once, with no load.
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// A failed load (a null bitmap) leaves the view unchanged.
		ImageCacheManager.getThumbnailCache().load(url, new BitmapLoadListener() {
			@Override
			public void onLoaded(Bitmap bitmap) {
				// The view may show another cell's image by now.
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}
}
