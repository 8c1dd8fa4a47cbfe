/*
 * Writes every file the game reads into the given folder (the jar's root), in the formats that
 * GameScreen, GameScreen2 and BitmapFont read. Maven runs it before the jar is packed; no generated
 * file is committed. The content is the plainest that works: blank placeholder images, sprites drawn
 * with the sprite table's filled rectangles, a glyph page drawn from a JDK font, plain labels and
 * two short tunes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class GenerateResources {

	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		writeDataPack();
		write(0x16, stringPack(ENGLISH));
		write(0x17, stringPack(FRENCH));
		write(0x12d, png(blank(32, 14, 0x404040)));
		write(0x11c, png(blank(120, 60, 0x808080)));
		write(0x17a, png(blank(160, 100, 0xc0c0c0)));
		write(0x17b, png(blank(200, 120, 0xa0a0a0)));
		writeFont();
		write(0x15a, spriteTables());
		writeGroups();
		write(0x133, midi(new int[] { 60, 64, 67, 72, 67, 64, 60, 55, 60, 64, 67, 64 }, 48));
		write(0x138, midi(new int[] { 72, 76, 79, 84 }, 24));
	}

	// ---- the data pack /15: int arrays and the locale table ----

	static void writeDataPack() throws IOException {
		Map<Integer, byte[]> entries = new TreeMap<>();
		entries.put(0x100, ints(0x02000170)); // background, by stage kind
		entries.put(0x101, ints(0x21ff015a)); // ending texts
		entries.put(0x102, ints(0x02000171)); // tile set, by stage kind
		entries.put(0x103, ints(0x03000172, 0x03000173, 0x03000174, 0x03000175, 0x03000176, 0x03000177));
		entries.put(0x104, ints()); // preloaded by the intro loader
		entries.put(0x105, ints(0x0200017a, 0x0200017b)); // splash, then title screen
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream locales = new DataOutputStream(bytes);
		locales.writeInt(0);
		locales.writeByte(2);
		locales.writeUTF("en");
		locales.writeUTF("English");
		locales.writeInt(0x16);
		locales.writeUTF("fr");
		locales.writeUTF("Fran\u00e7ais");
		locales.writeInt(0x17);
		entries.put(0x106, bytes.toByteArray());
		entries.put(0x107, ints()); // preloaded at start-up
		write(0x15, pack(entries));
	}

	static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(values.length);
		for (int v : values) {
			data.writeInt(v);
		}
		return bytes.toByteArray();
	}

	/** A pack with explicit entry ids and 32-bit offsets from the start of the file. */
	static byte[] pack(Map<Integer, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(0x4000);
		data.writeShort(entries.size());
		int offset = 4 + entries.size() * 6 + 4;
		for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
			data.writeShort(e.getKey());
			data.writeInt(offset);
			offset += e.getValue().length;
		}
		data.writeInt(offset);
		for (byte[] entry : entries.values()) {
			data.write(entry);
		}
		return bytes.toByteArray();
	}

	// ---- strings: one pack a language, raw UTF-8, entry = low bits of the string id ----

	static byte[] stringPack(String[] table) throws IOException {
		Map<Integer, byte[]> entries = new TreeMap<>();
		for (int i = 0; i < table.length; i += 2) {
			entries.put(Integer.parseInt(table[i], 16), table[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return pack(entries);
	}

	static final String HELP_EN = "Walk with 4 and 6. Jump with 2, or with 1 and 3 to either side. 5 throws the ball. "
			+ "8 lets you drop through a platform. Pick up what you can and reach the goal. The right soft key pauses.";
	static final String HELP_FR = "Marchez avec 4 et 6. Sautez avec 2, ou avec 1 et 3 de c\u00f4t\u00e9. 5 lance la balle. "
			+ "8 fait descendre d'une plateforme. Ramassez ce que vous pouvez et atteignez l'arriv\u00e9e. "
			+ "La touche de droite met en pause.";

	static final String[] ENGLISH = { "10b", "Buy", "111", "About", "112", "Resume", "115", "More Games", "119", "Options",
			"11a", "Exit", "11b", "Player", "11e", "Select", "11f", "Off", "120", "Menu", "122", "Buy Full Game", "124",
			"Sound", "125", "Try again?", "126", "On", "127", "Score ", "129", "Loading...", "12a", "Score", "12f",
			"Thanks for playing!", "130", "Main Menu", "131", "Change", "132", "No", "134", "Congratulations!", "135",
			"Exit game?", "136", "Quit to menu?", "137", "Version ^", "13a", "Level", "13f", "Play Demo", "140",
			"Vibration", "141", "OK", "143", "Help", "144", "Exit", "146", "Get More Games", "147", "Yes", "148", "Restart",
			"149", "Back", "14a", HELP_EN, "14b", "Time", "14c", "Next", "150", "High Scores", "151", "Restart level?",
			"152", "Enable sound?", "153", "New Game", "154", "Find more games online.", "155", "Demo version", "157",
			"Choose with 2, 8 and 5", "158", "Press 5", "159", "Continue", "15a", "You have cleared all six stages!" };

	static final String[] FRENCH = { "10b", "Acheter", "111", "\u00c0 propos", "112", "Reprendre", "115",
			"Plus de jeux", "119", "Options", "11a", "Quitter", "11b", "Joueur", "11e", "Choisir", "11f",
			"d\u00e9sactiv\u00e9", "120", "Menu", "122", "Acheter le jeu", "124", "Son", "125", "R\u00e9essayer ?", "126",
			"activ\u00e9", "127", "Score ", "129", "Chargement...", "12a", "Score", "12f", "Merci d'avoir jou\u00e9 !",
			"130", "Menu principal", "131", "Changer", "132", "Non", "134", "F\u00e9licitations !", "135",
			"Quitter le jeu ?", "136", "Retour au menu ?", "137", "Version ^", "13a", "Niveau", "13f",
			"Jouer la d\u00e9mo", "140", "Vibreur", "141", "OK", "143", "Aide", "144", "Quitter", "146", "Obtenir plus de jeux",
			"147", "Oui", "148", "Recommencer", "149", "Retour", "14a", HELP_FR, "14b", "Temps", "14c", "Suivant",
			"150", "Meilleurs scores", "151", "Recommencer le niveau ?", "152", "Activer le son ?", "153",
			"Nouvelle partie", "154", "D\u00e9couvrez d'autres jeux en ligne.", "155", "Version de d\u00e9mo", "157",
			"Choisir avec 2, 8 et 5", "158", "Appuyez sur 5", "159", "Continuer", "15a",
			"Vous avez termin\u00e9 les six niveaux !" };

	// ---- images ----

	static BufferedImage blank(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---- the bitmap font: glyph page /10e and metrics /14e ----

	static void writeFont() throws IOException {
		StringBuilder glyphs = new StringBuilder();
		for (char c = 0x21; c <= 0xff; c++) {
			if (c < 0x7f || c > 0xa0 && c != 0xad) {
				glyphs.append(c);
			}
		}
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		FontMetrics metrics = blank(1, 1, 0).createGraphics().getFontMetrics(font);
		int lineHeight = metrics.getHeight() + 2;
		int pageWidth = 256;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(new byte[5]);
		data.writeByte(lineHeight);
		data.writeByte(0); // spacing
		data.writeByte(0);
		data.writeShort(glyphs.length());
		data.writeShort(1);
		data.writeUTF(glyphs.toString());
		List<int[]> cells = new ArrayList<>();
		int x = 0;
		int y = 0;
		for (int i = 0; i < glyphs.length(); i++) {
			int w = metrics.charWidth(glyphs.charAt(i)) + 2;
			if (x + w > pageWidth) {
				x = 0;
				y += lineHeight;
			}
			cells.add(new int[] { x, y });
			data.writeShort(x);
			data.writeShort(y);
			data.writeByte(w);
			data.writeByte(lineHeight);
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(w - 1); // advance: the outlines of neighbours overlap by a pixel
			data.writeByte(0);
			x += w;
		}
		data.writeUTF(" ");
		data.writeByte(0);
		data.writeByte(metrics.charWidth(' '));
		write(0x14e, bytes.toByteArray());

		// white glyphs with a black outline read on both dark and light screens
		BufferedImage page = new BufferedImage(pageWidth, y + lineHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = page.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < glyphs.length(); i++) {
			GlyphVector shape = font.createGlyphVector(g.getFontRenderContext(), glyphs.substring(i, i + 1));
			java.awt.Shape outline = shape.getOutline(cells.get(i)[0] + 1, cells.get(i)[1] + 1 + metrics.getAscent());
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(2f));
			g.draw(outline);
			g.setColor(Color.WHITE);
			g.fill(outline);
		}
		g.dispose();
		write(0x10e, png(page));
	}

	// ---- sprites: the sprite tables /15a and the animation groups /15b + g ----

	/** The eleven filled rectangles (part ids 123 to 133) that draw every sprite: colour, width, height. */
	static final int[][] RECTS = { { 0x3060ff, 10, 18 }, // 123 player
			{ 0xffffff, 6, 6 }, // 124 ball
			{ 0xffd700, 8, 8 }, // 125 pickup
			{ 0x20c020, 12, 24 }, // 126 finish zone
			{ 0x00d0d0, 12, 24 }, // 127 trigger zone
			{ 0xe02020, 14, 14 }, // 128 enemy
			{ 0xff8000, 12, 20 }, // 129 guard
			{ 0x606060, 16, 20 }, // 130 hiding spot
			{ 0x8b4513, 30, 6 }, // 131 carrier
			{ 0xff00ff, 12, 6 }, // 132 spring
			{ 0xffffff, 8, 4 } }; // 133 arrows, gauge, scenery

	static byte[] spriteTables() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(0); // no palette block
		for (int pack = 0; pack < 13; pack++) {
			data.writeShort(0); // no image packs: every sprite is drawn with rectangles
		}
		for (int image = 0; image < 62; image++) {
			data.writeShort(image);
			data.writeByte(-1);
		}
		for (int part = 0; part < 123; part++) {
			data.writeShort(part % 62);
			data.writeByte(0);
		}
		for (int[] rect : RECTS) {
			data.writeInt(rect[0]);
			data.writeShort(rect[1]);
			data.writeShort(rect[2]);
		}
		return bytes.toByteArray();
	}

	static void writeGroups() throws IOException {
		// 11: the menu's scroll arrows, 0 up and 1 down
		write(0x15b + 11, group(new int[][] { { 133, -4, -4 }, { 133, -4, 0 } }, new int[][] { { 0, 50 }, { 1, 50 } }));
	}

	/**
	 * An animation group. frames[f] lists parts as (part id, x, y); animations[a] lists steps as
	 * (frame, duration in 10 ms).
	 */
	static byte[] group(int[][] frames, int[][] animations) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(frames.length);
		for (int[] parts : frames) {
			data.writeByte(parts.length / 3);
			for (int v : parts) {
				data.writeShort(v);
			}
		}
		data.writeShort(animations.length);
		for (int[] steps : animations) {
			data.writeByte(steps.length / 2);
			for (int v : steps) {
				data.writeShort(v);
			}
		}
		data.writeByte(1); // one image set, with no image parts
		data.write(new byte[16]);
		return bytes.toByteArray();
	}

	// ---- sound ----

	/** A type 0 MIDI file playing the notes one after another, each lasting ticks (96 to a beat). */
	static byte[] midi(int[] notes, int ticks) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : notes) {
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 0x60 });
			track.write(new byte[] { (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7f), (byte) 0x80, (byte) note, 0 });
		}
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(track.size());
		track.writeTo(data);
		return bytes.toByteArray();
	}

	static void write(int name, byte[] content) throws IOException {
		Files.write(new File(out, Integer.toHexString(name)).toPath(), content);
	}
}
