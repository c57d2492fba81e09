package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TournamentRulesTest {

	private static Player[] startTwoPlayerGame() {
		Phone.choose("LEAD A TOURNAMENT");
		Phone.choose("TWO PLAYER GAME");
		Phone.choose("4 X 4");
		Phone.key(Phone.ENTER);
		Phone.keys("8666");
		Phone.key(Phone.FIRE);
		Phone.key(Phone.ENTER);
		Phone.waitForState(5);
		Phone.key(Phone.FIRE);
		Phone.waitForState(0);
		return (Player[]) Phone.get(Phone.get(Phone.menu(), "game"), "players");
	}

	private static String[] waitForResult() {
		Phone.waitFor("the result page", new Phone.Check() {
			public boolean ok() {
				return Phone.screen.menuScreen != null && Phone.lines() != null
						&& "TOURNAMENT OVER".equals(Phone.lines()[0]);
			}
		});
		String[] result = Phone.lines();
		Phone.press(Phone.FIRE);
		return result;
	}

	@Test
	public void aPlayerWithNoPieceDropsOutAndAFullBoardGoesToTheBestScore() throws Exception {
		Phone.startToMenu();
		startTwoPlayerGame();
		Phone.stage(new String[] { ".1##", "0###", "####", "####" });
		BattleThread.selectedPiece = BattleThread.newPiece(((Player[]) Phone.get(Phone.get(Phone.menu(), "game"),
				"players"))[0], 0, 1);
		Phone.key(Phone.FIRE);
		Phone.place(0, 0, 1);
		// B's turn repeats the HEAP's blast, B has no piece left and drops out.
		Phone.waitForState(5);
		Phone.key(Phone.FIRE);
		String[] result = waitForResult();
		assertEquals("PLAYER", result[2]);
		assertEquals("WARRIORS DESTROYED: 1", result[3]);

		Player[] players = startTwoPlayerGame();
		Phone.stage(new String[] { ".0##", "1###", "####", "####" });
		BattleThread.selectedPiece = BattleThread.newPiece(players[0], 2, 1);
		players[1].score = 1;
		Phone.key(Phone.FIRE);
		Phone.place(0, 0, 1);
		result = waitForResult();
		assertEquals("B", result[2]);
		assertEquals("WARRIORS DESTROYED: 1", result[3]);
	}
}
