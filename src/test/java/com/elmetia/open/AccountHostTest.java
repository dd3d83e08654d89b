/*
 * Calls KryptaniumAdapter as the game's native side would, with null listener arguments, and
 * checks the event lines that come back. Each line starts with an event prefix and a code,
 * followed by success, score and obj. The tests cover users made on the test server, login,
 * profile reads, renaming, logout, the login view and friend requests. One test switches the
 * answers to Unity messages.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The game's C++ side uses the account and friendship API through KryptaniumAdapter, and a Unity
 * host the same after getIsPlatformUnity.
 */
public class AccountHostTest extends HostCase {

	private static final String ACCOUNT = "dispatchEvent2C4KTAccountmanager what=";

	private static final String FRIENDSHIP = "dispatchEvent2C4KTFriendship what=";

	@Test
	public void gameUserLogsInReadsProfilesRenamesAndLogsOut() throws Exception {
		addUser("u-2", "Rival");
		// Setting this listener lets the login status change, code 100, be heard alongside each
		// call's own answer.
		KryptaniumAdapter.setLoginStatusChangedListener(null, null);

		// A game user login answers twice: code 103 carries the game user id, and code 100 carries
		// the account the SDK assigned.
		KryptaniumAdapter.loginWithGameUser("g-7", null, null);
		assertTrue(heard(ACCOUNT + "103 success=true").contains("gameUserId=g-7"));
		String me = KryptaniumAdapter.currentAccount().getUserId();
		assertTrue(heard(ACCOUNT + "100 success=true").contains("userId=" + me));
		assertTrue(KryptaniumAdapter.isLoggedIn());

		KryptaniumAdapter.userProfile("u-2", null, null);
		assertTrue(heard(ACCOUNT + "101 success=true").contains("nickname=Rival"));
		// An unknown user id fails with error code 150206 and the id as obj.
		KryptaniumAdapter.userProfile("u-404", null, null);
		assertTrue(heard(ACCOUNT + "101 success=false").contains("obj=u-404 error=KTError{code=150206"));

		// The new nickname must reach both the server's record and the cached current account.
		KryptaniumAdapter.setNickName("Kage", null, null);
		assertTrue(heard(ACCOUNT + "104 success=true").contains("nickname=Kage"));
		assertEquals("Kage", server.users.get(me).getString("nickname"));
		assertEquals("Kage", KryptaniumAdapter.currentAccount().getNickname());

		KryptaniumAdapter.logout();
		heard(ACCOUNT + "100 success=true score=0 obj=null");
		assertFalse(KryptaniumAdapter.isLoggedIn());
		assertNull(KryptaniumAdapter.currentAccount());
	}

	@Test
	public void loginViewReportsTheUserWhoLoggedInThroughItsScreens() throws Exception {
		addUser("u-3", "Hanzo");
		// Closing the view without logging in reports code 102 as failed, with a cancel error.
		KryptaniumAdapter.showLoginView(true, null, null);
		settle();
		tap(findText(screen(), "Close"));
		assertTrue(heard(ACCOUNT + "102 success=false score=0 obj=null error=KTError").contains("cancel"));

		KryptaniumAdapter.showLoginView(true, null, null);
		settle();
		tap(findText(screen(), "Log in with username and password"));
		((EditText) screen().findViewById(R.id.usernameInput)).setText("hanzo");
		((EditText) screen().findViewById(R.id.passwordInput)).setText("secretu-3");
		tap(screen().findViewById(R.id.loginButton));
		assertTrue(heard(ACCOUNT + "102 success=true").contains("userId=u-3, nickname=Hanzo"));
		assertTrue(KryptaniumAdapter.isLoggedIn());
	}

	@Test
	public void friendRequestSentAcceptedInItsViewAndListed() throws Exception {
		JSONObject sender = addUser("u-4", "Sender");
		addUser("u-5", "Taker");
		loginAs(sender);
		// One request sent gives obj=1.
		KryptaniumAdapter.sendFriendRequests(new ArrayList<String>(Arrays.asList("u-5")), 0, null, null);
		heard(FRIENDSHIP + "201 success=true score=0 obj=1 ");
		KryptaniumAdapter.logout();

		loginAs(server.users.get("u-5"));
		// The appear listener makes the opening of the view heard as code 0 before the list is
		// read.
		KryptaniumAdapter.setOnAppearListener(null, null);
		KryptaniumAdapter.showFriendRequestsView();
		heard("dispatchEvent2C4ElmeTia what=0 ");
		assertNotNull(findText(screen(), "Sender"));
		tap(findText(screen(), "Accept"));

		KryptaniumAdapter.friendList(null, null);
		String line = heard(FRIENDSHIP + "200 success=true");
		assertTrue(line, line.contains("userId=u-4, nickname=Sender"));
	}

	@Test
	public void unityHostGetsItsAnswersAsMessages() throws Exception {
		// After this call, answers go to the given object and method as UnitySendMessage lines.
		// Each carries a JSON body holding what, params and requestInfo.
		KryptaniumAdapter.getIsPlatformUnity();
		KryptaniumAdapter.loginWithGameUser("g-8", "Game", "OnLogin");
		String line = heard("UnitySendMessage Game.OnLogin ");
		JSONObject message = new JSONObject(line.substring(line.indexOf('{')));
		assertEquals(103, message.getInt("what"));
		assertEquals("g-8", message.getJSONObject("params").getString("gameUserId"));
		assertEquals("g-8", message.getJSONObject("requestInfo").getString("gameUserId"));
	}
}
