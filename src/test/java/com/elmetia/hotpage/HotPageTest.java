package com.elmetia.hotpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.community.CommunityTestCase;
import com.elmetia.community.topic.TopicDetailPage;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.ResourceIds;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.GameEndpoints;

/**
 * The panel's hot page: hot topics, image topics, and below them the games, or the active users
 * when there are no games; each opens its target.
 */
public class HotPageTest extends CommunityTestCase {

	/** Taps the gallery's item at the position; returns the page that opened, after closing it. */
	private static Object open(int galleryId, int position) throws Exception {
		AdapterView<?> gallery = (AdapterView<?>) top().findViewById(galleryId);
		// Views come from the adapter with no recycled view, so items off screen can be read and
		// clicked too.
		View item = gallery.getAdapter().getView(position, null, gallery);
		gallery.performItemClick(item, position, gallery.getAdapter().getItemId(position));
		settle();
		// The page is captured before going back, since back removes it.
		Object opened = PanelManager.getTabHost().getTopController();
		PanelManager.getTabHost().back(gallery.getContext());
		return opened;
	}

	/** The text with the id in the gallery's item at the position. */
	private static String text(int galleryId, int position, int textId) {
		AdapterView<?> gallery = (AdapterView<?>) top().findViewById(galleryId);
		return ((TextView) gallery.getAdapter().getView(position, null, gallery).findViewById(textId)).getText().toString();
	}

	@Test
	public void showsHotTopicsImagesAndActiveUsers() throws Exception {
		JSONObject bob = addUser("2", "Bob");
		post(bob, 1, null, "Quiet topic");
		post(bob, 1, picture(), "Look at this jump");
		loginAs(addUser("1", "Ann"));
		KryptaniumAdapter.showKryptaniumView();
		settle();
		// Both topics appear, "Look at this jump" at position 0 and "Quiet topic" at 1.
		assertEquals("Look at this jump", text(ResourceIds.topicGallery, 0, ResourceIds.postText));
		assertEquals("Quiet topic", text(ResourceIds.topicGallery, 1, ResourceIds.postText));
		// Only the topic posted with a picture is in the image gallery.
		assertEquals(1, ((AdapterView<?>) top().findViewById(ResourceIds.imageGallery)).getAdapter().getCount());
		// With no games on the server, the bottom row lists active players, Ann first.
		assertEquals("Active players", ((TextView) top().findViewById(ResourceIds.bottomTitle)).getText().toString());
		assertEquals("Ann", text(ResourceIds.bottomGallery, 0, ResourceIds.friendsRowName));

		assertTrue(open(ResourceIds.topicGallery, 1) instanceof TopicDetailPage);
		assertTrue(open(ResourceIds.imageGallery, 0) instanceof TopicDetailPage);
		assertTrue(open(ResourceIds.bottomGallery, 0) instanceof UserProfileController);

		// A game is added while the hot page is shown; after a reply and a return from the topic,
		// the bottom row has switched to games.
		GameEndpoints.of(server).addGame(new JSONObject().put("name", "Sky Ninja").put("icon_url", ""));
		AdapterView<?> gallery = (AdapterView<?>) top().findViewById(ResourceIds.topicGallery);
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		settle();
		tap(top().findViewById(ResourceIds.reply_button));
		((EditText) top().findViewById(ResourceIds.replyContent)).setText("Nice jump");
		waitFor(() -> top().findViewById(ResourceIds.publishButton).isEnabled());
		tap(top().findViewById(ResourceIds.publishButton));
		// Going back puts the hot page on top again, where its bottom title is read.
		PanelManager.getTabHost().back(activity);
		settle();
		assertEquals("Games", ((TextView) top().findViewById(ResourceIds.bottomTitle)).getText().toString());
	}

	@Test
	public void showsTheGamesRow() throws Exception {
		GameEndpoints.of(server).addGame(new JSONObject().put("name", "Sky Ninja").put("icon_url", "")
				.put("open_url", "https://games.example/sky"));
		loginAs(addUser("1", "Ann"));
		KryptaniumAdapter.showKryptaniumView();
		settle();
		// With a game present, the bottom row is titled Games, and its tile shows the game's name.
		assertEquals("Games", ((TextView) top().findViewById(ResourceIds.bottomTitle)).getText().toString());
		assertEquals("Sky Ninja", text(ResourceIds.bottomGallery, 0, ResourceIds.tileTitle));
		open(ResourceIds.bottomGallery, 0);
		// Tapping the game starts a view intent for its open URL.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://games.example/sky", opened.getDataString());
	}
}
