/*
 * Drives the game from launch through the sound prompt, the logo, the loader thread and the splash
 * and title screens to the main menu, using the Phone helper. Each test starts a new MIDlet, and a
 * MIDlet that is already running is paused first. The tests read engine state through reflection:
 * screenState, soundEnabled, splashIndex, the thread array and frameImages. A last test pauses and
 * resumes the MIDlet the way the emulator would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class IntroTest {

	@Test
	public void yesToTheSoundPromptTurnsSoundOnAndNoTurnsItOff() {
		Phone.start("game.jad");
		Phone.waitState(33);
		assertEquals("Enable sound?", Phone.get("GameScreen", "menuTitle"));
		Phone.answerSoundPrompt(true);
		// The check uses ">=" rather than waiting for exactly 9, because the logo can move on to a
		// later state between two 20 ms polls.
		Phone.waitFor("the logo", () -> Phone.state() >= 9);
		assertTrue((Boolean) Phone.get("GameScreen", "soundEnabled"));

		// A second start pauses the first MIDlet, so the second half begins again at the sound
		// prompt.
		Phone.start("game.jad");
		Phone.answerSoundPrompt(false);
		Phone.waitFor("the logo", () -> Phone.state() >= 9);
		assertFalse((Boolean) Phone.get("GameScreen", "soundEnabled"));
	}

	@Test
	public void aKeySkipsTheLogoAndTheLoaderThreadFillsTheSplashScreens() {
		Phone.start("game.jad");
		Phone.answerSoundPrompt(false);
		Phone.waitState(9);
		Phone.press(Phone.KEY_7);
		Phone.waitFor("the loading bar", () -> Phone.state() >= 12);
		// The first slot of the threads array becomes null when the loader ends, and only then are
		// both splash images in place.
		Phone.waitFor("the loader thread to end", () -> ((Thread[]) Phone.get("GameScreen", "threads"))[0] == null);
		assertEquals(2, ((Object[]) Phone.get("GameScreen", "frameImages")).length);
	}

	@Test
	public void theTitleScreenWaitsForFiveAndThenTheMainMenuOpens() throws InterruptedException {
		Phone.start("game.jad");
		Phone.answerSoundPrompt(false);
		// A 7 steps past the logo and splash screens. A 5 is sent only when the title (state 14)
		// already shows, because 7 does not leave it.
		while ((Integer) Phone.get("GameScreen", "splashIndex") < 2) {
			Phone.press(Phone.state() == 14 ? Phone.KEY_5 : Phone.KEY_7);
		}
		// Even after waiting, a 7 leaves the title at 14; only the 5 opens the main menu (22).
		Thread.sleep(3500);
		Phone.press(Phone.KEY_7);
		assertEquals(14, Phone.state());
		Phone.press(Phone.KEY_5);
		Phone.waitState(22);
	}

	@Test
	public void thePhonePausesAndResumesTheGameLoop() throws Exception {
		Phone.boot("game.jad");
		// The pause clears gameThread and the resume sets it again. The 8 then moves New Game to
		// Options, which proves the new loop takes keys.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		assertNull(Phone.get("GameScreen", "gameThread"));
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		assertNotNull(Phone.get("GameScreen", "gameThread"));
		Phone.press(Phone.KEY_8);
		assertEquals("Options", Phone.selected());
	}
}
