package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SurvivalRulesTest {

	private static Player[] startEasyGame() {
		Phone.choose("SURVIVAL FIGHT");
		Phone.choose("EASY GAME");
		Phone.choose("4 X 4");
		Phone.key(Phone.ENTER);
		Phone.waitForState(0);
		return (Player[]) Phone.get(Phone.get(Phone.menu(), "game"), "players");
	}

	private static void waitForResult() {
		Phone.waitFor("the result page", new Phone.Check() {
			public boolean ok() {
				return Phone.screen.menuScreen != null && Phone.lines() != null
						&& "SURVIVAL FINISHED".equals(Phone.lines()[0]);
			}
		});
		assertEquals("MOVES MADE: 1", Phone.lines()[3]);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void survivalEndsWhenEnemyCannotPlaceAndWhenThePlayerHasNoPieceLeft() throws Exception {
		Phone.startToMenu();
		startEasyGame();
		Phone.stage(new String[] { ".###", "####", "####", "####" });
		Phone.key(Phone.FIRE);
		Phone.place(0, 0, 1);
		waitForResult();

		Player[] players = startEasyGame();
		Phone.stage(new String[] { "..##", "####", "####", "####" });
		// Easy: ENEMY's pieces are HEAPs, whose blast takes the player's one BORER.
		BattleThread.selectedPiece = BattleThread.newPiece(players[0], 1, 1);
		Phone.key(Phone.FIRE);
		Phone.place(0, 0, 1);
		waitForResult();
		assertNull(Phone.board()[0][0]);
		assertEquals(players[1], Phone.board()[0][1].owner);
	}
}
