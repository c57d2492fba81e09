/*
 * Starts an easy survival game and pauses it twice, once with '*' and once through MicroEmulator's
 * pauseApp. Each time, CONTINUE must bring back the same game object, the same board array and a
 * running game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	private static void assertPlaying(Object game, Piece[][] board) {
		assertNull("the menu has handed the keys back", Phone.screen.menuScreen);
		assertSame(game, Phone.get(Phone.menu(), "game"));
		assertSame(board, Phone.board());
		assertEquals(Boolean.TRUE, Phone.get(game, "running"));
	}

	@Test
	public void starAndTheHostPauseToTheContinueMenuAndContinueResumesTheSameGame() throws Exception {
		Phone.startToMenu();
		Phone.startSurvival();
		Object game = Phone.get(Phone.menu(), "game");
		Piece[][] board = Phone.board();

		Phone.anyKey(Phone.STAR);
		Phone.waitForItem("CONTINUE");
		// SETTINGS and BACK from the pause menu return to CONTINUE, and the main menu's first item
		// comes right after it.
		Phone.choose("SETTINGS");
		Phone.choose("BACK");
		assertEquals("CONTINUE", Phone.item());
		Phone.press(Phone.RIGHT);
		assertEquals("PASS A LEVEL 1", Phone.item());
		Phone.choose("CONTINUE");
		assertPlaying(game, board);

		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitForItem("CONTINUE");
		Phone.choose("CONTINUE");
		assertPlaying(game, board);
	}
}
