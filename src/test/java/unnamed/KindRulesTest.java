/*
 * Each test sizes a board through GameAssets' static cell counts, makes a new BattleThread, and
 * fills the board array that Phone.board reads with pieces from BattleThread.newPiece. It then
 * runs the private playMoveChain by reflection with the test's player. It checks cells by
 * identity, facings, durability and that player's score, which starts at 0 for each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the seven kinds and of walls, each played by BattleThread's own move code on a
 * small board of the test's own, and a move passed on from piece to piece.
 */
public class KindRulesTest {

	private static final int HEAP = 0, BORER = 1, CARDAN = 2, BUCKET = 3, LEVER = 4, SPRING = 5,
			COULTER = 6, WALL = 7, PIT = 8;
	/**
	 * Facings index Piece.DIR_X and DIR_Y: RIGHT is column + 1, UP row - 1, LEFT column - 1 and
	 * DOWN row + 1.
	 */
	private static final int RIGHT = 0, UP = 1, LEFT = 2, DOWN = 3;

	private Player player;
	private Player enemy;
	private Piece[][] tiles;
	private BattleThread game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
		GameAssets.getInstance().loadAllImages();
	}

	@Before
	public void players() {
		Image[] images = { GameAssets.getInstance().getFieldImage(3), GameAssets.getInstance().getFieldImage(4) };
		player = new Player(null, images, "PLAYER");
		enemy = new Player(null, images, "ENEMY");
	}

	/**
	 * The counts are set before the BattleThread is made, and tiles is read after it; cellHeight
	 * takes the rows and cellWidth the columns, as the tests index tiles[row][col].
	 */
	private void board(int rows, int cols) throws Exception {
		GameAssets.cellHeight = rows;
		GameAssets.cellWidth = cols;
		game = new BattleThread((game.CWMidlet) Phone.midlet, Phone.menu(), Phone.screen);
		tiles = Phone.board();
		set("currentPlayer", player);
	}

	private static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field field = BattleThread.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private Piece put(int row, int col, int kind, int facing, Player owner) {
		return tiles[row][col] = BattleThread.newPiece(owner, kind, facing);
	}

	/** The move of the piece on the cell, and every move passed on from it. */
	private void move(int row, int col) throws Exception {
		// The method is private, so it is looked up by its exact parameter types; the player
		// passed is the one whose score the tests check.
		Method playMoveChain = BattleThread.class.getDeclaredMethod("playMoveChain", new Class[] { Piece[][].class,
				int.class, int.class, Player.class });
		playMoveChain.setAccessible(true);
		playMoveChain.invoke(game, new Object[] { tiles, Integer.valueOf(row), Integer.valueOf(col), player });
	}

	@Test
	public void heapMovesTwoAheadAndHitsAllEightNeighboursButWallsAndItsOwn() throws Exception {
		// The heap goes from (3,1) to (1,1). Of that cell's neighbours, the enemy borer at (0,0)
		// is destroyed and the enemy heap at (1,2) drops to durability 1. The heap's own borer at
		// (2,2) and the wall at (0,2) stay, so the score is 1.
		board(4, 3);
		Piece heap = put(3, 1, HEAP, UP, player);
		put(0, 0, BORER, DOWN, enemy);
		Piece strong = put(1, 2, HEAP, LEFT, enemy);
		Piece own = put(2, 2, BORER, DOWN, player);
		Piece wall = put(0, 2, WALL, 0, enemy);
		move(3, 1);
		assertSame(heap, tiles[1][1]);
		assertNull(tiles[3][1]);
		assertNull(tiles[0][0]);
		assertSame("double durability: one hit taken", strong, tiles[1][2]);
		assertEquals(1, strong.durability);
		assertSame(own, tiles[2][2]);
		assertSame(wall, tiles[0][2]);
		assertEquals(1, player.score);
	}

	@Test
	public void borerPassesThroughALineOfPiecesAndHitsTheLastOnePassed() throws Exception {
		// The borer passes (2,0) and (1,0), lands on (0,0) turned to DOWN, and destroys only
		// (1,0), the last piece it passed.
		board(5, 1);
		Piece borer = put(4, 0, BORER, UP, player);
		Piece first = put(2, 0, CARDAN, LEFT, enemy);
		put(1, 0, CARDAN, LEFT, enemy);
		move(4, 0);
		assertSame(borer, tiles[0][0]);
		assertEquals(DOWN, borer.facing);
		assertNull(tiles[1][0]);
		assertSame(first, tiles[2][0]);
		assertEquals(1, player.score);
	}

	@Test
	public void borerThatJumpsALineOntoAPitFallsInAndHitsNothing() throws Exception {
		// With a pit on (0,0), the borer vanishes and the pit stays. Both cardans keep their
		// cells, the last one at durability 1.
		board(5, 1);
		put(4, 0, BORER, UP, player);
		Piece first = put(2, 0, CARDAN, LEFT, enemy);
		Piece last = put(1, 0, CARDAN, LEFT, enemy);
		Piece pit = put(0, 0, PIT, 0, null);
		move(4, 0);
		assertSame(pit, tiles[0][0]);
		assertSame(last, tiles[1][0]);
		assertEquals(1, last.durability);
		assertSame(first, tiles[2][0]);
		assertNull(tiles[3][0]);
		assertNull(tiles[4][0]);
		assertEquals(0, player.score);
	}

	@Test
	public void cardanStaysAndTurnsTheFirstPieceInItsLineIntoTheNextKind() throws Exception {
		// The spring at (0,3) becomes kind 6 and keeps its owner and facing; the cell is read
		// afresh, so a new Piece there also passes.
		board(1, 4);
		Piece cardan = put(0, 0, CARDAN, RIGHT, player);
		put(0, 3, SPRING, UP, enemy);
		move(0, 0);
		assertSame(cardan, tiles[0][0]);
		assertEquals(COULTER, tiles[0][3].kind);
		assertSame(enemy, tiles[0][3].owner);
		assertEquals(UP, tiles[0][3].facing);
	}

	@Test
	public void bucketPushesTheObstacleOnAndHitsIt() throws Exception {
		// The bucket steps to (0,1), and the heap goes from (0,2) to (0,4), the last column, at
		// durability 1.
		board(1, 5);
		Piece bucket = put(0, 0, BUCKET, RIGHT, player);
		Piece pushed = put(0, 2, HEAP, RIGHT, enemy);
		move(0, 0);
		assertSame(bucket, tiles[0][1]);
		assertNull(tiles[0][2]);
		assertSame(pushed, tiles[0][4]);
		assertEquals(1, pushed.durability);
	}

	@Test
	public void leverTakesTheObstacleAndBringsItBack() throws Exception {
		// The lever stays on (0,1) but turns LEFT, and the cardan from (0,4) is set on (0,0), the
		// cell the lever now faces.
		board(1, 5);
		Piece lever = put(0, 1, LEVER, RIGHT, player);
		Piece brought = put(0, 4, CARDAN, UP, enemy);
		move(0, 1);
		assertSame(lever, tiles[0][1]);
		assertEquals(LEFT, lever.facing);
		assertSame(brought, tiles[0][0]);
		assertNull(tiles[0][4]);
		assertEquals(0, player.score);
	}

	@Test
	public void springJumpsOneTwoThreeHitsThreeCellsAheadAndGoesUnder() throws Exception {
		// Afterwards the whole board is empty, the spring included, and each of the three enemy
		// borers has counted one point.
		board(5, 3);
		put(4, 1, SPRING, UP, player);
		put(2, 0, BORER, DOWN, enemy);
		put(2, 2, BORER, DOWN, enemy);
		put(0, 1, BORER, DOWN, enemy);
		move(4, 1);
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 3; col++) {
				assertNull(tiles[row][col]);
			}
		}
		assertEquals(3, player.score);
	}

	@Test
	public void coulterTurnsAnEnemyIntoAWallAndDestroysAWall() throws Exception {
		// Two chains run on one board: the first turns the enemy heap at (0,3) into kind 7, then
		// the second coulter clears the wall at (1,3).
		board(2, 4);
		Piece coulter = put(0, 0, COULTER, RIGHT, player);
		put(0, 3, HEAP, UP, enemy);
		put(1, 0, COULTER, RIGHT, player);
		put(1, 3, WALL, 0, enemy);
		move(0, 0);
		assertSame(coulter, tiles[0][2]);
		assertEquals(WALL, tiles[0][3].kind);
		move(1, 0);
		assertNull(tiles[1][3]);
	}

	@Test
	public void theMoveIsPassedOnToThePieceInFrontAndEveryPieceMayMoveAgainAfterTheChain() throws Exception {
		// The heap faces its own spring, so it stays and the spring takes the move; once the chain
		// returns, the heap may move again.
		board(3, 4);
		Piece heap = put(1, 0, HEAP, RIGHT, player);
		put(1, 1, SPRING, RIGHT, player);
		put(1, 3, BORER, LEFT, enemy);
		move(1, 0);
		assertSame(heap, tiles[1][0]);
		assertNull("the spring took the move, hit the enemy and went under", tiles[1][3]);
		assertNull(tiles[1][1]);
		assertEquals(1, player.score);
		assertTrue(heap.canMove());
	}
}
