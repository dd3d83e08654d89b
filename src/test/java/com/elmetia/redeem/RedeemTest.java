/*
 * Redeems codes through the dialog that KryptaniumAdapter.showRedemptionView opens, using one code
 * on the test server worth two rewards. It counts what reaches the game through the rewards
 * listener. Unknown and used codes give toasts, a wrong game secret lets the rewards show but
 * keeps them from the game, and a player who is not logged in logs in from the rewards to get
 * them.
 */
package com.elmetia.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.elmetia.SdkTestCase;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.MessageEndpoints;

/**
 * Redeem codes typed into the dialog the game opens with KryptaniumAdapter.showRedemptionView:
 * the server's rewards reach the game only when they carry the game's signature.
 */
public class RedeemTest extends SdkTestCase {

	/**
	 * Collects every item the game receives; one full redeem adds two.
	 */
	private final ArrayList<KTRewardItem> toGame = new ArrayList<KTRewardItem>();

	private JSONObject player;

	@Before
	public void addCode() throws Exception {
		// The player is made here but logged in only by the tests that need it, so the last test
		// starts logged out.
		player = addUser("7", "Kai");
		// NINJA-1 is worth 100 coins and 3 stars.
		MessageEndpoints.of(server).addRedeemCode("NINJA-1", new JSONArray()
				.put(new JSONObject().put("type_id", "coin").put("name", "Coins").put("value", "100"))
				.put(new JSONObject().put("type_id", "star").put("name", "Stars").put("value", "3")));
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			@Override
			public void onDispatchRewards(ArrayList<KTRewardItem> rewards) {
				toGame.addAll(rewards);
			}
		});
	}

	/** Closes the redeem dialog as the game's dismiss of the SDK does. */
	@After
	public void dismiss() throws Exception {
		// Dismissing after each test closes whatever dialog the test left open.
		ElmeTia.dismiss();
		settle();
	}

	@Test
	public void codesShowTheirMessagesAndAValidOneItsRewards() throws Exception {
		loginAs(player);
		KryptaniumAdapter.showRedemptionView();
		settle();
		// With no code typed, the submit button is disabled.
		assertFalse(screen().findViewById(ResourceIds.redeemSubmitButton).isEnabled());
		redeem("NINJA-2");
		assertEquals("no such redeem code", ShadowToast.getTextOfLatestToast());

		redeem("NINJA-1");
		assertNotNull(findText(screen(), "x100"));
		assertNotNull(findText(screen(), "Stars"));
		assertEquals("[KTRewardItem{typeId=coin, name=Coins, value=100}, KTRewardItem{typeId=star, name=Stars, value=3}]",
				toGame.toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		tap(findText(screen(), "Rewards received. Close"));
		assertFalse(dialog.isShowing());

		// Using the code a second time is refused and adds nothing.
		KryptaniumAdapter.showRedemptionView();
		settle();
		redeem("NINJA-1");
		assertEquals("this redeem code was used", ShadowToast.getTextOfLatestToast());
		assertEquals(2, toGame.size());
	}

	@Test
	public void rewardsWithAWrongSignatureAreRefused() throws Exception {
		loginAs(player);
		// The server now signs with a different secret, so the rewards are still listed but none
		// reach the game.
		MessageEndpoints.of(server).registerGame(AppActivity.APP_KEY, "another secret");
		KryptaniumAdapter.showRedemptionView();
		settle();
		redeem("NINJA-1");
		assertNotNull(findText(screen(), "x100"));
		assertTrue(toGame.isEmpty());
	}

	@Test
	public void aPlayerLogsInFromTheRewardsToGetThem() throws Exception {
		KryptaniumAdapter.showRedemptionView();
		settle();
		redeem("NINJA-1");
		// When the player is not logged in, the rewards page offers a login. After it, the rewards
		// are received and both items reach the game.
		tap(findText(screen(), "Log in to receive the rewards"));
		tap(findText(screen(), "Log in with username and password"));
		((EditText) screen().findViewById(ResourceIds.usernameInput)).setText("kai");
		((EditText) screen().findViewById(ResourceIds.passwordInput)).setText("secret7");
		tap(screen().findViewById(ResourceIds.loginButton));
		assertNotNull(findText(screen(), "Rewards received. Close"));
		assertEquals(2, toGame.size());
	}

	private static void redeem(String code) throws Exception {
		((EditText) screen().findViewById(ResourceIds.redeemCodeInput)).setText(code);
		tap(screen().findViewById(ResourceIds.redeemSubmitButton));
	}
}
