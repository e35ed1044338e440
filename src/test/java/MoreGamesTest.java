/*
 * Starts the MIDlet with properties read from a test JAD file and picks the more-games menu item.
 * It then waits both for the MIDlet to end and for the emulator to report a message naming the
 * site.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest extends Phone
{
	@Test
	public void moreGamesOpensTheSiteAndEndsTheMidlet()
	{
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// Registered before the start, so messages from the whole run are collected.
		Message.addListener((level, title, text, thrown) -> messages.add(text));
		startAtMenu("--propertiesjad", "src/test/resources/moregames.jad");
		chooseItem(6);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Mid.ins, 5000);
		waitFor("the site", () -> messages.toString().contains("http://games.example/qlines"), 5000);
	}
}
