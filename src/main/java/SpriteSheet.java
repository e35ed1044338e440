/*
 * Holds a bitmap font and the game's text sets in static state, and draws text as byte strings of
 * glyph indices. load reads the glyph metrics, the character map and the sheet image, and must run
 * before encode or any drawing. loadTexts reads the text sets. drawRun clips to each glyph in turn
 * and draws the whole sheet offset beneath it. wrap turns a text into line start offsets, and
 * drawList draws a scrollable window of those lines with a scroll bar, consuming the up and down
 * key states.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/** Image used for font */
	private static Image sheet;
	
	/** Glyph positions in the image, glyph widths and the font metrics */
	private static byte[] glyphLeft, glyphTop, widths;
	/**
	 * cellHeight is the row height used for vertical alignment and list layout; lineSpacing is the
	 * advance given to any byte without a glyph, such as the space marker; gap is added between
	 * glyphs.
	 */
	private static byte cellHeight, lineSpacing, gap;
	
	/** Character to glyph mapping, one line per glyph */
	private static String charMap;
	
	/** Text sets: the bytes of every text and where each text starts */
	private static byte[][] texts;
    /**
     * For each set, the byte offset where each text begins. Text id runs from textStarts[set][id]
     * to textStarts[set][id + 1], so each set holds one more start than it has texts.
     */
    private static short[][] textStarts;
    /**
     * Shift amounts for negativeShift. Index 0 shifts by 31, which gives 0 for any non-negative
     * value; index 1 halves the value (center or middle); index 2 keeps the full value (right or
     * bottom).
     */
    private static int[] shifts = {0x1F,0x01,0x00};
    /**
     * Set read by drawTextId, wrapLines and the short drawList.
     */
    public static int currentSet = 0;
    
	/** Loads the glyph definitions, the character map and the image */
	public static final void load(String name)
	{
		try
		{
			/** Loading the .def data */
			DataInputStream in = openStream( name + ".def" );
			// The .def layout is a glyph count byte, then one byte per glyph for left, top and
			// width, then the three metric bytes. The count is at most 255, so byte 255, the -1
			// marker, never names a glyph.
			int numGlyphs = in.readUnsignedByte();
			glyphLeft = readBytes( in, numGlyphs );
			glyphTop = readBytes( in, numGlyphs );
			widths = readBytes( in, numGlyphs );
			cellHeight = in.readByte();
			lineSpacing = in.readByte();
			gap = in.readByte();
			gap  = 0;
			in.close();
			// loadMap needs widths to know how many glyph entries to read, so it must run after
			// the .def data.
			loadMap(name + ".map");
			sheet = Image.createImage( "/" + name + ".png" );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/** Loading the .map data */
	private static final void loadMap(String name)
	{
		DataInputStream in = openStream( name );
		int i=0;
		charMap = "";
		try
		{
			// Skips two leading bytes, then reads 16-bit characters low byte first; each newline
			// closes one glyph's entry, and reading stops after one entry per glyph.
			in.skip(2);
			while (i < widths.length)
			{
				char ch = (char) (in.read() & 0xff | (0xff & in.read()) << 8);
				if (ch == 0xffff) // both reads at the end of the stream
				{
					break;
				}
				if (ch == 10)
				{
					i++;
				}
				charMap += ch;
			}
			try
			{
			    in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static DataInputStream openStream(String name)
	{
		return new DataInputStream(Mid.ins.getClass().getResourceAsStream("/" + name));
	}
	private static byte[] readBytes(DataInputStream in, int amount) throws IOException
	{
	    byte[] data = new byte[ amount ];
	    in.readFully( data );
	    return data;
	}
	private static short[] readShorts(DataInputStream in, int amount) throws IOException
	{
	    short[] data = new short[ amount ];
	    for (int i = 0; i < amount; i++)
	    {
	        data[i] = in.readShort();
	    }
	    return data;
	}
	/** 
	 * Horizontal Alignment:
	 *     0           1          2
	 *   Left        Center      Right
	 * 
	 * Vertical Alignment:
	 *     0           1          2
	 *   Top         Middle      Bottom
	 */
	public static final void drawTextId(Graphics g, int id, int x, int y, int align)
	{
		// -1 means no text and nothing is drawn; other negative ids go through the special cases
		// in textBytes.
		if (id != -1)
		{
			drawText(g, textBytes( id, SpriteSheet.currentSet ), x, y, align);
		}
	}
	
	public static final void drawText(Graphics g, byte[] msg, int x, int y, int align)
	{
		drawRun(g, msg, 0, msg.length, x, y, align);
	}
	
	public static final void drawRun(Graphics g, byte[] msg, int from, int to, int x, int y, int mode)
	{
		try
		{
			// The low two mode bits set horizontal alignment and the rest set vertical, as listed
			// above. For example, mode 5 with a 40-pixel run and cellHeight 12 moves the start 20
			// left and 6 up.
			if ((mode & 0x03) != 0) // center or right justify
			{
				x += negativeShift( mode & 0x03, measure( msg, from, to ) );
			}
			if ((mode >>> 0x02) != 0) // middle/bottom justify
			{
		    	y += negativeShift( mode >>> 0x02, cellHeight );
			}
	    	for (int i = from; i < to; i++)
	    	{
	    		byte space = gap;
				int index = (msg[i] & 0xff), realwidth = widthOf( index );
	            // Bytes at or past the glyph count draw nothing but still advance x by lineSpacing
	            // through widthOf.
	            if (index < widths.length)
		        {
		            byte height = cellHeight;
		            // negativeShift index 0 is 0 for any non-negative width, so each glyph's
		            // top-left sits at the pen position.
		            int drawX = x + negativeShift( 0, realwidth );
		            int drawY = y + negativeShift( 0, height );
		            g.setClip( drawX, drawY, realwidth, height );
		            // The sheet is shifted so that this glyph's cell lands inside the clip;
		            // masking reads the offsets as 0 to 255.
		            g.drawImage( sheet, drawX - (glyphLeft[index]&0xff), drawY - (glyphTop[index]&0xff), Graphics.TOP | Graphics.LEFT );
			    }
	            x += (space + realwidth);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The clip is reset to the full screen, not restored to what the caller had set.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	/** 
	 * Loads the text sets t0, t1, ... 
	 */
	public static final void loadTexts(String name)
	{
		// Counts consecutive resources /t0, /t1 and so on to size the arrays. It then reads set i
		// from name + i: an unsigned short count followed by that many start offsets, then an
		// unsigned short length followed by the text bytes. A set that fails to load stays null.
		int x = 0;
        for (x = 0; GameCanvas.resourceExists("/t" + x); x++)
        {
        }
        SpriteSheet.textStarts = new short[x][];
        SpriteSheet.texts = new byte[x][];
        for (int i = 0; i < x; i++)
        {
            try
            {
        		DataInputStream in = openStream(name + i);
        		SpriteSheet.textStarts[i] = readShorts(in, in.readUnsignedShort());
        		SpriteSheet.texts[i] = readBytes(in, in.readUnsignedShort());
        		in.close();
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
	}
	private static int widthOf(int index)
	{
	    // The index is masked to 0 to 255, so signed bytes such as -1 become 255.
	    if ((index &= 0xff) >= widths.length)
	    {
	        return lineSpacing;
	    }
	    return widths[index];
	}
	private static int measure(byte[] msg, int start, int end)
	{
	    // Sums the widths with gap between each pair and no trailing gap; widths 5 and 7 with gap
	    // 1 give 13, and an empty or reversed range gives 0.
	    int amount = 0;
	    if (start < end)
	    {
	        byte space = gap;
	        for (int i = start; i < end; i++)
	        {
	            amount += (space + widthOf( msg[i]));
	        }
	        amount -= space;
	    }
	    return amount;
	}
	public static final int getCellHeight()
	{
		return cellHeight;
	}
	private static int negativeShift(int index, int value)
	{
	    return -(value >>> shifts[index]);
	}
	public static final byte[] textBytes(int id, int set)
	{
        // Ids 0 and up copy that text from the set. -1 and ids -4 to -9 yield the single byte -1.
        // -2 and -3 join text 11 or 12, a -1 byte, then text 15 when the matching flag is true and
        // 16 otherwise. Ids -10 and below return text 0 of set -id - 10, so -12 gives set 2's
        // first text.
        byte[] data = (id < 0) ? new byte[] { -1 }
        			: copyRange(texts[set], textOffset( id, set ), textLength( id, set ));
        switch (id)
        {
        	case -3:
        		data = join(copyRange(texts[set], textOffset( 12, set ), textLength( 12, set )), textBytes( (Flags.vibrationOn) ? 15 : 16, set ), (byte) -1);
        		break;
        	case -2:
        		data = join(copyRange(texts[set], textOffset( 11, set ), textLength( 11, set )), textBytes( (Flags.soundOn) ? 15 : 16, set ), (byte) -1);
        		break;
        	default:
        	  	if (id <= -10)
        	  	{
        	  	    data = copyRange(texts[ -id - 10 ], textOffset( 0, -id - 10 ), textLength( 0, -id - 10 ));
        		}
        		break;
        }
        return data;
	}
	private static int textOffset(int id, int set)
	{
	    return textStarts[set][id] & 0xFFFF;
	}
	private static int textLength(int id, int set)
	{
	    return textOffset( id + 1, set ) - textOffset( id, set );
	}
	private static byte[] copyRange(byte[] source, int start, int width)
	{
	    byte[] data = new byte[width];
	    System.arraycopy( source, start, data, 0, data.length );
	    return data;
	}
	public static final byte[] join(byte[] data1, byte[] data2, byte join)
	{
	    // The result is data1, then the join byte, then data2, one byte longer than both inputs
	    // together.
	    byte[] data = new byte[(data1.length + data2.length) + 1];
	    System.arraycopy( data1, 0, data, 0, data1.length );
	    data[data1.length] = join;
	    System.arraycopy(data2, 0, data, data1.length + 1, data2.length);
	    return data;
	}
	public static short[] wrapLines(int id, int width)
	{
	    // -1 yields a one-element array holding 0; other ids wrap text id of currentSet.
	    if (id == -1)
	    {
	        return new short[1];
	    }
	    return wrap(texts[currentSet], textStarts[currentSet][id], textStarts[currentSet][id + 1], width);
	}
	// query for whitespace and line breaks
	public static short[] wrap(byte[] msg, int start, int end, int width)
	{
		// Resets GameCanvas.scrollY as a side effect, and returns null for a null message or a
		// zero width.
		GameCanvas.scrollY = 0;
	    if (msg == null || width == 0)
	    {
	        return null;
	    }
	    // Sized for at most two recorded starts per byte plus the tail.
	    int[] lines = new int[2 * (end - start) + 2];
	    int count = 0, index = start, marker = start;
	    int i;
	    // Byte -2 forces a break. Byte -1, the space, is a break candidate and marker keeps the
	    // last one, so a line whose text reaches width is cut just after the previous space. The
	    // result ends with end, so line k spans list[k] to list[k+1].
	    for (i = start; i < end; i++)
	    {
	        if (msg[i] == -2)
	        {
	            if (measure( msg, index, i ) >= width)
	            {
	                lines[count++] = index;
	                lines[count++] = marker + 1;
	            }
	            else
	            {
	                lines[count++] = index;
	            }
	            index = i + 1;
	            marker = i + 1;
	        }
	        else
	        {
	            if (msg[i] == -1)
	            {
	                if (measure( msg, index, i ) >= width)
	                {
	                    lines[count++] = index;
	                    index = marker + 1;
	                }
	                marker = i;
	            }
	        }
	    }
	    // Example with 10-pixel glyphs, lineSpacing 10, gap 0, width 30 and bytes a b -1 c d -1 e
	    // f: the second space measures 50, records 0 and moves index to 3. Here 3 to 8 measures
	    // 50, so 3 and 6 are added, giving 0, 3, 6, 8 for the lines "ab ", "cd " and "ef".
	    if (measure( msg, index, i ) >= width)
	    {
	        lines[count++] = index;
	        lines[count++] = marker + 1;
	    }
	    else
	    {
	        lines[count++] = index;
	    }
	    short[] linesRef = new short[count + 1];
	    for (int j = 0; j < count; j++)
	    {
	        linesRef[j] = (short) lines[j];
	    }
	    linesRef[count] = (short) end;
	    return linesRef;
	}
	public static int drawList(Graphics g, short[] list, int offset, int[] bounds, int flag)
	{
	    // Uses the current set's bytes and passes 5 in place of flag; the other overload draws any
	    // value except 0 and 2 centered.
	    return drawList(g, texts[currentSet], list, offset, bounds, 5);
	}
	public static int drawList(Graphics g, byte[] msg, short[] list, int offset, int[] bounds, int flag)
	{
	    // Draws the wrapped lines that fit in bounds, starting at line offset, and returns the
	    // updated offset for the caller to keep. Each handled key state is cleared, so one press
	    // scrolls one line.
	    if (list == null || msg == null)
	    {
	        return offset;
	    }
	    // Rows that fit, and a top margin that centers a shorter list. For example, height 60,
	    // cellHeight 12 and 3 lines give 5 rows and yoff (60 - 36) / 2 = 12.
	    int displayAmount = (bounds[3] - bounds[1]) / cellHeight;
	    int yoff = ((bounds[3] - bounds[1]) - (Math.min(displayAmount, list.length - 1) * cellHeight)) / 2;
	    if (GameCanvas.keyStates[GameCanvas.KEY_UP])
	    {
	        if (offset > 0)
	        {
	            offset --;
	        }
	        if (offset < 0)
	        {
	            offset = 0;
	        }
	        GameCanvas.keyStates[GameCanvas.KEY_UP] = false;
	    }
	    else if (GameCanvas.keyStates[GameCanvas.KEY_DOWN] && list.length > displayAmount)
	    {
	        // Stops at the last full page: with 10 lines (list length 11) and 5 rows, offset never
	        // passes 5.
	        if (offset < (list.length - 1) - displayAmount)
	        {
	            offset++;
	        }
	        if (displayAmount > list.length)
	        {
	            offset = 0;
	            displayAmount = list.length - 1 - displayAmount;
	        }
	        GameCanvas.keyStates[GameCanvas.KEY_DOWN] = false;
	    }
	    if (offset < 0)
	    {
	        offset = 0;
	    }
	    int i;
	    for (i = offset; i < offset + displayAmount; i++)
	    {
	        // list[i + 1] must exist, since each line ends where the next begins.
	        if (i + 1 < list.length)
	        {
			    int x = ((bounds[2] + bounds[0]) / 2), y = yoff + bounds[1] + (cellHeight * (i - offset));
				// Flags 0 and 2 draw at the bounds' edges with no vertical centering; any other
				// value becomes 1 and is drawn centered using yoff. The flag then serves directly
				// as the drawRun mode.
				if (flag == 0) // left align
				{
				    x = bounds[0] + 2;
				    y = bounds[1] + (cellHeight * (i - offset));
				}
				else if (flag == 2) // right align
				{
				    x = bounds[2] - 3;
				    y = bounds[1] + (cellHeight * (i - offset));
				}
				else // alignment is defaulted to center
				{
					flag = 1;
			    }
			    drawRun(g, msg, list[i], list[i + 1], x, y, flag);
	        }
	    }
	    // The scroll bar runs down the right screen edge, 3 pixels wide, between one rowHeight
	    // from the top and one from the bottom. The thumb starts incrementalHeight per line below
	    // its top and spans displayAmount lines.
	    if (list.length > displayAmount)
	    {
		    int totalHeight = (GameCanvas.screenHeight - GameCanvas.rowHeight) - GameCanvas.rowHeight;
		    g.setClip(GameCanvas.screenWidth - 3, GameCanvas.rowHeight, 3, (GameCanvas.screenHeight - GameCanvas.rowHeight) - GameCanvas.rowHeight);
		    g.setColor(0x4E2B39);
		    g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.rowHeight, 3, totalHeight);
		    int incrementalHeight = (totalHeight / (list.length - 1)) + 1;
		    g.setColor(0xCB8B5C);
		    g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.rowHeight + (incrementalHeight * offset), 3, incrementalHeight * displayAmount);
	    	g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	    return offset;
	}
	/** Takes a string and converts it into font table indexes */
	public static final byte[] encode(String msg)
	{
	    // Maps ' ' and '\r' to -1 and '\n' to -2; any other character gets the index of the map
	    // entry that holds it, counted by the newlines passed. With map "A\nB\n", 'B' is found
	    // after one newline and becomes 1. Characters missing from a non-empty map become -1.
	    byte[] symbol = new byte[msg.length()];
	    try
	    {
			for (int i = 0; i < msg.length(); i++)
			{
			    if (msg.charAt(i) == ' ')
			    {
			        symbol[i] = -1;
			        continue;
			    }
			    if (msg.charAt(i) == '\n')
			    {
			        symbol[i] = -2;
			        continue;
			    }
			    if (msg.charAt(i) == '\r')
			    {
			        symbol[i] = -1;
			        continue;
			    }
			    int index = 0, symbolId = 0;
			    while (index < charMap.length())
			    {
			        if (charMap.charAt(index) == '\n')
			        {
			            symbolId++;
				    }
				    if (charMap.charAt(index) == msg.charAt(i))
				    {
				    	symbol[i] = (byte) (symbolId);
				        break;
			        }
				    symbol[i] = -1;
				    index++;
			    }
	    	}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return symbol;
	}
	public static int getSetCount()
	{
		// Number of sets that loadTexts found.
		return textStarts.length;
	}
}
