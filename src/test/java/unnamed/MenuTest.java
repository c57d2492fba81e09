/*
 * Drives the main menu with key presses through Phone, and reads MenuController's private fields
 * plus one pixel of GameScreen's static buffer image. The MIDlet starts once for the class, so the
 * record store carries over from test to test. RECORDS sees the defaults, the result test raises
 * them, and the settings test resets them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's HELP, RECORDS and SETTINGS, each played from the main menu and back to it, in
 * name order: RECORDS first sees a new store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
	}

	private static int page() {
		return ((Integer) Phone.get(Phone.menu(), "page")).intValue();
	}

	/**
	 * Reads one ARGB pixel of the image held in GameScreen's static buffer field.
	 */
	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) Phone.get(GameScreen.class, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void helpPagesGoBothWaysStopAtTheFirstAndLeaveAfterAbout() {
		Phone.choose("HELP");
		assertEquals(GameAssets.helpGameLines, Phone.lines());
		// The first page does not go back any further.
		Phone.press(Phone.LEFT);
		assertEquals(0, page());
		Phone.press(Phone.FIRE);
		assertEquals(GameAssets.heapHelpLines, Phone.lines());
		Phone.press(Phone.LEFT);
		assertEquals(GameAssets.helpGameLines, Phone.lines());
		// UP steps through pages 1 to 7, one for each warrior kind 0 to 6. The tile's corner pixel
		// must differ from the pixel at that kind's sprite offset, where the piece is drawn.
		for (int warrior = 1; warrior <= 7; warrior++) {
			Phone.press(Phone.UP);
			assertEquals(warrior, page());
			// The sample piece stands on its tile: the tile's corner and the piece differ.
			int[] offset = GameAssets.getInstance().getSpriteOffsets(warrior - 1);
			assertNotEquals(pixel(12, 17), pixel(20 + offset[0], 25 + offset[1]));
		}
		Phone.press(Phone.FIRE);
		assertEquals(GameAssets.helpControlLines, Phone.lines());
		Phone.press(Phone.FIRE);
		assertEquals(GameAssets.aboutLines, Phone.lines());
		assertEquals("MENU", Phone.item());
		Phone.press(Phone.LEFT);
		assertEquals("PASS A LEVEL 1", Phone.item());
	}

	@Test
	public void recordsShowTheSavedRecordsUntilAKey() {
		Phone.choose("RECORDS");
		String[] lines = Phone.lines();
		// A new store holds the default records, and each name line ends with a space.
		assertEquals("DEN ", lines[3]);
		assertEquals("1 ENEMIES DESTROYED", lines[4]);
		assertEquals("ALEX ", lines[7]);
		assertEquals("1 MOVES MADE.", lines[8]);
		Phone.press(Phone.DOWN);
		assertEquals("PASS A LEVEL 1", Phone.item());
	}

	@Test
	public void settingsToggleAndSaveSoundResetRecordsAndGoBack() throws Exception {
		Phone.choose("SETTINGS");
		assertEquals("SOUND ON", Phone.item());
		// FIRE toggles the sound and saves it at once, so a fresh SaveData already reads it as
		// off.
		Phone.press(Phone.FIRE);
		assertEquals("SOUND OFF", Phone.item());
		assertFalse("the next start reads sound off", new SaveData().soundOn);

		// Records and a level as a played game leaves them in the menu's own save data.
		SaveData played = (SaveData) Phone.get(Phone.menu(), "saveData");
		played.playerName = "ZED";
		played.level = 5;
		played.setTournamentRecord("ANN", 9);
		played.setSurvivalRecord("BOB", 40);
		played.save();
		// RESET RECORDS puts the level and both records back to their defaults, but keeps the
		// player name and the sound setting.
		Phone.choose("RESET RECORDS");
		SaveData reset = new SaveData();
		assertEquals("ZED", reset.playerName);
		assertFalse(reset.soundOn);
		assertEquals(0, reset.level);
		assertEquals("DEN", reset.tournamentName);
		assertEquals(1, reset.tournamentKills);
		assertEquals("ALEX", reset.survivalName);
		assertEquals(1, reset.survivalMoves);

		// The item still reads SOUND OFF, and choosing it turns the sound back on.
		Phone.choose("SOUND OFF");
		assertEquals("SOUND ON", Phone.item());
		Phone.choose("BACK");
		assertEquals("PASS A LEVEL 1", Phone.item());
	}

	@Test
	public void resultsKeepARecordOnlyWhenBeaten() throws Exception {
		MenuController menu = Phone.menu();
		// The last argument picks the page, 0 for survival and 1 for tournament, going by these
		// headings. A value equal to the stored record, which is 1 by default, leaves it and shows
		// the plain heading. A value above it is saved under the given name, with NEW RECORD!
		// shown.
		menu.showResult(0, 1, "AL", 0);
		assertEquals("SURVIVAL FINISHED", Phone.lines()[0]);
		assertEquals("ALEX", new SaveData().survivalName);
		menu.showResult(0, 2, "AL", 0);
		assertEquals("NEW RECORD!", Phone.lines()[0]);
		assertEquals(2, new SaveData().survivalMoves);
		menu.showResult(1, 9, "BO", 1);
		assertEquals("TOURNAMENT OVER", Phone.lines()[0]);
		assertEquals("DEN", new SaveData().tournamentName);
		menu.showResult(2, 9, "BO", 1);
		assertEquals("NEW RECORD!", Phone.lines()[0]);
		assertEquals("BO", new SaveData().tournamentName);
		Phone.press(Phone.FIRE);
		assertEquals("PASS A LEVEL 1", Phone.item());
	}
}
