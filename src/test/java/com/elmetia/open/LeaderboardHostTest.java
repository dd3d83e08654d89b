/*
 * Reports scores for three users across two periods of one board, then reads each kind of board
 * through KryptaniumAdapter. It checks the order, the ranks and the caller's own rank in each
 * event line. A board that does not exist fails with an error.
 */
package com.elmetia.open;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.LeaderboardEndpoints;

/**
 * The game's C++ side reports scores and reads the leaderboards through KryptaniumAdapter.
 */
public class LeaderboardHostTest extends HostCase {

	private static final String BOARD = "dispatchEvent2C4KTLeaderboard what=";

	@Test
	public void scoresOfSeveralPlayersAreRankedOnEveryBoard() throws Exception {
		LeaderboardEndpoints.of(server).addLeaderboard("stage1", "Stage 1", "");
		JSONObject aki = addUser("u-a", "Aki");
		JSONObject ben = addUser("u-b", "Ben");
		JSONObject cho = addUser("u-c", "Cho");
		// Aki and Ben are friends. The first period ends with Ben 300, Cho 200 and Aki 100, and
		// the new period has Aki 400 and Cho 50. Aki reports last, so Aki is the logged-in user
		// for every read.
		befriend(aki, ben);
		report(aki, 100);
		report(ben, 300);
		report(cho, 200);
		LeaderboardEndpoints.of(server).newPeriod("stage1");
		report(cho, 50);
		report(aki, 400);

		KryptaniumAdapter.lastGlobalLeaderboard("stage1", 0, 10, null, null);
		// In the last period the global board is Ben 1, Cho 2, Aki 3, and the friends board holds
		// only Ben and Aki.
		assertRanks(heard(BOARD + "304 success=true"), 3, "Ben 1", "Cho 2", "Aki 3");
		KryptaniumAdapter.lastFriendsLeaderboard("stage1", 0, 10, null, null);
		assertRanks(heard(BOARD + "303 success=true"), 2, "Ben 1", "Aki 2");
		KryptaniumAdapter.globalLeaderboard("stage1", 0, 10, null, null);
		// In the current period the board is Aki 1, Cho 2. A count of 1 keeps just Aki, and among
		// friends only Aki has scored.
		assertRanks(heard(BOARD + "301 success=true"), 1, "Aki 1", "Cho 2");
		KryptaniumAdapter.gameLeaderboard("stage1", 0, 1, null, null);
		assertRanks(heard(BOARD + "301 success=true"), 1, "Aki 1");
		KryptaniumAdapter.friendsLeaderboard("stage1", 0, 10, null, null);
		assertRanks(heard(BOARD + "300 success=true"), 1, "Aki 1");

		KryptaniumAdapter.globalLeaderboard("stage9", 0, 10, null, null);
		assertTrue(heard(BOARD + "301 success=false").contains("obj=stage9 error=KTError{code=190404"));
		// These direct calls with no listener are only settled; nothing hears them.
		KTLeaderboard.friendsLeaderboard("stage9", 0, 10, null);
		KTLeaderboard.gameLeaderboard("stage9", 0, 10, null);
		settle();
	}

	/** Logs the user in and reports the score as the game does. */
	private void report(JSONObject user, long score) throws Exception {
		// Logs out any current user first, so the score is reported as this user.
		if (KryptaniumAdapter.isLoggedIn()) {
			KryptaniumAdapter.logout();
		}
		loginAs(user);
		KryptaniumAdapter.reportScore(score, "stage1", null, null);
		heard(BOARD + "302 success=true score=" + score + " obj=stage1 ");
	}

	/** The board's users in order, each "nickname rank", and the logged-in user's rank. */
	private static void assertRanks(String line, int myRank, String... users) {
		// Each search starts where the previous match ended, so the names must appear in the given
		// order with their ranks. The final check requires the line to hold exactly as many KTUser
		// entries as names given.
		int at = line.indexOf("myRank=" + myRank + ",");
		for (String user : users) {
			String[] nameRank = user.split(" ");
			at = line.indexOf("nickname=" + nameRank[0] + ",", at);
			at = at < 0 ? -1 : line.indexOf(", rank=" + nameRank[1] + ",", at);
			assertTrue(line, at >= 0);
		}
		assertTrue(line, line.split("KTUser").length == users.length + 1);
	}
}
