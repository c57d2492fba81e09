package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one light colour over whatever the caller filled behind it.
 */
public final class TextRenderer {

	/**
	 * One shared small font is used, so getLineHeight and getCharWidth measure the same font that
	 * drawText uses.
	 */
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// drawString takes no VCENTER, so the text is moved up by half its height instead.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		g.setFont(font);
		g.setColor(0xFFE8B0);
		g.drawString(text, x, y, anchor);
	}

	public static final int getLineHeight() {
		return font.getHeight();
	}

	public static final int getCharWidth() {
		return font.charWidth('W');
	}
}
