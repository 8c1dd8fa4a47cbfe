/*
 * Checks how the descriptor's locale picks the language: a French descriptor gives a French main
 * menu, while "mul" shows a language list at state 4 that cannot be left with Back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void theLocaleKeyOfTheDescriptorPicksTheLanguage() {
		Phone.boot("fr.jad");
		assertEquals("[Nouvelle partie, Options, Aide, \u00c0 propos, Quitter]", Phone.lines());
	}

	@Test
	public void withTheLocaleMulThePlayerChoosesTheLanguageFromAList() {
		Phone.start("mul.jad");
		Phone.waitState(4);
		assertEquals("[English, Fran\u00e7ais]", Phone.lines());
		Phone.press(Phone.RIGHT_SOFT); // Back is ignored: a language must be chosen
		assertEquals(4, Phone.state());
		// The 8 moves to Français and the 5 picks it, so the sound prompt that follows is French.
		Phone.press(Phone.KEY_8, Phone.KEY_5);
		Phone.waitState(33);
		assertEquals("Activer le son ?", Phone.get("GameScreen", "menuTitle"));
	}
}
