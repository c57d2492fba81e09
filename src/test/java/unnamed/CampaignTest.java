/*
 * Plays the campaign end to end with the phone's keys: enters a player name, loses the first level
 * once, then wins all twelve levels by placing the pieces listed in SOLUTIONS. Along the way it
 * checks the saved name, the saved level after each win, and the congratulation page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignTest {

	/** For each level, the pieces of its queue as placed: row, column, facing. */
	static final int[][][] SOLUTIONS = { { { 0, 0, 1 } }, { { 0, 1, 3 } }, { { 1, 3, 2 } },
			{ { 0, 1, 1 }, { 0, 2, 1 } }, { { 3, 2, 1 } }, { { 4, 2, 1 } }, { { 0, 0, 3 } },
			{ { 3, 3, 2 } }, { { 0, 2, 3 } }, { { 4, 4, 2 } }, { { 1, 1, 1 }, { 1, 0, 1 } },
			{ { 0, 2, 3 }, { 3, 3, 2 } } };

	@Test
	public void nameEnteredLostLevelRestartsAndEveryLevelIsWonToTheCongratulation() throws Exception {
		Phone.startToMenu();
		// FIRE on the first menu item begins the campaign; the presses up to ENTER must leave the
		// name the assertion below reads back from a fresh SaveData.
		Phone.press(Phone.FIRE);
		Phone.keys("******");
		Phone.keys("866");
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.ENTER);
		Phone.waitForState(5);
		assertEquals("AB", new SaveData().playerName);
		Phone.anyKey(Phone.FIRE);
		// The first level's one piece placed out of reach of the enemy: the level is lost.
		Phone.place(0, 3, 0);
		Phone.waitForMessage("MISSION FAILED!");
		Phone.waitForState(5);
		Phone.anyKey(Phone.FIRE);
		// After the lost level, the first story page of level 0 shows again, so the loop starts
		// from there.
		for (int level = 0; level < 12; level++) {
			Phone.waitForMessage(GameAssets.getInstance().getStoryText(level)[0]);
			Phone.waitForState(5);
			Phone.anyKey(Phone.FIRE);
			for (int i = 0; i < SOLUTIONS[level].length; i++) {
				int[] move = SOLUTIONS[level][i];
				Phone.place(move[0], move[1], move[2]);
			}
			// For the twelfth level, no MISSION FINISHED wait is made; the test goes straight on
			// to the result page.
			if (level < 11) {
				Phone.waitForMessage("MISSION FINISHED!");
				Phone.waitForState(5);
				assertEquals(level + 1, new SaveData().level);
				Phone.anyKey(Phone.FIRE);
			}
		}
		String[] result = Phone.waitForResult();
		assertEquals("CONGRATULATION!", result[0]);
		assertEquals("AB, YOU", result[2]);
		Phone.press(Phone.FIRE);
		assertEquals("PASS A LEVEL 12", Phone.item());
	}
}
