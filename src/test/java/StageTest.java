/*
 * Plays through stages: the loading bar, the pause menu with its sound, help, restart and quit
 * entries, the pit question at state 41, the stage-clear screen at 42 and the ending at 47 and 48.
 * Walking is done by holding 6 until a state is reached. Progress is checked in record store
 * "mdgscr2_1" as a big-endian int of cleared stages, which also makes Continue appear after a
 * relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest {

	static void walkRightUntil(int state) {
		// The key stays down across many frames and is released only once the state is reached.
		Phone.holdUntil(Phone.KEY_6, "state " + state, () -> Phone.state() == state);
	}

	@Test
	public void newGameLoadsTheFirstStageBehindItsProgressBar() {
		Phone.boot("game.jad");
		Phone.press(Phone.KEY_5);
		// Polling during state 100 for a percentage above 20 proves that the bar advances before
		// the stage opens at 101.
		Phone.waitFor("the bar to move", () -> Phone.state() == 100 && (Integer) Phone.get("GameScreen", "progressPercent") > 20);
		Phone.waitState(101);
		assertEquals(0, Phone.stage("stageIndex"));
		// posX is kept in 1/1024 units, so 61440 shifted right by 10 gives 60.
		assertEquals(60, Phone.playerX());
		assertEquals(4, ((int[]) Phone.player("vars"))[6]);
	}

	@Test
	public void thePauseMenuTogglesSoundOpensHelpAndResumes() {
		Phone.newGame("game.jad");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(32);
		assertEquals("[Resume, Restart, Help, Sound Off, Menu]", Phone.lines());
		// Three 8s reach the sound line and the 5 toggles its label. Then 2 goes up to Help, and
		// Back from Help returns to the pause menu, where Back resumes play.
		Phone.press(Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5);
		assertEquals("[Resume, Restart, Help, Sound On, Menu]", Phone.lines());
		Phone.press(Phone.KEY_2, Phone.KEY_5);
		Phone.waitState(28);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(32);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(101);
	}

	@Test
	public void restartAsksFirstAndThenLoadsTheStageAgain() {
		Phone.newGame("game.jad");
		// Back opens the pause menu and 8 moves to Restart; the 5 asks at state 43.
		Phone.press(Phone.RIGHT_SOFT, Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(43);
		assertEquals("Restart level?", Phone.get("GameScreen", "menuTitle"));
		Phone.press(Phone.KEY_5); // No, the default
		Phone.waitState(32);
		// The 5 reopens the question on Restart, and the 8 and 5 choose Yes.
		Phone.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_5);
		Phone.waitFor("the stage loader", () -> Phone.state() == 100);
		Phone.waitState(101);
	}

	@Test
	public void quitAsksFirstAndThenReturnsToTheMainMenu() {
		Phone.newGame("game.jad");
		// The 2 wraps from Resume to the last item, Menu.
		Phone.press(Phone.RIGHT_SOFT, Phone.KEY_2, Phone.KEY_5);
		Phone.waitState(43);
		assertEquals("Quit to menu?", Phone.get("GameScreen", "menuTitle"));
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(22);
	}

	@Test
	public void fallingIntoAPitAsksToRetryAndYesRestoresTheStage() throws Exception {
		// Unlocking all five saved levels and taking the second line of the Continue list starts
		// the second stage, which holds a pit.
		Phone.play(2);
		walkRightUntil(41);
		assertEquals("[Yes, No]", Phone.lines());
		Phone.press(Phone.RIGHT_SOFT); // Back is not offered
		assertEquals(41, Phone.state());
		Phone.press(Phone.KEY_5);
		Phone.waitState(101);
		// Retrying puts the player back at the start position, 60.
		assertEquals(60, Phone.playerX());

		walkRightUntil(41);
		// No on the pit question leads on to the quit question. No there returns to state 41 with
		// No still selected, and Yes there goes to the main menu.
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(33);
		assertEquals("Quit to menu?", Phone.get("GameScreen", "menuTitle"));
		Phone.press(Phone.KEY_5); // No: back to the question
		Phone.waitState(41);
		assertEquals("No", Phone.selected());
		Phone.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(22);
	}

	@Test
	public void finishingAStageSavesProgressShowsTimeAndScoreAndNextLoadsTheNextStage() throws Exception {
		Phone.newGame("game.jad");
		walkRightUntil(42);
		// After the first stage the score is 2.
		assertEquals(2, Phone.get("GameScreen2", "score"));
		assertTrue((Long) Phone.get("GameScreen2", "elapsedMillis") > 5000); // the time shown
		RecordStore store = RecordStore.openRecordStore("mdgscr2_1", false);
		// Clearing the first stage stores 1, the count of cleared stages, as the first record.
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();
		Phone.press(Phone.KEY_5);
		Phone.waitState(101);
		assertEquals(1, Phone.stage("stageIndex"));

		// The saved progress outlives the relaunch, so Continue is the first and selected item.
		Phone.relaunch();
		Phone.toMenu();
		assertEquals("Continue", Phone.selected());
	}

	@Test
	public void finishingTheLastStageShowsTheEndingAndThenTheMainMenu() throws Exception {
		Phone.play(6);
		walkRightUntil(47);
		assertEquals("[You have cleared all six stages!]", Phone.lines());
		// Without any key, the ending text moves on by itself from state 47 to 48.
		Phone.waitState(48);
		assertEquals("[Congratulations!]", Phone.lines());
		Phone.press(Phone.KEY_5);
		Phone.waitState(22);
	}
}
