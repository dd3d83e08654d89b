/*
 * Builds and sends the two redeem-code calls, both POST and both parsing a success into a
 * GameRewardsPagination whose "contents" entries become KTRewardItem objects. Each returns the
 * request id from HttpClient.sendRequest for the caller to tag.
 */
package com.elmetia.redeem.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.http.HttpClient;
import com.elmetia.open.KTRewardItem;
import com.elmetia.u.pagination.GameRewardsPagination;

public class RedeemRequests {
	public static int requestRedeemUsage(String code, long time, KTNetRequestListener listener) {
		
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/redeem/usage"), true, listener);
		request.addParameter("redeem_code", code);
		// This time is the same value RedemptionResultController later passes to verifySignature
		// on the response.
		request.addParameter("time", time);
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
		
		return HttpClient.sendRequest(request);
	}
	
	public static int requestRedeemCheck(String code, KTNetRequestListener listener) {
		
		KTNetRequest request = HttpClient.createRequest(ApiUrls.buildUrl("game/redeem/check"), false, listener);
		request.addParameter("redeem_code", code);
		request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));

		request.setHttpMethod(KTNetRequest.METHOD_POST);
		
		return HttpClient.sendRequest(request);
	}
}
