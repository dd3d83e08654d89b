package com.elmetia.addfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmetia.forum.api.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.server.TopicEndpoints;

/**
 * The panel's friends tab: the login prompt, recommendations, received requests, the friend list,
 * the liked members and the friends' activity, and the public API that reads the same friends.
 */
public class FriendsTabTest extends FriendsCase {

	@Test
	public void loginPromptLogsInThenRoutesToTheFriendsPage() throws Exception {
		addUser("1", "Ann");
		addUser("2", "Ben");
		openFriendsTab();
		// The "My friends" text is not what takes the tap. The view two levels above it does.
		tap((View) findText(screen(), "My friends").getParent().getParent());
		assertEquals("Log in to see your friends.", text(ResourceIds.promptText));

		tap(shown(ResourceIds.loginButton));
		tap(shown(ResourceIds.accountSettingsEntry));
		type(ResourceIds.usernameInput, "ann");
		type(ResourceIds.passwordInput, "secret1");
		tap(shown(ResourceIds.loginButton));
		later();
		// After logging in, Ann has no friends, so the tab routes her to recommendations.
		assertEquals("Recommended players", text(ResourceIds.navTitle));
		assertNotNull(row(ResourceIds.recommend_list, "Ben"));
	}

	@Test
	public void recommendationsAreAskedThenTheEmptyPageAddsFriends() throws Exception {
		loginAs(addUser("1", "Ann"));
		addUser("2", "Ben");
		addUser("3", "Cid");
		openFriendsTab();
		assertEquals("Recommended players", text(ResourceIds.navTitle));
		// Submitting stays disabled until a recommendation is selected.
		assertFalse(shown(ResourceIds.submit_button).isEnabled());
		tap(row(ResourceIds.recommend_list, "Ben"));
		tap(shown(ResourceIds.submit_button));
		later();

		// Asking does not make a friend, so the tab then shows its empty page.
		assertNotNull(findText(screen(), "No friends yet."));
		tap(shown(ResourceIds.addFriendButton));
		later();
		assertEquals("Add friends", text(ResourceIds.navTitle));
		assertNull("asked already", row(ResourceIds.friend_list, "Ben"));
		assertNotNull(row(ResourceIds.friend_list, "Cid"));
	}

	@Test
	public void requestsAreAcceptedRejectedAndDeniedThenBothAreFriends() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		JSONObject ben = addUser("2", "Ben");
		// Ann, Cid, Dee and Eve each ask Ben, so he has four requests.
		ask(ann, "2");
		ask(addUser("3", "Cid"), "2");
		ask(addUser("4", "Dee"), "2");
		ask(addUser("5", "Eve"), "2");
		loginAs(ben);
		game.pause().resume(); // the SDK looks for new requests, so the tab goes to My friends
		settle();
		openFriendsTab();
		later();
		// Both the badge and the request gallery count the four requests.
		assertEquals("4", text(ResourceIds.requestBadge));
		assertEquals(4, ((AdapterView<?>) shown(ResourceIds.requestGallery)).getAdapter().getCount());

		tap(shown(ResourceIds.requestBanner));
		later();
		tap(row(ResourceIds.request_list, "Ann").findViewById(ResourceIds.friendsRowButton));
		assertEquals("Friend request accepted.", ShadowToast.getTextOfLatestToast());
		// The second row button rejects Cid, which removes his row.
		tap(row(ResourceIds.request_list, "Cid").findViewById(ResourceIds.friendsRowButton2));
		assertNull(row(ResourceIds.request_list, "Cid"));
		// Denying all handles the requests still open, Dee's and Eve's.
		tap(shown(ResourceIds.navSecondSlot));
		assertEquals("Deny all friend requests?", text(ResourceIds.dialogMessage));
		tap(shown(ResourceIds.dialogPositiveButton));
		later();

		assertNotNull(row(ResourceIds.friendList, "Ann"));
		// With no requests left, the banner is hidden.
		assertEquals(View.GONE, screen().findViewById(ResourceIds.requestBanner).getVisibility());
		type(ResourceIds.searchInput, "Eve");
		// Eve was denied, so she is not a friend, and the search for her leaves Ann out.
		tap(shown(ResourceIds.searchButton));
		assertNull(row(ResourceIds.friendList, "Ann"));
		type(ResourceIds.searchInput, "An");
		tap(shown(ResourceIds.searchButton));
		tap(row(ResourceIds.friendList, "Ann"));
		later();
		assertEquals("Ann", text(ResourceIds.profileName));

