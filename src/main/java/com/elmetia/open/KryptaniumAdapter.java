/*
 * Forwards account, friendship, leaderboard and ElmeTia view and status results from the Java SDK
 * listeners to the game host, choosing between two delivery routes each time a result arrives.
 * Each public method either passes straight through to a KTAccountManager, KTFriendship,
 * KTLeaderboard, ElmeTia or ChannelConfig call, or registers an anonymous listener that checks the
 * shared sIsPlatformUnity flag when it fires. When the flag is set, the result is packed into a
 * JSON object with "what", "params" and often "requestInfo" keys, and handed to UnitySendMessage
 * through reflection. Otherwise a Runnable is posted to the activity, and it calls one of the four
 * native dispatch methods with the raw SDK objects. setOwnerActivity and getIsPlatformUnity both
 * write the flag, so the one called last decides the route; until either runs, every result takes
 * the native route.
 */
package com.elmetia.open;

import android.app.Activity;
import android.text.TextUtils;

import com.kryptanium.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.StatusEventPayload;
import com.elmetia.tools.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the ElmeTia Java SDK to either a Unity or a C++ host. Every SDK callback is turned into
 * one message for whichever host is active. Unity gets a JSON string through UnitySendMessage. C++
 * gets a native dispatchEvent2C4* call posted to the activity. The "what" codes below are shared
 * with both hosts, so their values must stay in step with the receiving side.
 */
public class KryptaniumAdapter {
	private static final String TAG = "KryptaniumAdapter";
	/**
	 * Codes 0 to 5 are ElmeTia view and status events. They go through dispatchEvent2C4ElmeTia on
	 * the C++ side.
	 */
	private static final int DidAppear = 0;
	private static final int DidDisappear = 1;
	private static final int DidDispatchReward = 2;
	private static final int ShouldShowTip = 3;
	private static final int AvailabilityChanged = 4;
	private static final int DeepLink = 5;
	/**
	 * Used as "what" by every failure branch of the Unity route, in place of the request's own
	 * code. A Unity receiver therefore learns which request failed only from "requestInfo" where
	 * one is added, or from which callback object and method it registered for that request.
	 */
	private static final int Error = 1000;

	/**
	 * Account codes. The native route delivers them through dispatchEvent2C4KTAccountmanager, and
	 * the Unity route puts them in the "what" key of the JSON message.
	 */
	private static final int LoginStatusChanged = 100;
	private static final int UserProfile = 101;
	private static final int LoginViewLogin = 102;
	private static final int LoginWithGame = 103;
	private static final int SetNickName = 104;

	/**
	 * Friendship codes, delivered natively through dispatchEvent2C4KTFriendship.
	 */
	private static final int FriendList = 200;
	private static final int AddFriends = 201;

	/**
	 * Leaderboard codes, delivered natively through dispatchEvent2C4KTLeaderboard. Code 301 is
	 * emitted by both gameLeaderboard and globalLeaderboard, so a host cannot tell those two
	 * results apart by code alone.
	 */
	private static final int ReqFriendsLeaderboard = 300;
	private static final int ReqGlobalLeaderboard = 301;
	private static final int ReportScore = 302;
	private static final int ReqLastFriendsLeaderboard = 303;
	private static final int ReqLastGlobalLeaderboard = 304;

	static {
		// Runs once at class initialization, so the native dispatch methods are bound before any
		// listener can call them. If any of these libraries cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and class initialization fails, which makes every method of
		// this class unusable, the plain pass-throughs included.
		System.loadLibrary("ElmeTia");
		System.loadLibrary("KTAccountmanager");
		System.loadLibrary("KTFriendship");
		System.loadLibrary("KTLeaderboard");
	}

	/**
	 * Written only by setOwnerActivity and read only there, for the identity check against Unity's
	 * current activity. Callbacks post to AppContext.getContext(), not to this field.
	 */
	private static Activity sOwner = null;
	private static boolean sInitialized = false;
	/**
	 * Read by every callback at the moment it fires, not when the listener was registered, so
	 * changing it later also reroutes listeners that are already installed.
	 */
	private static boolean sIsPlatformUnity = false;

	/**
	 * _obj is the KTUser on success. On failure it is null for showLoginView and the echoed
	 * request string for the other account calls (game user id, user id or nickname). error is
	 * null on every success call.
	 */
	public static native Object dispatchEvent2C4KTAccountmanager(int _what, boolean success, Object _obj, KTError error);

	/**
	 * _obj is the ArrayList of KTUser for FriendList, or the friend count as a decimal string for
	 * AddFriends, with "0" sent on failure.
	 */
	public static native Object dispatchEvent2C4KTFriendship(int _what, boolean success, Object _obj, KTError error);

	/**
	 * On success of a list query, _obj is the KTLeaderboardPaginator; in every other call it is
	 * the leaderboard id string. _myScore is 0 except for ReportScore, where it carries the score
	 * echoed by the SDK.
	 */
	public static native Object dispatchEvent2C4KTLeaderboard(int _what, boolean success, Object _obj, long _myScore, KTError error);

	/**
	 * Native entry for ElmeTia events. "_hasNewActivity" also carries the isEnabled flag for
	 * AvailabilityChanged. "_obj" carries the deep link string or the reward list.
	 */
	public static native Object dispatchEvent2C4ElmeTia(int _what, boolean _hasNewActivity, Object _obj);

	//关于登录相关
	public static boolean isLoggedIn() {
		KTLog.d(TAG, "enter isLoggedIn");
		// Synchronous pass-through: the SDK's answer returns directly to the caller on either
		// host, with no JSON or native dispatch involved.
		return KTAccountManager.isLoggedIn();
	}

	public static KTUser currentAccount() {
		KTLog.d(TAG, "enter currentAccount");
		return KTAccountManager.currentAccount();
	}

