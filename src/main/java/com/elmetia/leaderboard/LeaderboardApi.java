/*
 * Public entry points for leaderboard calls. Every method except reportScore refreshes the session
 * state first, then hands a request to LeaderboardRequests with an anonymous listener. On success
 * that listener casts the data to FriendLeaderboardPagination, turns it into a
 * KTLeaderboardPaginator and passes it to the caller's listener with a null error. On failure it
 * passes a null page and the error cast to KTError. A null caller listener is accepted throughout,
 * and the response is then dropped.
 */
package com.elmetia.leaderboard;

import android.content.Context;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.AppContext;
import com.elmetia.leaderboard.request.LeaderboardRequests;
import com.elmetia.login.LoginManager;
import com.elmetia.u.pagination.FriendLeaderboardPagination;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.session.SessionState;

public class LeaderboardApi 
{
	/**
	 * Reads the latest entries through the users "last" request; count goes out as the cursor
	 * parameter and size as the count parameter.
	 */
	public static final void getLeaderboardLast(final String leaderboardId, final int count, final int size, final KTLeaderboard.OnGetLeaderboardListener listener)
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);
		LeaderboardRequests.fetchUsersLeaderboardLast(leaderboardId, count, size, new KTNetRequestListener() {                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{          	
						// The cast holds because every LeaderboardRequests method sets a
						// FriendLeaderboardPagination as the success object.
						FriendLeaderboardPagination pg =  (FriendLeaderboardPagination)data;
						KTLeaderboardPaginator page = pg.toPaginator();  	
						listener.onGetLeaderboardResult(success, leaderboardId, page, null);  
					}
				}else
				{		
					if(listener != null)
					{
						// The cast expects the request layer to report failures as KTError; any
						// other error type would throw here.
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError)error);  
					}					
				}    	
				
			}			
		});        
	}

	/**
	 * Same flow as getLeaderboardLast but on the friends "last" request, with count sent as cursor
	 * and size as count.
	 */
	public static final void getFriendsLeaderboard(final String leaderboardId, final int count, final int size, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) 
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);	 
		LeaderboardRequests.fetchFriendsLeaderboardLast(leaderboardId, count, size, new KTNetRequestListener() 
		{                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{          	
						FriendLeaderboardPagination pg =  (FriendLeaderboardPagination)data;
						KTLeaderboardPaginator page = pg.toPaginator();  	
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, page, null);  
					}
				}else
				{		
					if(listener != null)
					{
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError)error);  
					}					
				}	    	
	
			}			
		});   

	}

	@Deprecated
	public static final void getGameLeaderboard(final String leaderboardId, final int pageIndex, final int pageRows, final KTLeaderboard.OnGetGameLeaderboardListener listener) 
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);	 
		// getCurrentUser is dereferenced without a login check, so this method needs a logged-in
		// user.
		LeaderboardRequests.fetchUsersLeaderboard(LoginManager.getCurrentUser().userId,  leaderboardId, pageIndex, pageRows, new KTNetRequestListener() 
		{                     
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{          	
						FriendLeaderboardPagination pg =  (FriendLeaderboardPagination)data;
						KTLeaderboardPaginator page = pg.toPaginator();  	
						listener.onGetGameLeaderboardResult(success, leaderboardId, page, null);  
					}
				}else
				{		
					if(listener != null)
					{
						listener.onGetGameLeaderboardResult(success, leaderboardId, null, (KTError)error);  
					}					
				}	    	
	
			}			
		});   

	}
	
	/**
	 * A null listener is allowed, as in the other methods here. The session is refreshed only
	 * after a successful submit.
	 */
	public static void reportScore(final String leaderboardId, final long score, final KTLeaderboard.OnReportScoreListener listener)
	{
		// The score goes out as its decimal string, so 1500 is sent as "1500".
		LeaderboardRequests.submitScore(leaderboardId, String.valueOf(score),  new KTNetRequestListener() {                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					Context ctx = AppContext.getContext();
					SessionState.refresh(ctx);	 
					if (listener != null) 
					{
						listener.onReportScoreResult(success, leaderboardId, score,  null); 
					}
				}else
				{		
					if(listener != null)
					{
						listener.onReportScoreResult(success, leaderboardId, score,  (KTError)error); 
					}
				}	    	
			}			
		});  		
	}
	
	public static void getLeaderboard(final String leaderboardId, final int cursor, final int count, final KTLeaderboard.OnGetLeaderboardListener listener)
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);	 
		// The user id is sent only when logged in, and no type filter is passed; cursor and count
		// go through unchanged.
		LeaderboardRequests.fetchUsersLeaderboardList(LoginManager.isLoggedIn() ? LoginManager.getCurrentUser().userId : null, leaderboardId, null, cursor, count,  new KTNetRequestListener() {                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{          	
						FriendLeaderboardPagination pg =  (FriendLeaderboardPagination)data;
						KTLeaderboardPaginator page = pg.toPaginator();  	
						listener.onGetLeaderboardResult(success, leaderboardId, page, null);  
					}
				}else
				{		
					if(listener != null)
					{
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError)error);  
					}					
				}	 		
			}			
		});  			
	}
	
	/**
	 * The page index and page size are turned into strings and sent as the cursor and count
	 * parameters. A null listener is allowed.
	 */
	public static void getFriendsLeaderboardPage(final String leaderboardId,  final int pageindex, final int pagesize, final KTLeaderboard.OnGetFriendsLeaderboardListener listener)
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);	 
		// Numbers become strings by concatenation, so page index 2 and size 20 are sent as "2" and
		// "20"; no time range is passed.
		LeaderboardRequests.fetchFriendsLeaderboard(leaderboardId, null, pageindex+"", pagesize+"",  new KTNetRequestListener() {                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{					
						KTLeaderboardPaginator ret = ((FriendLeaderboardPagination)data).toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, ret, null);  
					}
				}else
				{		
					if(listener != null)
					{
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError)error);  
					}
				}	 			
			}			
		});   		
		
	}
	
	/**
	 * Sends its page index and size as the pageindex and pagesize parameters of the users list
	 * request, with no time range.
	 */
	public static void getGameLeaderboardPage(final String leaderboardId,  final int pageindex, final int pagesize, final KTLeaderboard.OnGetGameLeaderboardListener listener)
	{
		Context ctx = AppContext.getContext();
		SessionState.refresh(ctx);	 
		LeaderboardRequests.fetchUsersLeaderboardPage(leaderboardId, null, pageindex+"", pagesize+"",  new KTNetRequestListener() {                         
			@Override
			public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) 
			{
				if(success)
				{
					if (listener != null) 
					{					
						KTLeaderboardPaginator ret = ((FriendLeaderboardPagination)data).toPaginator();
						// The literal true and false here equal success in each branch.
						listener.onGetGameLeaderboardResult(true, leaderboardId, ret, null);  
					}
				}else
				{		
					if(listener != null)
					{
						listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError)error);  
					}
				}	 		
			}			
		});   		
		
	}
}
