import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode, presses its keys and reads its state. */
public class Phone
{
	/**
	 * Codes handed to keyPressed: joystick and fire as negatives, the two soft keys as -202 and
	 * -203.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -202, RIGHT_SOFT = -203;

	/** Starts the MIDlet with an empty record store and waits until loading is done. */
	public static void start(String... options)
	{
		// Six more slots: five fixed arguments and the MIDlet class last. With two options, args
		// has 8 entries: 0 to 4 fixed, 5 and 6 the options, 7 "Mid".
		String[] args = new String[options.length + 6];
		// Records are kept in memory, so every start begins with an empty record store.
		String[] fixed = {"--device", "qlines/device.xml", "--usesystemclassloader", "--rms", "memory"};
		System.arraycopy(fixed, 0, args, 0, fixed.length);
		System.arraycopy(options, 0, args, fixed.length, options.length);
		args[args.length - 1] = "Mid";
		Headless.main(args);
		// The long wait covers the first load of the MIDlet's resources.
		waitFor("the language choice", () -> screen() == 10, 30000);
	}

	/** Starts the MIDlet, takes the first language and waits for the main menu. */
	public static void startAtMenu(String... options)
	{
		start(options);
		press(FIRE);
		waitForScreen(0);
	}

	public static int screen()
	{
		return ((Number) get(GameCanvas.class, "currentScreen")).intValue();
	}

	public static int selectedRow()
	{
		return ((Number) get(GameCanvas.class, "selectedRow")).intValue();
	}

	/** Presses keys one after another, each once the game has read the one before. */
	public static void press(int... codes)
	{
		for (int code : codes)
		{
			// The key goes straight to the canvas; once keyStates clears, the game loop has read
			// it, and the last 60 ms give the screen time to act on it.
			GameCanvas.instance.keyPressed(code);
			long end = System.currentTimeMillis() + 1000;
			while (anyKeyDown() && System.currentTimeMillis() < end)
			{
				sleep(10);
			}
			sleep(60);
		}
	}

	private static boolean anyKeyDown()
	{
		for (boolean down : GameCanvas.keyStates)
		{
			if (down)
			{
				return true;
			}
		}
		return false;
	}

	/** On a menu screen: goes down to the item that shows text textId and selects it. */
	public static void chooseItem(int textId)
	{
		int[] items = (int[]) get(GameCanvas.class, "menuItems");
		// menuItems holds pairs with the text id at each even index, so the item's place in the
		// menu is i / 2.
		for (int i = 0; i < items.length; i += 2)
		{
			if (items[i] == textId)
			{
				choose(i / 2);
				return;
			}
		}
		throw new AssertionError("no menu item " + textId + " on screen " + screen());
	}

	/** From the main menu: a quick game of the given mode and line length (their text ids). */
	public static void quickGame(int modeText, int lengthText)
	{
		chooseItem(2);
		waitForScreen(11);
		chooseItem(modeText);
		waitForScreen(12);
		chooseItem(lengthText);
		waitForScreen(8);
	}

	public static boolean storeExists(String name)
	{
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when no store exists at all.
		for (int i = 0; stores != null && i < stores.length; i++)
		{
			if (stores[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/** Empties the board through the game's own cells. */
	public static void clearBoard()
	{
		for (int x = 0; x < 10; x++)
		{
			for (int y = 0; y < 10; y++)
			{
				// An Actor of kind 0 and stage 0 is what the tests take for an empty cell.
				GameScreen.grid[x][y] = new Actor((short) 0, (short) 0);
			}
		}
	}

	public static void put(int x, int y, int kind, int stage)
	{
		GameScreen.grid[x][y] = new Actor((short) kind, (short) stage);
	}

	/** Moves the game's cursor with the joystick. */
	public static void cursorTo(int x, int y)
	{
		// One cell per press, x before y; the loops end only when the game moves the cursor.
		while (GameScreen.cursorX != x)
		{
			press(GameScreen.cursorX < x ? RIGHT : LEFT);
		}
		while (GameScreen.cursorY != y)
		{
			press(GameScreen.cursorY < y ? DOWN : UP);
		}
	}

	/** On a menu screen: goes down to item index and selects it. */
	public static void choose(int index)
	{
		for (int i = 0; i < index; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// The deadline is checked only after the condition fails, so a condition met late
			// still passes.
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			sleep(20);
		}
	}

	public static void waitForScreen(int id)
	{
		waitFor("screen " + id, () -> screen() == id, 5000);
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked so that tests need no throws clauses.
			throw new RuntimeException(e);
		}
	}

	public static Object get(Class<?> type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// The null receiver limits this to static fields.
			return field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Calls one of the game's own private methods. */
	public static Object call(Class<?> type, Object target, String name)
	{
		try
		{
			// Only methods without parameters; target is null for a static method.
			Method method = type.getDeclaredMethod(name);
			method.setAccessible(true);
			return method.invoke(target);
		}
		catch (ReflectiveOperationException e)
		{
			// A failure inside the called method arrives as InvocationTargetException and is
			// rethrown here as well.
			throw new RuntimeException(e);
		}
	}
}
