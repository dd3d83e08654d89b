/*
 * Builds and sends the friend and social HTTP requests as static methods, each returning the int
 * id from HttpClient.sendRequest; the nearby page, for one, passes that id to addRequestTag. Every
 * method follows the same steps: create a request on a path resolved by ApiUrls.buildUrl, add
 * parameters, optionally switch to POST, set how a successful body is parsed, then send. The
 * boolean passed to createRequest is true for exactly the friendlist paths and false for the game,
 * chat, user and account paths. List replies use ContactsResponse or FriendsActionPagination,
 * given the JSON key of the array and the element class.
 */
package com.elmetia.friend.api;

import android.text.TextUtils;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.http.HttpClient;
import com.elmetia.u.pagination.FriendsActionPagination;
import com.elmetia.user.AcceptResult;
import com.elmetia.user.ActionItem;
import com.elmetia.user.AddressBookUser;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.EmptyResponse;
import com.elmetia.user.FriendEntry;
import com.elmetia.user.FriendRequestResult;
import com.elmetia.user.FriendshipStatus;
import com.elmetia.user.GameItem;
import com.elmetia.user.NearbyUser;
import com.elmetia.user.UserModel;

/**
 * @brief - KTAPI - 好友关系管理
 * 
 */
public class FriendApi {

