package unnamed;

import javax.microedition.lcdui.Image;

public final class Player {

	public String name;

	public int color;

	public int score = 0;

	public Piece[] queue;

	/**
	 * The board as this player found it before the last move, and the cell that move started
	 * from, so the move can be repeated.
	 */
	public Piece[][] board = null;

	public int row;

	public int col;

	/**
	 * The player's two cell tiles, chosen by checkerboard parity.
	 */
	public Image[] images;

	/**
	 * Score starts at 0, and board stays null until it is set from outside this class.
	 */
	public Player(Piece[] queue, Image[] images, String name) {
		this.queue = queue;
		this.images = images;
		this.name = name;
	}

	public final void addScore() {
		this.score++;
	}
}
