/*
 * Tests saving a running game: when the right soft key pauses it, when the player leaves to the
 * menu, and when the host pauses the MIDlet. It also checks that Continue restores the game
 * exactly and that the save is deleted once the game ends. Each test opens a new quick game and
 * deletes any save first, so storeExists reports only what that test wrote.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest extends Phone
{
	@BeforeClass
	public static void startPhone()
	{
		startAtMenu();
	}

	@Before
	public void newGame()
	{
		GameCanvas.changeScreen(0);
		quickGame(35, 20);
		GameCanvas.deleteRecord("qlines.save");
	}

	@Test
	public void theRightSoftKeyPausesAndResumes()
	{
		press(RIGHT_SOFT);
		assertFalse(GameScreen.playing);
		assertTrue(storeExists("qlines.save"));
		press(RIGHT_SOFT);
		assertTrue(GameScreen.playing);
		assertEquals(8, screen());
	}

	/** Everything that saveGame writes, as text. */
	private static String snapshot()
	{
		// Lists every cell's fields and then the game's globals, so any value restored wrongly
		// changes the string.
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < 10; x++)
		{
			for (int y = 0; y < 10; y++)
			{
				Actor a = GameScreen.grid[x][y];
				s.append(a.kind).append(a.stage).append(a.queued).append(a.nextKind()).append(a.nextStage())
					.append(a.distance).append(a.pending).append(a.armed).append(' ');
			}
		}
		return s.append(GameScreen.state).append(GameScreen.specialSelected).append(GameScreen.totalScore)
			.append(' ').append(GameScreen.cursorX).append(GameScreen.cursorY).append(GameScreen.selectedX)
			.append(GameScreen.selectedY).append(' ').append(GameScreen.pieceCount).append(' ')
			.append(GameScreen.moveDirection).append(GameScreen.animStep).append(' ').append(GameScreen.lineLength)
			.append(GameCanvas.specialChance).append(' ').append(GameScreen.forcedType).append(GameScreen.timeLimit)
			.append(GameScreen.targetScore).append(GameScreen.levelIndex).toString();
	}

	@Test
	public void leavingSavesAndContinueRestoresTheGameExactly()
	{
		cursorTo(3, 2);
		press(FIRE);
		// Values a new game would not have, so a restore that fell back to defaults would show.
		GameScreen.totalScore = 42;
		GameScreen.grid[7][7].stage = 4;
		String before = snapshot();
		long elapsed = System.currentTimeMillis() - GameScreen.startTime;

		press(LEFT_SOFT);
		waitForScreen(0);
		int[] items = (int[]) get(GameCanvas.class, "menuItems");
		assertEquals("the menu offers Continue", 8, items[0]);
		// Clears the grid, the score and specialChance, so only loading the save can bring them
		// back.
		GameScreen.grid = null;
		GameScreen.totalScore = 0;
		GameCanvas.specialChance = 0;
		press(FIRE);
		waitForScreen(9);
		assertEquals(before, snapshot());
		// The restored clock must continue from the saved elapsed time, within one second, rather
		// than restarting.
		assertEquals(elapsed, System.currentTimeMillis() - GameScreen.startTime, 1000);

		GameScreen.totalScore = 0;
		// A score of 0 and a full board end the game without a high score, at screen 18.
		GameScreen.pieceCount = 100;
		waitForScreen(18);
		assertFalse("a finished game deletes the save", storeExists("qlines.save"));
	}

	@Test
	public void theHostPausingTheMidletSavesAndResumingShowsTheMenu() throws Exception
	{
		// Calls pauseApp and then startApp as the host would, outside the game's own keys.
		MIDletBridge.getMIDletAccess(Mid.ins).pauseApp();
		assertTrue(storeExists("qlines.save"));
		MIDletBridge.getMIDletAccess(Mid.ins).startApp();
		waitForScreen(0);
	}
}
