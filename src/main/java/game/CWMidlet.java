/*
 * Serves as the MIDlet entry point. The first startApp builds a config table and asks a
 * VservManager to show its start screen. Later startApp calls only switch the display to the game
 * canvas. The MIDlet holds the canvas, the menu controller and the current BattleThread, which
 * pauseApp pauses.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleThread;
import unnamed.GameScreen;
import unnamed.MenuController;

public class CWMidlet extends MIDlet {

	private BattleThread gameEngine;

	private MenuController menuController;

	private GameScreen gameCanvas;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	
	/**
	 * Shows the canvas only after constructorMainApp has built the menu controller; before that
	 * the call does nothing.
	 */
	public void startMainApp() {

		if (this.menuController != null) {
			Display.getDisplay(this).setCurrent(this.gameCanvas);
		}
	}
	// Accessors
	public void setGame(BattleThread game) {
		this.gameEngine = game;
	}
	
	public void pauseApp() {
		if (this.gameEngine != null) {
			this.gameEngine.pauseGame();
		}
	}
	public void destroyApp(boolean unconditional) {
		
	}

	public void constructorMainApp() {
		this.gameEngine = null;
		this.menuController = null;
		this.gameCanvas = null;

		this.gameCanvas = new GameScreen(this);
		// Building the MenuController also starts its splash thread and links it to the canvas as
		// menuScreen.
		this.menuController = new MenuController(this, this.gameCanvas);
	}
	
	
	  protected void startApp()
	  {
	    // Later starts, such as a return after pauseApp, skip the config setup and only show the
	    // canvas.
	    if (isStartInstanceRunning)
	    {
	      startMainApp();
	      return;
	    }
	    isStartInstanceRunning = true;
	    configHashTable = new Hashtable();
	    configHashTable.put("showAt", "both");
	    configHashTable.put("appId", "YOUR_APP_ID");
	    configHashTable.put("viewMandatory", "true");
	    new VservManager(this, configHashTable).showAtStart();
	  }
}
