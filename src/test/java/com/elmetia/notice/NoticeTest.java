package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.ViewGroup;

import com.elmetia.SdkTestCase;
import com.elmetia.notice2.NoticeStack;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;

import java.lang.reflect.Field;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.MessageEndpoints;

/**
 * Notices as the game shows them: a popup notice when the game comes back to the front, with
 * faces of random players, and an interstitial notice that waits, across restarts, until the
 * game shows it and the player has seen it.
 */
public class NoticeTest extends SdkTestCase {

	@Test
	public void popupWithPlayersAndInterstitialKeptUntilSeen() throws Exception {
		// Five users: four with a stored picture and the fifth with an empty head_url. The popup
		// is expected to show 4 faces.
		for (int i = 1; i <= 5; i++) {
			server.addUser(new JSONObject().put("user_id", "u" + i).put("nickname", "Player " + i)
					.put("head_url", i == 5 ? "" : server.storeFile(new byte[] { 1 })));
		}
		MessageEndpoints messages = MessageEndpoints.of(server);
		// Here the notify_type 3 message appears only through showInterstitialNotification. The
		// notify_type 1 message appears as the popup on resume.
		messages.addMessage(new JSONObject().put("notify_type", 3).put("type", "notification").put("title", "Update")
				.put("content", "New levels"));
		messages.addMessage(new JSONObject().put("notify_type", 1).put("type", "notification").put("title", "Sale")
				.put("content", "Half price").put("link", "http://shop.example/sale"));
		game.pause().resume();
		settle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertNotNull(findText(screen(), "Half price"));
		assertEquals(4, ((ViewGroup) screen().findViewById(ResourceIds.noticeHeadList)).getChildCount());
		tap(findText(screen(), "Open"));
		assertFalse(popup.isShowing());
		// Message 2 is the Sale popup, the second one added.
		assertEquals("1", messages.status("", "2"));
		assertEquals(1, messages.promotions.size());

		restart();
		KryptaniumAdapter.showInterstitialNotification();
		settle();
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertNotNull(findText(screen(), "New levels"));
		tap(findText(screen(), "Close"));
		assertFalse(interstitial.isShowing());

		// The interstitial has been closed once, so after another start it must add no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		restart();
		KryptaniumAdapter.showInterstitialNotification();
		settle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** A new start of the game: the SDK's notices are read again from what it saved. */
	private void restart() throws Exception {
		game.pause().stop().destroy();
		// NoticeStack keeps a static instance. Clearing it makes the new activity build it again
		// from what was saved, as a new process would.
		Field stack = NoticeStack.class.getDeclaredField("instance");
		stack.setAccessible(true);
		stack.set(null, null);
		// game and activity are replaced so that later helpers work on the new activity.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		activity = game.get();
		settle();
	}
}
