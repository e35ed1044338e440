/*
 * Walks the main menu's screens on one running MIDlet. The tests run in name order because the
 * second one ends the MIDlet that the first one needs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Phone
{
	@BeforeClass
	public static void startPhone()
	{
		startAtMenu();
	}

	@Test
	public void a_helpAndAboutScrollWithUpAndDown()
	{
		chooseItem(5);
		waitForScreen(2);
		// Each DOWN adds one to scrollY and each UP takes one off.
		press(DOWN, DOWN);
		assertEquals(2, GameCanvas.scrollY);
		press(UP);
		assertEquals(1, GameCanvas.scrollY);
		press(RIGHT_SOFT);
		waitForScreen(0);
		chooseItem(4);
		waitForScreen(1);
		press(RIGHT_SOFT);
		waitForScreen(0);
	}

	@Test
	public void b_exitAsksAndYesDestroysTheMidlet()
	{
		chooseItem(7);
		waitForScreen(7);
		press(RIGHT_SOFT);
		waitForScreen(0);
		chooseItem(7);
		waitForScreen(7);
		press(FIRE);
		// The MIDlet has ended once the bridge no longer reports Mid.ins as the current one.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Mid.ins, 5000);
	}
}
