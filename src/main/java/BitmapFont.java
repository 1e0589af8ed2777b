import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text either with the system font or with glyphs built from line segments. Text passed
 * through wrap can highlight spans marked with <b> and <b/>.
 */
public final class BitmapFont {

	private int fontIndex = 0;
	
	public static boolean nativeFont = false;
	
	public static int rotation = 0;
	
	public byte[][][] glyphData;
	
	private int[] boldRanges = new int[200];
	
	private int colorCursor = 0;
	
	private int boldRangeCount = 0;
	
	private boolean inlineGlyphs = false;
	
	// string that defines the available ASCII characters of a font
	public String charset = null;
	
	// height to be used for lining text
	public int lineHeight = 0;
	
	public static Font systemFont = null;
	
	public static boolean noHyphen = false;
	
	private int[] colorRuns = null;
	
	public static Graphics graphics = null;
	
	private static int screenWidth;
	
	private static int screenHeight;
	
	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}
	
	public BitmapFont(int index) 
	{
		// Constructor:
		// The BitMap Font Engine may load a font in Native or Emulated mode.
		// Native mode will use the systems default font whilst Emulated mode will load the fonts glyph data, and draw
		// the characters itself using lines.
				
		if (nativeFont == false)
		{
			fontIndex = index;

			try 
			{
				// The resource holds a UTF charset, a boolean, a height byte, and then, per
				// character, a width byte, a segment count byte and three bytes per segment. When
				// the boolean is true, glyphData entries are left null.
				InputStream in = "".getClass().getResourceAsStream("/font" + index + ".index");
				DataInputStream dataIn = new DataInputStream(in);
				
				charset = dataIn.readUTF();
			
				inlineGlyphs = dataIn.readBoolean();
				
				int length = charset.length();
				
				// create storage space
				
				glyphData = new byte[length][][];
			
				// read height (byte)
				
				lineHeight = dataIn.readByte();
				
				if (inlineGlyphs == false)
				{
					for (int i = 0; i < length; i++)
					{
						// read width (byte)
						
						int width = dataIn.readByte();
						
						glyphData[i] = new byte[2][];
						
						// width information
						
						glyphData[i][0] = new byte[] { (byte) width };
					
						// number of line segments (unsigned byte)
						
						int size = dataIn.readByte();
						
						// Char data
						
						if (size < 0)
						{
							// The segment count is stored unsigned, so -1 read as a signed byte
							// becomes 255 segments, or 765 bytes.
							size = 256 + size;
						}
						
						byte[] glyph = new byte[size * 3];
						dataIn.readFully(glyph);
						glyphData[i][1] = glyph;
					}
				}
			
				// Clean up
				
				dataIn.close();
				in.close();

				System.gc();
			} 
			catch (IOException e) 
			{
				// The exception is only printed, so charset may stay null or glyphData may be only
				// partly filled.
				e.printStackTrace();
			}
		}
		else
		{
			// create system font
			
			systemFont = Font.getDefaultFont();
			// In native mode fontIndex holds the font height rather than an index.
			fontIndex = systemFont.getHeight();
			lineHeight = fontIndex;
		}
	}
	
	/**
	 * Enables highlight coloring; the current graphics color is kept as the normal color.
	 */
	public final void startColorMode(int color)
	{
		colorMode = true;
		colorPos = 0;
		colorCursor = 0;
		
		highlightColor = color;
		// This reads the current color from graphics, so setGraphics must have been called first.
		normalColor = graphics.getColor();
	}
	
	public final void endColorMode()
	{
		colorMode = false;
		colorPos = 0;
		colorCursor = 0;
	}
	
	// Sets the Graphics object used by all drawing calls
	public static void setGraphics(Graphics newGraphics)
	{
		graphics = newGraphics;
	}
	
	public final void drawString(String str, int x, int y, int alignment)
	{
		if (str == null)
		{
			return;
		}
		
		int w = this.stringWidth(str);

		if (colorMode == true)
		{	
			// Each call takes the next line start that wrap stored in colorRuns, so wrapped lines
			// must be drawn in the order wrap returned them.
			if (colorRuns == null)
			{
				// force color mode to shut off
				
				colorMode = false;
			}
			else
			{
				// Were about to draw, so load in the first color position
				
				if (colorCursor >= colorRuns.length)
				{
					// Were running off the area, so flag this and continue
					
					colorMode = false;
				}
				else
				{
					// Support Array Found, use color position 
					
					colorPos = colorRuns[colorCursor];
					
					// Advance and move onto the next colored row
					
					colorCursor++;
				}
			}
		}
		
		// Bitwise logical operations used to find the horizontal alignment applied
		
        switch (alignment & 13) {
	        // Masking with 13 keeps only LEFT, HCENTER and RIGHT. LEFT, or no horizontal flag,
	        // leaves x as given.
	        case Graphics.RIGHT:
	        	x -= w;
	        break;
	        case Graphics.HCENTER:
	        	x -= w / 2;
	        break;
        }
        
        // Bitwise logical operations used to find the vertical alignment applied
        
		switch (alignment & 114) {
	        // Masking with 114 keeps TOP, BOTTOM, VCENTER and BASELINE. BASELINE puts the baseline
	        // two pixels above the bottom of the line.
	        case Graphics.BOTTOM:
	        	y -= lineHeight;
	        break;
	        case Graphics.VCENTER:
	        	y -= lineHeight/2;
	        break;	
	        case Graphics.BASELINE:
	        	y -= lineHeight - 2;
	        break;

		}
			
		for (int i = 0; i < str.length(); i++)
		{
			// Grab a character from a string and draw to the screen
			
			char c = str.charAt(i);
			
			// check to see if the char exists (the system font has every char)
			if (nativeFont || charset.indexOf("" + c) != -1)
			{
				int wCh = charWidth(c);
				// Alignment is 0 here because the whole string has already been positioned.
				drawChar(c, x, y, 0);
				x += wCh;
			}

		}
	}
	
	private boolean colorMode = false;
	
	private int colorPos = 0;

	private int highlightColor = 0;

	private int normalColor = 0;
	
	private static boolean spacingEnabled = false;
	
	private static int extraSpacing = 1;

	private void drawChar(char ch, int x, int y, int alignment)
	{
		// In native mode 0 only marks the character as available; glyphData is not read.
		int index = nativeFont ? 0 : charset.indexOf("" + ch);
		
		// Ensure the font object has the char requested
		
		if (index == -1)  // if true, the supplied character is not part of the font object
		{
			return;
		}
		
		// At this point in the code, the font has the requested character.
		
		if (colorMode == true)
		{		
			// colorPos advances once per drawn character and is compared with positions in the
			// tag-stripped text.
			if (inBoldRange(colorPos))
			{
				graphics.setColor(highlightColor);
			}
			else
			{
				graphics.setColor(normalColor);
			}
			
			colorPos++;
		}
		
		//Drawing the character
		
		int w = charWidth(ch);
		
        // Bitwise logical operations used to find the horizontal alignment applied

		switch (alignment & 13) {
        
	        case Graphics.RIGHT:
	        	x -= w;
	        break;
	        case Graphics.HCENTER:
	        	x -= w/2;
	        break;
		}
        
        // Bitwise logical operations used to find the vertical alignment applied
        
		switch (alignment & 114) {
	        case Graphics.BOTTOM:
	        	y -= lineHeight;
	        break;
	        case Graphics.VCENTER:
	        	y -= lineHeight/2;
	        break;	
	        case Graphics.BASELINE:
	        	y -= lineHeight - 2;
	        break;

		}
			
		// The clip is restored after drawing; the native branch returns before that restore.
		int cX = graphics.getClipX();
		int cY = graphics.getClipY();
		int cW = graphics.getClipWidth();
		int cH = graphics.getClipHeight();
		int dx, dy;

		
		// If the engine is running in Native font mode, the character is drawn with the current system font.
		if (nativeFont)
		{
			graphics.drawChar(ch, x, y, alignment);
			return;
		}
		else
		{
			// Draw character using line instancing!
			// Each glyph entry holds three bytes: x offset, y offset and line length.
	
			byte[][] glyph = glyphData[index];
			
			for (int i = 0; i < (glyph[1].length/3); i++)
			{
				byte beginX = glyph[1][i * 3 + 0];
				byte beginY = glyph[1][i * 3 + 1];
				int length = glyph[1][i * 3 + 2];
				
				if (spacingEnabled)
				{
					length += extraSpacing;
				}
				
				dx = 0;
				dy = 0;
	
				int lineX;
				int lineY;
				
				// 1 and 3 are rotated screen orientations, lines are drawn vertically
				switch(rotation)
				{
					// Rotation 1 draws each segment downward and mirrors the glyph's vertical
					// offset from y + lineHeight.
					case 1:
					{
						lineX = (y + lineHeight) - beginY; 
						lineY = x + beginX;
						dy = length;
						break;
					}
					// Rotation 3 mirrors both axes against the screen size, so setScreenSize must
					// have been called first.
					case 3:
					{
						lineX = (screenWidth - y) - lineHeight + beginY;
						lineY = (screenHeight - x) - beginX - length;	
						dy = length;
						break;
					}
					default:
					{
						lineX = x + beginX;
						lineY = y + beginY;
						dx = length;
						break;
					}
				}
				
				// 	If the drawLine's x1, y1, x2, y2 vales are outside the max width and height, dont draw right now				
				if (cX <= lineX + dx    && 
				    cY <= lineY + dy   &&
					cX + cW >= lineX      && 
					cY + cH >= lineY)
				{
					graphics.drawLine(lineX, lineY, lineX + dx, lineY + dy);
				}
			}
		}
		
		// Clean up
		
		graphics.setClip(cX, cY, cW, cH);
		
	}
	
	/**
	 * boldRanges holds start and end pairs at indices 2i and 2i+1, with the end excluded. For
	 * example, "a<b>bc<b/>d" gives the pair 1..3, so positions 1 and 2 are highlighted. The array
	 * holds up to 100 pairs.
	 */
	private boolean inBoldRange(int position)
	{
		// Parse bold ranges!
		
		for (int i = 0; i < (boldRangeCount >> 1); i++)
		{
			if ((boldRanges[i << 1] <= position) && 
			   (boldRanges[(i << 1) + 1] > position))
			{
				return true;
			}
		}
		return false;
	}
	
	private int stringWidth(String string)
	{
		// Find size for the string supplied.
		
		int width = 0;
		
		for (int i = 0; i < string.length(); i++)
		{
			width += charWidth(string.charAt(i));
		}
		return width ;
	}
	
	private int charWidth(char ch)
	{
		
		// Check if its engine is running in Native font mode
		
		if (nativeFont == true)
		{
			return systemFont.charWidth(ch);
		}

		// Otherwise it's running in Emulated font mode
		
		// Find the index of the character from within the fonts charset string.
		
		int index = charset.indexOf(ch);
		
		if (index == -1)
		{
			// A character outside the charset is printed and counts as zero width.
			System.out.println(ch + ":" + (int) ch);
			return 0;
		}

		// Read character size (byte) and return the value back.
		
		if (spacingEnabled)
		{
			return glyphData[index][0][0] + extraSpacing;
		}
		else
		{
			return glyphData[index][0][0];
		}
	}
	
	/**
	 * Splits text into lines no wider than width pixels. A '^' forces a break. When highlighting
	 * is on, each line's start position in the tag-stripped text is stored in colorRuns for
	 * drawString.
	 */
	final public String[] wrap(String str, int width)
	{
		// Wraps a string to fit it to the requested width.
		
		// Parse colors and return a storage format for position calculation
		
		str = parseTags(str);  // Typically str will have <b> and <b/> tags in it that have no associated width.
		                       // They are stored by this procedure and then removed from the str
		int cursor = 0;
		
		Vector strings = new Vector();
		
		int newLine = 0;
		
		String line = null;
		
		// Room for up to 100 line starts.
		int[] colorArray = new int[100];  // An array of 100 places
		int index = 0;
		
		while (cursor < str.length()) 
		{
			// remove empty spaces at line beginning
			
			while (str.charAt(cursor) == ' ')
			{
				cursor += 1;
				
				if (cursor >= str.length())
				{
					break;
				}
				
				if (str.charAt(cursor) == '^')
				{
					cursor += 1;
				}
			}
			
			// next line break
			
			newLine = findBreak(str, cursor, width);
			line = null;
			
			// additional line skip when cursor doesn't move forward
			
			if ((newLine == cursor) && (newLine < str.length()) && (str.charAt(newLine) != '^'))
			{
				// break inside the word, appending a hyphen unless disabled
				
				int possibleNewLine = newLine;
				String suffix = null;
				
				if (noHyphen)
				{
					suffix = "";
				}
				else
				{
					suffix = "-";
				}
				
				while (newLine < str.length())
				{
					String possibleLine = str.substring(cursor, newLine) + suffix;
				
					int possibleWidth = stringWidth(possibleLine);
					
					if (possibleWidth <= width)
					{
						possibleNewLine = newLine;
						newLine ++;
						line = possibleLine;
					}
					else
					{
						break;
					}
				}
				
				newLine = possibleNewLine;	
			}
			else
			{
				line = str.substring (cursor, newLine);
				// Shortens the line to the longest prefix up to the break that fits the width.
				int possibleNewLine = cursor - 1;
				
				for (int i = cursor; i <= newLine; i++)
				{
					String possibleLine = str.substring (cursor, i);  // Excluding last char of current non matching sequence
					int possibleWidth = stringWidth(possibleLine);
					
					if (possibleWidth <= width)
					{
						possibleNewLine = i;
						
						line = possibleLine;
					}
					else
					{
						break;
					}
				}
				newLine = possibleNewLine;
			}
			
			if (colorMode)
			{
				colorArray[index] = cursor;
				index++;
			}
			
			strings.addElement(line);
			cursor = newLine;
			
			// Consumes the '^' so the next line does not start with it.
			if ((newLine < str.length()) && (str.charAt(newLine) == '^'))
			{
				cursor++;
			}
		}
		
		String[] wrappedStrings = new String[strings.size()];
		strings.copyInto(wrappedStrings);
		
		if (colorMode)
		{
			colorRuns = new int[wrappedStrings.length];
			System.arraycopy(colorArray, 0, colorRuns, 0, colorRuns.length);
		}
		
		return wrappedStrings;
	}

	
	/**
	 * Removes each <b> and the <b/> after it, and records their positions in the stripped text.
	 * Finding any <b> turns colorMode on.
	 */
	private String parseTags(String str)
	{
		// reset bold ranges
		boldRangeCount = 0;
		
		int cursor = 0;
		
		do
		{
			cursor = str.indexOf("<b>");
			
			if (cursor == -1)
			{
				return str;
			}
			
			 str = str.substring(0, cursor) + str.substring(cursor + 3);
			 
			 boldRanges[boldRangeCount] = cursor;
			 
			 colorMode = true;
			 
			 boldRangeCount++;
			 
			 cursor = str.indexOf("<b/>");
			 
			 str = str.substring(0, cursor) + str.substring(cursor + 4);
			 
			 boldRanges[boldRangeCount] = cursor;
			 
			 boldRangeCount++;
		}
		while(true);
	}

	/**
	 * Returns the next '^' if it comes before any space. Otherwise it returns the last space whose
	 * preceding text is narrower than width, or the cursor when nothing fits. With noHyphen set,
	 * spaces are not used as breaks.
	 */
	private int findBreak(String str, int cursor, int width)
	{
		// Find the next valid line break, its lowest value against using ^ or a space
		
		int newLine = cursor;
		
		int nextTag = str.indexOf('^', cursor);
		
		int nextSpace = -1;
		
		if (noHyphen == false)
		{
			nextSpace = str.indexOf(' ', cursor);
		}
		
		// Determine if theres a tag
	
		if ((nextTag != -1) && ((nextTag < nextSpace) || (nextSpace == -1))) 
		{
			newLine = nextTag;
		} 
		else 
		{
			if (nextSpace != -1) 
			{
				do 
				{
					String line = str.substring(cursor, nextSpace);
					int lineWidth = stringWidth(line);
					
					if (lineWidth < width) 
					{
						newLine = nextSpace;
						
						if ((nextSpace == nextTag) || (nextSpace == str.length())) 
						{
							return newLine;
						}
						
						nextSpace = str.indexOf(' ', nextSpace + 1);
						
						if ((nextTag != -1) && ((nextTag < nextSpace) || (nextSpace == -1))) 
						{
							nextSpace = nextTag;
						}
						
						if (nextSpace == -1) 
						{
							nextSpace = str.length();
						}
						
						continue;
					}
					break;
				} 
				while (true);
				return newLine;
			}
			newLine = str.length();
			int lastLineWidth = stringWidth(str.substring(cursor, newLine));
			if (lastLineWidth > width) 
			{
				newLine = cursor;
			}
		}

		return newLine;
	}
	
	/**
	 * Skips one colorRuns entry, which keeps later lines in step when a wrapped line is not drawn.
	 */
	public final void advanceColor()
	{
		colorCursor++;
	}
}
