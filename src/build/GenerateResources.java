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
import java.util.Arrays;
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
		write(0x170, png(blank(240, 320, 0x87ceeb))); // background
		write(0x171, png(tiles()));
		write(0x114, png(blank(8, 8, 0xffd700))); // score icon
		write(0x118, png(blank(12, 12, 0xffffff))); // pause icon
		write(0x139, png(blank(5, 8, 0xe02020))); // life icon
		write(0x121, png(blank(4, 4, 0xffffff))); // gauge needle
		for (int stage = 0; stage < LEVELS.length; stage++) {
			write(0x172 + stage, level(LEVELS[stage]));
		}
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
			+ "Pick up what you can and reach the goal. The right soft key pauses.";
	static final String HELP_FR = "Marchez avec 4 et 6. Sautez avec 2, ou avec 1 et 3 de c\u00f4t\u00e9. 5 lance la balle. "
			+ "Ramassez ce que vous pouvez et atteignez l'arriv\u00e9e. "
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

	/** The tile set, 10 by 10 cells: ground, platform, slope, deadly ground. */
	static BufferedImage tiles() {
		BufferedImage image = blank(40, 10, 0x8b5a2b);
		Graphics2D g = image.createGraphics();
		int[] colours = { 0x8b5a2b, 0xd2b48c, 0x3c9a3c, 0xe02020 };
		for (int cell = 0; cell < colours.length; cell++) {
			g.setColor(new Color(colours[cell]));
			g.fillRect(cell * 10, 0, 10, 10);
		}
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
	static final int[][] RECTS = { { 0x3060ff, 8, 18 }, // 123 player
			{ 0xffffff, 6, 6 }, // 124 ball
			{ 0xffd700, 8, 8 }, // 125 pickup
			{ 0x20c020, 12, 24 }, // 126 finish zone
			{ 0x00d0d0, 12, 24 }, // 127 trigger zone
			{ 0xe02020, 14, 14 }, // 128 enemy
			{ 0xff8000, 12, 20 }, // 129 guard
			{ 0x606060, 16, 20 }, // 130 hiding spot
			{ 0x8b4513, 12, 6 }, // 131 carrier, gauge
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
		// each sprite stands on its origin; its first part is its collision box
		int[][] still = { { 0, 50 } };
		// 0: the player: idle, jump, land, walk, throw, fall, carried, (unused), hidden
		write(0x15b, group(new int[][] { { 123, -4, -18 } }, new int[][] { { 0, 50 }, { 0, 20 }, { 0, 10 }, { 0, 50 },
				{ 0, 30 }, { 0, 50 }, { 0, 50 }, { 0, 50 }, { 0, 50 } }));
		// 1: the ball, thrown from the player's chest: 1 is the throw
		write(0x15c, group(new int[][] { { 124, 6, -14 } }, new int[][] { { 0, 10 }, { 0, 30 } }));
		write(0x15d, group(new int[][] { { 125, -4, -12 } }, still)); // 2 pickup
		write(0x15e, group(new int[][] { { 126, -6, -24 } }, still)); // 3 finish zone
		write(0x15f, group(new int[][] { { 127, -6, -24 } }, still)); // 4 trigger zone
		// 5: enemy: stand, hit, knocked out, flung
		write(0x160, group(new int[][] { { 128, -7, -14 } }, new int[][] { { 0, 50 }, { 0, 30 }, { 0, 30 }, { 0, 50 } }));
		// 6: guard: pause, walk, alarm
		write(0x161, group(new int[][] { { 129, -6, -20 } }, new int[][] { { 0, 100 }, { 0, 50 }, { 0, 50 } }));
		write(0x162, group(new int[][] { { 130, -8, -20 } }, still)); // 7 hiding spot
		write(0x163, group(new int[][] { { 131, -6, -6 } }, still)); // 8 carrier
		write(0x164, group(new int[][] { { 132, -6, -6 } }, new int[][] { { 0, 50 }, { 0, 30 } })); // 9 spring: rest, bounce
		write(0x165, group(new int[][] { { 133, -4, -4 } }, still)); // 10 scenery
		// 11: the menu's scroll arrows, 0 up and 1 down
		write(0x166, group(new int[][] { { 133, -4, -4 }, { 133, -4, 0 } }, new int[][] { { 0, 50 }, { 1, 50 } }));
		write(0x167, group(new int[][] { { 131, -6, -3 } }, still)); // 12 balance gauge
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

	// ---- stages ----

	/*
	 * Each stage is drawn as rows of characters, 24 world units a cell: '#' ground, '=' platform that
	 * can be jumped through from below, '/' and '\\' slopes rising and falling to the right, '^'
	 * deadly ground, '.' air, 'P' the player's start. A letter of OBJECTS places an object standing on
	 * the cell below it.
	 */
	static final String[][] LEVELS = {
			{ "....................................", // 1: walk, jump, a platform, pickups
					"......o.o.o....o.o..................",
					".............=====..................",
					"..P.......o.o...........G...........",
					"####################################",
					"####################################" },
			{ "...........................o.o...G..", // 2: a pit, an enemy, a spring up to the goal
					"..........................##########",
					"..........................##########",
					"..P..............E.....J..##########",
					"######..############################",
					"######..############################" },
			{ "...d.........v.........d......v.....", // 3: slopes, scenery, deadly ground
					"..P...../###\\.......o.o.......G.....",
					"##########################^^########",
					"####################################" },
			{ "........o.....o.....................", // 4: a guard under a platform, a hiding spot
					"......===========...................",
					"..P..H....S.................G.......",
					"####################################",
					"####################################" },
			{ "..P........C........o.o.o.....T.....", // 5: the balance gauge; a trigger zone ends it
					"####################################",
					"####################################" },
			{ "..........o.o...........d...........", // 6: the last stage
					"....d....=====........o.o.o.........",
					"..P...............J..v........G.....",
					"####################################",
					"####################################" } };

	/**
	 * Object letters: type (127 for scenery), kind (chooses the sprite group), role, how near across
	 * (in cells, 0 for a view's width) the view's centre wakes it, parameters.
	 */
	static final Map<Character, int[]> OBJECTS = new TreeMap<>();
	static {
		OBJECTS.put('o', new int[] { 9, 26, 0, 0 }); // pickup
		OBJECTS.put('G', new int[] { 20, 2, 0, 0, 0 }); // finish zone, facing right
		OBJECTS.put('T', new int[] { 21, 1, 0, 0 }); // trigger zone
		OBJECTS.put('E', new int[] { 47, 9, 0, 0, 0, 0 }); // enemy, facing left
		OBJECTS.put('S', new int[] { 59, 4, 0, 0 }); // guard
		OBJECTS.put('H', new int[] { 33, 5, 0, 0, 0 }); // hiding spot
		OBJECTS.put('C', new int[] { 35, 6, 1, 0 }); // carrier with the balance gauge: the player stands on it
		OBJECTS.put('J', new int[] { 39, 13, 1, 0 }); // spring: the player lands on it
		OBJECTS.put('d', new int[] { 127, 20, 0, 8, 0 }); // scenery, animation 0
		OBJECTS.put('v', new int[] { 67, 20, 0, 8, 1 }); // scenery variant 1
	}

	/** Collision records (open, platform top, slope, slope divisor, deadly) and tile set cells. */
	static final String GROUND = "#=\\/^";
	static final byte[][] RECORDS = { { 0, 1, 0, 0, 0 }, { 1, 1, 0, 0, 0 }, { 1, 0, 1, 1, 0 }, { 1, 0, -1, 1, 0 },
			{ 0, 1, 0, 0, 1 } };
	static final int[] CELLS = { 0, 1, 2, 2, 3 };

	static byte[] level(String[] drawn) throws IOException {
		// air above the drawn rows, so that the map is at least as tall as the view (768 units)
		String[] rows = new String[33];
		int cols = drawn[0].length();
		Arrays.fill(rows, ".".repeat(cols));
		System.arraycopy(drawn, 0, rows, rows.length - drawn.length, drawn.length);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBoolean(false); // no preview
		data.writeByte(RECORDS.length);
		for (byte[] record : RECORDS) {
			data.writeByte(record.length);
			data.write(record);
		}
		for (int layer = 0; layer < 2; layer++) { // the collision grid, then the tile map
			data.writeByte(cols);
			data.writeByte(rows.length);
			for (String row : rows) {
				for (int col = 0; col < cols; col++) {
					int ground = GROUND.indexOf(row.charAt(col));
					data.writeByte(ground < 0 ? 0xff : layer == 0 ? ground : CELLS[ground]);
				}
			}
		}
		List<Character> slots = new ArrayList<>();
		List<int[]> placed = new ArrayList<>();
		int[] start = null;
		for (int r = 0; r < rows.length; r++) {
			for (int col = 0; col < cols; col++) {
				char c = rows[r].charAt(col);
				int x = col * 24 + 12;
				int y = (r + 1) * 24;
				if (c == 'P') {
					start = new int[] { x, y };
				} else if (OBJECTS.containsKey(c)) {
					if (!slots.contains(c)) {
						slots.add(c);
					}
					placed.add(new int[] { slots.indexOf(c), x, y });
				}
			}
		}
		data.writeByte(slots.size());
		for (char c : slots) {
			int[] object = OBJECTS.get(c);
			data.writeByte(object[0]);
			data.writeByte(object[1]);
			data.writeByte(0); // stands on its y
			data.writeByte(object.length - 4 + 3);
			data.writeByte(object[2]);
			data.writeByte(object[3]);
			data.writeByte(0); // woken as high as a view above and below
			for (int i = 4; i < object.length; i++) {
				data.writeByte(object[i]);
			}
		}
		data.writeShort(placed.size());
		for (int[] object : placed) {
			data.writeByte(object[0]);
			data.writeShort(object[1]);
			data.writeShort(object[2]);
		}
		data.writeShort(1);
		data.writeByte(0); // the player's start, facing right
		data.writeShort(start[0]);
		data.writeShort(start[1]);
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
