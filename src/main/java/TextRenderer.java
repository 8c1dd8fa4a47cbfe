import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private Font font = null;
	private int color;

	private GameEngine glyphSheet;

	int lineHeight;
	private int spacing;
	private int glyphCount;
	private int[] charCodes;
	private int[] glyphIndices;
	private short[] originX;
	private short[] originY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] offsetXs;
	private byte[] offsetYs;
	private byte[] advances;
	private byte[] substituteFrom;
	private byte[] substituteTo;

	public static TextRenderer primaryFont;
	public static TextRenderer secondaryFont;
	static TextRenderer activeFont;

	public TextRenderer(Font font, int ink)
	{
		this.font = font;
		this.color = ink;
		this.lineHeight = font.getHeight();
		font.getBaselinePosition();
		activeFont = this;
	}

	public TextRenderer(int resImg, int charsetRes)
	{
		try
		{
			this.font = null;
			this.glyphSheet = new GameEngine(GameEngine.loadResource(resImg));
			DataInputStream fontDef;
			( fontDef = new DataInputStream( GameEngine.openResourceStream( charsetRes ) ) ).readUnsignedByte();
			fontDef.readUnsignedByte();
			fontDef.readUnsignedByte();
			fontDef.readUnsignedByte();
			fontDef.readUnsignedByte();
			this.lineHeight = fontDef.readUnsignedByte();
			this.spacing = fontDef.readByte();
			fontDef.readByte();
			int regGlyphs = fontDef.readUnsignedShort();
			int ligaGlyphs = fontDef.readUnsignedShort();

			this.glyphCount = regGlyphs + ligaGlyphs;
			this.charCodes = new int[this.glyphCount];
			this.glyphIndices = new int[this.glyphCount];
			this.originX = new short[regGlyphs];
			this.originY = new short[regGlyphs];
			this.glyphWidths = new byte[regGlyphs];
			this.glyphHeights = new byte[regGlyphs];
			this.offsetXs = new byte[regGlyphs];
			this.offsetYs = new byte[regGlyphs];
			this.advances = new byte[regGlyphs];
			this.substituteFrom = new byte[ligaGlyphs];
			this.substituteTo = new byte[ligaGlyphs];

			char[] chars = fontDef.readUTF().toCharArray();
			for (int k = 0; k < regGlyphs; k++)
			{
				this.originX[k] = fontDef.readShort();
				this.originY[k] = fontDef.readShort();
				this.glyphWidths[k] = fontDef.readByte();
				this.glyphHeights[k] = fontDef.readByte();
				this.offsetXs[k] = fontDef.readByte();
				this.offsetYs[k] = fontDef.readByte();
				this.advances[k] = fontDef.readByte();
				fontDef.readByte();
			}

			char[] ligatures = fontDef.readUTF().toCharArray();

			for (int k = 0; k < ligaGlyphs; k++)
			{
				this.substituteFrom[k] = fontDef.readByte();
				this.substituteTo[k] = fontDef.readByte();
			}
			fontDef.close();

			// merge both sorted character lists into one lookup table
			int ai = 0, ug = 0, l = 0;
			while( l < glyphCount )
			{
				if( ai == ligaGlyphs
						|| ( ug < regGlyphs
						&& chars[ ug ] < ligatures[ ai ] ) )
				{
					this.glyphIndices[ l ] = ug + 1;
					this.charCodes[ l++ ] = chars[ ug++ ];
				}
				else
				{
					this.glyphIndices[ l ] = -ai - 1;
					this.charCodes[ l++ ] = ligatures[ ai++ ];
				}
			}
		}
		catch( Exception ignored )
		{
		}

		activeFont = this;
	}

	private static int glyphIndexOf(char ch)
	{
		int w;
		return ( w = GameEngine.binarySearch( activeFont.charCodes, ch, -1, activeFont.glyphCount - 1 ) ) >= 0 ? activeFont.glyphIndices[ w ] : 0;
	}

	public static int stringWidth(String text)
	{
		int length = text.length();
		if (activeFont.font != null)
		{
			return activeFont.font.substringWidth(text, 0, length);
		}
		int luas = 0;
		if (text != null)
		{
			for (int k = 0; k < length; k++)
			{
				luas += charWidth(text.charAt(k));
			}
		}
		return luas;
	}

	public static int charWidth(char ch)
	{
		if (activeFont.font != null)
		{
			return activeFont.font.charWidth( ch );
		}
		else if (ch == '\u0001')
		{
			return 0;
		}
		else if (ch == '\u0002')
		{
			return 1;
		}
		else
		{
			int w = 0;

			if( ( ( w = glyphIndexOf(ch) ) > 0 ) )
			{
				w = activeFont.advances[ w - 1 ] + activeFont.spacing;
			}
			else if( w < 0 )
			{
				w = activeFont.substituteTo[ -1 - w ];
			}
			return w;
		}
	}

	public static int charsWidth(char[] chars, int offset, int length)
	{
		int luas = 0;
		int end = offset + length;

		while (offset < end)
		{
			luas += charWidth(chars[offset++]);
		}
		return luas;
	}



	public static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawCharsClipped(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}


	public static void drawChars(Graphics g, char[] chars, int x, int y, int anchor)
	{
		drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}

	public static void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int setX, int setY, int clipX, int clipY, int clipWidth, int clipHeight, int anchor)
	{
		try
		{
			if (activeFont.font != null)
			{
				g.setFont(activeFont.font);
				g.setColor(activeFont.color);
				g.drawChars(chars, offset, length, setX, setY, anchor);
			}
			else
			{
				if ((anchor & Graphics.HCENTER) != 0)
				{
					setX -= charsWidth(chars, offset, length) / 2;
				}

				if ((anchor & Graphics.RIGHT) != 0)
				{
					setX -= charsWidth(chars, offset, length);
				}

				if ((anchor & Graphics.BOTTOM) != 0)
				{
					setY -= activeFont.lineHeight;
				}

				if ((anchor & Graphics.VCENTER) != 0)
				{
					setY -= activeFont.lineHeight >> 1;
				}

				int x = setX;
				int y = setY;
				int end = offset + length;

				while (offset < end)
				{
					if (chars[offset] == '\u0001')
					{
					}
					else if (chars[offset] == '\u0002')
					{
						x++;
					}
					else
					{
						int gi;

						if( ( gi = glyphIndexOf(chars[offset]) ) > 0 )
						{
							gi--;
							int w = activeFont.glyphWidths[ gi ];
							int h = activeFont.glyphHeights[ gi ];
							int ox = activeFont.offsetXs[ gi ];
							int oy = activeFont.offsetYs[ gi ];
							int adv = activeFont.advances[ gi ];
							int iw = x + ox;
							int ih = y + oy;
							int il = Math.max( iw, clipX );
							int it = Math.max( ih, clipY );
							int d = il;
							iw = ( clipWidth < 0 ) ? iw + w : Math.min( iw + w, clipX + clipWidth );
							iw -= d;
							d = it;
							ih = ( clipHeight < 0 ) ? ih + h : Math.min( ih + h, clipY + clipHeight );
							ih -= d;

							if( iw > 0 && ih > 0 )
							{
								g.setClip( il, it, iw, ih );
								activeFont.glyphSheet.drawImage(g, x + ox - activeFont.originX[ gi ], y + oy - activeFont.originY[ gi ] );
							}

							x += adv + activeFont.spacing;
						}
						else if( gi < 0 )
						{
							x += activeFont.substituteTo[ -1 - gi ];
						}
					}
					offset++;
				}

				g.setClip( clipX, clipY, clipWidth, clipHeight );
			}
		}
		catch (Exception e)
		{
		}
	}
}
