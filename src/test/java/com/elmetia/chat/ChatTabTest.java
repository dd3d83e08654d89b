package com.elmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elmetia.login.LoginManager;
import com.elmetia.open.KTFriendship;
import com.elmetia.res.R;
import com.elmetia.res.ids.ResourceIds;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.server.ChatEndpoints;

/**
 * The panel's chat tab: the login prompt and the first chat login, a chat login elsewhere, the
 * greeting of a new friendship, blocking a friend from the conversation's menu and unblocking them
 * in account settings, and the empty message.
 */
public class ChatTabTest extends ChatTestCase {

	@Test
	public void theTabAsksToLogInThenChatLogsInAndShowsNoChatsYet() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		openChatTab();
		assertTrue(shows("Log in to chat with friends."));
		tap(shown(panel, ResourceIds.loginButton));
		// The prompt's login button leads to the phone login entry.
		assertNotNull(shown(panel, ResourceIds.phoneLoginEntry));

		loginAs(ann);
		assertEquals(1, KTChat.loginStatus(activity));
		assertTrue(shows("No chats yet."));
		// Bob is not Ann's friend, yet his message is expected after one poll.
		sendFrom(addUser("102", "Bob"), "Hi Ann");
		poll();
		assertTrue(shows("Bob") && shows("Hi Ann"));
	}

	/** Another device of a user calls the chat service; its answer code. */
	private int callAs(JSONObject user, String path, String params) throws Exception {
		// The body is a form: a fresh session token for the user, then the given parameters. The
		// reply is read as UTF-8 JSON.
		HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl() + "/" + path).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("user_token=" + server.createSession(user.getString("user_id")) + "&" + params)
				.getBytes());
		return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getInt("code");
	}

	/** The friend sends Ann (101) a text message from another device. */
	private int sendFrom(JSONObject friend, String text) throws Exception {
		// The receiver is fixed to 101, so this only reaches Ann. extras is a URL-encoded empty
		// JSON object, and the text is URL-encoded.
		return callAs(friend, "chat/message/send",
				"receiver_id=101&type=3&extras=%7B%7D&text=" + URLEncoder.encode(text, "UTF-8"));
	}

	@Test
	public void aChatLoginElsewhereLogsOutHereWithANotice() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		switchTo(ann);
		// A chat login for user 101 from another session. The next poll then finds that this
		// device was logged out.
		callAs(ann, "chat/user/login", "user_id=101");
		poll();
		assertFalse(LoginManager.isLoggedIn());
		assertEquals("You were logged out of chat because you logged in elsewhere.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acceptingAFriendRequestGreetsTheNewFriendInChat() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		JSONObject bob = addUser("102", "Bob");
		// Ann asks Bob. When Bob accepts from the requests view, Ann's chat tab shows the greeting
		// from Bob.
		ask(ann, "102");
		loginAs(bob);
		KTFriendship.showFriendRequestsView();
		settle();
		tapOn(screen(), "Accept");

		switchTo(ann);
		assertTrue(shows("Bob") && shows("You are friends now. Say hello!"));
	}

	@Test
	public void aBlockedFriendsMessagesStopUntilUnblockedInAccountSettings() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		JSONObject bob = addUser("102", "Bob");
		befriend(ann, bob);
		startChat(ann, "Bob");
		sendFrom(bob, "one");
		poll();
		assertTrue(shows("one"));

		// Blocking is chosen from the menu in the nav's second slot, then confirmed.
		tap(shown(panel, ResourceIds.navSecondSlot));
		pickInMenu("Block");
		confirm();
		assertTrue(shows("Bob (blocked)"));
		// The server refuses Bob's message with the BLOCKED code, so no poll can show it.
		assertEquals(ChatEndpoints.BLOCKED, sendFrom(bob, "two"));
		poll();
		assertFalse(shows("two"));

		// Unblocking goes through the view with id 1003, then profile settings and the blocked
		// users row.
		tap(panel.findViewById(1003));
		tap(shown(panel, ResourceIds.profileSettingsButton));
		tap(shown(panel, R.id.blocked_users_row));
		tapOn(panel, "Unblock");
		confirm();
		assertTrue(shows("Nobody is blocked."));
		// After unblocking, Bob's send succeeds with code 0.
		assertEquals(0, sendFrom(bob, "three"));
	}

	@Test
	public void aMessageToAFriendWhoBlocksShowsFailedAndIsResentOnceUnblocked() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		JSONObject bob = addUser("102", "Bob");
		befriend(ann, bob);
		// Ann blocks Bob on the server before he writes, so his message shows as failed.
		callAs(ann, "chat/block/add", "target_id=102");
		startChat(bob, "Ann");
		say("hi");
		tap(shown(panel, ResourceIds.chatMessageFailed));
		pickInMenu("Resend");
		// A resend while the block lasts fails again.
		assertNotNull(shown(panel, ResourceIds.chatMessageFailed));

		callAs(ann, "chat/block/remove", "target_id=102");
		tap(shown(panel, ResourceIds.chatMessageFailed));
		pickInMenu("Resend");
		assertNull(shown(panel, ResourceIds.chatMessageFailed));
		assertTrue(shows("hi"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		JSONObject ann = addUser("101", "Ann");
		JSONObject bob = addUser("102", "Bob");
		befriend(ann, bob);
		startChat(ann, "Bob");
		TextView input = (TextView) shown(panel, ResourceIds.inputText);
		// With empty input there is no Send button shown, so nothing can be sent.
		assertNull(shown(panel, ResourceIds.sendButton));
		input.setText("Hi");
		assertNotNull(shown(panel, ResourceIds.sendButton));
		input.setText("");
		assertNull(shown(panel, ResourceIds.sendButton));

		switchTo(bob);
		// Nothing was sent, so Bob has no conversation.
		assertTrue(shows("No chats yet."));
	}
}
