package com.elmetia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.kryptanium.net.KTNetRequest;

import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccountEndpoints;
import standin.server.GameEndpoints;
import standin.server.MessageEndpoints;
import standin.server.SdkServer;

/**
 * Starts the game as the host does: the server stand-in with the game registered and its base info,
 * then AppActivity, which starts the SDK. Gives the tests ways to wait for the SDK's requests, to
 * log in and to read and tap the screen.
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
		ApiUrls.setServerUrl(server.getUrl());
		MessageEndpoints.of(server).registerGame(AppActivity.APP_KEY, AppActivity.APP_SECRET);
		GameEndpoints.of(server).setBaseInfo(baseInfo());
		game = Robolectric.buildActivity(AppActivity.class).setup();
		activity = game.get();
		settle();
	}

	@After
	public void stopGame() throws Exception {
		if (ElmeTia.isShowing()) {
			ElmeTia.dismiss();
		}
		if (LoginManager.isLoggedIn()) {
			LoginManager.logout();
		}
		settle();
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
		Field field = KTNetRequest.class.getDeclaredField("running");
		field.setAccessible(true);
		Map<?, ?> running = (Map<?, ?>) field.get(null);
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (running) {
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
			settle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("waited in vain");
	}

	/** A user on the server with a name and password to log in with. */
	protected JSONObject addUser(String userId, String nickname) throws Exception {
		JSONObject user = server.addUser(new JSONObject().put("user_id", userId).put("nickname", nickname)
				.put("username", nickname.toLowerCase()));
		AccountEndpoints.of(server).setPassword(userId, "secret" + userId);
		return user;
	}

	/** Logs the user in through the SDK's own login call. */
	protected void loginAs(JSONObject user) throws Exception {
		LoginManager.login(user.getString("username"), "secret" + user.getString("user_id"),
				new KTAccountManager.KTLoginListener() {
					@Override
					public void onLoginResult(boolean success, KTUser account, KTError error) {
					}
				});
		settle();
		assertTrue(LoginManager.isLoggedIn());
	}

	/** What the SDK shows on top: the newest dialog still showing (the panel, a notice ...). */
	protected static View screen() {
		Dialog dialog = null;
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
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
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

	/** Taps the view and lets the SDK answer. */
	protected static void tap(View view) throws Exception {
		assertNotNull(view);
		assertTrue(view.performClick());
		settle();
	}
}
