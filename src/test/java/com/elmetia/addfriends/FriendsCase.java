package com.elmetia.addfriends;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KryptaniumAdapter;

import java.time.Duration;

import org.json.JSONObject;

/**
 * What the friends tests share: the panel's friends tab, friend requests made through the API,
 * the shown view with an id and the rows of a list.
 */
public abstract class FriendsCase extends SdkTestCase {

	/** Opens the panel as the game does and taps its friends tab. */
	protected void openFriendsTab() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		tap(screen().findViewById(1002));
		later();
	}

	/** A second later: the pages' delayed messages have run, then the requests they start. */
	protected static void later() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	/** The user asks each of the others to be friends, through the API. */
	protected void ask(JSONObject user, String... others) throws Exception {
		loginAs(user);
		FriendApi.sendFriendRequest(String.join(",", others), null);
		settle();
		LoginManager.logout();
		settle();
	}

	/** The shown view with the id, the top page's when several have it. */
	protected static View shown(int id) {
		View view = shown(screen(), id);
		assertNotNull("nothing shown with id " + id, view);
		return view;
	}

	private static View shown(View root, int id) {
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

	protected static String text(int id) {
		return String.valueOf(((TextView) shown(id)).getText());
	}

	protected static void type(int id, String text) throws Exception {
		((TextView) shown(id)).setText(text);
		settle();
	}

	/** The row of the shown list with the id that shows the text, laid out or not. */
	protected static View row(int listId, String text) {
		AdapterView<?> list = (AdapterView<?>) shown(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, text) != null) {
				return row;
			}
		}
		return null;
	}
}
