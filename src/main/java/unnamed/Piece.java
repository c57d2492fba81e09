package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A piece on the board. Kinds 0 to 6 are the warriors HEAP, BORER, CARDAN, BUCKET, LEVER, SPRING
 * and COULTER, 7 is a wall and 8 a pit.
 */
public final class Piece {

	/**
	 * Column and row steps, indexed by the internal keys: 0 right, 1 up, 2 left, 3 down.
	 */
	public static final int[] DIR_X = { 1, 0, -1, 0 };
	public static final int[] DIR_Y = { 0, -1, 0, 1 };

	public int kind;
	public int facing;
	public Player owner;
	public int power;
	/** A hit takes the attacker's power off it. */
	public int durability;
	/** 3 while the piece is highlighted. */
	public int phase = 0;
	/** Idle animation: 0 steps it every 300 ms, 2 rests. */
	public int state = 0;
	public long lastChange = System.currentTimeMillis();
	/** The owner's two cell tiles. */
	public FrameAnimation animation = null;

	private boolean moved = false;
	private int eyeFrame = EYES_OPEN;
	/**
	 * eyeFrame counts up from -1 through 0 to 1: resetFrame sends open eyes back to -1, and
	 * advance ends the idle animation when the eyes reach 1 again.
	 */
	private static final int EYES_OPEN = 1;

	public Piece(int kind, int facing, Player owner, int power, int durability) {
		this.kind = kind;
		this.facing = facing;
		this.owner = owner;
		this.power = power;
		this.durability = durability;
		// A piece with no owner, such as a wall or pit, gets no tile animation.
		if (owner != null) {
			this.animation = new FrameAnimation(0, 0, owner.images, 0);
		}
	}

	public final int colStep() {
		return DIR_X[this.facing];
	}

	public final int rowStep() {
		return DIR_Y[this.facing];
	}

	/**
	 * Adding 3 instead of subtracting 1 keeps the facing from going negative. With the keys above
	 * this is a clockwise turn: up (1) becomes right (0), and right (0) becomes down (3).
	 */
	public final void rotateRight() {
		this.facing = (this.facing + 3) % 4;
	}

	public final void rotateLeft() {
		this.facing = (this.facing + 1) % 4;
	}

	/**
	 * Ends this piece's turn in the move chain until resetMove.
	 */
	public final void finishMove() {
		this.moved = true;
	}

	public final boolean canMove() {
		return !this.moved;
	}

	public final void resetMove() {
		this.moved = false;
		this.phase = 0;
	}

	public final void highlight() {
		this.phase = 3;
	}

	/**
	 * Durability is reduced even when the piece survives, and exactly zero counts as yielding.
	 * With durability 2 and power 1 it is left at 1 and this returns false.
	 */
	public final boolean yieldsTo(int power) {
		this.durability -= power;
		return this.durability <= 0;
	}

	public final void resetFrame() {
		if (this.eyeFrame == EYES_OPEN) {
			this.eyeFrame = -1;
		}
	}

	public final void advance() {
		this.eyeFrame++;
		this.lastChange = System.currentTimeMillis();
		if (this.eyeFrame == EYES_OPEN) {
			this.state = 2;
		}
	}

	public final void draw(Graphics g, int row, int col) {
		// The tile index follows checkerboard parity: cell (1,2) takes tile 1, and cell (1,1)
		// takes tile 0.
		drawAt(g, BattleThread.colToPixelX(col), BattleThread.rowToPixelY(row), (row % 2 + col % 2) % 2);
	}

	public final void drawAt(Graphics g, int x, int y) {
		drawAt(g, x, y, 0);
	}

	public final void drawCell(Graphics g, int row, int col) {
		BattleThread.drawCellContent(g, row, col, this);
	}

	public final void drawInfo(Graphics g, int x, int y) {
		drawFigure(g, x, y);
	}

	private void drawAt(Graphics g, int x, int y, int tile) {
		if (this.owner != null) {
			g.drawImage(this.owner.images[tile], x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		drawFigure(g, x, y);
		if (this.phase == 3) {
			g.setColor(0xFFFFFF);
			// The highlight is a 17 by 17 square around the centre, from x - 9 to x + 8.
			g.drawRect(x - 9, y - 9, 17, 17);
		}
	}

	/**
	 * The warrior's image for its facing, with its eyes on the side it faces; a wall has one
	 * image, and a pit is drawn with the pit field tile.
	 */
	private void drawFigure(Graphics g, int x, int y) {
		GameAssets assets = GameAssets.getInstance();
		int[] offset = assets.getSpriteOffsets(this.kind);
		if (offset == null) {
			g.drawImage(this.kind == 8 ? assets.getFieldImage(2) : assets.getWarriorFrames(this.kind)[0], x, y,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		g.drawImage(assets.getWarriorFrames(this.kind)[this.facing], x + offset[0], y + offset[1], Graphics.HCENTER | Graphics.VCENTER);
		// The eyes are drawn 4 pixels from the centre toward the facing. Facing up puts them at y
		// - 4.
		g.drawImage(assets.getEyeImages()[this.eyeFrame], x + colStep() * 4, y + rowStep() * 4, Graphics.HCENTER | Graphics.VCENTER);
	}
}
