package com.elmetia.community;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.TopicEndpoints;

/**
 * What the community tests share: topics and replies posted through the SDK's API, the community
 * tab, reading a list's posts, popups, the SDK's delays and the gallery giving an image.
 */
public abstract class CommunityTestCase extends SdkTestCase {

	/**
	 * The user posts the topics, each with the image when one is given, through the SDK's own API
	 * and logs out again.
	 */
	protected void post(JSONObject user, int category, byte[] image, String... texts) throws Exception {
		loginAs(user);
		for (String text : texts) {
			TopicApi.createTopic(text, category, image == null ? null : Arrays.asList(image), null);
			settle();
		}
		LoginManager.logout();
		settle();
	}

	/** The user replies to the newest topic through the SDK's own API and logs out again. */
	protected void reply(JSONObject user, String... texts) throws Exception {
		loginAs(user);
		long topicId = TopicEndpoints.of(server).topics().get(0).getLong("topic_id");
		for (String text : texts) {
			TopicApi.createReply(text, null, topicId, null);
			settle();
		}
		LoginManager.logout();
		settle();
	}

	/** Opens the panel and its community tab; returns the topic list. */
	protected static ListView openCommunity() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		tap(screen().findViewById(1001));
		return (ListView) top().findViewById(ResourceIds.topicList);
	}

	/** The view of the page on top of the panel. */
	protected static View top() {
		return PanelManager.getTabHost().getTopController().getView();
	}

	/** The post views (rows with a text) a list shows, top first. */
	protected static ArrayList<View> rows(ListView list) {
		ArrayList<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(ResourceIds.postText) != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The texts of the posts a list shows, top first. */
	protected static ArrayList<String> posts(ListView list) {
		ArrayList<String> texts = new ArrayList<String>();
		for (View row : rows(list)) {
			texts.add(String.valueOf(((TextView) row.findViewById(ResourceIds.postText)).getText()));
		}
		return texts;
	}

	/** The newest popup's item with the text. */
	protected static TextView popupItem(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		return findText(popup.getContentView(), text);
	}

	/** Lets the SDK's delayed work of the next ms run. */
	protected static void later(int ms) throws Exception {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Answers the SDK's photo request as the gallery does, with a small picture. */
	protected void galleryGives() throws Exception {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no photo was asked for", started);
		Activity photo = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(photo.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture()));
		shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		settle();
	}

	/** A small picture, as PNG bytes. */
	protected static byte[] picture() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}
}
