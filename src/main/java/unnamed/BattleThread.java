/*
 * Runs one battle on its own thread. run shows a loading screen, lets setupLevel build the players
 * and starting pieces for the mode chosen in setConfig, and then loops forever. Each pass calls
 * update, which turns the canvas's pendingKey into changes of the static state field, then renders
 * a sprite frame and advances the mode's step machine. The step machines act only when state is 4
 * or 3, so they and update hand control back and forth through state. Moves are played by
 * playMoveChain, whose per-kind handlers share curRow/curCol, and which draw overlays instead of
 * moving pieces while previewing is set.
 */
package unnamed;

import game.CWMidlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleThread extends Thread {
	/**
	 * Cursor position in board pixels, not screen pixels; setCursorCell puts it on a cell centre,
	 * pixelToCol and pixelToRow turn it back into a cell, and worldToScreenX/Y scroll the view so
	 * it stays centred.
	 */
	public static int cursorX;
	public static int cursorY;

	/**
	 * Board size in pixels, set by initBoard as cell count times tile size; moveCursor uses it as
	 * the cursor bound and worldToScreenX/Y use it as the scroll limit.
	 */
	private static int boardWidthPx;
	private static int boardHeightPx;

	private static int tileWidth = 18;
	private static int tileHeight = 18;

	/**
	 * Screen rectangle the board is clipped to; the constructor resets it to the full canvas width
	 * and the height minus 32, leaving the 16-pixel strips that drawHud paints at the top and
	 * bottom.
	 */
	private static int viewWidth = 128;
	private static int viewHeight = 96;

	private static int viewX = 0;
	private static int viewY = 16;

	/**
	 * Board indexed [row][col], with null for an empty cell; kinds 0 to 6 have move handlers in
	 * movePieceAt, while kinds 7 and 8 never move and are left out by countPieces.
	 */
	private static Piece[][] tiles;
	private Player[] players;

	/**
	 * Player whose queue, name and colour drawHud shows and whom takeCell credits with score.
	 */
	private static Player currentPlayer;
	public static Piece selectedPiece;

	public static int turnCount;

	private static String message = null;
	private static GameScreen canvas = null;
	/**
	 * Selects the step machine run calls: 1 for stepSurvival, 2 for stepTournament, any other
	 * value for stepPlan; finishLevel maps it to the result type.
	 */
	private int mode = 2;
	private int playerCount;
	private int stage;

	public boolean effectsEnabled = true;
	private MenuController listener = null;
	private CWMidlet midlet = null;
	/**
	 * Cleared by pauseGame and finishLevel and set by resumeGame; while it is false, run's outer
	 * loop only yields.
	 */
	private boolean running = true;
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Current step of the matching state machine; each step method switches on its counter and
	 * sets the next value before returning.
	 */
	private static int survivalStep;
	/**
	 * Number of enemy pieces placed per enemy turn in stepSurvival; starts at 1 and grows by one
	 * on every tenth turn.
	 */
	private int spawnCount;
	private int planStep;
	private static int tournamentStep;
	/**
	 * True while repeatMoves replays other players' moves, so takeCell removes pieces without
	 * adding score.
	 */
	private static boolean repeating = false;
	/**
	 * Index of currentPlayer in players during a tournament; it must be kept in range whenever a
	 * player is removed.
	 */
	private static int activeIndex;
	/**
	 * Shared result cell of slideTo, jumpToFreeCell and selectCell; playMoveChain reads it to pick
	 * the next piece in the chain.
	 */
	private int curRow;
	private int curCol;
	/**
	 * Set only inside showPlacement; while it is true the move handlers take their drawing
	 * branches instead of writing pieces to the board or waiting for animations.
	 */
	private boolean previewing;
	/**
	 * Turned off by pushPiece around the slide of the pushed piece so that slide draws no
	 * highlights.
	 */
	private boolean drawEnabled = true;
	/**
	 * Turn-input state: update reacts to 0 (any key starts placing), 1 (cursor and rotation), 2
	 * (placement preview) and 5 (any key continues); setting 3 on commit or continue, or 4, lets
	 * the step methods run.
	 */
	public static int state = 4;
	/**
	 * One saved clip slot, so every setBoardClip must be followed by restoreClip before
	 * setBoardClip is called again.
	 */
	private static int savedClipHeight;
	private static int savedClipWidth;
	private static int savedClipX;
	private static int savedClipY;

	public BattleThread(CWMidlet midlet, MenuController listener,
			GameScreen canvas) {
		this.listener = listener;
		this.midlet = midlet;
		// The canvas and the other statics are reset here because static values survive from any
		// earlier battle.
		BattleThread.canvas = canvas;
		BattleThread.selectedPiece = null;
		this.running = true;
		repeating = false;
		BattleThread.state = 4;
		viewX = 0;
		viewY = 16;
		viewWidth = canvas.getWidth();
		// Board height is the canvas height minus the two 16-pixel HUD strips.
		viewHeight = canvas.getHeight() - 32;
		initBoard();
	}

	/**
	 * Allocates an empty board of GameAssets cell dimensions and puts the cursor on the centre of
	 * cell (0,0): 0 * 18 + 18 / 2 = 9. stepPlan calls it again for each stage, which drops the
	 * previous board.
	 */
	private void initBoard() {
		boardWidthPx = GameAssets.cellWidth * tileWidth;
		boardHeightPx = GameAssets.cellHeight * tileHeight;
		BattleThread.cursorX = 9;
		BattleThread.cursorY = 9;
		tiles = new Piece[GameAssets.cellHeight][];
		for (int i = 0; i < GameAssets.cellHeight; i++) {
			tiles[i] = new Piece[GameAssets.cellWidth];
		}
	}

	/**
	 * Thread body; setConfig must have been called before start, since setupLevel reads mode and
	 * playerCount.
	 */
	public final void run() {
		Graphics copy = GameScreen.getBufferGraphics();
		canvas.fillBackground(copy);
		copy.setColor(0x511F02);
		TextRenderer.drawText(copy, "LOADING...", canvas.getWidth() / 2, canvas
				.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		repaintCanvas();
		setupLevel(this.playerCount);
		Thread.yield();
		drawBoard(tiles);
		repaintCanvas();
		// The outer loop never ends; pauseGame and finishLevel only clear running, and resumeGame
		// sets it again.
		while (true) {
			Thread.yield();
			while (this.running) {
				try {
					Thread.yield();
					// Input is handled before the step methods so that a key which commits a
					// placement (state 3) is seen in the same pass.
					update();
					// Checked again because update can call pauseGame, which clears running.
					if (this.running) {
						SpriteManager.getInstance().renderFrame();
						if (this.mode == 1) {
							stepSurvival();
						} else if (this.mode == 2) {
							stepTournament();
						} else {
							stepPlan();
						}
						if (!canvas.isShown()) {
							// Pauses the MIDlet when the canvas is no longer on screen.
							midlet.pauseApp();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * numPlayers is the player count from setConfig. Mode 3 places no pieces here; stepPlan loads
	 * them.
	 */
	private void setupLevel(int numPlayers) {
		turnCount = 1;
		switch (this.mode) {
			case 1:
				survivalStep = 1;
				spawnCount = 1;
				players = createPlayers(2);
				// In mode 1, player 0 gets a face-up queue of three and three pieces on the board,
				// and the enemy gets seven pieces at random empty cells.
				players[0].queue = createPieces(players[0], 3);
				faceUp(players[0].queue);
				placePieces(tiles, createPieces(players[0], 3));
				placePieces(tiles, createPieces(players[1], 7));
				break;
			case 2:
				tournamentStep = 1;
				activeIndex = 0;
				players = createPlayers(numPlayers);
				for (int i = 0; i < numPlayers; i++) {
					players[i].queue = createPieces(players[i], 3);
					faceUp(players[i].queue);
					placePieces(tiles, createPieces(players[i], 3));
				}
				break;
			case 3:
				planStep = 1;
				BattleThread.state = 4;
				players = createPlayers(4);
				break;
		}
		currentPlayer = players[0];
		// SpriteManager draws from the same array, so it must be given tiles again whenever tiles
		// is replaced.
		SpriteManager.getInstance().grid = tiles;
	}

	/**
	 * Plan mode: load a stage, then let the single player place queued pieces until every counted
	 * piece of players[1] is gone or the queue runs out.
	 */
	private void stepPlan() {
		if ((4 != BattleThread.state) && (3 != BattleThread.state)) {
			return;
		}
		switch (planStep) {
			case 1: {
				// The level array holds, at [0], the number of ints in the piece records; each
				// record is five ints (row, col, kind, direction, owner index), and then follow
				// the queue length and one kind per queued piece. With level[0] = 10 there are two
				// records at offsets 0 and 5, the loop ends at offset 10, and the queue length is
				// read from level[11].
				int[] level = GameAssets.getInstance().loadLevel(this.stage);
				initBoard();
				int pieceCount = level[0];
				int offset;
				for (offset = 0; offset < pieceCount; offset += 5) {
					tiles[level[1 + offset]][level[2 + offset]] = newPiece(
							players[level[5 + offset]],
							level[3 + offset], level[4 + offset]);
				}
				int queueLen = level[offset + 1];
				int i = 0;
				Piece[] queue = new Piece[queueLen];
				while (queueLen > 0) {
					queue[i] = newPiece(currentPlayer,
							level[i + offset + 2], 1);
					queueLen--;
					i++;
				}
				currentPlayer.queue = queue;
				message = "PRESS THE BUTTON";
				SpriteManager.getInstance().grid = tiles;
				SpriteManager.getInstance().showMessage(
						GameAssets.getInstance().getStoryText(this.stage));
				redrawBoard();
				repaintCanvas();
				planStep = 2;
				// Waits for a key; update moves state 5 to 3, which lets step 2 run.
				BattleThread.state = 5;
				canvas.resetKey();
				break;
			}
			case 2: {
				message = "MAKE A MOVE";
				SpriteManager.getInstance().showMessage(null);
				planStep = 3;
				break;
			}
			case 3: {
				int len;
				// The mission fails when no queued piece is left while players[1] still has
				// counted pieces.
				if (((len = currentPlayer.queue.length) == 0)
						&& (countPieces(tiles, players[1]) != 0)) {
					planStep = 5;
					SpriteManager.getInstance().showMessageLine(
							"MISSION FAILED!");
					message = "PRESS THE BUTTON";
					redrawBoard();
					canvas.resetKey();
					BattleThread.state = 5;
					break;
				}
				// Pops the head of the queue into selectedPiece by copying the rest into a new,
				// shorter array.
				Piece[] oldQueue = currentPlayer.queue;
				selectedPiece = oldQueue[0];
				Piece[] newQueue = new Piece[len - 1];
				for (int i = 0; i < len - 1; i++) {
					newQueue[i] = oldQueue[i + 1];
				}
				currentPlayer.queue = newQueue;
				SpriteManager.getInstance().startTimedSprite(
						pixelToCol(cursorX), pixelToRow(cursorY),
						selectedPiece, 0);
				// Hands control to update for cursor moves and placement; step 4 runs only once
				// the placement is committed and state becomes 3.
				BattleThread.state = 1;
				redrawBoard();
				repaintCanvas();
				planStep = 4;
				break;
			}
			case 4: {
				playMoveChain(tiles, pixelToRow(cursorY),
						pixelToCol(cursorX), currentPlayer);
				// Winning needs players[1] to have no counted pieces after the chain; otherwise
				// the next queued piece is taken.
				if (countPieces(tiles, players[1]) == 0) {
					message = "PRESS ANY BUTTON";
					SpriteManager.getInstance().showMessageLine(
							"MISSION FINISHED!");
					redrawBoard();
					repaintCanvas();
					planStep = 6;
					break;
				}
				planStep = 3;
				break;
			}
			case 5: {
				// Going back to step 1 reloads the same stage from scratch.
				planStep = 1;
				break;
			}
			case 6: {
				planStep = 1;
				stage++;
				// After the last stage the result screen is shown; otherwise the listener is told
				// the new stage, and the next key reloads at step 1.
				if (12 == this.stage) {
					finishLevel(currentPlayer);
				} else {
					listener.setLevel(this.stage);
					BattleThread.state = 5;
				}
				break;
			}
		}
	}

	/**
	 * Sets facing 1 on every piece of the array.
	 */
	private void faceUp(Piece[] pieces) {
		for (int i = 0; i < pieces.length; i++) {
			pieces[i].facing = 1;
		}
	}

	/**
	 * Rebuilds the board for the active player: it finds the first player after activeIndex in
	 * turn order who has a saved snapshot, restores a copy of it, and replays each player's saved
	 * placement from there up to the active player. For example, with three players, activeIndex 0
	 * and only player 2 holding a snapshot, the board becomes player 2's pre-chain snapshot and
	 * only player 2's move is replayed.
	 */
	private void repeatMoves() {
		int i;
		for (i = (activeIndex + 1) % players.length; i != activeIndex
				&& players[i].board == null; i = (i + 1) % players.length) {
		}
		if (i == activeIndex) {
			return;
		}
		repeating = true;
		tiles = copyBoard(players[i].board);
		SpriteManager.getInstance().grid = tiles;
		SpriteManager.getInstance().showMessageLine("MOVE REPEAT!");
		// Each replayed step puts the piece recorded at the player's saved cell back on the board
		// and plays its chain again as that player.
		for (; i != activeIndex; i = (i + 1) % players.length) {
			int row = players[i].row;
			int col = players[i].col;
			selectedPiece = players[i].board[row][col];
			tiles[row][col] = selectedPiece;
			setCursorCell(row, col);
			redrawBoard();
			repaintCanvas();
			waitForEffect(SpriteManager.getInstance().startTimedSprite(0, 0,
					selectedPiece, 1));
			playMoveChain(tiles, row, col, players[i]);
		}
		SpriteManager.getInstance().showMessage(null);
		redrawBoard();
		repaintCanvas();
		repeating = false;
	}

	/**
	 * Tournament: players take turns in index order, each turn is preceded by a move replay, and a
	 * player whose pieces are all gone is removed.
	 */
	private void stepTournament() {
		if ((BattleThread.state != 4) && (3 != BattleThread.state)) {
			return;
		}
		switch (tournamentStep) {
			case 1: {
				SpriteManager.getInstance().showMessage(null);
				if (countEmptyCells(tiles) == 0) {
					int best = 0;
					for (int i = 0; i < players.length; i++) {
						// Strict comparison, so a tied top score goes to the player with the lower
						// index.
						if (players[i].score > players[best].score) {
							best = i;
						}
					}
					finishLevel(players[best]);
				} else {
					message = "PRESS THE BUTTON";
					tournamentStep = 2;
					BattleThread.state = 5;
					redrawBoard();
					repaintCanvas();
				}
				break;
			}
			case 2: {
				message = "MOVE REPEAT!";
				try {
					repeatMoves();
				} catch (Exception ex) {
				}
				message = "MAKE A MOVE";
				drawHud(GameScreen.getBufferGraphics());
				repaintCanvas();
				if (countPieces(tiles, currentPlayer) == 0) {
					// tournamentStep returns to 1, not 4, so activeIndex is not advanced: removing the
					// player shifted the next one into the same index.
					tournamentStep = 1;
					// Removes the active player by copying everyone else into a shorter array,
					// keeping their order.
					Player[] remaining = new Player[players.length - 1];
					for (int i = 0; i < activeIndex; i++) {
						remaining[i] = players[i];
					}
					for (int j = activeIndex; j < players.length - 1; j++) {
						remaining[j] = players[j + 1];
					}
					players = remaining;
					if (remaining.length == 1) {
						finishLevel(players[0]);
						break;
					}
					SpriteManager.getInstance().showMessageLine(
							currentPlayer.name + " \u041f\u041e\u0413\u0418\u0411!");
					// wrap around when the last player in turn order was removed
					activeIndex = activeIndex % players.length;
					currentPlayer = players[activeIndex];
					BattleThread.state = 5;
					break;
				}
				// selectedPiece keeps the head piece object while cycleQueue shifts the queue in
				// place and refills its last slot.
				selectedPiece = currentPlayer.queue[0];
				cycleQueue(currentPlayer);
				// State 0 waits for any key before update starts placement; step 3 runs only after
				// the placement is committed.
				BattleThread.state = 0;
				tournamentStep = 3;
				break;
			}
			case 3: {
				playMoveChain(tiles, pixelToRow(cursorY),
						pixelToCol(cursorX), currentPlayer);
				tournamentStep = 4;
				break;
			}
			case 4: {
				activeIndex = (activeIndex + 1) % players.length;
				currentPlayer = players[activeIndex];
				tournamentStep = 1;
				break;
			}
		}
	}

	/**
	 * Survival: the human player places one piece, then the enemy drops spawnCount random pieces;
	 * the game ends when the board is full, an enemy piece finds no empty cell, or player 0 loses
	 * all counted pieces.
	 */
	private void stepSurvival() {
		if ((BattleThread.state != 4) && (3 != BattleThread.state)) {
			return;
		}
		switch (survivalStep) {
			case 1:
			case 4: {
				if (countEmptyCells(tiles) == 0) {
					// Every ending in this mode reports players[0], so the result shows the human
					// player's score and the turn count.
					finishLevel(players[0]);
					break;
				}
				currentPlayer = players[0];
				selectedPiece = currentPlayer.queue[0];
				message = players[0].name + " MAKE A MOVE";
				BattleThread.state = 0;
				survivalStep = 5;
				cycleQueue(currentPlayer);
				redrawBoard();
				repaintCanvas();
				break;
			}
			case 5: {
				// State 4 keeps update's placement handling out of the way while the enemy's
				// pieces are placed and played.
				BattleThread.state = 4;
				playMoveChain(tiles, pixelToRow(cursorY),
						pixelToCol(cursorX), currentPlayer);
				currentPlayer = players[1];
				// turnCount starts at 1, so spawnCount becomes 2 on turn 10 and 3 on turn 20.
				if (turnCount % 10 == 0) {
					spawnCount++;
				}
				message = "ENEMY`S MOVE";
				redrawBoard();
				repaintCanvas();
				if (countPieces(tiles, players[0]) == 0) {
					finishLevel(players[0]);
					return;
				}
				for (int i = 0; i < spawnCount; i++) {
					selectedPiece = randomPiece(currentPlayer);
					// placePiece sets the cursor to the cell it chose, so the chain below starts
					// from the new enemy piece.
					if (!placePiece(tiles, selectedPiece)) {
						finishLevel(players[0]);
						return;
					}
					redrawBoard();
					repaintCanvas();
					waitForEffect(SpriteManager.getInstance().startTimedSprite(
							0, 0, selectedPiece, 1));
					playMoveChain(tiles, pixelToRow(cursorY),
							pixelToCol(cursorX), currentPlayer);
					if (countPieces(tiles, players[0]) == 0) {
						finishLevel(players[0]);
						return;
					}
				}
				survivalStep = 4;
				turnCount++;
				break;
			}
		}
	}

	/**
	 * Counts null cells; both counters take the row length from row 0, so the board must be
	 * rectangular.
	 */
	private int countEmptyCells(Piece[][] board) {
		int count = 0;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[0].length; j++) {
				if (board[i][j] == null) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Counts the owner's pieces, leaving out kinds 7 and 8, which never move.
	 */
	private int countPieces(Piece[][] board, Player owner) {
		int count = 0;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[0].length; j++) {
				if ((board[i][j] != null) && (board[i][j].owner == owner)
						&& (board[i][j].kind != 7)
						&& (board[i][j].kind != 8)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Shifts the queue left by one in place and puts a new random face-up piece in the last slot,
	 * so the length stays the same.
	 */
	private void cycleQueue(Player player) {
		Piece[] queue = player.queue;
		int i;
		for (i = 0; i < queue.length - 1; i++) {
			queue[i] = queue[i + 1];
		}
		queue[i] = randomPiece(player);
		queue[i].facing = 1;
		player.queue = queue;
	}

	private boolean placePiece(Piece[][] board, Piece piece) {
		return placePieces(board, new Piece[] { piece });
	}

	/**
	 * Picks random empty cells by giving each a random weight and bubble-sorting the weights in
	 * descending order, then fills the first cells in that order. It returns false and changes
	 * nothing when there are fewer empty cells than pieces, and on success leaves the cursor on
	 * the cell of the last piece.
	 */
	private boolean placePieces(Piece[][] board, Piece[] pieces) {
		int[] rows = new int[board.length * board[0].length];
		int[] cols = new int[board.length * board[0].length];
		int[] weights = new int[board.length * board[0].length];
		int count = 0;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[0].length; j++) {
				if (board[i][j] == null) {
					rows[count] = i;
					cols[count] = j;
					weights[count] = random.nextInt();
					count++;
				}
			}
		}
		if (count < pieces.length) {
			return false;
		}
		boolean swapped = true;
		while (swapped) {
			swapped = false;
			for (int i = 0; i < count - 1; i++) {
				if (weights[i] < weights[i + 1]) {
					int t = rows[i];
					rows[i] = rows[i + 1];
					rows[i + 1] = t;
					int tc = cols[i];
					cols[i] = cols[i + 1];
					cols[i + 1] = tc;
					int tw = weights[i];
					weights[i] = weights[i + 1];
					weights[i + 1] = tw;
					swapped = true;
				}
			}
		}
		int i;
		for (i = 0; i < pieces.length; i++) {
			board[rows[i]][cols[i]] = pieces[i];
		}
		i--;
		setCursorCell(rows[i], cols[i]);
		return true;
	}

	private Piece[] createPieces(Player player, int count) {
		Piece[] pieces = new Piece[count];
		for (int i = 0; i < count; i++) {
			pieces[i] = randomPiece(player);
		}
		return pieces;
	}

	public static final Piece newPiece(Player owner, int kind,
			int direction) {
		int durability = 1;
		// Kind 0 starts with durability 2, every other kind with 1.
		if (kind == 0) {
			durability = 2;
		}
		return new Piece(kind, direction, owner, 1, durability);
	}

	/**
	 * Stage 0 draws only kind 0, stage 1 kinds 0 and 6, stage 2 kinds 0, 6 and 4, and any other
	 * stage any kind from 0 to 6; the direction is chosen uniformly from Piece.DIR_X.
	 */
	private Piece randomPiece(Player owner) {
		int[] types;
		switch (this.stage) {
			case 0:
				types = new int[] { 0 };
				break;
			case 1:
				types = new int[] { 0, 6 };
				break;
			case 2:
				types = new int[] { 0, 6, 4 };
				break;
			default:
				types = null;
				break;
		}
		int kind;
		if (types == null) {
			kind = Math.abs(random.nextInt()) % 7;
		} else {
			kind = types[Math.abs(random.nextInt()) % types.length];
		}
		return newPiece(owner, kind, Math.abs(random.nextInt())
				% Piece.DIR_X.length);
	}

	private Player[] createPlayers(int count) {
		Player[] result = new Player[count];
		for (int i = 0; i < count; i++) {
			Image[] images;
			(images = new Image[2])[0] = GameAssets.getInstance()
					.getFieldImage(3 + (i * 2));
			images[1] = GameAssets.getInstance().getFieldImage(4 + (i * 2));
			String name;
			// The mode 1 enemy and the other plan-mode players get fixed names; player 0 is asked
			// for a name with the stored one as default and it is stored back, and any other
			// player is asked with an empty default.
			if ((this.mode == 1) && (i == 1)) {
				name = "ENEMY";
			} else if (i == 0) {
				name = NameEntryScreen.enterName(canvas, 8, listener
						.getPlayerName(), this, GameAssets.teamColors[i]);
				listener.setPlayerName(name);
			} else if (this.mode == 3) {
				name = "PLAYER";
			} else {
				name = NameEntryScreen.enterName(canvas, 8, "", this,
						GameAssets.teamColors[i]);
			}
			result[i] = new Player(null, images, name);
			result[i].color = GameAssets.teamColors[i];
		}
		return result;
	}

	/**
	 * Makes new Piece objects from kind, facing, owner, power and durability only, so a snapshot
	 * is not changed when the live board's pieces move, turn or reset.
	 */
	private Piece[][] copyBoard(Piece[][] src) {
		Piece[][] duplicate = new Piece[src.length][];
		for (int j = 0; j < src.length; j++) {
			duplicate[j] = new Piece[src[0].length];
		}
		for (int i = 0; i < src.length; i++) {
			for (int k = 0; k < src[0].length; k++) {
				if (src[i][k] != null) {
					Piece p = src[i][k];
					duplicate[i][k] = new Piece(p.kind, p.facing, p.owner,
							p.power, p.durability);
				} else {
					duplicate[i][k] = null;
				}
			}
		}
		return duplicate;
	}

	/**
	 * Shows where a placement would lead: the piece is put on the cell only for the length of one
	 * preview movePieceAt, which draws overlays, and the cell is emptied again afterwards.
	 */
	private void showPlacement(Piece piece, int row, int col) {
		previewing = true;
		SpriteManager.getInstance().stopAnimation();
		clearHighlights();
		redrawBoard();
		repaintCanvas();
		tiles[row][col] = piece;
		movePieceAt(row, col);
		repaintCanvas();
		tiles[row][col] = null;
		previewing = false;
	}

	/**
	 * Saves a snapshot of the board and the placed cell on the player for repeatMoves, then keeps
	 * moving the piece at curRow/curCol. Each handler leaves curRow/curCol on the cell it hit, so
	 * the chain ends at an empty or off-board cell, a kind 7 or 8 piece, or a piece whose canMove
	 * is false; afterwards every piece's move state is reset.
	 */
	private void playMoveChain(Piece[][] board, int row, int col,
			Player player) {
		curRow = row;
		curCol = col;
		player.board = copyBoard(board);
		player.row = row;
		player.col = col;
		while (movePieceAt(curRow, curCol)) {
		}
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[0].length; j++) {
				if (board[i][j] != null) {
					board[i][j].resetMove();
				}
			}
		}
	}

	/**
	 * The piece itself stays put; it scans forward to the first blocking cell and turns the piece
	 * found there into the next kind, wrapping 6 to 0, with the same owner and facing and a fresh
	 * durability from newPiece. For example, a kind-3 piece there becomes kind 4 and then moves
	 * next in the chain.
	 */
	private void slidePiece(Piece piece, int row, int col) {
		do {
			row += piece.rowStep();
			col += piece.colStep();
			if (previewing) {
				drawHighlight(row, col, 5);
			}
		} while (!isBlocked(row, col));
		if (!previewing) {
			if (!isOffBoard(row, col)) {
				setCursorCell(row, col);
				redrawBoard();
				repaintCanvas();
			}
			waitForEffect(animateHit(row, col));
		}
		if ((!isOffBoard(row, col)) && (tiles[row][col] != null)
				&& (tiles[row][col].kind < 7)) {
			Piece next = newPiece(tiles[row][col].owner,
					(tiles[row][col].kind + 1) % 7, tiles[row][col].facing);
			if (previewing) {
				if (isCellVisible(row, col)) {
					SpriteManager.getInstance().setAnimFrames(tiles[row][col],
							next, row, col, null);
				}
				// The preview stops before selectCell, so no further cell is marked.
				return;
			}
			tiles[row][col] = next;
		}
		selectCell(row, col);
		if (!previewing) {
			piece.finishMove();
		}
	}

	/**
	 * Slides until blocked; the piece ahead is then removed if it is kind 7, or replaced by an
	 * ownerless kind-7 piece if it belongs to another player, while an own piece is left alone. A
	 * slide that ends in a pit stops here.
	 */
	private void attackPiece(Piece piece, int row, int col) {
		if (!slideTo(row, col, -1, piece.colStep(), piece.rowStep())) {
			return;
		}
		int newRow = curRow + piece.rowStep();
		int newCol = curCol + piece.colStep();
		if (!previewing) {
			waitForEffect(animateHit(newRow, newCol));
		}
		if (!isOffBoard(newRow, newCol)) {
			Piece target = null;
			Piece wall = null;
			if (tiles[newRow][newCol].kind == 7) {
				if (previewing) {
					(target = tiles[newRow][newCol]).highlight();
				} else {
					tiles[newRow][newCol] = null;
				}
			} else if (tiles[newRow][newCol].owner != piece.owner) {
				wall = new Piece(7, 0, null, 0, -1);
				if (previewing) {
					(target = tiles[newRow][newCol]).highlight();
				} else {
					tiles[newRow][newCol] = wall;
				}
			} else {
				target = null;
				wall = null;
			}
			if (previewing) {
				if ((target != null) || (wall != null)) {
					if (isCellVisible(newRow, newCol)) {
						SpriteManager.getInstance().setAnimFrames(target, wall,
								newRow, newCol,
								GameAssets.getInstance().getTurnImages()[2]);
						return;
					}
					selectCell(newRow, newCol);
					return;
				}
			} else {
				try {
					drawCellWithPiece(newRow, newCol);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				piece.finishMove();
				selectCell(newRow, newCol);
			}
		} else if (!previewing) {
			piece.finishMove();
		}
	}

	/**
	 * Makes up to three hops of 1, 2 and 3 cells, each followed by a strike on the cell ahead and
	 * its two neighbours across the direction of travel. Facing right from (2,2), the first hop
	 * reaches (2,3) and strikes (2,4), (1,4) and (3,4). An own piece ahead ends the move; another
	 * player's piece ahead ends the move without finishing it; a kind-7 piece ahead, or three
	 * hops, take the piece off the board.
	 */
	private void chainPiece(Piece piece, int row, int col) {
		int steps = 1;
		int curR = row;
		int curC = col;
		int dRow = piece.rowStep();
		int dCol = piece.colStep();
		do {
			if (previewing) {
				int limit = (steps == 1) ? 1 : (steps - 1);
				if (isOffBoard(curR, curC)) {
					break;
				}
				if (!slideTo(curR, curC, limit, piece.colStep(), piece.rowStep())
						) {
					return;
				}
			} else if (!slideTo(row, col, steps, piece.colStep(), piece
					.rowStep())) {
				return;
			}
			row = curRow;
			col = curCol;
			curR = row;
			curC = col;
			if (piece.colStep() == 0) {
				curR += piece.rowStep();
				dRow = 0;
				dCol = 1;
			} else {
				curC += piece.colStep();
				dCol = 0;
				dRow = 1;
			}
			Vector effects = new Vector();
			if (!previewing) {
				takeCellInto(piece, curR, curC, effects);
				takeCellInto(piece, curR + dRow, curC + dCol, effects);
				takeCellInto(piece, curR - dRow, curC - dCol, effects);
				waitForEffects(effects);
			} else {
				drawHighlight(curR, curC, 2);
				drawHighlight(curR + dRow, curC + dCol, 2);
				drawHighlight(curR - dRow, curC - dCol, 2);
			}
			selectCell(curR, curC);
			if (!isOffBoard(curR, curC) && (tiles[curR][curC] != null)) {
				if (previewing && (tiles[curR][curC].durability == 2)) {
					return;
				}
				if (tiles[curR][curC].kind == 7) {
					break;
				}
				if (tiles[curR][curC].owner == piece.owner) {
					if (!previewing) {
						piece.finishMove();
					}
					return;
				}
				if (!previewing) {
					return;
				}
			}
		} while (++steps <= 3);
		if (!previewing) {
			tiles[row][col] = null;
			redrawBoard();
			repaintCanvas();
		} else if (!isOffBoard(row, col)) {
			drawHighlight(row, col, 4);
		} else {
			drawHighlight(row - dCol, col - dRow, 4);
		}
	}

	/**
	 * Slides until blocked, takes the piece ahead, turns around and goes back to its start cell,
	 * then drops the carried piece on the cell behind it. If the cell behind the start is blocked,
	 * the piece stops one cell further forward and drops the carried piece on its start cell. A
	 * drop cell that is already occupied leaves the carried piece off the board.
	 */
	private void fetchPiece(Piece piece, int row, int col) {
		if (!slideTo(row, col, -1, piece.colStep(), piece.rowStep())) {
			return;
		}
		if (!isOffBoard(curRow + piece.rowStep(), curCol
				+ piece.colStep())) {
			Piece target = tiles[curRow + piece.rowStep()][curCol
					+ piece.colStep()];
			if (!previewing) {
				tiles[curRow + piece.rowStep()][curCol
						+ piece.colStep()] = null;
				if (target != null) {
					waitForEffect(SpriteManager.getInstance()
							.startSpriteMove(curRow + piece.rowStep(),
									curCol + piece.colStep(), curRow, curCol,
									target, -piece.colStep(), -piece.rowStep(),
									null));
				}
			}
			piece.rotateRight();
			piece.rotateRight();
			int dCol = piece.colStep();
			int dRow = piece.rowStep();
			// When the slide did not move the piece, the move animation runs in the original
			// direction.
			if ((row == curRow) && (col == curCol)) {
				dCol = -dCol;
				dRow = -dRow;
			}
			if (isBlocked(row + piece.rowStep(), col + piece.colStep())) {
				row -= piece.rowStep();
				col -= piece.colStep();
			}
			if (!previewing) {
				tiles[curRow][curCol] = null;
				waitForEffect(SpriteManager.getInstance().startSpriteMove(
						curRow, curCol, row, col, piece, dCol, dRow, target));
				tiles[row][col] = piece;
			}
			curRow = row + piece.rowStep();
			curCol = col + piece.colStep();
			if (!previewing) {
				if (target != null) {
					waitForEffect(SpriteManager.getInstance()
							.startSpriteMove(row, col, curRow, curCol, target,
									piece.colStep(), piece.rowStep(), null));
				}
				if (tiles[curRow][curCol] == null) {
					tiles[curRow][curCol] = target;
				}
				redrawBoard();
			} else {
				SpriteManager.getInstance().setAnimFrames(target, null, curRow,
						curCol, GameAssets.getInstance().getTurnImages()[2]);
				// The preview turns the piece back, so its facing is unchanged.
				piece.rotateRight();
				piece.rotateRight();
			}
			selectCell(curRow, curCol);
			if (!previewing) {
				piece.finishMove();
			}
		} else if (!previewing) {
			piece.finishMove();
		}
	}

	/**
	 * Slides until blocked, then pushes the piece ahead as far as it can go in the same direction
	 * and strikes it where it stops.
	 */
	private void pushPiece(Piece piece, int row, int col) {
		if (!slideTo(row, col, -1, piece.colStep(), piece.rowStep())) {
			return;
		}
		int newRow = curRow + piece.rowStep();
		int newCol = curCol + piece.colStep();
		if (!isOffBoard(newRow, newCol) && (tiles[newRow][newCol] != null)) {
			drawEnabled = false;
			slideTo(newRow, newCol, -1, piece.colStep(), piece.rowStep());
			drawEnabled = true;
			if (!previewing) {
				waitForEffect(takeCell(piece, curRow, curCol));
				piece.finishMove();
			} else {
				drawHighlight(curRow, curCol, 2);
			}
			selectCell(curRow, curCol);
		}
		if (!previewing) {
			piece.finishMove();
		}
	}

	/**
	 * Slides until blocked, jumps over the line of occupied cells ahead to the first free cell,
	 * then turns around and strikes the last cell it jumped over; outside preview it stays turned
	 * around.
	 */
	private void sweepPiece(Piece piece, int row, int col) {
		if (!slideTo(row, col, -1, piece.colStep(), piece.rowStep())) {
			return;
		}
		if (!jumpToFreeCell(piece, curRow, curCol)) {
			return;
		}
		piece.rotateRight();
		piece.rotateRight();
		if (!previewing) {
			drawCellPiece(curRow, curCol, piece);
			SpriteManager.getInstance().showOverlay(curRow, curCol, piece);
			waitForEffect(takeCell(piece, curRow + piece.rowStep(), curCol
					+ piece.colStep()));
			SpriteManager.getInstance().stopFlash();
		} else {
			drawHighlight(curRow + piece.rowStep(), curCol + piece.colStep(), 2);
		}
		selectCell(curRow + piece.rowStep(), curCol + piece.colStep());
		if (!previewing) {
			piece.finishMove();
			return;
		}
		piece.rotateRight();
		piece.rotateRight();
	}

	/**
	 * Moves at most two cells, then strikes all eight neighbours together and waits for all their
	 * animations; the cell ahead moves next in the chain.
	 */
	private void explodePiece(Piece piece, int row, int col) {
		int[] colOffsets = { 0, 0, -1, -1, -1, 1, 1, 1 };
		int[] rowOffsets = { -1, 1, -1, 1, 0, -1, 0, 1 };
		if (!slideTo(row, col, 2, piece.colStep(), piece.rowStep())) {
			return;
		}
		Vector effects = new Vector();
		for (int i = 0; i < colOffsets.length; i++) {
			if (previewing) {
				drawHighlight(curRow + rowOffsets[i], curCol + colOffsets[i], 2);
			} else {
				takeCellInto(piece, curRow + rowOffsets[i], curCol
						+ colOffsets[i], effects);
			}
		}
		if (!previewing) {
			SpriteManager.getInstance().showOverlay(curRow, curCol, piece);
			waitForEffects(effects);
			effects.removeAllElements();
			SpriteManager.getInstance().stopFlash();
		}
		selectCell(curRow + piece.rowStep(), curCol + piece.colStep());
		if (!previewing) {
			piece.finishMove();
		}
	}

	/**
	 * Returns true when a handler ran; selectedPiece is updated even when the cell is empty.
	 */
	private boolean movePieceAt(int row, int col) {
		if (isOffBoard(row, col)) {
			return false;
		}
		Piece piece;
		selectedPiece = piece = tiles[row][col];
		if (piece == null) {
			return false;
		}
		if (!piece.canMove()) {
			return false;
		}
		switch (piece.kind) {
			case 0:
				explodePiece(piece, row, col);
				return true;
			case 1:
				sweepPiece(piece, row, col);
				return true;
			case 2:
				slidePiece(piece, row, col);
				return true;
			case 3:
				pushPiece(piece, row, col);
				return true;
			case 4:
				fetchPiece(piece, row, col);
				return true;
			case 5:
				chainPiece(piece, row, col);
				return true;
			case 6:
				attackPiece(piece, row, col);
				return true;
			case 7:
			case 8:
				return false;
			default:
				return false;
		}
	}

	private boolean isOffBoard(int row, int col) {
		if (row >= 0 && row <= tiles.length - 1 && col >= 0
				&& col <= tiles[0].length - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Records the cell as the next one in the chain; outside preview it highlights any piece there
	 * and blocks until the turn animation ends.
	 */
	private void selectCell(int row, int col) {
		this.curRow = row;
		this.curCol = col;
		if (previewing) {
			drawHighlight(row, col, 3);
			return;
		}
		if (isOffBoard(row, col)) {
			return;
		}
		if (tiles[row][col] != null) {
			highlightPiece(row, col);
		}
		waitForEffect(SpriteManager.getInstance().playCellAnimation(
				GameAssets.getInstance().getTurnImages(), row, col, 0L));
	}

	/**
	 * Returns null for an off-board cell, which waitForEffect treats as already finished.
	 */
	private Effect animateHit(int row, int col) {
		if (isOffBoard(row, col)) {
			return null;
		}
		if (tiles[row][col] != null) {
			highlightPiece(row, col);
		}
		return SpriteManager.getInstance().playCellAnimation(
				GameAssets.getInstance().getAttackImages(), row, col, 0L);
	}

	/**
	 * Removes the piece only if it belongs to another owner, is not kind 7 or 8, and yieldsTo
	 * returns true for the mover's power; the hit animation plays whether or not anything was
	 * removed.
	 */
	private Effect takeCell(Piece piece, int row, int col) {
		if (isOffBoard(row, col)) {
			return null;
		}
		if ((tiles[row][col] != null) && (tiles[row][col].owner != piece.owner)
				&& (tiles[row][col].kind != 8)
				&& tiles[row][col].yieldsTo(piece.power)
				&& (tiles[row][col].kind != 7)) {
			tiles[row][col] = null;
			if (!repeating) {
				currentPlayer.addScore();
			}
			if (effectsEnabled) {
				GameAssets.getInstance();
			}
		}
		return animateHit(row, col);
	}

	private Effect takeCellInto(Piece piece, int row, int col,
			Vector effects) {
		Effect effect;
		if ((effect = takeCell(piece, row, col)) != null) {
			effects.addElement(effect);
		}
		return effect;
	}

	/**
	 * Only off-board cells and occupied cells that are not pits (kind 8) block.
	 */
	private boolean isBlocked(int row, int col) {
		if (isOffBoard(row, col)) {
			return true;
		}
		if (tiles[row][col] == null) {
			return false;
		}
		if (tiles[row][col].kind == 8) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the piece by up to steps cells; -1 counts down away from zero and so means no limit.
	 * It stops on the last free cell before the edge or a blocking piece and returns true, or on a
	 * pit cell and returns false. For example, going right from (4,1) with steps 2 and (4,3)
	 * occupied, it ends at (4,2).
	 */
	private boolean slideTo(int row, int col, int steps, int colStep,
			int rowStep) {
		if (isOffBoard(row, col)) {
			// An off-board start returns true without touching curRow/curCol.
			return true;
		}
		Piece piece = tiles[row][col];
		int newRow = row;
		int newCol = col;
		boolean ok = true;
		while (steps != 0) {
			newRow += rowStep;
			newCol += colStep;
			if (isOffBoard(newRow, newCol)) {
				newRow -= rowStep;
				newCol -= colStep;
				break;
			}
			if ((tiles[newRow][newCol] != null)
					&& (tiles[newRow][newCol].kind == 8)) {
				ok = false;
				break;
			}
			if (isBlocked(newRow, newCol)) {
				newRow -= rowStep;
				newCol -= colStep;
				break;
			}
			if (previewing) {
				drawHighlight(newRow, newCol, 1);
			}
			steps--;
		}
		curRow = newRow;
		curCol = newCol;
		if (previewing) {
			return ok;
		}
		tiles[row][col] = null;
		waitForEffect(SpriteManager.getInstance().startSpriteMove(row, col,
				newRow, newCol, piece, colStep, rowStep, null));
		if (ok) {
			tiles[newRow][newCol] = piece;
		} else {
			// A piece that reached a pit is only drawn there and is not written to the board, so
			// it leaves play.
			drawCellWithPiece(newRow, newCol);
		}
		curRow = newRow;
		curCol = newCol;
		return ok;
	}

	// jumps over the line of occupied cells to the first free one; a pit (kind 8) there ends the
	// jump and the piece falls in
	private boolean jumpToFreeCell(Piece piece, int row, int col) {
		int newRow = row;
		int newCol = col;
		boolean ok = true;
		while (true) {
			newRow += piece.rowStep();
			newCol += piece.colStep();
			if (previewing) {
				drawHighlight(newRow, newCol, 1);
			}
			if (!isOffBoard(newRow, newCol) && (tiles[newRow][newCol] == null)) {
				break;
			}
			if (isOffBoard(newRow, newCol)) {
				// Reaching the edge keeps the piece on its start cell.
				newRow = row;
				newCol = col;
				break;
			}
			if (tiles[newRow][newCol].kind == 8) {
				ok = false;
				break;
			}
		}
		curRow = newRow;
		curCol = newCol;
		if (previewing) {
			return ok;
		}
		tiles[row][col] = null;
		waitForEffect(SpriteManager.getInstance().startSpriteMoveAuto(row, col,
				newRow, newCol, piece));
		if (ok) {
			tiles[newRow][newCol] = piece;
		}
		return ok;
	}

	/**
	 * Busy-waits, rendering frames, until the effect ends; a null effect returns at once.
	 */
	private void waitForEffect(Effect effect) {
		if (effect == null) {
			return;
		}
		while (effect.active) {
			SpriteManager.getInstance().renderFrame();
		}
	}

	/**
	 * Renders at least one frame, then returns once none of the effects is active; an empty vector
	 * returns after one frame.
	 */
	private void waitForEffects(Vector effects) {
		do {
			SpriteManager.getInstance().renderFrame();
			boolean anyActive = false;
			for (int i = 0; i < effects.size(); i++) {
				anyActive |= ((Effect) effects.elementAt(i)).active;
			}
			if (!anyActive) {
				return;
			}
		} while (true);
	}

	/**
	 * Resets only pieces whose phase is 3.
	 */
	private void clearHighlight(int row, int col) {
		if ((tiles[row][col] != null) && (tiles[row][col].phase == 3)) {
			tiles[row][col].resetMove();
		}
	}

	private void highlightPiece(int row, int col) {
		if (tiles[row][col] != null) {
			tiles[row][col].highlight();
		}
	}

	private void clearHighlights() {
		for (int i = 0; i < tiles.length; i++) {
			for (int j = 0; j < tiles[0].length; j++) {
				clearHighlight(i, j);
			}
		}
	}

	public final void update() {
		// Key 8 pauses the game from any state.
		if (canvas.pendingKey == 8) {
			pauseGame();
		}
		if (BattleThread.state == 1) {
			int key = canvas.pendingKey;
			int col = pixelToCol(cursorX);
			int row = pixelToRow(cursorY);
			switch (key) {
				case 0:
				case 1:
				case 2:
				case 3:
					// Keys 0 to 3 move the cursor one tile along Piece.DIR_X/DIR_Y for that key.
					moveCursor(Piece.DIR_X[key] * tileWidth, Piece.DIR_Y[key]
							* tileHeight);
					break;
				case 4:
					// A placement preview starts only on an empty cell.
					if (tiles[row][col] == null) {
						BattleThread.state = 2;
						showPlacement(BattleThread.selectedPiece, row, col);
					} else if (effectsEnabled) {
						GameAssets.getInstance();
					}
					break;
				case 5:
					BattleThread.selectedPiece.rotateRight();
					drawCellPiece(row, col, BattleThread.selectedPiece);
					break;
				case 6:
					BattleThread.selectedPiece.rotateLeft();
					drawCellPiece(row, col, BattleThread.selectedPiece);
					break;
				// Any other key returns before resetKey, so the pending key is not cleared here.
				default:
					return;
			}
		} else if (BattleThread.state == 2) {
			int key = canvas.pendingKey;
			int row = pixelToRow(cursorY);
			int col = pixelToCol(cursorX);
			switch (key) {
				case 0:
				case 1:
				case 2:
				case 3:
					// While previewing, keys 0 to 3 set the facing directly instead of moving the
					// cursor.
					BattleThread.selectedPiece.facing = key;
					showPlacement(BattleThread.selectedPiece, row, col);
					break;
				case 4:
					// Commits the piece to the board; state 3 lets the step method play the chain.
					tiles[row][col] = BattleThread.selectedPiece;
					BattleThread.state = 3;
					SpriteManager.getInstance().stopMainTimer();
					SpriteManager.getInstance().stopAnimation();
					BattleThread.selectedPiece.draw(GameScreen
							.getBufferGraphics(), row, col);
					break;
				case 5:
					BattleThread.selectedPiece.rotateRight();
					showPlacement(BattleThread.selectedPiece, row, col);
					break;
				case 6:
					BattleThread.selectedPiece.rotateLeft();
					showPlacement(BattleThread.selectedPiece, row, col);
					break;
				// Key 7 cancels the preview and goes back to moving the cursor.
				case 7:
					BattleThread.state = 1;
					SpriteManager.getInstance().stopAnimation();
					clearHighlights();
					redrawBoard();
					repaintCanvas();
					break;
				default:
					return;
			}
		} else if ((BattleThread.state == 0)
				&& (canvas.pendingKey != -1)) {
			BattleThread.state = 1;
			SpriteManager.getInstance().startTimedSprite(pixelToCol(cursorX),
					pixelToRow(cursorY), BattleThread.selectedPiece, 0);
		} else if ((BattleThread.state == 5)
				&& (canvas.pendingKey != -1)) {
			BattleThread.state = 3;
		}
		canvas.resetKey();
	}

	/**
	 * Bounds are exclusive: with 18-pixel tiles a cursor at 9 cannot move by -18 (-9 <= 0), and on
	 * a 180-pixel board a cursor at 171 cannot move by 18 (189 >= 180).
	 */
	private void moveCursor(int dx, int dy) {
		if ((cursorX + dx >= boardWidthPx) || (cursorY + dy >= boardHeightPx)
				|| (cursorX + dx <= 0) || (cursorY + dy <= 0)) {
			return;
		}
		clearHighlight(pixelToRow(cursorY), pixelToCol(cursorX));
		cursorX += dx;
		cursorY += dy;
		highlightPiece(pixelToRow(cursorY), pixelToCol(cursorX));
		redrawBoard();
		repaintCanvas();
	}

	/**
	 * Overlay types: 1 wall image 2, 2 attack image 0, 3 turn image 2, 4 wall image 1, 5 eye image
	 * 0; off-board cells draw nothing.
	 */
	private void drawHighlight(int row, int col, int type) {
		Graphics g;
		if (!drawEnabled) {
			return;
		}
		setBoardClip(g = GameScreen.getBufferGraphics());
		Image overlay = null;
		if (!isOffBoard(row, col)) {
			highlightPiece(row, col);
			switch (type) {
				case 1:
					overlay = GameAssets.getInstance().getWallImages()[2];
					break;
				case 2:
					overlay = GameAssets.getInstance().getAttackImages()[0];
					break;
				case 3:
					overlay = GameAssets.getInstance().getTurnImages()[2];
					break;
				case 4:
					overlay = GameAssets.getInstance().getWallImages()[1];
					break;
				case 5:
					overlay = GameAssets.getInstance().getEyeImages()[0];
					break;
			}
			g.drawImage(overlay, colToPixelX(col), rowToPixelY(row),
					Graphics.VCENTER | Graphics.HCENTER);
		}
		restoreClip(g);
	}

	private static void drawTileBackground(Graphics g, int row, int col) {
		// Checkerboard choice: (1,2) gives (1 + 0) % 2 = 1 and (1,1) gives 0.
		int variant = (row % 2 + col % 2) % 2;
		Image tile = GameAssets.getInstance().getFieldImage(variant);
		g.drawImage(tile, colToPixelX(col), rowToPixelY(row),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	public static final void drawSprite(Graphics g, Image image, int row,
			int col) {
		g.drawImage(image, colToPixelX(col), rowToPixelY(row),
				Graphics.VCENTER | Graphics.HCENTER);
	}

	public static final void drawCell(int row, int col) {
		drawTileBackground(GameScreen.getBufferGraphics(), row, col);
	}

	public static final void redrawBoard() {
		drawBoard(tiles);
	}

	/**
	 * Repaints the background, every cell inside the board clip and then the HUD, all into the
	 * buffer; repaintCanvas must follow for it to appear.
	 */
	public static final void drawBoard(Piece[][] board) {
		Graphics bg = GameScreen.getBufferGraphics();
		canvas.fillBackground(bg);
		setBoardClip(bg);
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[0].length; j++) {
				drawCellContent(bg, i, j, board[i][j]);
			}
		}
		restoreClip(bg);
		drawHud(bg);
	}

	public static final void setBoardClip(Graphics g) {
		savedClipHeight = g.getClipHeight();
		savedClipWidth = g.getClipWidth();
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	public static final void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Strict bounds on the cell centre, so a centre exactly on the viewport edge counts as hidden.
	 */
	public static final boolean isCellVisible(int row, int col) {
		int py = rowToPixelY(row) - viewY;
		int px;
		if (((px = colToPixelX(col) - viewX) > 0) && (py > 0)
				&& (px < viewWidth) && (py < viewHeight)) {
			return true;
		}
		return false;
	}

	public static final void drawCellWithPiece(int row, int col) {
		drawCellPiece(row, col, tiles[row][col]);
	}

	public static final void drawCellPiece(int row, int col, Piece piece) {
		drawCellContent(GameScreen.getBufferGraphics(), row, col, piece);
	}

	public static final void drawCellContent(Graphics g, int row, int col,
			Piece piece) {
		drawTileBackground(g, row, col);
		if (piece != null) {
			piece.draw(g, row, col);
		}
	}

	/**
	 * serviceRepaints makes the repaint finish before this returns.
	 */
	public static final void repaintCanvas() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Centres on a fixed 128-pixel square, not on the canvas size; the box is two line heights
	 * taller than the text. If getLineHeight returned 8, one line would give top = 64 - 4 - 2 =
	 * 58.
	 */
	public static final void drawDialog(Graphics g, String[] lines,
			boolean bordered) {
		int lineHeight = TextRenderer.getLineHeight();
		int maxChars = lines[0].length();
		for (int i = 0; i < lines.length; i++) {
			if (maxChars < lines[i].length()) {
				maxChars = lines[i].length();
			}
		}
		int top = (128 / 2 - (lines.length * TextRenderer.getLineHeight() / 2))
				- 2;
		int left = (128 / 2 - (maxChars * TextRenderer.getCharWidth() / 2)) - 1;
		if (bordered) {
			g.setColor(0x511F02);
			g.fillRect(left, top, maxChars * TextRenderer.getCharWidth() + 1, ((lines.length + 2) * TextRenderer
					.getLineHeight())
					+ 2);
			g.setColor(0x888888);
			g.drawRect(left, top, maxChars * TextRenderer.getCharWidth() + 1, ((lines.length + 2) * TextRenderer
					.getLineHeight())
					+ 2);
			g.setColor(0xffffff);
			g.drawLine(left, top, left + maxChars * TextRenderer.getCharWidth()
					+ 1, top);
			g.drawLine(left, top, left, top
					+ ((lines.length + 2) * TextRenderer.getLineHeight())
					+ 2);
		}
		for (int i = 0; i < lines.length; i++) {
			int y = (128 / 2 - (lines.length / 2 * lineHeight) + (i * (lineHeight + 1)))
					+ (lineHeight / 2);
			TextRenderer.drawText(g, lines[i], 128 / 2, y, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	/**
	 * Paints 16-pixel strips in the current player's colour at the top and bottom, the name, up to
	 * three queue previews at x 88, 104 and 120, and the message.
	 */
	public static final void drawHud(Graphics g) {
		g.setColor(currentPlayer.color);
		g.fillRect(0, 0, canvas.getWidth(), 16);
		g.fillRect(0, canvas.getHeight() - 16, canvas.getWidth(), 16);
		g.drawImage(GameAssets.getInstance().getTopImage(), 0, 0, Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(GameAssets.getInstance().getBottomImage(), 0, canvas
				.getHeight()
				- 16, Graphics.TOP | Graphics.LEFT);
		Piece[] queue = currentPlayer.queue;
		TextRenderer.drawText(g, currentPlayer.name, 15, 5, Graphics.TOP
				| Graphics.LEFT);
		if (queue != null) {
			int x = 88;
			int visible = queue.length < 3 ? queue.length : 3;
			for (int i = 0; i < visible; i++) {
				queue[i].drawInfo(g, x, 8);
				x += 16;
			}
		}
		TextRenderer.drawText(g, message, 11, canvas.getHeight() - 11,
				Graphics.TOP | Graphics.LEFT);
	}

	public static final int rowToPixelY(int row) {
		// Cell centre in world pixels, then converted to the screen.
		return worldToScreenY(row * tileHeight + tileHeight / 2);
	}

	public static final int colToPixelX(int col) {
		return worldToScreenX(col * tileWidth + tileWidth / 2);
	}

	/**
	 * Scrolls so the cursor is centred, clamped to the board; a board narrower than the view is
	 * centred with no scroll. With a 128-pixel view and a 180-pixel board, cursorX 171 gives
	 * scroll 107, clamped to 52, so that cell's centre 171 lands at 119.
	 */
	public static final int worldToScreenX(int x) {
		int scroll = cursorX - viewWidth / 2;
		if (viewWidth > boardWidthPx) {
			return ((viewWidth / 2) - (boardWidthPx / 2)) + x + viewX;
		}
		if (scroll < 0) {
			scroll = 0;
		} else if (scroll > boardWidthPx - viewWidth) {
			scroll = boardWidthPx - viewWidth;
		}
		return x - scroll + viewX;
	}

	public static final int worldToScreenY(int y) {
		int scroll = cursorY - viewHeight / 2;
		if (viewHeight > boardHeightPx) {
			return ((viewHeight / 2) - (boardHeightPx / 2)) + y + viewY;
		}
		if (scroll < 0) {
			scroll = 0;
		} else if (scroll > boardHeightPx - viewHeight) {
			scroll = boardHeightPx - viewHeight;
		}
		return y - scroll + viewY;
	}

	public static final int pixelToCol(int x) {
		// Integer division: 171 / 18 = 9.
		return x / tileWidth;
	}

	public static final int pixelToRow(int y) {
		return y / tileHeight;
	}

	public static final void setCursorCell(int row, int col) {
		cursorX = col * tileWidth + tileWidth / 2;
		cursorY = row * tileHeight + tileHeight / 2;
	}

	/**
	 * Frees the battle images, shows a loading dialog, loads the menu images, stops the loop and
	 * asks the listener for the continue menu.
	 */
	public final void pauseGame() {
		String[] lines = { "LOADING..." };
		GameAssets.getInstance().releaseImages();
		System.gc();
		drawDialog(GameScreen.getBufferGraphics(), lines, true);
		repaintCanvas();
		GameAssets.getInstance().loadMenuImages();
		this.running = false;
		notifyDone();
	}

	private void finishLevel(Player winner) {
		String[] lines = { "LOADING..." };
		this.running = false;
		GameAssets.getInstance().releaseImages();
		System.gc();
		drawDialog(GameScreen.getBufferGraphics(), lines, true);
		repaintCanvas();
		GameAssets.getInstance().loadMenuImages();
		int type;
		// Result type is 0 for mode 1, 2 for mode 3 and 1 otherwise.
		if (this.mode == 1) {
			type = 0;
		} else if (this.mode == 3) {
			type = 2;
		} else {
			type = 1;
		}
		listener.showResult(winner.score, turnCount, winner.name, type);
	}

	private void notifyDone() {
		listener.showContinueMenu();
	}

	public final void setConfig(int mode, int playerCount, int stage) {
		this.mode = mode;
		this.playerCount = playerCount;
		this.stage = stage;
	}

	/**
	 * Starts the thread the first time; after a pause it redraws the board before the loop runs
	 * again.
	 */
	public final void resumeGame() {
		canvas.menuScreen = null;
		GameAssets.getInstance().loadAllImages();
		if (!isAlive()) {
			start();
		}
		if (!this.running) {
			redrawBoard();
			repaintCanvas();
		}
		this.running = true;
		canvas.resetKey();
	}
}