	/**
	 * Opens the SDK login view and forwards the single result given to the listener. callbackObj
	 * and callbackMethod name the Unity receiver and are ignored on the native route. If either is
	 * null on the Unity route, the result is dropped with only a warning log.
	 */
	public static void showLoginView(final boolean closeable, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter showLoginView, closeable = " + closeable);
		KTAccountManager.showLoginView(closeable, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "showLoginView dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// Builds the Unity success message: "what" 102, "params" holding
								// eleven KTUser fields, and "requestInfo" repeating the same
								// userId. A user with id "u1" yields
								// {"what":102,"params":{"userId":"u1",...},"requestInfo":{"userId":"u1"}}.
								// JSONObject.put with a null value removes the key, so a getter
								// returning null leaves that field out instead of writing JSON
								// null.
								jsonObj.put("what", LoginViewLogin);

								JSONObject userInfo = new JSONObject();
								userInfo.put("userId", user.getUserId());
								userInfo.put("headerUrl", user.getHeaderUrl());
								userInfo.put("nickname", user.getNickname());
								userInfo.put("gender", user.getGender());
								userInfo.put("city", user.getCity());
								userInfo.put("score", user.getScore());
								userInfo.put("rank", user.getRank());
								userInfo.put("snsUserId", user.getSnsUserId());
								userInfo.put("loginType", user.getLoginType());
								userInfo.put("gameUserId", user.getGameUserId());
								userInfo.put("needPresentNickname", user.getNeedPresentNickname());
								jsonObj.put("params", userInfo);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("userId", user.getUserId());
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "showLoginView failed", e);
							}

