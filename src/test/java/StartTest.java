/*
 * Checks the launch: the MIDlet and canvas classes, the running game loop and the first main menu.
 * It also checks that sizeChanged refuses a height below 320 and that a corrupt progress record
 * stops the game at state 3, after which no record store is left and the next launch starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

	@Test
	public void thePhoneStartsTheGameOnItsCanvasAndBootsToTheMainMenu() {
		MIDlet midlet = Phone.start("game.jad");
		assertEquals("GameMIDletMada", midlet.getClass().getName());
		assertEquals("GameCanvas", Phone.current().getClass().getName());
		assertNotNull(Phone.get("GameScreen", "gameThread"));
		Phone.answerSoundPrompt(false);
		while (Phone.state() != 22) {
			Phone.press(Phone.state() == 14 ? Phone.KEY_5 : Phone.KEY_7);
		}
		assertEquals("[New Game, Options, Help, About, Exit]", Phone.lines());
	}

	@Test
	public void aScreenShorterThanTheFullScreenIsRefusedAndATallerOneIsTaken() throws Exception {
		Phone.start("game.jad");
		Object canvas = Phone.current();
		Method sizeChanged = canvas.getClass().getMethod("sizeChanged", int.class, int.class);
		// At 200 pixels the height stays at the device's 320; at 330 the taller size is taken.
		sizeChanged.invoke(canvas, 240, 200);
		assertEquals(320, Phone.get("GameScreen", "screenHeight"));
		sizeChanged.invoke(canvas, 240, 330);
		assertEquals(330, Phone.get("GameScreen", "screenHeight"));
	}

	@Test
	public void aCorruptProgressRecordIsDeletedAndTheNextLaunchStartsFresh() throws Exception {
		Phone.start("game.jad");
		RecordStore store = RecordStore.openRecordStore("mdgscr2_1", true);
		// A one-byte record cannot hold the 4-byte int that progress is read as.
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		Phone.relaunch();
		Phone.waitFor("the game loop to stop", () -> Phone.get("GameScreen", "gameThread") == null);
		assertEquals(3, Phone.state());
		// listRecordStores can return null when no store exists, which counts as 0.
		assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
		Phone.relaunch();
		Phone.waitState(33);
	}
}
