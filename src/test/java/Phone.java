import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless 240x320 phone, in the test's JVM, presses keys
 * on its canvas and reads the engine's fields through the MIDlet's class loader.
 */
final class Phone {

	static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55,
			KEY_8 = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with a descriptor from src/test/resources; a phone already running is paused. */
	static MIDlet start(String jad) {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		if (before != null) {
			MIDletBridge.getMIDletAccess(before).pauseApp();
		}
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--propertiesjad",
				"src/test/resources/" + jad, "--appclasspath", "target/classes", "GameMIDletMada" });
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before && current() != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Closes the MIDlet and launches it again on the same phone, whose record stores stay. */
	static void relaunch() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess(before).pauseApp();
		MIDletBridge.getMIDletAccess(before).destroyApp(true);
		Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
		common.setAccessible(true);
		Object emulator = common.get(null);
		emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
		waitFor("the MIDlet to start again", () -> MIDletBridge.getCurrentMIDlet() != before && current() != null);
	}

	/** Starts the MIDlet with progress saved up to the given stage, as a finished stage saves it. */
	static void startUnlocked(String jad, int unlockedLevels) throws Exception {
		start(jad);
		ByteArrayOutputStream progress = new ByteArrayOutputStream();
		new DataOutputStream(progress).writeInt(unlockedLevels);
		RecordStore store = RecordStore.openRecordStore("mdgscr2_1", true);
		store.addRecord(progress.toByteArray(), 0, 4);
		store.closeRecordStore();
		relaunch();
	}

	/** From launch through the main menu's New Game into the first stage. */
	static void newGame(String jad) {
		boot(jad);
		press(KEY_5);
		waitState(101);
	}

	/** With every stage unlocked, from launch through Continue into the stage. */
	static void play(int stage) throws Exception {
		startUnlocked("game.jad", 5);
		toMenu();
		playStage(stage);
	}

	/** From the main menu, Continue and the stage's line in the level list. */
	static void playStage(int stage) {
		press(KEY_5);
		waitState(40);
		for (int i = 1; i < stage; i++) {
			press(KEY_8);
		}
		press(KEY_5);
		waitState(101);
	}

	/** From launch to the main menu: "No" to sound, then 5 past the logo, splash and title. */
	static void boot(String jad) {
		start(jad);
		toMenu();
	}

	static void toMenu() {
		answerSoundPrompt(false);
		while (state() != 22) {
			press(state() == 14 ? KEY_5 : KEY_7);
		}
	}

	static void answerSoundPrompt(boolean yes) {
		waitState(33);
		if (yes) {
			press(KEY_8);
		}
		press(KEY_5);
	}

	static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		try {
			return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		} catch (NullPointerException e) {
			return null; // the MIDlet is ending
		}
	}

	/** A static field of one of the game's classes, as the MIDlet's class loader holds it. */
	static Object get(String className, String name) {
		try {
			Field f = gameClass(className).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of one of the game's objects. */
	static Object field(Object object, String name) {
		try {
			Field f = object.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object stage(String name) {
		return field(get("GameScreen", "game"), name);
	}

	static Object player(String name) {
		return field(stage("player"), name);
	}

	/** The player's position in world units. */
	static int playerX() {
		return (Integer) player("posX") >> 10;
	}

	static Object call(String className, String name) {
		try {
			Method m = gameClass(className).getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return (Integer) get("GameScreen", "screenState");
	}

	/** The lines the current list or text screen shows. */
	static String lines() {
		return Arrays.toString((String[]) get("GameScreen", "lines"));
	}

	static String selected() {
		return (String) call("GameScreen", "readCurrentLine");
	}

	static Class<?> gameClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** Presses and releases each key in turn on the game's canvas, as the phone's keypad does. */
	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			key("keyPressed", keyCode);
			key("keyReleased", keyCode);
		}
	}

	/** Holds a key down until the game reaches what it waits for, then lets go. */
	static void holdUntil(int keyCode, String what, BooleanSupplier done) {
		key("keyPressed", keyCode);
		waitFor(what, done);
		key("keyReleased", keyCode);
	}

	/** One key event, then waits until the game loop has taken it and finished that frame. */
	static void key(String event, int keyCode) {
		if (send(event, keyCode) == null) {
			return; // the MIDlet has ended
		}
		String pending = event.equals("keyPressed") ? "pendingKeys" : "pendingReleases";
		waitFor("the game loop to take the key", () -> (Integer) get("GameScreen", pending) == 0);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		synchronized (midlet) {
			// the game loop holds the MIDlet's lock while a frame runs
		}
	}

	/** Hands one key event to the game's canvas, and returns that canvas (null once the MIDlet has ended). */
	static Displayable send(String event, int keyCode) {
		Displayable canvas = current();
		if (!(canvas instanceof javax.microedition.lcdui.Canvas)) {
			return null;
		}
		try {
			canvas.getClass().getMethod(event, int.class).invoke(canvas, keyCode);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return canvas;
	}

	/** Presses the key that ends the MIDlet, and waits until it has ended. */
	static void pressToEnd(int keyCode) {
		Displayable canvas = send("keyPressed", keyCode);
		waitFor("the MIDlet to end", () -> current() != canvas);
	}

	static void waitState(int state) {
		waitFor("state " + state, () -> state() == state);
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
