package com.elmetia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.core.ApiUrls;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccountEndpoints;
import standin.server.GameEndpoints;
import standin.server.MessageEndpoints;
import standin.server.SdkServer;

/**
 * Starts the game as the host does: the server stand-in with the game registered and its base info,
 * then AppActivity, which starts the SDK. Gives the tests ways to wait for the SDK's requests and
 * its delayed work, to log in, to make friends, to open the panel's tabs, to read, type and tap the
 * screen and its popup menus, and to answer a photo request as the gallery or camera does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected SdkServer server;
	protected ActivityController<AppActivity> game;
	protected AppActivity activity;

	@Before
	public void startGame() throws Exception {
		server = new SdkServer();
		server.start();
		// Set before the activity is built, so the SDK's first requests from onCreate reach this
		// server.
		ApiUrls.setServerUrl(server.getUrl());
		// The server is given the same key and secret that AppActivity starts the SDK with.
		MessageEndpoints.of(server).registerGame(AppActivity.APP_KEY, AppActivity.APP_SECRET);
		GameEndpoints.of(server).setBaseInfo(baseInfo());
		// setup runs create, start and resume, so ElmeTia.init and ElmeTia.update have both run
		// before any test begins.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		activity = game.get();
		settle();
	}

	@After
	public void stopGame() throws Exception {
		// The panel and the login are kept in static calls, so both are undone here to keep them
		// from reaching the next test.
		if (ElmeTia.isShowing()) {
			ElmeTia.dismiss();
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}
		settle();
		// Stopped only after settle, so no request is still on its way to it.
		server.stop();
	}

	/** The base info the game's server gives: the SDK on with every feature, two categories. */
	protected JSONObject baseInfo() throws Exception {
		return new JSONObject().put("enabled", 1).put("panel_enabled", 1).put("show_without_login", 1)
				.put("features", Integer.MAX_VALUE).put("app_name", "NinjaRun").put("chat_app_key", "chat")
				.put("categories", new JSONArray()
						.put(new JSONObject().put("id", 1).put("name", "News"))
						.put(new JSONObject().put("id", 2).put("name", "Tips")))
				.put("report_reasons", new JSONArray()
						.put(new JSONObject().put("id", "1").put("title", "Spam")));
	}

	/** Runs the main looper until no request of the SDK is on its way and nothing is queued. */
	protected static void settle() throws Exception {
		// Reads a private static field of KTNetRequest by reflection. Renaming it, or making it
		// anything but a Map, breaks every test.
		Field field = KTNetRequest.class.getDeclaredField("running");
		field.setAccessible(true);
		Map<?, ?> running = (Map<?, ?>) field.get(null);
		// At most 1000 rounds of about 10 ms (roughly ten seconds) before the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (running) {
				// Both must hold at once: a finished request can leave work on the looper, and
				// looper work can start a new request.
				if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the SDK's requests did not finish");
	}

	/** Waits (running the main looper) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			// Each round settles first, so the condition sees all that the SDK has answered so
			// far.
			settle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("waited in vain");
	}

	/** Lets the SDK's delayed work of the next ms run, then the requests it starts. */
	protected static void later(int ms) throws Exception {
		// Moves the main looper's clock on by ms and runs what falls due. Without this, posted
		// delays never run in a test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** A user on the server with a name and password to log in with. */
	protected JSONObject addUser(String userId, String nickname) throws Exception {
		JSONObject user = server.addUser(new JSONObject().put("user_id", userId).put("nickname", nickname)
				.put("username", nickname.toLowerCase()));
		// The password is always "secret" plus the id, e.g. secret501; loginAs relies on this.
		AccountEndpoints.of(server).setPassword(userId, "secret" + userId);
		return user;
	}

	/** Logs the user in through the SDK's own login call. */
	protected void loginAs(JSONObject user) throws Exception {
		// The listener is left empty; success is checked through isLoggedIn after settle.
		LoginManager.login(user.getString("username"), "secret" + user.getString("user_id"),
				new KTAccountManager.KTLoginListener() {
					@Override
					public void onLoginResult(boolean success, KTUser account, KTError error) {
					}
				});
		settle();
		assertTrue(LoginManager.isLoggedIn());
	}

	/** The user asks each of the others to be friends, through the API. */
	protected void ask(JSONObject user, String... others) throws Exception {
		loginAs(user);
		// One request for all the others, with their ids joined by commas, e.g. "12,13".
		FriendApi.sendFriendRequest(String.join(",", others), null);
		settle();
		LoginManager.logout();
		settle();
	}

	/**
	 * The first user asks the second to be friends and the second accepts, through the API; then
	 * both are logged out.
	 */
	protected void befriend(JSONObject user, JSONObject other) throws Exception {
		ask(user, other.getString("user_id"));
		loginAs(other);
		// Reads only the first 20 requests. The cast below assumes that the fetch succeeded.
		FriendApi.fetchFriendRequests(0, 20, 0, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				for (BaseEntry entry : ((ContactsResponse) result).getItems()) {
					FriendApi.acceptRequest(((FriendEntry) entry).id, null);
				}
			}
		});
		settle();
		LoginManager.logout();
		settle();
	}

	/** Opens the panel as the game does and taps its tab with the id (1001 community to 1005 chat). */
	protected static void openTab(int id) throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		// Looked up in the newest dialog, which has to be the panel just shown.
		tap(screen().findViewById(id));
	}

	/** What the SDK shows on top: the newest dialog still showing (the panel, a notice ...). */
	protected static View screen() {
		Dialog dialog = null;
		// The last dialog that is still showing wins, so dismissed ones are passed over.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing()) {
				dialog = shown;
			}
		}
		assertNotNull("no dialog is shown", dialog);
		return dialog.getWindow().getDecorView();
	}

	/** The shown view whose text is the given text, or null. */
	protected static TextView findText(View root, String text) {
		// A hidden view hides its whole subtree, so nothing under it is found.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only the whole text matches. The first match in depth-first order is returned.
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown view with the id on the newest dialog (the top page's, when several have it). */
	protected static View shown(int id) {
		View view = shown(screen(), id);
		assertNotNull("nothing shown with id " + id, view);
		return view;
	}

	/** The shown view with the id in the root, the topmost when several have it, or null. */
	protected static View shown(View root, int id) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Children are searched last to first because later children are drawn on top, so the
			// topmost page's view is found.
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

	/** Taps the view and lets the SDK answer. */
	protected static void tap(View view) throws Exception {
		assertNotNull(view);
		// performClick returns false when no click listener ran, so a view that takes no taps
		// fails the test.
		assertTrue(view.performClick());
		settle();
	}

	/** Taps the shown view with the text, or the row or button around it that takes the tap. */
	protected static void tapOn(View root, String text) throws Exception {
		View view = findText(root, text);
		assertNotNull("not shown: " + text, view);
		// Climbs from the text to the nearest parent that takes clicks, e.g. a label inside its
		// button.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		tap(view);
	}

	/** What the popup window shown last shows. */
	protected static View popup() {
		// Only the newest popup is returned, even if it has been dismissed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup is shown", popup);
		return popup.getContentView();
	}

	/** Taps the item with the text in the popup menu shown last. */
	protected static void pickInMenu(String text) throws Exception {
		tapOn(popup(), text);
	}

	/** A small (40 x 30) clear picture, as PNG bytes. */
	protected static byte[] picture() {
		return picture(40, 30, 0);
	}

	/** A width x height picture in the colour, as PNG bytes. */
	protected static byte[] picture(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG keeps the alpha channel; the quality of 100 is ignored for PNG.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/**
	 * Answers the GetPhotoActivity that the game's activity started with the picture, as the
	 * gallery or the camera app does; returns the request the picker made.
	 */
	protected Intent givePhoto(final byte[] picture) throws Exception {
		// Taking the started intent here removes it from the activity's list of started
		// activities.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no photo was asked for", started);
		GetPhotoActivity picker = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
		Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
		Uri photo = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// With EXTRA_OUTPUT a camera writes to that Uri, so the picture is served there. Otherwise
		// a content Uri is used, as a gallery gives.
		if (photo == null) {
			photo = Uri.parse("content://media/external/images/media/7");
		}
		// A fresh stream for each open, so a reader can open the Uri more than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(picture));
		shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
		settle();
		return request;
	}
}
