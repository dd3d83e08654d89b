package com.elmetia.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the chat tests share: two users made friends through the friends API, the panel's chat tab,
 * taps on rows and menu items, typing and sending, and letting the chat poll run.
 */
public abstract class ChatTestCase extends SdkTestCase {

	/** The panel's window, as shown when the chat tab was opened. */
	protected View panel;

	private Object result;

	/** The first user asks the second to be friends, the second accepts; then both are logged out. */
	protected void befriend(JSONObject from, JSONObject to) throws Exception {
		KTNetRequestListener keep = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
				result = data;
			}
		};
		loginAs(from);
		FriendApi.sendFriendRequest(to.getString("user_id"), keep);
		settle();
		LoginManager.logout();
		loginAs(to);
		FriendApi.fetchFriendRequests(0, 10, 0, keep);
		settle();
		FriendApi.acceptRequest(((FriendEntry) ((ContactsResponse) result).getItems().get(0)).id, keep);
		settle();
		LoginManager.logout();
		settle();
	}

	/** Closes the panel, logs the user in and opens the panel at the chat tab. */
	protected void switchTo(JSONObject user) throws Exception {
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
		KryptaniumAdapter.showKryptaniumView();
		settle();
		panel = screen();
		tap(panel.findViewById(1005));
	}

	/** The shown view with the id on the panel's top page. */
	protected View shown(int id) {
		return shown(panel, id);
	}

	private static View shown(View view, int id) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps OK on the question dialog shown last. */
	protected static void confirm() throws Exception {
		tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.dialogPositiveButton));
	}

	/** Taps the shown view with the text, or the row or button around it that takes the tap. */
	protected static void tapOn(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("not shown: " + text, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		tap(view);
	}

	protected static void longPress(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("not shown: " + text, view);
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		settle();
	}

	/** Taps the item in the popup menu shown last. */
	protected static void pickInMenu(String text) throws Exception {
		tapOn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
	}

	/** Types the text into the conversation's input and taps Send. */
	protected void say(String text) throws Exception {
		((TextView) shown(ResourceIds.inputText)).setText(text);
		tap(shown(ResourceIds.sendButton));
	}

	/** Lets the chat's 3 s poll for new messages run once. */
	protected static void poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	protected boolean shows(String text) {
		return findText(panel, text) != null;
	}
}
