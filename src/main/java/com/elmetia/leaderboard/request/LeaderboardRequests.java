/*
 * Each method builds one KTNetRequest from an ApiUrls path, adds leaderboard parameters and sends
 * it. The boolean given to createRequest is true for the friends lists and score submission and
 * false for the user lists. The current user id is added only when LoginManager reports a login,
 * except in fetchUsersLeaderboard and fetchUsersLeaderboardList, which take it from the caller.
 * Paging comes in two styles: cursor and count on most endpoints, pageindex and pagesize on the
 * deprecated users ones.
 */
package com.elmetia.leaderboard.request;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.u.pagination.FriendLeaderboardPagination;
import com.elmetia.network.http.HttpClient;
import com.elmetia.user.RankedUser;

/**
 * Builds and sends the leaderboard HTTP requests. Each method returns the id from
 * HttpClient.sendRequest, and every one parses a success body as a FriendLeaderboardPagination
 * over the "leaderboards" key holding RankedUser entries.
 */
public class LeaderboardRequests {
	@Deprecated
	public static int fetchUsersLeaderboard(String userId, String leaderboardId, int pageIndex,  int pageRows, KTNetRequestListener listener) 
	{
        // Sends the caller's user id unconditionally, even null, together with the pageindex and
        // pagesize paging style.
        KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/users/list/last"), false,listener);
        req.addParameter("user_id", userId);
        req.addParameter("leaderboard_id", leaderboardId);
        req.addParameter("pageindex", pageIndex);
        req.addParameter("pagesize", pageRows);
        req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));       
        return HttpClient.sendRequest(req);
    }
	
	public static int fetchFriendsLeaderboardLast(String leaderboardId, int cursor, int count, KTNetRequestListener listener)
	{	
        KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/friends/list/last"), true, listener);
        // The user id is added only for a logged-in user; otherwise the request carries the
        // leaderboard id and paging alone.
        if(LoginManager.isLoggedIn())
        {
        	req.addParameter("user_id", LoginManager.getCurrentUser().userId); 
        }
     
        req.addParameter("leaderboard_id", leaderboardId);
        req.addParameter("cursor", cursor);
        req.addParameter("count", count);
        req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));      
		return HttpClient.sendRequest(req); 
	}
    
	public static int submitScore(String leaderboardId,String scores, KTNetRequestListener listener)
	{	
		// The score arrives already formatted as a string and is passed on under the "scores" key.
		KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/score/submit"), true,listener);
		req.addParameter("leaderboard_id", leaderboardId);
		req.addParameter("scores", scores);
		// submitScore is the only method here that sets POST; the others keep the request's
		// default method.
		req.setHttpMethod(KTNetRequest.METHOD_POST);
		req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));
		
		return HttpClient.sendRequest(req); 
	
		
	}
	
	public static int fetchUsersLeaderboardList(String userId, String leaderboardId, String leaderboardType,int cursor,int count, KTNetRequestListener listener)
	{
		KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/users/list"), false,listener);
		// A null userId leaves the parameter out entirely, which is how a logged-out caller is
		// sent.
		if(userId!=null)
		{
			req.addParameter("user_id",userId);   
		}
	
		req.addParameter("leaderboard_id", leaderboardId);  
		// The type filter is optional; null omits it, and LeaderboardApi always passes null.
		if(leaderboardType!=null)
		{
			req.addParameter("type", leaderboardType);  
		}
		// Unlike the "last" requests, which add ints, cursor and count are turned into strings
		// here, so 0 and 20 go out as "0" and "20".
		req.addParameter("cursor",cursor+"");
		req.addParameter("count", count+""); 
		req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));
		
		return HttpClient.sendRequest(req); 
	}
	
	
	/**
	 * Page index and rows arrive as strings and go out as cursor and count; timeRange, when not
	 * null, is sent as type.
	 */
	public static int fetchFriendsLeaderboard(String leaderboardId, String timeRange, String pageIndex,  String pageRows, KTNetRequestListener listener) 
	{
        KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/friends/list"), true, listener);
        if(LoginManager.isLoggedIn())
        {
        	req.addParameter("user_id", LoginManager.getCurrentUser().userId); 
        }
     
        req.addParameter("leaderboard_id", leaderboardId);
        if(null!=timeRange)
        {
        	req.addParameter("type", timeRange);  
        }
      
        req.addParameter("cursor", pageIndex); 
        req.addParameter("count", pageRows);
        req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));
        return HttpClient.sendRequest(req);
    }

	@Deprecated
	public static int fetchUsersLeaderboardPage(String leaderboardId, String timeRange, String pageIndex,  String pageRows, KTNetRequestListener listener) 
	{
        // Same users list endpoint as fetchUsersLeaderboardList, but paged with pageindex and
        // pagesize and with the user id taken from LoginManager.
        KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/users/list"), false, listener);
        if(LoginManager.isLoggedIn())
        {
        	req.addParameter("user_id", LoginManager.getCurrentUser().userId); 
        }
    
        req.addParameter("leaderboard_id", leaderboardId);
        if(null!=timeRange)
        {
        	req.addParameter("type", timeRange);  
        }
        req.addParameter("pageindex", pageIndex);  
        req.addParameter("pagesize", pageRows);
        req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));
        return HttpClient.sendRequest(req);
    }
	
	/**
	 * count here is the page size; LeaderboardApi passes its own count argument in as cursor.
	 */
	public static int fetchUsersLeaderboardLast(String leaderboardId,  int cursor, int count, KTNetRequestListener listener)
	{
        KTNetRequest req = HttpClient.createRequest(ApiUrls.buildUrl("leaderboard/users/list/last"), false, listener);
        if(LoginManager.isLoggedIn())
        {
        	req.addParameter("user_id", LoginManager.getCurrentUser().userId); 
        }
  
        req.addParameter("leaderboard_id", leaderboardId);
        req.addParameter("cursor", cursor); 
        req.addParameter("count", count);
        req.setSuccessObject(new FriendLeaderboardPagination("leaderboards", RankedUser.class));
        return HttpClient.sendRequest(req);
	
	}
}
