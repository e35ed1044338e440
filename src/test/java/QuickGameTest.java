/*
 * Plays classic quick games with lines of five. Each test writes the board and counters straight
 * into GameScreen, then moves pieces with emulated keys and polls until the game thread has
 * reacted. One phone is started for the class, and each test opens a new game from the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuickGameTest extends Phone
{
	@BeforeClass
	public static void startPhone()
	{
		startAtMenu();
	}

	/** Each test begins a classic quick game with lines of five from the main menu. */
	@Before
	public void newGame()
	{
		// quickGame starts from the main menu, whatever screen the previous test left open.
		GameCanvas.changeScreen(0);
		quickGame(34, 19);
		assertEquals(5, GameScreen.lineLength);
		assertEquals(-1, GameCanvas.specialChance);
	}

	private static int queuedCells()
	{
		int queued = 0;
		for (int x = 0; x < 10; x++)
		{
			for (int y = 0; y < 10; y++)
			{
				queued += GameScreen.grid[x][y].queued ? 1 : 0;
			}
		}
		return queued;
	}

	private static void move(int fromX, int fromY, int toX, int toY)
	{
		// The first FIRE picks up the piece under the cursor and the second sends it to the target
		// cell.
		cursorTo(fromX, fromY);
		press(FIRE);
		cursorTo(toX, toY);
		press(FIRE);
	}

	@Test
	public void aPieceWalksAFreePathThenTheQueuedPiecesLandAndALineScores()
	{
		clearBoard();
		put(0, 0, 1, 0);
		GameScreen.grid[9][9].queue((short) 2, (short) 0);
		GameScreen.grid[9][8].queue((short) 3, (short) 0);
		GameScreen.grid[9][7].queue((short) 4, (short) 0);
		// pieceCount has to match the board: here one real piece, since the queued cells are not
		// counted yet.
		GameScreen.pieceCount = 1;
		move(0, 0, 5, 3);
		// Landing the three queued pieces gives 1 + 3 = 4, and state 0 means the move has
		// finished.
		waitFor("the queued pieces", () -> GameScreen.pieceCount == 4 && GameScreen.state == 0, 5000);
		assertEquals(0, GameScreen.grid[0][0].kind);
		assertEquals(1, GameScreen.grid[5][3].kind);
		assertEquals(2, GameScreen.grid[9][9].kind);
		assertEquals(3, GameScreen.grid[9][8].kind);
		assertEquals(4, GameScreen.grid[9][7].kind);
		// After landing, three new cells are queued for the next turn.
		assertEquals(3, queuedCells());

		clearBoard();
		for (int x = 0; x < 4; x++)
		{
			put(x, 5, 2, 0);
		}
		put(4, 9, 2, 0);
		put(8, 8, 3, 0);
		GameScreen.grid[9][0].queue((short) 1, (short) 0);
		// Four row pieces, the mover and the piece at (8, 8) make 6; taking the line of five
		// leaves 1.
		GameScreen.pieceCount = 6;
		GameScreen.totalScore = 0;
		move(4, 9, 4, 5);
		waitFor("the line to vanish", () -> GameScreen.pieceCount == 1 && GameScreen.state == 0, 5000);
		assertEquals(15, GameScreen.totalScore);
		for (int x = 0; x < 5; x++)
		{
			assertEquals(0, GameScreen.grid[x][5].kind);
		}
		assertTrue("a taken line lands no piece", GameScreen.grid[9][0].queued);
	}

	@Test
	public void aBoardEmptiedByALineStillTakesKeysAfterTheIdleHintDelay()
	{
		clearBoard();
		for (int x = 0; x < 4; x++)
		{
			put(x, 5, 2, 0);
		}
		put(4, 9, 2, 0);
		GameScreen.grid[9][0].queue((short) 1, (short) 0);
		GameScreen.pieceCount = 5;
		move(4, 9, 4, 5);
		waitFor("the line to vanish", () -> GameScreen.pieceCount == 0 && GameScreen.state == 0, 5000);
		// Dates both times 6 s back, so the idle hint is due; the sleep lets the game act on the
		// empty board.
		GameScreen.lastHintTime = GameScreen.lastInputTime = System.currentTimeMillis() - 6000;
		sleep(300);
		press(RIGHT);
		// The cursor was left at x = 4 by the move, so RIGHT must bring it to 5.
		assertEquals(5, GameScreen.cursorX);
	}

	@Test
	public void aBlockedPathMovesNothing()
	{
		clearBoard();
		// (1, 0) and (0, 1) wall in the piece at (0, 0), so no path reaches (6, 6).
		put(0, 0, 1, 0);
		put(1, 0, 2, 0);
		put(0, 1, 3, 0);
		GameScreen.pieceCount = 3;
		move(0, 0, 6, 6);
		sleep(300);
		assertEquals(0, GameScreen.state);
		assertEquals(1, GameScreen.grid[0][0].kind);
		assertEquals(0, GameScreen.grid[6][6].kind);
		assertEquals(3, GameScreen.pieceCount);
	}

	@Test
	public void theCheatCodeClearsTheGame()
	{
		// Seven numeric key presses in this order make up the code.
		press(48, 48, 52, 56, 54, 49, 51);
		waitForScreen(18);
	}

	@Test
	public void aFullBoardEndsTheGame()
	{
		// A count of 100 is a full 10 by 10 board. With a new game's score no high score is due,
		// so screen 18 follows and FIRE starts another game.
		GameScreen.pieceCount = 100;
		waitForScreen(18);
		press(FIRE);
		waitForScreen(8);
	}

	/** Ends the game with a score that beats the table's last entry. */
	private static void endWithScore(long score)
	{
		GameScreen.totalScore = score;
		// A full board ends the game, and a score that makes the table leads to screen 15 instead.
		GameScreen.pieceCount = 100;
		waitForScreen(15);
	}

	@Test
	public void aHighScoreAsksForTheNameAndGoesInItsPlace() throws Exception
	{
		StateBlock[][] highScores = (StateBlock[][]) get(GameCanvas.class, "highScores");
		// The new top entry pushes every entry down one place, so the old entry 8 should end up as
		// entry 9.
		long before = highScores[1][0].score, second = highScores[1][8].score;
		endWithScore(before + 5);
		// FIRE, RIGHT, FIRE enter two letters (bytes 10 and 11) and the left soft key confirms the
		// name; unused name bytes stay -1.
		press(FIRE, RIGHT, FIRE, LEFT_SOFT);
		waitForScreen(14);
		assertEquals(1, ((Number) get(GameCanvas.class, "selectedCol")).intValue());
		assertEquals(before + 5, highScores[1][0].score);
		assertArrayEquals(new byte[] {10, 11, -1, -1, -1, -1, -1, -1}, highScores[1][0].name);
		assertEquals(before, highScores[1][1].score);
		assertEquals("the last entry is pushed out", second, highScores[1][9].score);

		// The score is zeroed so that only loadOptions reading the record store can bring the
		// value back.
		highScores[1][0].score = 0;
		call(GameCanvas.class, null, "loadOptions");
		assertEquals("saved with the options", before + 5, highScores[1][0].score);

		press(FIRE);
		waitForScreen(0);
		chooseItem(40);
		waitForScreen(14);
		press(LEFT);
		assertEquals(5, ((Number) get(GameCanvas.class, "selectedCol")).intValue());
		// Columns wrap: from 5, two RIGHTs give 0 and then 1.
		press(RIGHT, RIGHT);
		assertEquals(1, ((Number) get(GameCanvas.class, "selectedCol")).intValue());
	}

	@Test
	public void nameEntryTakesEightLettersAndTheLastCellDeletes()
	{
		endWithScore(1000);
		// The ninth FIRE is ignored because the name holds at most eight letters.
		for (int i = 0; i < 9; i++)
		{
			press(FIRE);
		}
		assertEquals(8, ((Number) get(GameCanvas.class, "inputLength")).intValue());
		press(UP, LEFT);
		assertEquals(4, selectedRow());
		assertEquals(5, ((Number) get(GameCanvas.class, "selectedCol")).intValue());
		// Each FIRE on that cell removes one letter: 8 becomes 6.
		press(FIRE, FIRE);
		assertEquals(6, ((Number) get(GameCanvas.class, "inputLength")).intValue());
		press(LEFT_SOFT);
		waitForScreen(14);
		StateBlock[][] highScores = (StateBlock[][]) get(GameCanvas.class, "highScores");
		assertArrayEquals(new byte[] {10, 10, 10, 10, 10, 10, -1, -1}, highScores[1][0].name);
	}
}
