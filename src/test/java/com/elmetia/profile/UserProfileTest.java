/*
 * Builds profiles through the SDK's own APIs, settling each call before the next. The setup makes
 * an author with 11 topics, 11 fans who like one topic and become friends, and authors who are or
 * are not friends of the viewer. The tests then open an author from the topic list and check the
 * counts, the paging of each list and the friend button. A shared listener keeps the last result,
 * so a fetched request list can be accepted.
 */
package com.elmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import com.elmetia.account.AccountTestCase;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.R;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.server.TopicEndpoints;

/**
 * Another user's profile page, reached from a topic's author, with their topics, the users who
 * liked them and their friends, each list a page at a time; a friend request offered only to one
 * who is not a friend, and said to be sent only when the server sent one.
 */
public class UserProfileTest extends AccountTestCase {

	private Object answer;

	/**
	 * Every API call here shares this listener and only the last result is kept, so each call is
	 * settled before answer is read.
	 */
	private final KTNetRequestListener keep = new KTNetRequestListener() {
		@Override
		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
			answer = result;
		}
	};

	@Test
	public void authorsProfileListsTopicsLikersAndFriendsPastTheirFirstPage() throws Exception {
		JSONObject ada = addUser("801", "Ada");
		loginAs(ada);
		for (int i = 0; i < 11; i++) {
			TopicApi.createTopic("Run " + i, 1, null, null);
			settle();
		}
		LoginManager.logout();
		String topicId = TopicEndpoints.of(server).topics().get(0).getString("topic_id");
		// Each fan, with ids 810 through 8110, likes the first topic and asks Ada to be friends,
		// then logs out so the next fan can log in.
		for (int i = 0; i < 11; i++) {
			loginAs(addUser("81" + i, "Fan" + i));
			TopicApi.likeTopic(topicId, keep);
			FriendApi.sendFriendRequest("801", keep);
			settle();
			LoginManager.logout();
		}
		loginAs(ada);
		FriendApi.fetchFriendRequests(0, 20, 0, keep);
		settle();
		// Ada fetches up to 20 requests, enough for all 11, and accepts each.
		for (BaseEntry request : ((ContactsResponse) answer).getItems()) {
			FriendApi.acceptRequest(((FriendEntry) request).id, keep);
			settle();
		}
		LoginManager.logout();

		loginAs(addUser("899", "Vic"));
		openTab(1001);
		ListView topics = (ListView) shown(ResourceIds.topicList);
		View avatar = null;
		// Not every row has an avatar, so rows are built one by one until the first one that does.
		for (int i = 0; avatar == null; i++) {
			avatar = topics.getAdapter().getView(i, null, topics).findViewById(ResourceIds.postAvatar);
		}
		tap(avatar);
		assertEquals("Ada", text(ResourceIds.profileName));
		assertEquals("Topics (11)", text(ResourceIds.profileTopicsRow));
		assertEquals("Liked by (11)", text(ResourceIds.profileLikesRow));
		assertEquals("Friends (11)", text(ResourceIds.profileFriendsRow));

		// Each list first shows one page (10 topics, 8 likers, 10 friends) and then all 11 after
		// scrolling.
		assertPaged(ResourceIds.profileTopicsRow, ResourceIds.listView, 10);
		assertPaged(ResourceIds.profileLikesRow, R.id.content_list, 8);
		assertPaged(ResourceIds.profileFriendsRow, ResourceIds.list_view, 10);
	}

	@Test
	public void friendRequestIsOfferedToNonFriendsAndSaidSentOnlyWhenSent() throws Exception {
		JSONObject kasimir = addUser("831", "Kasimir");
		JSONObject petra = addUser("832", "Petra");
		JSONObject olga = addUser("833", "Olga");
		JSONObject vera = addUser("834", "Vera");
		// Kasimir and Petra are friends, Olga has asked Kasimir, and Vera has no link to him. Each
		// of the three writes a topic so Kasimir can reach them from the list.
		befriend(kasimir, petra);
		ask(olga, "831");
		for (JSONObject author : new JSONObject[] { petra, olga, vera }) {
			loginAs(author);
			TopicApi.createTopic("Hi", 1, null, null);
			settle();
			LoginManager.logout();
		}
		loginAs(kasimir);
		openTab(1001);

		openAuthor("Petra");
		// A friend gets no button.
		assertNull(shown(screen(), ResourceIds.profileFriendButton));
		tap(findText(screen(), "Back"));

		openAuthor("Vera");
		// On a stranger's page the button sends a request and changes its label.
		press(ResourceIds.profileFriendButton);
		assertEquals("Friend request sent", text(ResourceIds.profileFriendButton));
		tap(findText(screen(), "Back"));

		// Olga's page opens while she is not yet a friend, and her request is then accepted behind
		// it. Pressing the button therefore adds nobody: it shows a toast and keeps its label.
		openAuthor("Olga");
		FriendApi.fetchFriendRequests(0, 20, 0, keep);
		settle();
		FriendApi.acceptRequest(((FriendEntry) ((ContactsResponse) answer).getItems().get(0)).id, keep);
		settle();
		press(ResourceIds.profileFriendButton);
		assertEquals("No friend could be added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Add friend", text(ResourceIds.profileFriendButton));
	}

	/** Taps the avatar of the author's topic in the topic list. */
	private static void openAuthor(String name) throws Exception {
		ListView topics = (ListView) shown(ResourceIds.topicList);
		// The loop has no bound of its own; it stops only when a row holds the name.
		for (int i = 0;; i++) {
			View row = topics.getAdapter().getView(i, null, topics);
			if (findText(row, name) != null) {
				tap(row.findViewById(ResourceIds.postAvatar));
				return;
			}
		}
	}

	/** Opens the row's list: a first page, then all 11 once scrolled to its end; then goes back. */
	private static void assertPaged(int row, int list, int firstPage) throws Exception {
		press(row);
		ListView view = (ListView) shown(list);
		assertEquals(firstPage, view.getAdapter().getCount());
		// Scrolls to the last row twice, settling each time, before the full 11 are expected.
		for (int i = 0; i < 2; i++) {
			view.setSelection(view.getCount() - 1);
			settle();
		}
		assertEquals(11, view.getAdapter().getCount());
		tap(findText(screen(), "Back"));
	}
}
