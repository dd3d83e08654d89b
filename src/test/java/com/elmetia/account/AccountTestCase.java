package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.open.KryptaniumAdapter;
import com.kryptanium.ui.res.values.Ids;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import standin.server.AccountEndpoints;

/**
 * What the account and profile tests share: the panel's profile tab, the shown view with an id,
 * typing, the codes sent by SMS, and letting the shared send-code countdown run out between tests.
 */
public abstract class AccountTestCase extends SdkTestCase {

	@After
	public void endCountdown() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	/** Opens the panel as the game does and taps its profile tab. */
	protected void openProfileTab() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		tap(screen().findViewById(1003));
	}

	/** The shown view with the id on the newest dialog (the top page's, when several have it). */
	protected static View shown(int id) {
		View view = shown(screen(), id);
		assertNotNull("nothing shown with id " + id, view);
		return view;
	}

	protected static View shown(View root, int id) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = shown(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown view with the id, which must be on. */
	protected static void press(int id) throws Exception {
		View view = shown(id);
		assertTrue("off: " + id, view.isEnabled());
		tap(view);
	}

	protected static void type(int id, String text) {
		((TextView) shown(id)).setText(text);
	}

	protected static String text(int id) {
		return String.valueOf(((TextView) shown(id)).getText());
	}

	/** The code in the last SMS to the number. */
	protected String codeSentTo(String phone) {
		Matcher matcher = Pattern.compile("\\d{6}").matcher(AccountEndpoints.of(server).lastMessageTo(phone));
		assertTrue(matcher.find());
		return matcher.group();
	}

	/** Taps the row with the text in the popup menu shown last. */
	protected static void pickInPopup(String text) throws Exception {
		ListView list = (ListView) shown(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), Ids.popupList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row).getText().toString())) {
				tap(row);
				return;
			}
		}
		throw new AssertionError("no " + text + " in the menu");
	}

	/** Picks a 64 x 48 photo from the gallery in the GetPhotoActivity that the activity started. */
	protected static void pickPhoto(Activity from) throws Exception {
		ActivityController<GetPhotoActivity> picker = Robolectric.buildActivity(GetPhotoActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		Intent request = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(from.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(picker.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
		settle();
	}
}
