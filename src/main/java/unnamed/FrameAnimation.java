package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames shown one after another on a board cell. Frame -1 is before the first frame.
 */
public final class FrameAnimation {

	public Image[] frames;

	public int row;

	public int column;

	private int frame;

	public FrameAnimation(int column, int row, Image[] frames, int frame) {
		this.column = column;
		this.row = row;
		this.frames = frames;
		this.frame = frame;
	}

	public final void advance() {
		this.frame++;
	}

	/**
	 * Finished on the last frame, not past it: with three frames, frame 2 is the last one shown.
	 */
	public final boolean isFinished() {
		return this.frame >= this.frames.length - 1;
	}

	/**
	 * A frame index of -1 has to be advanced at least once before drawing, since frames[-1]
	 * throws.
	 */
	public final void draw(Graphics g, int x, int y) {
		g.drawImage(this.frames[this.frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
