/*
 * Serves as the MIDlet entry point: it stores itself in Mid.ins for the resource loaders, shows a
 * GameScreen, and forwards start and pause to GameCanvas.instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet
{
	public static Mid ins;
	public Mid()
	{
		Mid.ins = this;
		Display.getDisplay(this).setCurrent(new GameScreen());
	}
	protected void startApp()
	{
		GameCanvas.instance.showNotify();
	}
	protected void pauseApp()
	{
		GameCanvas.instance.hideNotify();
	}
	protected void destroyApp(boolean cond)
	{
		notifyDestroyed();
	}
}
