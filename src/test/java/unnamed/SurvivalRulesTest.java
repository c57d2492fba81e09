/*
 * Checks two ways a survival game ends on the player's first move, each from a staged 4x4 board,
 * with the result screen showing SURVIVAL FINISHED and one move made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SurvivalRulesTest {

	/**
	 * Both cases share this helper. It reads the result screen, where row 0 is the heading and row
	 * 3 the move count, then presses FIRE before the next case starts a new game.
	 */
	private static void assertFinishedAtTheFirstMove() {
		String[] result = Phone.waitForResult();
		assertEquals("SURVIVAL FINISHED", result[0]);
		assertEquals("MOVES MADE: 1", result[3]);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void survivalEndsWhenEnemyCannotPlaceAndWhenThePlayerHasNoPieceLeft() throws Exception {
		Phone.startToMenu();
		Phone.startSurvival();
		Phone.stage(new String[] { ".###", "####", "####", "####" });
		Phone.anyKey(Phone.FIRE);
		Phone.place(0, 0, 1);
		assertFinishedAtTheFirstMove();

		// The second game keeps the returned players, which the selectedPiece override below
		// needs.
		Player[] players = Phone.startSurvival();
		Phone.stage(new String[] { "..##", "####", "####", "####" });
		// Easy: ENEMY's pieces are HEAPs, whose blast takes the player's one BORER.
		BattleThread.selectedPiece = BattleThread.newPiece(players[0], 1, 1);
		Phone.anyKey(Phone.FIRE);
		Phone.place(0, 0, 1);
		assertFinishedAtTheFirstMove();
		// The player's piece at the first cell is gone, and the neighbouring cell belongs to
		// ENEMY.
		assertNull(Phone.board()[0][0]);
		assertEquals(players[1], Phone.board()[0][1].owner);
	}
}
