import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Util
{
	static
	{
		int[] shifts = {0x1F, 0x01, 0x00};
		new Random();
	}
	public static DataInputStream openResource(String name)
	{
		return new java.io.DataInputStream(Mid.ins.getClass().getResourceAsStream("/" + name));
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
	public static int mirrorOffsetX(int dimension, int transform)
	{
	    if ((transform & 0x1) == 1)
	    {
	        return -(dimension >>> 0x01);
	    }
	    if ((transform & 0x8) == 8)
	    {
	        return -dimension;
	    }
	    return 0;
	}
	public static int mirrorOffsetY(int dimension, int transform)
	{
	    if ((transform & 0x2) == 2)
	    {
	        return -(dimension >>> 0x01);
	    }
	    if ((transform & 0x20) == 32)
	    {
	        return -dimension;
	    }
	    return 0;
	}
	public static void clipTo(Graphics g, int[] bounds)
	{
	    if (min(bounds[2], GameCanvas.screenWidth) > clampToZero(bounds[0], 0) && min(bounds[3], GameCanvas.screenHeight) > clampToZero(bounds[1], 0))
	    {
	        g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	    }
	}
	private static int min(int value1, int value2)
	{
	    return (value1 < value2) ? value1 : value2;
	}
	private static int clampToZero(int value, int v)
	{
	    return (value > 0) ? value : 0;
	}
	public static int abs(int value)
	{
	    return (value > 0) ? value : -value;
	}
	public static short toUnsignedByte(int value)
	{
	    return (short) (value + ((value >= 0) ? 0 : 256));
	}
}
