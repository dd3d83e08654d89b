package com.elmetia.chat;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.ResourceIds;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the chat tests share: the panel's chat tab and a user's conversation with a friend, long
 * presses, typing and sending, and letting the chat poll run.
 */
public abstract class ChatTestCase extends SdkTestCase {

	/** The panel's window, as shown when the chat tab was opened. */
	protected View panel;

	/** Closes the panel, logs the user in and opens the panel at the chat tab. */
	protected void switchTo(JSONObject user) throws Exception {
		// Both guards let switchTo run whether or not the panel is open or someone is logged in.
		if (ElmeTia.isShowing()) {
			ElmeTia.dismiss();
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}
		loginAs(user);
		openChatTab();
	}

	protected void openChatTab() throws Exception {
		openTab(1005);
		// Kept so later lookups search this window.
		panel = screen();
	}

	/** The user opens a new conversation with the friend of that name from the chat tab. */
	protected void startChat(JSONObject user, String friend) throws Exception {
		switchTo(user);
		tapOn(panel, "New chat");
		tapOn(panel, friend);
	}

	/** Taps OK on the question dialog shown last. */
	protected static void confirm() throws Exception {
		tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.dialogPositiveButton));
	}

	protected static void longPress(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("not shown: " + text, view);
		// Climbs from the text to the nearest long-clickable ancestor, the view that owns the
		// menu.
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		settle();
	}

	/** Types the text into the conversation's input and taps Send. */
	protected void say(String text) throws Exception {
		((TextView) shown(panel, ResourceIds.inputText)).setText(text);
		tap(shown(panel, ResourceIds.sendButton));
	}

	/** Lets the chat's 3 s poll for new messages run once. */
	protected static void poll() throws Exception {
		// 3000 ms, one chat poll interval.
		later(3000);
	}

	protected boolean shows(String text) {
		return findText(panel, text) != null;
	}
}
