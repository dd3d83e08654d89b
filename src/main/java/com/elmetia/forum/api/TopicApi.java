/*
 * Builds and sends the forum's HTTP requests for topics, replies, users and reports. Each public
 * method resolves an endpoint with ApiUrls.buildUrl, adds parameters, may register a success
 * object that sets how the response is parsed (a ContactsResponse or TopicReplyPagination with a
 * JSON key and element class), and then sends the request. Results reach the caller only through
 * the listener. The paging calls share pageindex, pagesize and time, and the Default wrappers pass
 * 0 for both sort fields. Both report calls go through one private helper that takes a numeric
 * type.
 */
package com.elmetia.forum.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.http.HttpClient;
import com.elmetia.u.pagination.TopicReplyPagination;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.ReplyInfo;
import com.elmetia.user.TopicInfo;
import com.elmetia.user.UserLastReply;
import com.elmetia.user.UserModel;

import java.util.List;

/**
 * Each method builds one request, hands it to HttpClient.sendRequest, and returns the id that it
 * produces. The second argument to createRequest is true for every call here that changes data and
 * false for every list or search call.
 */
public class TopicApi {

	/**
	 * All numbers are sent as strings, and the response is parsed as a "users" list of UserModel.
	 */
	public static int listUsers(int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener requestListener) {
		KTNetRequest userList = HttpClient.createRequest(ApiUrls.buildUrl("game/user/list"), false, requestListener);
		userList.addParameter("pageindex", String.valueOf(pageindex));
		userList.addParameter("pagesize", String.valueOf(pagesize));
		userList.addParameter("sortby", String.valueOf(sortby));
		userList.addParameter("sorttype", String.valueOf(sorttype));
		userList.addParameter("time", "" + time);
		userList.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(userList);
	}

	/**
	 * sorttype and sortby are fixed at "0", so callers cannot choose the order of this list.
	 */
	public static int listTopics(int category, int pageindex, int pagesize, long time, KTNetRequestListener requestListener) {
		KTNetRequest topicList = HttpClient.createRequest(ApiUrls.buildUrl("game/topic/list"), false, requestListener);
		topicList.addParameter("category", "" + category);
		topicList.addParameter("pagesize", "" + pagesize);
		topicList.addParameter("sorttype", "0");// sortingType
		topicList.addParameter("sortby", "0");
		topicList.addParameter("pageindex", "" + pageindex);
		topicList.addParameter("time", "" + time);
		topicList.setSuccessObject(new ContactsResponse("topics", TopicInfo.class));
		return HttpClient.sendRequest(topicList);
	}

	public static int listUsersDefault(int pageindex, int pagesize, long time, KTNetRequestListener requestListener) {
		// Forwards to listUsers with sortby 0 and sorttype 0.
		return TopicApi.listUsers(pageindex, pagesize, 0, 0, time, requestListener);
	}

	/**
	 * pagecount is sent as the pagesize parameter, and keyword is added as given, with no check
	 * for empty text.
	 */
	public static int searchTopics(int category, String keyword, int pageindex, int pagecount, long time, KTNetRequestListener requestListener) {

		KTNetRequest topicSearch = HttpClient.createRequest(ApiUrls.buildUrl("game/topic/search"), false, requestListener);
		topicSearch.addParameter("category", "" + category);
		topicSearch.addParameter("pageindex", String.valueOf(pageindex));
		topicSearch.addParameter("pagesize", String.valueOf(pagecount));
		topicSearch.addParameter("time", "" + time);
		topicSearch.addParameter("keyword", keyword);
		topicSearch.setSuccessObject(new ContactsResponse("topics", TopicInfo.class));
		return HttpClient.sendRequest(topicSearch);
	}

	/**
	 * Unlike the other list calls, replies are parsed by TopicReplyPagination under the key
	 * "replies".
	 */
	public static int listReplies(long topicId, int pageindex, int pagesize, int sortby, int sortType, long time, KTNetRequestListener requestListener) {
		KTNetRequest replies = HttpClient.createRequest(ApiUrls.buildUrl("topic/reply/list"), false, requestListener);
		replies.addParameter("topic_id", "" + topicId);
		replies.addParameter("pageindex", String.valueOf(pageindex));
		replies.addParameter("pagesize", String.valueOf(pagesize));
		replies.addParameter("time", "" + time);
		replies.addParameter("sortby", String.valueOf(sortby));
		replies.addParameter("sorttype", String.valueOf(sortType));
		replies.setSuccessObject(new TopicReplyPagination("replies", ReplyInfo.class));
		return HttpClient.sendRequest(replies);
	}

	/**
	 * 
	 * @param typeID
	 *            报告主ID
	 * @param type
	 *            1：话题，3：用户
	 */
	private static int reportContent(long typeID, int type, String reportType, KTNetRequestListener requestListener) {
		// type and type_id use the numeric addParameter overloads, and no success object is set,
		// so the listener gets no typed result from this request.
		KTNetRequest contentReport = HttpClient.createRequest(ApiUrls.buildUrl("message/report/create"), true, requestListener);
		contentReport.addParameter("type", type);
		contentReport.addParameter("type_id", typeID);
		contentReport.addParameter("rtype", reportType);
		// Every request here that passes true to createRequest also sets METHOD_POST. The list
		// and search calls keep the default method.
		contentReport.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(contentReport);
	}

	/**
	 * reviewId is sent as reply_id.
	 */
	public static int deleteReply(long topicId, long reviewId, KTNetRequestListener requestListener) {
		KTNetRequest replyDelete = HttpClient.createRequest(ApiUrls.buildUrl("topic/reply/delete"), true, requestListener);
		replyDelete.addParameter("topic_id", String.valueOf(topicId));
		replyDelete.addParameter("reply_id", String.valueOf(reviewId));
		replyDelete.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(replyDelete);
	}

