/*
 * Checks two ways a tournament ends after the first player's opening move on a staged board: the
 * other player B losing every piece, and a full board going to the higher score. Both games start
 * through startToFirstMove and end through over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TournamentRulesTest {

	/**
	 * Starts a tournament, presses FIRE and waits for state 0 before returning, so callers stage
	 * the board only after that wait.
	 */
	private static Player[] startToFirstMove() {
		Player[] players = Phone.startTournament();
		Phone.anyKey(Phone.FIRE);
		Phone.waitForState(0);
		return players;
	}

	/**
	 * Expects the TOURNAMENT OVER heading, so neither case may set a new record, then presses FIRE
	 * to close the result.
	 */
	private static String[] over() {
		String[] result = Phone.waitForResult();
		assertEquals("TOURNAMENT OVER", result[0]);
		Phone.press(Phone.FIRE);
		return result;
	}

	@Test
	public void aPlayerWithNoPieceDropsOutAndAFullBoardGoesToTheBestScore() throws Exception {
		Phone.startToMenu();
		Player[] players = startToFirstMove();
		Phone.stage(new String[] { ".1##", "0###", "####", "####" });
		BattleThread.selectedPiece = BattleThread.newPiece(players[0], 0, 1);
		Phone.anyKey(Phone.FIRE);
		Phone.place(0, 0, 1);
		// B's turn repeats the HEAP's blast, B has no piece left and drops out.
		Phone.waitForState(5);
		Phone.anyKey(Phone.FIRE);
		String[] result = over();
		assertEquals("PLAYER", result[2]);
		assertEquals("WARRIORS DESTROYED: 1", result[3]);

		players = startToFirstMove();
		Phone.stage(new String[] { ".0##", "1###", "####", "####" });
		BattleThread.selectedPiece = BattleThread.newPiece(players[0], 2, 1);
		// B gets one kill before the move, so B wins the full-board case with a score of 1.
		players[1].score = 1;
		Phone.anyKey(Phone.FIRE);
		Phone.place(0, 0, 1);
		result = over();
		assertEquals("B", result[2]);
		assertEquals("WARRIORS DESTROYED: 1", result[3]);
	}
}
