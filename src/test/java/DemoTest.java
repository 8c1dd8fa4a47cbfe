/*
 * The three tests boot the game from different descriptor files and drive it only by key presses,
 * checking the menu lines shown, the state numbers reached and the cases where a key ends the
 * MIDlet; the first plays the demo twice so that the second try meets the time limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {

	@Test
	public void theDemoMenuOffersBuyAndDemoAndItsTimeLimitEndsPlayInTheTrialOverScreen() {
		Phone.boot("demo.jad");
		assertEquals("[Buy Full Game, Play Demo, Options, Help, About, Full version, Exit]", Phone.lines());
		// 8 moves down from Buy Full Game to Play Demo and 5 picks it.
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(46);
		assertTrue(Phone.lines().startsWith("[2000"));
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the stage loader", () -> Phone.state() >= 100);
		Phone.waitState(36);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(22);
		Phone.press(Phone.KEY_8, Phone.KEY_5); // play again: the time used stays used
		Phone.waitState(46);
		Phone.press(Phone.KEY_5);
		Phone.waitState(36);
		assertEquals("[!!Trail Over!!]", Phone.lines());
		Phone.pressToEnd(Phone.LEFT_SOFT);
	}

	@Test
	public void buyOpensTheDemoLinkAndEndsTheMidlet() {
		Phone.boot("demo.jad");
		Phone.pressToEnd(Phone.KEY_5);
	}

	@Test
	public void moreGamesIsOfferedWithTheUpsellKeysAndOpensItsLink() {
		Phone.boot("upsell.jad");
		assertEquals("[New Game, Get More Games, Options, Help, About, Exit]", Phone.lines());
		Phone.press(Phone.KEY_8);
		Phone.pressToEnd(Phone.KEY_5);
	}
}
