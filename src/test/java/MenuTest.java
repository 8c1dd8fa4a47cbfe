/*
 * Covers the main menu: wrap-around movement, Continue when progress is saved, the Help, About and
 * Options screens, and the exit question. It also checks that the options are saved to record
 * store "mdgscr2_0" on leaving and that the game still runs after a relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

	@Test
	public void upAndDownMoveThroughTheMainMenuAndWrapAround() {
		Phone.boot("game.jad");
		assertEquals("New Game", Phone.selected());
		// Going up from the first item wraps to the last one.
		Phone.press(Phone.KEY_2);
		assertEquals("Exit", Phone.selected());
		// The first 8 wraps from Exit back to New Game, and the second lands on Options.
		Phone.press(Phone.KEY_8, Phone.KEY_8);
		assertEquals("Options", Phone.selected());
		Phone.press(Phone.RIGHT_SOFT); // Back on the root menu does nothing
		assertEquals(22, Phone.state());
	}

	@Test
	public void newGameStopsTheMusicAndOpensTheStageLoader() {
		Phone.boot("game.jad");
		Phone.press(Phone.KEY_5);
		// The state can already have passed 100, the loader, by the time it is polled, hence ">=".
		Phone.waitFor("the stage loader", () -> Phone.state() >= 100);
		assertEquals(0, Phone.get("GameScreen", "levelIndex"));
	}

	@Test
	public void continueListsTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
		// Saving 1 unlocked level adds Continue at the top of the menu. The level list then shows
		// one line more than the count: Level 1 and Level 2.
		Phone.startUnlocked("game.jad", 1);
		Phone.toMenu();
		assertEquals("[Continue, New Game, Options, Help, About, Exit]", Phone.lines());
		Phone.press(Phone.KEY_5);
		Phone.waitState(40);
		assertEquals("[Level 1, Level 2]", Phone.lines());
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitFor("the stage loader", () -> Phone.state() >= 100);
		// levelIndex counts from zero, so the second line gives 1.
		assertEquals(1, Phone.get("GameScreen", "levelIndex"));
	}

	@Test
	public void helpShowsItsTextAndBackReturnsToTheMenu() {
		Phone.boot("game.jad");
		// The two 8s go from New Game through Options to Help.
		Phone.press(Phone.KEY_8, Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(28);
		assertTrue(Phone.lines().startsWith("[Walk with 4 and 6."));
		Phone.press(Phone.KEY_5); // Select is ignored
		assertEquals(28, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(22);
		assertEquals("Help", Phone.selected());
	}

	@Test
	public void aboutShowsTheMidletVersion() {
		Phone.boot("game.jad");
		// The three 8s land on About.
		Phone.press(Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(29);
		assertEquals("[Version 1.2.3]", Phone.lines());
	}

	@Test
	public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() {
		Phone.boot("game.jad");
		// The 2 wraps to Exit and the 5 opens the question at state 33, where No is preselected.
		Phone.press(Phone.KEY_2, Phone.KEY_5);
		Phone.waitState(33);
		assertEquals("Exit game?", Phone.get("GameScreen", "menuTitle"));
		assertEquals("No", Phone.selected());
		Phone.press(Phone.KEY_5);
		Phone.waitState(22);
		assertEquals("Exit", Phone.selected());
		// The 5 reopens the question, the 8 moves to Yes and the 5 confirms it; state 49 is shown
		// before the end.
		Phone.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(49);
		// pressToEnd is used here because press would keep polling the game loop after the MIDlet
		// had ended.
		Phone.pressToEnd(Phone.KEY_5);
	}

	@Test
	public void optionsTurnSoundOnAndOffAndLeavingSavesTheSettings() throws Exception {
		Phone.boot("game.jad");
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(27);
		// The sound starts off because the prompt was answered No during boot.
		assertEquals("[Sound Off]", Phone.lines());
		Phone.press(Phone.KEY_5);
		assertEquals("[Sound On]", Phone.lines());
		assertEquals(true, Phone.get("GameScreen", "soundEnabled"));
		Phone.press(Phone.KEY_5);
		assertEquals("[Sound Off]", Phone.lines());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(22);
		// Leaving the options writes the settings as the first record, 512 bytes long, of
		// "mdgscr2_0".
		RecordStore store = RecordStore.openRecordStore("mdgscr2_0", false);
		assertEquals(512, store.getRecord(1).length);
		store.closeRecordStore();
		// The relaunch keeps the record stores, and the game loop still runs after the prompt.
		Phone.relaunch();
		Phone.answerSoundPrompt(false);
		assertNotEquals(null, Phone.get("GameScreen", "gameThread"));
	}
}
