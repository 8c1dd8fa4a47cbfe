import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator's headless 240x320 phone, in the test's JVM. */
final class Phone {

	static MIDlet start(String jad) {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--propertiesjad",
				"src/test/resources/" + jad, "--appclasspath", "target/classes", "GameMIDletMada" });
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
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

	static int state() {
		return (Integer) get("GameScreen", "screenState");
	}

	static Class<?> gameClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** Presses and releases a key on the game's canvas, as the phone's keypad does. */
	static void press(int keyCode) {
		try {
			Displayable canvas = current();
			Method down = canvas.getClass().getMethod("keyPressed", int.class);
			Method up = canvas.getClass().getMethod("keyReleased", int.class);
			down.invoke(canvas, keyCode);
			Thread.sleep(150);
			up.invoke(canvas, keyCode);
			Thread.sleep(150);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