							// Sent on whatever thread the SDK used to call the listener; unlike
							// the native route, nothing is posted here.
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter showLoginView, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter showLoginView, C++ Platform");
						// The native route posts rather than calling directly, so the native
						// handler runs when Tools.postToActivity schedules it. The cast requires
						// AppContext.getContext() to be an Activity; any other Context throws
						// ClassCastException inside the SDK callback.
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, success, user, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "showLoginView dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// The failure message holds only the error code and description in
								// "params". Unlike the failures of the other calls there is no
								// "requestInfo", because this method has no id to echo.
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								// Requires the SDK to pass a non-null KTError whenever success is
								// false; a null error here throws NullPointerException out of the
								// listener, and nothing is sent.
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLoginFailed failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter LoginViewLogin, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter LoginViewLogin, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Passes null where the success call passes the user, so the
								// native handler must check success or error before it reads _obj.
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, success, null, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Logs in with a game-side user id. The listener gets that id back from the SDK, and this
	 * echoed value, not the argument, fills "requestInfo" and the native failure payload, because
	 * the listener parameter of the same name shadows the argument.
	 */
	public static void loginWithGameUser(String gameUserId, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter loginWithGameUser, gameUserId = " + gameUserId);

		KTAccountManager.loginWithGameUser(gameUserId, new KTAccountManager.KTGameUserLoginListener() {

			@Override
			public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter loginWithGameUser, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "loginWithGameUser dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// Success message: "what" 103, with the same eleven-field user
								// object as showLoginView and "requestInfo" holding the echoed
								// gameUserId.
								jsonObj.put("what", LoginWithGame);

								JSONObject userInfo = new JSONObject();
								userInfo.put("userId", user.getUserId());
								userInfo.put("headerUrl", user.getHeaderUrl());
								userInfo.put("nickname", user.getNickname());
								userInfo.put("gender", user.getGender());
								userInfo.put("city", user.getCity());
								userInfo.put("score", user.getScore());
								userInfo.put("rank", user.getRank());
								userInfo.put("snsUserId", user.getSnsUserId());
								userInfo.put("loginType", user.getLoginType());
								userInfo.put("gameUserId", user.getGameUserId());
								userInfo.put("needPresentNickname", user.getNeedPresentNickname());
								jsonObj.put("params", userInfo);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("gameUserId", gameUserId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "loginWithGameUser failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter loginWithGameUser, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter loginWithGameUser, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// On success the KTUser crosses as _obj, the same as in
								// showLoginView, so native code tells the two apart only by the
								// code 103.
								dispatchEvent2C4KTAccountmanager(LoginWithGame, success, user, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter loginWithGameUser, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "loginWithGameUser dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// Failure example: id "g7" failing with code 5 gives
								// {"what":1000,"params":{"code":5,"description":...},"requestInfo":{"gameUserId":"g7"}}.
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("gameUserId", gameUserId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "loginWithGameUser failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter loginWithGameUser, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter loginWithGameUser, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// On failure the id string crosses as _obj, where success sends a
								// KTUser. The native handler must switch on success before casting
								// _obj.
								dispatchEvent2C4KTAccountmanager(LoginWithGame, success, gameUserId, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Dispatches nothing to either host from this method itself; the SDK call is made and control
	 * returns.
	 */
	public static void logout() {
		KTLog.d(TAG, "enter logout");
		KTAccountManager.logout();
	}

	/**
	 * Requests the profile for userId. On the Unity route, success carries code 101 with the
	 * eleven user fields, and both branches echo the SDK-supplied userId in "requestInfo".
	 */
	public static void userProfile(final String userId, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter userProfile, userId = " + userId);
		KTAccountManager.userProfile(userId, new KTAccountManager.OnGetUserInfoListener() {

			@Override
			public void onGetUserInfoResult(boolean success, String userId, KTUser user, KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "userProfile dispatch paginator");
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("what", UserProfile);

								JSONObject userInfo = new JSONObject();
								userInfo.put("userId", user.getUserId());
								userInfo.put("headerUrl", user.getHeaderUrl());
								userInfo.put("nickname", user.getNickname());
								userInfo.put("gender", user.getGender());
								userInfo.put("city", user.getCity());
								userInfo.put("score", user.getScore());
								userInfo.put("rank", user.getRank());
								userInfo.put("snsUserId", user.getSnsUserId());
								userInfo.put("loginType", user.getLoginType());
								userInfo.put("gameUserId", user.getGameUserId());
								userInfo.put("needPresentNickname", user.getNeedPresentNickname());
								jsonObj.put("params", userInfo);

								JSONObject requestInfo = new JSONObject();
								// This userId is the listener parameter, which shadows the
								// method's final argument, so the value echoed is the one the SDK
								// reports.
								requestInfo.put("userId", userId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onGetUserInfoResult failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter userProfile, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter userProfile, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Native success sends the fetched KTUser; failure below sends the
								// echoed userId string in the same _obj slot.
								dispatchEvent2C4KTAccountmanager(UserProfile, success, user, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "userProfile dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("userId", userId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter userProfile, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter userProfile, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTAccountmanager(UserProfile, success, userId, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Asks the SDK to change the nickname. The listener's nickName parameter shadows the argument,
	 * so both routes echo the SDK's value. That value is declared final so the native failure
	 * Runnable can capture it.
	 */
	public static void setNickName(String nickName, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setNickName, nickname = " + nickName);
		KTAccountManager.setNickname(nickName, new KTAccountManager.OnSetNicknameListener() {

			@Override
			public void onSetNicknameResult(boolean success, final String nickName, KTUser user, KTError error) {

				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter setNickName, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "setNickName dispatch paginator");
							JSONObject jsonObj = new JSONObject();
							try {
								// Success message: "what" 104, the listener's KTUser in "params",
								// and the requested nickname under "requestInfo"."nickName", with
								// a capital N unlike the user field "nickname".
								jsonObj.put("what", SetNickName);

								JSONObject userInfo = new JSONObject();
								userInfo.put("userId", user.getUserId());
								userInfo.put("headerUrl", user.getHeaderUrl());
								userInfo.put("nickname", user.getNickname());
								userInfo.put("gender", user.getGender());
								userInfo.put("city", user.getCity());
								userInfo.put("score", user.getScore());
								userInfo.put("rank", user.getRank());
								userInfo.put("snsUserId", user.getSnsUserId());
								userInfo.put("loginType", user.getLoginType());
								userInfo.put("gameUserId", user.getGameUserId());
								userInfo.put("needPresentNickname", user.getNeedPresentNickname());
								jsonObj.put("params", userInfo);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("nickName", nickName);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "setNickName failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter setNickName, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter setNickName, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTAccountmanager(SetNickName, success, user, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter setNickName, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "setNickName dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("nickName", nickName);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "setNickName failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter setNickName, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter setNickName, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Native failure sends the nickname string as _obj; success above
								// sends the KTUser.
								dispatchEvent2C4KTAccountmanager(SetNickName, success, nickName, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Registers with the SDK instead of issuing a request. Each later call the SDK makes to
	 * onLoginStatusChanged is forwarded with code 100, using the callback names captured at
	 * registration.
	 */
	public static void setLoginStatusChangedListener(final String callbackObj, final String callbackMethod) {
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(boolean isLogin, final KTUser user) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter setLoginStatusChangedListerer, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "setLoginStatusChangedListerer dispatch paginator");
						JSONObject jsonObj = new JSONObject();

						try {
							jsonObj.put("what", LoginStatusChanged);

							JSONObject userInfo = new JSONObject();
							// isLogin is always written. User fields are added only when it is
							// true, so a logout never touches user, whatever value the SDK passes
							// for it.
							userInfo.put("isLogin", isLogin);
							if (isLogin) {
								userInfo.put("userId", user.getUserId());
								userInfo.put("headerUrl", user.getHeaderUrl());
								userInfo.put("nickname", user.getNickname());
								userInfo.put("gender", user.getGender());
								userInfo.put("city", user.getCity());
								userInfo.put("score", user.getScore());
								userInfo.put("rank", user.getRank());
								userInfo.put("snsUserId", user.getSnsUserId());
								userInfo.put("loginType", user.getLoginType());
								userInfo.put("gameUserId", user.getGameUserId());
								userInfo.put("needPresentNickname", user.getNeedPresentNickname());
							} else {
								// JSONObject.put with a null value removes the key, so a logout
								// message is {"what":100,"params":{"isLogin":false}} with no
								// userId at all. A receiver must treat a missing key as logged
								// out.
								userInfo.put("userId", null);
							}

							jsonObj.put("params", userInfo);
						} catch (JSONException e) {
							KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
						}

						unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
					} else {
						KTLog.w(TAG, "enter setLoginStatusChangedListerer, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter setLoginStatusChangedListerer, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							// success is always true on the native route, and isLogin itself is
							// not forwarded. Native code sees only the user object the SDK
							// supplied, for login and logout alike.
							dispatchEvent2C4KTAccountmanager(LoginStatusChanged, true, user, null);
						}
					});
				}
			}
		});
	}

	//关于FriendShip相关

	public static final void dismiss() {
		KTLog.d(TAG, "enter dismiss");
		// Pass-through with no result sent to either host.
		ElmeTia.dismiss();
	}

	/**
	 * 获取好友列表
	 */
	public static void friendList(final String callbackObj, final String callbackMethod) {
		// Requests the friend list. relationCount from the listener is not forwarded to either
		// host.
		KTLog.d(TAG, "enter friendList");
		KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
			@Override
			public void onGetFriendsResult(final boolean success, final ArrayList<KTUser> users, int relationCount, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "friendList dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", FriendList);

								// Here "params" is a JSON array, not an object: one eleven-field
								// entry per user, in list order. Two friends give
								// "params":[{...},{...}], and an empty list gives "params":[].
								JSONArray pObj = new JSONArray();
								for (KTUser user : users) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									pObj.put(userInfo);
								}
								jsonObj.put("params", pObj);
							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter friendList, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter friendList, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// The native host receives the SDK's ArrayList itself, not a copy
								// built here.
								dispatchEvent2C4KTFriendship(FriendList, success, users, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "friendList dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter friendList, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter friendList, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTFriendship(FriendList, success, null, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * 打开好友请求页面
	 */
	public static void showFriendRequestsView() {
		KTLog.d(TAG, "enter showFriendRequestsView");
		// Pass-through; the SDK shows its own view and nothing is dispatched back.
		KTFriendship.showFriendRequestsView();
	}

	/**
	 * 发送好友请求
	 */
	public static void sendFriendRequests(ArrayList<String> userIds, int sourceType, final String callbackObj, final String callbackMethod) {
		// The SDK call takes sourceType before userIds, the reverse of this method's parameter
		// order. The ids go on unchanged, with no check for null, empty or duplicate entries.
		KTLog.d(TAG, "enter sendFriendRequests");
		KTFriendship.sendFriendRequests(sourceType, userIds, new KTFriendship.OnAddFriendsListener() {

			@Override
			public void onAddFriendResult(boolean success, final int friendCount, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "sendFriendRequests dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// Success message: "what" 201 and "params" {"count":friendCount}.
								// The requested user ids are not echoed, so there is no
								// "requestInfo".
								jsonObj.put("what", AddFriends);
								JSONObject pObj = new JSONObject();
								pObj.put("count", friendCount);
								jsonObj.put("params", pObj);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter sendFriendRequests, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter sendFriendRequests, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// The count is converted to a decimal string because _obj is an
								// Object; 3 friends arrive as "3". The failure branch sends the
								// fixed string "0".
								dispatchEvent2C4KTFriendship(AddFriends, success, friendCount + "", null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "sendFriendRequests dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter sendFriendRequests, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter sendFriendRequests, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTFriendship(AddFriends, success, "0", error);
							}
						});
					}
				}
			}
		});
	}

	//关于Leaderboard相关

	public static final void friendsLeaderboard(final String leaderboardId, final int startIndex, final int maxCount,
			final String callbackObj, final String callbackMethod) {
		// Fetches one page of a friends leaderboard. startIndex and maxCount reach the SDK
		// unchanged, with no range check here.
		KTLog.d(TAG, "enter friendsLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + maxCount);
		KTLeaderboard.friendsLeaderboard(leaderboardId, startIndex, maxCount, new KTLeaderboard.OnGetFriendsLeaderboardListener() {

			@Override
			public void onGetFriendsLeaderboardResult(boolean success, final String leaderboardId, final KTLeaderboardPaginator paginator, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqSuccess dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", ReqFriendsLeaderboard);

								JSONObject pObj = new JSONObject();
								// The paginator's summary fields are copied one by one, and its
								// users are copied into the "items" array below. "itemCount" comes
								// from the paginator, not from the length of that array.
								pObj.put("total", paginator.getTotal());
								pObj.put("myRank", paginator.getMyRank());
								pObj.put("myScore", paginator.getMyScore());
								pObj.put("nextCursor", paginator.getNextCursor());
								pObj.put("previousCursor", paginator.getPreviousCursor());
								pObj.put("itemCount", paginator.getItemCount());

								JSONArray users = new JSONArray();
								for (KTUser user : paginator.getUsers()) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									users.put(userInfo);
								}
								pObj.put("items", users);
								pObj.put("leaderboardName", paginator.getLeaderboardName());
								pObj.put("leaderboardIcon", paginator.getLeaderboardIcon());
								// params.leaderboardId is read from the paginator, while
								// requestInfo.leaderboardId below is the id echoed to the
								// listener. The two come from separate sources and are written
								// independently.
								pObj.put("leaderboardId", paginator.getLeaderboardId());

								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter onLeaderboardReqSuccess, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// The paginator object crosses whole with _myScore fixed at 0.
								// Native code reads the player's score from the paginator, not
								// from that argument.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, success, paginator, 0, null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqFailure dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter onLeaderboardReqFailure, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// On failure the leaderboard id string replaces the paginator in
								// _obj, so native code must check success before casting.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Same request and message shape as friendsLeaderboard, but through the SDK's game leaderboard
	 * call and tagged with code 301.
	 */
	public static final void gameLeaderboard(final String leaderboardId, final int startIndex, final int maxCount,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter gameLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + maxCount);
		KTLeaderboard.gameLeaderboard(leaderboardId, startIndex, maxCount, new KTLeaderboard.OnGetGameLeaderboardListener() {

			@Override
			public void onGetGameLeaderboardResult(boolean success, final String leaderboardId, final KTLeaderboardPaginator paginator, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "OnLeaderboardReq dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", ReqGlobalLeaderboard);

								JSONObject pObj = new JSONObject();
								pObj.put("total", paginator.getTotal());
								pObj.put("myRank", paginator.getMyRank());
								pObj.put("myScore", paginator.getMyScore());
								pObj.put("nextCursor", paginator.getNextCursor());
								pObj.put("previousCursor", paginator.getPreviousCursor());
								pObj.put("itemCount", paginator.getItemCount());

								JSONArray users = new JSONArray();
								for (KTUser user : paginator.getUsers()) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									users.put(userInfo);
								}
								pObj.put("items", users);
								pObj.put("leaderboardName", paginator.getLeaderboardName());
								pObj.put("leaderboardIcon", paginator.getLeaderboardIcon());
								pObj.put("leaderboardId", paginator.getLeaderboardId());

								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter OnLeaderboardReq, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter OnLeaderboardReq, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Native success uses code 301, the same code globalLeaderboard
								// sends below.
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, success, paginator, 0, null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							KTLog.d(TAG, "OnLeaderboardReq dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter OnLeaderboardReq, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter OnLeaderboardReq, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Builds the same paginator message as gameLeaderboard and sends it with the same code 301 on
	 * both routes. Only separate Unity callback names keep the two results apart.
	 */
	public static final void globalLeaderboard(final String leaderboardId, final int startIndex, final int maxCount,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter globalLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + maxCount);
		KTLeaderboard.globalLeaderboard(leaderboardId, startIndex, maxCount, new KTLeaderboard.OnGetLeaderboardListener() {

			@Override
			public void onGetLeaderboardResult(boolean success, final String leaderboardId, final KTLeaderboardPaginator paginator, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onGetLeaderboardResult dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", ReqGlobalLeaderboard);

								JSONObject pObj = new JSONObject();
								pObj.put("total", paginator.getTotal());
								pObj.put("myRank", paginator.getMyRank());
								pObj.put("myScore", paginator.getMyScore());
								pObj.put("nextCursor", paginator.getNextCursor());
								pObj.put("previousCursor", paginator.getPreviousCursor());
								pObj.put("itemCount", paginator.getItemCount());

								JSONArray users = new JSONArray();
								for (KTUser user : paginator.getUsers()) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									users.put(userInfo);
								}
								pObj.put("items", users);
								pObj.put("leaderboardName", paginator.getLeaderboardName());
								pObj.put("leaderboardIcon", paginator.getLeaderboardIcon());
								pObj.put("leaderboardId", paginator.getLeaderboardId());

								jsonObj.put("params", pObj);
								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onGetLeaderboardResult failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter onGetLeaderboardResult, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onGetLeaderboardResult, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, success, paginator, 0, null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onGetLeaderboardResult failed", e);
							}
							KTLog.d(TAG, "onGetLeaderboardResult dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter onGetLeaderboardResult, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onGetLeaderboardResult, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Submits a score. The listener parameters leaderboardId and score shadow the arguments, so
	 * both routes report the values the SDK passes back.
	 */
	public static final void reportScore(final long score, final String leaderboardId, final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter reportScore, score = " + score + "; leaderboardId = " + leaderboardId);
		KTLeaderboard.reportScore(score, leaderboardId, new KTLeaderboard.OnReportScoreListener() {

			@Override
			public void onReportScoreResult(boolean success, final String leaderboardId, final long score, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "reportScore dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								// The success message has no "params", only "requestInfo".
								// Reporting 1500 to "lb1" sends
								// {"what":302,"requestInfo":{"leaderboardId":"lb1","score":1500}}.
								jsonObj.put("what", ReportScore);
								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								requestInfo.put("score", score);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter reportScore, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter reportScore, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// On both success and failure the id goes in _obj and the score in
								// _myScore, the only call that passes a non-zero value there.
								dispatchEvent2C4KTLeaderboard(ReportScore, success, leaderboardId, score, null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "reportScore dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								requestInfo.put("score", score);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}

							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter reportScore, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter reportScore, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReportScore, success, leaderboardId, score, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Calls the SDK's lastFriendLeaderboard with the friends listener type, and tags the result
	 * with code 303 on both routes.
	 */
	public static final void lastFriendsLeaderboard(final String leaderboardId, final int startIndex, final int maxCount,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter lastFriendsLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + maxCount);
		KTLeaderboard.lastFriendLeaderboard(leaderboardId, startIndex, maxCount, new KTLeaderboard.OnGetFriendsLeaderboardListener() {

			@Override
			public void onGetFriendsLeaderboardResult(boolean success, final String leaderboardId, final KTLeaderboardPaginator paginator, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqSuccess dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", ReqLastFriendsLeaderboard);

								JSONObject pObj = new JSONObject();
								pObj.put("total", paginator.getTotal());
								pObj.put("myRank", paginator.getMyRank());
								pObj.put("myScore", paginator.getMyScore());
								pObj.put("nextCursor", paginator.getNextCursor());
								pObj.put("previousCursor", paginator.getPreviousCursor());
								pObj.put("itemCount", paginator.getItemCount());

								JSONArray users = new JSONArray();
								for (KTUser user : paginator.getUsers()) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									users.put(userInfo);
								}
								pObj.put("items", users);
								pObj.put("leaderboardName", paginator.getLeaderboardName());
								pObj.put("leaderboardIcon", paginator.getLeaderboardIcon());
								pObj.put("leaderboardId", paginator.getLeaderboardId());

								jsonObj.put("params", pObj);
								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter onLeaderboardReqSuccess, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqSuccess, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Paginator crosses whole, as in friendsLeaderboard, but under
								// code 303.
								dispatchEvent2C4KTLeaderboard(ReqLastFriendsLeaderboard, success, paginator, 0, null);
							}
						});
					}
				} else {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onLeaderboardReqFailure dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onDispatchRewards failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter onLeaderboardReqFailure, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onLeaderboardReqFailure, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqLastFriendsLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Calls the SDK's lastGlobalLeaderboard and tags the result with code 304; the message layout
	 * matches the other paginator queries.
	 */
	public static final void lastGlobalLeaderboard(final String leaderboardId, final int startIndex, final int maxCount,
			final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter lastGlobalLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + maxCount);
		KTLeaderboard.lastGlobalLeaderboard(leaderboardId, startIndex, maxCount, new KTLeaderboard.OnGetLeaderboardListener() {

			@Override
			public void onGetLeaderboardResult(boolean success, final String leaderboardId, final KTLeaderboardPaginator paginator, final KTError error) {
				if (success) {
					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							KTLog.d(TAG, "onGetLeaderboardResult dispatch paginator");
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", ReqLastGlobalLeaderboard);

								JSONObject pObj = new JSONObject();
								pObj.put("total", paginator.getTotal());
								pObj.put("myRank", paginator.getMyRank());
								pObj.put("myScore", paginator.getMyScore());
								pObj.put("nextCursor", paginator.getNextCursor());
								pObj.put("previousCursor", paginator.getPreviousCursor());
								pObj.put("itemCount", paginator.getItemCount());

								JSONArray users = new JSONArray();
								for (KTUser user : paginator.getUsers()) {
									JSONObject userInfo = new JSONObject();
									userInfo.put("userId", user.getUserId());
									userInfo.put("headerUrl", user.getHeaderUrl());
									userInfo.put("nickname", user.getNickname());
									userInfo.put("gender", user.getGender());
									userInfo.put("city", user.getCity());
									userInfo.put("score", user.getScore());
									userInfo.put("rank", user.getRank());
									userInfo.put("snsUserId", user.getSnsUserId());
									userInfo.put("loginType", user.getLoginType());
									userInfo.put("gameUserId", user.getGameUserId());
									userInfo.put("needPresentNickname", user.getNeedPresentNickname());
									users.put(userInfo);
								}
								pObj.put("items", users);
								pObj.put("leaderboardName", paginator.getLeaderboardName());
								pObj.put("leaderboardIcon", paginator.getLeaderboardIcon());
								pObj.put("leaderboardId", paginator.getLeaderboardId());

								jsonObj.put("params", pObj);
								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);

							} catch (JSONException e) {
								KTLog.e(TAG, "onGetLeaderboardResult failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
						} else {
							KTLog.w(TAG, "enter onGetLeaderboardResult, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onGetLeaderboardResult, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								// Paginator crosses under code 304; on failure the id string takes
								// its place.
								dispatchEvent2C4KTLeaderboard(ReqLastGlobalLeaderboard, success, paginator, 0, null);
							}
						});
					}
				} else {

					if (isPlatformUnity()) {
						KTLog.d(TAG, "enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
						if (callbackObj != null && callbackMethod != null) {
							JSONObject jsonObj = new JSONObject();

							try {
								jsonObj.put("what", Error);

								JSONObject pObj = new JSONObject();
								pObj.put("code", error.code);
								pObj.put("description", error.description);
								jsonObj.put("params", pObj);

								JSONObject requestInfo = new JSONObject();
								requestInfo.put("leaderboardId", leaderboardId);
								jsonObj.put("requestInfo", requestInfo);
							} catch (JSONException e) {
								KTLog.e(TAG, "onGetLeaderboardResult failed", e);
							}
							KTLog.d(TAG, "onGetLeaderboardResult dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());

						} else {
							KTLog.w(TAG, "enter onGetLeaderboardResult, callback is null");
						}
					} else {
						KTLog.d(TAG, "enter onGetLeaderboardResult, C++ Platform");
						Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
							@Override
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqLastGlobalLeaderboard, success, leaderboardId, 0, error);
							}
						});
					}
				}
			}
		});
	}

	public static final boolean isEnabled() {
		KTLog.d(TAG, "enter isEnabled");
		// Synchronous pass-through of the SDK's answer; no host dispatch.
		return ElmeTia.isEnabled();
	}

	public static final boolean isShowing() {
		KTLog.d(TAG, "enter isShowing");
		// Synchronous pass-through of the SDK's answer; no host dispatch.
		return ElmeTia.isShowing();
	}

	public static final void loginWithDeviceId(String cliendId) {
		KTLog.d(TAG, "enter loginWithDeviceId  device=" + cliendId);
	}

	public static final void loginWithUsername(String userName, String password) {
		KTLog.d(TAG, "enter loginWithUsername  userName=" + userName);
	}

	public static final void loginWithChannel(String channelId, String injectFrom) {
		KTLog.d(TAG, "enter loginWithChannel  channelId=" + channelId + ",channelUserId=" + injectFrom);
	}

	public static final void loginWithSNS(String channelId, String injectFrom) {
		KTLog.d(TAG, "enter loginWithSNS  channelId=" + channelId + ",channelUserId=" + injectFrom);
	}

	public static final void loginWithUserName(String userName, String password) {
	}

	public static final void registerWithUserName(String userName, String password) {//通过用户名注册
	}

	public static final void resetPassword(String userName) {//通过用户名重置密码
	}

	public static void setOnLoginWithUserNameListener(String tag, String callback) {
	}

	public static void setOnRegisterWithUserNameListener(String tag, String callback) {
	}

	public static void setOnResetPasswordListener(String tag, String callback) {
	}

	public static final void setNotificationEnabled(boolean isEnabled) {
		KTLog.d(TAG, "enter setNotificationEnabled, isEnabled = " + isEnabled);
		// Pass-through; the flag reaches the SDK unchanged.
		ElmeTia.setNotificationEnabled(isEnabled);
	}

	public static final void shareScreenshotToKT(String text) {
		KTLog.d(TAG, "enter shareScreenshotToKT, description = " + text);
		// Pass-through; the text reaches the SDK unchanged.
		ElmeTia.shareScreenshotToKT(text);
	}

	public static final void shareImageToKT(String imagePath, String text) {
		KTLog.d(TAG, "enter shareImageToKT, imagePath = " + imagePath + "; description = " + text);
		// Pass-through; neither the path nor the text is checked here.
		ElmeTia.shareImageToKT(imagePath, text);
	}

	public static final void captureScreenshotAndShare() {
	}

	public static final void showKryptaniumView() {
		KTLog.d(TAG, "enter showKryptaniumView");
		// Calls ElmeTia.show. Appear and disappear events then reach the host only through
		// listeners installed by setOnAppearListener and setOnDisappearListener.
		ElmeTia.show();
	}

	public static final void showInterstitialNotification() {
		KTLog.d(TAG, "enter showInterstitialNotification");
		ElmeTia.showInterstitialNotification();
	}

	public static final void showRedemptionView() {
		KTLog.d(TAG, "enter showRedemptionView");
		ElmeTia.showRedemptionView();
	}

	public static final void setChannelId(String channelId) {
		KTLog.d(TAG, "enter setChannelId, channelId = " + channelId);
		// Routed to ChannelConfig, not ElmeTia, unlike the neighbouring setters.
		ChannelConfig.setChannelId(channelId);
	}

	public static final void setScreenshotRotation(float rotation) {
		KTLog.d(TAG, "enter setScreenshotRotation, degree = " + rotation);
		// The float reaches the SDK unchanged.
		ElmeTia.setScreenshotRotation(rotation);
	}

	/**
	 * Unlike the other listeners, the Unity message here is serialized by
	 * StatusEventPayload.toJson, with only its event field set to DidAppear, rather than built
	 * with JSONObject.
	 */
	public static void setOnAppearListener(final String unityCallbackObject, final String unityCallbackMethod) {
		KTLog.d(TAG, "enter setOnAppearListener");
		ElmeTia.setOnAppearListener(new ElmeTia.OnAppearListener() {
			@Override
			public void onAppear() {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onAppear, Unity Platform, callbackObj = " + unityCallbackObject + "; callbackMethod = " + unityCallbackMethod);
					if (unityCallbackObject != null && unityCallbackMethod != null) {
						StatusEventPayload payload = new StatusEventPayload();
						payload.event = DidAppear;
						unitySendMessage(unityCallbackObject, unityCallbackMethod, payload.toJson());
					} else {
						KTLog.w(TAG, "enter onAppear, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onAppear, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							// Native receives code 0 with false and null, because an appear event
							// carries no data.
							dispatchEvent2C4ElmeTia(DidAppear, false, null);
						}
					});
				}
			}
		});
	}

	public static void setOnDisappearListener(final String unityCallbackObject, final String unityCallbackMethod) {
		KTLog.d(TAG, "enter setOnDisappearListener");
		ElmeTia.setOnDisappearListener(new ElmeTia.OnDisappearListener() {
			@Override
			public void onDisappear() {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onDisappear, Unity Platform, callbackObj = " + unityCallbackObject + "; callbackMethod = " + unityCallbackMethod);
					if (unityCallbackObject != null && unityCallbackMethod != null) {
						// Same StatusEventPayload path as setOnAppearListener, with event set to
						// DidDisappear.
						StatusEventPayload payload = new StatusEventPayload();
						payload.event = DidDisappear;
						unitySendMessage(unityCallbackObject, unityCallbackMethod, payload.toJson());
					} else {
						KTLog.w(TAG, "enter onDisappear, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onDisappear, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							// Code 1 with no flag or object, mirroring the appear case.
							dispatchEvent2C4ElmeTia(DidDisappear, false, null);
						}
					});
				}
			}
		});
	}

	public static void setOnAvailabilityChangedListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnAvailabilityChangedListener");
		ElmeTia.setOnAvailabilityChangedListener(new ElmeTia.OnAvailabilityChangedListener() {
			@Override
			public void onAvailabilityChanged(final boolean isEnabled) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onAvailabilityChanged, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "onAvailabilityChanged dispatch isEnabled=" + isEnabled);
						JSONObject jsonObj = new JSONObject();

						try {
							// Unity message: "what" 4 and "params" {"isEnabled":true or false}.
							jsonObj.put("what", AvailabilityChanged);

							JSONObject pObj = new JSONObject();
							pObj.put("isEnabled", isEnabled);
							jsonObj.put("params", pObj);
						} catch (JSONException e) {
							KTLog.e(TAG, "onAvailabilityChanged failed", e);
						}
						unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
					} else {
						KTLog.w(TAG, "enter onAvailabilityChanged, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onAvailabilityChanged, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(AvailabilityChanged, isEnabled, null);
						}
					});
				}
			}
		});
	}

	public static void setOnActivityStatusChangedListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnActivityStatusChangedListener");
		// The SDK's activity status change is reported as ShouldShowTip, code 3, not under a code
		// of its own.
		ElmeTia.setOnActivityStatusChangedListener(new ElmeTia.OnActivityStatusChangedListener() {
			@Override
			public void onActivityChanged(final boolean isHasNew) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onActivityChanged, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "onActivityChanged dispatch isHasNew=" + isHasNew);
						JSONObject jsonObj = new JSONObject();

						try {
							jsonObj.put("what", ShouldShowTip);

							JSONObject pObj = new JSONObject();
							// The SDK's isHasNew value is written under the key "hasNewActivity".
							// On the native route it travels in the boolean slot instead.
							pObj.put("hasNewActivity", isHasNew);
							jsonObj.put("params", pObj);
						} catch (JSONException e) {
							KTLog.e(TAG, "onDispatchRewards failed", e);
						}

						unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
					} else {
						KTLog.w(TAG, "enter onActivityChanged, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onActivityChanged, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							dispatchEvent2C4ElmeTia(ShouldShowTip, isHasNew, null);
						}
					});
				}
			}
		});
	}

	public static void setOnDeepLinkListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnDeepLinkListener");
		ElmeTia.setOnDeepLinkListener(new ElmeTia.OnDeepLinkListener() {
			@Override
			public void onDeepLink(final String linkScheme) {

				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onDeepLink, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						KTLog.d(TAG, "onDeepLink dispatch deepLink=" + linkScheme);
						JSONObject jsonObj = new JSONObject();

						try {
							jsonObj.put("what", DeepLink);

							JSONObject pObj = new JSONObject();
							// A null linkScheme removes the key, because JSONObject.put drops null
							// values, so Unity would receive "params":{}.
							pObj.put("linkScheme", linkScheme);
							jsonObj.put("params", pObj);
						} catch (JSONException e) {
							KTLog.e(TAG, "onDeepLink failed", e);
						}

						unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
					} else {
						KTLog.w(TAG, "enter onDeepLink, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onDeepLink, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							// The link string crosses in _obj and the boolean slot is fixed at
							// false.
							dispatchEvent2C4ElmeTia(DeepLink, false, linkScheme);
						}
					});
				}
			}
		});
	}

	public static void setOnDispatchRewardsListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG, "enter setOnDispatchRewardsListener");
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			@Override
			public void onDispatchRewards(final ArrayList<KTRewardItem> rewards) {
				if (isPlatformUnity()) {
					KTLog.d(TAG, "enter onDispatchRewards, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod);
					if (callbackObj != null && callbackMethod != null) {
						JSONObject jsonObj = new JSONObject();

						try {
							jsonObj.put("what", DidDispatchReward);

							// Each reward becomes {"typeId","name","value"} inside a "params"
							// array. An empty reward list gives "params":[].
							JSONArray pObj = new JSONArray();
							for (KTRewardItem item : rewards) {
								JSONObject rewardItem = new JSONObject();
								rewardItem.put("typeId", item.getTypeId());
								rewardItem.put("name", item.getName());
								rewardItem.put("value", item.getValue());
								pObj.put(rewardItem);
							}

							jsonObj.put("params", pObj);
						} catch (JSONException e) {
							KTLog.e(TAG, "onDispatchRewards failed", e);
						}

						unitySendMessage(callbackObj, callbackMethod, jsonObj.toString());
					} else {
						KTLog.w(TAG, "enter onDispatchRewards, callback is null");
					}
				} else {
					KTLog.d(TAG, "enter onDispatchRewards, C++ Platform");
					Tools.postToActivity((Activity) AppContext.getContext(), new Runnable() {
						@Override
						public void run() {
							// The native host receives the SDK's reward ArrayList itself, under
							// code 2.
							dispatchEvent2C4ElmeTia(DidDispatchReward, false, rewards);
						}
					});
				}
			}
		});
	}

	/**
	 * Passes straight through to ElmeTia.update. Any per-frame or lifecycle requirement belongs to
	 * the SDK.
	 */
	public static final void update() {
		ElmeTia.update();
	}

	/**
	 * Records the host activity and decides the route by identity. The Unity route is chosen only
	 * when UnityPlayer.currentActivity is non-null and is this exact object.
	 */
	public static void setOwnerActivity(Activity owner) {
		KTLog.d(TAG, "enter setOwnerActivity, owner = " + owner);
		sOwner = owner;

		Object obj = getUnityActivity();
		KTLog.d(TAG, "enter setOwnerActivity, unityActivity = " + obj);
		// Examples: an app without Unity classes gets null from getUnityActivity, so the flag is
		// false. A Unity game passing its player activity gets true. A Unity game passing some
		// other activity gets false.
		sIsPlatformUnity = ((obj != null) && (sOwner == obj));
		KTLog.d(TAG, "enter setOwnerActivity, sIsPlatformUnity = " + sIsPlatformUnity);
	}

	/**
	 * 判断当前使用平台（Unity或C++）
	 */
	private static boolean isPlatformUnity() {
		// Logs on every call, so each forwarded result adds this debug line.
		KTLog.d(TAG, "enter isPlatformUnity, sIsPlatformUnity = " + sIsPlatformUnity);
		return sIsPlatformUnity;
	}

	/**
	 * 判断当前使用平台（Unity或C++）
	 */
	public static void getIsPlatformUnity() {
		try {
			// Class.forName returns a class or throws, so the flag ends true exactly when the
			// Unity player class loads and false on any Exception. No activity is compared, which
			// differs from setOwnerActivity, and whichever of the two runs last decides the route.
			if (Class.forName("com.unity3d.player.UnityPlayer") != null) {
				sIsPlatformUnity = true;
			} else {
				sIsPlatformUnity = false;
			}
		} catch (Exception e) {
			sIsPlatformUnity = false;
		}

		KTLog.w(TAG, "enter getIsPlatformUnity, sIsPlatformUnity is " + sIsPlatformUnity);
	}

	/**
	 * Reads the public static currentActivity field by reflection, with a null receiver because
	 * the field is static. Success returns at once, even when the field holds null, so the closing
	 * log runs only when the class or field cannot be found or read.
	 */
	private static Object getUnityActivity() {
		Object obj = null;
		try {
			Class c = null;
			c = Class.forName("com.unity3d.player.UnityPlayer");
			if (c != null) {
				Field f = c.getField("currentActivity");
				return f.get(null);
			}
		} catch (Exception e) {
			obj = null;
		}

		KTLog.d(TAG, "enter unityActivity, can not get the currentActivity from UnityPlayer");
		return obj;
	}

	/**
	 * The single Unity delivery point for every callback. It logs all three arguments, then drops
	 * the message if any is null or empty, so an empty callback name passes the callers' null
	 * checks but stops here.
	 */
	private static void unitySendMessage(String callbackObj, String callbackMethod, String arg) {
		KTLog.d(TAG, "enter unitySendMessage, callbackObj = " + callbackObj);
		KTLog.d(TAG, "enter unitySendMessage, callbackMethod = " + callbackMethod);
		KTLog.d(TAG, "enter unitySendMessage, messageContent = " + arg);

		// The JSON argument is never empty when built by the callers, since even an empty
		// JSONObject serializes to "{}", so in practice this guard filters the callback names.
		if (TextUtils.isEmpty(callbackObj) || TextUtils.isEmpty(callbackMethod) || TextUtils.isEmpty(arg)) {
			KTLog.w(TAG, "enter unitySendMessage, parameter is null");
			return;
		}

		Class c = null;
		try {
			c = Class.forName("com.unity3d.player.UnityPlayer");
			KTLog.d(TAG, "enter unitySendMessage, c = " + c);
			if (c != null) {
				// Looked up again on every send and not cached. Passing the Class as receiver
				// works because UnitySendMessage is static, and invoke ignores the receiver for
				// static methods.
				Method m = c.getMethod("UnitySendMessage", new Class[] { String.class, String.class, String.class });
				KTLog.d(TAG, "enter unitySendMessage, m = " + m);
				m.invoke(c, callbackObj, callbackMethod, arg);
			} else {
				KTLog.w(TAG, "enter unitySendMessage, c == null");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			KTLog.w(TAG, "enter unitySendMessage, can not sendMessage to Unity", e1);
		}
	}
}
