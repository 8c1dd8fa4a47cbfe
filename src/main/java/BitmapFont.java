import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	private Font font;
	private int color;
	private GameScreen glyphPage;
	int lineHeight;
	private int spacing;
	private int glyphCount;
	private int[] charCodes;
	private int[] glyphIndex;
	private short[] offsetX;
	private short[] offsetY;
	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private byte[] bearingX;
	private byte[] bearingY;
	private byte[] advance;
	private byte[] kerning;
	private byte[] spaceWidths;
	public static BitmapFont sharedFont;
	public static BitmapFont altFont;
	static BitmapFont currentFont;

	public BitmapFont(Font font, int color) {
		this.font = font;
		this.color = color;
		lineHeight = font.getHeight();
		font.getBaselinePosition();
		currentFont = this;
	}

	public BitmapFont(int imageId, int dataId) {
		try {
			font = null;

			glyphPage = new GameScreen(GameScreen.loadResource(imageId));
			DataInputStream stream = new DataInputStream(GameScreen.openStream(dataId));

			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();

			stream.readUnsignedByte();

			lineHeight = stream.readUnsignedByte();
			spacing = stream.readByte();

			stream.readByte();

			int numGlyphs = stream.readUnsignedShort();
			int numSpaces = stream.readUnsignedShort();
			glyphCount = numGlyphs + numSpaces;

			charCodes = new int[glyphCount];
			glyphIndex = new int[glyphCount];
			offsetX = new short[numGlyphs];
			offsetY = new short[numGlyphs];
			glyphWidth = new byte[numGlyphs];
			glyphHeight = new byte[numGlyphs];
			bearingX = new byte[numGlyphs];
			bearingY = new byte[numGlyphs];
			advance = new byte[numGlyphs];
			kerning = new byte[numSpaces];
			spaceWidths = new byte[numSpaces];

			char[] glyphChars = stream.readUTF().toCharArray();
			for (int i = 0; i < numGlyphs; i++) {
				offsetX[i] = stream.readShort();
				offsetY[i] = stream.readShort();
				glyphWidth[i] = stream.readByte();
				glyphHeight[i] = stream.readByte();
				bearingX[i] = stream.readByte();
				bearingY[i] = stream.readByte();
				advance[i] = stream.readByte();

				stream.readByte();
			}

			char[] spaceChars = stream.readUTF().toCharArray();
			for (int i = 0; i < numSpaces; i++) {
				kerning[i] = stream.readByte();
				spaceWidths[i] = stream.readByte();
			}
			stream.close();

			// merge both sorted character lists; positive entries index glyphs, negative ones spaces
			int combined = 0;
			int glyphStart = 0;
			int spaceStart = 0;
			while (combined < glyphCount) {
				if (spaceStart == numSpaces || (glyphStart < numGlyphs && glyphChars[glyphStart] < spaceChars[spaceStart])) {
					glyphIndex[combined] = glyphStart + 1;
					charCodes[combined++] = glyphChars[glyphStart++];
				} else {
					glyphIndex[combined] = -spaceStart - 1;
					charCodes[combined++] = spaceChars[spaceStart++];
				}
			}
		} catch (Exception ignored) {}
		currentFont = this;
	}

	private static int glyphIndexOf(char c) {
		int idx = GameScreen.binarySearch(currentFont.charCodes, c, -1, currentFont.glyphCount - 1);
		if (idx >= 0) {
			return currentFont.glyphIndex[idx];
		}
		return 0;
	}

	public static int stringWidth(String text) {
		int length = text.length();
		if (currentFont.font != null) {
			return currentFont.font.substringWidth(text, 0, length);
		}
		int width = 0;
		if (text != null) {
			for (int i = 0; i < length; i++) {
				width += charWidth(text.charAt(i));
			}
		}
		return width;
	}

	public static int charWidth(char c) {
		if (currentFont.font != null) {
			return currentFont.font.charWidth(c);
		}
		if (c == '\u0001') {
			return 0;
		}
		if (c == '\u0002') {
			return 1;
		}
		int width = 0;
		int idx = glyphIndexOf(c);
		if (idx > 0) {
			width = currentFont.advance[idx - 1] + currentFont.spacing;
		} else if (idx < 0) {
			width = currentFont.spaceWidths[-1 - idx];
		}
		return width;
	}

	public static int charsWidth(char[] chars, int offset, int length) {
		int total = 0;
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			total += charWidth(chars[i]);
		}
		return total;
	}

	public static void drawString(Graphics g, String str, int x, int y, int anchor) {
		drawCharsClipped(g, str.toCharArray(), 0, str.length(),
				x, y, g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight(), anchor);
	}

	public static void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		drawCharsClipped(g, chars, 0, chars.length,
				x, y, g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight(), anchor);
	}

	public static void drawCharsClipped(Graphics g, char[] chars, int charOffset, int charCount, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		try {
			if (currentFont.font != null) {
				g.setFont(currentFont.font);
				g.setColor(currentFont.color);
				g.drawChars(chars, charOffset, charCount, x, y, anchor);
				return;
			}
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= charsWidth(chars, charOffset, charCount) / 2;
			}
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= charsWidth(chars, charOffset, charCount);
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= currentFont.lineHeight;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= currentFont.lineHeight >> 1;
			}
			int end = charOffset + charCount;
			for (int i = charOffset; i < end; i++) {
				if (chars[i] != 1) {
					if (chars[i] == 2) {
						x++;
					} else {
						int idx = glyphIndexOf(chars[i]);
						if (idx > 0) {
							idx--;
							byte width = currentFont.glyphWidth[idx];
							byte height = currentFont.glyphHeight[idx];
							byte bearingX = currentFont.bearingX[idx];
							byte bearingY = currentFont.bearingY[idx];
							byte advance = currentFont.advance[idx];
							int dx = x + bearingX;
							int dy = y + bearingY;
							int cx = Math.max(dx, clipX);
							int cy = Math.max(dy, clipY);
							int cw = (clipW < 0 ? dx + width : Math.min(dx + width, clipX + clipW)) - cx;
							int ch = (clipH < 0 ? dy + height : Math.min(dy + height, clipY + clipH)) - cy;
							if (cw > 0 && ch > 0) {
								g.setClip(cx, cy, cw, ch);
								currentFont.glyphPage.draw(g, x + bearingX - currentFont.offsetX[idx], y + bearingY - currentFont.offsetY[idx]);
							}
							x += advance + currentFont.spacing;
						} else if (idx < 0) {
							x += currentFont.spaceWidths[-1 - idx];
						}
					}
				}
			}
			g.setClip(clipX, clipY, clipW, clipH);
		} catch (Exception ignored) {}
	}
}
