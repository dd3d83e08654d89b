/*
 * Tests a logged-out account that stays saved on the device. The account is offered again by its
 * nickname, and it must pass a check, picking its own avatar from a grid, before it logs back in.
 * The first test fails the check twice, watching the tries-left message count down, cancels, and
 * then passes. The second test changes the nickname and avatar in settings, logs out, and reads
 * the saved account both from the screen and through UserModelLoader. pickAvatar chooses the grid
 * item the check needs.
 */
package com.elmetia.account;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.elmetia.login.UserModelLoader;
import com.elmetia.open.KTAccountManager;
import com.elmetia.res.R;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.GameItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The accounts saved on the device, offered after logout, and their security check by picking the
 * account's own avatar among others; a saved account keeps the nickname and avatar changed in the
 * account settings.
 */
public class SavedAccountTest extends AccountTestCase {

	@Test
	public void savedAccountLogsInAgainOnceItsAvatarIsPicked() throws Exception {
		JSONObject me = addUser("601", "Ola");
		// The loop gives four users each their own stored picture and head_url. At i == 0 it
		// reuses Ola instead of adding a user, so her avatar is one of the four.
		for (int i = 0; i < 4; i++) {
			JSONObject user = i == 0 ? me : addUser("60" + (i + 1), "Player" + i);
			user.put("head_url", server.storeFile(picture(8, 8 + i, 0)));
		}
		loginAs(me);
		KTAccountManager.logout();
		openProfileTab();
		assertEquals("Ola", text(ResourceIds.singleAccountName));

		press(ResourceIds.loginButton);
		pickAvatar(me, false);
		// The first wrong pick already shows "2 of 2", and the second shows "1 of 2".
		assertEquals("Verification failed: 2 of 2 tries left.", text(ResourceIds.login_verify_message));
		press(ResourceIds.login_verify_retry);
		press(ResourceIds.loginButton);
		pickAvatar(me, false);
		assertEquals("Verification failed: 1 of 2 tries left.", text(ResourceIds.login_verify_message));
		press(ResourceIds.login_verify_cancel);

		// Cancelling the check keeps the saved account offered under its nickname.
		assertEquals("Ola", text(ResourceIds.singleAccountName));
		press(ResourceIds.loginButton);
		// Picking the right avatar still passes after the two failed tries.
		pickAvatar(me, true);
		assertEquals("Your account was verified.", text(ResourceIds.login_verify_message));
		press(ResourceIds.login_verify_relogin);
		assertEquals("Ola", text(ResourceIds.profileName));
	}

	@Test
	public void savedAccountShowsTheNicknameAndAvatarChangedInSettings() throws Exception {
		JSONObject me = addUser("611", "Marisol");
		loginAs(me);
		openProfileTab();
		press(ResourceIds.profileSettingsButton);
		press(R.id.setting_username_register);
		type(ResourceIds.input_field, "Marisol V");
		press(ResourceIds.done_button);
		press(R.id.setting_avatar_row);
		givePhoto(picture(64, 48, 0));
		press(ResourceIds.panel_close);
		KTAccountManager.logout();

		openProfileTab();
		assertEquals("Marisol V", text(ResourceIds.singleAccountName));
		// The saved account's avatar must equal the head_url the server holds after the upload.
		assertEquals(me.getString("head_url"),
				UserModelLoader.load(RuntimeEnvironment.getApplication(), false).get(0).user.avatarUrl);
	}

	/** Taps the account's own avatar, or another, in the check's grid and confirms. */
	private static void pickAvatar(JSONObject account, boolean own) throws Exception {
		GridView grid = (GridView) shown(ResourceIds.account_picker_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String url = ((GameItem) grid.getAdapter().getItem(i)).getAvatarUrl();
			// The comparison is true for a matching URL when own is true and for a different URL
			// when own is false. The first item in adapter order that fits is picked.
			if (url.equals(account.getString("head_url")) == own) {
				// getView builds the item's view even if the grid never laid it out. The position
				// doubles as the item id.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				press(ResourceIds.account_picker_confirm);
				return;
			}
		}
		// Reached when no item fits, for example when own is true and the account's avatar is not
		// in the grid.
		throw new AssertionError("no such avatar");
	}
}
