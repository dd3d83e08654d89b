package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.core.ChannelConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.ResourceIds;
import com.kryptanium.plugin.sns.KTSNSUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.AccountEndpoints;
import standin.sns.StandInSnsPlugin;

/**
 * The login and registration pages, reached from the panel's profile tab (its login page) and
 * from KTAccountManager.showLoginView.
 */
public class LoginTest extends AccountTestCase {

	/** The profile tab's login page, then its registration page. */
	private void openPhoneRegistration() throws Exception {
		// The path runs from the profile tab to account settings, then to its login page, then to
		// registration.
		openProfileTab();
		press(ResourceIds.accountSettingsEntry);
		press(ResourceIds.accountLoginButton);
		press(ResourceIds.registerEntry);
	}

	@Test
	public void registersByPhoneThenLogsInWithPhoneAndPassword() throws Exception {
		openPhoneRegistration();
		type(ResourceIds.phone_register_phone, "5550001111");
		press(ResourceIds.phone_register_send_code);
		// The number was typed without a country code; the test expects the SMS under the same
		// number with +1 in front.
		String code = codeSentTo("+15550001111");
		type(ResourceIds.phone_register_code, code);
		type(ResourceIds.phone_register_nickname, "Kim");
		press(ResourceIds.phone_register_submit);
		assertEquals("Registered.", ShadowToast.getTextOfLatestToast());

		type(ResourceIds.phoneInput, "5550001111");
		type(ResourceIds.passwordInput, "wrong1");
		press(ResourceIds.loginButton);
		// The first wrong password only toasts; the same failure a second time brings up the
		// dialog that offers registration.
		assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
		press(ResourceIds.loginButton);
		assertEquals("Login failed twice. Register this phone number?", text(ResourceIds.dialogMessage));
		assertEquals("Register now", text(ResourceIds.dialogPositiveButton));
		// The negative button dismisses the offer and leaves the user logged out.
		press(ResourceIds.dialogNegativeButton);
		assertFalse(LoginManager.isLoggedIn());

		// The test expects the SMS code from registration to work as the login password.
		type(ResourceIds.passwordInput, code);
		press(ResourceIds.loginButton);
		assertTrue(LoginManager.isLoggedIn());
		assertEquals("Kim", text(ResourceIds.profileName));
	}

	@Test
	@Config(qualifiers = "en")
	public void sendsTheCodeAndTakesAPickedCountryWhenTheLocaleNamesNone() throws Exception {
		openPhoneRegistration();
		type(ResourceIds.phone_register_phone, "5550003333");
		press(ResourceIds.phone_register_send_code);
		assertEquals("The code was sent by SMS.", ShadowToast.getTextOfLatestToast());
		press(ResourceIds.phone_register_country);
		pickInMenu("Afghanistan( +93 )");
		// Menu entries read as name plus dialing code, and after the pick the field shows the
		// country's letter code with the dialing code.
		assertEquals("AF+93", text(ResourceIds.phone_register_country));
	}

	@Test
	public void logsInByPhoneAndSmsCodeThenCompletesTheProfile() throws Exception {
		openProfileTab();
		press(ResourceIds.phoneLoginEntry);
		press(ResourceIds.phoneLoginButton);
		type(ResourceIds.phone_login_phone, "5550002222");
		press(ResourceIds.phone_login_send_code);
		type(ResourceIds.phone_login_code, codeSentTo("+15550002222"));
		type(ResourceIds.phone_login_nickname, "Lee");
		press(ResourceIds.phone_login_submit);
		assertTrue(LoginManager.isLoggedIn());

		type(ResourceIds.nicknameInput, "Lena");
		press(ResourceIds.genderButton);
		pickInMenu("Female");
		assertEquals("Female", text(ResourceIds.genderText));
		press(ResourceIds.avatarImage);
		// Tapping the avatar asks for a picture with ACTION_GET_CONTENT, and givePhoto answers
		// that request as the gallery would.
		assertEquals(Intent.ACTION_GET_CONTENT, givePhoto(picture(64, 48, 0)).getAction());
		press(ResourceIds.profileSubmit);

		JSONObject user = server.users.get(LoginManager.getCurrentUser().userId);
		assertEquals("Lena", user.getString("nickname"));
		// The test expects the server to store Female as gender 2.
		assertEquals(2, user.getInt("gender"));
		assertTrue(user.getString("head_url").startsWith(server.getUrl()));
		assertEquals("Lena", text(ResourceIds.profileName));
	}

	@Test
	public void logsInThroughAnSnsPlatformAndSkipsTheProfile() throws Exception {
		StandInSnsPlugin.setAccount(new KTSNSUser("sns-7", "Ann"), null);
		openProfileTab();
		tapSnsIcon();
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		// After an SNS login a profile page appears, and Skip leaves the platform's nickname in
		// place.
		tap(findText(screen(), "Skip"));
		assertEquals("Ann", text(ResourceIds.profileName));
	}

