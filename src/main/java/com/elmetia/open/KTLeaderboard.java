package com.elmetia.open;

import com.elmetia.leaderboard.LeaderboardApi;

/**
 * Public API of the leaderboards: the game reports scores and reads a board, for all players or
 * the user's friends, of the current period or the last one. Every result reaches the listener on
 * the main thread.
 */
public class KTLeaderboard {

	public interface OnGetFriendsLeaderboardListener {
		void onGetFriendsLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	public interface OnGetGameLeaderboardListener {
		void onGetGameLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	public interface OnGetLeaderboardListener {
		void onGetLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
	}

	public interface OnReportScoreListener {
		void onReportScoreResult(boolean success, String leaderboardId, long score, KTError error);
	}

	public static void friendsLeaderboard(String leaderboardId, int startIndex, int count, OnGetFriendsLeaderboardListener listener) {
		// Calls the Page variant; lastFriendLeaderboard passes the same arguments to
		// getFriendsLeaderboard.
		LeaderboardApi.getFriendsLeaderboardPage(leaderboardId, startIndex, count, listener);
	}

	/**
	 * All players of the game, asked by page index and page size.
	 */
	public static void gameLeaderboard(String leaderboardId, int startIndex, int count, OnGetGameLeaderboardListener listener) {
		LeaderboardApi.getGameLeaderboardPage(leaderboardId, startIndex, count, listener);
	}

	/**
	 * Same arguments as gameLeaderboard, but a different LeaderboardApi call.
	 */
	public static void globalLeaderboard(String leaderboardId, int startIndex, int count, OnGetLeaderboardListener listener) {
		LeaderboardApi.getLeaderboard(leaderboardId, startIndex, count, listener);
	}

	/**
	 * The public order is score then id, while LeaderboardApi takes id then score.
	 */
	public static void reportScore(long score, String leaderboardId, OnReportScoreListener listener) {
		LeaderboardApi.reportScore(leaderboardId, score, listener);
	}

	public static void lastFriendLeaderboard(String leaderboardId, int startIndex, int count, OnGetFriendsLeaderboardListener listener) {
		LeaderboardApi.getFriendsLeaderboard(leaderboardId, startIndex, count, listener);
	}

	/**
	 * Same arguments as globalLeaderboard; only the LeaderboardApi call differs.
	 */
	public static void lastGlobalLeaderboard(String leaderboardId, int startIndex, int count, OnGetLeaderboardListener listener) {
		LeaderboardApi.getLeaderboardLast(leaderboardId, startIndex, count, listener);
	}
}
