package com.elmetia.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elmetia.SdkTestCase;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;

import standin.server.AccountEndpoints;

/**
 * What the account and profile tests share: the panel's profile tab, pressing a shown button, the
 * codes sent by SMS, and letting the shared send-code countdown run out between tests.
 */
public abstract class AccountTestCase extends SdkTestCase {

	@After
	public void endCountdown() {
		// Sixty-one seconds of looper time. The send-code countdown must be shorter than that for
		// the next test to start with the button on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	/** Opens the panel as the game does and taps its profile tab. */
	protected void openProfileTab() throws Exception {
		openTab(1003);
	}

	/** Taps the shown view with the id, which must be on. */
	protected static void press(int id) throws Exception {
		View view = shown(id);
		// performClick works on a disabled view too, so the enabled state is checked here first.
		assertTrue("off: " + id, view.isEnabled());
		tap(view);
	}

	/** The code in the last SMS to the number. */
	protected String codeSentTo(String phone) {
		// Takes the first run of six digits, so an earlier six-digit number in the message would
		// be taken as the code.
		Matcher matcher = Pattern.compile("\\d{6}").matcher(AccountEndpoints.of(server).lastMessageTo(phone));
		assertTrue(matcher.find());
		return matcher.group();
	}
}
