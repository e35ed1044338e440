/**
 * Global sound and vibration switches, read by SpriteSheet.textBytes for option labels.
 */
public final class Flags
{
	public static boolean soundOn = false;
	public static boolean vibrationOn = true;
}
