/*
 * Each test starts a stage with Phone.play, holds or presses keys until a polled condition on the
 * player or stage holds, then checks fields read from the running game. posY is kept 1024 to a
 * world unit, so playerY shifts it by 10. Expected heights follow from GenerateResources.level:
 * the drawn rows sit at the bottom of a 33-row map, 24 units a cell, so stage 1's start in the
 * fourth of six drawn rows lands in map row 30 at y (30 + 1) * 24 = 744.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's controls and each object's behaviour, played on the six stages. */
public class GameplayTest {

	static void hold(int key) {
		Phone.key("keyPressed", key);
	}

	static void release(int key) {
		Phone.key("keyReleased", key);
	}

	static int playerY() {
		return (Integer) Phone.player("posY") >> 10;
	}

	static int[] vars() {
		return (int[]) Phone.player("vars");
	}

	static boolean grounded() {
		return (Boolean) Phone.player("grounded");
	}

	static int frame() {
		return (Integer) Phone.field(Phone.field(Phone.player("sprite"), "renderer"), "frame");
	}

	/**
	 * Samples playerY every 20 ms for the given count and keeps the minimum, which is the highest
	 * point reached, since a jump makes y smaller.
	 */
	static int lowestY(int frames) throws InterruptedException {
		int lowest = Integer.MAX_VALUE;
		for (int i = 0; i < frames; i++) {
			lowest = Math.min(lowest, playerY());
			Thread.sleep(20);
		}
		return lowest;
	}

	@Test
	public void thePlayerWalksStopsJumpsAndSteersInTheAir() throws Exception {
		Phone.play(1);
		assertEquals(744, playerY());
		Phone.holdUntil(Phone.KEY_6, "a walk to the right", () -> Phone.playerX() >= 120);
		assertEquals(1, Phone.player("facing"));
		Thread.sleep(200);
		assertEquals(0, Phone.player("velX")); // released on the ground: stops dead
		int x = Phone.playerX();
		Phone.press(Phone.KEY_2);
		int top = lowestY(40);
		assertTrue("apex " + top, top < 744 - 40 && top > 744 - 70);
		assertEquals(x, Phone.playerX()); // straight up
		Phone.waitFor("the landing", () -> grounded() && playerY() == 744);
		hold(Phone.KEY_1);
		Phone.waitFor("a jump", () -> !grounded());
		Phone.waitFor("a drift to the left", () -> Phone.playerX() < x - 24);
		assertFalse(grounded());
		release(Phone.KEY_1);
		assertEquals(0, Phone.player("facing"));
	}

	/** The slot of the first placed object of a type, counting placements row by row. */
	static int slotOf(int type) {
		// The loop has no bound, so a type that no sprite has ends in an index exception once it
		// runs past the array.
		Object[] sprites = (Object[]) Phone.stage("sprites");
		for (int slot = 0;; slot++) {
			if ((Integer) Phone.field(sprites[slot], "type") == type) {
				return slot;
			}
		}
	}

	static Object sprite(int slot) {
		return ((Object[]) Phone.stage("sprites"))[slot];
	}

	static int spriteState(int slot) {
		return ((int[]) Phone.stage("spriteStates"))[slot];
	}

	static int score() {
		return (Integer) Phone.get("GameScreen2", "score");
	}

	@Test
	public void pickupsCountOnceAndAPlatformIsJumpedThroughFromBelowAndStoodOn() throws Exception {
		Phone.play(1);
		Phone.holdUntil(Phone.KEY_6, "the pickups on the ground", () -> Phone.playerX() >= 290);
		assertEquals(2, score());
		hold(Phone.KEY_3);
		Phone.waitFor("the way down", () -> (Integer) Phone.player("velY") > 0 && Phone.playerX() > 330);
		release(Phone.KEY_3);
		// 696 is the top of stage 1's platform: the '=' row is drawn row 2 of 6, map row 29, and
		// 29 * 24 = 696.
		Phone.waitFor("a landing on the platform", () -> grounded() && playerY() == 696);
		Phone.holdUntil(Phone.KEY_6, "the pickups on the platform", () -> Phone.playerX() >= 420);
		assertEquals(4, score());
		int scrollX = (Integer) Phone.stage("scrollX");
		assertTrue("camera " + scrollX, scrollX > 0 && Phone.playerX() - scrollX > 100 && Phone.playerX() - scrollX < 476);
	}

