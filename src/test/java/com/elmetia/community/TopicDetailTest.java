package com.elmetia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.ResourceIds;
import com.kryptanium.plugin.sns.KTSNSUser;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TopicEndpoints;
import standin.sns.StandInSnsPlugin;

/**
 * A topic's detail page, opened from the community list: replies, likes, deleting, reporting,
 * sharing, its image and its author.
 */
public class TopicDetailTest extends CommunityTestCase {

	/** Opens the community tab and taps its first topic; returns the reply list. */
	private ListView openTopic() throws Exception {
		// The tap pushes the detail page, so the reply list is looked up on the new top page, not
		// on the community list.
		tap(rows(openCommunity()).get(0));
		return (ListView) top().findViewById(ResourceIds.reply_list);
	}

	/** The view with the id in the list's row (the topic itself first) whose post has the text. */
	private static View button(ListView list, String text, int id) {
		// The row index is the text's position among the posts, with the topic at 0; a text that
		// is not shown gives -1, and get then throws IndexOutOfBoundsException.
		return rows(list).get(posts(list).indexOf(text)).findViewById(id);
	}

	private static String text(ListView list, String post, int id) {
		// Used for the like labels and the note line, which are compared as plain strings.
		return ((TextView) button(list, post, id)).getText().toString();
	}

	@Test
	public void showsRepliesPagedAndReplies() throws Exception {
		JSONObject bob = addUser("2", "Bob");
		post(bob, 1, null, "Best ninja?");
		// Twelve replies are more than the first page shows, so a second page is needed.
		String[] replies = new String[12];
		for (int i = 0; i < replies.length; i++) {
			replies[i] = "Answer " + i;
		}
		reply(bob, replies);
		loginAs(addUser("1", "Ann"));
		ListView list = openTopic();
		// The first page holds the topic plus ten replies, 11 rows; scrolling to the last row and
		// waiting loads the other two, giving 13.
		assertEquals(11, posts(list).size());
		assertEquals(Arrays.asList("Best ninja?", "Answer 0"), posts(list).subList(0, 2));
		list.setSelection(list.getCount() - 1);
		later(100);
		assertEquals(13, posts(list).size());

		tap(top().findViewById(ResourceIds.reply_button));
		View page = top();
		View publish = page.findViewById(ResourceIds.publishButton);
		// Publish starts disabled on the empty reply page; further down, the test waits for it to
		// become enabled after both a photo and text are given.
		assertFalse(publish.isEnabled());
		tap(page.findViewById(ResourceIds.replyAddImage));
		// The 300 ms wait comes before choosing Gallery in the menu that the image button opens.
		later(300);
		pickInMenu("Gallery");
		givePhoto(picture());
		((EditText) page.findViewById(ResourceIds.replyContent)).setText("Kai, surely");
		waitFor(() -> publish.isEnabled());
		tap(publish);
		// The topic's note already counts 13 replies, the twelve seeded plus the new one, before
		// the new reply is scrolled into view.
		assertEquals("0 likes · 13 replies", text(list, "Best ninja?", ResourceIds.postNote));
		list.setSelection(list.getCount() - 1);
		later(100);
		// After the next page loads, the list holds the topic and 13 replies, so the new reply is
		// at index 13, the last.
		assertEquals("Kai, surely", posts(list).get(13));
		ImageView image = (ImageView) button(list, "Kai, surely", ResourceIds.postImage);
		// The attached photo loads asynchronously, so the test waits for the reply row's drawable.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void likesTheTopicAndOthersReplies() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		JSONObject bob = addUser("2", "Bob");
		post(bob, 1, null, "Best ninja?");
		reply(bob, "Bob's answer");
		// Ann's own reply is the one whose like must be refused.
		reply(ann, "Ann's answer");
		loginAs(ann);
		ListView list = openTopic();
		tap(button(list, "Best ninja?", ResourceIds.postLike));
		tap(button(list, "Bob's answer", ResourceIds.postLike));
		tap(button(list, "Ann's answer", ResourceIds.postLike));
		// Only the third tap gives this toast; the counts below show the first two likes counted
		// once each and Ann's own reply left at 0.
		assertEquals("You cannot like your own post.", ShadowToast.getTextOfLatestToast());
		assertEquals("Like (1)", text(list, "Best ninja?", ResourceIds.postLike));
		assertEquals("Like (1)", text(list, "Bob's answer", ResourceIds.postLike));
		assertEquals("Like (0)", text(list, "Ann's answer", ResourceIds.postLike));
	}

	@Test
	public void deletesOwnReplyAndTopicAfterConfirming() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		post(ann, 1, null, "Best ninja?");
		reply(addUser("2", "Bob"), "Bob's answer");
		reply(ann, "Ann's answer");
		loginAs(ann);
		ListView list = openTopic();
		// Delete is hidden on another user's reply but offered on Ann's own reply and topic.
		assertEquals(View.GONE, button(list, "Bob's answer", ResourceIds.postDelete).getVisibility());
		tap(button(list, "Ann's answer", ResourceIds.postDelete));
		// Deleting asks for confirmation first; OK in the dialog carries it out.
		tap(findText(screen(), "OK"));
		assertEquals(Arrays.asList("Best ninja?", "Bob's answer"), posts(list));

