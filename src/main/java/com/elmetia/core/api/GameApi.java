/*
 * Static wrappers that each turn one server endpoint into a KTNetRequest and send it.
 * HttpClient.createRequest builds the request from an ApiUrls.buildUrl path, a flag and the
 * caller's listener; the method then adds form parameters, sometimes switches to POST and sets the
 * type the reply is parsed into, and returns the int from HttpClient.sendRequest. No state is kept
 * here, and results reach only the listener. RouteController.addRequestTag stores such ints, and
 * its cancelRequests passes them to HttpClient.cancelRequest.
 */
package com.elmetia.core.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.u.pagination.GameInformPagination;
import com.elmetia.u.pagination.GameRewardsPagination;
import com.elmetia.u.pagination.TopicAndGameList;
import com.elmetia.network.http.HttpClient;
import com.elmetia.open.KTRewardItem;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.DeepLinkResult;
import com.elmetia.user.GameItem;
import com.elmetia.user.MessageItem;
import com.elmetia.user.Notice;
import com.elmetia.user.ShareResult;
import com.elmetia.user.StateMessage;

public class GameApi {
	
	/**
	 * 请求消息列表
	 */
	public static int listMessages(int lastMsgId, int pageSize, KTNetRequestListener listener) {
		// Passes false as the createRequest flag; only queryStateMessages, deleteMessage,
		// requestRewards and emptyMessages pass true.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/list"), false, listener);
		// Both numbers become decimal strings by concatenation, e.g. 120 and 20 are sent as "120"
		// and "20". The reply's "contents" field is read as MessageItem entries into a
		// GameInformPagination.
		request.addParameter("last_msg_id", "" + lastMsgId);
		request.addParameter("pagesize", "" + pageSize);
		request.setSuccessObject(new GameInformPagination("contents", MessageItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 请求随机用户列表
	 */
	public static int getRandomUsers(int count, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/user/randomlist"), false, listener);
		// Unlike listMessages, count is passed as a number rather than concatenated into a string.
		// The reply's "users" field is read as Notice items into a ContactsResponse.
		request.addParameter("count", count);
		request.setSuccessObject(new ContactsResponse("users", Notice.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 请求状态消息接口
	 */
	public static int queryStateMessages(long wait_duration, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("query/state/messages"), true, listener);
		// wait_duration goes out under the name "time". setSuccessClass has the whole reply parsed
		// into one StateMessage instead of a prebuilt list holder.
		request.addParameter("time", wait_duration);
		request.setSuccessClass(StateMessage.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取KT的基本信息
	 */
	public static int getBaseInfo(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/general/baseinfo"), false, listener);
		// 此HTTP请求时不受KTPlay.enaled状态控制的。即在KTPlay.enable为false状态下，仍然需要发送请求
		request.putExtra("skip-ktenabled-check", true);
		// No success type is set here, as in requestPromotion, deleteMessage, emptyMessages,
		// uploadStartup and validateMessages.
		return HttpClient.sendRequest(request);
	}

	/**
	 * 检测是否有游戏推广
	 */
	public static int requestPromotion(String msgid, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/message/promotion"), false, listener);
		request.addParameter("msg_id", msgid);
		// POST is set explicitly; methods that never call setHttpMethod keep the request's default
		// method.
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取对应消息推广的DeepLink
	 */
	public static int requestDeepLink(String msgid, String openudid, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/deeplink/request"), false, listener);
		request.addParameter("msg_id", msgid);
		// Concatenation turns a null openudid into the text "null" instead of dropping the
		// parameter, while msgid is passed as it is.
		request.addParameter("open_udid", "" + openudid);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(DeepLinkResult.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取PF数据
	 */
	public static int getMainPageContent(KTNetRequestListener listener) {
		// Sends no parameters, and the whole reply is parsed into one TopicAndGameList.
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/mainpage/content_v_1_3_4"), false, listener);
		request.setSuccessClass(TopicAndGameList.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取最新消息
	 */
	public static int getLatestMessages(String msgid, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/latest"), false, listener);
		// Parses the reply the same way as listMessages, but sends no page size. Because msgid is
		// concatenated, a null id goes out as "null".
		request.addParameter("last_msg_id", "" + msgid);
		request.setSuccessObject(new GameInformPagination("contents", MessageItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 获取X-PROMO的数据
	 */
	public static int getStoreContent(int offset, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/store/content"), false, listener);
		// The page starts after the games already shown.
		request.addParameter("offset", offset);
		// The reply's "games" entries are read as GameItem into a ContactsResponse, the same
		// holder getRandomUsers uses for "users".
		request.setSuccessObject(new ContactsResponse("games", GameItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 删除消息
	 */
	public static int deleteMessage(String msgids, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/delete"), true, listener);
		// msgids is sent as a single string under the singular name msg_id, while readMessages and
		// validateMessages send their ids under msg_ids.
		request.addParameter("msg_id", msgids);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 分享应用
	 */
	public static int reportShared(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/share/shared"), false, listener);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		// Takes no arguments, and the reply is parsed into a ShareResult.
		request.setSuccessClass(ShareResult.class);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 领取奖励
	 */
	public static int requestRewards(String msgIds, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/rewards/request"), true, listener);
		request.addParameter("msg_id", msgIds);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		// The reply's "contents" become KTRewardItem entries in a GameRewardsPagination;
		// readMessages parses its reply the same way.
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 清空消息列表
	 */
	public static int emptyMessages(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/empty"), true, listener);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 读取消息列表
	 */
	public static int readMessages(String msgIds, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/read"), false, listener);
		request.addParameter("msg_ids", msgIds);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
		return HttpClient.sendRequest(request);
	}

	/**
	 * 上传启动数据
	 */
	public static int uploadStartup(KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/startup/upload"), false, listener);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}

	/**
	 * 验证数据
	 */
	public static int validateMessages(String msgids, KTNetRequestListener listener) {
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/msgbox/validate"), false, listener);
		request.addParameter("msg_ids", msgids);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(request);
	}
}
