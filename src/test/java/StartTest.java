import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {

	@Test
	public void thePhoneStartsTheGameOnItsCanvasAndTheLoopLeavesItsFirstState() {
		MIDlet midlet = Phone.start("game.jad");
		assertEquals("GameMIDletMada", midlet.getClass().getName());
		Phone.waitFor("the canvas", () -> Phone.current() != null);
		assertEquals("GameCanvas", Phone.current().getClass().getName());
		assertNotNull(Phone.get("GameScreen", "gameThread"));
		Phone.waitFor("the engine to leave state 2", () -> Phone.state() != 2);
	}
}