		tap(button(list, "Best ninja?", ResourceIds.postDelete));
		tap(findText(screen(), "OK"));
		// Deleting the topic itself removes it on the server and returns to the community list,
		// which is then empty.
		assertTrue(TopicEndpoints.of(server).topics().isEmpty());
		assertEquals(0, posts((ListView) top().findViewById(ResourceIds.topicList)).size());
	}

	@Test
	public void leavesTheTopicWhileAReplyIsBeingDeleted() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		post(ann, 1, null, "Best ninja?");
		reply(ann, "Ann's answer");
		loginAs(ann);
		ListView list = openTopic();
		tap(button(list, "Ann's answer", ResourceIds.postDelete));
		// performClick returns true only when a click listener ran, so the delete has started
		// before the page is left without settling.
		assertTrue(findText(screen(), "OK").performClick());
		PanelManager.getTabHost().back(activity);
		settle();
		// Going back mid-request must land on the community list with the topic still listed.
		assertEquals(Arrays.asList("Best ninja?"), posts((ListView) top().findViewById(ResourceIds.topicList)));
	}

	@Test
	public void reportsATopicAndAReplyWithAReason() throws Exception {
		JSONObject bob = addUser("2", "Bob");
		post(bob, 1, null, "Best ninja?");
		reply(bob, "Bob's answer");
		loginAs(addUser("1", "Ann"));
		ListView list = openTopic();
		for (String post : new String[] { "Best ninja?", "Bob's answer" }) {
			tap(button(list, post, ResourceIds.postReport));
			View submit = top().findViewById(ResourceIds.reportSubmit);
			// Submit stays disabled until a reason is chosen; the tappable reason row is the
			// parent of its "Spam" label.
			assertFalse(submit.isEnabled());
			tap((View) findText(top(), "Spam").getParent());
			tap(submit);
			assertNotNull(findText(top(), "Report sent"));
			// The second nav slot leaves the report page, so the next pass starts from the detail
			// page again.
			tap(top().findViewById(ResourceIds.navSecondSlot));
		}
		// One report per pass, in loop order: type 1 for the topic with id 1, then type 3 for the
		// reply with id 2, both from user "1", Ann.
		assertEquals("[{\"type\":1,\"type_id\":1,\"rtype\":\"1\",\"user_id\":\"1\"}, "
				+ "{\"type\":3,\"type_id\":2,\"rtype\":\"1\",\"user_id\":\"1\"}]",
				TopicEndpoints.of(server).reports.toString());
	}

	@Test
	public void sharesATopicToTheSns() throws Exception {
		post(addUser("2", "Bob"), 1, picture(), "Look at this jump");
		// The server is given a share reward; the hasNewStatus checks for key 1 around the share
		// expect it to change from false to true.
		TopicEndpoints.of(server).setShareReward(new JSONObject().put("type", "reward").put("title", "Thanks")
				.put("rewards", new JSONArray().put(new JSONObject().put("type_id", 1).put("name", "Coins").put("value", 5))));
		StandInSnsPlugin.setAccount(new KTSNSUser("sns-1", "Ann"), null);
		loginAs(addUser("1", "Ann"));
		openTopic();
		later(500); // the share button ignores a tap within 500 ms of the clock's start
		tap(top().findViewById(ResourceIds.navSecondSlot));
		ViewGroup bar = (ViewGroup) popup();
		assertFalse(ExperimentUtil.hasNewStatus(1));
		// The popup's first item posts to the SNS; that post must carry the topic text and an
		// image whose string starts with the topic's first image URL.
		tap(bar.getChildAt(0));
		assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
		assertEquals("Look at this jump", StandInSnsPlugin.posts.get(0).get("text"));
		assertTrue(String.valueOf(StandInSnsPlugin.posts.get(0).get("image")).startsWith(
				TopicEndpoints.of(server).topics().get(0).getJSONArray("images").getString(0)));
		assertTrue(ExperimentUtil.hasNewStatus(1));
	}

	@Test
	public void opensTheImageAndTheAuthor() throws Exception {
		post(addUser("2", "Bob"), 1, picture(), "Look at this jump");
		loginAs(addUser("1", "Ann"));
		ListView list = openCommunity();
		// The image and the avatar are tapped on the community list's row, not on the detail page.
		tap(rows(list).get(0).findViewById(ResourceIds.postImage));
		ImageView image = (ImageView) screen().findViewById(ResourceIds.preview_image);
		waitFor(() -> image.getDrawable() != null);
		// Back on the image dialog closes it before the avatar is tried.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(rows(list).get(0).findViewById(ResourceIds.postAvatar));
		// The avatar opens the author's profile page, which must show Bob.
		assertTrue(PanelManager.getTabHost().getTopController() instanceof UserProfileController);
		assertNotNull(findText(top(), "Bob"));
	}
}
