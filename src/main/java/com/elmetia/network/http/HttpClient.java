package com.elmetia.network.http;

import android.os.Handler;
import android.os.Looper;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.Config;

import org.json.JSONObject;

import java.util.HashSet;

/**
 * Builds and sends the SDK's server requests. Each carries the game's app_key and, while a user is
 * logged in, the user's user_token. A failure reaches the caller's listener as a KTError. While the
 * server has the SDK off, only requests marked "skip-ktenabled-check" go out.
 */
public class HttpClient {

	/**
	 * The code of a call for the logged-in user made while nobody is logged in.
	 */
	private static final int ERROR_NOT_LOGGED_IN = -2;

	/**
	 * The code of a call made while the server has the SDK off (only the base info goes out then).
	 */
	private static final int ERROR_DISABLED = -3;

	/**
	 * Tags of refused calls whose failure is still to be told; a cancel takes the tag out.
	 */
	private static final HashSet<Integer> refused = new HashSet<Integer>();

	/**
	 * Hands the caller the result, or the failure as a KTError.
	 */
	private static class Reply implements KTNetRequestListener {

		private final KTNetRequestListener listener;

		Reply(KTNetRequestListener listener) {
			this.listener = listener;
		}

		@Override
		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
			// With no listener the result is dropped, a failure included.
			if (listener == null) {
				return;
			}
			// Only a JSON error becomes a KTError. Any other error object goes through as it is,
			// including the KTError a refused call posts.
			if (error instanceof JSONObject) {
				JSONObject e = (JSONObject) error;
				int code = e.optInt("code");
				// A network failure gets the app's own text; any other code keeps the server's
				// description.
				String description = code == KTNetRequest.ERROR_NETWORK
						? AppContext.getContext().getString(StringIds.network_failed) : e.optString("description");
				error = new KTError(code, description);
			}
			listener.onNetRequestComplete(request, success, result, error);
		}
	}

	/**
	 * A request that keeps its reply, so that a refused one can still answer its caller.
	 */
	private static class Request extends KTNetRequest {

		final Reply reply;

		final boolean forUser;

		Request(String url, Reply reply, boolean forUser) {
			super(url, reply);
			this.reply = reply;
			this.forUser = forUser;
		}
	}

	/**
	 * forUser: the call acts for the logged-in user (its own data, friends, claims, posts). With
	 * nobody logged in such a call fails at once with a KTError and never reaches the server.
	 */
	public static KTNetRequest createRequest(String url, boolean forUser, KTNetRequestListener listener) {
		// The Reply is kept on the Request, so a call refused in sendRequest can still answer
		// through the same conversion.
		KTNetRequest request = new Request(url, new Reply(listener), forUser);
		request.addParameter("app_key", AppContext.getAppKey());
		// The token is read when the request is built, so a request built before login goes out
		// without it.
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_token", LoginManager.getCurrentUser().userToken);
		}
		return request;
	}

	/**
	 * Returns the tag that cancelRequest takes.
	 */
	public static int sendRequest(final KTNetRequest request) {
		// Only requests built by createRequest can be sent here; any other KTNetRequest fails this
		// cast.
		final Request r = (Request) request;
		final boolean disabled = !Config.isEnabled() && !request.getBooleanExtra("skip-ktenabled-check");
		if (!disabled && (!r.forUser || LoginManager.isLoggedIn())) {
			return request.start();
		}
		// A refused call is answered later on the main thread, never inside this call. The caller
		// thus holds the tag before its listener runs and can still cancel.
		final int tag = request.getId();
		refused.add(tag);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// remove is false once cancelRequest took the tag out, so a cancelled refusal is
				// never told.
				if (refused.remove(tag)) {
					String description = AppContext.getContext().getString(
							disabled ? StringIds.sdkDisabled : StringIds.loginRequired);
					r.reply.onNetRequestComplete(request, false, null,
							new KTError(disabled ? ERROR_DISABLED : ERROR_NOT_LOGGED_IN, description));
				}
			}
		});
		return tag;
	}

	/**
	 * The request's listener is not called after this.
	 */
	public static void cancelRequest(int tag) {
		// The caller cannot tell a started call from a refused one, so both are cancelled.
		KTNetRequest.cancel(tag);
		refused.remove(tag);
	}
}