		ElmeTia.dismiss();
		LoginManager.logout();
		loginAs(ann);
		openFriendsTab();
		// Accepting made the friendship both ways: Ann sees Ben as well.
		assertNotNull(row(ResourceIds.friendList, "Ben"));
	}

	@Test
	public void friendshipApiSendsRequestsAndListsWhatMyFriendsShows() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		befriend(addUser("2", "Ben"), ann);
		addUser("3", "Cid");
		loginAs(ann);
		final ArrayList<Object> heard = new ArrayList<Object>();
		// Ben is already Ann's friend, so the listener is expected to hear a count of 1, for Cid.
		KTFriendship.sendFriendRequests(0, new ArrayList<String>(Arrays.asList("2", "3")),
				new KTFriendship.OnAddFriendsListener() {
					@Override
					public void onAddFriendResult(boolean success, int count, KTError error) {
						heard.add(count);
					}
				});
		// settle lets the request finish before the list is asked for, which keeps the order count
		// first, then nicknames.
		settle();
		KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
			@Override
			public void onGetFriendsResult(boolean success, ArrayList<KTUser> friends, int count, KTError error) {
				for (KTUser friend : friends) {
					heard.add(friend.getNickname());
				}
			}
		});
		settle();
		// Cid's request is still pending, so he is not among the friends.
		assertEquals(Arrays.asList(1, "Ben"), heard);
		openFriendsTab();
		assertEquals(2, ((AdapterView<?>) shown(ResourceIds.friendList)).getAdapter().getCount());
		assertNotNull(row(ResourceIds.friendList, "Ben"));
	}

	@Test
	public void likedMembersAndThePagedFriendActivityOpenProfilesAndTopics() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		JSONObject ben = addUser("2", "Ben");
		befriend(ann, ben);
		loginAs(ann);
		// Ann posts 31 topics, enough that "Topic 1" falls outside the feed's first page.
		for (int i = 1; i <= 31; i++) {
			TopicApi.createTopic("Topic " + i, 1, null, null);
			settle();
		}
		LoginManager.logout();
		loginAs(ben);
		// Ben likes a topic by Ann, so she appears among the members shown on Ben's Friends page.
		TopicApi.likeTopic(TopicEndpoints.of(server).topics().get(0).getString("topic_id"), null);
		settle();

		openFriendsTab();
		// The tap goes to the parent of the "Friends" text.
		tap((View) findText(screen(), "Friends").getParent());
		later();
		tap(row(ResourceIds.mainGrid, "Ann"));
		assertEquals("Ann", text(ResourceIds.profileName));

		// Taps the view with id 1001, then opens the Friends page again, this time to read its
		// activity feed.
		tap(screen().findViewById(1001));
		tap((View) findText(screen(), "Friends").getParent());
		later();
		ListView feed = (ListView) shown(ResourceIds.actionList);
		assertNull(row(ResourceIds.actionList, "Topic 1"));
		// Selecting the last row scrolls the feed to its end, which loads the next page with the
		// oldest topic.
		feed.setSelection(feed.getAdapter().getCount() - 1);
		later();
		assertNotNull(row(ResourceIds.actionList, "Topic 1"));
		feed.setSelection(0);
		later();
		pull(shown(ResourceIds.pullRefreshView));
		later();
		// Pull-to-refresh reloads only the first page.
		assertNull("back to the first page", row(ResourceIds.actionList, "Topic 1"));
		tap(row(ResourceIds.actionList, "Topic 31"));
		assertEquals("Topic 31", text(ResourceIds.postText));
	}

	/** Pulls the view down far enough to refresh. */
	private static void pull(View view) {
		// The drag runs DOWN at y 10, MOVE to 200 and 400, then UP at 400, all at x 50 and 10 ms
		// apart, which is a 390-pixel pull.
		long now = SystemClock.uptimeMillis();
		float[] ys = { 10, 200, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, actions[i], 50, ys[i], 0));
		}
	}
}
