/*
 * Walks the profile tab and the account settings page as a logged-in user. Each setting is changed
 * through its row and the form it opens, and the test checks both the user's record on the test
 * server and the text the page then shows. Switch states are checked across a rebuilt activity,
 * and a logout from the settings page must be heard by the login status listener. One test logs
 * out while a save is still running.
 */
package com.elmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.elmetia.account.AccountTestCase;
import com.elmetia.core.CoreConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.res.ids.ResourceIds;

import org.json.JSONObject;
import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile tab and the account settings page it leads to.
 */
public class AccountSettingsTest extends AccountTestCase {

	/**
	 * Makes user 701, logs in, and opens the profile tab and its settings button. It returns the
	 * server record so tests can read what the page saved.
	 */
	private JSONObject openSettings() throws Exception {
		JSONObject user = addUser("701", "Pia");
		loginAs(user);
		openProfileTab();
		press(ResourceIds.profileSettingsButton);
		return user;
	}

	@Test
	public void profileTabShowsTheUserOrTheLoginPage() throws Exception {
		// Logged out, the tab shows the phone login entry; logged in, it shows the user's name.
		openProfileTab();
		shown(ResourceIds.phoneLoginEntry);
		press(ResourceIds.panel_close);
		loginAs(addUser("700", "Ole"));
		openProfileTab();
		assertEquals("Ole", text(ResourceIds.profileName));
	}

	@Test
	public void changesAvatarNicknameAndGender() throws Exception {
		JSONObject user = openSettings();
		press(R.id.setting_avatar_row);
		// givePhoto answers the picker intent the row started, which must ask for content. The
		// upload then stores a head_url on the test server, and the new avatar shows once its
		// loader's thread has set it.
		assertEquals(Intent.ACTION_GET_CONTENT, givePhoto(picture(64, 48, 0)).getAction());
		assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
		assertTrue(user.getString("head_url").startsWith(server.getUrl()));
		ImageView avatar = (ImageView) shown(R.id.setting_avatar_kt_setting_avatar_iv);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable); // the loader's own thread
		assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		// The nickname form opens filled with the current name, and Done saves the new name on the
		// server and on the page.
		press(R.id.setting_username_register);
		assertEquals("Pia", text(ResourceIds.input_field));
		type(ResourceIds.input_field, "Pippa");
		press(ResourceIds.done_button);
		assertEquals("Pippa", user.getString("nickname"));
		assertEquals("Pippa", text(R.id.kt_nickname_off));

		press(R.id.setting_gender_row);
		pickInMenu("Female");
		// Female is stored as gender 2.
		assertEquals(2, user.getInt("gender"));
		assertEquals("Female", text(R.id.kt_gender));
	}

	@Test
	public void changesThePasswordAfterTheServerRefusesAWrongOldOne() throws Exception {
		openSettings();
		// This row opens the password form, with the old password in the input field and the new
		// one in the confirm field.
		press(R.id.setting_phone_row);
		type(ResourceIds.input_field, "wrong701");
		type(ResourceIds.confirm_field, "fresh701");
		press(ResourceIds.done_button);
		assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
		// After the server refuses the wrong old password, the form stays open with the new
		// password still typed, so only the old one is typed again.
		type(ResourceIds.input_field, "secret701");
		press(ResourceIds.done_button);
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());

		// Logging in again with the new password shows the server took it.
		LoginManager.logout();
		LoginManager.login("pia", "fresh701", new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
			}
		});
		settle();
		assertTrue(LoginManager.isLoggedIn());
	}

	@Test
	public void bindsAnEmailAndAPhoneWithItsSmsCode() throws Exception {
		JSONObject user = openSettings();
		press(R.id.bind_email_row);
		type(ResourceIds.input_field, "pia@example.com");
		press(ResourceIds.done_button);
		assertEquals("pia@example.com", user.getString("email"));
		assertEquals("pia@example.com", text(R.id.setting_bind_email));

		// This row opens the phone binding. The SMS code sent to the full number is typed into the
		// field with id region_field before binding.
		press(R.id.password_row);
		type(ResourceIds.phone_field, "5550007777");
		press(ResourceIds.send_code_button);
		type(ResourceIds.region_field, codeSentTo("+15550007777"));
		press(ResourceIds.bind_button);
		assertEquals("5550007777", user.getString("phone_number"));
		assertEquals("5550007777", text(R.id.setting_bind_phone));
	}

	@Test
	public void emailBoundWhileTheGameLogsOutIsSavedOnTheServer() throws Exception {
		CoreConfig.homeTabEnabled = false; // the message box tab, whose pages stay after a logout
		try {
			JSONObject user = addUser("701", "Pia");
			loginAs(user);
			openTab(1004);
			press(ResourceIds.navSecondSlot);
			press(R.id.bind_email_row);
			type(ResourceIds.input_field, "pia@example.com");
			// The click is not settled before the logout, so the save runs while the game logs
			// out. The server must still get the email, and the toast must still show.
			shown(ResourceIds.done_button).performClick();
			KTAccountManager.logout();
			settle();
			assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
			assertEquals("pia@example.com", user.getString("email"));
		} finally {
			CoreConfig.homeTabEnabled = true;
		}
	}

	@Test
	public void switchesStayAcrossARestartAndLogoutTellsTheHost() throws Exception {
		openSettings();
		shown(R.id.cb_sound).performClick();
		shown(R.id.cb_receive_new_status).performClick();
		press(ResourceIds.panel_close);
		// The activity is rebuilt, so the switch states must come from what was stored rather than
		// from the old views.
		game.pause().stop().destroy();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		settle();
		openProfileTab();
		press(ResourceIds.profileSettingsButton);
		assertFalse(((CheckBox) shown(R.id.cb_sound)).isChecked());
		assertFalse(((CheckBox) shown(R.id.cb_receive_new_status)).isChecked());

		final Boolean[] heard = new Boolean[1];
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(boolean isLogin, KTUser user) {
				heard[0] = isLogin;
			}
		});
		// Logging out from this row's dialog is heard as false by the status listener, and the
		// page then shows Pia as the single account name.
		press(R.id.rl_username);
		press(ResourceIds.dialogNegativeButton);
		assertEquals(Boolean.FALSE, heard[0]);
		assertEquals("Pia", text(ResourceIds.singleAccountName));
	}

	@Test
	public void blockedUsersRowOpensTheChatsBlockedList() throws Exception {
		openSettings();
		// This row leads to the chats' blocked users list.
		press(R.id.blocked_users_row);
		assertEquals("Blocked users", text(ResourceIds.navTitle));
	}
}
