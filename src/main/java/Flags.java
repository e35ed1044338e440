public final class Flags
{
	public static boolean flipped = false;
	public static boolean enabled = true;
}
