/*
 * create() gathers the plugins that support postStatus in the region that LocaleInfo.getRegion()
 * selects. With reportEvents it also adds plugins that support requestFriends but not postStatus.
 * It fills a horizontal bar with one equal-width button per plugin, showing an icon if
 * showSnsIcons is set and an icon is found, else the localised name. A click dismisses the popup,
 * then either posts the invitation notification carrying the plugin name or shares params.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.core.LocaleInfo;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.share.ShareParams;
import com.elmetia.share.SnsUtils;

import java.util.ArrayList;

/**
 * A bar of the region's SNS platforms that can post. A tap shares the params there, or, with
 * params.reportEvents, asks a platform that lists friends for them (the invitation event).
 */
public class SharePopup extends PopupWindow {

	private SharePopup(View content, int width, int height) {
		// The last argument makes the popup focusable.
		super(content, width, height, true);
	}

	public static SharePopup create(final Context context, int width, int height, final ShareParams params) {
		// Region 0 maps to "China", any other value to "International".
		String region = LocaleInfo.getRegion() == 0 ? "China" : "International";
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", region);
		if (params.reportEvents) {
			for (KTPlugin plugin : KTSNS.pluginsWithActionSupported(context, "requestFriends", region)) {
				// Plugins already listed for postStatus are skipped, so no platform gets two
				// buttons.
				if (!KTSNS.isActionSupported(context, plugin.getName(context), "postStatus")) {
					plugins.add(plugin);
				}
			}
		}
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER);
		final SharePopup popup = new SharePopup(bar, width, height);
		popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorIds.barBackground)));
		for (KTPlugin plugin : plugins) {
			final String name = plugin.getName(context);
			Drawable icon = params.showSnsIcons ? KTSNS.localizedIcon(context, name, "medium", null) : null;
			View button;
			if (icon != null) {
				button = new ImageView(context);
				((ImageView) button).setImageDrawable(icon);
			} else {
				button = new TextView(context);
				((TextView) button).setText(KTSNS.localizedName(context, name, name));
				((TextView) button).setGravity(Gravity.CENTER);
			}
			// The padding is in raw pixels, not scaled by density.
			button.setPadding(16, 8, 16, 8);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					// With reportEvents, a platform that supports requestFriends posts the
					// invitation even when it could also post.
					if (params.reportEvents && KTSNS.isActionSupported(context, name, "requestFriends")) {
						KTNotification n = new KTNotification("com.elmetia.notification.friend.sns.invitation");
						n.data = name;
						NotificationCenter.post(n);
					} else {
						// This writes the title into the shared params object, so later shares
						// through the same params also carry it as text.
						if (params.text == null) {
							params.text = params.title;
						}
						SnsUtils.shareToSns(name, name, params.imageUrl, params);
					}
				}
			});
			// Zero width with weight 1 gives every button an equal share of the bar.
			bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		return popup;
	}
}
