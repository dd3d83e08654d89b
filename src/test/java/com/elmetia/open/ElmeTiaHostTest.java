/*
 * Plays the game's native side against the SDK's main entry points. Listeners are registered
 * before the game starts; then the panel is opened and closed, news, deep links and rewards come
 * back as event lines, images are shared into the composer, and the redemption and interstitial
 * screens are opened. Each event is read back from a line that starts with a common prefix
 * followed by the event code.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elmetia.res.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.server.MessageEndpoints;

/**
 * The game's C++ side sets the SDK's listeners as it starts, then opens the panel, shares into the
 * community and opens the SDK's screens through KryptaniumAdapter; the events reach it.
 */
public class ElmeTiaHostTest extends HostCase {

	private static final String EVENT = "dispatchEvent2C4ElmeTia what=";

	@Before
	@Override
	public void startGame() throws Exception {
		// Every listener is registered before super.startGame, so events raised while starting are
		// heard. The availability test reads code 4 without making any call of its own.
		KryptaniumAdapter.setOnAppearListener(null, null);
		KryptaniumAdapter.setOnDisappearListener(null, null);
		KryptaniumAdapter.setOnAvailabilityChangedListener(null, null);
		KryptaniumAdapter.setOnActivityStatusChangedListener(null, null);
		KryptaniumAdapter.setOnDeepLinkListener(null, null);
		KryptaniumAdapter.setOnDispatchRewardsListener(null, null);
		super.startGame();
	}

	@Test
	public void panelOpensAndClosesAndTheHostHearsIt() throws Exception {
		assertTrue(KryptaniumAdapter.isEnabled());
		assertFalse(KryptaniumAdapter.isShowing());

		// Showing the panel raises code 0 and dismissing it raises code 1; isShowing follows both.
		KryptaniumAdapter.showKryptaniumView();
		heard(EVENT + "0 ");
		assertTrue(KryptaniumAdapter.isShowing());
		assertTrue(screen().isShown());

		KryptaniumAdapter.dismiss();
		heard(EVENT + "1 ");
		assertFalse(KryptaniumAdapter.isShowing());
	}

	@Test
	public void availabilityNewsDeepLinksAndRewardsReachTheHost() throws Exception {
		heard(EVENT + "4 success=true");
		loginAs(addUser("u-1", "Aki"));
		MessageEndpoints messages = MessageEndpoints.of(server);
		// A deep link message with notify_type 1 pops up when the game resumes, heard as code 3.
		// Tapping Open passes the link as the obj of code 5.
		messages.addMessage(new JSONObject().put("type", "deeplink").put("notify_type", 1).put("title", "Level")
				.put("deep_link", "ninjarun://level/3"));
		game.pause().resume();
		heard(EVENT + "3 success=true");
		tap(findText(screen(), "Open"));
		heard(EVENT + "5 success=false score=0 obj=ninjarun://level/3 ");

		// A reward follows the same path: Claim sends the items as code 2, and Close shuts the
		// popup.
		messages.addMessage(new JSONObject().put("type", "reward").put("notify_type", 1).put("title", "Gift")
				.put("rewards", new JSONArray().put(new JSONObject().put("type_id", "coin").put("name", "Coins").put("value", 50))));
		game.pause().resume();
		settle();
		tap(findText(screen(), "Claim"));
		heard(EVENT + "2 success=false score=0 obj=[KTRewardItem{typeId=coin, name=Coins, value=50}]");
		tap(findText(screen(), "Close"));
	}

	@Test
	public void sharesOpenTheComposerWithTheImageAndTheText() throws Exception {
		loginAs(addUser("u-2", "Ben"));
		// An image written to the cache is shared with its text, and the composer shows it at 40
		// by 30.
		File file = new File(activity.getCacheDir(), "stage.png");
		Files.write(file.toPath(), picture());
		KryptaniumAdapter.shareImageToKT(file.getPath(), "Look at this");
		Bitmap shown = composerImage("Look at this");
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
		KryptaniumAdapter.dismiss();

		// With rotation 90, the screenshot of the portrait game comes out wider than it is high.
		KryptaniumAdapter.setScreenshotRotation(90);
		KryptaniumAdapter.shareScreenshotToKT("My run");
		shown = composerImage("My run");
		assertTrue("the portrait game turned", shown.getWidth() > shown.getHeight());
	}

	@Test
	public void redemptionAndInterstitialScreensOpen() throws Exception {
		KryptaniumAdapter.showRedemptionView();
		settle();
		assertNotNull(findText(screen(), "Redeem"));

		// The notice is queued and the game resumed, and only then is the interstitial asked for.
		MessageEndpoints.of(server).addMessage(new JSONObject().put("type", "notification").put("notify_type", 3)
				.put("title", "Festival").put("content", "Double coins"));
		game.pause().resume();
		settle();
		KryptaniumAdapter.showInterstitialNotification();
		settle();
		assertNotNull(findText(screen(), "Double coins"));
		tap(findText(screen(), "Close"));
	}

	/** Picks a category as the user does, and returns the image the opened composer shows with the text. */
	private static Bitmap composerImage(String text) throws Exception {
		// Settles and waits before choosing the Tips category in the share menu.
		settle();
		later(300);
		pickInMenu("Tips");
		// The composer decodes the file and makes the thumbnail on threads of its own.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls until the preview view exists and has a drawable.
				return preview() != null && preview().getDrawable() != null;
			}
		});
		assertNotNull(findText(screen(), text));
		return ((BitmapDrawable) preview().getDrawable()).getBitmap();
	}

	private static ImageView preview() {
		return (ImageView) screen().findViewById(R.id.imagePreview);
	}
}