	@Test
	public void wallsStopTheWalkSlopesCarryItOverAHillAndDeadlyGroundKills() throws Exception {
		Phone.play(3);
		hold(Phone.KEY_4);
		Phone.waitFor("the map's left edge", () -> Phone.playerX() <= 9);
		Thread.sleep(500);
		assertEquals(9, Phone.playerX()); // the box's left side stays on the edge
		release(Phone.KEY_4);
		hold(Phone.KEY_6);
		boolean onTheHill = false;
		while (Phone.playerX() < 340) {
			// 720 is one cell above the ground line at 744, the top of the block between the two
			// slopes, which stands in map row 30.
			onTheHill |= playerY() == 720 && grounded(); // one cell up
			Thread.sleep(20);
		}
		assertTrue(onTheHill);
		assertEquals(744, playerY());
		// The '^' cells of stage 3 are columns 26 and 27, starting at x 26 * 24 = 624, past the
		// 600 checked below.
		Phone.waitState(41);
		release(Phone.KEY_6);
		assertEquals(0, vars()[6]);
		assertTrue(Phone.playerX() > 600);
	}

	@Test
	public void sceneryWakesAsTheViewComesNear() throws Exception {
		Phone.play(3);
		// Stage 3's top row places scenery at columns 3, 13 and 23, and col * 24 + 12 gives x 84,
		// 324 and 564; the 'v' carries parameter 1, read back as its vars[0].
		Phone.waitFor("the variant at x 324 to wake", () -> spriteState(1) == 1);
		assertEquals(0, spriteState(0)); // scenery at x 84, too far from the view's centre
		assertEquals(1, ((int[]) Phone.field(sprite(1), "vars"))[0]);
		assertEquals(0, spriteState(2)); // scenery at x 564
		Phone.holdUntil(Phone.KEY_6, "a walk to the right", () -> Phone.playerX() >= 500);
		assertEquals(1, spriteState(2));
	}

	/** Stage 2: a run and a jump over the pit. */
	static void crossThePit() {
		hold(Phone.KEY_6);
		Phone.waitFor("the pit's edge", () -> Phone.playerX() >= 110);
		hold(Phone.KEY_3);
		Phone.waitFor("the far side", () -> Phone.playerX() >= 230 && grounded());
		release(Phone.KEY_3);
		release(Phone.KEY_6);
	}

	@Test
	public void theEnemyHurtsOnContactAndFallsToFourHitsOfTheBall() throws Exception {
		Phone.play(2);
		crossThePit();
		// The enemy 'E' is at column 17 of stage 2, x 17 * 24 + 12 = 420.
		int slot = slotOf(47);
		Object enemy = sprite(slot);
		Phone.holdUntil(Phone.KEY_6, "the enemy", () -> vars()[6] < 4);
		assertEquals(3, vars()[6]);
		assertEquals(1, vars()[11]); // blinking, and safe for a while
		Phone.waitFor("the player to recover", () -> vars()[11] == 0 && grounded());
		Phone.holdUntil(Phone.KEY_4, "a step back", () -> Phone.playerX() <= 340);
		Phone.holdUntil(Phone.KEY_6, "a throwing distance", () -> Phone.playerX() >= 378);
		// Each hit must bring the enemy's vars[0] down to 4 - hits, e.g. the fourth leaves 0, and
		// the player's vars[8] must be back at 0 before the next throw.
		for (int hits = 1; hits <= 4; hits++) {
			Phone.press(Phone.KEY_5);
			int left = 4 - hits;
			Phone.waitFor("hit " + hits, () -> ((int[]) Phone.field(enemy, "vars"))[0] == left);
			Phone.waitFor("the throw to end", () -> vars()[8] == 0);
			Thread.sleep(400);
		}
		Phone.waitFor("the enemy to be flung out of sight", () -> spriteState(slot) == 2);
	}

