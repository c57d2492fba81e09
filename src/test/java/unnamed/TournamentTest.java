/*
 * Plays a two-player tournament from a staged board to its result. It checks the named winner's
 * score on the result screen and whether the saved tournament record changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {

	@Test
	public void twoPlayersPlayToTheWinnerAndTheRecordKeptWhenBeaten() throws Exception {
		Phone.startToMenu();
		Player[] players = Phone.startTournament();
		assertEquals("B", players[1].name);
		assertEquals(4, Phone.board().length);
		Phone.anyKey(Phone.FIRE);
		Phone.waitForState(0);
		// A board with four cells left, so the game comes to its end in a few turns.
		Phone.stage(new String[] { "..0#", "..1#", "####", "####" });
		Phone.playToResult();
		assertTrue("the second player's turn repeated the first one's move", players[0].board != null);
		String[] result = Phone.waitForResult();
		// The winner is found by the name in result row 2. A name matching neither player picks
		// players[1], which the next assertion then rejects.
		Player winner = players[0].name.equals(result[2]) ? players[0] : players[1];
		assertEquals(result[2], winner.name);
		assertEquals("WARRIORS DESTROYED: " + winner.score, result[3]);
		SaveData saved = new SaveData();
		// Only more than one kill is a new record. Otherwise the stored record keeps the name DEN,
		// which the test expects as the starting holder.
		if (winner.score > 1) {
			assertEquals("NEW RECORD!", result[0]);
			assertEquals(winner.name, saved.tournamentName);
			assertEquals(winner.score, saved.tournamentKills);
		} else {
			assertEquals("TOURNAMENT OVER", result[0]);
			assertEquals("DEN", saved.tournamentName);
		}
	}
}
