/*
 * Tests a conversation between two friends in the chat tab. Before each test, Ann (101) and Bob
 * (102) are added and befriended, and each test moves between them with switchTo and startChat.
 * The tests cover text both ways with the row's last message, the unread count and the tab badge,
 * gallery and camera images and the viewer, older messages loaded by dragging down, and deleting
 * one message and a whole conversation. imagesShown, badgeShown and pullDown read and drive the
 * panel saved by openChatTab.
 */
package com.elmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.res.ids.ResourceIds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Two friends chat from the panel's chat tab: text both ways with the unread count and the tab's
 * badge, images from the gallery and the camera shown in the image viewer, older messages, and
 * deleting a message and a conversation.
 */
public class ConversationTest extends ChatTestCase {

	private JSONObject ann;
	private JSONObject bob;

	@Before
	public void makeFriends() throws Exception {
		ann = addUser("101", "Ann");
		bob = addUser("102", "Bob");
		befriend(ann, bob);
	}

	private boolean badgeShown() {
		// Looks for the highlight inside the chat tab's own view, id 1005, the tab that
		// openChatTab opens.
		return panel.findViewById(1005).findViewById(ResourceIds.tabHighlight).getVisibility() == View.VISIBLE;
	}

	@Test
	public void friendsSendTextBothWaysAndReadingClearsTheUnreadCountAndBadge() throws Exception {
		startChat(ann, "Bob");
		say("Hello Bob");
		assertTrue(shows("Hello Bob"));
		tapOn(panel, "Back");
		// Back returns to the list, where the conversation row shows its last message.
		assertEquals("Hello Bob", text(ResourceIds.friendsRowInfo));

		switchTo(bob);
		assertTrue(badgeShown());
		// Bob has one unread message and the tab badge.
		assertEquals("1", text(ResourceIds.chatSessionUnread));
		tapOn(panel, "Ann");
		assertTrue(shows("Hello Bob"));
		say("Hi Ann");
		tapOn(panel, "Back");
		// Opening the conversation and replying clears both Bob's badge and his unread count.
		assertFalse(badgeShown());
		assertNull(shown(panel, ResourceIds.chatSessionUnread));
		assertEquals("Hi Ann", text(ResourceIds.friendsRowInfo));

		switchTo(ann);
		assertTrue(badgeShown());
		tapOn(panel, "Bob");
		assertTrue(shows("Hi Ann"));
		// Ann's badge stays until she opens the conversation.
		assertFalse(badgeShown());
	}

	private int imagesShown() {
		// Only laid-out rows are counted, and only those whose image view is shown with a
		// drawable.
		ListView list = (ListView) panel.findViewById(ResourceIds.messageList);
		int count = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = (ImageView) list.getChildAt(i).findViewById(ResourceIds.chatMessageImage);
			count += image.isShown() && image.getDrawable() != null ? 1 : 0;
		}
		return count;
	}

	@Test
	public void imagesFromTheGalleryAndTheCameraReachTheFriendAndOpenInTheViewer() throws Exception {
		startChat(ann, "Bob");
		tap(panel.findViewById(ResourceIds.addButton));
		tap(panel.findViewById(ResourceIds.galleryButton));
		// givePhoto answers the gallery's pick with a red picture. The camera, below, gets a green
		// one.
		givePhoto(picture(40, 30, 0xffff0000));
		waitFor(() -> imagesShown() == 1);
		tap(panel.findViewById(ResourceIds.addButton));
		tap(panel.findViewById(ResourceIds.cameraButton));
		givePhoto(picture(40, 30, 0xff00ff00));
		waitFor(() -> imagesShown() == 2);

		switchTo(bob);
		tapOn(panel, "Ann");
		waitFor(() -> imagesShown() == 2);
		ListView list = (ListView) panel.findViewById(ResourceIds.messageList);
		// The second laid-out row holds the later image. Tapping its bubble opens the viewer
		// dialog.
		tap(list.getChildAt(1).findViewById(ResourceIds.chatMessageBubble));
		waitFor(() -> {
			// The viewer must show a bitmap whose width is 40, the first number passed to picture.
			ImageView viewer = (ImageView) ShadowDialog.getLatestDialog().findViewById(ResourceIds.preview_image);
			return viewer != null && viewer.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) viewer.getDrawable()).getBitmap().getWidth() == 40;
		});
	}

	/** Drags the conversation down from its top, as a user scrolls up past the first message. */
	private void pullDown() throws Exception {
		View view = panel.findViewById(ResourceIds.pullRefreshView);
		// All four events share one timestamp. They drag from y 10 through 100 to 400 at x 50, and
		// settle lets the load finish.
		long now = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 50, step[1], 0));
		}
		settle();
	}

	@Test
	public void olderMessagesLoadOnScrollingUpAndMessagesAndConversationsCanBeDeleted() throws Exception {
		startChat(ann, "Bob");
		say("one");
		say("two");
		say("three");

		switchTo(ann);
		assertTrue(shows("three"));
		tapOn(panel, "Bob");
		// Opening the conversation shows recent messages only, so "one" appears only after the
		// drag.
		assertFalse(shows("one"));
		pullDown();
		assertTrue(shows("one") && shows("two") && shows("three"));

		// A long press on a message offers Delete for that message alone.
		longPress(panel, "two");
		pickInMenu("Delete");
		assertFalse(shows("two"));
		tapOn(panel, "Back");
		// A long press on the conversation row deletes the whole conversation.
		longPress(panel, "Bob");
		pickInMenu("Delete");
		assertFalse(shows("Bob"));

		switchTo(ann);
		// Reopening the tab shows no chats, so the deletion held.
		assertTrue(shows("No chats yet."));
	}
}
