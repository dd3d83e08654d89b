/*
 * Plain holder for one leaderboard page: each field is written by its setter and read by its
 * getter, with no checks or derived values.
 */
package com.elmetia.open;

import java.util.ArrayList;

/**
 * One page of a leaderboard as the game sees it: the board, its ranked users, the current user's
 * own rank and score, and the cursors around the page.
 */
public class KTLeaderboardPaginator {

	private String leaderboardId;
	private String leaderboardName;
	private String leaderboardIcon;
	/**
	 * Cursors are strings kept as given; nothing here builds or compares them.
	 */
	private String nextCursor;
	private String previousCursor;
	private int total;
	private int myRank;
	/**
	 * The user's own score is a string, while the rank beside it is an int.
	 */
	private String myScore;
	private String periodicalSummaryId;
	/**
	 * Stored as set, not taken from users, so it can differ from the list's size.
	 */
	private int itemCount;
	private ArrayList<KTUser> users;

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public void setLeaderboardId(String leaderboardId) {
		this.leaderboardId = leaderboardId;
	}

	public String getLeaderboardName() {
		return leaderboardName;
	}

	public void setLeaderboardName(String leaderboardName) {
		this.leaderboardName = leaderboardName;
	}

	public String getLeaderboardIcon() {
		return leaderboardIcon;
	}

	public void setLeaderboardIcon(String leaderboardIcon) {
		this.leaderboardIcon = leaderboardIcon;
	}

	public String getNextCursor() {
		return nextCursor;
	}

	public void setNextCursor(String nextCursor) {
		this.nextCursor = nextCursor;
	}

	public String getPreviousCursor() {
		return previousCursor;
	}

	public void setPreviousCursor(String previousCursor) {
		this.previousCursor = previousCursor;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getMyRank() {
		return myRank;
	}

	public void setMyRank(int myRank) {
		this.myRank = myRank;
	}

	public String getMyScore() {
		return myScore;
	}

	public void setMyScore(String myScore) {
		this.myScore = myScore;
	}

	/**
	 * No getter pairs with this setter; the value is seen only in toString.
	 */
	public void setPeriodicalSummaryId(String periodicalSummaryId) {
		this.periodicalSummaryId = periodicalSummaryId;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public ArrayList<KTUser> getUsers() {
		return users;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getUsers.
	 */
	public void setUsers(ArrayList<KTUser> users) {
		this.users = users;
	}

	@Override
	public String toString() {
		// Leaves out the icon and itemCount, and prints users through each KTUser's own toString.
		return "KTLeaderboardPaginator{leaderboardId=" + leaderboardId + ", leaderboardName=" + leaderboardName
				+ ", total=" + total + ", myRank=" + myRank + ", myScore=" + myScore + ", nextCursor=" + nextCursor
				+ ", previousCursor=" + previousCursor + ", periodicalSummaryId=" + periodicalSummaryId
				+ ", users=" + users + "}";
	}
}
