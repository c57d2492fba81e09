package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game.CWMidlet in MicroEmulator without a display, presses the phone's keys
 * and reads the game's own fields. One MIDlet a JVM: surefire forks a JVM for each test class.
 */
final class Phone {

	/**
	 * Keys are the keypad characters the canvas receives. FIRE is '5' and ENTER is '#'.
	 */
	static final int UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8', FIRE = '5', ENTER = '#', STAR = '*';

	static MIDlet midlet;
	static GameScreen screen;

	static void start() throws Exception {
		Thread emulator = new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "game.CWMidlet" });
			}
		};
		// As a daemon, the emulator thread does not keep the test JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		waitFor("the MIDlet's canvas", new Check() {
			public boolean ok() {
				// midlet is read on every poll, because the emulator sets it up on its own thread.
				midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != null && display() != null && display().getCurrent() instanceof GameScreen;
			}
		});
		screen = (GameScreen) display().getCurrent();
	}

	/**
	 * The MIDlet's own display, or null before the MIDlet has asked for it: Display.getDisplay,
	 * called here while the MIDlet makes its display, could make a second one and set it over the
	 * MIDlet's.
	 */
	private static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		return access == null ? null : access.getDisplayAccess();
	}

	/** Starts the MIDlet and waits until the splash gives way to the main menu. */
	static void startToMenu() throws Exception {
		start();
		waitForItem("PASS A LEVEL 1");
	}

	/** The menu, set once the splash is over. */
	static MenuController menu() {
		return screen.menuScreen != null ? screen.menuScreen : (MenuController) get(midlet, "menuController");
	}

	/** The item the menu shows now, or null during the splash. */
	static String item() {
		MenuController menu = menu();
		// While the menu is running, no item counts as shown, so a wait for an item ends only once
		// the menu has stopped.
		if (menu == null || ((Boolean) get(menu, "running")).booleanValue()) {
			return null;
		}
		return ((String[]) get(menu, "menuItems"))[((Integer) get(menu, "selectedIndex")).intValue()];
	}

	static String[] lines() {
		return (String[]) get(menu(), "lines");
	}

	/** Presses a key on the phone: the canvas takes it at once. */
	static void press(int key) {
		screen.keyPressed(key);
	}

	/** Presses a key in a game and waits until the game has taken it. */
	static void key(int key) {
		press(key);
		waitFor("key " + (char) key + " taken", new Check() {
			public boolean ok() {
				// -1 means the game has taken the pending key.
				return screen.pendingKey == -1;
			}
		});
	}

	/**
	 * Presses a key where the game waits for any key (states 0 and 5, or '*' to pause), and again
	 * if the press was lost: update() clears the key at its end even when it read none there.
	 */
	static void anyKey(int key) {
		String before = progress();
		// The key is pressed again until the state, plan step, tournament step or running flag
		// changes.
		do {
			key(key);
		} while (before.equals(progress()));
	}

	private static String progress() {
		Object game = get(menu(), "game");
		return BattleThread.state + " " + get(game, "planStep") + " " + get(BattleThread.class, "tournamentStep") + " "
				+ get(game, "running");
	}

	static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	static void waitForState(final int state) {
		waitFor("game state " + state, new Check() {
			public boolean ok() {
				return BattleThread.state == state;
			}
		});
	}

	/** Moves the cursor to the cell, previews the piece there, turns it to the facing and places it. */
	static void place(int row, int col, int facing) {
		waitForState(1);
		// Each press moves the cursor one cell, rows first and then columns, and waits until the
		// key is taken.
		while (BattleThread.pixelToRow(BattleThread.cursorY) != row || BattleThread.pixelToCol(BattleThread.cursorX) != col) {
			int dRow = row - BattleThread.pixelToRow(BattleThread.cursorY);
			int dCol = col - BattleThread.pixelToCol(BattleThread.cursorX);
			key(dRow < 0 ? UP : dRow > 0 ? DOWN : dCol < 0 ? LEFT : RIGHT);
		}
		key(FIRE);
		waitForState(2);
		// "6248" maps facings 0 to 3 onto the RIGHT, UP, LEFT and DOWN keys, in Piece's direction
		// order.
		key("6248".charAt(facing));
		key(FIRE);
	}

	/** From the main menu: an easy survival game on a 4 X 4 board, up to the player's first turn. */
	static Player[] startSurvival() {
		choose("SURVIVAL FIGHT");
		choose("EASY GAME");
		choose("4 X 4");
		key(ENTER);
		waitForState(0);
		return players();
	}

	/** From the main menu: a two-player tournament on a 4 X 4 board, the second player named B. */
	static Player[] startTournament() {
		choose("LEAD A TOURNAMENT");
		choose("TWO PLAYER GAME");
		choose("4 X 4");
		key(ENTER);
		keys("8666");
		key(FIRE);
		key(ENTER);
		waitForState(5);
		return players();
	}

	static Player[] players() {
		return (Player[]) get(get(menu(), "game"), "players");
	}

	/** Waits for the page that shows a game's result, and returns its lines. */
	static String[] waitForResult() {
		waitFor("the result page", new Check() {
			public boolean ok() {
				return screen.menuScreen != null && ((Integer) get(menu(), "menuType")).intValue() == 6;
			}
		});
		return lines();
	}

	/** The board the game plays on now. */
	static Piece[][] board() {
		return (Piece[][]) get(BattleThread.class, "tiles");
	}

	/**
	 * Plays a survival or tournament game with the keys to its result page: starts each turn,
	 * and places each piece on the first empty cell, facing up.
	 */
	static void playToResult() {
		// The game holds the screen until the menu takes it back.
		while (screen.menuScreen == null) {
			if (BattleThread.state == 0 || BattleThread.state == 5) {
				int before = BattleThread.state;
				anyKey(FIRE);
				// Only a turn start, state 0, leads to placing a piece; state 5 just needs the
				// key.
				if (before == 0) {
					Piece[][] board = board();
					// Cells are scanned row by row: cell 5 on a 4-wide board is row 1, column 1.
					for (int cell = 0; cell < board.length * board[0].length; cell++) {
						if (board[cell / board[0].length][cell % board[0].length] == null) {
							place(cell / board[0].length, cell % board[0].length, 1);
							break;
						}
					}
				}
			}
			pause(20);
		}
	}

	/**
	 * Lays out the board the game plays on, a string a row: '#' a wall, '.' an empty cell, and a
	 * digit a BORER facing up of the player with that index.
	 */
	static void stage(String[] rows) {
		Player[] players = players();
		Piece[][] board = board();
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				char c = rows[row].charAt(col);
				// A wall is kind 7 with no owner and durability -1. A digit indexes players, so
				// '1' gives players[1] a BORER (kind 1) facing up (1).
				board[row][col] = c == '.' ? null : c == '#' ? new Piece(7, 0, null, 0, -1)
						: BattleThread.newPiece(players[c - '0'], 1, 1);
			}
		}
	}

	/** The lines the game shows over the board, or null. */
	static String message() {
		String[] lines = (String[]) get(SpriteManager.getInstance(), "messageLines");
		return lines == null ? null : lines[0];
	}

	static void waitForMessage(final String text) {
		waitFor("message " + text, new Check() {
			public boolean ok() {
				return text.equals(message());
			}
		});
	}

	/** Presses right until the menu shows the item, then fire. */
	static void choose(final String item) {
		// At most ten right presses are made, so only the first ten items from the current one are
		// searched.
		for (int i = 0; i < 10 && !item.equals(item()); i++) {
			press(RIGHT);
		}
		if (!item.equals(item())) {
			throw new AssertionError("no menu item " + item + ", at " + item());
		}
		press(FIRE);
	}

	static void waitForItem(final String item) {
		waitFor("menu item " + item, new Check() {
			public boolean ok() {
				return item.equals(item());
			}
		});
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check check) {
		// Each wait gives up after 20 seconds and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
			// A Class argument reads a static field of that class; any other argument reads the
			// field on that object.
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