	/**
	 * Only topic_id is sent; the response is parsed as "topics" entries of UserLastReply.
	 */
	public static int deleteTopic(long topicId, KTNetRequestListener requestListener) {
		KTNetRequest topicDelete = HttpClient.createRequest(ApiUrls.buildUrl("game/topic/delete"), true, requestListener);
		topicDelete.addParameter("topic_id", String.valueOf(topicId));
		topicDelete.setHttpMethod(KTNetRequest.METHOD_POST);
		topicDelete.setSuccessObject(new ContactsResponse("topics", UserLastReply.class));
		return HttpClient.sendRequest(topicDelete);
	}

	/**
	 * Reports a topic with type 1.
	 */
	public static int reportTopic(long topicId, String reportType, KTNetRequestListener requestListener) {
		return reportContent(topicId, 1, reportType, requestListener);
	}

	/**
	 * Takes no parameters and returns the popular users as a "users" list.
	 */
	public static int listPopularUsers(KTNetRequestListener requestListener) {
		KTNetRequest popularUser = HttpClient.createRequest(ApiUrls.buildUrl("game/user/popularlist"), false, requestListener);
		popularUser.setSuccessObject(new ContactsResponse("users", UserModel.class));
		return HttpClient.sendRequest(popularUser);
	}

	/**
	 * userId is sent as given; sort values pass through as strings.
	 */
	public static int listTopicFollows(String userId, int pageindex, int pageSize, int sortby, int sorttype, long time, KTNetRequestListener requestListener) {
		KTNetRequest topicFollowList = HttpClient.createRequest(ApiUrls.buildUrl("user/topicfollow/list"), false, requestListener);
		topicFollowList.addParameter("user_id", userId);
		topicFollowList.addParameter("time", "" + time);
		topicFollowList.addParameter("pageindex", String.valueOf(pageindex));
		topicFollowList.addParameter("pagesize", String.valueOf(pageSize));
		topicFollowList.addParameter("sortby", String.valueOf(sortby));
		topicFollowList.addParameter("sorttype", String.valueOf(sorttype));
		topicFollowList.setSuccessObject(new ContactsResponse("topics", UserLastReply.class));
		return HttpClient.sendRequest(topicFollowList);
	}

	/**
	 * Forwards with sortby 0 and sorttype 0.
	 */
	public static int listTopicFollowsDefault(String userId, int pageindex, int pageSize, long time, KTNetRequestListener requestListener) {
		return listTopicFollows(userId, pageindex, pageSize, 0, 0, time, requestListener);
	}

	/**
	 * The title is sent as "content". Images become numbered file parts: two images give images0
	 * and images1, and a null list sends none.
	 */
	public static int createTopic(String title, int category, List<byte[]> images, KTNetRequestListener requestListener) {
		KTNetRequest topic = HttpClient.createRequest(ApiUrls.buildUrl("game/topic/create"), true, requestListener);
		topic.addParameter("category", category);
		topic.addParameter("content", title);
		if (images != null) {
			int count = images.size();
			for (int i = 0; i < count; i++) {
				topic.addFile("images" + i, images.get(i));
			}
		}
		topic.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(topic);

	}

	/**
	 * 添加喜欢
	 */
	public static int likeTopic(String topic_id, KTNetRequestListener requestListener) {
		// String.valueOf on a null String gives the text "null", so a null id is sent as that
		// text.
		KTNetRequest topicLike = HttpClient.createRequest(ApiUrls.buildUrl("game/topic/like"), true, requestListener);
		topicLike.addParameter("topic_id", String.valueOf(topic_id));
		topicLike.setHttpMethod(KTNetRequest.METHOD_POST);
		topicLike.setSuccessObject(new ContactsResponse("topics", UserLastReply.class));
		return HttpClient.sendRequest(topicLike);
	}

	/**
	 * Images use the same images0, images1 naming as createTopic, and the response is parsed as
	 * paged replies.
	 */
	public static int createReply(String content, List<byte[]> images, long topic_id, KTNetRequestListener requestListener) {
		KTNetRequest replies = HttpClient.createRequest(ApiUrls.buildUrl("topic/reply/create"), true, requestListener);
		replies.addParameter("content", content);
		replies.addParameter("topic_id", topic_id);
		if (images != null) {
			int count = images.size();
			for (int i = 0; i < count; i++) {
				replies.addFile("images" + i, images.get(i));
			}
		}
		replies.setHttpMethod(KTNetRequest.METHOD_POST);
		replies.setSuccessObject(new TopicReplyPagination("replies", ReplyInfo.class));
		return HttpClient.sendRequest(replies);
	}

	/**
	 * Sends both ids as strings and sets no success object.
	 */
	public static int likeReply(long replyId, long topicId, KTNetRequestListener requestListener) {
		KTNetRequest replyLike = HttpClient.createRequest(ApiUrls.buildUrl("topic/reply/like"), true, requestListener);
		replyLike.addParameter("reply_id", String.valueOf(replyId));
		replyLike.addParameter("topic_id", String.valueOf(topicId));
		replyLike.setHttpMethod(KTNetRequest.METHOD_POST);
		return HttpClient.sendRequest(replyLike);
	}

	/**
	 * Reports a user with type 3.
	 */
	public static int reportUser(long userId, String reportType, KTNetRequestListener requestListener) {
		return reportContent(userId, 3, reportType, requestListener);
	}
}