	/**
	 * 附近用户
	 */
	public static int fetchNearbyUsers(double longitude, double latitude, int count, KTNetRequestListener listener) {
		// Longitude is added before latitude. The users array is parsed into NearbyUser entries,
		// which the nearby page casts to directly.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/user/nearby_list"), false, listener);
		request.addParameter("longitude", longitude);
		request.addParameter("latitude", latitude);
		request.addParameter("count", count);
		request.setSuccessObject(new ContactsResponse("users", NearbyUser.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 上传地理信息
	 */
	public static int uploadLocation(double longitude, double latitude, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/location/upload"), false, listener);
		request.addParameter("longitude", longitude);
		request.addParameter("latitude", latitude);
		// METHOD_POST is used on every call that changes server state (upload, request,
		// accept, deny, remove). Read-only calls keep the default method.
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		// Success is parsed as EmptyResponse, so callers learn only whether the upload worked.
		request.setSuccessClass(EmptyResponse.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取收到的好友邀请列表
	 */
	public static int fetchFriendRequests(int cursor, int count, long time, KTNetRequestListener listener) {
		// Paged by cursor and count, with time sent as a long alongside. Received requests come
		// back as FriendEntry items under the requests key.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendship_requests/list"), true, listener);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);
		request.setSuccessObject(new ContactsResponse("requests", FriendEntry.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 好友操作列表
	 */
	public static int fetchActions(int cursor, int count, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/action/list"), true, listener);
		request.addParameter("cursor", cursor);
		// Unlike the other methods, this one converts count to a string before adding it. Results
		// are paged action items under the actions key.
		request.addParameter("count", "" + count);
		request.setSuccessObject(new FriendsActionPagination("actions", ActionItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 推荐的好友列表
	 */
	public static int fetchRecommendedUsers(int count, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/user/recommend"), true, listener);
		// A count of 0 leaves the parameter out, so the request carries no count; count 10 sends
		// count=10.
		if (count != 0) {
			request.addParameter("count", count);
		}
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 检测好友邀请
	 */
	public static int checkFriendRequests(long time, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendship_requests/check"), true, listener);
		// Parses the body as a single FriendEntry rather than a list, unlike fetchFriendRequests.
		request.addParameter("time", time);
		request.setSuccessClass(FriendEntry.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching a user's friend list in the game
	 * 
	 */
	public static int fetchFriends(KTNetRequestListener listener) {
		// Uses the same path as fetchFriendsBy but sends no target, cursor or count.
		// FriendHelper.getFriends relies on each users entry being a UserModel.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friends/list_by"), true, listener);
		request.addParameter("joingame", 0);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for sending a friend request
	 */
	public static int sendFriendRequest(String targetUserId, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/request"), true, listener);
		// target_user_id may carry several ids joined by commas, as both the nearby page and
		// FriendHelper.addFriends send it. The reply parses to a FriendRequestResult with a count.
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(FriendRequestResult.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching the friendship between two users
	 * 
	 */
	public static int fetchFriendship(String sourceUserId, String targetUserId, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/show"), true, listener);
		request.addParameter("source_user_id", sourceUserId);
		request.addParameter("target_user_id", targetUserId);
		// This is the only request here that sets the sign-required extra; both user ids are
		// passed as given.
		request.putExtra("sign-required", true);
		request.setSuccessClass(FriendshipStatus.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching specified users
	 * 
	 */
	public static int fetchSpecifiedUsers(String count, String userType, String specify,
			KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/user/specify"), true, listener);
		// All three parameters are strings and are passed through unchanged.
		request.addParameter("count", count);
		request.addParameter("user_type", userType);
		request.addParameter("specify", specify);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));

		return HttpClient.sendRequest(request);
	}

	/**
	 * 搜索用户
	 */
	public static int searchUsers(String keyword, String cursor, String count, String time,
			KTNetRequestListener listener) {
		// The paging values arrive as strings and are sent as given, along with the keyword.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/user/search"), true, listener);
		request.addParameter("keyword", keyword);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 最近的活跃用户
	 */
	public static int fetchLivelyUsers(int count, KTNetRequestListener listener) {
		// Returns the same users list shape as the friend calls, but on a game path.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/user/lively_list"), false, listener);
		request.addParameter("count", count);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 拒绝所有的好友邀请
	 */
	public static int denyAllRequests(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/denyall"), true,
				listener);
		// Takes no parameters. The reply is parsed as a page of action items, the same shape as
		// fetchActions and denyRequest.
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new FriendsActionPagination("actions", ActionItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching a user's friend list in the game
	 */
	public static int fetchFriendsBy(String targetUserId, int cursor, int count, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friends/list_by"), true, listener);
		// A null or empty target is left out, leaving only cursor, count and joingame on the same
		// path as fetchFriends.
		if (!TextUtils.isEmpty(targetUserId)) {
			request.addParameter("target_user_id", targetUserId);
		}
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("joingame", 0);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching a user's snsFriends list
	 */
	public static int fetchSnsFriends(String snsType, String ids, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/sns_friends/list_by"), true, listener);
		// Sent as a POST with friend_type 1 and joingame 0; ids is a single string passed through
		// as given.
		request.addParameter("joingame", 0);
		request.addParameter("friend_type", 1);
		request.addParameter("ids", ids);
		request.addParameter("snstype", snsType);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * Reports the current user as active in chat
	 */
	public static int activateChatUser(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("chat/user/active"), false, listener);
		// Has no parameters; the reply is parsed as EmptyResponse, so the caller learns only
		// whether it succeeded.
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(EmptyResponse.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * Method for fetching a user's game
	 */
	public static int fetchUserGames(String userId, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("user/game/list"), false, listener);
		// The user id is prefixed with an empty string. Fixed paging then asks for page index 0
		// with page size 30, and sort and time values of 0; games are parsed as GameItem entries.
		request.addParameter("user_id", "" + userId);
		request.addParameter("pageindex", 0);
		request.addParameter("pagesize", 30);
		request.addParameter("sortby", 0);
		request.addParameter("sorttype", 0);
		request.addParameter("time", 0);
		request.setSuccessObject(new ContactsResponse("games", GameItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 删除好友 参数 : 目的用户id
	 */
	public static int removeFriend(String targetUserId, KTNetRequestListener listener) {
		// No success class or object is set here, unlike every other method in this class.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/remove"), true, listener);
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 接受好友邀请 参数 : 请求id
	 */
	public static int acceptRequest(String requestId, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/accept"), true, listener);
		// The invitation is identified by its request id, not a user id, and the reply parses to
		// AcceptResult.
		request.addParameter("request_id", requestId);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(AcceptResult.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 拒绝好友邀请 参数 : 请求id
	 */
	public static int denyRequest(String requestId, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("friendlist/friendships/deny"), true,
				listener);
		// A rejection returns the updated action list, parsed the same way as denyAllRequests.
		request.addParameter("request_id", requestId);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new FriendsActionPagination("actions", ActionItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 上传通讯录
	 */
	public static int uploadAddressBook(String addressBook, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("account/addressbook/upload"), false, listener);
		// The whole address book goes as one string parameter in a POST, and matched users come
		// back as AddressBookUser entries.
		request.addParameter("addressbook", addressBook);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new ContactsResponse("users", AddressBookUser.class));
		return HttpClient.sendRequest(request);
	}
}
