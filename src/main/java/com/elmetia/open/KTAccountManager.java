/*
 * Routes the game's account calls to LoginManager and AccountApi and turns their replies into
 * KTUser objects through toKTUser. Setting a nickname writes the server's returned name into the
 * shared current UserModel, saves it and posts a notification before the listener hears. The
 * login-status listener lives in one static observer, which each new listener removes and
 * replaces, registered for both the login and the logout notification.
 */
package com.elmetia.open;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The game's account API: the logged-in user, the login view, login with the game's own user id,
 * logout, user profiles and the nickname, over LoginManager.
 */
public class KTAccountManager {

	public interface KTLoginListener {
		void onLoginResult(boolean success, KTUser user, KTError error);
	}

	public interface KTGameUserLoginListener {
		void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error);
	}

	public interface OnGetUserInfoListener {
		void onGetUserInfoResult(boolean success, String userId, KTUser user, KTError error);
	}

	public interface OnSetNicknameListener {
		void onSetNicknameResult(boolean success, String nickName, KTUser user, KTError error);
	}

	public interface OnLoginStatusChangedListener {
		/**
		 * user is null on logout.
		 */
		void onLoginStatusChanged(boolean isLogin, KTUser user);
	}

	/**
	 * The one observer registered for login and logout; it is replaced on each
	 * setLoginStatusChangedListener call.
	 */
	private static Observer statusObserver;

	public static boolean isLoggedIn() {
		return LoginManager.isLoggedIn();
	}

	/**
	 * Null when logged out.
	 */
	public static KTUser currentAccount() {
		// The login check comes first, so getCurrentUser is read only while someone is logged in.
		return isLoggedIn() ? LoginManager.getCurrentUser().toKTUser() : null;
	}

	/**
	 * A view that cannot be closed keeps the user until they log in.
	 */
	public static void showLoginView(boolean closeable, KTLoginListener listener) {
		// The mode argument follows closeable: 0 for a closeable view, 1 otherwise.
		LoginManager.showLogin(closeable, closeable ? 0 : 1, listener);
	}

	public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
		LoginManager.loginWithGameUser(gameUserId, listener);
	}

	public static void logout() {
		LoginManager.logout();
	}

	public static void userProfile(final String userId, final OnGetUserInfoListener listener) {
		// The batch profile call gets a one-element list, so item 0 of the reply is this user.
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(userId);
		AccountApi.fetchUserProfiles(ids, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// On success the result must be a ContactsResponse whose first item is a
				// UserModel; on failure the user is null and the error is handed on as a KTError.
				KTUser user = success ? ((UserModel) ((ContactsResponse) result).getItems().get(0)).toKTUser() : null;
				listener.onGetUserInfoResult(success, userId, user, (KTError) error);
			}
		});
	}

	/**
	 * Changes the logged-in user's nickname.
	 */
	public static void setNickname(final String nickname, final OnSetNicknameListener listener) {
		// A fresh model carries only the new nickname; the null second argument goes to
		// updateProfile as is.
		UserModel model = new UserModel();
		model.nickname = nickname;
		AccountApi.updateProfile(model, null, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				KTUser user = null;
				if (success) {
					UserModel current = LoginManager.getCurrentUser();
					// Keeps the nickname the server returned, not the one asked for, then saves
					// the current user and posts the change.
					current.nickname = ((UserModel) result).nickname;
					LoginManager.saveCurrentUser(AppContext.getContext());
					NotificationCenter.post("com.elmetia.notification.account.nickname.changed");
					user = current.toKTUser();
				}
				// The listener always gets the requested nickname; the user is null when the
				// update failed.
				listener.onSetNicknameResult(success, nickname, user, (KTError) error);
			}
		});
	}

	/**
	 * The listener hears every login and logout; a new one replaces the last.
	 */
	public static void setLoginStatusChangedListener(final OnLoginStatusChangedListener listener) {
		// Unregistering first leaves only the newest listener hearing status changes.
		NotificationCenter.removeObserver(statusObserver);
		statusObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Only login and logout are observed, so a non-login notification means logout and
				// the user passed is null.
				boolean login = ((KTNotification) data).matches("elmetia.notification.account.login");
				listener.onLoginStatusChanged(login, login ? currentAccount() : null);
			}
		};
		NotificationCenter.addObserver(statusObserver, "elmetia.notification.account.login");
		NotificationCenter.addObserver(statusObserver, "elmetia.notification.account.logout");
	}
}
