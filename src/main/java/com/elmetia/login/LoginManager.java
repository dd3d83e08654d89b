package com.elmetia.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.account.accountflow.ProfileEditController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.network.http.HttpClient;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Country;
import com.elmetia.user.LoginUserModel;
import com.elmetia.user.UserModel;
import com.elmetia.widget.ControllerContainer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user and the ways to log in. A login request that succeeds opens a session: the
 * user (with its user_token) is kept in the preferences, saved to the device's accounts and
 * announced with "elmetia.notification.account.login". The login pages then finish the flow with
 * completeLogin, which the pages waiting on "...loginorregister.finish" close on.
 */
public class LoginManager {

	/**
	 * KEY_USER holds the user as JSON and KEY_CHANNEL the value currentChannel returns.
	 */
	private static final String KEY_USER = "kt_current_user";
	private static final String KEY_CHANNEL = "kt_login_channel";
	private static final String KEY_LAST_COUNTRY = "kt_last_country";
	private static final String KEY_LAST_PHONE = "kt_last_phone";
	private static final String KEY_LAST_USERNAME = "kt_last_username";

	private static UserModel currentUser;
	private static String channel;
	/**
	 * True once the stored user was read or a session replaced it; after that the preferences are
	 * not read for the user again.
	 */
	private static boolean loaded;
	/**
	 * A count, not a flag, so overlapping logins keep isLoggingIn true until the last one ends.
	 */
	private static int loginsRunning;
	/**
	 * The window of the latest showLogin; completeLogin closes it only for its own request.
	 */
	private static LoginWindow window;

	private static Context context() {
		return AppContext.getContext();
	}

	/**
	 * The live user object (changes to it are kept with saveCurrentUser), or null when logged out.
	 */
	public static synchronized UserModel getCurrentUser() {
		if (!loaded) {
			loaded = true;
			String json = PrefsUtil.getPreferences(context()).getString(KEY_USER, null);
			// Read together with the user, so currentChannel matches the stored session.
			channel = PrefsUtil.getPreferences(context()).getString(KEY_CHANNEL, null);
			try {
				// Unreadable JSON leaves the user null: logged out, and not read again since
				// loaded is already set.
				currentUser = json == null ? null : UserModel.parse(new JSONObject(json));
			} catch (JSONException e) {
				KTLog.e("LoginManager", "stored user unreadable", e);
			}
		}
		return currentUser;
	}

	public static boolean isLoggedIn() {
		return getCurrentUser() != null;
	}

	/**
	 * Whether a session is kept on this device; the saved-accounts list is only for those without.
	 */
	public static boolean hasLocalAccount() {
		// For now this is the same test as isLoggedIn.
		return isLoggedIn();
	}

	/**
	 * True while a login request is on its way.
	 */
	public static synchronized boolean isLoggingIn() {
		return loginsRunning > 0;
	}

	/**
	 * How the current session was opened: "password", "phone", "sms", "sns", "token", "account"
	 * or "game"; null when logged out.
	 */
	public static String currentChannel() {
		getCurrentUser();
		return channel;
	}

	public static boolean isThirdPartyLogin() {
		return "sns".equals(currentChannel());
	}

	/**
	 * Whether an SNS platform can sign users in here, as on the SNS login page.
	 */
	public static boolean isSnsLoginEnabled() {
		// Region 0 asks for the China plug-ins, any other value the International ones.
		String region = LocaleInfo.getRegion() == 0 ? "China" : "International";
		return !KTSNS.pluginsWithActionSupported(context(), "authorize", region, true).isEmpty();
	}

	/**
	 * ISO code of the country of the last phone login.
	 */
	public static String getLastCountry() {
		return PrefsUtil.getPreferences(context()).getString(KEY_LAST_COUNTRY, null);
	}

	public static String getLastPhone() {
		return PrefsUtil.getPreferences(context()).getString(KEY_LAST_PHONE, null);
	}

