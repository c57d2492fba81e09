/*
 * Runs the menu, help, score and result screens, and starts games. The constructor links itself to
 * the GameScreen as menuScreen, loads the menu images and the settings from SaveData, and starts a
 * thread that shows a splash image for 2.5 s before the main menu. Every key from
 * GameScreen.keyPressed enters handleKey, which picks a handler by screenState and menuType.
 * Handlers call a show method that sets the items through showMenu and draws into the shared
 * buffer through render. startGame hands control to a new BattleThread, and showContinueMenu or
 * showResult bring control back here.
 */
package unnamed;

import game.CWMidlet;
import game.VservManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController implements Runnable {

	private BattleThread game = null;

	private boolean gamePaused = false;

	private static boolean soundOn = true;
	/**
	 * Selects what render draws: 0 is a menu with one selected item, 1 is text lines with an item
	 * below them, and 3 is the splash image.
	 */
	private int screenState; 
	private String[] menuItems;
	private String[] lines = null;
	private int selectedIndex = 0;
	/**
	 * Selects the key handler: 0 main, 1 continue, 2 help, 3 options, 4 player count, 5 board
	 * size, 6 result or high score, 7 difficulty.
	 */
	private int menuType;
	private CWMidlet midlet = null;

	private GameScreen canvas = null;

	
	private Thread thread = null;

	private SaveData saveData;
	private int page;
	/**
	 * The game mode later passed to startGame. The second main or continue item sets 1, the player
	 * count menu sets 2, and the first main item passes 3 directly.
	 */
	private int selectedMode;
	private int playerCount;
	private int stage;
  private long startTime = System.currentTimeMillis();
  /**
   * Stays true while the splash is shown; handleKey ignores every key until run clears it.
   */
  private boolean running = true;
  static Hashtable configHashTable;

  

	public MenuController(CWMidlet parent, GameScreen gameCanvas) {
		this.screenState = 3;

		this.canvas = gameCanvas;
		gameCanvas.menuScreen = this; 

		GameAssets.getInstance().loadMenuImages();

 
		try {
			saveData = new SaveData();
			// If SaveData cannot be built, the catch keeps the static default, so sound stays on.
			soundOn = saveData.soundOn; 
		} catch (Exception ex) {
		}

		if (soundOn) {
			GameAssets.getInstance(); 
		}

		this.thread = new Thread(this); 
		this.thread.start(); 
		this.midlet = parent;
	}

	
	public final void showHelpPage() {
		String[] menu = null;

		String[] menuLabels = GameAssets.menuLabels;
		String[] nextLabels = GameAssets.nextLabels;

		// page stays within 0..9 because handleHelpKey stops advancing at 9. Pages 0 to 8
		// offer the next labels, and page 9 (about) offers the menu labels.
		switch (page) {
		case 0:
			menu = nextLabels;
			lines = GameAssets.helpGameLines;
			break;
		case 1:
			menu = nextLabels;
			lines = GameAssets.heapHelpLines;
			break;
		case 2:
			menu = nextLabels;
			lines = GameAssets.borerHelpLines;
			break;
		case 3:
			menu = nextLabels;
			lines = GameAssets.cardanHelpLines;
			break;
		case 4:
			menu = nextLabels;
			lines = GameAssets.bucketHelpLines;
			break;
		case 5:
			menu = nextLabels;
			lines = GameAssets.leverHelpLines;
			break;
		case 6:
			menu = nextLabels;
			lines = GameAssets.springHelpLines;
			break;
		case 7:
			menu = nextLabels;
			lines = GameAssets.coulterHelpLines;
			break;
		case 8:
			menu = nextLabels;
			lines = GameAssets.helpControlLines;
			break;
		case 9:
			menu = menuLabels;
			lines = GameAssets.aboutLines;

		}

		showMenu(menu, 2);

		// showMenu sets screenState to 0 and renders. Setting state 1 afterwards and rendering
		// again draws the help lines under the chosen labels.
		this.screenState = 1; 
		render();
	}

	private void showSoundMenu() {
		String[] optionsLabels = GameAssets.optionsLabels;

		// The label is written into the shared GameAssets.optionsLabels array, so the changed text
		// stays there for later visits.
		if (soundOn) {
			optionsLabels[0] = "SOUND ON";
		} else {
			optionsLabels[0] = "SOUND OFF";
		}
		showMenu(optionsLabels, 3);
	}

	public final int getScreenHeight() {
		return 128;
	}

	public final int getScreenWidth() {
		return 128;
	}

	private void showHighScore() {
		String[] menu = GameAssets.menuLabels;
		// Nine lines are used: a title, a blank line, then a label, name and score line for each
		// of the two modes, with a blank line between the modes.
		lines = new String[9];

		lines[0] = "HIGH SCORE";
		lines[1] = " ";
		try {
			lines[2] = "TOURNAMENT: ";
			lines[3] = saveData.tournamentName + " ";
			lines[4] = saveData.tournamentKills + " ENEMIES DESTROYED";
			lines[5] = " ";
			lines[6] = "SURVIVAL: ";
			lines[7] = saveData.survivalName + " ";
			lines[8] = saveData.survivalMoves + " MOVES MADE.";
		} catch (Exception e) {
		}
		showMenu(menu, 6);

		screenState = 1; 
		render();
	}

	public final void showDifficultyMenu() {
		showMenu(GameAssets.difficultyLabels, 7);
	}

	public final void showMainMenu() {
		// A copy, so the level number is added once and the shared labels stay as they are.
		String[] result = new String[GameAssets.mainMenuLabels.length];
		System.arraycopy(GameAssets.mainMenuLabels, 0, result, 0, result.length);
		// For example, a saved level of 0 appends 1 to the first label, so the menu shows levels
		// counting from 1.
		result[0] = result[0] + String.valueOf(saveData.level + 1);
		showMenu(result, 0);
	}

	public final void showPlayerCountMenu() {
		showMenu(GameAssets.playerCountLabels, 4);
	}

	/**
	 * type 1 is a tournament scored by kills, 0 is survival scored by moves, and any other
	 * value is the final congratulation. A record is saved only when the new value exceeds the
	 * stored one.
	 */
	public final void showResult(int kills, int moves, String winner, int type) {
		this.gamePaused = false;
		String[] menu = GameAssets.menuLabels;
		try {
			lines = new String[4];
			lines[2] = winner;
			if (type == 1) {
				lines[0] = "TOURNAMENT OVER";
				lines[1] = " ";
				if (saveData.tournamentKills < kills) {
					lines[0] = "NEW RECORD!";
					saveData.setTournamentRecord(winner, kills);
					saveData.save();
				}
				lines[3] = "WARRIORS DESTROYED: " + kills;
			} else if (type == 0) {
				lines[0] = "SURVIVAL FINISHED";
				lines[1] = " ";
				if (saveData.survivalMoves < moves) {
					lines[0] = "NEW RECORD!";
					saveData.setSurvivalRecord(winner, moves);
					saveData.save();
				}
				lines[3] = "MOVES MADE: " + moves;
			} else {
				lines[0] = "CONGRATULATION!"; 
				lines[1] = "";
				lines[2] = lines[2] + ", YOU";
				lines[3] = "ARE REAL CLOCKWARRIOR!";
			}

			showMenu(menu, 6);
			this.screenState = 1;
			render();
		} catch (Exception ex) {
		}
		// Clears any key still held from the game and takes back key input from the canvas.
		this.canvas.resetKey();
		this.canvas.menuScreen = this;
	}

	public final void setPlayerName(String playerName) {
		try {
			this.saveData.playerName = playerName;
			this.saveData.save();
		} catch (Exception ex) {
		}
	}

	public final void setLevel(int level) {
		try {
			this.saveData.level = level;
			this.saveData.save();
		} catch (Exception ex) {
		}
	}

	public final String getPlayerName() {
		return this.saveData.playerName;
	}

	public final void showContinueMenu() {
		// gamePaused marks that a game can be resumed. The back actions then return here instead
		// of to the main menu.
		this.gamePaused = true;

		// A copy, so the level number is added once and the shared labels stay as they are.
		String[] result = new String[GameAssets.continueMenuLabels.length];
		System.arraycopy(GameAssets.continueMenuLabels, 0, result, 0, result.length);
		result[1] = result[1] + String.valueOf(saveData.level + 1);
		showMenu(result, 1);
		this.canvas.menuScreen = this;
	}

	private void showSizeMenu() {
		showMenu(new String[] { "4 X 4", "5 X 5", "6 X 6", "7 X 7", "8 X 8",
				"10 X 10", "BACK" }, 5);
	}

	/**
	 * Every menu opens with its first item selected and redraws at once.
	 */
	private void showMenu(String[] items, int type) {
		this.screenState = 0;
		this.menuItems = items;
		this.selectedIndex = 0;
		this.menuType = type;
		render();
	}

	/**
	 * Draws only into the offscreen buffer; canvas.repaint then asks paint to copy the buffer to
	 * the screen. A screenState without a case draws nothing new but still repaints.
	 */
	public final void render() {
		Graphics g = GameScreen.getBufferGraphics();
		switch (this.screenState) {
		case 0:
  		     drawMenu(g);
		     break;
		case 1:
		     drawLines(g);
		     break;
		case 3:
	         Image menuTitle = GameAssets.getInstance().getMenuImage(0);
		     g.drawImage(menuTitle, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		this.canvas.repaint();
	}

	public final void handleKey(int key) {
		if (this.running) {
			return;
		}

		// After the handler runs, the screen is redrawn unless canvas.menuScreen has been cleared,
		// which lets another owner of the canvas keep its picture.
		switch (this.screenState) {
		case 0:
			handleMainKey(key);
			break;
		case 1:
			handleSecondaryKey(key);
		}
		if (this.canvas.menuScreen != null) {
			render();
		}
	}

	private void drawMenu(Graphics g) {
		g.setColor(0x511F02);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

		g.drawImage(GameAssets.getInstance().getMenuImage(1),
				getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
   
		g.setColor(0x000000);
		
		// Only the selected item is shown, wrapped in angle brackets, 20 px above the bottom of
		// the view.
		TextRenderer.drawText(g, "<" + this.menuItems[this.selectedIndex] + ">", getScreenWidth() / 2, getScreenHeight() - 20, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawLines(Graphics g) {
		g.setColor(0x511F02);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(0x000000);
		
		int lineHeight = TextRenderer.getLineHeight(); 

	    
	    BattleThread.drawDialog(g, this.lines, false);
		 
		String item = this.menuItems[this.selectedIndex]; 
		
		// A single-item list, such as the menu labels on a result page, is drawn without brackets
		// because there is nothing to scroll to.
		if (this.menuItems.length > 1) {
			item = "<" + item + ">";
		}
		
		TextRenderer.drawText(g, item, getScreenWidth() / 2, getScreenHeight() - lineHeight, Graphics.HCENTER | Graphics.VCENTER);
		
		// Help pages 1 to 7 also draw a sample piece, using newPiece kind page-1 (0..6).
		if ((this.menuType == 2) && (this.page > 0)
				&& (this.page < 8)) {
			Piece sprite = BattleThread.newPiece(null, this.page - 1, 1);
			g.drawImage(GameAssets.getInstance().getFieldImage(0), 20, 25, Graphics.HCENTER | Graphics.VCENTER);
			sprite.drawAt(g, 20, 25);
		}
	}

	/**
	 * Screens in state 0 route their keys here; help and result screens in state 1 use
	 * handleSecondaryKey instead.
	 */
	private void handleMainKey(int keyCode) {
		switch (this.menuType) {
		case 0:
			handleMainMenuKey(keyCode);
			break;
		case 1:
			handleContinueMenuKey(keyCode);
			break;
		case 3:
			handleOptionsKey(keyCode);
			break;
		case 4:
			handlePlayerCountKey(keyCode);
			break;
		case 5:
			handleSizeKey(keyCode);
			break;
		case 7:
			handleDifficultyKey(keyCode);
		}
	}

	private void handleSecondaryKey(int keyCode) {
		switch (this.menuType) {
		case 2:
			handleHelpKey(keyCode);
			break;
		case 6:
			handleResultKey(keyCode);
		}
	}

	/**
	 * Left and right move the selection, and fire on items 0 to 2 toggles sound, reloads stored
	 * data, or goes back.
	 */
	private void handleOptionsKey(int keyCode) {
		if (moveSelection(keyCode))
			return;

		switch (keyCode) {
		case 4:
			switch (this.selectedIndex) {
			case 0:
				// The new setting is saved at once. showSoundMenu then rebuilds the menu, which
				// resets the selection to the sound item.
				soundOn = !soundOn;
				try {
					saveData.soundOn = soundOn;
					saveData.save();
				} catch (Exception ex) {
				}
				showSoundMenu();
				GameAssets.getInstance(); 
				break;
			case 1:
				try {
					saveData.resetFromStore();
				} catch (Exception ex) {
				}
				break;
			case 2:
				if (!this.gamePaused) {
					showMainMenu();
				} else {
					showContinueMenu(); 
				}
				break;
			}
			break;
		}
	}

	private void handleDifficultyKey(int keyCode) {
		if (moveSelection(keyCode))
			return;

		if (keyCode == 4) {
			// Index 3 is back. Any other choice is stored in stage and later passed to
			// startGame.
			if (selectedIndex == 3) {
				if (!this.gamePaused) {
					showMainMenu();
				} else {
					this.showContinueMenu();
				}
				return;
			}
			this.stage = selectedIndex;
			showSizeMenu();
		}
	}

	/**
	 * Board size: index 5 adds 5 to give 10, and every other index adds 4, so index 0 gives 4 and
	 * index 4 gives 8, matching the labels. Index 6 goes back, to the player count menu for mode 2
	 * and otherwise to the difficulty menu.
	 */
	private void handleSizeKey(int keyCode) {
		if (moveSelection(keyCode))
			return;

		if (keyCode == 4) {
			if (this.selectedIndex == 6) {
				if (this.selectedMode == 2) {
					showPlayerCountMenu();
				} else {
					showDifficultyMenu();
				}
				return;
			}
			int mySize = 4;
			if (this.selectedIndex == 5)
				mySize = 5;
			// Rows and columns get the same value, so every board is square.
			GameAssets.cellHeight = this.selectedIndex + mySize;
			GameAssets.cellWidth = this.selectedIndex + mySize;
			startGame(this.selectedMode, this.playerCount, this.stage);
		}
	}

	private void handlePlayerCountKey(int keyCode) {
		if (moveSelection(keyCode))
			return;

		// For example, index 0 gives two players and index 2 gives four; index 3 is back.
		if (keyCode == 4) {
			if (this.selectedIndex == 3) {
				if (!this.gamePaused)
					showMainMenu();
				else {
					this.showContinueMenu();
				}

				return;
			}
			this.selectedMode = 2;
			// playerCount is index+2, and the stage is fixed at 7.
			this.playerCount = (this.selectedIndex + 2);
			this.stage = 7;
			showSizeMenu();
		}
	}

	/**
	 * Matches the main menu moved down by one, with index 0 resuming the paused game in this.game
	 * instead of building a new one.
	 */
	private void handleContinueMenuKey(int keyCode) {
		if (moveSelection(keyCode))
			return;
		if (keyCode == 4) {
			switch (this.selectedIndex) {
			case 0:
				// Sound may have been toggled in the options while the game was paused, so the
				// current setting is copied in before resuming.
				this.game.effectsEnabled = soundOn;
				GameAssets.getInstance().releaseMenuImages();
				this.game.resumeGame();
				break;
			case 1:
				startGame(3, 4, this.saveData.level);
				break;
			case 2:
				this.selectedMode = 1;
				this.playerCount = 2;
				showDifficultyMenu();
				break;
			case 3:
				showPlayerCountMenu();
				break;
			case 4:
				this.page = 0;
				showHelpPage();
				break;
			case 5:
				showHighScore();
				break;
			case 6:
				showSoundMenu();
				break;
			case 7:
				try {
					// Exiting closes the save store, calls destroyApp, and then asks a
					// VservManager with a fresh config to show its end screen.
					saveData.close();
				} catch (Exception ex) {
				}
				this.midlet.destroyApp(true);
				configHashTable = new Hashtable();
			    configHashTable.put("showAt", "both");
			    configHashTable.put("appId", "YOUR_APP_ID");
			    configHashTable.put("viewMandatory", "true");
				new VservManager(this.midlet, configHashTable).showAtEnd();
			}
		}
	}

	/**
	 * Any key leaves a result or high score page.
	 */
	private void handleResultKey(int keyCode) {
		if (!this.gamePaused) {
			showMainMenu();
		} else {
			showContinueMenu();
		}
	}

	/**
	 * Key 2 steps back a page, stopping at 0, and any other key steps forward. For example, from
	 * page 8 any key except 2 opens page 9. On page 9 any key leaves help.
	 */
	private void handleHelpKey(int keyCode) {
		if ((this.menuType == 2) && (this.page < 9)) {
			if (keyCode == 2) {
				if (this.page > 0)
					this.page -= 1;
			} else {
				this.page += 1;
			}

			showHelpPage();
			return;
		}

		if (!this.gamePaused) {
			showMainMenu();
		} else
			showContinueMenu();
	}

	private void handleMainMenuKey(int keyCode) {
		if (moveSelection(keyCode)) { 
			return;
		}
		switch (keyCode) {
		case 4:
			switch (this.selectedIndex) {
			case 0:
				startGame(3, 4, this.saveData.level);
				break;
			case 1:
				this.selectedMode = 1;
				this.playerCount = 2;
				showDifficultyMenu();
				break;
			case 2:
				showPlayerCountMenu();
				break;
			case 3:
				this.page = 0;
				showHelpPage();
				break;
			case 4:
				showHighScore();
				break;
			case 5:
				showSoundMenu();
				break;
			case 6:
				try {
					saveData.close();
				} catch (Exception ex) {
				}
				this.midlet.destroyApp(true);
				configHashTable = new Hashtable();
			    configHashTable.put("showAt", "both");
			    configHashTable.put("appId", "YOUR_APP_ID");
			    configHashTable.put("viewMandatory", "true");
				new VservManager(this.midlet, configHashTable).showAtEnd();
			}
		}
	}

	/**
	 * Left wraps and right wraps through the items. With 7 items, key 2 at index 0 gives 6, and
	 * key 0 at index 6 gives 0. It returns true when the key was used, so callers skip their fire
	 * handling.
	 */
	private boolean moveSelection(int keyCode) {
		switch (keyCode) {
		case 2:
			if (this.selectedIndex == 0)
				this.selectedIndex = (this.menuItems.length - 1);
			else {
				this.selectedIndex -= 1;
			}
			return true;
		case 0:
			this.selectedIndex = ((this.selectedIndex + 1) % this.menuItems.length);
			return true;
		}
		return false;
	}

	/**
	 * Order matters here. The game is registered with the midlet so pauseApp can reach it, effects
	 * left from an earlier game are cleared, and menu images are freed with a gc before resumeGame
	 * starts play.
	 */
	private void startGame(int mode, int playerCount, int stage) {
		this.game = new BattleThread(this.midlet, this, this.canvas);
		this.midlet.setGame(this.game);
		this.gamePaused = false;
		SpriteManager.getInstance().clear();
		this.game.setConfig(mode, playerCount, stage);
		this.game.effectsEnabled = MenuController.soundOn;
		GameAssets.getInstance().releaseMenuImages(); 
		System.gc();
		GameAssets.getInstance();
		this.game.resumeGame();

	}

	/**
	 * Draws the splash and then busy-waits. running is cleared before showMainMenu, so keys are
	 * accepted from the moment the menu appears.
	 */
	public final void run() {
		render();
		startTime = System.currentTimeMillis();
		// Keep the splash screen for 2.5 seconds, then open the main menu
		while (this.running)
			if (System.currentTimeMillis() - startTime > 2500) {
      this.running = false;
			showMainMenu();
		}
	}
}
