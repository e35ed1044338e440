/*
 * Starts the MIDlet once on an empty in-memory record store and runs its tests in name order,
 * since each one relies on the options the one before saved. It covers the first-run language
 * choice, a later load of the saved options, and the language switch, along with a check that
 * Util.readBytes gathers data that arrives in pieces.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone
{
	@BeforeClass
	public static void startPhone()
	{
		start();
	}

	@Test
	public void a_firstRunListsTheLanguagesThenShowsTheMenuAndLaterReadsTheOptionsBack()
	{
		int[] items = (int[]) get(GameCanvas.class, "menuItems");
		// menuItems holds one pair per item, text id first, so this is the two-item language list.
		assertArrayEquals(new int[] {-10, -10, -11, -11}, items);
		press(FIRE);
		waitForScreen(0);
		assertTrue(storeExists("qlines.save.opt"));

		// a later start: loading finds the options and goes straight to the menu
		SpriteSheet.currentSet = 1;
		GameCanvas.changeScreen(4);
		waitFor("the menu", () -> screen() == 0 && selectedRow() == 0, 5000);
		assertEquals(0, SpriteSheet.currentSet);
	}

	@Test
	public void b_languageChoiceSwitchesTheTextsAndIsSaved()
	{
		chooseItem(3);
		waitForScreen(6);
		chooseItem(14);
		waitForScreen(10);
		choose(1);
		waitForScreen(0);
		assertEquals(1, SpriteSheet.currentSet);
		assertArrayEquals(SpriteSheet.encode("AVENTURA"), SpriteSheet.textBytes(36, SpriteSheet.currentSet));

		// Cleared to 0 so that reading 1 back shows the choice was saved.
		SpriteSheet.currentSet = 0;
		call(GameCanvas.class, null, "loadOptions");
		assertEquals(1, SpriteSheet.currentSet);
	}

	@Test
	public void c_spriteDataThatArrivesInPiecesIsReadWhole() throws Exception
	{
		byte[] data = {1, 2, 3, 4, 5};
		// a stream that hands over at most two bytes a read, as an inflating jar stream may
		ByteArrayInputStream pieces = new ByteArrayInputStream(data)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 2));
			}
		};
		// readBytes has to keep reading until all 5 bytes arrive, here in reads of 2, 2 and 1.
		assertArrayEquals(data, Util.readBytes(new DataInputStream(pieces), data.length));
	}
}