	@Test
	public void resumesAPendingLoginByItsToken() throws Exception {
		StandInSnsPlugin.setAccount(new KTSNSUser("sns-8", "Bo"), null);
		openProfileTab();
		tapSnsIcon();
		// The panel is closed after the SNS login, so the login view opened next is the one that
		// offers to resume it.
		press(ResourceIds.panel_close);
		// A one-element array lets the anonymous listener store the user it hears.
		final KTUser[] heard = new KTUser[1];
		KTAccountManager.showLoginView(true, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				heard[0] = user;
			}
		});
		settle();
		press(ResourceIds.resumeLoginButton);
		assertEquals("Bo", heard[0].getNickname());
	}

	@Test
	public void logsInWithNameAndPassword() throws Exception {
		addUser("501", "Mia");
		openProfileTab();
		press(ResourceIds.accountSettingsEntry);
		type(ResourceIds.usernameInput, "mia");
		type(ResourceIds.passwordInput, "secret501");
		press(ResourceIds.loginButton);
		assertEquals("Mia", text(ResourceIds.profileName));
	}

	@Test
	public void signsInWithAccountNameAndPasswordAfterReadingTheAgreement() throws Exception {
		addUser("502", "Noa");
		AccountEndpoints.of(server).setAgreement("Be kind to other players.");
		openProfileTab();
		press(ResourceIds.phoneLoginEntry);
		TextView agreement = (TextView) shown(ResourceIds.agreementTextView);
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		// The agreement text comes from the server, so the test lets the request finish before
		// reading it.
		settle();
		assertEquals("Be kind to other players.", text(ResourceIds.messageText));
		tap(findText(screen(), "Back"));

		type(ResourceIds.accountInput, "noa");
		type(ResourceIds.signInPasswordInput, "secret502");
		press(ResourceIds.signInButton);
		tap(findText(screen(), "Skip"));
		assertEquals("Noa", text(ResourceIds.profileName));
	}

	@Test
	public void registersByEmailThenLogsInWithTheMailedPassword() throws Exception {
		openProfileTab();
		press(ResourceIds.accountSettingsEntry);
		press(ResourceIds.emailRegisterButton);
		type(ResourceIds.emailEdit, "kai@example.com");
		press(ResourceIds.emailSubmit);
		assertEquals("An email was sent to kai@example.com. Follow its link to go on.", text(ResourceIds.dialogMessage));
		press(ResourceIds.dialogPositiveButton);

		String mail = AccountEndpoints.of(server).lastMessageTo("kai@example.com");
		type(ResourceIds.usernameInput, "kai@example.com");
		// The regex keeps only the digits that follow "password is" in the mail body.
		type(ResourceIds.passwordInput, mail.replaceAll(".* password is (\\d+).*", "$1"));
		press(ResourceIds.loginButton);
		// The test expects the nickname to default to the part of the address before the @.
		assertEquals("kai", text(ResourceIds.profileName));
	}

	@Test
	public void emptyOrShortFieldsKeepSubmitOffOrShowTheRule() throws Exception {
		openProfileTab();
		press(ResourceIds.accountSettingsEntry);
		// The button stays off with a one-letter name or a five-character password, and turns on
		// with three letters and six characters.
		assertFalse(shown(ResourceIds.loginButton).isEnabled());
		type(ResourceIds.usernameInput, "k");
		type(ResourceIds.passwordInput, "123456");
		assertFalse(shown(ResourceIds.loginButton).isEnabled());
		type(ResourceIds.usernameInput, "kai");
		type(ResourceIds.passwordInput, "12345");
		assertFalse(shown(ResourceIds.loginButton).isEnabled());
		type(ResourceIds.passwordInput, "123456");
		assertTrue(shown(ResourceIds.loginButton).isEnabled());

		press(ResourceIds.emailRegisterButton);
		assertFalse(shown(ResourceIds.emailSubmit).isEnabled());
		type(ResourceIds.emailEdit, "kai@");
		// Any text turns the button on, but this address fails the check, so a toast shows and no
		// mail is sent.
		press(ResourceIds.emailSubmit);
		assertEquals("This email address is not valid.", ShadowToast.getTextOfLatestToast());
		assertTrue(AccountEndpoints.of(server).messages.isEmpty());
	}

	/** The SNS account and the platform of the last login go with each test's user. */
	@After
	public void signOutOfSns() {
		// These resets are needed because the plugin account and the channel config are static,
		// and would otherwise log the next test's user in through this test's platform.
		StandInSnsPlugin.setAccount(null, null);
		ChannelConfig.getInstance().setChannel(null, null);
	}

	private static void tapSnsIcon() throws Exception {
		GridView grid = (GridView) shown(ResourceIds.snsGrid);
		// This builds the first platform's cell through the grid's adapter and taps its icon.
		tap(grid.getAdapter().getView(0, null, grid).findViewById(ResourceIds.snsItemIcon));
	}
}
