package com.elmetia.community;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import standin.server.TopicEndpoints;

/**
 * What the community tests share: topics and replies posted through the SDK's API, the community
 * tab and reading a list's posts.
 */
public abstract class CommunityTestCase extends SdkTestCase {

	/**
	 * The user posts the topics, each with the image when one is given, through the SDK's own API
	 * and logs out again.
	 */
	protected void post(JSONObject user, int category, byte[] image, String... texts) throws Exception {
		loginAs(user);
		for (String text : texts) {
			// The image goes in a one-element list; null posts the topic without an image.
			TopicApi.createTopic(text, category, image == null ? null : Arrays.asList(image), null);
			// Each post settles before the next, so the topics keep their order.
			settle();
		}
		// Logging out leaves the test free to log in as anyone.
		LoginManager.logout();
		settle();
	}

	/** The user replies to the newest topic through the SDK's own API and logs out again. */
	protected void reply(JSONObject user, String... texts) throws Exception {
		loginAs(user);
		// get(0) is the newest topic.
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
		openTab(1001);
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
			// A null convertView builds every row, including those off screen.
			View row = list.getAdapter().getView(i, null, list);
			// Rows without a post text, such as headers, are skipped.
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
}
