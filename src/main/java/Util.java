/*
 * Provides static helpers shared across the game: opening root resources through Mid.ins, reading
 * byte and short arrays, turning MIDP anchor flags into drawing offsets, clipping to a bounds
 * rectangle, and small integer conversions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Util
{
	public static DataInputStream openResource(String name)
	{
		// A leading slash makes the name absolute from the resource root.
		return new DataInputStream(Mid.ins.getClass().getResourceAsStream("/" + name));
    }
	public static byte[] readBytes(DataInputStream in, int amount) throws IOException
	{
	    byte[] data = new byte[ amount ];
	    in.readFully( data );
	    return data;
	}
	public static short[] readShorts(DataInputStream in, int amount) throws IOException
	{
	    short[] data = new short[ amount ];
	    for (int i = 0; i < amount; i++)
	    {
	        data[i] = in.readShort();
	    }
	    return data;
	}
	public static int anchorOffsetX(int dimension, int anchor)
	{
	    // HCENTER is checked before RIGHT; width 30 gives -15 with HCENTER and -30 with RIGHT, and
	    // any other anchor gives 0.
	    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
	    {
	        return -(dimension >>> 0x01);
	    }
	    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
	    {
	        return -dimension;
	    }
	    return 0;
	}
	public static int anchorOffsetY(int dimension, int anchor)
	{
	    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
	    {
	        return -(dimension >>> 0x01);
	    }
	    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
	    {
	        return -dimension;
	    }
	    return 0;
	}
	public static void clipTo(Graphics g, int[] bounds)
	{
	    // bounds are left, top, right, bottom. The clip is set only when right, capped at the
	    // screen width, lies past left clamped at zero, and likewise vertically; otherwise the
	    // current clip is kept.
	    if (min(bounds[2], GameCanvas.screenWidth) > clampToZero(bounds[0]) && min(bounds[3], GameCanvas.screenHeight) > clampToZero(bounds[1]))
	    {
	        g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	    }
	}
	private static int min(int value1, int value2)
	{
	    return (value1 < value2) ? value1 : value2;
	}
	private static int clampToZero(int value)
	{
	    return (value > 0) ? value : 0;
	}
	public static int abs(int value)
	{
	    // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
	    return (value > 0) ? value : -value;
	}
	public static short toUnsignedByte(int value)
	{
	    // Reads a signed byte value as unsigned: -1 gives 255, -128 gives 128, and non-negative
	    // values are unchanged.
	    return (short) (value + ((value >= 0) ? 0 : 256));
	}
}
