/*
 * Drives the message box as a player would, against message endpoints added to the test server.
 * Messages are queued on the server, the box is opened through its tab in the panel or through
 * PageUtils.showMessageBox, and its rows are tapped. The listeners set before each test put
 * rewards and deep links into one list, so the order across both kinds can be checked. Config
 * flags that a test changes are put back after it.
 */
package com.elmetia.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.R;
import com.elmetia.res.ids.ResourceIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.server.MessageEndpoints;

/**
 * The message box as the player reaches it: its tab in the panel, and PageUtils.showMessageBox
 * through the hot page; its rows hand rewards and deep links to the game.
 */
public class MessageBoxTest extends SdkTestCase {

	private MessageEndpoints messages;

	/**
	 * Holds reward items and deep link strings in the order the game receives them. The rows test
	 * reads index 1 as the deep link because one reward came first.
	 */
	private final ArrayList<Object> toGame = new ArrayList<Object>();

	@Before
	public void logIn() throws Exception {
		messages = MessageEndpoints.of(server);
		loginAs(addUser("7", "Kai"));
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			@Override
			public void onDispatchRewards(ArrayList<KTRewardItem> rewards) {
				toGame.addAll(rewards);
			}
		});
		ElmeTia.setOnDeepLinkListener(new ElmeTia.OnDeepLinkListener() {
			@Override
			public void onDeepLink(String linkScheme) {
				toGame.add(linkScheme);
			}
		});
	}

	@After
	public void restoreConfig() {
		// Puts back the two static flags that the paging test changes, even when that test fails.
		CoreConfig.homeTabEnabled = true;
		CoreConfig.accountless = false;
	}

	@Test
	public void tabPagesMarksReadDeletesAndClears() throws Exception {
		CoreConfig.homeTabEnabled = false;
		CoreConfig.accountless = true;
		// Seventeen messages is more than the fifteen rows the first page shows, so a second page
		// must load.
		for (int i = 1; i <= 17; i++) {
			messages.addMessage(new JSONObject().put("type", "notification").put("title", "Title " + i)
					.put("content", "Text " + i));
		}
		game.pause().resume();
		settle();
		KryptaniumAdapter.showKryptaniumView();
		settle();
		View tab = screen().findViewById(1004);
		View badge = tab.findViewById(ResourceIds.tabHighlight);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Opening the tab hides the unread badge and loads the first page, newest first. That page
		// holds rows for messages 17 down to 3, so message 3 reads as read and message 2 does not.
		tap(tab);
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = (ListView) screen().findViewById(R.id.msgbox_list);
		assertEquals(15, rows(list));
		assertEquals("1", messages.status("7", "3"));
		assertEquals("0", messages.status("7", "2"));
		// Selecting row 15, past the first page, loads the last two rows, and message 1 then reads
		// as read.
		list.setSelection(15);
		settle();
		assertEquals(17, rows(list));
		assertEquals("1", messages.status("7", "1"));

		list.setSelection(0);
		settle();
		// Row 0 is Title 17, so deleting it leaves 16 rows without that title.
		tap(findText(list, "Delete"));
		assertEquals("Message deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(16, rows(list));
		assertNull(findText(list, "Title 17"));

		// The second nav slot asks for confirmation; after OK the list is empty and its empty text
		// shows.
		tap(screen().findViewById(ResourceIds.navSecondSlot));
		tap(findText(screen(), "OK"));
		assertEquals(0, rows(list));
		assertNotNull(findText(screen(), "No messages."));
	}

	@Test
	public void rowsClaimReportAndOpenDeepLinks() throws Exception {
		messages.addMessage(new JSONObject().put("type", "notification").put("title", "Sale").put("content", "Shop")
				.put("link", "http://shop.example/sale"));
		messages.addMessage(new JSONObject().put("type", "reward").put("title", "Gift").put("content", "Coins")
				.put("rewards", new JSONArray().put(new JSONObject().put("type_id", "coin").put("name", "Coins")
						.put("value", "50"))));
		messages.addMessage(new JSONObject().put("type", "deeplink").put("title", "Level").put("content", "Go")
				.put("deep_link", "ninjarun://level/3"));
		PageUtils.showMessageBox();
		settle();

		// Claiming passes the reward to the game, and OK closes the dialog that follows. The
		// button stays, relabelled and disabled, and a tap on it only toasts, leaving one item in
		// the list.
		tap(action("Coins", "Claim"));
		assertEquals("[KTRewardItem{typeId=coin, name=Coins, value=50}]", toGame.toString());
		tap(findText(screen(), "OK"));
		TextView claimed = action("Coins", "Reward claimed");
		assertFalse(claimed.isEnabled());
		tap(claimed);
		assertEquals("rewards already claimed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, toGame.size());

		// The Sale message was added first, so its id is 1. Opening it records a promotion for
		// user 7 and starts a browser on its link.
		tap(action("Shop", "Open"));
		assertEquals("[{\"msg_id\":\"1\",\"user_id\":\"7\"}]", messages.promotions.toString());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://shop.example/sale", browser.getDataString());

		// A deep link row hands its scheme to the game and closes the panel.
		tap(action("Go", "Open"));
		assertEquals("ninjarun://level/3", toGame.get(1));
		assertFalse(ElmeTia.isShowing());
	}

	@Test
	public void aRewardClaimedAsTheBoxClosesReachesTheGameWithoutADialog() throws Exception {
		messages.addMessage(new JSONObject().put("type", "reward").put("title", "Gift").put("content", "Coins")
				.put("rewards", new JSONArray().put(new JSONObject().put("type_id", "coin").put("name", "Coins")
						.put("value", "50"))));
		PageUtils.showMessageBox();
		settle();
		// Nothing is settled between the click and going back, so the claim finishes only after
		// the box has closed. The reward must still reach the game, and no received dialog may
		// appear.
		assertTrue(action("Coins", "Claim").performClick());
		PanelManager.getTabHost().back(activity);
		settle();
		assertEquals(1, toGame.size());
		assertNull(findText(screen(), "Reward received."));
	}

	/** The action button of the row whose text is given, showing the label. */
	private static TextView action(String content, String label) {
		// The row is two levels above the text view holding the content, and its third child is
		// the action button. The label is checked before the button is returned.
		TextView action = (TextView) ((ViewGroup) findText(screen(), content).getParent().getParent()).getChildAt(2);
		assertEquals(label, action.getText().toString());
		return action;
	}

	private static int rows(ListView list) {
		// Once a list has footers its adapter counts them too, so they are taken off; 15 rows and
		// one footer give 16 from the adapter and 15 here.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}
}
