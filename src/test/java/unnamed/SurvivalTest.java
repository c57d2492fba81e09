/*
 * Plays one survival game against ENEMY on a 4x4 board to its end. It then checks that the result
 * screen, the saved move record and the RECORDS screen all agree with BattleThread.turnCount.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurvivalTest {

	@Test
	public void survivalPlayedToItsResultAndTheRecordKeptWhenBeaten() throws Exception {
		Phone.startToMenu();
		Player[] players = Phone.startSurvival();
		Piece[][] board = Phone.board();
		assertEquals(4, board.length);
		assertEquals(4, board[0].length);
		assertEquals("ENEMY", players[1].name);
		Phone.playToResult();
		String[] result = Phone.waitForResult();
		int moves = BattleThread.turnCount;
		assertEquals("MOVES MADE: " + moves, result[3]);
		assertEquals("PLAYER", result[2]);
		SaveData saved = new SaveData();
		// More than one move is a new record and is saved. Exactly one move gives the plain
		// heading and a stored value of 1.
		if (moves > 1) {
			assertEquals("NEW RECORD!", result[0]);
			assertEquals(moves, saved.survivalMoves);
		} else {
			assertEquals("SURVIVAL FINISHED", result[0]);
			assertEquals(1, saved.survivalMoves);
		}
		Phone.press(Phone.FIRE);
		Phone.choose("RECORDS");
		// Row 8 of the RECORDS screen shows the saved survival move count.
		assertEquals(saved.survivalMoves + " MOVES MADE.", Phone.lines()[8]);
	}
}
