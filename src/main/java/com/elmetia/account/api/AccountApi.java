package com.elmetia.account.api;

import android.text.TextUtils;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.http.HttpClient;
import com.elmetia.user.AccountList;
import com.elmetia.user.LoginResult;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.EmptyResponse;
import com.elmetia.user.UserModel;

import java.util.ArrayList;

/**
 * Account calls to the server: registration, verification codes, the saved-account check, the
 * logged-in user's profile, password, e-mail and phone, and other users' profiles and likes. Each
 * returns the request's tag, or the sent request itself.
 */
public class AccountApi {

	/**
	 * Registers by e-mail: the server mails the account's password to the address.
	 */
	public static int submitEmail(String email, KTNetRequestListener listener) {
		// Sent without the user's session (false), since there is no account yet.
		KTNetRequest request = post("account/email/submit", false, listener);
		request.addParameter("email", email);
		request.setSuccessClass(EmptyResponse.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Sends a code by SMS to the phone. mode: 0 login, 1 binding, 2 registration.
	 */
	public static KTNetRequest sendVerifyCode(String dialCode, String phone, int mode, KTNetRequestListener listener) {
		// Returns the sent request itself rather than the tag HttpClient gives back.
		KTNetRequest request = post("account/verifycode/send", false, listener);
		request.addParameter("country_code", dialCode);
		request.addParameter("phone", phone);
		request.addParameter("mode", mode);
		request.setSuccessClass(EmptyResponse.class);
		HttpClient.sendRequest(request);
		return request;
	}

	/**
	 * Registers the phone with the code sent to it, which becomes the account's password.
	 */
	public static int registerWithPhone(String dialCode, String phone, String code, String nickname,
			KTNetRequestListener listener) {
		KTNetRequest request = post("account/register/phone", false, listener);
		request.addParameter("country_code", dialCode);
		request.addParameter("phone", phone);
		request.addParameter("code", code);
		request.addParameter("nickname", nickname);
		request.setSuccessClass(EmptyResponse.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Starts a saved account's security check: the avatars to pick the account's own from.
	 */
	public static KTNetRequest requestAccountList(String accountId, KTNetRequestListener listener) {
		// Not made through post(), so it keeps whatever method createRequest gives it.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("account/check/list"), false, listener);
		request.addParameter("account_id", accountId);
		request.setSuccessClass(AccountList.class);
		HttpClient.sendRequest(request);
		return request;
	}

	/**
	 * Changes the logged-in user's nickname (when given), gender (when above 0) and avatar (JPEG
	 * bytes, when given); the data is the changed user.
	 */
	public static int updateProfile(UserModel user, byte[] avatar, KTNetRequestListener listener) {
		KTNetRequest request = post("account/profile/update", true, listener);
		// A null or empty nickname is not sent at all.
		if (!TextUtils.isEmpty(user.nickname)) {
			request.addParameter("nickname", user.nickname);
		}
		// Gender is sent whatever its value, 0 included.
		request.addParameter("gender", user.gender);
		if (avatar != null) {
			request.addFile("avatar", avatar);
		}
		request.setSuccessClass(UserModel.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * The user agreement's text.
	 */
	public static int fetchAgreement(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("account/agreement"), false, listener);
		request.setSuccessClass(LoginResult.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Needs the logged-in session (true). Both passwords go as plain parameters of the POST.
	 */
	public static int changePassword(String oldPassword, String newPassword, KTNetRequestListener listener) {
		KTNetRequest request = post("account/password/change", true, listener);
		request.addParameter("old_password", oldPassword);
		request.addParameter("new_password", newPassword);
		request.setSuccessClass(EmptyResponse.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Binds the user's e-mail when it has one, and sets a password when one is given; the data is
	 * the user.
	 */
	public static int updateAccount(UserModel user, String password, KTNetRequestListener listener) {
		KTNetRequest request = post("account/update", true, listener);
		// An empty e-mail is left out.
		if (!TextUtils.isEmpty(user.email)) {
			request.addParameter("email", user.email);
		}
		// A null password is left out, but an empty one is sent.
		if (password != null) {
			request.addParameter("password", password);
		}
		request.setSuccessClass(UserModel.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Binds the phone with the code sent to it (mode 1), setting a password when one is given; the
	 * data is the user.
	 */
	public static int bindPhone(String dialCode, String phone, String password, String code,
			KTNetRequestListener listener) {
		KTNetRequest request = post("account/phone/bind", true, listener);
		request.addParameter("country_code", dialCode);
		request.addParameter("phone", phone);
		// As in updateAccount, only null leaves the password out, not an empty one.
		if (password != null) {
			request.addParameter("password", password);
		}
		request.addParameter("code", code);
		request.setSuccessClass(UserModel.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * The users who liked the user's topics and replies, latest first, a page at a time.
	 */
	public static KTNetRequest fetchUserLikes(String userId, String currentUserId, int offset, int count,
			KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("account/user/likes"), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("current_user_id", currentUserId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// The users are read as UserModel through ContactsResponse with the "users" key.
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		HttpClient.sendRequest(request);
		return request;
	}

	/**
	 * The profiles of the users, in the order of the ids.
	 */
	public static int fetchUserProfiles(ArrayList<String> userIds, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("account/user/profiles"), false, listener);
		// The ids go as one comma-separated value, e.g. ["7", "9"] gives "7,9". An empty list
		// sends an empty string.
		request.addParameter("user_ids", TextUtils.join(",", userIds));
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * Every changing call goes through here: a POST to the API path, carrying the user's session
	 * when forUser is set.
	 */
	private static KTNetRequest post(String path, boolean forUser, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl(path), forUser, listener);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return request;
	}
}
