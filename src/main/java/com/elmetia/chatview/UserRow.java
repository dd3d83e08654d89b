package com.elmetia.chatview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.image.BitmapLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

/**
 * Base of the friends pages' user rows and cells: inflates the row (or cell) layout, loads the
 * avatar through the thumbnail cache, and offers the row's name, second line and buttons.
 */
abstract class UserRow extends ListItem implements View.OnClickListener {

	/**
	 * Made for the first avatar that has a URL and kept until release, so redraws reuse one
	 * loader.
	 */
	private BitmapLoader avatarLoader;

	UserRow(ActionListener listener, Object data) {
		super(listener, data);
	}

	/**
	 * The layout to inflate; the row layout unless a cell overrides it.
	 */
	protected int getLayoutId() {
		return LayoutIds.friendsUserRow;
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		// The context must be an Activity. Passing the parent with attachToRoot false gives the
		// list's layout params without adding the view.
		View view = ((Activity) context).getLayoutInflater().inflate(getLayoutId(), parent, false);
		view.setOnClickListener(this);
		view.findViewById(ResourceIds.friendsRowAvatar).setOnClickListener(this);
		// A layout without the first button is taken to have neither the second button nor the
		// check, so those lookups are skipped too.
		View button = view.findViewById(ResourceIds.friendsRowButton);
		if (button != null) {
			button.setOnClickListener(this);
			view.findViewById(ResourceIds.friendsRowButton2).setOnClickListener(this);
			view.findViewById(ResourceIds.friendsRowCheck).setOnClickListener(this);
		}
		return view;
	}

	protected void showUser(View view, String name, String headUrl) {
		((TextView) view.findViewById(ResourceIds.friendsRowName)).setText(name);
		ImageView avatar = (ImageView) view.findViewById(ResourceIds.friendsRowAvatar);
		// With no URL the default avatar is shown and no loader is created.
		if (TextUtils.isEmpty(headUrl)) {
			avatar.setImageResource(DrawableIds.default_avatar);
			return;
		}
		if (avatarLoader == null) {
			avatarLoader = thumbnailLoader(this, DrawableIds.default_avatar);
		}
		avatarLoader.display(headUrl, avatar);
	}

	/**
	 * A loader that shows the item's images from the thumbnail cache in ImageViews, with the
	 * placeholder while one loads.
	 */
	static BitmapLoader thumbnailLoader(ListItem item, int placeholderResId) {
		BitmapLoader loader = new BitmapLoader(item, ImageCacheManager.getThumbnailCache()) {
			@Override
			protected void showPlaceholder(View view) {
				((ImageView) view).setImageResource(getPlaceholderResId());
			}

			@Override
			protected void showBitmap(View view, Bitmap bitmap) {
				((ImageView) view).setImageBitmap(bitmap);
			}

			// A plain ImageView has no loaded state to show.
			@Override
			protected void setLoaded(View view, boolean loaded) {
			}

			@Override
			protected ImageView getImageView(View view) {
				return (ImageView) view;
			}
		};
		loader.setPlaceholderResId(placeholderResId);
		return loader;
	}

	/**
	 * Shows the second line, or hides it when the text is empty.
	 */
	protected void showInfo(View view, String info) {
		TextView text = (TextView) view.findViewById(ResourceIds.friendsRowInfo);
		text.setText(info);
		text.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows a button with a label, enabled or not; a label of 0 hides it.
	 */
	protected void showButton(View view, int id, int labelId, boolean enabled) {
		Button button = (Button) view.findViewById(id);
		button.setVisibility(labelId == 0 ? View.GONE : View.VISIBLE);
		if (labelId != 0) {
			button.setText(labelId);
			button.setEnabled(enabled);
		}
	}

	@Override
	public void release() {
		// The field is cleared, so a later showUser builds a new loader. The loader is let go
		// before the base drops the view.
		if (avatarLoader != null) {
			avatarLoader.release();
			avatarLoader = null;
		}
		super.release();
	}
}
