/*
 * Calls GameScreen.evaluateBoard directly on hand-built boards and checks which cells it marks
 * pending and how much score it adds. One phone is started for the whole class, and every test
 * begins from an empty board with zero score.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameScreen.evaluateBoard, on a quick game with lines of five held still. */
public class BoardRulesTest extends Phone
{
	@BeforeClass
	public static void startPhone()
	{
		startAtMenu();
		quickGame(35, 19);
		// the game's own pause: the paint loop leaves the board alone
		GameScreen.playing = false;
		// Gives a frame already under way time to finish before the tests start rewriting the
		// grid.
		sleep(200);
	}

	@Before
	public void emptyBoard()
	{
		clearBoard();
		GameScreen.totalScore = 0;
	}

	private static boolean evaluate()
	{
		// evaluateBoard is private, so it is reached by reflection on GameCanvas.instance; the
		// tests expect true whenever something was marked.
		return (Boolean) call(GameScreen.class, GameCanvas.instance, "evaluateBoard");
	}

	private static boolean taken(int x, int y)
	{
		// A cell counts as taken once evaluateBoard has set its pending flag.
		return GameScreen.grid[x][y].pending;
	}

	/** A line of five of kind 1 through (2, 0) along the first index, its middle piece of the given stage. */
	private static void lineWithMiddle(int middleKind, int stage)
	{
		for (int x = 0; x < 5; x++)
		{
			put(x, 0, 1, 0);
		}
		put(2, 0, middleKind, stage);
	}

	@Test
	public void linesInAllFourDirectionsScoreAndShorterOnesStay()
	{
		// A row along the first index, a column, and the two diagonal directions, in that order.
		int[][][] lines = {
			{{0, 3}, {1, 3}, {2, 3}, {3, 3}, {4, 3}},
			{{6, 2}, {6, 3}, {6, 4}, {6, 5}, {6, 6}},
			{{1, 4}, {2, 5}, {3, 6}, {4, 7}, {5, 8}},
			{{9, 0}, {8, 1}, {7, 2}, {6, 3}, {5, 4}},
		};
		for (int[][] line : lines)
		{
			emptyBoard();
			for (int[] cell : line)
			{
				put(cell[0], cell[1], 3, 0);
			}
			assertTrue(evaluate());
			for (int[] cell : line)
			{
				assertTrue(taken(cell[0], cell[1]));
			}
			// With n = 5 pieces, (1 + 5) * 5 / 2 = 15.
			assertEquals("(1 + n) * n / 2", 15, GameScreen.totalScore);
		}

		emptyBoard();
		for (int x = 0; x < 4; x++)
		{
			put(x, 0, 3, 0);
		}
		// Only four matching pieces in a row, so nothing may be taken or scored.
		put(4, 0, 2, 0);
		assertFalse(evaluate());
		assertFalse(taken(0, 0));
		assertEquals(0, GameScreen.totalScore);
	}

	@Test
	public void stageOneTakesItsRowAndColumnStageTwoItsDiagonals()
	{
		// Kind-1 pieces in the middle piece's row and column are taken; a different kind in its
		// column and a same-kind piece on its diagonal are not.
		lineWithMiddle(1, 1);
		put(2, 7, 1, 0);
		put(8, 0, 1, 0);
		put(2, 5, 2, 0);
		put(5, 3, 1, 0);
		assertTrue(evaluate());
		assertTrue(taken(2, 7));
		assertTrue(taken(8, 0));
		assertFalse(taken(2, 5));
		assertFalse(taken(5, 3));

		emptyBoard();
		// Now the diagonals through (2, 0) are taken: (5, 3) and (0, 2) are three and two steps
		// off, while the column piece (2, 7) stays.
		lineWithMiddle(1, 2);
		put(5, 3, 1, 0);
		put(0, 2, 1, 0);
		put(2, 7, 1, 0);
		assertTrue(evaluate());
		assertTrue(taken(5, 3));
		assertTrue(taken(0, 2));
		assertFalse(taken(2, 7));
	}

	@Test
	public void stageThreeIsAJokerAndStageFourRecoloursItsNeighbours()
	{
		// A kind-4 middle piece still completes the kind-1 line.
		lineWithMiddle(4, 3);
		assertTrue(evaluate());
		assertTrue(taken(2, 0));

		emptyBoard();
		lineWithMiddle(1, 4);
		// The adjacent kind-2 piece takes the line's kind 1 without being taken, and the distant
		// one at (5, 5) keeps kind 2.
		put(2, 1, 2, 0);
		put(5, 5, 2, 0);
		assertTrue(evaluate());
		assertEquals(1, GameScreen.grid[2][1].kind);
		assertEquals(2, GameScreen.grid[5][5].kind);
		assertFalse(taken(2, 1));
	}

	@Test
	public void stageFiveTakesEveryPieceOfItsColour()
	{
		put(5, 5, 3, 5);
		put(0, 0, 3, 0);
		put(9, 9, 3, 0);
		put(1, 1, 2, 0);
		// No line is formed here; the stage-5 piece is marked pending by hand so that its effect
		// runs.
		GameScreen.grid[5][5].pending = true;
		assertTrue(evaluate());
		assertTrue(taken(0, 0));
		assertTrue(taken(9, 9));
		assertFalse(taken(1, 1));
	}
}
