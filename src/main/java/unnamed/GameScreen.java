package unnamed;

import game.CWMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

	public int pendingKey = -1;

	
	/**
	 * All drawing goes to this fixed 128x128 offscreen image. paint copies it centred onto the
	 * screen.
	 */
	private static Image buffer = Image.createImage(128, 128);
	
	public MenuController menuScreen = null;

	public GameScreen(CWMidlet midlet) {
	}

	/**
	 * These overrides report the buffer size. The real screen size comes from super.
	 */
	public final int getHeight() {
		return 128;
	}

	public final int getWidth() {
		return 128;
	}

	public final void fillBackground(Graphics g) {
		g.setColor(0x511F02);
		// The fill is wider and taller than the device screen so no old pixels stay visible around
		// the centred view.
		g.fillRect(0, 0, super.getWidth() + 50, 480);
	}

	public static final Graphics getBufferGraphics() {
		return buffer.getGraphics();
	}

	private void centerViewport(Graphics g) {
		int screenWidth = super.getWidth();
		int screenHeight = super.getHeight();
		int viewHeight = getHeight();
		int viewWidth = getWidth();

		int left2 = screenWidth / 2 - viewWidth / 2;
		int top2 = screenHeight / 2 - viewHeight / 2;
		// On a 176x208 screen the offsets are 88-64=24 and 104-64=40. The view is pinned to 0 only
		// when the screen is over 4 px smaller than the view.
		if (screenWidth + 4 < viewWidth) {
			left2 = 0;
		}
		if (screenHeight + 4 < viewHeight) {
			top2 = 0;
		}
		g.setClip(left2, top2, viewWidth, viewHeight);
		g.translate(left2, top2);
	}

	public final void paint(Graphics g) {
		try {
		    if (buffer == null) return;		 
		    
		    fillBackground(g);
			centerViewport(g);
            
			g.drawImage(buffer, 0, 0, 20);
		} catch (Exception e) {

		}
	}

	public final void resetKey() {
		this.pendingKey = -1;
	}

	public final void keyPressed(int keyCode) {
		boolean arrowsHandled = true;
		// MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to internal keys 1, 2, 0, 3 and 4.
		switch (getGameAction(keyCode)) {
		case 1:
			this.pendingKey = 1;
			arrowsHandled = false;
			break;
		case 2:
			this.pendingKey = 2;
			arrowsHandled = false;
			break;
		case 5:
			this.pendingKey = 0;
			arrowsHandled = false;
			break;
		case 6:
			this.pendingKey = 3;
			arrowsHandled = false;
			break;
		case 8:
			this.pendingKey = 4;
			arrowsHandled = false;
		}

		// No game action matched: map the numeric keypad instead
		if (arrowsHandled) {
			// Key codes are ASCII keypad characters. '2', '4', '6', '8' and '5' mirror the arrows
			// and fire, '1'/'7' give 6, '3'/'9' give 5, '0'/'#' give 7, and '*' gives 8.
			switch (keyCode) {
			case 50:
				this.pendingKey = 1;
				break;
			case 52:
				this.pendingKey = 2;
				break;
			case 54:
				this.pendingKey = 0;
				break;
			case 56:
				this.pendingKey = 3;
				break;
			case 53:
				this.pendingKey = 4;
				break;

			case 49:
			case 55:
				this.pendingKey = 6;
				break;
			case 57:
			case 51:
				this.pendingKey = 5;
				break;
			case 48:
			case 35:
				this.pendingKey = 7;
				break;
			case 42:
				this.pendingKey = 8;
			}

		}

		// An unmapped key passes on the current pendingKey, which is -1 after a release.
		if (this.menuScreen != null)
			this.menuScreen.handleKey(this.pendingKey);
	}

	public final void keyReleased(int keyCode) {
		this.pendingKey = -1;
	}
}