	public static String getLastUsername() {
		return PrefsUtil.getPreferences(context()).getString(KEY_LAST_USERNAME, null);
	}

	/**
	 * Logs in with a user name (or e-mail) and password; error 150202 for wrong ones.
	 */
	public static int login(String username, String password, KTAccountManager.KTLoginListener listener) {
		// Kept before sending, so the name is there for the form even when the login fails.
		PrefsUtil.putString(context(), KEY_LAST_USERNAME, username);
		KTNetRequest request = createLogin("account/login", "password", listener);
		request.addParameter("username", username);
		request.addParameter("password", password);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Logs in with a phone number and password; error 150202 for wrong ones.
	 */
	public static int loginWithPhone(Country country, String phone, String password,
			KTAccountManager.KTLoginListener listener) {
		KTNetRequest request = createPhoneLogin("account/login/phone", "phone", country, phone, listener);
		request.addParameter("password", password);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Logs in with a phone number and the code sent to it by SMS; a number new to the server
	 * registers with the nickname.
	 */
	public static KTNetRequest loginWithPhone(Country country, String phone, String code, String nickname,
			KTAccountManager.KTLoginListener listener) {
		KTNetRequest request = createPhoneLogin("account/login/sms", "sms", country, phone, listener);
		request.addParameter("code", code);
		request.addParameter("nickname", nickname);
		// Unlike the other logins this returns the request itself, not sendRequest's result.
		HttpClient.sendRequest(request);
		return request;
	}

	/**
	 * Signs in on the SNS platform through its plug-in, then logs in as that SNS user. A failed
	 * sign-in reports the plug-in's error code.
	 */
	public static void loginWithSns(final String platform, final KTAccountManager.KTLoginListener listener) {
		// The login request is only created after the sign-in succeeds, so isLoggingIn stays false
		// while the plug-in's sign-in runs.
		KTSNS.authorize(context(), platform, new KTPluginExecutor.Callback() {
			@Override
			public void onExecutionSuccess(Object result) {
				KTSNSUser snsUser = (KTSNSUser) result;
				KTNetRequest request = createLogin("account/login/sns", "sns", listener);
				request.addParameter("sns_type", platform);
				request.addParameter("sns_user_id", snsUser.getUserId());
				request.addParameter("nickname", snsUser.getNickname());
				HttpClient.sendRequest(request);
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				listener.onLoginResult(false, null, new KTError(error.code, error.description));
			}
		});
	}

	/**
	 * Resumes a pending login with its session token.
	 */
	public static int loginWithToken(final String token, final KTAccountManager.KTGameUserLoginListener listener) {
		KTNetRequest request = createLogin("account/login/token", "token", new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				// The token goes back with the result, so the caller can tell which pending login
				// it resumed.
				listener.onLoginResult(success, token, user, error);
			}
		});
		request.addParameter("token", token);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Logs in with the game's own user id, with no login pages: the session is complete at once.
	 */
	public static int loginWithGameUser(final String gameUserId, final KTAccountManager.KTGameUserLoginListener listener) {
		KTNetRequest request = createLogin("account/login/game", "game", new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				if (success) {
					// A game login has no pages to finish it, so the pending token startSession
					// just saved is cleared at once.
					PendingLogin.clear(context());
				}
				listener.onLoginResult(success, gameUserId, user, error);
			}
		});
		request.addParameter("game_user_id", gameUserId);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Logs in with a saved account by the avatar picked in its security check: error 150110 for a
	 * wrong pick, 150109 when the account is gone.
	 */
	public static int loginWithAccount(String accountId, String sessionId, int index,
			KTAccountManager.KTLoginListener listener) {
		KTNetRequest request = createLogin("account/login/account", "account", listener);
		request.addParameter("account_id", accountId);
		request.addParameter("session_id", sessionId);
		request.addParameter("index", index);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Ends the login flow of the request. A user who is new or has no nickname is first sent to
	 * the profile page, which calls this again when done.
	 */
	public static void completeLogin(Context context, LoginRequest request, BaseController from) {
		UserModel user = getCurrentUser();
		// The instanceof test keeps the profile page from pushing itself again when it calls back
		// here.
		if (user != null && (user.newRegistered || user.requireNickname) && !(from instanceof ProfileEditController)) {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			// The same request goes along, so the profile page can end this flow.
			extras.put("login_settings", request);
			from.pushControllerInHorizontal(context, new ProfileEditController(context, null, extras));
			return;
		}
		PendingLogin.clear(context);
		NotificationCenter.post("com.elmetia.notification.account.loginorregister.finish");
		// Pages above the flow's first one that do not close on the notification (the password
		// pages) go too; the first page then closes itself on it.
		from.backToController(request.controller);
		// After this the request has no listener, so the cancel reported when the window closes
		// reaches no one.
		report(request, null);
		if (window != null && window.request == request) {
			window.dismiss();
		}
	}

	/**
	 * After a passed security check: ends the flow with the session it opened. Without one, the
	 * login starts again with the same settings.
	 */
	public static void startLogin(Context context, LoginRequest request, BaseController from) {
		// The check may have opened a session; without one the flow starts over from a login page.
		if (isLoggedIn()) {
			completeLogin(context, request, from);
		} else {
			PageUtils.pushLoginController(from, request);
		}
	}

	/**
	 * Shows the login pages on their own above the game; the listener hears once whether a login
	 * completed or the pages were left. mode is the flow type (1: forced).
	 */
	public static void showLogin(boolean closeable, int mode, KTAccountManager.KTLoginListener listener) {
		LoginRequest request = new LoginRequest();
		request.showCloseButton = closeable;
		request.flowType = mode;
		request.listener = listener;
		// A window already shown is not dismissed; the field now points to this one only.
		window = new LoginWindow(context(), request);
		window.show();
	}

	/**
	 * Keeps the user, and the nickname and avatar of its saved account.
	 */
	public static synchronized void saveCurrentUser(Context context) {
		PrefsUtil.putString(context, KEY_USER, currentUser == null ? null : currentUser.toJson().toString());
		// When logged out no saved account is touched.
		ArrayList<LoginUserModel> accounts = currentUser == null ? null : UserModelLoader.load(context, false);
		for (int i = 0; accounts != null && i < accounts.size(); i++) {
			LoginUserModel account = accounts.get(i);
			// Every saved account with the user's key is updated; save replaces by key, so there
			// is at most one.
			if (account.user.getKey().equals(currentUser.userId)) {
				account.user.nickname = currentUser.nickname;
				account.user.avatarUrl = currentUser.headUrl;
				UserModelLoader.save(context, account);
			}
		}
	}

	/**
	 * Sets the user's new avatar; the pages showing it reload it.
	 */
	public static void updateHeadUrl(String headUrl) {
		UserModel user = getCurrentUser();
		// Only for a logged-in user: getCurrentUser returns null otherwise.
		user.headUrl = headUrl;
		user.clearAvatar();
		NotificationCenter.post("elmetia.notification.account.useravatarchanged");
	}

	/**
	 * Ends the session on this device; the account stays among the saved ones.
	 */
	public static void logout() {
		synchronized (LoginManager.class) {
			// Loads first so loaded is true; otherwise a later getCurrentUser would read the
			// stored user back in.
			getCurrentUser();
			currentUser = null;
			channel = null;
		}
		// Stores the null user; the saved accounts stay since currentUser is now null.
		saveCurrentUser(context());
		PrefsUtil.putString(context(), KEY_CHANNEL, null);
		PendingLogin.clear(context());
		NotificationCenter.post("elmetia.notification.account.logout");
	}

	private static KTNetRequest createPhoneLogin(String path, String channel, Country country, String phone,
			KTAccountManager.KTLoginListener listener) {
		// Without a country, null is kept as the last country and sent as the country code.
		PrefsUtil.putString(context(), KEY_LAST_COUNTRY, country == null ? null : country.isoCode);
		PrefsUtil.putString(context(), KEY_LAST_PHONE, phone);
		KTNetRequest request = createLogin(path, channel, listener);
		request.addParameter("country_code", country == null ? null : country.dialCode);
		request.addParameter("phone", phone);
		return request;
	}

	/**
	 * A login request whose success opens the session; the data is the user.
	 */
	private static KTNetRequest createLogin(String path, final String loginChannel,
			final KTAccountManager.KTLoginListener listener) {
		synchronized (LoginManager.class) {
			// Counted when the request is built, so every request from createLogin has to be sent
			// or isLoggingIn stays true.
			loginsRunning++;
		}
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl(path), false, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
				synchronized (LoginManager.class) {
					// Lowered before the listener runs, so it already sees isLoggingIn false.
					loginsRunning--;
				}
				if (success) {
					// The session opens before the listener is told, so the listener can read
					// getCurrentUser.
					startSession((UserModel) result, loginChannel);
				}
				listener.onLoginResult(success, success ? currentUser.toKTUser() : null, (KTError) error);
			}
		});
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(UserModel.class);
		return request;
	}

	private static void startSession(UserModel user, String loginChannel) {
		Context context = context();
		synchronized (LoginManager.class) {
			// Set so a first getCurrentUser after this does not replace the new user with the
			// stored one.
			loaded = true;
			currentUser = user;
			channel = loginChannel;
		}
		saveCurrentUser(context);
		PrefsUtil.putString(context, KEY_CHANNEL, loginChannel);
		// The token stays until completeLogin or a game login clears it; a flow left halfway can
		// be resumed through PendingLogin.find.
		PendingLogin.save(context, user.userToken);

		LoginUserModel account = new LoginUserModel();
		account.user.accountId = user.userId;
		account.user.nickname = user.nickname;
		account.user.avatarUrl = user.headUrl;
		// lastLogin is what load orders the saved accounts by, newest first.
		account.lastLogin = System.currentTimeMillis();
		// Replaces any saved entry with the same key, after saveCurrentUser has already updated
		// it.
		UserModelLoader.save(context, account);

		NotificationCenter.post("elmetia.notification.account.login");
	}

	/**
	 * Tells the request's listener, once, how its flow ended: with the user, or with the error.
	 */
	private static void report(LoginRequest request, KTError error) {
		KTAccountManager.KTLoginListener listener = request.listener;
		// Cleared before the call, so a second report for the same request does nothing.
		request.listener = null;
		if (listener != null) {
			// A success report needs a logged-in user: getCurrentUser must not be null here.
			listener.onLoginResult(error == null, error == null ? getCurrentUser().toKTUser() : null, error);
		}
	}

	/**
	 * The login pages in a window of their own, for a login asked for outside the panel. Leaving
	 * the first page or closing the window reports a cancelled login.
	 */
	private static class LoginWindow extends Dialog implements DialogInterface.OnDismissListener {
		private final LoginRequest request;
		private final ControllerContainer pages;

		LoginWindow(Context context, LoginRequest request) {
			super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			this.request = request;
			pages = new ControllerContainer(context) {
				@Override
				public void pop(Context context, Animation in, Animation out) {
					super.pop(context, in, out);
					// Popping the last page closes the window, which reports a cancelled login.
					if (getControllerCount() == 0) {
						dismiss();
					}
				}
			};
			setContentView(pages.getView());
			setOnDismissListener(this);
			pages.setController(context, PageUtils.createLoginController(request), null, null);
		}

		@Override
		public void onBackPressed() {
			// Back goes through the pages rather than closing the window directly.
			pages.back(getContext());
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			pages.close(getContext());
			// Clears the field only if it still points here, so a newer window keeps it.
			if (window == this) {
				window = null;
			}
			// After completeLogin has reported, the listener is null and this cancel goes nowhere.
			report(request, new KTError("KTAccountManager", "cancelled", getContext().getString(StringIds.loginAborted)));
		}
	}
}
