/*
 * Runs a single game-object class whose behaviour is chosen entirely by actorType. The constructor
 * turns a type and a few level data bytes into a starting animation and a per-type params array.
 * update moves the object with fixed-point physics, resolves tile and platform collisions, then
 * runs that type's logic. draw paints the body plus any type-specific overlay. Most type logic
 * reads and writes the shared player, attackEffect, thrownItem and promptIcon actors held by the
 * static game, and the KeyState key bitmasks. Linked actors found through game.findActor are
 * advanced by calling trigger or settle on them, and restoreState replays what saveState stored.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Shared game context read by every actor. It must be assigned before the first Actor is
	 * built, because the constructor reads game.player for some types and writes game.playerData
	 * for both player types.
	 */
	public static GameMath game;

	/**
	 * Index into game.actorStates that setActive writes. The constructor default of -1 means
	 * setActive only removes the actor from the game.
	 */
	public int slot;

	/**
	 * Selects every per-type branch in the constructor, update, draw, trigger and settle, and
	 * indexes paramCounts. The value -1 marks a decorative actor that gets no params or
	 * savedState; saveState and restoreState return early for it.
	 */
	public int actorType;

	public Body body;

	/**
	 * 1 faces toward positive X and 0 toward negative X, as the movement code shows. playAnim and
	 * setAnim turn it into a direction offset of 0 or 2, and update copies that offset into the
	 * animation on every frame.
	 */
	public int facing;

	private int timerStart;
	public int timer;

	public int mode;

	/**
	 * Cleared at the start of each collision pass in update. It is set again only when the actor
	 * lands on a platform actor, a slope or a tile top, so it reflects the frame that found
	 * support.
	 */
	public boolean onGround;
	/**
	 * Set together with onGround only when the player stands on another actor; it is kept in
	 * savedState.
	 */
	private boolean blocked;

	// positions and speeds are fixed point with 10 fractional bits
	public int posX, posY;
	/**
	 * Position before the current frame's movement. Type logic compares prevY with posY to detect
	 * a falling player (prevY < posY). A platform's posX - prevX is used to carry a rider by the
	 * same displacement.
	 */
	private int prevX, prevY;

	/**
	 * Velocities are in fixed-point units per 1000 units of the update argument, so a frame moves
	 * speed * updateFlag / 1000. For example, speedX 0x14000 (80 px) with updateFlag 50 moves
	 * 4096, which is 4 px.
	 */
	public int speedX, speedY;
	/**
	 * When nonzero, update copies this into accelY on every frame, so it acts as the actor's
	 * constant vertical acceleration. A value of 0 leaves accelY to whatever type logic sets. Type
	 * 44 zeroes the player's value while holding it and restores it on release.
	 */
	private int maxAccelX;
	/**
	 * Signed acceleration toward targetSpeedX. update flips its sign to point at the target and
	 * clamps speedX once the target is reached or passed.
	 */
	public int accelX;
	/**
	 * Signed acceleration toward maxAccelY, handled the same way accelX is handled against
	 * targetSpeedX.
	 */
	public int accelY;
	/**
	 * Horizontal speed that accelX drives speedX toward. Wall collisions zero it along with
	 * speedX.
	 */
	private int targetSpeedX;

	/**
	 * Vertical speed that accelY drives speedY toward and clamps at, so with a positive accelY it
	 * is the fall-speed limit. The default 0x40000 is 256 px per 1000 update units.
	 */
	private int maxAccelY;

	/**
	 * Collision bits used by update. Bit 1 stops horizontal entry into tiles that tileAllows(...,
	 * 0) rejects. Bit 2 enables landing on other actors and on tiles tileAllows(..., 1) accepts.
	 * Bit 4 enables floor and ceiling checks, which bit 2 also turns on. A value of 0 disables all
	 * collision, which the death branches use to let a body fall through.
	 */
	public int collisionMode;

	/**
	 * Set to 1 only when the constructor's aiFlag argument is true.
	 */
	public int startFlag;

	/**
	 * attackStates holds the animation ids for the player's three combo steps, and attackFrames
	 * the attackEffect animation for the same step; params[3] indexes both and params[2] holds
	 * their count. hitOffsets holds x,y pixel pairs, indexed by twice the value at frameData[0][8]
	 * of the player's animation, which anchor the lines drawn for type 32.
	 */
	private static int attackStates[] = { 5, 6, 7 }, attackFrames[] = { 2, 3, 4 },
			hitOffsets[] = { 17, 37, 16, 39, 16, 37, 17, 39 };

	/**
	 * Per-type state whose length is paramCounts[actorType]. It is null for types with a count of
	 * 0 and for type -1, so a branch may only touch indices its count covers.
	 */
	public int params[];

	/**
	 * params length for each actorType, indexed 0 to 69. Both player types need 21 slots because
	 * they use params[0] through params[20]; type 38 needs 14 and type 26 needs 11 for the same
	 * reason.
	 */
	private int paramCounts[] = { 21,  0,  1,  3,  0,  0,  0,  1,  1,  0,  0,  3,  0,  2,  0,  1,  2,  2,  2,  2,  0,  0,  1,  2,  1,  4, 11,  1,  0,  2, 21,
									  2,  4,  1,  4,  1,  1,  0, 14,  0,  1,  1,  3,  1,  1,  4,  1,  7,  0,  1,  2,  3,  0,  0,  0,  1,  2,  0,  0,  1,
									  6,  3,  1,  3,  0,  0,  0,  1,  1,  1 };

	/**
	 * Snapshot written by saveState and read by restoreState. Slots 0 to 11 hold facing, onGround,
	 * blocked, posX, posY, prevX, prevY, collisionMode, animation id, looping, visibility and
	 * speedX; params follow from slot 12.
	 */
	private int[] savedState;

	/**
	 * Slope sign (1 or -1, the only values the tile checks accept) of the slope tile the actor
	 * stood on last frame, or 0. The next update uses it to lift the actor when moving uphill.
	 * Types 31 and 62 read its sign to pick their roll direction.
	 */
	private int pendingSlope;

	/**
	 * Builds an actor of the given type at pixel coordinates x, y, aligned by the pivot flags. The
	 * body argument is passed to new Body(...) so each actor gets its own Body instance. data
	 * carries per-placement bytes that the type branches read as variant, facing, link id or
	 * speed. Types that read data[0] or data[1] need an array at least that long.
	 */
	public Actor(Body body, int type, boolean aiFlag, byte data[], int x, int y, int pivot) {
		pendingSlope = 0;
		slot = -1;
		timerStart = 1;
		timer = timerStart;
		onGround = true;
		maxAccelX = 0;
		maxAccelY = 0x40000;
		if(body != null) {
			this.body = new Body(body);
		}
		actorType = type;
		if(aiFlag) {
			startFlag = 1;
		}

		// Positioned before any animation is chosen, so the pivot flags use the anchor and frame
		// size of the copied body as given.
		setPositionAligned(x, y, pivot);
		facing = 1;
		// Decorative actors pick an animation from data[0], or 0 without data, and return before
		// params and savedState are allocated, leaving both null.
		if(actorType == -1) {
			if(data != null && data.length >= 1) {
				setAnim(data[0], true);
			} else {
				setAnim(0, true);
			}
			mode = -1;
			// mode is picked from the animation id the copied body ended up with. For animation 20
			// it also depends on which player type is active, so game.player must already exist.
			if(body.animation.id == 20) {
				if(game.player.actorType == 0) {
					mode = 3;
				} else {
					mode = 1;
				}
			} else if(body.animation.id == 17) {
				mode = 1;
			} else if(body.animation.id == 64) {
				mode = 1;
			}
			return;
		}
		// savedState always has the 12 fixed slots even when params is null, so saveState can run
		// for every non-decorative type.
		if(paramCounts[actorType] > 0)
			params = new int[paramCounts[actorType]];
		savedState = new int[12 + paramCounts[actorType]];

		// First player type: loads two KeyState data sets into the game, gives the actor gravity
		// through maxAccelX and a fall limit, and enables all collision bits. The params set below
		// are read by the player branch of update. Slots 6 and 7 are current and maximum health, 9
		// and 10 the invulnerability countdown and its length, 11 the hurt state, and 8 the
		// control state, where 0 is free and other values hand control to attacks or other actors.
		if(actorType == 0) {
			game.playerData = new KeyState(KeyState.load(33554774));
			game.playerAltData = new KeyState(KeyState.load(33554819));
			maxAccelX = GameMath.scaleY(0x60000);
			maxAccelY = GameMath.scaleY(0x40000); //262144
			collisionMode = 7;
			mode = 2;
			// Health starts full at 4; restoreState also refills params[6] from params[7].
			params[7] = 4;
			params[6] = params[7];
			params[9] = -1;
			// A hit copies this 30 into params[9], and params[11] stays 1 until that countdown
			// drops below zero.
			params[10] = 30;
			params[11] = 0;
			// playAnim also restarts the body, unlike setAnim.
			playAnim(0, false);
			// Combo and charge state: params[2] is the number of combo steps, params[3] the
			// current step (-1 for none) and params[0] the charge timer (-1 when not charging).
			// params[4] is the charge time, in update units, after which a held attack becomes the
			// charged attack.
			params[2] = attackStates.length;
			params[3] = -1;
			params[0] = -1;
			params[4] = 500;
			// params[12] and params[13] are a tile column and row that update steers toward, with
			// -1 meaning no target. params[18] of -100 means no landing animation is pending.
			// params[20] and params[15] are countdowns before the game state changes.
			params[12] = -1;
			params[13] = -1;
			params[18] = -100;
			params[19] = 0;
			params[20] = -1;
			params[15] = -1;
			return;
		} else if(actorType == 30) {
			// Second player type: same motion setup and shared params meanings, without the combo
			// and charge slots. It starts on animation 36, which update treats as a walk toward
			// positive X until the animation ends.
			game.playerData = new KeyState(KeyState.load(33554850));
			game.playerAltData = new KeyState(KeyState.load(33554896));
			params[7] = 4;
			params[6] = params[7];
			params[9] = -1;
			params[10] = 30;
			params[11] = 0;
			maxAccelX = GameMath.scaleY(0x60000);
			maxAccelY = GameMath.scaleY(0x40000);
			collisionMode = 7;
			mode = 2;
			playAnim(36, false);
			params[12] = -1;
			params[13] = -1;
			params[18] = -100;
			params[20] = -1;
			params[15] = -1;
			return;
		} else if(actorType == 1) {
			facing = 0;
			setAnim(0,true);
			return;
		} else if(actorType == 2) {
			// Type 2 keeps its variant in params[0]; update adds it to animation ids 0 and 2 to
			// pick the variant's idle and bounce animations.
			params[0] = data[0];
			setAnim(0 + data[0], false);
			return;
		} else if(actorType == 3) {
			// Type 3 starts on the animation given by data[0] and keeps that value in params[2];
			// update treats a nonzero params[2] as not yet grabbable.
			setAnim(data[0], true);
			params[0] = 0;
			params[1] = 0;
			params[2] = data[0];
			return;
		} else if(actorType == 5) {
			setAnim(0, false);
			return;
		} else if(actorType == 11) {
			// params[0] is the mash gauge, params[1] the id of the actor to trigger and params[2]
			// the animation offset for this placement.
			params[0] = 0;
			params[1] = data[0];
			params[2] = data[1];
			setAnim(0 + data[1], false);
			return;
		} else if(actorType == 6) {
			setAnim(0, false);
			mode = 1;
			return;
		} else if(actorType == 9) {
			// The pickup's look depends on the active player type, and update tells the two apart
			// by animation 0 or 3.
			if(game.player.actorType == 0) {
				setAnim(0, true);
			} else {
				setAnim(3, true);
			}
			return;
		} else if(actorType == 12) {
			setAnim(0, true);
			return;
		} else if(actorType == 13) {
			facing = 0;
			setAnim(0, true);
			params[0] = 0;
			return;
		} else if(actorType == 15) {
			params[0] = 0;
			return;
		} else if(actorType == 16) {
			// params[1] is the launch direction, with 0 meaning negative X.
			params[0] = 0;
			params[1] = data[0];
			return;
		} else if(actorType == 17) {
			// params[0] is the linked id. params[1] records which of the two pressed animations
			// trigger should play, and update sets it to 2 once done.
			params[0] = data[0];
			if(data[1] == 0) {
				setAnim(0, false);
				params[1] = 0;
			} else {
				setAnim(2, false);
				params[1] = 1;
			}
			return;
		} else if(actorType == 20) {
			// A data[0] of 0 faces right; anything else faces left.
			if(data[0] == 0) {
				facing = 1;
			} else {
				facing = 0;
			}
			return;
		} else if(actorType == 18) {
			// params[0] is the linked id; params[1] becomes 1 once the pushed block has stopped
			// for good.
			params[0] = data[0];
			params[1] = 0;
			mode = 1;
			return;
		} else if(actorType == 8) {
			facing = 0;
			setAnim(0, false);
			params[0] = data[0];
			return;
		} else if(actorType == 24) {
			params[0] = 0;
			facing = data[0];
			return;
		} else if(actorType == 25) {
			params[0] = 0;
			return;
		} else if(actorType == 22) {
			mode = 1;
			params[0] = 0;
			return;
		} else if(actorType == 26) {
			// Type 26 state: params[0] is the phase (-1 until the first hit) and params[1] the hit
			// count against the limit params[10]. params[4] and params[5] are the wait counter and
			// its length, and params[6] to params[8] the counter and limit for the gap between
			// shots. params[2] and params[3] count shots in a volley, and params[9] is the linked
			// actor id.
			params[0] = -1;
			params[1] = 0;
			params[2] = 0;
			params[3] = 2;
			params[4] = 0;
			params[5] = 80;
			params[6] = 0;
			params[7] = 30;
			params[8] = 0;
			params[9] = data[0];
			params[10] = 3;
			setAnim(4, true);
			return;
		} else if(actorType == 27) {
			setAnim(0, true);
			return;
		} else if(actorType == 29) {
			setAnim(0, false);
			// params[0] will hold the patrol start X and params[1] the patrol half-range in
			// 24-pixel units.
			params[0] = -1;
			params[1] = 5;
			facing = data[0];
			mode = 3;
			return;
		} else if(actorType == 28) {
			setAnim(2, true);
			return;
		} else if(actorType == 32) {
			// Type 32 state: params[0] is the phase, params[1] the pull range in 24-pixel units,
			// params[2] the anchor X and params[3] a camera offset.
			facing = 1;
			params[0] = 0;
			params[1] = 1;
			params[2] = -1;
			params[3] = 0;
			setAnim(2, true);
			return;
		} else if(actorType == 31) {
			maxAccelX = GameMath.scaleY(0x60000);
			maxAccelY = GameMath.scaleY(0x40000);
			collisionMode = 7;
			// Same body setup as the players so the cart falls and collides; params[0] is the
			// linked id and params[1] the ride phase.
			params[0] = data[0];
			params[1] = 0;
			mode = 3;
			return;
		} else if(actorType == 34) {
			// Starts hidden. trigger makes it visible and gives it gravity, and settle puts it
			// back at the spawn pixel coordinates kept in params[2] and params[3].
			setAnim(data[0], true);
			params[0] = 0;
			params[1] = 0;
			this.body.setVisible(false);
			params[2] = x;
			params[3] = y;
			return;
		} else if(actorType == 35) {
			params[0] = 0;
			mode = -10;
			return;
		} else if(actorType == 37) {
			setAnim(4, true);
			return;
		} else if(actorType == 36) {
			facing = 0;
			setAnim(34, true);
			params[0] = 0;
			return;
		} else if(actorType == 38) {
			// Boss state: params[1] is health out of params[13] (15) and params[0] the phase (-1
			// until triggered). params[2] to params[4] count waits and shots, and params[8] is the
			// shot count before a dive. params[6] and params[7] time the vulnerable state, and
			// params[11], params[12] are the tether anchor that draw uses.
			params[0] = -1;
			params[13] = 15;
			params[1] = params[13];
			params[2] = 0;
			params[4] = 50;
			params[3] = 0;
			params[5] = 0;
			params[6] = 0;
			params[7] = 60;
			params[8] = 3;
			params[11] = posX;
			// The anchor Y is one pixel below the top of the collision box, in fixed point.
			params[12] = posY + (body.boxY() + 1 << 10);
			setAnim(1, true);
			return;
		} else if(actorType == 33) {
			params[0] = data[0];
			setAnim(params[0], true);
			return;
		} else if(actorType == 39) {
			setAnim(0, false);
			return;
		} else if(actorType == 40) {
			params[0] = data[0];
			setAnim(0, true);
			return;
		} else if(actorType == 41) {
			params[0] = -1;
			return;
		} else if(actorType == 42) {
			// params[1] is the hidden interval from KeyState.random(40, 60), params[0] counts
			// toward it, and params[2] selects one of two animations.
			params[1] = KeyState.random(40, 60);
			params[2] = data[0];
			if(params[2] == 0)
				setAnim(0, false);
			else if(params[2] == 1)
				setAnim(1, false);
			mode = -1;
			return;
		} else if(actorType == 43) {
			params[0] = data[0];
			// Only variants 1 and 2 choose an animation here; other values keep the body's current
			// one.
			switch(params[0]) {
			case 1:
				setAnim(-1, true);
				return;
			case 2:
				setAnim(2, true);
				return;
			}
		} else if(actorType == 44) {
			params[0] = 0;
			facing = data[0];
			setAnim(0, true);
			return;
		} else if(actorType == 45) {
			// The spawn position is kept so update can measure how far the block has slid.
			params[0] = posX;
			params[1] = posY;
			params[2] = 0;
			params[3] = 0;
			setAnim(0, true);
			mode = -10;
			return;
		} else if(actorType == 46) {
			// Hit count for the breakable wall; update changes its look as it drops.
			params[0] = 7;
			return;
		} else if(actorType == 47) {
			maxAccelX = GameMath.scaleY(0x60000);
			maxAccelY = GameMath.scaleY(0x40000);
			collisionMode = 7;
			// Enemy state: params[0] is hit points, and params[1] the behaviour variant, with a
			// data value of 0 mapped to 2. params[3] and params[4] are a sighting counter and its
			// threshold.
			params[0] = 4;
			params[1] = data[0];
			if(params[1] == 0) {
				params[1] = 2;
			}
			facing = data[1];
			params[5] = -1;
			params[6] = 3;
			// The shooting variant starts its sighting counter 5 below the threshold of 40, so its
			// first shot comes after six frames in which it sees the player (36 through 41).
			if(params[1] == 1) {
				params[4] = 40;
				params[3] = params[4] - 5;
			}
			return;
		} else if(actorType == 23) {
			params[0] = 0;
			params[1] = data[0];
			return;
		} else if(actorType == 50) {
			params[1] = 0;
			params[0] = data[0];
			setAnim(2, false);
			return;
		} else if(actorType == 49) {
			params[0] = 0;
			setAnim(0, true);
			return;
		} else if(actorType == 56) {
			// params[0] starts at 1 and becomes 4 when trigger asks the question; params[1] is the
			// linked actor id.
			params[0] = 1;
			params[1] = data[0];
			setAnim(9, true);
			return;
		} else if(actorType == 57) {
			setAnim(6, true);
			mode = 1;
			return;
		} else if(actorType == 59) {
			setAnim(0, false);
			// The patrol centre is the spawn X; update turns back more than three tiles away from
			// it.
			params[0] = posX;
			mode = 3;
			return;
		} else if(actorType == 60) {
			setAnim(0, true);
			// Turret state: params[0] is the phase (-1 until triggered), params[1] a frame
			// counter, params[2] the wait before firing and params[3] the stun length. params[4]
			// is the linked id and params[5] the shot pattern index.
			params[0] = -1;
			params[1] = 50;
			params[2] = 50;
			params[3] = 150;
			params[5] = 0;
			params[4] = data[0];
			mode = 1;
			return;
		} else if(actorType == 61) {
			setAnim(0, true);
			// Square-path mover: params[0] is the current leg (0 idle) and params[1], params[2]
			// the start corner.
			params[0] = 0;
			params[1] = posX;
			params[2] = posY;
			return;
		} else if(actorType == 63) {
			// params[0] is the actor whose contacts are counted, params[2] the actor settled on
			// the third contact, and params[1] a latch so each contact counts once.
			params[0] = data[0];
			params[2] = data[1];
			params[1] = 0;
			return;
		} else if(actorType == 62) {
			maxAccelX = GameMath.scaleY(0x60000);
			maxAccelY = GameMath.scaleY(0x40000);
			collisionMode = 7;
			params[0] = 0;
			mode = 3;
			setAnim(1, true);
			return;
		} else if(actorType == 64) {
			setAnim(data[0], false);
			return;
		} else if(actorType == 65) {
			facing = 0;
			setAnim(0, true);
			return;
		} else if(actorType == 66) {
			setAnim(10, true);
			return;
		} else if(actorType == 67) {
			// Each variant pairs a params[0] value with a different animation.
			if(data[0] == 0) {
				params[0] = 0;
				setAnim(3, true);
				return;
			}
			if(data[0] == 1) {
				params[0] = 1;
				setAnim(2, true);
				return;
			}
			if(data[0] == 2) {
				params[0] = 2;
				setAnim(1, true);
				return;
			}
		} else if(actorType == 68) {
			params[0] = data[0];
			facing = 1;
			setAnim(0, false);
			return;
		} else if(actorType == 7) {
			params[0] = data[0];
			return;
		} else if(actorType == 69) {
			params[0] = 0;
			setAnim(0, true);
			return;
		}
	}

	/**
	 * Sets the fixed-point position and moves the body to its integer pixel part. For example,
	 * posX 5632 puts the body at pixel 5, since the low 10 bits are the fraction.
	 */
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		if(body != null)
			body.setPosition(posX >> 10, posY >> 10);
	}

	/**
	 * Places the actor from pixel coordinates, shifted by the body anchor according to pivot bits.
	 * Bit 1 subtracts anchorX, 8 also subtracts half the frame width, and 4 adds it back; bits 2,
	 * 0x20 and 0x10 do the same vertically. For x 100, anchorX 10, width 32 and bit 8, the body
	 * lands at 100 - (10 + 16) = 74. A value of 0 uses x, y unchanged, and the fixed-point
	 * position is set to whole pixels.
	 */
	public final void setPositionAligned(int x, int y, int nodeFlag) {
		if((nodeFlag & 1) != 0)
			x -= body.anchorX;
		else if((nodeFlag & 8) != 0)
			x -= body.anchorX + (body.frameWidth() >> 1);
		else if((nodeFlag & 4) != 0)
			x -= body.anchorX - (body.frameWidth() >> 1);
		if((nodeFlag & 2) != 0)
			y -= body.anchorY;
		else if((nodeFlag & 0x20) != 0)
			y -= body.anchorY + (body.frameHeight() >> 1);
		else if((nodeFlag & 0x10) != 0)
			y -= body.anchorY - (body.frameHeight() >> 1);
		if(body != null)
			body.setPosition(x, y);
		posX = x << 10;
		posY = y << 10;
	}

	/**
	 * Asks KeyState whether the current animation's frame data has reached its end.
	 */
	public final boolean isAnimDone() {
		return KeyState.isFinished(body.animation.frameData);
	}

	/**
	 * Compares against the animation currently selected on the body.
	 */
	public final boolean isAnim(int anim) {
		if(body.animation.current == anim)
			return true;
		return false;
	}

	/**
	 * Selects an animation in the current facing and then calls body.restart(), which setAnim does
	 * not.
	 */
	public final void playAnim(int anim, boolean flag) {
		int facingOffset = (facing != 0) ? 0 : 2;
		body.setAnimation(anim, facingOffset, flag, true);
		body.restart();
	}

	/**
	 * Selects an animation in the current facing without calling restart; update calls this every
	 * frame for looping states such as idle and run.
	 */
	public final void setAnim(int anim, boolean flag) {
		int facingOffset = (facing != 0) ? 0 : 2;
		body.setAnimation(anim, facingOffset, flag, false);
	}

	/**
	 * Advances one frame of length updateFlag in a fixed order: body animation, motion, collision
	 * for the bits in collisionMode, speed integration, then per-type logic. Because collision
	 * runs before the type logic, that logic sees the frame's final position and can still compare
	 * it with prevX and prevY. A branch that moves another actor writes its posX directly, and
	 * that actor's body follows when its own update calls setPosition.
	 */
	public final void update(int updateFlag) {
		Actor actor = this;
		actor.body.animation.direction = (actor.facing != 0) ? 0 : 2;
		// The attack effect copies the player's facing so its sprite turns with the player.
		if(actor == game.player)
			game.attackEffect.facing = actor.facing;
		// Type -1 decorations pass false to Body.update; all other types pass true.
		actor.body.update(updateFlag, actor.actorType != -1);
		// Debug movement shifts a player 10 px in at most one direction, with no physics or
		// collision, and makes every actor return before its physics and logic.
		if(GameMath.debugMove) {
			if(actor.actorType == 0 || actor.actorType == 30) {
				if(KeyState.isKeyDown(64)) {
					actor.posX -= 10240;
				} else if(KeyState.isKeyDown(32)) {
					actor.posX += 10240;
				} else if(KeyState.isKeyDown(256)) {
					actor.posY -= 10240;
				} else if(KeyState.isKeyDown(128)) {
					actor.posY += 10240;
				}
				actor.setPosition(actor.posX, actor.posY);
			}
			return;
		}
		// Type 4 only removes game.attackEffect once its own animation ends.
		if(actor.actorType == 4) {
			if(actor.isAnimDone()) {
				game.attackEffect.body.setVisible(false);
				game.removeActor(game.attackEffect);
			}
			return;
		} else if(actor.actorType == 21) {
			if(actor.body.intersects(game.player.body)) {
				game.triggerEvent();
				actor.setActive(true);
			}
			return;
		}
		// Gravity is reapplied here every frame for actors with a nonzero maxAccelX, overriding
		// any accelY the type logic set.
		if(actor.maxAccelX != 0)
			actor.accelY = actor.maxAccelX;
		// Only the sign of accelX changes, so it always points toward targetSpeedX. For speedX 0,
		// target -0x14000 and accelX +0x96000, accelX becomes -0x96000.
		if(actor.speedX > actor.targetSpeedX) {
			if(actor.accelX > 0)
				actor.accelX = -actor.accelX;
		} else if(actor.speedX < actor.targetSpeedX) {
			if(actor.accelX < 0)
				actor.accelX = -actor.accelX;
		}
		// Same sign rule vertically against maxAccelY, which lets a rising body with positive
		// accelY slow down and then fall.
		if(actor.speedY > actor.maxAccelY) {
			if(actor.accelY > 0)
				actor.accelY = -actor.accelY;
		} else if(actor.speedY < actor.maxAccelY) {
			if(actor.accelY < 0)
				actor.accelY = -actor.accelY;
		}
		int deltaX;
		// While still accelerating, displacement uses the mean of the start and end speeds. From
		// rest with accelX 0x96000 and updateFlag 50: 614400 * 50 / 2000 = 15360, and 15360 * 50 /
		// 1000 = 768, three quarters of a pixel. Once at the target, the plain speed is used.
		if(actor.accelX != 0 && actor.speedX != actor.targetSpeedX)
			deltaX = (actor.speedX + actor.accelX * updateFlag / 2000) * updateFlag / 1000;
		else
			deltaX = actor.speedX * updateFlag / 1000;
		int slopeDeltaX;
		// Uphill assist: with last frame's slope sign s, deltaX / s is negative exactly when the
		// move climbs that slope. The actor is then raised by the horizontal distance plus one
		// pixel. For sign 1 the surface descends toward positive X, so a leftward move is the one
		// raised.
		if(actor.pendingSlope != 0) {
			if((slopeDeltaX = deltaX / actor.pendingSlope) < 0) {
				actor.posY += slopeDeltaX - 1024;
			}
		}
		// prev values are taken after the uphill lift, so the lift does not count as this frame's
		// vertical movement in the landing checks.
		actor.prevY = actor.posY;
		actor.prevX = actor.posX;
		actor.posX += deltaX;
		if(actor.accelY != 0 && actor.speedY != actor.maxAccelY)
			actor.posY += (actor.speedY + actor.accelY * updateFlag / 2000) * updateFlag / 1000;
		else
			actor.posY += actor.speedY * updateFlag / 1000;
		// Support flags are rebuilt from scratch by the collision pass below; with collisionMode 0
		// they stay false unless type logic sets them.
		actor.onGround = false;
		actor.blocked = false;
		if(actor.collisionMode != 0) {
			boolean checkHorizontal = (actor.collisionMode & 1) != 0;
			boolean checkUpward = (actor.collisionMode & 2) != 0;
			// For the player (mode 7), a drop-through clears only bit 2. That skips actor
			// platforms and the tileAllows(..., 1) landing but keeps the solid-floor checks
			// through bit 4.
			boolean checkDownward = (actor.collisionMode & 4) != 0 || checkUpward;
			// The body is moved to the tentative position first so the intersects tests below use
			// where the actor is going.
			actor.setPosition(actor.posX, actor.posY);
			// Only the player stands on other actors. feetY is the bottom of its collision box
			// before this frame's move, so it can land only on something its feet were above.
			if(checkDownward && actor == game.player) {
				int feetY = actor.prevY + (actor.body.boxY() + actor.body.boxHeight() << 10);
				// params[5] marks standing on a descending type 6 slope. It is rebuilt every
				// frame, and while it is set the player branch forces a walk toward positive X.
				actor.params[5] = 0;
				// Scans from the last actor in the list down. The generic platform case stops at
				// the first landing; type 6 slopes do not stop the scan.
				for(int i = game.actors.size() - 1; i >= 0; i--) {
					Actor otherActor = (Actor)game.actors.elementAt(i);
					if(checkUpward) {
						// Type 6 is a sloped platform whose collision box is the slope's bounding
						// rectangle.
						if(otherActor != actor && otherActor.actorType == 6) {
							// sloped platform actor
							if(actor.body.intersects(otherActor.body)) {
								// Animation 1: the surface rises toward positive X, and scaledH is
								// the drop below the box top at the player's X. For a 100 px wide,
								// 50 px tall box with the player 40 px in: 40960 * 51200 / 100 >>
								// 10 = 20480, so the surface is 50 - 20 = 30 px below the top. The
								// 5 px (5120) term and the box offsets place the player's feet on
								// that line.
								if(otherActor.isAnim(1)) {
									int lineX1 = otherActor.posX + (otherActor.body.boxX() << 10);
									int lineW = otherActor.body.boxWidth();
									int lineH = otherActor.body.boxHeight() << 10;
									int scaledH = (int)(lineH - ((long)(actor.posX - lineX1) * lineH / lineW >> 10));
									int lineYCenter = otherActor.posY + scaledH - 5120 + (otherActor.body.boxY() - (actor.body.boxY() + actor.body.boxHeight()) << 10);
									// Snaps when within 10 px on either side, but never above the
									// platform's top edge, which the max enforces. The player is
									// also carried by the platform's own movement this frame.
									if(Math.abs(actor.posY - lineYCenter) < 10240) {
										actor.posY = Math.max(lineYCenter, otherActor.posY + (otherActor.body.boxY() - (actor.body.boxY() + actor.body.boxHeight()) << 10));
										actor.posX += otherActor.posX - otherActor.prevX;
										actor.speedY = 0;
										actor.onGround = true;
										actor.blocked = true;
									}
								} else {
									// Other animation: the surface descends toward positive X in
									// the same proportion.
									int lineX1 = otherActor.posX + (otherActor.body.boxX() << 10);
									int lineW = otherActor.body.boxWidth();
									int lineH = otherActor.body.boxHeight() << 10;
									int scaledH = (int)((long)(actor.posX - lineX1) * lineH / lineW >> 10);
									int lineYLeft = otherActor.posY + scaledH - 5120 + (otherActor.body.boxY() - (actor.body.boxY() + actor.body.boxHeight()) << 10);
									// Lands only when the feet were above the line before moving
									// and the line is less than 10 px below the new position. The
									// player is then pushed to walk down the slope toward positive
									// X, and any negative speed is cancelled.
									if(feetY < lineYLeft && lineYLeft - actor.posY < 10240) {
										actor.posY = lineYLeft;
										actor.posX += otherActor.posX - otherActor.prevX;
										actor.speedY = 0;
										actor.onGround = true;
										actor.blocked = true;
										actor.accelX = GameMath.scaleX(0x96000);
										actor.targetSpeedX = GameMath.scaleX(0x32000);
										actor.params[5] = 1;
										if(actor.speedX < 0)
											actor.speedX = 0;
									}
								}
							}
						} else if(otherActor != actor && feetY <= otherActor.prevY + (otherActor.body.boxY() << 10)
								&& actor.body.intersects(otherActor.body)) {
							// Every other actor in the list acts as a one-way platform. The player
							// lands when its feet were at or above that actor's previous top and
							// the boxes overlap, is placed on the top, and moves with it.
							actor.posY = otherActor.posY + (otherActor.body.boxY() - (actor.body.boxY() + actor.body.boxHeight()) << 10);
							actor.speedY = 0;
							actor.posX += otherActor.posX - otherActor.prevX;
							actor.onGround = true;
							actor.blocked = true;
							break;
						}
					}
				}
			}
			// Tile checks work in pixels. Rows use the last pixel row of the box, which is why 1
			// is subtracted before shifting: a box whose bottom lies exactly on a row boundary
			// counts as being in the row above.
			int pixelX = actor.posX >> 10;
			int bottomOffset = actor.body.boxY() + actor.body.boxHeight();
			int prevBottomRow = ((actor.prevY - 1 >> 10) + bottomOffset) / game.tileHeight;
			int bottom = (actor.posY - 1 >> 10) + bottomOffset;
			int bottomRow = bottom / game.tileHeight;
			int prevTopRow = ((actor.prevY >> 10) + actor.body.boxY()) / game.tileHeight;
			int topRow = ((actor.posY >> 10) + actor.body.boxY()) / game.tileHeight;
			int boxX = actor.body.boxX();
			int actorW = actor.body.boxWidth();
			int left = pixelX + boxX;
			int right = left + actorW;
			// Integer division rounds toward zero, so a left edge at pixel -5 with 16 px tiles
			// would give column 0; the decrement moves it to column -1.
			int leftCol = left / game.tileWidth;
			if(left < 0)
				leftCol--;
			// right is the pixel just past the box, so a box ending exactly on a tile boundary
			// tests the next column.
			int rightCol = right / game.tileWidth;
			// Horizontal blocking tests only the column being entered, over the rows the box
			// covered before moving, and stops at the first tile that tileAllows(..., 0) rejects.
			if(checkHorizontal) {
				if(actor.posX > actor.prevX) {
					for(int ny = prevTopRow; ny <= prevBottomRow; ny++) {
						if(!game.tileAllows(game.getTile(rightCol, ny), 0)) {
							// Puts the box's right edge on the last pixel before the blocking
							// column. With 16 px tiles, rightCol 5, width 20 and boxX 0: right
							// becomes 79, and posX is 60 px minus one fixed unit. The pixel
							// position then floors to 59, so right = 79 stays in column 4.
							right = rightCol * game.tileWidth - 1;
							rightCol--;
							actor.posX = (right - actorW - boxX + 1 << 10) - 1;
							actor.speedX = 0;
							actor.targetSpeedX = 0;
							break;
						}
					}
				} else if(actor.posX < actor.prevX) {
					for(int ny = prevTopRow; ny <= prevBottomRow; ny++) {
						if(!game.tileAllows(game.getTile(leftCol, ny), 0)) {
							// Puts the box's left edge on the first pixel after the blocking
							// column.
							left = (leftCol + 1) * game.tileWidth;
							leftCol++;
							actor.posX = left - boxX << 10;
							actor.speedX = 0;
							actor.targetSpeedX = 0;
							break;
						}
					}
				}
			}
			// Floor checks are skipped once the box bottom is below the map height.
			if(checkDownward && bottom < game.mapPixelHeight) {
				int intercept = 0;
				int slopeTileX = 0;
				int slopeTileY = 0;
				int slopeBaseX = 0;
				// slopeMode divides the rise, so 1 gives one pixel of height per pixel of width
				// and 2 halves that.
				int slopeMode = 1;
				int tileLeft = game.getTile(leftCol, bottomRow);
				int tileRight = game.getTile(rightCol, bottomRow);
				int prevTileLeft = game.getTile(leftCol, prevBottomRow);
				int prevTileRight = game.getTile(rightCol, prevBottomRow);
				// Slope tiles are found by tile property 2: a value of 1 is tested under the box's
				// left edge and -1 under its right edge. Each is tested at the previous and then
				// the current bottom row, and the first match wins.
				if(game.getTileProperty(prevTileLeft, 2) == 1) {
					slopeTileX = leftCol + 1;
					slopeTileY = prevBottomRow + 1;
					intercept = game.getTileProperty(prevTileLeft, 2);
					slopeMode = game.getTileProperty(prevTileLeft, 3);
					slopeBaseX = left;
				} else if(game.getTileProperty(tileLeft, 2) == 1) {
					slopeTileX = leftCol + 1;
					slopeTileY = bottomRow + 1;
					intercept = game.getTileProperty(tileLeft, 2);
					slopeMode = game.getTileProperty(tileLeft, 3);
					slopeBaseX = left;
				} else if(game.getTileProperty(prevTileRight, 2) == -1) {
					slopeTileX = rightCol;
					slopeTileY = prevBottomRow + 1;
					intercept = game.getTileProperty(prevTileRight, 2);
					slopeMode = game.getTileProperty(prevTileRight, 3);
					slopeBaseX = right;
				} else if(game.getTileProperty(tileRight, 2) == -1) {
					slopeTileX = rightCol;
					slopeTileY = bottomRow + 1;
					intercept = game.getTileProperty(tileRight, 2);
					slopeMode = game.getTileProperty(tileRight, 3);
					slopeBaseX = right;
				}
				// Surface height under the tested edge. Take sign 1, slopeMode 1, 16 px tiles and
				// a slope tile at column 3, row 4: slopeTileX 4 and slopeTileY 5 give tileYAtX =
				// 80 - 64 = 16. An edge at x 48 then meets y 64, the tile's top, and x 63 meets y
				// 79. Sign -1 mirrors this, rising toward positive X.
				if(intercept != 0) {
					actor.pendingSlope = 0;
					int tileYAtX = slopeTileY * game.tileHeight - slopeTileX * game.tileWidth / (intercept * slopeMode);
					int surfaceY = slopeBaseX / (intercept * slopeMode) + tileYAtX;
					// Snaps only when the box bottom has reached the surface; the slope sign is
					// then kept for next frame's uphill lift.
					if(bottom >= surfaceY) {
						actor.posY = surfaceY - bottomOffset << 10;
						actor.onGround = true;
						actor.speedY = 0;
						actor.pendingSlope = intercept;
					}
				} else {
					// Without a slope, landing is tested only when the box bottom crossed into a
					// new row this frame.
					if(prevBottomRow < bottomRow) {
						// With bit 2 set, the floor is any tile tileAllows(..., 1) accepts;
						// otherwise it is any tile tileAllows(..., 0) rejects. Either way, the box
						// bottom is put on the top of that row.
						if(checkUpward) {
							if(game.tileAllows(tileLeft, 1)) {
								actor.posY = bottomRow * game.tileHeight - bottomOffset << 10;
								actor.speedY = 0;
								actor.onGround = true;
							} else if(game.tileAllows(tileRight, 1)) {
								actor.posY = bottomRow * game.tileHeight - bottomOffset << 10;
								actor.speedY = 0;
								actor.onGround = true;
							}
						} else if(!game.tileAllows(tileLeft, 0)) {
							actor.posY = bottomRow * game.tileHeight - bottomOffset << 10;
							actor.speedY = 0;
							actor.onGround = true;
						} else if(!game.tileAllows(tileRight, 0)) {
							actor.posY = bottomRow * game.tileHeight - bottomOffset << 10;
							actor.speedY = 0;
							actor.onGround = true;
						}
					} else if(prevTopRow > topRow) {
						// Moving up into a new row: a rejected tile above either top corner stops
						// the rise and puts the box top on the bottom of that row.
						if(!game.tileAllows(game.getTile(leftCol, topRow), 0)) {
							actor.posY = (topRow + 1) * game.tileHeight - actor.body.boxY() << 10;
							actor.speedY = 0;
						} else if(!game.tileAllows(game.getTile(rightCol, topRow), 0)) {
							actor.posY = (topRow + 1) * game.tileHeight - actor.body.boxY() << 10;
							actor.speedY = 0;
						}
					}
					// Ground without a slope clears the uphill lift.
					actor.pendingSlope = 0;
				}
			}
		}
		actor.setPosition(actor.posX, actor.posY);
		// Speeds are integrated after the move and clamped so they never pass their targets; this
		// frame's displacement already used the averaged speed above.
		if(actor.accelY != 0) {
			actor.speedY += actor.accelY * updateFlag / 1000;
			if(actor.accelY > 0 && actor.speedY >= actor.maxAccelY ||
			   actor.accelY < 0 && actor.speedY <= actor.maxAccelY) {
				actor.speedY = actor.maxAccelY;
			}
		}
		if(actor.accelX != 0) {
			actor.speedX += actor.accelX * updateFlag / 1000;
			if(actor.accelX > 0 && actor.speedX >= actor.targetSpeedX ||
			   actor.accelX < 0 && actor.speedX <= actor.targetSpeedX) {
				actor.speedX = actor.targetSpeedX;
			}
		}
		// Player type 0 logic, tried in order: falling below the death line, the finish animation,
		// the death animations, zero health, a hazard tile, then normal control.
		if(actor.actorType == 0) {
			// params[15] starts at -1, so a fall below the line calls setGameState(2) on the first
			// frame unless a death animation has already set the countdown to 20.
			if((actor.posY >> 10) > game.deathY + game.deathMargin) {
				actor.params[15]--;
				if(actor.params[15] <= 0) {
					game.setGameState(2);
					game.attackEffect.body.setVisible(false);
					game.attackEffect.setActive(false);
				}
			} else if(actor.isAnim(28)) {
				actor.speedX = 0;
				actor.accelX = 0;
				// The finish countdown params[20] (40, set by the goal) runs only after animation
				// 28 ends, then moves the game to state 3.
				if(actor.isAnimDone()) {
					actor.params[20]--;
					if(actor.params[20] <= 0) {
						game.setGameState(3);
					}
				}
			} else if(actor.isAnim(14) || actor.isAnim(33)) {
				actor.speedX = 0;
				actor.accelX = 0;
				if(actor.isAnimDone()) {
					actor.params[15]--;
					if(actor.params[15] <= 0) {
						game.setGameState(2);
						game.attackEffect.body.setVisible(false);
						game.attackEffect.setActive(false);
					}
				}
			} else if(actor.params[6] <= 0) {
				actor.collisionMode = 0;
				actor.speedY = 40960;
				actor.setAnim(14, false);
				actor.params[11] = -1;
				actor.params[15] = 20;
				KeyState.playSound(184549807, false);
			} else {
				// A tile under the box's bottom-right corner that tileAllows(..., 4) accepts
				// zeroes health, so the next frame takes the out-of-health branch.
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);
				if(game.tileAllows(otherTile, 4)) {
					actor.params[6] = 0;
					actor.speedY = 40960;
				} else {
					// blink timer after being hurt
					if(actor.params[11] != 0 && actor.params[11] != -1) {
						// While params[11] is 1, params[9] runs down from params[10]. With 30, the
						// player stays unhittable for 31 frames before params[11] returns to 0,
						// and draw blinks the sprite from the same counter.
						actor.params[9]--;
						if(actor.params[9] < 0)
							actor.params[11] = 0;
					}
					// Nothing below runs while the landing animation 26 plays. After it, finished
					// one-shot animations chain: 25 releases the control lock, 30 goes to 1, and 1
					// goes to 15.
					if(!actor.isAnim(26) || actor.isAnimDone()) {
						if(actor.isAnim(25) && actor.isAnimDone())
							actor.params[8] = 0;
						else if(actor.isAnim(30) && actor.isAnimDone())
							actor.setAnim(1, false);
						else if(actor.isAnim(1) && actor.isAnimDone())
							actor.setAnim(15, false);
						// On a descending type 6 slope the collision pass has already set the
						// walk; here only facing and the walk animation are forced, and input is
						// ignored.
						if(actor.params[5] != 0) {
							actor.facing = 1;
							actor.setAnim(4, true);
							return;
						}
						// Animation 4 gives way to 42 once off the slope; animation 21 is kept
						// while airborne until it ends.
						if(actor.isAnim(4)) {
							actor.setAnim(42, false);
						} else if(actor.isAnim(21) && !actor.onGround) {
							if(actor.isAnimDone()) {
								actor.setAnim(15, false);
							}
							return;
						}
						// Control state 2 means another actor owns the player, and only the caught
						// animation 24 reacts, counting frames with the attack bits held. Once
						// params[16] passes params[17] (7 when set by type 25), after eight held
						// frames, animation 25 plays. Its end releases the lock.
						if(actor.params[8] == 2) {
							if(actor.isAnim(22) && actor.isAnimDone()) {
								actor.setAnim(0, false);
								return;
							}
							if(actor.isAnim(24) && hasFlag(KeyState.keysDown, 32784)) {
								actor.params[16]++;
								if(actor.params[16] > actor.params[17]) {
									actor.setAnim(25, false);
									game.focusCamera(0, 0, -1);
								}
							}
							return;
						}
						// Input sources in priority order: forced bits in params[14], then walking
						// toward tile column params[12], then the row target params[13], then live
						// keys. The column target emits 32 toward positive X or 64 toward negative
						// X and clears when the centre column matches. The row target emits 256
						// while falling below it. Live input keeps held keys but takes bits 0x10,
						// 0x100, 0x80000 and 0x20000 only on the frame they were pressed.
						int keyInput = 0;
						if(actor.params[14] != 0) {
							keyInput = actor.params[14];
						} else if(actor.params[12] >= 0) {
							int tileDeltaX = actor.params[12] - actor.body.centerX() / game.tileWidth;
							if(tileDeltaX > 0)
								keyInput = 32;
							else if(tileDeltaX < 0)
								keyInput = 64;
							else
								actor.params[12] = -1;
						} else if(actor.params[13] >= 0) {
							int deltaY = actor.params[13] - actor.body.centerY() / game.tileHeight;
							if(deltaY < 0 && actor.speedY > 0)
								keyInput = 256;
							else if(deltaY >= 0)
								actor.params[13] = -1;
						} else if(game.inputEnabled) {
							keyInput = KeyState.keysDown | KeyState.keysHit & 0x10 | KeyState.keysHit & 0x100
									| KeyState.keysHit & 0x80000 | KeyState.keysHit & 0x20000;
						}
						// Animation 42 blocks the two horizontal movement bits.
						if(actor.isAnim(42))
							keyInput &= ~0x60;
						// Horizontal control is rebuilt every frame. With no direction pressed the
						// player stops dead on the ground, but keeps its speed in the air because
						// accelX 0 leaves speedX unchanged.
						actor.accelX = 0;
						actor.targetSpeedX = 0;
						// Walking accelerates at 0x96000 toward 0x14000 before GameMath.scaleX,
						// about 133 update units from rest. Pressing against current ground motion
						// zeroes it first for an instant turn. Directions apply only in control
						// state 0.
						if(hasFlag(keyInput, 64)) {
							if(actor.params[8] == 0) {
								actor.accelX = -GameMath.scaleX(0x96000);
								actor.targetSpeedX = -GameMath.scaleX(0x14000);
								if(actor.onGround && actor.speedX > 0)
									actor.speedX = 0;
								actor.facing = 0;
							}
						} else if(hasFlag(keyInput, 32)) {
							if(actor.params[8] == 0) {
								actor.accelX = GameMath.scaleX(0x96000);
								actor.targetSpeedX = GameMath.scaleX(0x14000);
								if(actor.onGround && actor.speedX < 0)
									actor.speedX = 0;
								actor.facing = 1;
							}
						} else if(actor.onGround) {
							actor.speedX = 0;
							actor.accelX = 0;
							actor.targetSpeedX = 0;
						}
						// Bit 2 is restored every frame, so a drop-through skips only the next
						// collision pass.
						actor.collisionMode |= 2;
						// 655616 is 0xA0100, combining the jump bit 0x100 with 0x80000 and
						// 0x20000. On the ground any of them jumps at 0x34800 upward; in the air
						// the latter two steer toward negative and positive X.
						if(hasFlag(keyInput, 655616)) {
							if(actor.params[8] == 0) {
								if(actor.onGround) {
									actor.onGround = false;
									actor.speedY = -GameMath.scaleY(0x34800);
									actor.setAnim(1, false);
								} else if(hasFlag(keyInput, 524288)) {
									actor.accelX = -GameMath.scaleX(0x96000);
									actor.targetSpeedX = -GameMath.scaleX(0x14000);
									actor.facing = 0;
								} else if(hasFlag(keyInput, 131072)) {
									actor.accelX = GameMath.scaleX(0x96000);
									actor.targetSpeedX = GameMath.scaleX(0x14000);
									actor.facing = 1;
								}
							}
						} else if(hasFlag(keyInput, 32784) && actor.speedX == 0) {
							// holding attack charges a special attack
							if(actor.params[8] == 0 && actor.onGround) {
								// The attack bits are 0x8000 | 0x10. The charge timer starts from
								// -1 only on the press frame and then grows by updateFlag each
								// held frame. With updateFlag 50 it reads 549 on the eleventh
								// frame, passes params[4] = 500 and switches to charged state 4.
								if(hasFlag(KeyState.keysHit, 32784) || actor.params[0] != -1) {
									actor.params[0] += updateFlag;
								}
								if(actor.params[0] >= actor.params[4]) {
									actor.params[8] = 4;
									actor.setAnim(8, false);
								}
							}
							int nextAttack;
							// Combo buffering: a fresh press during a combo step (state 3, not the
							// charged swing 10) advances params[3] early. This needs another step
							// to exist and the current animation to still be the previous step's;
							// the end-of-animation code then plays the advanced step.
							if((hasFlag(KeyState.keysHit, 16) | hasFlag(KeyState.keysHit, 32768)) && actor.params[8] == 3
									&& !actor.isAnim(10) && (nextAttack = actor.params[3] + 1) < actor.params[2]
									&& actor.isAnim(attackStates[nextAttack - 1]))
								actor.params[3] = nextAttack;
						} else if(hasMask(KeyState.keysReleased, 32784) && game.inputEnabled) {
							// Releasing the attack bits fires, and is reached only when the attack
							// bits are not held or the player is moving, on the ground and not
							// fireLocked. A plain charge starts combo step 0 with animation 5 and
							// effect 2. The charged state fires animation 10 with effect 5. The
							// effect is placed at the player's body pixel position and added to
							// the game.
							if(actor.onGround && !GameMath.fireLocked) {
								if(actor.params[8] == 0 && actor.params[0] != -1) {
									actor.params[0] = -1;
									actor.params[8] = 3;
									actor.params[3]++;
									actor.setAnim(attackStates[actor.params[3]], false);
									game.attackEffect.setPositionAligned(actor.body.x, actor.body.y, 0);
									game.attackEffect.playAnim(attackFrames[actor.params[3]], false);
									game.attackEffect.body.setVisible(true);
									game.addActor(game.attackEffect);
								} else if(actor.params[8] == 4) {
									actor.params[0] = -1;
									actor.params[8] = 3;
									actor.setAnim(10, false);
									game.attackEffect.setPositionAligned(actor.body.x, actor.body.y, 0);
									game.attackEffect.playAnim(5, false);
									game.attackEffect.body.setVisible(true);
									game.addActor(game.attackEffect);
								}
							}
						} else if(game.dropEnabled && hasFlag(keyInput, 128)) {
							// Drop-through needs game.dropEnabled: keys are cleared and, on the
							// ground, bit 2 is removed for the next collision pass.
							KeyState.clearKeys();
							if(actor.params[8] == 0 && actor.onGround) {
								actor.collisionMode &= ~2;
								actor.onGround = false;
								actor.setAnim(15, false);
							}
						}
						// State handling after input. State 1 holds animation 12, and state 4
						// moves from the charge-up 8 to the looping 9. State 3 acts when the
						// current attack animation ends: it ends the charged swing, ends a combo
						// whose step was not advanced, or plays the advanced step with its effect.
						if(actor.params[8] != 0) {
							if(actor.params[8] == 1) {
								actor.setAnim(12, false);
								return;
							}
							if(actor.params[8] == 4) {
								if(actor.isAnimDone() && actor.isAnim(8)) {
									actor.setAnim(9, true);
									return;
								}
							} else if(actor.params[8] == 3 && actor.isAnimDone()) {
								if(actor.isAnim(10)) {
									actor.params[0] = -1;
									actor.params[3] = -1;
									actor.params[8] = 0;
									game.attackEffect.body.setVisible(false);
									game.attackEffect.setActive(false);
									return;
								}
								if(actor.isAnim(8)) {
									actor.setAnim(9, false);
									return;
								}
								if(actor.isAnim(attackStates[actor.params[3]])) {
									actor.params[3] = -1;
									actor.params[8] = 0;
									game.attackEffect.body.setVisible(false);
									game.attackEffect.setActive(false);
									return;
								}
								actor.setAnim(attackStates[actor.params[3]], false);
								game.attackEffect.setPositionAligned(actor.body.x, actor.body.y, 0);
								game.attackEffect.playAnim(attackFrames[actor.params[3]], false);
								game.attackEffect.body.setVisible(true);
								game.addActor(game.attackEffect);
								return;
							}
						} else {
							// Free state on the ground. A pending landing from a launcher
							// (params[18] not -100) freezes the player and game input for
							// animation 26; later frames wait for it to end before input returns.
							if(actor.onGround) {
								if(actor.params[18] != -100) {
									actor.params[18] = -100;
									actor.playAnim(26, false);
									actor.accelX = 0;
									actor.accelY = 0;
									actor.speedX = 0;
									actor.speedY = 0;
									game.inputEnabled = false;
									return;
								}
								// A landing from jump, fall or 42 plays animation 2 once, and the
								// player cannot move while it runs. After that, run or idle is
								// chosen by whether a direction set accelX this frame.
								if(actor.isAnim(1) || actor.isAnim(15) || actor.isAnim(42)) {
									actor.playAnim(2, false);
								} else {
									if(actor.isAnim(26)) {
										if(!actor.isAnimDone())
											return;
										game.inputEnabled = true;
									}
									if(actor.isAnim(2) && !actor.isAnimDone()) {
										actor.accelX = 0;
										actor.speedX = 0;
										return;
									}
									if(actor.accelX != 0)
										actor.setAnim(3, true);
									else
										actor.setAnim(0, true);
								}
								return;
							}
							// Animation 20, from a type 15 launch, cancels air steering.
							if(actor.isAnim(20))
								actor.accelX = 0;
						}
					}
				}
			}
		} else if(actor.actorType == 30) {
			// Second player type: the same death, finish and control flow with its own animations,
			// but no combo or charge and no drop-through. A hazard tile kills at once with
			// animation 29.
			if((actor.posY >> 10) > game.deathY + game.deathMargin) {
				actor.params[15]--;
				if(actor.params[15] <= 0) {
					game.setGameState(2);
					game.attackEffect.body.setVisible(false);
					game.attackEffect.setActive(false);
				}
			} else if(actor.isAnim(33) || actor.isAnim(29)) {
				actor.speedX = 0;
				actor.accelX = 0;
				if(actor.isAnimDone()) {
					actor.params[15]--;
					if(actor.params[15] <= 0) {
						game.setGameState(2);
						game.attackEffect.body.setVisible(false);
						game.attackEffect.setActive(false);
					}
				}
			} else if(actor.isAnim(38)) {
				actor.speedX = 0;
				actor.accelX = 0;
				if(actor.isAnimDone()) {
					actor.params[20]--;
					if(actor.params[20] <= 0) {
						game.setGameState(3);
					}
				}
			} else if(actor.params[6] <= 0) {
				actor.params[11] = -1;
				actor.setAnim(33, false);
				actor.params[15] = 20;
				KeyState.playSound(184549807, false);
			} else {
				// The entry animation 36 walks the player toward positive X and skips all control
				// until it ends.
				if(actor.isAnim(36)) {
					if(!actor.isAnimDone()) {
						actor.accelX = GameMath.scaleX(0x96000);
						actor.targetSpeedX = GameMath.scaleX(0x14000);
						return;
					}
					actor.speedX = 0;
					actor.accelX = 0;
				}

				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);

				if(game.tileAllows(otherTile, 4)) {
					actor.setAnim(29, false);
					actor.params[15] = 20;
					KeyState.playSound(184549807, false);
					actor.params[6] = 0;
					actor.speedY = 40960;
				} else {
					if(actor.params[11] != 0 && actor.params[11] != -1) {
						actor.params[9]--;
						if(actor.params[9] < 0)
							actor.params[11] = 0;
					}

					// Control state 2 here waits for animation 7 to end and then frees the player.
					if(actor.params[8] == 2) {
						if(actor.isAnim(7) && actor.isAnimDone()) {
							actor.setAnim(1, false);
							actor.params[8] = 0;
						}
						return;
					}

					int keyInput = 0;
					if(actor.params[14] != 0) {
						keyInput = actor.params[14];
					} else if(actor.params[12] >= 0) {
						int tileDeltaX = actor.params[12] - actor.body.centerX() / game.tileWidth;
						if(tileDeltaX > 0)
							keyInput = 32;
						else if(tileDeltaX < 0)
							keyInput = 64;
						else
							actor.params[12] = -1;
					} else if(actor.params[13] >= 0) {
						int deltaY = actor.params[13] - actor.body.centerY() / game.tileHeight;
						if(deltaY < 0 && actor.speedY > 0) {
							keyInput = 256;
						} else if(deltaY >= 0) {
							actor.params[13] = -1;
						}
					} else if(game.inputEnabled) {
						keyInput = KeyState.keysDown | KeyState.keysHit & 0x10 | KeyState.keysHit & 0x100
								| KeyState.keysHit & 0x80000 | KeyState.keysHit & 0x20000;
					}

					actor.accelX = 0;
					actor.targetSpeedX = 0;

					if(hasFlag(keyInput, 64)) {
						if(actor.params[8] == 0) {
							actor.accelX = -GameMath.scaleX(0x96000);
							actor.targetSpeedX = -GameMath.scaleX(0x14000);
							actor.facing = 0;
						}
					} else if(hasFlag(keyInput, 32)) {
						if(actor.params[8] == 0) {
							actor.accelX = GameMath.scaleX(0x96000);
							actor.targetSpeedX = GameMath.scaleX(0x14000);
							actor.facing = 1;
						}
					} else if(actor.onGround) {
						actor.speedX = 0;
						actor.accelX = 0;
						actor.targetSpeedX = 0;
					}

					actor.collisionMode |= 2;
					if(hasFlag(keyInput, 655616) && actor.params[8] == 0) {
						if(actor.onGround) {
							actor.onGround = false;
							actor.speedY = -GameMath.scaleY(0x34800);
							actor.setAnim(2, false);
						} else if(hasFlag(keyInput, 524288)) {
							actor.accelX = -GameMath.scaleX(0x96000);
							actor.targetSpeedX = -GameMath.scaleX(0x14000);
							actor.facing = 0;
						} else if(hasFlag(keyInput, 131072)) {
							actor.accelX = GameMath.scaleX(0x96000);
							actor.targetSpeedX = GameMath.scaleX(0x14000);
							actor.facing = 1;
						}
					}

					// Ground animations: 10 restores input, 2 becomes 3, and 3 holds the player
					// still until it ends. This type uses 0 for run and 1 for idle, the reverse of
					// type 0.
					if(actor.params[8] == 0) {
						if(actor.onGround) {
							if(actor.isAnim(10)) {
								game.inputEnabled = true;
								actor.setAnim(1, true);
								return;
							} else if(actor.isAnim(2)) {
								actor.playAnim(3, false);
								return;
							} else if(actor.isAnim(3)) {
								if(!actor.isAnimDone()) {
									actor.accelX = 0;
									actor.speedX = 0;
									return;
								}
							}

							if(actor.accelX != 0)
								actor.setAnim(0, true);
							else
								actor.setAnim(1, true);
						} else {
							// In the air, animation 9 is followed by 10 when it ends.
							if(actor.isAnimDone() && actor.isAnim(9)) {
								actor.setAnim(10, true);
							}
						}
					}
				}
			}
		} else if(actor.actorType == 1) {
			// Type 1 bounces a falling player that overlaps it while idle. The feet go on its top,
			// the player is launched up and toward positive X, and params[18] = 1 queues the
			// landing animation.
			Actor player = game.player;
			if(player.prevY < player.posY && actor.body.intersects(player.body) && actor.isAnim(0)) {
				player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
				player.posX += actor.posX - actor.prevX;
				player.speedY = -GameMath.scaleY(0x4B000);
				player.speedX = GameMath.scaleX(0x14000);
				player.facing = 1;
				player.setAnim(1, false);
				actor.setAnim(1, false);
				player.params[18] = 1;
			} else if(actor.isAnimDone()) {
				actor.setAnim(0, true);
			}
		} else if(actor.actorType == 2) {
			// Type 2 bounces a falling player higher with no horizontal push, re-enables input,
			// and plays its variant's bounce animation.
			Actor player = game.player;
			if(player.prevY < player.posY && actor.body.intersects(player.body)) {
				player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
				player.posX += actor.posX - actor.prevX;
				player.speedY = -GameMath.scaleY(0x5A000);
				player.setAnim(30, false);
				actor.setAnim(2 + actor.params[0], false);
				player.params[18] = 1;
				game.inputEnabled = true;
				KeyState.playSound(218104227, false);
			} else if(actor.isAnimDone()) {
				actor.setAnim(0 + actor.params[0], false);
			}
		} else if(actor.actorType == 3) {
			// Type 3 hangs the player underneath it; params[1] is 1 while hanging. params[0]
			// latches after a grab, so the player cannot be regrabbed until it lands or enters
			// control state 5. A nonzero params[2] means the actor is in its triggered animation
			// and ignores the player.
			Actor player = game.player;
			if(actor.params[2] == 0) {
				if(actor.params[1] == 1) {
					// While hanging, the player's box is centred under the actor and held still. A
					// left or right press releases it diagonally at 0x32000 in that direction and
					// frees the camera.
					player.posX = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) - (player.body.boxX() + (player.body.boxWidth() >> 1)) << 10);
					player.posY = actor.posY + (actor.body.boxY() + actor.body.boxHeight() - player.body.boxY() - 1 << 10);
					player.speedX = 0;
					player.speedY = 0;
					if(KeyState.isKeyHit(64) || KeyState.isKeyHit(524288)) {
						actor.params[1] = 0;
						player.params[8] = 0;
						player.facing = 0;
						player.setAnim(30, false);
						player.speedX = -GameMath.scaleX(0x32000);
						player.speedY = -GameMath.scaleY(0x32000);
						game.cameraTargetX = -1;
					} else if(KeyState.isKeyHit(32) || KeyState.isKeyHit(131072)) {
						actor.params[1] = 0;
						player.params[8] = 0;
						player.facing = 1;
						player.setAnim(30, false);
						player.speedX = GameMath.scaleX(0x32000);
						player.speedY = -GameMath.scaleY(0x32000);
						game.cameraTargetX = -1;
					}
					actor.prevX = player.posX;
					// Each hanging frame queues the landing animation for after the release.
					player.params[18] = 1;
				} else {
					if(actor.params[0] == 0 && actor.body.intersects(player.body)) {
						actor.params[1] = 1;
						actor.params[0] = 1;
						player.params[8] = 1;
						player.setAnim(12, false);
						player.posX = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) - (player.body.boxX() + (player.body.boxWidth() >> 1)) << 10);
						player.posY = actor.posY + (actor.body.boxY() + actor.body.boxHeight() - player.body.boxY() << 10);
						player.speedX = 0;
						player.speedY = 0;
						player.accelX = 0;
						player.accelY = 0;
						// The camera is aimed at the actor's pixel position while the player
						// hangs.
						game.cameraTargetX = actor.posX >> 10;
						game.cameraTargetY = actor.posY >> 10;
					} else if(player.onGround || player.params[8] == 5) {
						actor.params[0] = 0;
						return;
					}
				}
			} else {
				if(actor.isAnim(2)) {
					if(actor.isAnimDone()) {
						actor.params[2] = 0;
						actor.setAnim(0, true);
					}
				}
			}
		} else if(actor.actorType == 5) {
			// Type 5 is a barrier broken by the charged swing's effect or by the player
			// overlapping it in animation 21. Otherwise it pushes the player out to whichever side
			// the player's posX is on.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			if(player.params[8] == 3 && actor.body.intersects(effect.body) && effect.body.isVisible() && actor.isAnim(0)) {
				if(player.isAnim(10))
					actor.setAnim(1, false);
			} else if(player.isAnim(21) && actor.body.intersects(player.body) && actor.isAnim(0)) {
				actor.setAnim(1, false);
			} else {
				if(actor.isAnim(0) && actor.body.intersects(player.body)) {
					if(player.posX < actor.posX)
						player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10);
					else
						player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() << 10);
					player.speedX = 0;
					player.accelX = 0;
				} else if(actor.isAnim(1)) {
					// Once the breaking animation ends, the barrier is removed.
					if(actor.isAnimDone()) {
						actor.setActive(true);
					}
				}
			}
		} else if(actor.actorType == 11) {
			// Type 11 is a mash lever for the actor params[1]. It is usable only while that target
			// exists and, for player type 0, is not in animation 1, or for player type 30 is
			// hidden.
			Actor player = game.player;
			Actor target = game.findActor(actor.params[1]);
			if(target != null && (player.actorType != 0 || !target.isAnim(1)) && (player.actorType != 30 || !target.body.isVisible())) {
				if(actor.body.intersects(player.body) && player.onGround) {
					if(target != null && player.params[8] == 0 && !game.promptIcon.body.isVisible()) {
						// The prompt icon is placed 80 px above the player and added only when not
						// already shown.
						game.promptIcon.setPositionAligned(game.player.posX >> 10, (game.player.posY >> 10) - 80, 0);
						game.promptIcon.setAnim(0, true);
						game.promptIcon.body.setVisible(true);
						game.addActor(game.promptIcon);
					} else if(player.params[8] != 0) {
						game.promptIcon.body.setVisible(false);
					}
					if(player.params[8] == 0) {
						boolean standing = false;
						if(player.isAnim(0) || player.isAnim(1))
							standing = true;
						// Pressing attack while idle or running starts mashing. The player enters
						// control state 2, the camera focuses on it, and it is snapped to the
						// lever's X facing positive X.
						if(standing && hasFlag(KeyState.keysDown, 32784)) {
							game.promptIcon.body.setVisible(false);
							game.promptIcon.setActive(false);
							resetPlayerAttack();
							game.focusCamera(player.posX - (player.body.boxWidth() << 10), player.posY + (player.body.boxY() << 10), 1);
							player.posX = actor.body.x << 10;
							player.facing = 1;
							player.params[8] = 2;
							player.speedX = 0;
							player.accelX = 0;
						}
					} else if(player.params[8] == 2) {
						// While mashing, the player is held at the lever's side that matches its
						// facing.
						if(player.facing == 1) {
							player.posX = actor.posX + (actor.body.boxX() - player.body.boxX() - player.body.boxWidth() / 2 << 10);
						} else {
							player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() + player.body.boxX() + player.body.boxWidth() / 2 << 10);
						}

						// repeated presses fill the gauge
						if(KeyState.isKeyHit(16)) {
							if(player.actorType == 0)
								player.setAnim(11, false);
							else
								player.setAnim(12, false);
							actor.setAnim(2 + actor.params[2], false);
							// Each press adds 4 while the gauge is below 10, then 2. From 0 the
							// presses give 4, 8, 12, 14, 16, 18, 20, 22, so the eighth press
							// passes 20, triggers the target and frees the player with animation
							// 26.
							if(actor.params[0] < 10)
								actor.params[0] += 4;
							else
								actor.params[0] += 2;
							if(actor.params[0] > 20) {
								target.trigger();
								actor.params[0] = 0;
								player.params[8] = 0;
								KeyState.clearKeys();
								game.focusCamera(0, 0, -1);
								player.setAnim(26, false);
							}
						} else if(player.actorType == 0) {
							// Between presses, once the push animation has ended, the gauge drains
							// by one per frame.
							if(!player.isAnim(11) || player.isAnimDone()) {
								player.setAnim(13, true);
								actor.setAnim(0 + actor.params[2], false);
								if(actor.params[0] > 0)
									actor.params[0]--;
							}
						} else {
							if(!player.isAnim(12) || player.isAnimDone()) {
								player.setAnim(13, true);
								actor.setAnim(0 + actor.params[2], false);
								if(actor.params[0] > 0)
									actor.params[0]--;
							}
						}
					}
				} else if(game.promptIcon.actorType == -1) {
					// Away from the lever, the prompt is hidden only while promptIcon is a type -1
					// actor.
					game.promptIcon.body.setVisible(false);
					game.promptIcon.setActive(false);
				}
			}
		} else if(actor.actorType == 12) {
			// Type 12 starts rolling toward positive X when touched. It stops, freeing the
			// player's control state, at a tile tileAllows(..., 0) rejects under its bottom-right
			// corner.
			if(!actor.isAnim(2)) {
				Actor player = game.player;
				if(actor.isAnim(0)) {
					if(actor.body.intersects(player.body)) {
						actor.setAnim(1, true);
						actor.speedX = GameMath.scaleX(0x14000);
						actor.targetSpeedX = GameMath.scaleX(0x14000);
					}
				} else {
					int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
					int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
					int otherTile = game.getTile(tileX, tileY);
					if(!game.tileAllows(otherTile, 0)) {
						actor.speedX = 0;
						actor.targetSpeedX = 0;
						actor.playAnim(2, false);
						player.params[8] = 0;
					}
				}
			}
		} else if(actor.actorType == 9) {
			// Type 9 is a pickup: touching it in either look adds one to GameMath.pickupCount and
			// switches to a collect animation, whose end removes it.
			Actor player = game.player;
			if(actor.isAnim(0)) {
				if(actor.body.intersects(player.body)) {
					actor.setAnim(2, false);
					GameMath.pickupCount++;
				}
			} else if(actor.isAnim(3)) {
				if(actor.body.intersects(player.body)) {
					actor.setAnim(1, false);
					GameMath.pickupCount++;
				}
			} else if(actor.isAnimDone()) {
				actor.setActive(true);
			}
		} else if(actor.actorType == 20) {
			// Type 20 is the goal: touching it on the ground plays the player's finish animation
			// once. It sets params[20] = 40 as the countdown the player branch runs before state
			// 3.
			Actor player = game.player;
			if(player.onGround) {
				if(player.actorType == 0) {
					if(actor.body.intersects(player.body) && !player.isAnim(28)) {
						player.playAnim(28, false);
						player.params[20] = 40;
						KeyState.playSound(184549772, false);
					}
				} else {
					if(actor.body.intersects(player.body) && !player.isAnim(38)) {
						player.playAnim(38, false);
						player.params[20] = 40;
						KeyState.playSound(184549772, false);
					}
				}
			}
		} else if(actor.actorType == 15) {
			// Type 15 holds the player centred in its box in control state 5, and a press of bit
			// 256 launches it upward. params[0] = 1 stops it recapturing until the player leaves
			// the box.
			Actor player = game.player;
			if(actor.body.intersects(player.body)) {
				if(actor.params[0] != 1) {
					if(player.params[8] == 0) {
						player.playAnim(16, true);
						player.params[8] = 5;
					}
					player.posX = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) - (player.body.boxX() + (player.body.boxWidth() >> 1)) << 10);
					player.posY = actor.posY + (actor.body.boxY() + (actor.body.boxHeight() >> 1) - (player.body.boxY() + (player.body.boxHeight() >> 1)) << 10);
					player.speedX = 0;
					player.speedY = 0;
					if(player.params[8] == 5 && hasFlag(KeyState.keysHit, 256)) {
						actor.params[0] = 1;
						player.params[8] = 0;
						player.speedY = -GameMath.scaleY(0x69000);
						player.playAnim(20, true);
						player.posY = actor.posY + (actor.body.boxY() + (actor.body.boxHeight() >> 1) - (player.body.boxY() + (player.body.boxHeight() >> 1)) << 10);
						player.posX = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) - (player.body.boxX() + (player.body.boxWidth() >> 1)) << 10);
					}
				}
			} else {
				actor.params[0] = 0;
			}
		} else if(actor.actorType == 16) {
			// Type 16 holds the player centred in control state 6 and launches it along params[1]
			// when the matching direction bit is hit. params[0] then blocks recapture until the
			// player lands.
			Actor player = game.player;
			if(actor.params[0] == 1) {
				if(player.onGround) {
					actor.params[0] = 0;
				}
				return;
			} else if(actor.body.intersects(player.body)) {
				player.posX = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) - (player.body.boxX() + (player.body.boxWidth() >> 1)) << 10);
				player.posY = actor.posY + (actor.body.boxY() + (actor.body.boxHeight() >> 1) - (player.body.boxY() + (player.body.boxHeight() >> 1)) << 10);
				player.speedX = 0;
				player.speedY = 0;
				if(player.params[8] == 0) {
					player.setAnim(17, true);
					player.params[8] = 6;
				} else {
					if(actor.params[1] == 0) {
						player.speedX = -1;
						if(hasFlag(KeyState.keysHit, 64)) {
							actor.params[0] = 1;
							player.params[8] = 0;
							player.speedX = -GameMath.scaleX(0x4B000);
							player.speedY = -GameMath.scaleY(0x0F000);
							player.facing = 0;
							player.setAnim(21, false);
						}
					} else {
						player.speedX = 1;
						if(hasFlag(KeyState.keysHit, 32)) {
							actor.params[0] = 1;
							player.params[8] = 0;
							player.speedX = GameMath.scaleX(0x4B000);
							player.speedY = -GameMath.scaleY(0x0F000);
							player.facing = 1;
							player.setAnim(21, false);
						}
					}
				}
			}
		} else if(actor.actorType == 18) {
			// Type 18 is pushed when stopped and touched. With the player on its negative side and
			// not in animation 21 it moves toward positive X; otherwise it moves toward negative
			// X, with an accelX that slows it to a stop. It triggers its linked actor while
			// overlapping it in animation 0, and freezes for good at a rejected tile at its
			// leading edge.
			if(actor.params[1] == 1)
				return;
			Actor player = game.player;
			Actor linked = game.findActor(actor.params[0]);
			if(actor.isAnim(1)) {
				if(actor.isAnimDone()) {
					actor.setAnim(0, false);
				}
			}
			if(actor.body.intersects(player.body) && actor.speedX == 0) {
				if(player.posX < actor.posX && !player.isAnim(21))
					actor.speedX = GameMath.scaleX(0x1E000);
				else {
					actor.speedX = -GameMath.scaleX(0x1E000);
					actor.accelX = GameMath.scaleX(0x25800);
				}
				actor.setAnim(1, false);
			}
			if(linked != null && actor.body.intersects(linked.body)) {
				if(linked.isAnim(0)) {
					linked.trigger();
				}
			}
			int tileY = ((actor.posY >> 10) + actor.body.boxY() + (actor.body.boxHeight() >> 1)) / game.tileHeight;
			// The tile tested is at mid-height on the leading edge: the right edge when moving
			// toward positive X, the left edge otherwise.
			int tileX = ((actor.posX >> 10) + actor.body.boxX() + (actor.speedX > 0 ? actor.body.boxWidth() : 0)) / game.tileWidth;
			int otherTile = game.getTile(tileX, tileY);
			if(!game.tileAllows(otherTile, 0)) {
				actor.speedX = 0;
				actor.params[1] = 1;
			}
		} else if(actor.actorType == 17) {
			// Type 17 waits for either pressed animation to end, then triggers its linked actor,
			// settles, and sets params[1] to 2 so this runs once.
			if(actor.params[1] != 2) {
				if(actor.isAnimDone()) {
					if(actor.isAnim(1) || actor.isAnim(3)) {
						Actor linked = game.findActor(actor.params[0]);
						if(linked != null)
							linked.trigger();
						actor.settle();
						actor.params[1] = 2;
						return;
					}
				}
			}
		} else if(actor.actorType == 7) {
			// Type 7 is a cart that starts when touched while the player has health, and it sets
			// hint 5. It then carries the player in control state 2 at its own X until a rejected
			// tile ahead stops it.
			Actor player = game.player;
			if(!actor.isAnim(2) && player.params[6] > 0) {
				if(actor.isAnim(0)) {
					if(actor.body.intersects(player.body)) {
						actor.setAnim(1, true);
						if(actor.params[0] == 0)
							actor.speedX = GameMath.scaleX(0x5000);
						else
							actor.speedX = -GameMath.scaleX(0x5000);
						game.setHint(5);
					}
				} else if(actor.isAnim(1)) {
					int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
					int tileX;
					if(actor.params[0] == 0)
						tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
					else
						tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
					int otherTile = game.getTile(tileX, tileY);
					if(!game.tileAllows(otherTile, 0)) {
						actor.speedX = 0;
						actor.playAnim(2, false);
						player.params[8] = 0;
						game.setHint(-1);
					} else {
						player.params[8] = 2;
						player.speedX = 0;
						player.accelX = 0;
						player.posX = actor.posX;
						player.setAnim(18, false);
					}
				}
			} else {
				actor.speedX = 0;
			}
		} else if(actor.actorType == 14) {
			// Type 14 is a gate that is solid while in animation 0, keeping one pixel between its
			// box and the player's.
			Actor player = game.player;
			if(actor.isAnim(0) && actor.body.intersects(player.body)) {
				if(player.posX < actor.posX)
					player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10) - 1;
				else
					player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
				player.speedX = 0;
				player.accelX = 0;
			}
		} else if(actor.actorType == 8) {
			// Type 8 reacts to game.controller when that is a type 13 actor. After its animation 3
			// ends it sends the controller to animation 3, which the type 13 branch turns into
			// game state 2 once it ends.
			Actor controller = game.controller;
			if(actor.isAnim(9)) {
				if(actor.isAnimDone()) {
					actor.setAnim(5, true);
				}
			} else {
				if(controller.actorType == 13 && actor.isAnim(3)) {
					if(actor.isAnimDone()) {
						controller.setAnim(3, false);
						actor.setAnim(0, true);
					}
				}
			}
		} else if(actor.actorType == 24) {
			// Type 24: pressing bit 16 while the prompt shows moves the player to this actor's
			// position and facing on the next frame and sets hint 6, once per placement.
			Actor player = game.player;
			if(actor.params[0] == 0) {
				if(actor.body.intersects(player.body) && player.onGround) {
					if(!game.promptIcon.body.isVisible()) {
						game.promptIcon.setPositionAligned(game.player.posX >> 10, (game.player.posY >> 10) - 80, 0);
						game.promptIcon.setAnim(0, true);
						game.promptIcon.body.setVisible(true);
						game.addActor(game.promptIcon);
					}
					if(KeyState.isKeyHit(16)) {
						actor.params[0] = 1;
						game.promptIcon.body.setVisible(false);
						game.promptIcon.setActive(false);
					}
				} else {
					game.promptIcon.body.setVisible(false);
					game.promptIcon.setActive(false);
				}
			} else if(actor.params[0] == 1) {
				player.posX = actor.posX;
				player.posY = actor.posY;
				player.facing = actor.facing;
				game.setHint(6);
				actor.params[0] = 2;
			}
		} else if(actor.actorType == 25) {
			// Type 25 is a thrown or flying item driven by its animation. params[0] selects one of
			// two throw arcs, and params[2], params[3] are a fixed-point offset added when it is
			// released.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			if(actor.isAnim(1) && actor.isAnimDone()) {
				actor.setAnim(2, false);
				// Animation 1 ending starts a lob from above the player's head, toward the side
				// given by the item's own facing.
				actor.setPosition(player.posX, player.posY - (-player.body.boxX() + player.body.boxHeight() << 10));
				if(actor.params[0] == 0) {
					actor.speedX = -GameMath.scaleX(0x1E000);
					actor.speedY = -GameMath.scaleY(0x0F000);
					actor.accelY = GameMath.scaleY(0x4B000);
				} else {
					actor.speedX = -GameMath.scaleX(0x14000);
					actor.speedY = -GameMath.scaleY(0x07800);
					actor.accelY = GameMath.scaleY(0x4B000);
				}
				if(actor.facing == 1) {
					actor.speedX = -actor.speedX;
				}
			} else if(actor.isAnim(2)) {
				// A nonzero params[0] stops at a rejected tile at its left edge and sets hint 6;
				// variant 0 keeps flying.
				if(actor.params[0] != 0) {
					int tileY = ((actor.posY >> 10) + actor.body.boxY() + (actor.body.boxHeight() >> 1)) / game.tileHeight;
					int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
					int otherTile = game.getTile(tileX, tileY);
					if(!game.tileAllows(otherTile, 0)) {
						actor.speedX = 0;
						actor.speedY = 0;
						actor.accelY = 0;
						game.setHint(6);
						actor.setAnim(0, false);
					}
				}
			} else if(actor.isAnim(8) && actor.isAnimDone()) {
				// Animation 8 ending aims the item at the player once, at a base speed of 0x14000.
				// The angle comes from GameMath.angleBetween, and the cos and sin products are
				// shifted right by 10 like the other fixed-point values.
				actor.setPosition(actor.posX + actor.params[2], actor.posY + actor.params[3]);
				int angle = 180 - GameMath.angleBetween(actor.posX, actor.posY, player.posX, player.posY);
				int speed = GameMath.scaleX(0x14000);
				actor.speedX = GameMath.cos(angle) * speed >> 10;
				actor.speedY = -(GameMath.sin(angle) * speed) >> 10;
				actor.setAnim(9, true);
			} else if(actor.isAnim(9)) {
				// Touching a vulnerable player in flight deals one hit. The player is knocked back
				// away from its facing and loses one health, and params[11], params[9] start the
				// invulnerability blink.
				if(actor.body.intersects(player.body) && player.params[11] == 0) {
					player.setAnim(27, true);
					player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
					player.speedY = -GameMath.scaleY(0x14000);
					actor.setActive(true);
					resetPlayerAttack();
					player.params[6]--;
					player.params[11] = 1;
					player.params[9] = player.params[10];
				}
			} else if(actor.isAnim(11) && actor.isAnimDone()) {
				// Animations 11, 5, 17 and 20 are wind-ups. When one ends and this is
				// game.thrownItem, the player is freed and the item is launched toward its facing
				// side on one of two arcs with gravity 0x32000; the matching flight animation
				// follows.
				if(actor == game.thrownItem) {
					game.player.params[8] = 0;
					actor.setPosition(actor.posX + actor.params[2], actor.posY + actor.params[3]);
					int dirSign = actor.facing == 0 ? -1 : 1;
					if(actor.params[0] == 0) {
						actor.speedX = GameMath.scaleX(dirSign * 0x14000 << 1);
						actor.speedY = -GameMath.scaleY(0x32000);
					} else if(actor.params[0] == 1) {
						actor.speedX = GameMath.scaleX(dirSign * 0x1E000 << 1);
						actor.speedY = -GameMath.scaleY(0x20800);
					}
					actor.accelY = GameMath.scaleY(0x32000);
				}
				actor.setAnim(12, true);
			} else if(actor.isAnim(5) && actor.isAnimDone()) {
				// Same launch for wind-up 5, which continues with flight animation 6.
				if(actor == game.thrownItem) {
					game.player.params[8] = 0;
					actor.setPosition(actor.posX + actor.params[2], actor.posY + actor.params[3]);
					int dirSign = actor.facing == 0 ? -1 : 1;
					if(actor.params[0] == 0) {
						actor.speedX = GameMath.scaleX(dirSign * 0x14000 << 1);
						actor.speedY = -GameMath.scaleY(0x32000);
					} else if(actor.params[0] == 1) {
						actor.speedX = GameMath.scaleX(dirSign * 0x1E000 << 1);
						actor.speedY = -GameMath.scaleY(0x20800);
					}
					actor.accelY = GameMath.scaleY(0x32000);
				}
				actor.setAnim(6, true);
			} else if(actor.isAnim(17) && actor.isAnimDone()) {
				// Same launch for wind-up 17, which continues with flight animation 18.
				if(actor == game.thrownItem) {
					game.player.params[8] = 0;
					actor.setPosition(actor.posX + actor.params[2], actor.posY + actor.params[3]);
					int dirSign = actor.facing == 0 ? -1 : 1;
					if(actor.params[0] == 0) {
						actor.speedX = GameMath.scaleX(dirSign * 0x14000 << 1);
						actor.speedY = -GameMath.scaleY(0x32000);
					} else if(actor.params[0] == 1) {
						actor.speedX = GameMath.scaleX(dirSign * 0x1E000 << 1);
						actor.speedY = -GameMath.scaleY(0x20800);
					}
					actor.accelY = GameMath.scaleY(0x32000);
				}
				actor.setAnim(18, true);
			} else if(actor.isAnim(20) && actor.isAnimDone()) {
				// Same launch for wind-up 20, which continues with flight animation 21.
				if(actor == game.thrownItem) {
					game.player.params[8] = 0;
					actor.setPosition(actor.posX + actor.params[2], actor.posY + actor.params[3]);
					int dirSign = actor.facing == 0 ? -1 : 1;
					if(actor.params[0] == 0) {
						actor.speedX = GameMath.scaleX(dirSign * 0x14000 << 1);
						actor.speedY = -GameMath.scaleY(0x32000);
					} else if(actor.params[0] == 1) {
						actor.speedX = GameMath.scaleX(dirSign * 0x1E000 << 1);
						actor.speedY = -GameMath.scaleY(0x20800);
					}
					actor.accelY = GameMath.scaleY(0x32000);
				}
				actor.setAnim(21, true);
			} else if(actor.isAnim(13)) {
				// Animation 13 is a catchable item. A rejected tile under its bottom-right corner
				// removes it. Touching the player starts the catch, locking the player in
				// animation 24 with the params[16] gauge running from 0 to 7 for the player branch
				// to fill.
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
				// The column is clamped so a box past the map's right edge still reads the last
				// column.
				if(tileX >= game.mapColumns)
					tileX = game.mapColumns - 1;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.setActive(true);
					return;
				}
				if(actor.body.intersects(player.body)) {
					resetPlayerAttack();
					game.focusCamera(player.posX + (player.body.boxX() + player.body.boxWidth() << 10), player.posY + (player.body.boxY() << 10), 1);
					actor.posX = player.posX;
					actor.posY = player.posY;
					actor.speedX = 0;
					actor.speedY = 0;
					actor.accelX = 0;
					actor.accelY = 0;
					player.setAnim(24, true);
					player.params[8] = 2;
					player.speedX = 0;
					player.accelX = 0;
					player.speedY = 0;
					KeyState.keysDown = 0;
					player.params[16] = 0;
					player.params[17] = 7;
					actor.setActive(true);
				}
			} else if(actor.isAnim(14)) {
				// Animation 14 hits the player once if vulnerable, and removes itself on any
				// touch, also clearing held keys and the player's attack.
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
				if(tileX >= game.mapColumns)
					tileX = game.mapColumns - 1;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.setActive(true);
					return;
				}
				if(actor.body.intersects(player.body)) {
					if(actor.body.intersects(player.body) && player.params[11] == 0) {
						player.playAnim(27, false);
						player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
						player.speedY = -GameMath.scaleY(0x14000);
						actor.setActive(true);
						player.params[6]--;
						player.params[11] = 1;
						player.params[9] = player.params[10];
					}
					player.accelX = 0;
					KeyState.keysDown = 0;
					resetPlayerAttack();
					actor.body.setVisible(false);
					actor.setActive(true);
				}
			} else if(actor.isAnim(22)) {
				// Animation 22, while facing positive X, is sent back toward negative X by the
				// visible attack effect, or by the player attacking while facing positive X.
				// Otherwise it damages a vulnerable player.
				if(effect.body.isVisible() && actor.body.intersects(effect.body) && actor.facing == 1) {
					actor.speedX = -actor.speedX;
					actor.facing = 0;
				} else if(actor.body.intersects(player.body) && actor.facing == 1) {
					if(player.params[8] == 3 && player.facing == 1) {
						actor.speedX = -actor.speedX;
						actor.facing = 0;
					} else if(player.params[11] == 0) {
						player.setAnim(27, true);
						player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
						player.speedY = -GameMath.scaleY(0x14000);
						actor.facing = 1;
						actor.setActive(false);
						resetPlayerAttack();
						player.params[6]--;
						player.params[11] = 1;
						player.params[9] = player.params[10];
					}
				}
			} else if(actor.isAnim(23) && actor.body.intersects(player.body) && player.params[11] == 0) {
				player.setAnim(27, true);
				player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
				player.speedY = -GameMath.scaleY(0x14000);
				actor.facing = 1;
				actor.setActive(false);
				resetPlayerAttack();
				player.params[6]--;
				player.params[11] = 1;
				player.params[9] = player.params[10];
			}
			// Items that leave the view, except the catchable animation 13, are removed, as is the
			// finished impact animation 3; the thrown item is also parked off the map.
			if(actor.hitTest() && !actor.isAnim(13) || actor.isAnim(3) && actor.isAnimDone()) {
				actor.setActive(true);
				if(actor == game.thrownItem) {
					game.thrownItem.hide();
				}
			}
		} else if(actor.actorType == 22) {
			// Type 22 catches the thrown item while in animation 0, holds it still for 15 frames,
			// then throws it once toward positive X and upward.
			Actor c = game.thrownItem;
			if(actor.params[0] > 0) {
				actor.params[0]--;
				if(actor.params[0] == 0) {
					actor.params[0] = -1;
					c.speedX = 81920;
					c.speedY = -0x32000;
					c.accelY = 0;
					actor.setAnim(1, false);
				}
			} else if(actor.params[0] == 0 && actor.body.intersects(c.body) && actor.isAnim(0)) {
				actor.params[0] = 15;
				c.speedX = 0;
				c.speedY = 0;
				c.accelY = 0;
			}
			if(actor.isAnim(1) && actor.isAnimDone()) {
				actor.setAnim(0, false);
			}
		} else if(actor.actorType == 23) {
			// Type 23 is a lift with phases in params[0]. Phase 0 waits for the thrown item and
			// locks input while reacting. Phase 1 descends until a rejected tile, then goes to
			// phase 2, or back to 0 when params[1] is set. Phase 2 waits for the player, 3 rises
			// carrying the player, and 4, set by trigger, descends testing its top.
			Actor player = game.player;
			Actor cigarette = game.thrownItem;
			if(actor.params[0] == 0) {
				if(actor.isAnim(1)) {
					if(actor.isAnimDone()) {
						actor.setAnim(0, false);
						actor.params[0] = 1;
					}
				} else if(actor.body.intersects(cigarette.body) && cigarette.body.isVisible()) {
					cigarette.setAnim(3, false);
					cigarette.speedX = 0;
					cigarette.speedY = 0;
					player.params[8] = 0;
					game.setHint(-1);
					game.inputEnabled = false;
					KeyState.playSound(184549802, false);
					actor.setAnim(1, false);
				}
			} else if(actor.params[0] == 1) {
				actor.speedY = GameMath.scaleX(0x14000);
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.speedY = 0;
					game.inputEnabled = true;
					if(actor.params[1] == 0)
						actor.params[0] = 2;
					else {
						actor.params[0] = 0;
						// (posY >> 10) / tileHeight * tileHeight rounds down to the top of the
						// current row, and subtracting boxY puts the box top there.
						actor.posY = (actor.posY >> 10) / game.tileHeight * game.tileHeight - actor.body.boxY() << 10;
					}
				}
			} else if(actor.params[0] == 2) {
				if(actor.body.intersects(player.body)) {
					actor.speedY = -GameMath.scaleX(0x14000);
					actor.params[0] = 3;
				}
			} else if(actor.params[0] == 3) {
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.posY = (actor.posY >> 10) / game.tileHeight * game.tileHeight - actor.body.boxY() << 10;
					actor.speedY = 0;
					actor.params[0] = 0;
					player.params[8] = 0;
				} else {
					player.params[8] = 2;
					player.speedX = 0;
					player.accelX = 0;
					player.posX = actor.posX;
					if(player.actorType == 0)
						player.setAnim(0, false);
					else
						player.setAnim(1, false);
				}
			} else if(actor.params[0] == 4) {
				actor.speedY = GameMath.scaleX(0x14000);
				int tileY = ((actor.posY >> 10) + actor.body.boxY()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.posY = (actor.posY >> 10) / game.tileHeight * game.tileHeight - actor.body.boxY() << 10;
					actor.speedY = 0;
					actor.params[0] = 0;
				}
			}
		} else if(actor.actorType == 26) {
			// Type 26 cycles between waiting (phase 0) and firing (phase 2) until the thrown item
			// hits it. A hit in flight animation 12 or 18 counts toward params[10]; a hit in 6 or
			// 21 removes a counted hit and speeds the next volley.
			Actor linked = game.findActor(actor.params[9]);
			Actor thrown = game.thrownItem;
			if(actor.params[0] != 4) {
				if(thrown.body.isVisible() && actor.body.intersects(thrown.body)) {
					thrown.setActive(false);
					thrown.hide();
					if(thrown.isAnim(12) || thrown.isAnim(18)) {
						actor.params[0] = 1;
						actor.setAnim(1, false);
					} else if(thrown.isAnim(6) || thrown.isAnim(21)) {
						actor.params[0] = 3;
						actor.setAnim(3, false);
						actor.params[8] = -3;
					}
				}
				if(actor.params[0] == 0) {
					actor.params[4]++;
					// The wait lasts params[5] frames (80) before a volley begins.
					if(actor.params[4] > actor.params[5] - 1) {
						actor.params[0] = 2;
						actor.params[4] = 0;
						actor.setAnim(0, false);
						actor.params[2]++;
					}
				} else if(actor.params[0] == 1) {
					if(actor.isAnimDone()) {
						actor.params[1]++;
						if(actor.params[1] >= actor.params[10]) {
							// The last needed hit triggers the linked actor, frees the player,
							// opens the camera to the whole map, hides the prompt, and parks the
							// turret in phase 4, where update does nothing more.
							linked.trigger();
							game.player.params[8] = 0;
							game.setCameraArea(0, 0, game.mapColumns, game.mapRows);
							game.promptIcon.setActive(true);
							game.promptIcon.body.setVisible(false);
							game.setHint(-1);
							actor.setAnim(2, true);
							actor.params[0] = 4;
						} else {
							// A hit short of the limit restarts firing with params[8] = -2, which
							// lowers the shot-gap limit params[7] + params[8] from 30 to 28.
							actor.params[0] = 0;
							actor.params[8] = 0;
							actor.params[4] = 0;
							actor.params[6] = 0;
							actor.params[2] = 0;
							actor.params[0] = 2;
							actor.params[4] = 0;
							actor.params[8] = -2;
							actor.params[6] = 0;
							actor.params[2] = 0;
							actor.setAnim(4, false);
						}
					}
				} else if(actor.params[0] == 2) {
					// When animation 0 ends a shot is spawned. params[6] then counts to the gap
					// limit before the next shot, and params[2] against params[3] decides when the
					// volley returns to waiting.
					if(actor.isAnimDone()) {
						if(actor.isAnim(0)) {
							game.spawnShot(actor, -1);
							actor.setAnim(4, false);
						}
						actor.params[6]++;
						if(actor.params[6] > actor.params[7] + actor.params[8]) {
							actor.params[6] = 0;
							actor.params[2]++;
							if(actor.params[2] > actor.params[3]) {
								actor.params[2] = 0;
								actor.params[0] = 0;
								actor.params[8] = 0;
								actor.setAnim(4, true);
							} else {
								actor.setAnim(0, false);
							}
						}
					}
				} else if(actor.params[0] == 3) {
					if(actor.isAnimDone()) {
						// The hit count drops by one but never below zero.
						actor.params[1] = actor.params[1] - 1 < 0 ? 0 : actor.params[1] - 1;
						actor.params[0] = 2;
						actor.params[4] = 0;
						actor.params[8] = -2;
						actor.params[6] = 0;
						actor.params[2] = 0;
						actor.setAnim(4, false);
					}
				}
			}
		} else if(actor.actorType == 31) {
			// Type 31 is a cart the player rides. Phase 0 takes a player landing from above,
			// pushes others aside, and triggers the linked actor. Phase 1 waits until it touches
			// that actor, then rolls, and phase 2 waits until it starts falling. Phase 3 rolls
			// down slopes in the direction of pendingSlope's sign, and phase 4 is a solid block
			// once stopped.
			Actor player = game.player;
			Actor linked = game.findActor(actor.params[0]);
			if(actor.params[1] == 0) {
				if(actor.body.intersects(player.body)) {
					if(player.prevY < player.posY) {
						player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
						player.posX = actor.posX;
						player.setAnim(1, true);
						player.params[8] = 2;
						actor.params[1] = 1;
						player.speedX = 0;
						player.speedY = 0;
						linked.trigger();
					} else {
						if(player.posX < actor.posX)
							player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10) - 1;
						else
							player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
						player.speedX = 0;
						player.accelX = 0;
					}
				}
			} else if(actor.params[1] == 1) {
				player.posY = actor.posY + (actor.body.boxY() + actor.body.boxHeight() / 2 - (player.body.boxY() + player.body.boxHeight()) << 10);
				player.posX = actor.posX;
				player.speedX = 0;
				player.speedY = 0;
				if(actor.body.intersects(linked.body)) {
					actor.speedX = GameMath.scaleX(0x1E000);
					actor.params[1] = 2;
					player.facing = 1;
					player.setAnim(4, true);
				}
			} else if(actor.params[1] == 2) {
				player.setPosition(actor.posX, actor.posY + (actor.body.boxY() + actor.body.boxHeight() / 2 - (player.body.boxY() + player.body.boxHeight()) << 10));
				player.speedX = 0;
				player.speedY = 0;
				// Falling is detected as prevY < posY, after which the cart moves diagonally down
				// toward positive X.
				if(actor.prevY < actor.posY) {
					actor.speedX = GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					actor.params[1] = 3;
				}
			} else if(actor.params[1] == 3) {
				player.setPosition(actor.posX, actor.posY + (actor.body.boxY() + actor.body.boxHeight() / 2 - (player.body.boxY() + player.body.boxHeight()) << 10));
				player.speedX = 0;
				player.speedY = 0;
				if(actor.pendingSlope < 0) {
					actor.speedX = -GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					player.facing = 0;
				} else if(actor.pendingSlope > 0) {
					actor.speedX = GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					player.facing = 1;
				}
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
				// It stops when it no longer descends and the tile under its bottom-left is one
				// tileAllows(..., 1) accepts, dropping the player just past its right edge.
				if(actor.prevY >= actor.posY && game.tileAllows(game.getTile(tileX, tileY), 1)) {
					actor.speedX = 0;
					actor.speedY = 0;
					actor.params[1] = 4;
					player.params[8] = 0;
					player.setAnim(1, true);
					player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
				}
			} else if(actor.params[1] == 4) {
				if(actor.body.intersects(player.body)) {
					if(player.posX < actor.posX)
						player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10) - 1;
					else
						player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
					player.speedX = 0;
					player.accelX = 0;
				}
			}
		} else if(actor.actorType == 28) {
			// Type 28 returns to looping animation 2 after the animation 3 started by trigger
			// ends.
			if(actor.isAnim(3) && actor.isAnimDone()) {
				actor.setAnim(2, true);
			}
		} else if(actor.actorType == 29) {
			// Type 29 patrols: after pausing in animation 0 it walks at 0xA000 until it is more
			// than params[1] * 24 px from where it set off (120 px for the default 5), then turns.
			// Touching a vulnerable player sets the player's animation 14, knocks it back and up,
			// drops one health and starts the blink.
			Actor player = game.player;
			if(actor.isAnim(0) && actor.isAnimDone()) {
				actor.setAnim(1, true);
				actor.params[0] = actor.posX;
				actor.speedX = GameMath.scaleX((actor.facing == 0 ? -1 : 1) * 0xA000);
				actor.targetSpeedX = GameMath.scaleX(0x14000);
			}
			if(actor.isAnim(1)) {
				// params[1] * 24 is shifted into fixed point to compare with the fixed-point
				// distance.
				if(Math.abs(actor.posX - actor.params[0]) > (actor.params[1] * 24) << 10) {
					actor.setAnim(0, false);
					actor.facing = actor.facing == 0 ? 1 : 0;
					actor.speedX = 0;
					actor.accelX = 0;
				}
			}
			if(actor.body.intersects(player.body) && player.params[11] == 0) {
				player.setAnim(14, true);
				player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
				player.speedY = -GameMath.scaleY(0x1E000);
				resetPlayerAttack();
				player.onGround = false;
				KeyState.keysDown = 0;
				player.params[6]--;
				player.params[11] = 1;
				player.params[9] = player.params[10];
			}
		} else if(actor.actorType == 33) {
			// Type 33 hides the player while bit 256 is held on the ground over it. The player
			// enters control state 2 with a hiding animation and params[11] = -1, which type 59
			// treats as unseen. Releasing the bit restores idle and params[11] 0.
			Actor player = game.player;
			if(player.actorType == 0 && player.isAnim(33) || player.actorType == 30 && player.isAnim(33)) {
				return;
			}
			if(actor.body.intersects(player.body) && player.onGround) {
				if(hasFlag(KeyState.keysDown, 256)) {
					player.params[8] = 2;
					if(actor.params[0] == 0) {
						if(player.actorType == 0) {
							player.setAnim(32, true);
						} else {
							player.setAnim(6, true);
						}
					} else {
						player.facing = 1;
						player.setAnim(30, true);
					}
					player.params[11] = -1;
					player.speedX = 0;
					player.accelX = 0;
					player.posX = actor.posX;
				} else if(hasMask(KeyState.keysReleased, 256)) {
					player.params[8] = 0;
					if(player.actorType == 0) {
						player.setAnim(0, true);
					} else {
						player.setAnim(1, true);
					}
					player.params[11] = 0;
				}
			}
		} else if(actor.actorType == 32) {
			// Type 32 is a pull-back launcher. Touching it on the ground locks the player at its
			// box, keeps only the held key bits 0x10000 and 0x40, and stores the anchor X and a
			// camera offset.
			Actor player = game.player;
			switch(actor.params[0]) {
			case 0:
				if(actor.body.intersects(player.body) && player.onGround) {
					actor.setAnim(0, true);
					player.speedX = 0;
					player.accelX = 0;
					player.params[8] = 2;
					player.posX = actor.posX + (actor.body.boxX() << 10);
					player.setAnim(11, true);
					actor.params[2] = player.posX;
					actor.params[0] = 1;
					player.facing = actor.facing;
					KeyState.keysDown &= 0x00010040;
					game.focusCamera(player.posX + (player.body.boxX() + player.body.boxWidth() << 10),
							player.posY + (player.body.boxY() << 10), 3);
					actor.params[3] = (actor.params[2] >> 10) - game.cameraX;
					game.cameraTargetY = player.body.centerY() - (game.viewWidth >> 2);
				}
				break;
			case 1: {
				// pulling back: the further the pull, the stronger the launch
				int dist = Math.abs(player.posX - actor.params[2]) >> 10;
				// dist is in pixels and dist_max is the pull range, 24 px per params[1] step.
				int dist_max = 24 * actor.params[1];

				// The camera target keeps the stored offset from the player as it is pulled.
				if(player.facing == 1)
					game.cameraTargetX = (player.posX >> 10) + actor.params[3] - (player.body.boxWidth() >> 1);
				else
					game.cameraTargetX = (player.posX >> 10) - actor.params[3] + (player.body.boxWidth() >> 1);

				// Holding 0x10040 pulls the player toward negative X, slower the further it has
				// gone: with range 24 and dist 12, 0xB400 - 12 * 40960 / 24 gives 25600 before
				// scaling. Past the range the player stops.
				if(Math.abs(player.posX - actor.params[2]) > (24 * actor.params[1]) << 10) {
					player.speedX = 0;
				} else if(hasFlag(KeyState.keysDown, 65600)) {
					player.speedX = -GameMath.scaleX(0xB400 - (dist * 40960) / dist_max);
				}
				if(hasFlag(KeyState.keysDown, 65600)) {
					player.setAnim(5, true);
				} else if(hasMask(KeyState.keysReleased, 65600)) {
					player.params[8] = 0;
					player.onGround = false;
					// Released past the range, the player gets a fixed strong launch, with accelX
					// 0x258000 braking it toward 0. Otherwise the launch grows with the pull: for
					// dist 12 of 24 the final speeds are 0x1E000 + 61440 = 184320 forward and
					// 0x25800 + 46080 = 199680 upward, before scaling.
					if(Math.abs(player.posX - actor.params[2]) > (24 * actor.params[1]) << 10) {
						player.speedX = GameMath.scaleX(0x5A000);
						player.targetSpeedX = 0;
						player.accelX = GameMath.scaleX(0x258000);
						player.speedY = -GameMath.scaleY(0x3C000);
					} else {
						player.speedX = GameMath.scaleX(0x1E000 + (dist * 122880) / dist_max);
						player.speedY = -GameMath.scaleY(0x32000);
						player.speedY = -GameMath.scaleY(0x25800 + (dist * 92160) / dist_max);
					}
					actor.params[0] = 2;
					player.setAnim(9, false);
					game.inputEnabled = false;
					game.focusCamera(0, 0, -1);
					actor.params[3] = 0;
					game.cameraTargetX = -1;
					game.cameraTargetY = -1;
				}
				break;
			}
			}
		} else if(actor.actorType == 34) {
			// Type 34 removes itself once body.isOutside, given the camera position and half the
			// view size, reports it outside.
			if(actor.body.isOutside(game.cameraX, game.cameraY, game.viewWidth >> 1, game.viewHeight >> 1)) {
				actor.setActive(false);
				return;
			}

			Actor player = game.player;

			// Phase 0 falls under the gravity trigger gave it until a tile under its bottom-left
			// is rejected, then stops and turns collision off.
			if(actor.params[0] == 0) {
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
				int otherTile = game.getTile(tileX, tileY);
				if(!game.tileAllows(otherTile, 0)) {
					actor.accelY = 0;
					actor.speedY = 0;
					actor.collisionMode = 0;
					actor.params[0] = 1;
				}
			} else if(actor.params[0] == 1) {
				if(actor.body.intersects(player.body) && player.onGround) {
					if(!game.promptIcon.body.isVisible()) {
						game.promptIcon.setPositionAligned(player.posX >> 10, (player.posY >> 10) - 80, 0);
						game.promptIcon.setAnim(0, true);
						game.promptIcon.body.setVisible(true);
						game.addActor(game.promptIcon);
					}
					// Holding bit 16 with the prompt shown starts aiming: phase 2, a starting
					// angle of 5, and the player locked in animation 8.
					if(hasFlag(KeyState.keysDown, 16)) {
						actor.params[0] = 2;
						actor.params[1] = 5;
						player.speedX = 0;
						player.accelX = 0;
						player.params[8] = 2;
						player.setAnim(8, true);
						KeyState.keysDown = 0;
						game.promptIcon.body.setVisible(false);
						game.promptIcon.setActive(false);
					}
				} else {
					game.promptIcon.body.setVisible(false);
					game.promptIcon.setActive(false);
				}
			} else if(actor.params[0] == 2) {
				// params[1] is the launch angle
				if(game.attackEffect.body.isVisible() && actor.body.intersects(game.attackEffect.body)) {
					// When the swing effect reaches the launcher, the thrown item leaves from its
					// body at speed 0x4B000 along the aimed angle, mirrored toward negative X when
					// the player faces that way. settle then returns the launcher, hidden, to its
					// spawn point.
					game.thrownItem.speedX = GameMath.scaleX((player.facing == 0 ? -0x4B000 : 0x4B000) * GameMath.cos(actor.params[1]) >> 10);
					game.thrownItem.speedY = GameMath.scaleY(-0x4B000 * GameMath.sin(actor.params[1]) >> 10);
					game.thrownItem.setPositionAligned(actor.body.x, actor.body.y, 0);
					game.thrownItem.playAnim(2, false);
					game.thrownItem.body.setVisible(true);
					game.addActor(game.thrownItem);

					actor.params[0] = 0;
					actor.settle();
					game.attackEffect.body.setVisible(false);
					game.attackEffect.setActive(false);
				}

				// Bit 16 swings (animation 7 with effect 1) only from the aiming pose 8. Bits 256
				// and 128 change the angle in steps of 5, between 5 and 60.
				if(hasFlag(KeyState.keysDown, 16)) {
					if(player.isAnim(8)) {
						player.speedX = 0;
						player.speedY = 0;
						player.setAnim(7, false);
						game.attackEffect.setPositionAligned(player.body.x, player.body.y, 0);
						game.attackEffect.playAnim(1, false);
						game.attackEffect.body.setVisible(true);
						game.addActor(game.attackEffect);
					}
					KeyState.clearKeys();
				} else if(hasFlag(KeyState.keysDown, 256)) {
					if(actor.params[1] < 60)
						actor.params[1] += 5;
				} else if(hasFlag(KeyState.keysDown, 128)) {
					if(actor.params[1] > 5)
						actor.params[1] -= 5;
				}
			}
		} else if(actor.actorType == 35) {
			// Type 35 traps the player. The first overlap sinks it with a slow drift and hint 4
			// under control state 2. When the struggle animation ends, collision is turned off,
			// health is zeroed and the death countdown starts. Animation ids differ per player
			// type.
			Actor player = game.player;
			int struggleAnim = 16;
			int deathAnim = 29;
			int sinkAnim = 15;
			int idleAnim = 1;
			if(player.actorType == 0) {
				struggleAnim = 41;
				deathAnim = 14;
				sinkAnim = 18;
				idleAnim = 0;
			}
			if(!player.isAnim(deathAnim)) {
				if(player.isAnim(struggleAnim) && player.isAnimDone()) {
					player.collisionMode = 0;
					player.setAnim(deathAnim, true);
					player.params[6] = 0;
					player.params[15] = 20;
					KeyState.playSound(184549807, false);
					return;
				}
				if(actor.params[0] == 0 && actor.body.intersects(player.body)) {
					player.params[8] = 2;
					KeyState.clearKeys();
					actor.params[0] = 1;
					player.posY = actor.posY + (actor.body.boxY() - player.body.boxY() - player.body.boxHeight() << 10);
					player.speedX = GameMath.scaleX((player.facing == 0 ? -1 : 1) * 0x5000);
					player.accelX = 0;
					player.speedY = 0;
					game.setHint(4);
					player.setAnim(sinkAnim, true);
					return;
				}
				if(actor.params[0] == 1 && !actor.body.intersects(player.body) && !player.isAnim(struggleAnim)) {
					if(player.isAnim(struggleAnim)) {
						actor.params[0] = 0;
						player.setAnim(idleAnim, true);
						player.params[8] = 0;
						game.setHint(-1);
					}
					if(actor.params[0] == 0 && actor.body.intersects(player.body)) {
						player.params[8] = 2;
						KeyState.clearKeys();
						actor.params[0] = 1;
						player.posY = actor.posY + (actor.body.boxY() - player.body.boxY() - player.body.boxHeight() << 10);
						player.speedX = GameMath.scaleX((player.facing == 0 ? -1 : 1) * 0x5000);
						player.accelX = 0;
						player.speedY = 0;
						player.setAnim(sinkAnim, true);
						game.setHint(4);
						return;
					}
					if(actor.params[0] == 1 && !actor.body.intersects(player.body) && !player.isAnim(struggleAnim)) {
						actor.params[0] = 0;
						player.setAnim(idleAnim, true);
						player.params[8] = 0;
						game.setHint(-1);
					}
				}
			}
		} else if(actor.actorType == 37) {
			// Type 37 refills the player's health to params[7] on touch, then removes itself after
			// its animation.
			Actor player = game.player;
			if(actor.isAnim(4)) {
				if(actor.body.intersects(player.body)) {
					actor.setAnim(1, false);
					player.params[6] = player.params[7];
					KeyState.playSound(184549730, false);
				}
			} else if(actor.isAnimDone()) {
				actor.setActive(true);
			}
		} else if(actor.actorType == 36) {
			// Type 36 alternates animations 23 and 24 each time one ends, until settle switches it
			// to 35.
			if(actor.isAnimDone() && !actor.isAnim(35)) {
				actor.setAnim(23 + actor.params[0], false);
				actor.params[0] = (actor.params[0] + 1) % 2;
			}
		} else if(actor.actorType == 38) {
			// Type 38 is the boss. In phase 0 each wait of params[4] frames ends in a shot through
			// phase 1, until params[3] reaches params[8], when it dives through animation 3
			// instead. A player in the catch animation 24 makes it rush to the player's X.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			switch(actor.params[0]) {
			case 0:
				if(player.isAnim(24)) {
					actor.params[2] = 0;
					actor.params[3] = 0;
					actor.params[9] = player.posX;
					actor.speedX = GameMath.scaleX(actor.posX > actor.params[9] ? -0x1E000 : 0x1E000);
					actor.setAnim(0, true);
					actor.params[0] = 2;
				} else {
					actor.params[2]++;
					if(actor.params[2] > actor.params[4]) {
						actor.params[3]++;
						actor.params[2] = 0;
						if(actor.params[3] < actor.params[8]) {
							actor.params[0] = 1;
							actor.setAnim(5, false);
						} else {
							actor.setAnim(3, false);
							actor.params[0] = 2;
						}
					}
				}
				break;
			case 1:
				if(actor.isAnimDone() && actor.isAnim(5)) {
					game.spawnShot(actor, 0);
					actor.params[0] = 0;
					actor.setAnim(1, true);
					return;
				}
				break;
			// Phase 2 covers moving, diving, landing, being hit and returning. params[9],
			// params[10] are a target X and a return height, and params[11], params[12] are the
			// tether anchor.
			case 2: {
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX() + actor.body.boxWidth()) / game.tileHeight;

				// While params[3] is below params[8], a horizontal rush stops on passing the
				// target X.
				if(actor.params[3] < actor.params[8]) {
					if(actor.speedX > 0 && actor.posX > actor.params[9]) {
						actor.speedX = 0;
					} else if(actor.speedX < 0 && actor.posX < actor.params[9]) {
						actor.speedX = 0;
					}
				}
				// Climbing back above the return height ends the phase and resumes waiting.
				if(actor.speedY < 0 && actor.posY + (actor.body.boxY() << 10) < actor.params[10]) {
					actor.speedX = 0;
					actor.speedY = 0;
					actor.posY = actor.params[10] - (actor.body.boxY() << 10);
					actor.params[3] = 0;
					actor.params[2] = 0;
					actor.params[0] = 0;
					actor.setAnim(1, true);
					return;
				}

				// When the defeat animation 7 ends, GameMath.bossActive is cleared, the boss is
				// removed, and the player's finish animation starts the state-3 countdown.
				if(actor.isAnim(7)) {
					if(actor.isAnimDone()) {
						GameMath.bossActive = false;
						actor.setActive(true);
						player.playAnim(28, false);
						player.params[20] = 40;
						KeyState.playSound(184549772, false);
					}
					return;
				}
				// After wind-up 3, a boss with no shots left dives at the player and records where
				// it left from; otherwise it drops straight down with gravity.
				if(actor.isAnim(3) && actor.isAnimDone()) {
					if(actor.params[3] >= actor.params[8]) {
						int angle = 180 - GameMath.angleBetween(actor.posX, actor.posY, player.posX, player.posY);
						int speed = GameMath.scaleX(0x1E000);
						actor.speedX = GameMath.cos(angle) * speed >> 10;
						actor.speedY = -(GameMath.sin(angle) * speed) >> 10;
						actor.params[9] = actor.posX + (actor.body.boxX() << 10);
						actor.params[10] = actor.posY + (actor.body.boxY() << 10);
						actor.params[11] = actor.posX;
						actor.params[12] = actor.posY + (actor.body.boxY() + 1 << 10);
					} else {
						actor.params[11] = actor.posX;
						actor.params[12] = actor.posY + (actor.body.boxY() + 1 << 10);
						actor.params[10] = actor.posY + (actor.body.boxY() << 10);
						actor.speedY = GameMath.scaleY(0x14000);
						actor.accelY = GameMath.scaleY(0x32000);
					}
					actor.setAnim(2, true);
				} else if(actor.speedX == 0 && actor.speedY == 0 && actor.isAnim(0)) {
					actor.setAnim(3, false);
				} else if(actor.isAnim(4)) {
					if(actor.body.intersects(effect.body) && effect.body.isVisible()) {
						if(!actor.isAnim(8))
							actor.setAnim(8, false);
						actor.params[1]--;
						if(actor.params[1] < 0) {
							actor.setAnim(7, false);
							return;
						}
					}
					actor.params[6]++;
					if(actor.params[6] > actor.params[7]) {
						actor.params[6] = 0;
						actor.setAnim(6, false);
					}
				} else if(actor.isAnim(6) && actor.isAnimDone()) {
					// Rising heads back to the tether anchor after a dive, or straight up
					// otherwise.
					if(actor.params[3] >= actor.params[8]) {
						int angle = 180 - GameMath.angleBetween(actor.posX, actor.posY, actor.params[11], actor.params[12]);
						int speed = GameMath.scaleX(0x28000);
						actor.speedX = GameMath.cos(angle) * speed >> 10;
						actor.speedY = -(GameMath.sin(angle) * speed) >> 10;
					} else {
						actor.speedY = -GameMath.scaleY(0x1E000);
					}
				} else if(actor.isAnim(8)) {
					actor.params[6]++;
					if(actor.params[6] > actor.params[7]) {
						actor.params[6] = 0;
						actor.setAnim(6, false);
					} else if(actor.isAnimDone()) {
						actor.setAnim(4, true);
					}
				}
				// Touching a vulnerable player while diving hits the player. The boss bounces back
				// along its path, or straight up if it had no horizontal speed.
				if(actor.isAnim(2) && actor.body.intersects(player.body)) {
					if(player.params[11] == 0) {
						if(actor.speedX == 0) {
							actor.speedY = -GameMath.scaleY(0x1E000);
							actor.accelY = 0;
						} else {
							actor.speedX = -actor.speedX;
							actor.speedY = -actor.speedY;
							actor.accelY = 0;
							actor.params[11] = actor.params[9];
							actor.params[12] = actor.params[10];
						}
						actor.params[3] = 0;
						resetPlayerAttack();
						player.setAnim(27, false);
						player.params[8] = 0;
						player.speedX = (player.facing == 0 ? 1 : -1) * GameMath.scaleX(0xA000);
						player.speedY = -GameMath.scaleY(0x1E000);
						player.onGround = false;
						KeyState.keysDown = 0;
						player.params[6]--;
						player.params[11] = 1;
						player.params[9] = player.params[10];
						game.focusCamera(0, 0, -1);
						return;
					}
					break;
				}
				// Landing on a rejected tile under its bottom-right puts the box bottom one pixel
				// above that row and makes the boss vulnerable.
				if(!game.tileAllows(game.getTile(tileX >= game.mapColumns ? game.mapColumns - 1 : tileX, tileY), 0)) {
					actor.posY = tileY * game.tileHeight - actor.body.boxY() - actor.body.boxHeight() - 1 << 10;
					actor.speedX = 0;
					actor.speedY = 0;
					actor.accelY = 0;
					actor.setAnim(4, true);
				}
				break;
			}
			}
		} else if(actor.actorType == 39) {
			// Type 39 bounces a falling player and re-enables input; the player's bounce animation
			// id differs by player type.
			Actor player = game.player;
			if(!player.isAnim(33) && actor.body.intersects(player.body)) {
				game.inputEnabled = true;
				if(player.prevY < player.posY) {
					player.posX += actor.posX - actor.prevX;
					player.speedY = -GameMath.scaleY(0x46000);
					if(player.actorType == 0)
						player.setAnim(1, false);
					else
						player.setAnim(2, false);
					actor.setAnim(1, false);
					KeyState.playSound(218104227, false);
				}
			} else if(actor.isAnimDone()) {
				actor.setAnim(0, false);
			}
		} else if(actor.actorType == 40) {
			// Type 40 is knocked toward its linked actor while the player's attack effect overlaps
			// it. Its velocity is four times the fixed-point offset to the target's centre.
			// Touching the target triggers it and removes this actor; without a target, the hit
			// only removes it.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			Actor linked = game.findActor(actor.params[0]);
			if(player.params[8] == 3 && actor.body.intersects(effect.body) && effect.body.isVisible()) {
				if(linked != null) {
					int destX = linked.body.centerX() << 10;
					int destY = linked.body.centerY() << 10;
					actor.speedX = destX - actor.posX << 2;
					actor.speedY = destY - actor.posY << 2;
				} else {
					actor.setActive(true);
				}
			} else {
				if(linked != null && actor.body.intersects(linked.body)) {
					linked.trigger();
					actor.setActive(true);
				}
			}
		} else if(actor.actorType == 42) {
			// Type 42 stays hidden for params[1] frames, shows one of two animations, and hides
			// again when it ends.
			if(!actor.body.isVisible()) {
				actor.params[0]++;
				if(actor.params[0] >= actor.params[1]) {
					if(actor.params[2] == 0) {
						actor.setAnim(0, false);
						actor.body.setVisible(true);
					} else if(actor.params[2] == 1) {
						actor.setAnim(1, false);
						actor.body.setVisible(true);
					}
					actor.params[0] = 0;
				}
			}
			if(actor.isAnimDone()) {
				actor.body.setVisible(false);
			}
		} else if(actor.actorType == 13) {
			// Type 13 is the controller; its animation 3, started by types 8 and 68, moves the
			// game to state 2 when it ends.
			if(actor.isAnim(3) && actor.isAnimDone()) {
				game.setGameState(2);
			}
		} else if(actor.actorType == 43) {
			// Type 43 is an invisible wall. Variants 1 and 2 push a player moving into it back out
			// sideways; variants 3 and 4 stop a rising player at its bottom.
			Actor player = game.player;
			if(actor.body.intersects(player.body)) {
				switch(actor.params[0]) {
				case 1:
				case 2:
					if(player.speedX < 0 && player.posX >= actor.posX) {
						player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
					} else if(player.speedX > 0 && player.posX <= actor.posX) {
						player.posX = actor.posX + (actor.body.boxX() - player.body.boxX() - player.body.boxWidth() << 10) - 1;
					}
					break;
				case 3:
				case 4:
					if(player.speedY < 0) {
						player.posY = actor.posY + (actor.body.boxY() + actor.body.boxHeight() - player.body.boxY() << 10);
					}
					break;
				}
			}
		} else if(actor.actorType == 44) {
			// Type 44 catches a falling player and holds it in animation 29 with gravity off. When
			// its own animation ends, it throws the player toward its facing side with gravity
			// restored and the landing animation queued.
			Actor player = game.player;
			switch(actor.params[0]) {
			case 0:
				if(actor.isAnimDone() && actor.isAnim(2)) {
					actor.setAnim(0, true);
				}
				if(player.prevY < player.posY && actor.body.intersects(player.body)) {
					player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
					player.posX += actor.posX - actor.prevX;
					player.accelX = 0;
					player.speedX = 0;
					player.accelY = 0;
					player.speedY = 0;
					player.params[8] = 2;
					actor.params[0] = 1;
					actor.setAnim(1, false);
					player.setAnim(29, true);
					player.maxAccelX = 0;
				}
				break;
			case 1:
				if(actor.isAnimDone()) {
					player.maxAccelX = GameMath.scaleY(0x60000);
					player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
					player.posX = actor.posX;
					int dirSign = actor.facing == 0 ? -1 : 1;
					player.facing = actor.facing;
					player.speedX = dirSign * GameMath.scaleX(0x1E000);
					player.speedY = -GameMath.scaleY(0x3C000);
					player.params[8] = 0;
					actor.params[0] = 0;
					actor.setAnim(2, false);
					player.setAnim(1, false);
					player.params[18] = 1;
				}
				break;
			default: break;
			}
		} else if(actor.actorType == 45) {
			// Type 45 slides toward positive X once the player's X has crossed its box centre from
			// the negative side and the player then touches it. It stops after moving more than
			// its box width plus 15 px from the spawn X.
			Actor player = game.player;
			int ax = actor.posX + (actor.body.boxX() + (actor.body.boxWidth() >> 1) << 10);
			int md = actor.params[0] + (actor.body.boxX() << 10);
			int aa = actor.posX + (actor.body.boxX() << 10);
			if(actor.params[2] == 0) {
				if(player.posX > ax && player.prevX < ax)
					actor.params[3] = 1;
				if(actor.params[3] == 1 && actor.body.intersects(player.body)) {
					actor.params[2] = 1;
					actor.speedX = GameMath.scaleX(0xA000);
				}
			} else if(actor.params[2] == 1) {
				// md and aa are the spawn and current left edges, so their difference is the
				// distance travelled.
				if(Math.abs(md - aa) > (actor.body.boxWidth() + 15) << 10) {
					actor.speedX = 0;
				}
			}
		} else if(actor.actorType == 46) {
			// Type 46 blocks the player until params[0] (7) frames of contact with the visible
			// effect break it, changing look as the count falls. Counts 5 and 4 show animation 1,
			// 3 and 2 show animation 2, and 0 plays the breaking animation 3, whose end removes
			// it.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			if(!actor.isAnim(3)) {
				if(actor.body.intersects(player.body)) {
					if(player.posX < actor.posX)
						player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10);
					else
						player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() << 10);
					player.speedX = 0;
					player.accelX = 0;
				}
			}
			if(actor.isAnim(3)) {
				if(actor.isAnimDone()) {
					actor.setActive(true);
				}
			} else {
				if(actor.body.intersects(effect.body) && effect.body.isVisible()) {
					actor.params[0]--;
					int deadc = actor.params[0] / 2;
					if(deadc == 1)
						actor.setAnim(2, true);
					else if(deadc == 2)
						actor.setAnim(1, true);
					if(actor.params[0] <= 0)
						actor.setAnim(3, false);
				}
			}
		} else if(actor.actorType == 47) {
			// Type 47 is an enemy. Animation 4 is its knockout, after which it is flung off with
			// gravity and removed on leaving the view in animation 8.
			Actor player = game.player;
			Actor effect = game.attackEffect;
			if(actor.isAnim(8)) {
				if(actor.hitTest()) {
					actor.setActive(true);
				}
			} else if(actor.isAnim(4)) {
				if(actor.isAnimDone()) {
					if(actor.facing == 0) {
						actor.accelX = 100 * 1024;
						actor.speedX = 40 * 1024;
					} else {
						actor.accelX = -100 * 1024;
						actor.speedX = -40 * 1024;
					}
					actor.maxAccelX = GameMath.scaleY(0x60000);
					actor.speedY = 240 * 1024;
					actor.setAnim(8, true);
				}
			} else {
				// A hit from the visible effect stops it, turns it to face the player, and costs a
				// hit point unless a hurt animation is already playing. The hurt animations 1 and
				// 2 alternate by parity, and at 0 it is knocked out.
				if(effect.body.isVisible() && actor.body.intersects(effect.body)) {
					actor.speedX = 0;
					actor.accelX = 0;
					if(actor.isAnim(1) || actor.isAnim(2)) {
						return;
					}
					actor.facing = player.facing == 0 ? 1 : 0;
					actor.params[0]--;
					if(actor.params[0] <= 0) {
						actor.collisionMode = 0;
						actor.accelY = 0;
						actor.speedY = 0;
						actor.maxAccelX = 0;
						actor.setAnim(4, false);
					} else {
						actor.playAnim(actor.params[0] % 2 + 1, false);
					}
				} else if(actor.body.intersects(player.body) && !actor.isAnim(4)) {
					// A player in animation 42 facing the same way knocks it out at once. Any
					// other contact cancels the player's attack and, if the player is vulnerable,
					// deals a hit.
					if(player.isAnim(42) && (player.facing ^ actor.facing) == 0) {
						actor.params[0] = 0;
						actor.facing = actor.facing == 0 ? 1 : 0;
						actor.collisionMode = 0;
						actor.accelY = 0;
						actor.speedY = 0;
						actor.maxAccelX = 0;
						actor.setAnim(4, false);
					} else {
						resetPlayerAttack();
						if(player.params[11] == 0) {
							player.setAnim(27, true);
							player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
							player.speedY = -GameMath.scaleY(0x1E000);
							player.onGround = false;
							KeyState.keysDown = 0;
							player.params[6]--;
							player.params[11] = 1;
							player.params[9] = player.params[10];
						}
					}
				}
				// Variant 2 only idles. Variant 1 fires a shot once its sighting counter passes
				// params[4] while the player is in front within 120 px.
				if(actor.params[1] == 2) {
					if(actor.isAnim(1) || actor.isAnim(2)) {
						if(actor.isAnimDone()) {
							actor.setAnim(0, true);
						}
						return;
					}
					if(actor.isAnim(0)) {
						return;
					}
				} else if(actor.params[1] == 1) {
					if(actor.isAnim(1) || actor.isAnim(2)) {
						if(actor.isAnimDone()) {
							actor.setAnim(0, true);
						}
						return;
					}
					if(actor.isAnim(6) && actor.isAnimDone()) {
						actor.setAnim(7, false);
						game.spawnShot(actor, 0);
						return;
					}
					if(actor.isAnim(7) && actor.isAnimDone()) {
						actor.setAnim(0, true);
						actor.params[3] = 0;
						return;
					}
					if(actor.isAnim(0)) {
						boolean la = false;
						if(actor.facing == 0 && player.posX <= actor.posX)
							la = true;
						else if(actor.facing == 1 && player.posX > actor.posX)
							la = true;
						if(la && (Math.abs(actor.posX - player.posX) >> 10) < 120) {
							actor.params[3]++;
						}

						if(actor.params[3] > actor.params[4]) {
							actor.params[3] = 0;
							actor.setAnim(6, false);
						}
					}
				}
			}
		} else if(actor.actorType == 48) {
			// Type 48 lets the player crawl with animation 31 while bit 128 is held over it, only
			// within game.activeRange px horizontally. Releasing the bit or leaving the area ends
			// the crawl.
			Actor player = game.player;
			if((Math.abs(player.posX - actor.posX) >> 10) <= game.activeRange) {
				int idleAnim = 1;
				if(player.actorType == 0)
					idleAnim = 0;
				if(!player.isAnim(33)) {
					if(actor.body.intersects(player.body)) {
						if(hasFlag(KeyState.keysDown, 128)) {
							if(player.facing == 1) {
								player.speedX = 0xA000;
								player.setAnim(31, true);
								player.params[8] = 2;
							} else {
								player.speedX = -0xA000;
								player.setAnim(31, true);
								player.params[8] = 2;
							}
						} else if(hasMask(KeyState.keysReleased, 128)) {
							player.speedX = 0;
							player.setAnim(idleAnim, true);
							player.params[8] = 0;
						}
					} else if(player.isAnim(31)) {
						player.speedX = 0;
						player.playAnim(idleAnim, true);
						player.params[8] = 0;
					}
				}
			}
		} else if(actor.actorType == 50) {
			// Type 50 falls when the thrown item hits it, sending the item to its impact animation
			// and giving its linked actor the same fall acceleration with params[0] = 1. It is
			// removed once out of view.
			Actor thrown = game.thrownItem;
			Actor linked = game.findActor(actor.params[0]);
			if(actor.params[1] == 0) {
				if(actor.body.intersects(thrown.body)) {
					thrown.setAnim(3, false);
					thrown.speedX = 0;
					thrown.speedY = 0;
					actor.params[1] = 1;
					actor.accelY = 307200;
					KeyState.playSound(184549802, false);
					if(linked != null) {
						linked.accelY = 307200;
						linked.params[0] = 1;
					}
				}
			} else if(actor.params[1] == 1 && actor.hitTest()) {
				actor.setActive(true);
				actor.speedY = 0;
				actor.accelY = 0;
			}
		} else if(actor.actorType == 49) {
			// Type 49 homes on the player after being touched, with velocity four times the
			// offset. Reaching the player costs one health, after which it flies up and toward
			// positive X until out of view.
			Actor player = game.player;
			if(actor.params[0] == 0) {
				if(actor.body.intersects(player.body)) {
					actor.setAnim(1, true);
					actor.params[0] = 2;
				}
			} else if(actor.params[0] == 1) {
				if(actor.hitTest()) {
					actor.setActive(true);
					actor.speedY = 0;
					actor.accelY = 0;
				}
			} else if(actor.params[0] == 2) {
				// home in on the player
				actor.speedX = player.posX - actor.posX << 2;
				actor.speedY = player.posY - actor.posY + (player.body.boxY() << 10) << 2;
				if(actor.body.intersects(player.body)) {
					actor.params[0] = 3;
					player.params[6]--;
					player.params[11] = 1;
					player.params[9] = player.params[10];
				}
				if(actor.hitTest()) {
					actor.setActive(true);
				}
			} else if(actor.params[0] == 3) {
				actor.speedY = -81920;
				actor.speedX = 81920;
				if(actor.hitTest()) {
					actor.setActive(true);
				}
			}
		} else if(actor.actorType == 56) {
			// Type 56 is a question trap. After trigger, an answer of 0, read once
			// game.answerReady is set and the last text page shows, frees the player and switches
			// the linked actor to animation 1; other answers are discarded. While game.trapSprung
			// is set, it plays its sprung animation and then starts the player's animation 33 with
			// the 20-frame countdown.
			Actor player = game.player;
			Actor linked = game.findActor(actor.params[1]);
			if(game.trapSprung) {
				if(actor.isAnim(9)) {
					actor.setAnim(7, false);
					return;
				} else {
					if(actor.isAnimDone()) {
						player.playAnim(33, false);
						player.params[15] = 20;
						KeyState.playSound(184549807, false);
						game.trapSprung = false;
					}
					return;
				}
			} else {
				if(actor.params[0] == 4 && game.answer != -1) {
					if(game.answerReady && game.textPage == game.textPageCount) {
						if(game.answer == 0) {
							player.params[8] = 0;
							game.setHint(-1);
							game.answer = -1;
							game.answerReady = false;
							actor.params[0] = 3;
							linked.setAnim(1, false);
							return;
						} else {
							game.answer = -1;
						}
					}
				}
			}
		} else if(actor.actorType == 57) {
			// Type 57 sends a touching player into animation 33 with the death countdown, unless
			// the player is crawling in animation 31.
			Actor player = game.player;
			if(!actor.isAnim(8)) {
				if(actor.body.intersects(player.body)) {
					if(player.actorType == 0) {
						if(!player.isAnim(31)) {
							actor.setAnim(8, true);
							player.setAnim(33, false);
							player.params[15] = 20;
							KeyState.playSound(184549807, false);
						}
					} else {
						if(!player.isAnim(31)) {
							actor.setAnim(8, true);
							player.setAnim(33, false);
							player.params[15] = 20;
							KeyState.playSound(184549807, false);
						}
					}
				}
			}
		} else if(actor.actorType == 59) {
			// Type 59 is a guard. It sees the player when both are on screen and either touching,
			// or within one tile height vertically with the player on its facing side; facing 0
			// looks toward negative X. Seeing a player whose params[11] is not -1 freezes the
			// guard and starts the player's animation 33.
			Actor player = game.player;
			if(!actor.isAnim(2)) {
				boolean det;
				if(actor.body.isOutside(game.cameraX, game.cameraY, 0, 0)) {
					det = false;
				} else if(player.body.isOutside(game.cameraX, game.cameraY, 0, 0)) {
					det = false;
				} else if(!actor.body.intersects(player.body)) {
					// sees the player in front on the same row
					if(Math.abs(player.posY - actor.posY) > game.tileHeight << 10) {
						det = false;
					} else if(actor.facing == 0 && player.posX - actor.posX > 0) {
						det = false;
					} else if(actor.facing == 1 && player.posX - actor.posX < 0) {
						det = false;
					} else {
						det = true;
					}
				} else {
					det = true;
				}
				if(det && player.params[11] != -1) {
					actor.speedX = 0;
					actor.setAnim(2, true);
					player.setAnim(33, false);
					player.params[15] = 20;
					KeyState.playSound(184549807, false);
					return;
				}
				// Patrol: after each pause it turns and walks at 40 px per 1000 units until it is
				// more than three tiles from its centre params[0].
				if(actor.isAnim(0)) {
					if(actor.isAnimDone()) {
						if(actor.facing == 0) {
							actor.facing = 1;
							actor.speedX = 40960;
						} else {
							actor.facing = 0;
							actor.speedX = -40960;
						}
						actor.setAnim(1, true);
					}
				} else if(actor.isAnim(1)) {
					if(Math.abs(actor.posX - actor.params[0]) > (game.tileWidth * 3) << 10) {
						actor.speedX = 0;
						actor.setAnim(0, false);
					}
				}
			}
		} else if(actor.actorType == 60) {
			// Type 60 fires shot patterns 0, 1 and 2 in turn after waiting params[2] frames. A
			// thrown item with facing 0 hitting it triggers the linked actor and stuns the turret
			// for params[3] frames. It also sets the item's facing to 1 so the hit counts once.
			Actor linked = game.findActor(actor.params[4]);
			Actor thrown = game.thrownItem;
			if(thrown.facing == 0 && actor.body.intersects(thrown.body)) {
				linked.trigger();
				actor.params[0] = 2;
				actor.setAnim(2, true);
				actor.params[1] = 0;
				thrown.setActive(false);
				thrown.facing = 1;
			} else if(actor.params[0] == 0) {
				actor.params[1]++;
				if(actor.params[1] > actor.params[2]) {
					actor.params[0] = 1;
					actor.setAnim(1, false);
				}
			} else if(actor.params[0] == 1) {
				if(actor.isAnimDone()) {
					game.spawnShot(actor, actor.params[5]++);
					actor.setAnim(0, true);
					actor.params[0] = 0;
					actor.params[1] = 0;
					actor.params[5] %= 3;
				}
			} else if(actor.params[0] == 2) {
				actor.params[1]++;
				if(actor.params[1] > actor.params[3]) {
					actor.setAnim(0, true);
					actor.params[0] = 0;
					actor.params[1] = 0;
				}
			}
		} else if(actor.actorType == 61) {
			// moves around a square: down, right, up, left
			if(actor.params[0] == 1) {
				// Each leg moves one pixel per frame regardless of updateFlag. The first two legs
				// end after more than 40 px; the last two end on an exact return to the start
				// corner.
				actor.posY += 1024;
				if(actor.posY - actor.params[2] > 40 * 1024) {
					actor.params[0] = 2;
				}
			} else if(actor.params[0] == 2) {
				actor.posX += 1024;
				if(actor.posX - actor.params[1] > 40 * 1024) {
					actor.params[0] = 3;
				}
			} else if(actor.params[0] == 3) {
				actor.posY -= 1024;
				if(actor.posY - actor.params[2] == 0) {
					actor.params[0] = 4;
				}
			} else if(actor.params[0] == 4) {
				actor.posX -= 1024;
				if(actor.posX - actor.params[1] == 0) {
					actor.params[0] = 0;
				}
			}
			// It flashes animation 1 when the attack effect's box overlaps it.
			Actor effect = game.attackEffect;
			if(actor.isAnim(0)) {
				if(actor.body.intersects(effect.body)) {
					actor.setAnim(1, false);
				}
			} else if(actor.isAnimDone()) {
				actor.setAnim(0, true);
			}
		} else if(actor.actorType == 62) {
			// Type 62 is the type 31 cart without a linked actor: a player landing on it starts it
			// rolling at once.
			Actor player = game.player;
			if(actor.params[0] == 0) {
				if(actor.body.intersects(player.body)) {
					if(player.prevY < player.posY) {
						player.posY = actor.posY + (actor.body.boxY() - (player.body.boxY() + player.body.boxHeight()) << 10);
						player.posX = actor.posX;
						player.facing = 1;
						player.setAnim(1, true);
						player.params[8] = 2;
						player.speedY = 0;
						actor.speedX = GameMath.scaleX(0x1E000);
						actor.params[0] = 2;
						player.setAnim(4, true);
					} else {
						if(player.posX < actor.posX)
							player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10) - 1;
						else
							player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
						player.speedX = 0;
						player.accelX = 0;
					}
				}
			} else if(actor.params[0] == 2) {
				player.setPosition(actor.posX, actor.posY + (actor.body.boxY() + actor.body.boxHeight() / 2 - (player.body.boxY() + player.body.boxHeight()) << 10));
				player.speedX = 0;
				player.speedY = 0;
				if(actor.prevY < actor.posY) {
					actor.speedX = GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					actor.params[0] = 3;
				}
			} else if(actor.params[0] == 3) {
				player.setPosition(actor.posX, actor.posY + (actor.body.boxY() + actor.body.boxHeight() / 2 - (player.body.boxY() + player.body.boxHeight()) << 10));
				player.speedX = 0;
				player.speedY = 0;
				if(actor.pendingSlope < 0) {
					actor.speedX = -GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					player.facing = 0;
				} else if(actor.pendingSlope > 0) {
					actor.speedX = GameMath.scaleX(0x32000);
					actor.speedY = GameMath.scaleX(0x32000);
					player.facing = 1;
				}
				int tileY = ((actor.posY >> 10) + actor.body.boxY() + actor.body.boxHeight()) / game.tileHeight;
				int tileX = ((actor.posX >> 10) + actor.body.boxX()) / game.tileHeight;
				if(actor.prevY >= actor.posY && game.tileAllows(game.getTile(tileX, tileY), 1)) {
					actor.speedX = 0;
					actor.speedY = 0;
					actor.params[0] = 4;
					player.params[8] = 0;
					player.setAnim(1, true);
					player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
				}
			} else if(actor.params[0] == 4) {
				if(actor.body.intersects(player.body)) {
					if(player.posX < actor.posX)
						player.posX = actor.posX + (actor.body.boxX() - (player.body.boxX() + player.body.boxWidth()) << 10) - 1;
					else
						player.posX = actor.posX + (actor.body.boxX() + actor.body.boxWidth() - player.body.boxX() + 1 << 10);
					player.speedX = 0;
					player.accelX = 0;
				}
			}
		} else if(actor.actorType == 63) {
			// Type 63 counts separate contacts with its linked actor, stepping animation 0 to 1 to
			// 2 to 3. The third contact settles the actor params[2] and clears the hint. params[1]
			// blocks recounting until the linked actor is back in animation 0.
			Actor linked = game.findActor(actor.params[0]);
			if(linked != null) {
				if(actor.body.intersects(linked.body)) {
					if(actor.params[1] == 0) {
						if(actor.isAnim(0)) {
							actor.setAnim(1, true);
						} else if(actor.isAnim(1)) {
							actor.setAnim(2, true);
						} else if(actor.isAnim(2)) {
							actor.setAnim(3, true);
							Actor other = game.findActor(actor.params[2]);
							if(other != null) {
								other.settle();
								game.setHint(-1);
							}
						}
						actor.params[1] = 1;
					}
				} else if(linked.isAnim(0)) {
					actor.params[1] = 0;
				}
			}
		} else if(actor.actorType == 68) {
			// Type 68 mirrors type 8 with its own animation ids.
			Actor controller = game.controller;
			if(actor.isAnim(3)) {
				if(actor.isAnimDone()) {
					actor.setAnim(1, true);
				}
			} else {
				if(controller.actorType == 13 && actor.isAnim(2)) {
					if(actor.isAnimDone()) {
						controller.setAnim(3, false);
						actor.setAnim(0, true);
					}
				}
			}
		} else if(actor.actorType == 69) {
			// Type 69 is knocked toward the player's facing side by the visible attack effect,
			// accelerating to 0x3C000, and is removed on leaving the view. Until then, touching a
			// vulnerable player deals a hit.
			if(actor.params[0] == 0) {
				Actor player = game.player;
				Actor effect = game.attackEffect;
				if(actor.body.intersects(effect.body) && effect.body.isVisible()) {
					// The box's top-left is saved before playAnim and restored after it, so a new
					// animation with a different box offset does not shift it.
					int posX = actor.posX + (actor.body.boxX() << 10);
					int posY = actor.posY + (actor.body.boxY() << 10);
					int dirSign = player.facing == 0 ? -1 : 1;
					actor.playAnim(1, false);
					actor.setPosition(posX - (actor.body.boxX() << 10), posY - (actor.body.boxY() << 10));
					actor.accelX = GameMath.scaleX(dirSign * 0x4B000);
					actor.speedX = GameMath.scaleX(dirSign * 0x1E000);
					actor.speedY = -GameMath.scaleY(0xA000);
					actor.targetSpeedX = GameMath.scaleX(dirSign * 0x3C000);
					actor.params[0] = 1;
				} else if(player.params[11] == 0 && actor.body.intersects(player.body)) {
					player.setAnim(27, true);
					player.speedX = GameMath.scaleX((player.facing == 0 ? 1 : -1) * 0xA000);
					player.speedY = -GameMath.scaleY(0x1E000);
					resetPlayerAttack();
					player.onGround = false;
					KeyState.keysDown = 0;
					player.params[6]--;
					player.params[11] = 1;
					player.params[9] = player.params[10];
				}
			} else {
				if(actor.hitTest()) {
					actor.setActive(true);
				}
			}
		}
	}

	/**
	 * Draws at the body's pixel position converted to screen units plus the given offset. The type
	 * 38, 26 and 34 overlays and the type 41 gauge are drawn before body.paint; the type 11 and 32
	 * gauges and the debug box are drawn after it.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		int rx = GameMath.toScreenX(body.x) + offsetX;
		int ry = GameMath.toScreenY(body.y) + offsetY;
		if(actorType == 38) {
			// boss health bar
			int barX = KeyState.screenWidth >> 4;
			// Bar geometry comes from the screen size: on a 240 by 320 screen it sits 15 px in,
			// 210 px wide, 10 px tall and 280 px down. It is filled in proportion to params[1] out
			// of params[13].
			int barW = KeyState.screenWidth - (KeyState.screenWidth >> 3);
			int barH = KeyState.screenHeight >> 5;
			int barY = KeyState.screenHeight - (barH << 2);
			g.setColor(0);
			g.fillRect(barX - 2, barY - 2, barW + 4, barH + 4);
			g.setColor(0x808080);
			g.fillRect(barX, barY, barW, barH);
			g.setColor(0x00FF00);
			g.fillRect(barX, barY, (params[1] * barW / params[13]), barH);
			// The tether line runs from the anchor params[11], params[12] to the top of the box
			// while the boss moves vertically or is in animation 4, 6 or 8.
			if(speedY != 0 || isAnim(4) || isAnim(6) || isAnim(8)) {
				g.setColor(0xFFFFFF);
				g.drawLine(GameMath.toScreenX(params[11] >> 10) + offsetX, GameMath.toScreenY(params[12] >> 10) + offsetY, rx, ry + GameMath.toScreenY(body.boxY()));
			}
		} else if(actorType == 26) {
			// Draws one icon per allowed hit, red for hits already landed and blue for the rest.
			// Icons appear only after the first hit and while the count is within the limit.
			int barX = KeyState.screenWidth - (KeyState.screenWidth >> 4) - 10;
			int iconW = game.lifeIcon.getWidth();
			int iconH = game.lifeIcon.getHeight();
			int iconY = iconH << 1;
			g.setColor(0xff0000);
			if(params[0] != -1 && params[1] <= params[10]) {
				for(int i = 0; i < params[10]; i++) {
					if(params[1] > i) {
						g.setColor(0xff3c1d);
						g.fillRect(barX + (i - 2) * (iconW + 3), iconY, iconW, iconH);
					} else {
						g.setColor(0x438AFF);
						g.fillRect(barX + (i - 2) * (iconW + 3), iconY, iconW, iconH);
					}
					game.lifeIcon.draw(g, barX + (i - 2) * (iconW + 3), iconY);
				}
			}
		} else if(actorType == 34 && params[0] == 2) {
			// aiming line
			int size = GameMath.toScreenX(42);
			// The aim line is 42 units long on screen, mirrored when the player faces negative X,
			// and drawn twice one pixel apart.
			int mod = game.player.facing == 0 ? -1 : 1;
			int tx = rx + (mod * size * GameMath.cos(params[1]) >> 10);
			int ty = ry - (size * GameMath.sin(params[1]) >> 10);
			g.setColor(0xA4FFEA);
			g.drawLine(rx, ry, tx, ty);
			g.setColor(0x8BC3);
			g.drawLine(rx, ry - 1, tx, ty - 1);

			if(mod == -1) {
				game.aimSprite.drawTransformed(g, rx, ry, 40, 2);
			} else {
				game.aimSprite.drawAnchored(g, rx, ry, 36);
			}
			game.aimTarget.drawAnchored(g, tx, ty, 3);
		}
		// Type 41 draws the catch gauge, params[16] out of params[17], inside game.gaugeFrame
		// while the player holds animation 24.
		if(actorType == 41 && game.player.isAnim(24) && game.player.params[16] > 0) {
			Actor gauge = game.gaugeFrame;
			int xxx = GameMath.toScreenX(gauge.body.x + gauge.body.boxX()) + offsetX;
			int yyy = GameMath.toScreenY(gauge.body.y + gauge.body.boxY()) + offsetY;
			int hhh = GameMath.toScreenY(gauge.body.boxHeight());

			GameMath.drawGauge(g, xxx, yyy + hhh - hhh * game.player.params[16] / game.player.params[17],
					GameMath.toScreenY(gauge.body.boxWidth()), hhh * game.player.params[16] / game.player.params[17] + 1,
					GameMath.gaugeImage, hhh + 1, 0x02);
		}
		// While params[11] marks a player as hurt, it is painted only when params[9] % 4 is below
		// 2, two frames shown and two hidden.
		if(actorType == 0 || actorType == 30) {
			// blink while invulnerable
			if(params[11] == 0 || params[11] == -1)
				body.paint(g, rx, ry);
			else if(params[9] % 0x04 < 0x02)
				body.paint(g, rx, ry);
		} else
			body.paint(g, rx, ry);
		// Type 11 draws its mash gauge, params[0] out of 20, inside game.gaugeFrame.
		if(actorType == 11) {
			if(params[0] > 0) {
				int chargeMax = 20;

				Actor gauge = game.gaugeFrame;
				int xxx = GameMath.toScreenX(gauge.body.x + gauge.body.boxX()) + offsetX;
				int yyy = GameMath.toScreenY(gauge.body.y + gauge.body.boxY()) + offsetY;
				int hhh = GameMath.toScreenY(gauge.body.boxHeight());

				GameMath.drawGauge(g, xxx, yyy + hhh - hhh * params[0] / chargeMax,
						GameMath.toScreenY(gauge.body.boxWidth()), hhh * params[0] / chargeMax + 1,
						GameMath.gaugeImage, hhh + 1, 0x02);
			}
		} else if(actorType == 32 && params[0] == 1) {
			// Type 32 draws the pull gauge from the fixed-point distance. It also draws two lines
			// from a point on the player, chosen through hitOffsets by the frame id at
			// frameData[0][8], to opposite corners of its box.
			Actor player = game.player;
			int dist = Math.abs(player.posX - params[2]);
			int dist_max = 24 * params[1] << 10;

			Actor gauge = game.gaugeFrame;
			int xxx = GameMath.toScreenX(gauge.body.x + gauge.body.boxX()) + offsetX;
			int yyy = GameMath.toScreenY(gauge.body.y + gauge.body.boxY()) + offsetY;
			int hhh = GameMath.toScreenY(gauge.body.boxHeight());
			int bottom = yyy + hhh;

			g.setColor(0xff0000);
			GameMath.drawGauge(g, xxx, bottom - hhh * dist / dist_max,
					GameMath.toScreenY(gauge.body.boxWidth()), hhh * dist / dist_max + 1,
					GameMath.gaugeImage, hhh + 1, 0x02);

			g.setColor(0x00FA00);

			Animation animation = player.body.animation;
			int mn = animation.frameData[0][8];

			g.drawLine(GameMath.toScreenX(player.body.x + player.body.boxX() + hitOffsets[mn << 1] - 15) + offsetX,
					GameMath.toScreenY(player.body.y + player.body.boxY() + hitOffsets[(mn << 1) + 1]) + offsetY,
					GameMath.toScreenX(body.x + body.boxX()) + offsetX, GameMath.toScreenY(body.y + body.boxY()) + offsetY);
			g.drawLine(GameMath.toScreenX(player.body.x + player.body.boxX() + hitOffsets[mn << 1]) + offsetX,
					GameMath.toScreenY(player.body.y + player.body.boxY() + hitOffsets[(mn << 1) + 1]) + offsetY,
					GameMath.toScreenX(body.x + body.boxX() + body.boxWidth()) + offsetX, GameMath.toScreenY(body.y + body.boxY() + body.boxHeight()) + offsetY);
		}
		// Debug overlay: the collision box outline and a 2 px mark at the draw origin.
		if(GameMath.debugDraw) {
			// collision box and origin
			int cx = GameMath.toScreenX(body.boxX() + body.x) + offsetX;
			int cy = GameMath.toScreenY(body.boxY() + body.y) + offsetY;
			int cw = GameMath.toScreenX(body.boxWidth());
			int ch = GameMath.toScreenY(body.boxHeight());
			g.setColor(0xff0000);
			g.drawRect(cx, cy, cw, ch);
			g.setColor(0x00FF00);
			g.fillRect(rx - 1, ry - 1, 2, 2);
		}
	}

	/**
	 * Reports whether Body.isOutside finds the body outside the camera rectangle of full view
	 * size; callers use it to remove actors that have left the screen.
	 */
	public final boolean hitTest() {
		return body.isOutside(game.cameraX, game.cameraY, game.viewWidth, game.viewHeight);
	}

	/**
	 * True when any bit of checkBits is set in flags.
	 */
	private static boolean hasFlag(int flags, int checkBits) {
		if((flags & checkBits) != 0)
			return true;
		return false;
	}

	/**
	 * Same any-bit test, used here for released-key masks.
	 */
	private static boolean hasMask(int target, int checkBits) {
		if((target & checkBits) != 0)
			return true;
		return false;
	}

	/**
	 * Called by other actors on the actor they are linked to. Each listed type reacts by starting
	 * an animation or changing its phase; other types ignore the call.
	 */
	public final void trigger() {
		if(actorType == 6) {
			setAnim(1, false);
		} else if(actorType == 13) {
			facing = 1;
			setAnim(1, false);
		} else if(actorType == 17) {
			if(params[1] == 0)
				setAnim(1, false);
			else if(params[1] == 1)
				setAnim(3, false);
		} else if(actorType == 14) {
			setAnim(1, false);
		} else if(actorType == 8) {
			// Type 8 follows game.controller. With controller params[0] of 1 it plays 9 and passes
			// the trigger on to its own linked actor; otherwise it plays 3, which update later
			// reports back to the controller.
			Actor controller = game.controller;
			if(controller.actorType == 13) {
				if(controller.params[0] == 1) {
					setAnim(9, false);
					Actor linked = game.findActor(params[0]);
					if(linked != null) {
						linked.trigger();
					}
					return;
				}
				setAnim(3, false);
			}
		} else if(actorType == 68) {
			Actor controller = game.controller;
			if(controller.actorType == 13) {
				if(controller.params[0] == 0) {
					setAnim(3, false);
					Actor linked = game.findActor(params[0]);
					if(linked != null) {
						linked.trigger();
					}
					return;
				}
				setAnim(2, false);
			}
		} else if(actorType == 28) {
			setAnim(3, false);
		} else if(actorType == 34) {
			// Releases the hidden launcher: visible, falling under gravity and colliding.
			body.setVisible(true);
			accelY = GameMath.scaleY(0x4B000);
			collisionMode = 7;
		} else if(actorType == 3) {
			setAnim(2, false);
		} else if(actorType == 23) {
			// params[1] of 1 starts the phase-4 descent; otherwise phase 1 starts.
			if(params[1] == 1) {
				params[0] = 4;
			} else {
				params[0] = 1;
			}
		} else if(actorType == 26) {
			game.setHint(2);
		} else if(actorType == 61) {
			params[0] = 1;
		} else if(actorType == 60) {
			params[0] = 0;
		} else if(actorType == 36) {
			setAnim(23, false);
		} else if(actorType == 56) {
			// Starts the question: phase 4, the player locked, hint 7, and held keys cleared.
			params[0] = 4;
			game.player.params[8] = 2;
			game.setHint(7);
			KeyState.keysDown = 0;
		} else if(actorType == 38) {
			params[0] = 0;
		}
	}

	/**
	 * Returns an actor to its resting state after it has done its job; types not listed ignore the
	 * call.
	 */
	public final void settle() {
		if(actorType == 34) {
			body.setVisible(false);
			setPositionAligned(params[2], params[3], 0);
		} else if(actorType == 60) {
			params[0] = 3;
			setActive(true);
		} else if(actorType == 36) {
			setAnim(35, false);
		}
	}

	/**
	 * Parks the actor hidden 100 px left of and above the map origin, with its motion stopped.
	 */
	private void hide() {
		body.setVisible(false);
		setPosition(-1024 * 100, -1024 * 100);
		speedX = 0;
		speedY = 0;
		accelY = 0;
	}

	/**
	 * Removes the actor from the game. When it has a slot, it records 2 in game.actorStates for
	 * true and 0 for false.
	 */
	public final void setActive(boolean flag) {
		game.removeActor(this);
		if(slot >= 0) {
			if(flag) {
				game.actorStates[slot] = 2;
			} else {
				game.actorStates[slot] = 0;
			}
		}
	}

	/**
	 * Records the motion fields and params in the savedState layout; speedY and the accelerations
	 * are not stored.
	 */
	public final void saveState() {
		if(actorType == -1)
			return;
		int index = 0;
		savedState[index++] = facing;
		savedState[index++] = onGround ? 1 : 0;
		savedState[index++] = blocked ? 1 : 0;
		savedState[index++] = posX;
		savedState[index++] = posY;
		savedState[index++] = prevX;
		savedState[index++] = prevY;
		savedState[index++] = collisionMode;
		savedState[index++] = body.animation.current;
		savedState[index++] = body.looping ? 1 : 0;
		savedState[index++] = body.isVisible() ? 1 : 0;
		savedState[index++] = speedX;
		if(paramCounts[actorType] > 0) {
			System.arraycopy(params, 0, savedState, index, paramCounts[actorType]);
		}
	}

	/**
	 * Restores what saveState recorded, with vertical speed and both accelerations zeroed,
	 * restarts the saved animation and moves the body to the saved position. Player types also
	 * refill health, stop, and switch to idle.
	 */
	public final void restoreState() {
		if(actorType == -1)
			return;
		facing = savedState[0];
		onGround = savedState[1] != 0;
		blocked = savedState[2] != 0;
		posX = savedState[3];
		posY = savedState[4];
		prevX = savedState[5];
		prevY = savedState[6];
		collisionMode = savedState[7];
		speedX = savedState[11];
		speedY = 0;
		accelX = 0;
		accelY = 0;
		playAnim(savedState[8], savedState[9] != 0);
		body.setVisible(savedState[10] != 0);
		setPosition(posX, posY);
		if(paramCounts[actorType] > 0) {
			System.arraycopy(savedState, 12, params, 0, paramCounts[actorType]);
		}
		if(actorType == 0) {
			params[6] = params[7];
			speedX = 0;
			setAnim(0, true);
		} else if(actorType == 30) {
			params[6] = params[7];
			speedX = 0;
			setAnim(1, true);
		}
	}

	/**
	 * Cancels a type 0 player's charge and combo, hides and removes the attack effect, and frees
	 * the control state. Other player types are left unchanged.
	 */
	public static void resetPlayerAttack() {
		if(game.player.actorType == 0) {
			game.player.params[0] = -1;
			game.player.params[3] = -1;
			game.attackEffect.body.setVisible(false);
			game.attackEffect.setActive(false);
			game.player.params[8] = 0;
		}
	}

}
