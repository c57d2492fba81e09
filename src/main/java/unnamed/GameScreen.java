/*
 * Serves as the canvas for both the menus and the game. All drawing goes into one static 128 x 128
 * image through getBufferGraphics, and paint copies that image centered on the real screen. Key
 * presses become small direction and action codes in pendingKey, which are passed to the menu
 * controller whenever one is attached.
 */
package unnamed;

import game.CWMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

	/**
	 * Key codes are 0 right, 1 up, 2 left, 3 down and 4 fire, then 5 to 8 for the extra keypad
	 * keys; -1 means no key.
	 */
	public int pendingKey = -1;

	
	private static Image buffer = Image.createImage(128, 128);
	
	public MenuController menuScreen = null;

	public GameScreen(CWMidlet midlet) {
	}

	/**
	 * Reports the fixed view size rather than the screen size, so code that needs the real screen
	 * size calls super.getHeight or super.getWidth.
	 */
	public final int getHeight() {
		return 128;
	}

	public final int getWidth() {
		return 128;
	}

	public final void fillBackground(Graphics g) {
		g.setColor(0x511F02);
		// Fills an area 50 px wider than the real screen and 480 px high, so the space around the
		// centered view takes the background color.
		g.fillRect(0, 0, super.getWidth() + 50, 480);
	}

	public static final Graphics getBufferGraphics() {
		return buffer.getGraphics();
	}

	/**
	 * Centers the 128 x 128 view on the screen. For example, a 176 x 208 screen gives left 24 and
	 * top 40. If the screen is more than 4 px smaller than the view in one direction, that edge is
	 * pinned at 0 instead of going negative.
	 */
	private void centerViewport(Graphics g) {
		int screenWidth = super.getWidth();
		int screenHeight = super.getHeight();
		int viewHeight = getHeight();
		int viewWidth = getWidth();

		int left = screenWidth / 2 - viewWidth / 2;
		int top = screenHeight / 2 - viewHeight / 2;
		if (screenWidth + 4 < viewWidth) {
			left = 0;
		}
		if (screenHeight + 4 < viewHeight) {
			top = 0;
		}
		g.setClip(left, top, viewWidth, viewHeight);
		g.translate(left, top);
	}

	public final void paint(Graphics g) {
		try {
		    // Exceptions thrown while painting are swallowed, so a failed frame is simply skipped.
		    if (buffer == null) return;		 
		    
		    fillBackground(g);
			centerViewport(g);
            
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {

		}
	}

	public final void resetKey() {
		this.pendingKey = -1;
	}

	public final void keyPressed(int keyCode) {
		boolean noGameAction = true;
		switch (getGameAction(keyCode)) {
		case UP:
			this.pendingKey = 1;
			noGameAction = false;
			break;
		case LEFT:
			this.pendingKey = 2;
			noGameAction = false;
			break;
		case RIGHT:
			this.pendingKey = 0;
			noGameAction = false;
			break;
		case DOWN:
			this.pendingKey = 3;
			noGameAction = false;
			break;
		case FIRE:
			this.pendingKey = 4;
			noGameAction = false;
		}

		// No game action matched: map the numeric keypad instead
		if (noGameAction) {
			// This runs only when no game action matched. A key that matches neither switch keeps
			// the earlier pendingKey value, which is -1 after a release, and that value is still
			// forwarded.
			switch (keyCode) {
			case KEY_NUM2:
				this.pendingKey = 1;
				break;
			case KEY_NUM4:
				this.pendingKey = 2;
				break;
			case KEY_NUM6:
				this.pendingKey = 0;
				break;
			case KEY_NUM8:
				this.pendingKey = 3;
				break;
			case KEY_NUM5:
				this.pendingKey = 4;
				break;

			case KEY_NUM1:
			case KEY_NUM7:
				this.pendingKey = 6;
				break;
			case KEY_NUM9:
			case KEY_NUM3:
				this.pendingKey = 5;
				break;
			case KEY_NUM0:
			case KEY_POUND:
				this.pendingKey = 7;
				break;
			case KEY_STAR:
				this.pendingKey = 8;
			}

		}

		if (this.menuScreen != null)
			this.menuScreen.handleKey(this.pendingKey);
	}

	public final void keyReleased(int keyCode) {
		this.pendingKey = -1;
	}
}
