/*
 * Plays one adventure run through key presses on a single phone. It checks the first level's intro
 * text and its target and time, and that reaching the target unlocks level 1 and stores that with
 * the options. It then checks that a level that runs out of time goes back to the same level's
 * intro.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AdventureTest extends Phone
{
	@Test
	public void reachingTheTargetOpensTheNextLevelAndRunningOutOfTimeOffersARetry()
	{
		startAtMenu();
		chooseItem(36);
		waitForScreen(13);
		assertEquals(0, GameCanvas.currentLevel);
		press(FIRE);
		waitForScreen(16);
		byte[] intro = (byte[]) get(GameCanvas.class, "introText");
		assertArrayEquals(SpriteSheet.encode("TARGET: 60\nTIME: 120\nGOOD LUCK!"), intro);
		press(FIRE);
		waitForScreen(8);
		assertEquals(60, GameScreen.targetScore);
		assertEquals(120, GameScreen.timeLimit);

		GameScreen.totalScore = 60;
		waitForScreen(19);
		assertEquals(1, GameCanvas.maxLevel);
		GameCanvas.maxLevel = 0;
		call(GameCanvas.class, null, "loadOptions");
		assertEquals("saved with the options", 1, GameCanvas.maxLevel);

		press(LEFT_SOFT);
		waitForScreen(13);
		press(DOWN);
		assertEquals(0, GameCanvas.currentLevel);
		press(UP);
		assertEquals(1, GameCanvas.currentLevel);
		press(FIRE);
		waitForScreen(16);
		press(FIRE);
		waitForScreen(17);
		press(FIRE);
		waitForScreen(8);
		assertEquals(1, GameScreen.forcedType);

		// Moving startTime back by timeLimit + 1 seconds (121 s here) makes the level's time run
		// out at once.
		GameScreen.startTime -= 1000L * (GameScreen.timeLimit + 1);
		waitForScreen(20);
		press(FIRE);
		waitForScreen(16);
		assertEquals(1, GameCanvas.currentLevel);
	}
}