	@Test
	public void aSpringBouncesThePlayerFarHigherThanAJump() throws Exception {
		Phone.play(6);
		Phone.holdUntil(Phone.KEY_6, "the run-up", () -> Phone.playerX() >= 375);
		hold(Phone.KEY_3);
		Phone.waitFor("the way down", () -> (Integer) Phone.player("velY") > 0);
		release(Phone.KEY_3); // a jump key held on landing would jump again instead
		// Negative velY is upward, while the falling phase above is found by velY > 0.
		Phone.waitFor("the bounce", () -> (Integer) Phone.player("velY") < -250000);
		assertTrue(lowestY(60) < 744 - 80);
	}

	@Test
	public void theHiddenPlayerIsSafeFromTheGuardWhoOtherwiseRaisesTheAlarm() throws Exception {
		Phone.play(4);
		// The hiding spot 'H' is at column 5 of stage 4, x 132, and the guard 'S' at column 10, x
		// 252.
		Phone.holdUntil(Phone.KEY_6, "the hiding spot", () -> Phone.playerX() >= 124);
		hold(Phone.KEY_2);
		Phone.waitFor("the player to hide", () -> vars()[11] == -1);
		assertEquals(8, frame());
		assertTrue(grounded());
		Thread.sleep(6000); // the guard patrols up to him
		// Still being in state 101 after six seconds shows the guard's patrol has not ended play
		// while the player hides.
		assertEquals(101, Phone.state());
		release(Phone.KEY_2);
		assertEquals(0, vars()[11]);
		Phone.holdUntil(Phone.KEY_6, "the alarm", () -> Phone.state() != 101);
		Phone.waitState(41);
	}

	@Test
	public void theCarrierOpensTheBalanceGaugeAndLosingBalanceEndsTheTry() throws Exception {
		Phone.play(5);
		// The carrier 'C' is at column 11 of stage 5, x 276; reaching it is expected to set the
		// stage mode to 4.
		Phone.holdUntil(Phone.KEY_6, "the carrier", () -> (Integer) Phone.stage("mode") == 4);
		assertEquals(2, vars()[8]);
		assertEquals(6, frame());
		Phone.holdUntil(Phone.KEY_4, "4 to lean the gauge", () -> (Integer) Phone.stage("tilt") > 8192);
		Phone.waitState(41);
		assertEquals(-1, Phone.stage("mode"));
	}

	@Test
	public void aTriggerZoneEndsTheStage() throws Exception {
		Phone.play(5);
		hold(Phone.KEY_6);
		// Jumping with 3 from x 226 carries the player past the carrier at 276, so mode stays -1,
		// and the trigger zone 'T' lies further on at column 30, x 732.
		Phone.waitFor("the run-up", () -> Phone.playerX() >= 226);
		hold(Phone.KEY_3);
		Phone.waitFor("the carrier to be cleared", () -> Phone.playerX() >= 310);
		release(Phone.KEY_3);
		Phone.waitFor("the landing", () -> grounded());
		assertEquals(-1, Phone.stage("mode"));
		Phone.holdUntil(Phone.KEY_6, "the trigger zone", () -> Phone.state() != 101);
		Phone.waitState(42);
	}

	@Test
	public void theCheatKeysUnlockEveryStageShowBoxesAndFly() throws Exception {
		Phone.newGame("game.jad");
		// 57, 42 and 35 are the standard MIDP key codes for 9, * and #.
		Phone.press(Phone.KEY_1, Phone.KEY_1, 57);
		assertEquals(5, Phone.get("GameScreen", "unlockedLevels"));
		Phone.press(57, 57, Phone.KEY_1, Phone.KEY_1, 42); // the first 9 breaks off the pattern above
		assertEquals(true, Phone.get("GameScreen2", "showBoxes"));
		Phone.waitFor("the landing", () -> grounded());
		Phone.press(35);
		assertEquals(true, Phone.get("GameScreen2", "freeMove"));
		Phone.holdUntil(Phone.KEY_2, "free flight", () -> playerY() < 700);
		Phone.press(35);
		Phone.waitFor("the landing", () -> grounded());
		Phone.holdUntil(Phone.KEY_6, "the finish", () -> Phone.state() != 101);
		Phone.waitState(42);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("mdgscr2_1", false);
		// Byte 3 of record 1 in the saved store is expected to equal the 5 unlocked stages set by
		// the first key pattern.
		assertEquals(5, store.getRecord(1)[3]);
		store.closeRecordStore();
	}
}
