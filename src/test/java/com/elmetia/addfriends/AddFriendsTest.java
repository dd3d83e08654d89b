package com.elmetia.addfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.ResourceIds;
import com.kryptanium.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import standin.sns.StandInSnsPlugin;

/**
 * Adding friends: suggestions and search, friends on an SNS platform, people nearby and the
 * phone's contacts.
 */
public class AddFriendsTest extends FriendsCase {

	@Test
	public void suggestionsArePickedAndAskedAndSearchedByNickname() throws Exception {
		addUser("2", "Ben");
		addUser("3", "Cid");
		addUser("4", "Dee");
		openAddFriends();
		// Sending stays disabled until at least one suggestion is selected.
		assertFalse(shown(ResourceIds.send_invite_button).isEnabled());
		tap(row(ResourceIds.friend_list, "Ben"));
		tap(row(ResourceIds.friend_list, "Cid"));
		tap(shown(ResourceIds.send_invite_button));
		assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sent", label(row(ResourceIds.friend_list, "Ben")));
		assertEquals("Sent", label(row(ResourceIds.friend_list, "Cid")));
		// Dee was not selected, so her row's button is hidden and label gives null.
		assertNull(label(row(ResourceIds.friend_list, "Dee")));

		// The search is expected to find "Dee" from the lower-case fragment "de".
		type(ResourceIds.search_input, "de");
		tap(shown(ResourceIds.search_action_text));
		assertNotNull(row(ResourceIds.friend_list, "Dee"));
		assertNull(row(ResourceIds.friend_list, "Ben"));
		// Clearing the search brings back the suggestions, minus the users asked earlier in this
		// test.
		type(ResourceIds.search_input, "");
		assertNotNull(row(ResourceIds.friend_list, "Dee"));
		assertNull("asked already", row(ResourceIds.friend_list, "Cid"));
		assertTrue(shown(ResourceIds.share_button).isShown());
	}

	@Test
	public void snsInvitationListsThePlatformFriendsWhoPlay() throws Exception {
		// sns_list links Dee to the platform friend "sns-dee" under the plugin's name. Zed has no
		// such user, so he must not be listed.
		addUser("4", "Dee").put("sns_list", new JSONObject().put(StandInSnsPlugin.NAME, "sns-dee"));
		StandInSnsPlugin.setAccount(new KTSNSUser("sns-ann", "Ann"), new ArrayList<KTSNSUser>(
				Arrays.asList(new KTSNSUser("sns-dee", "Dee S."), new KTSNSUser("sns-zed", "Zed"))));
		openAddFriends();
		tap(shown(ResourceIds.share_button));
		pickInMenu("Stand-in SNS");
		assertEquals("Stand-in SNS Friends", text(ResourceIds.navTitle));
		View dee = row(ResourceIds.friends_list, "Dee");
		// Dee's row shows her nickname and her platform name.
		assertNotNull(findText(dee, "Dee S."));
		assertNull(row(ResourceIds.friends_list, "Zed"));
		tap(dee.findViewById(ResourceIds.friendsRowButton));
		assertEquals("Friend request sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sent", label(dee));
	}

	@Test
	public void nearbyUsersAreFoundAfterConsentAndAFix() throws Exception {
		// Ben's location is uploaded while he is logged in. He then logs out so that
		// openAddFriends can log in Ann.
		loginAs(addUser("2", "Ben"));
		FriendApi.uploadLocation(13.40, 52.52, null);
		settle();
		LoginManager.logout();
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Location and the GPS provider are turned on so that the page can get a fix.
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		openAddFriends();
		tap(shown(ResourceIds.nearby_button));
		assertEquals("Find people nearby using your location?", text(ResourceIds.dialogMessage));
		tap(shown(ResourceIds.dialogPositiveButton));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(13.41);
		fix.setLatitude(52.53);
		// The fix lies close to the coordinates uploaded for Ben.
		shadowOf(locations).simulateLocation(fix);
		settle();

		tap(row(ResourceIds.listView, "Ben"));
		tap(shown(ResourceIds.addButton));
		assertEquals("Friend requests sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sent", label(row(ResourceIds.listView, "Ben")));
	}

	@Test
	public void contactsAreMatchedAfterConsentAndOthersInvitedBySms() throws Exception {
		// Ben's phone number on the server matches the contact "Benny" below.
		addUser("2", "Ben").put("phone_number", "5550002").put("phone_regioncode", "1");
		RoboCursor phones = new RoboCursor();
		phones.setColumnNames(Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER));
		// Contact 13 has no name and two numbers. Zoe's number matches no user.
		phones.setResults(new Object[][] { { "11", "Benny", "5550002" }, { "12", "Zoe", "5550009" },
				{ "13", null, "5550010" }, { "13", null, "5550011" } });
		// The fake rows are served for queries on Phone.CONTENT_URI.
		shadowOf(activity.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
		openAddFriends();
		tap(shown(ResourceIds.contacts_button));
		assertEquals("Allow access to your contacts to find friends who play?", text(ResourceIds.dialogMessage));
		tap(shown(ResourceIds.dialogPositiveButton));
		// Waits for the matched contact to appear instead of a fixed delay.
		waitFor(() -> findText(screen(), "Benny") != null);
		assertNotNull("a contact with no name is listed by its numbers", row(ResourceIds.contentList, "5550011"));

		tap(row(ResourceIds.contentList, "Zoe").findViewById(ResourceIds.friendsRowButton));
		// Tapping Zoe's button starts an activity, read back here as an SMS intent to her number.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550009", sms.getDataString());
		// The SMS text carries the inviting user's nickname.
		assertTrue(sms.getStringExtra("sms_body").contains("Ann"));
		tap(row(ResourceIds.contentList, "Benny").findViewById(ResourceIds.friendsRowButton));
		// A contact matched to a user gets a friend request instead of an SMS.
		assertEquals("Sent", label(row(ResourceIds.contentList, "Benny")));
	}

	/** Ann, with no friends yet, skips the recommendations and taps the empty page's button. */
	private void openAddFriends() throws Exception {
		// This adds user 1 on every call, so each test calls it only once.
		loginAs(addUser("1", "Ann"));
		openFriendsTab();
		// A new user with no friends first lands on the recommended players.
		tap(findText(screen(), "Skip"));
		later();
		tap(shown(ResourceIds.addFriendButton));
		later();
	}

	/** The label of the row's button, or null when it has none. */
	private static String label(View row) {
		TextView button = (TextView) row.findViewById(ResourceIds.friendsRowButton);
		// INVISIBLE and GONE both count as no button.
		return button.getVisibility() == View.VISIBLE ? String.valueOf(button.getText()) : null;
	}
}
