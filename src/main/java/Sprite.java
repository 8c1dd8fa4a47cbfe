/*
 * Simulates and draws one game object. Each update advances a fixed-point position from velocity
 * and acceleration, resolves it against the tile map and against other sprites, then runs per-type
 * behaviour chosen by the type field. All instances share the static game screen, which supplies
 * the map, the player and ball sprites, the input state and the sprite lists. The player's
 * behaviour drives the ball sprite, adding it to and removing it from the game as an action
 * sequence runs. saveState and restoreState snapshot the physical state plus the per-type vars
 * array so the sprite can later be reset to it.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Slope value (1 or -1) of the tile stood on at the last floor check, 0 on flat ground; update
	 * uses it to lift the sprite before the next move.
	 */
	private int slope;
	private boolean collided;
	/**
	 * Shared game screen. It must be assigned before a type 0 sprite is built, because that
	 * constructor writes game.hud, and before update runs.
	 */
	public static GameScreen2 game;
	public int type;
	public TileSet sprite;
	public int facing;
	public int depth;
	/**
	 * Horizontal velocity in fixed-point units per 1000 units of elapsed time; 81920 covers 80
	 * pixels over that span.
	 */
	public int velX;
	/**
	 * Cleared at the start of each collision pass and set only by a landing on a sprite, a slope
	 * or a floor tile, so it reflects this update's contact.
	 */
	private boolean grounded;
	public int posX;
	public int posY;
	/**
	 * Position before this update's move; landing tests compare against it and carrier sprites use
	 * the difference to drag riders.
	 */
	private int prevX;
	private int prevY;
	public int velY;
	/**
	 * Copied into accelY on every update when nonzero, so vertical acceleration returns after
	 * restoreState or other code zeroes accelY.
	 */
	private int gravity;
	private int accelX;
	private int accelY;
	/**
	 * Horizontal speed that accelX drives velX toward; update points accelX at it and clamps velX
	 * once it is reached.
	 */
	private int targetVelX;
	/**
	 * Vertical counterpart of targetVelX: velY accelerates toward it and is clamped there, so with
	 * gravity it is the top falling speed.
	 */
	private int maxVelY;
	/**
	 * Index into game.spriteStates recording this sprite's fate, or -1 when it has none.
	 */
	public int slot;
	/**
	 * Bit 1 enables wall checks, bit 2 platform landing (which also enables floor checks), bit 4
	 * floor checks; 0 skips collision entirely.
	 */
	public int collisionFlags;
	/**
	 * Player action for each step of the ball sequence, indexed by vars[3]; actionSeqB holds the
	 * ball's action for the same step.
	 */
	private static int[] actionSeqA = new int[] { 4, -1, -1 };
	private static int[] actionSeqB = new int[] { 1, -1, -1 };
	/**
	 * Per-type scratch values sized by extraCounts[type]; null for types whose count is 0, so
	 * those types must not touch it.
	 */
	public int[] vars;
	/**
	 * Number of vars each sprite type needs, indexed by type (0 to 69); it also sizes the tail of
	 * savedState.
	 */
	private int[] extraCounts;
	/**
	 * Twelve fixed slots written by saveState, followed by a copy of vars.
	 */
	private int[] savedState;
	/**
	 * 1 when built with hasRole; the player can stand on another sprite with roleMode 2 even when
	 * its own platform bit is clear.
	 */
	public int roleMode;

	/**
	 * Builds its own TileSet from tiles, places the sprite by anchor, then sets it up per type.
	 * Type -1 takes its starting action from params[0] (0 when params is missing or empty) and
	 * gets no vars or savedState; any other type must be a valid index into extraCounts.
	 */
	public Sprite(TileSet tiles, int spriteType, boolean hasRole, byte[] params, int x, int y, int anchor) {
		this.collided = false;
		this.slope = 0;
		this.slot = -1;
		this.grounded = true;
		this.gravity = 0;
		this.maxVelY = 262144;
		this.extraCounts = new int[] { 21, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 1, 0, 1, 4, 0, 1, 0, 0, 21, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 };
		if (tiles != null) {
			this.sprite = new TileSet(tiles);
		}

		this.type = spriteType;
		if (hasRole) {
			this.roleMode = 1;
		}

		this.setAlignedPosition(x, y, anchor);
		this.facing = 1;
		byte initialAction;
		if (spriteType == -1) {
			if (params != null && params.length >= 1) {
				initialAction = params[0];
			} else {
				initialAction = 0;
			}

			this.changeAction(initialAction, true);
			this.depth = -1;
			// Type -1 uses depth -1, or depth 1 when the source renderer's sprite id is -1.
			if (tiles.renderer.spriteId == -1) {
				this.depth = 1;
			}

		} else {
			if (this.extraCounts[spriteType] > 0) {
				this.vars = new int[this.extraCounts[spriteType]];
			}

			this.savedState = new int[12 + this.extraCounts[spriteType]];
			if (spriteType == 0) {
				// The player also recreates the game's HUD from a loaded resource.
				game.hud = new GameScreen(GameScreen.loadResource(33554708));
				this.gravity = 393216;
				this.maxVelY = 262144;
				this.collisionFlags = 7;
				this.depth = 2;
				// Player vars: [6] hits left, refilled from [7]; [9] hurt timer reloaded from
				// [10]; [11] hurt state (0 normal); [0] hold timer and [3] sequence step (-1
				// idle); [12] and [13] target column and row (-1 off); [20] countdown.
				this.vars[7] = 4;
				this.vars[6] = this.vars[7];
				this.vars[9] = -1;
				this.vars[10] = 30;
				this.vars[11] = 0;
				// playAction starts action 0 and steps it at once, unlike changeAction.
				this.playAction(0, false);
				this.vars[2] = actionSeqA.length;
				this.vars[3] = -1;
				this.vars[0] = -1;
				this.vars[4] = 500;
				this.vars[12] = -1;
				this.vars[13] = -1;
				this.vars[15] = 1;
				this.vars[18] = -100;
				this.vars[19] = 0;
				this.vars[20] = -1;
			} else if (spriteType == 9) {
				this.changeAction(0, true);
			} else {
				byte initialFacing;
				if (spriteType == 20) {
					// Facing becomes 1 when params[0] is 0, otherwise 0.
					if (params[0] == 0) {
						initialFacing = 1;
					} else {
						initialFacing = 0;
					}

					this.facing = initialFacing;
				} else if (spriteType == 35) {
					// vars[0] is 0 while waiting and 1 while it is carrying the player.
					this.vars[0] = 0;
					this.depth = -10;
				} else if (spriteType == 33) {
					// Its action number comes from params[0] and is kept in vars[0].
					this.vars[0] = params[0];
					this.changeAction(this.vars[0], true);
				} else if (spriteType == 39) {
					this.changeAction(0, false);
				} else if (spriteType == 47) {
					this.gravity = 393216;
					this.maxVelY = 262144;
					this.collisionFlags = 7;
					this.vars[0] = 4;
					this.facing = params[1];
					this.vars[3] = -1;
					this.vars[4] = 10;
					this.vars[1] = 29;
					this.vars[2] = 30;
					this.changeAction(0, true);
				} else if (spriteType == 59) {
					this.changeAction(0, false);
					// Records its starting x in vars[0]; patrol turns back once it has walked
					// three tiles from it.
					this.vars[0] = this.posX;
					this.depth = 3;
				} else if (spriteType == 67) {
					// Only params[0] values 0, 1 and 2 set vars[0] and an action; other values
					// leave vars[0] at 0 and no action started.
					if (params[0] == 0) {
						this.vars[0] = 0;
						this.changeAction(-1, true);
					} else if (params[0] == 1) {
						this.vars[0] = 1;
						this.changeAction(-1, true);
					} else if (params[0] == 2) {
						this.vars[0] = 2;
						this.changeAction(-1, true);
					}
				}

			}
		}
	}

	// Positions are fixed-point with 10 fractional bits.
	private void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		// Keeps the TileSet's pixel position in step; posX 20480 gives pixel x 20.
		if (this.sprite != null) {
			this.sprite.setPosition(this.posX >> 10, this.posY >> 10);
		}

	}

	/**
	 * Anchor bits pick which point of the frame (x, y) names: bits 1 and 2 subtract the frame
	 * offset, bits 8 and 32 also subtract half the width or height, bits 4 and 16 add it. Example:
	 * centerX 0, width 16, anchor 8, x 100 gives pixel 92. The result is stored shifted into
	 * fixed point.
	 */
	public final void setAlignedPosition(int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= this.sprite.centerX;
		} else if ((anchor & 8) != 0) {
			x -= this.sprite.centerX + (this.sprite.width() >> 1);
		} else if ((anchor & 4) != 0) {
			x -= this.sprite.centerX - (this.sprite.width() >> 1);
		}

		if ((anchor & 2) != 0) {
			y -= this.sprite.centerY;
		} else if ((anchor & 32) != 0) {
			y -= this.sprite.centerY + (this.sprite.height() >> 1);
		} else if ((anchor & 16) != 0) {
			y -= this.sprite.centerY - (this.sprite.height() >> 1);
		}

		if (this.sprite != null) {
			this.sprite.setPosition(x, y);
		}

		this.posX = x << 10;
		this.posY = y << 10;
	}

	/**
	 * Answers from the renderer's tileData through GameScreen.isSequenceDone; behaviours use it
	 * to gate animation-driven transitions.
	 */
	public final boolean isActionDone() {
		return GameScreen.isSequenceDone(this.sprite.renderer.sequence);
	}

	/**
	 * Compares the renderer's current frame with state; callers pass action numbers.
	 */
	public final boolean isInState(int state) {
		return this.sprite.renderer.frame == state;
	}

	/**
	 * Flip is 2 when facing 0. The action is restarted and stepped at once, so its first frame is
	 * current this update; changeAction passes false instead and does not step.
	 */
	public final void playAction(int action, boolean loop) {
		byte flip;
		if (this.facing == 0) {
			flip = 2;
		} else {
			flip = 0;
		}

		this.sprite.setAnimation(action, flip, loop, true);
		this.sprite.step();
	}

	public final void changeAction(int action, boolean loop) {
		byte flip;
		if (this.facing == 0) {
			flip = 2;
		} else {
			flip = 0;
		}

		this.sprite.setAnimation(action, flip, loop, false);
	}

	public final void tick(int elapsed) {
		// Flip flags are refreshed every update so a facing change made during the last update
		// shows; the ball copies the player's facing.
		this.sprite.renderer.flags = this.facing == 0 ? 2 : 0;
		if (this == game.player) {
			game.ball.facing = this.facing;
		}

		// Animation advances before physics, so isInState and isActionDone see this update's frame.
		this.sprite.updateFrame(elapsed, this.type != -1);
		// In this mode no physics or behaviour runs; only the player moves, 10 pixels (10240) per
		// update, in one direction with left taking priority over right, up and down.
		if (GameScreen2.freeMove) {
			// free movement with the direction keys
			if (this.type == 0) {
				if (GameScreen.isKeyPressed(64)) {
					this.posX -= 10240;
				} else if (GameScreen.isKeyPressed(32)) {
					this.posX += 10240;
				} else if (GameScreen.isKeyPressed(256)) {
					this.posY -= 10240;
				} else if (GameScreen.isKeyPressed(128)) {
					this.posY += 10240;
				}

				this.setPosition(this.posX, this.posY);
			}

			return;
		}

		// Type 4 removes the ball from the game once isActionDone reports true.
		if (this.type == 4) {
			if (this.isActionDone()) {
				game.ball.sprite.setVisible(false);
				game.removeSprite(game.ball);
			}

			return;
		}

		// Touching the player triggers the exit and removes this sprite with spriteStates value 2.
		if (this.type == 21) {
			if (this.sprite.collidesWith(game.player.sprite)) {
				game.triggerExit();
				this.setActive(true);
			}

			return;
		}

		if (this.gravity != 0) {
			this.accelY = this.gravity;
		}

		// Points accelX toward targetVelX. Example: velX 81920, target 0, accelX 614400 flips to
		// -614400, and the clamp after the move stops velX at exactly 0.
		if (this.velX > this.targetVelX) {
			if (this.accelX > 0) {
				this.accelX = -this.accelX;
			}
		} else if (this.velX < this.targetVelX && this.accelX < 0) {
			this.accelX = -this.accelX;
		}

		if (this.velY > this.maxVelY) {
			if (this.accelY > 0) {
				this.accelY = -this.accelY;
			}
		} else if (this.velY < this.maxVelY && this.accelY < 0) {
			this.accelY = -this.accelY;
		}

		int dx;
		// While still accelerating, the move uses the mean of the start and end velocity. Example:
		// velX 0, accelX 614400, elapsed 50 gives (0 + 15360) * 50 / 1000 = 768, under one pixel;
		// velX 81920 without acceleration gives 4096, four pixels.
		if (this.accelX != 0 && this.velX != this.targetVelX) {
			dx = (this.velX + this.accelX * elapsed / 2000) * elapsed / 1000;
		} else {
			dx = this.velX * elapsed / 1000;
		}

		int slopeStep;
		// When dx runs against the slope sign, the sprite is raised by that amount plus one pixel
		// before moving. Example: slope 1, dx -2048 lowers posY by 3072, three pixels up.
		if (this.slope != 0 && (slopeStep = dx / this.slope) < 0) {
			this.posY += slopeStep - 1024;
		}

		// prevY is stored after that lift, so the crossing tests measure from the lifted spot.
		this.prevY = this.posY;
		this.prevX = this.posX;
		this.posX += dx;
		if (this.accelY != 0 && this.velY != this.maxVelY) {
			this.posY += (this.velY + this.accelY * elapsed / 2000) * elapsed / 1000;
		} else {
			this.posY += this.velY * elapsed / 1000;
		}

		this.grounded = false;
		this.collided = false;
		if (this.collisionFlags != 0) {
			boolean checkSides = (this.collisionFlags & 1) != 0;
			boolean checkPlatforms = (this.collisionFlags & 2) != 0;
			boolean checkFloor = (this.collisionFlags & 4) != 0 || checkPlatforms;
			// Syncs the TileSet to the tentative position before the box and overlap reads below.
			this.setPosition(this.posX, this.posY);
			// Only the player lands on sprites. The scan runs from the end of visibleSprites and
			// stops at the first match. A match overlaps the player, passes the platform or
			// roleMode test, and has a previous top no higher than the player's previous feet. The
			// player is snapped onto its top, stops falling and moves by the carrier's horizontal
			// delta.
			if (checkFloor && this == game.player) {
				// land on top of other sprites
				int feetY = this.prevY + ((this.sprite.boxY() + this.sprite.boxHeight()) << 10);
				this.vars[5] = 0;
				int index = game.visibleSprites.size() - 1;
				while (index >= 0) {
					Sprite other = (Sprite) game.visibleSprites.elementAt(index);
					if (!checkPlatforms && other.roleMode != 2 || other == this
							|| feetY > other.prevY + (other.sprite.boxY() << 10)
							|| !this.sprite.collidesWith(other.sprite)) {
						index--;
						continue;
					}

					this.posY = other.posY + ((other.sprite.boxY() - (this.sprite.boxY() + this.sprite.boxHeight())) << 10);
					this.velY = 0;
					this.posX += other.posX - other.prevX;
					this.grounded = true;
					this.collided = true;
					break;
				}
			}

			int pixelX = this.posX >> 10;
			int boxBottom = this.sprite.boxY() + this.sprite.boxHeight();
			// The -1 makes a bottom resting exactly on a row's top edge count in the row above.
			// Example: tileHeight 16, boxBottom 14, snapped onto row 3 gives posY 34<<10, bottom
			// 47, row 2. A resting sprite is therefore not seen as crossing into row 3 again.
			int prevBottom = (this.prevY - 1 >> 10) + boxBottom;
			int prevBottomRow = prevBottom / game.tileHeight;
			int bottom = (this.posY - 1 >> 10) + boxBottom;
			int bottomRow = bottom / game.tileHeight;
			int prevTopRow = ((this.prevY >> 10) + this.sprite.boxY()) / game.tileHeight;
			int topRow = ((this.posY >> 10) + this.sprite.boxY()) / game.tileHeight;
			int boxX = this.sprite.boxX();
			int boxWidth = this.sprite.boxWidth();
			int left = pixelX + boxX;
			int right = left + boxWidth;
			int leftCol = left / game.tileWidth;
			// Division rounds toward zero, so left -5 with 16-pixel tiles gives column 0; the
			// decrement maps it to -1.
			if (left < 0) {
				leftCol--;
			}

			int rightCol = right / game.tileWidth;
			// Only the rows the box spanned before this move are tested for walls.
			if (checkSides) {
				if (this.posX > this.prevX) {
					for (int row = prevTopRow; row <= prevBottomRow; row++) {
						// Stops at the first row where isSolidAt(tile, 0) is false; the right edge
						// is pulled back to the last pixel before that column and both horizontal
						// speeds are zeroed. Example: tileWidth 16, rightCol 5, boxX 2, boxWidth
						// 12 gives right 79, posX (66<<10)-1, pixel 65.
						if (!game.isSolidAt(game.tileAt(rightCol, row), 0)) {
							right = rightCol * game.tileWidth - 1;
							rightCol--;
							this.posX = ((right - boxWidth - boxX + 1) << 10) - 1;
							this.velX = 0;
							this.targetVelX = 0;
							break;
						}
					}
				} else if (this.posX < this.prevX) {
					for (int row = prevTopRow; row <= prevBottomRow; row++) {
						// Mirror case: the left edge is placed on the first pixel of the column
						// after leftCol.
						if (!game.isSolidAt(game.tileAt(leftCol, row), 0)) {
							left = (leftCol + 1) * game.tileWidth;
							leftCol++;
							this.posX = (left - boxX) << 10;
							this.velX = 0;
							this.targetVelX = 0;
							break;
						}
					}
				}
			}

			// Floor and ceiling checks run only while bottom is under game.mapWidthPx.
			if (checkFloor && bottom < game.mapWidthPx) {
				int slopeValue = 0;
				int slopeCol = 0;
				int slopeRow = 0;
				int slopeEdge = 0;
				int slopeScale = 1;
				int tileBottomLeft = game.tileAt(leftCol, bottomRow);
				int tileBottomRight = game.tileAt(rightCol, bottomRow);
				int tilePrevLeft = game.tileAt(leftCol, prevBottomRow);
				int tilePrevRight = game.tileAt(rightCol, prevBottomRow);
				// Slope tiles are those where cellAt(tile, 2) is 1 under the left edge or -1 under
				// the right, with the previous row checked before the current one. The reference
				// column is leftCol+1 for 1 and rightCol for -1, and the reference row is one past
				// the tile's row.
				if (game.cellAt(tilePrevLeft, 2) == 1) {
					slopeCol = leftCol + 1;
					slopeRow = prevBottomRow + 1;
					slopeValue = game.cellAt(tilePrevLeft, 2);
					slopeScale = game.cellAt(tilePrevLeft, 3);
					slopeEdge = left;
				} else if (game.cellAt(tileBottomLeft, 2) == 1) {
					slopeCol = leftCol + 1;
					slopeRow = bottomRow + 1;
					slopeValue = game.cellAt(tileBottomLeft, 2);
					slopeScale = game.cellAt(tileBottomLeft, 3);
					slopeEdge = left;
				} else if (game.cellAt(tilePrevRight, 2) == -1) {
					slopeCol = rightCol;
					slopeRow = prevBottomRow + 1;
					slopeValue = game.cellAt(tilePrevRight, 2);
					slopeScale = game.cellAt(tilePrevRight, 3);
					slopeEdge = right;
				} else if (game.cellAt(tileBottomRight, 2) == -1) {
					slopeCol = rightCol;
					slopeRow = bottomRow + 1;
					slopeValue = game.cellAt(tileBottomRight, 2);
					slopeScale = game.cellAt(tileBottomRight, 3);
					slopeEdge = right;
				}

				// Example: 16-pixel tiles, slopeValue 1, scale 1, leftCol 2, row 4 give colPx 48
				// and baseY 80-48 = 32. With left 40, surfaceY is 72, halfway down the tile; a
				// bottom at or below 72 is snapped onto it and slope is set.
				if (slopeValue != 0) {
					this.slope = 0;
					int colPx = slopeCol * game.tileWidth;
					int baseY = slopeRow * game.tileHeight - colPx / (slopeValue * slopeScale);
					int surfaceY = slopeEdge / (slopeValue * slopeScale) + baseY;
					if (bottom >= surfaceY) {
						this.posY = (surfaceY - boxBottom) << 10;
						this.grounded = true;
						this.velY = 0;
						this.slope = slopeValue;
					}
				} else {
					// Off slopes, only a downward row crossing lands. With bit 2 a corner tile
					// lands the sprite when isSolidAt(tile, 1) is true, otherwise when
					// isSolidAt(tile, 0) is false; the bottom is aligned to the row's top.
					if (prevBottomRow < bottomRow) {
						if (checkPlatforms) {
							if (game.isSolidAt(tileBottomLeft, 1)) {
								this.posY = (bottomRow * game.tileHeight - boxBottom) << 10;
								this.velY = 0;
								this.grounded = true;
							} else if (game.isSolidAt(tileBottomRight, 1)) {
								this.posY = (bottomRow * game.tileHeight - boxBottom) << 10;
								this.velY = 0;
								this.grounded = true;
							}
						} else if (!game.isSolidAt(tileBottomLeft, 0)) {
							this.posY = (bottomRow * game.tileHeight - boxBottom) << 10;
							this.velY = 0;
							this.grounded = true;
						} else if (!game.isSolidAt(tileBottomRight, 0)) {
							this.posY = (bottomRow * game.tileHeight - boxBottom) << 10;
							this.velY = 0;
							this.grounded = true;
						}
					} else if (prevTopRow > topRow) {
						if (!game.isSolidAt(game.tileAt(leftCol, topRow), 0)) {
							this.posY = ((topRow + 1) * game.tileHeight - this.sprite.boxY()) << 10;
							this.velY = 0;
						} else if (!game.isSolidAt(game.tileAt(rightCol, topRow), 0)) {
							this.posY = ((topRow + 1) * game.tileHeight - this.sprite.boxY()) << 10;
							this.velY = 0;
						}
					}

					this.slope = 0;
				}
			}
		}

		this.setPosition(this.posX, this.posY);
		// Velocity is updated after the move. Example: gravity 393216 and elapsed 50 add 19660 per
		// update, so a jump at -215040 reaches the 262144 cap in about 25 such updates.
		if (this.accelY != 0) {
			this.velY += this.accelY * elapsed / 1000;
			if (this.accelY > 0 && this.velY >= this.maxVelY || this.accelY < 0 && this.velY <= this.maxVelY) {
				this.velY = this.maxVelY;
			}
		}

		if (this.accelX != 0) {
			this.velX += this.accelX * elapsed / 1000;
			if (this.accelX > 0 && this.velX >= this.targetVelX || this.accelX < 0 && this.velX <= this.targetVelX) {
				this.velX = this.targetVelX;
			}
		}

		if (this.type == 0) {
			this.vars[18] = -100;
			// Dropping more than scrollRange pixels below minScrollY calls setState(2) and takes
			// the ball out of the game.
			if (this.posY >> 10 > game.minScrollY + game.scrollRange) {
				game.setState(2);
				game.ball.sprite.setVisible(false);
				game.ball.setActive(false);
				return;
			}

			// Once vars[6] reaches 0, the player loses collision and sinks at 40960 while
			// setState(2) is called.
			if (this.vars[6] <= 0) {
				this.collisionFlags = 0;
				this.velY = 40960;
				this.velX = 0;
				this.accelX = 0;
				game.setState(2);
				game.ball.sprite.setVisible(false);
				game.ball.setActive(false);
				return;
			}

			// In action -1 the player cannot move; once isActionDone and the vars[20] countdown
			// reaches 0, setState(3) is called. The countdown is 40 when set by type 20.
			if (this.isInState(-1)) {
				this.velX = 0;
				this.accelX = 0;
				if (this.isActionDone() && --this.vars[20] == 0) {
					game.setState(3);
				}

				return;
			}

			// When isSolidAt(tile, 4) holds for the tile under the box's lower-right corner,
			// vars[6] is zeroed, which the next update turns into the fall.
			int row = ((this.posY >> 10) + this.sprite.boxY() + this.sprite.boxHeight()) / game.tileHeight;
			int col = ((this.posX >> 10) + this.sprite.boxX() + this.sprite.boxWidth()) / game.tileWidth;
			if (game.isSolidAt(game.tileAt(col, row), 4)) {
				this.changeAction(-1, false);
				this.vars[6] = 0;
				this.velY = 40960;
				return;
			}

			// While vars[11] is 1, vars[9] counts down each update and the hurt state ends below
			// 0. Example: vars[10] 30 lasts 31 updates. The value -1 is left alone.
			if (this.vars[11] != 0 && this.vars[11] != -1 && --this.vars[9] < 0) {
				this.vars[11] = 0;
			}

			if (this.isInState(1) && this.isActionDone()) {
				this.changeAction(5, false);
			}

			// A nonzero vars[5] holds the player in action -1 facing 1 and skips input; the
			// sprite-landing pass resets it each update.
			if (this.vars[5] != 0) {
				this.facing = 1;
				this.changeAction(-1, true);
				return;
			}

			if (this.isInState(-1)) {
				this.changeAction(-1, false);
			} else if (this.isInState(-1) && !this.grounded) {
				if (this.isActionDone()) {
					this.changeAction(5, false);
				}

				return;
			}

			// vars[8] is the player's mode: 0 free, 2 held by a type 33 or 35 sprite (input
			// skipped), 3 running the ball sequence, 1 and 4 handled below.
			if (this.vars[8] != 2) {
				int keys = 0;
				// Key source in priority order: scripted vars[14]; walking toward column vars[12];
				// pressing 256 toward row vars[13] while falling; then live input while
				// game.running. Held keys pass only bits 0x10, 0x100, 0x20000 and 0x80000, plus
				// all of keysLatched.
				if (this.vars[14] != 0) {
					keys = this.vars[14];
				} else if (this.vars[12] >= 0) {
					// walk towards a target column
					int colDelta = this.vars[12] - this.sprite.getScreenX() / game.tileWidth;
					if (colDelta > 0) {
						keys = 32;
					} else if (colDelta < 0) {
						keys = 64;
					} else {
						this.vars[12] = -1;
					}
				} else if (this.vars[13] >= 0) {
					int rowDelta = this.vars[13] - this.sprite.getScreenY() / game.tileHeight;
					if (rowDelta < 0 && this.velY > 0) {
						keys = 256;
					} else if (rowDelta >= 0) {
						this.vars[13] = -1;
					}
				} else if (game.running) {
					keys = GameScreen.keysLatched | GameScreen.keysDown & 0x10 | GameScreen.keysDown & 0x100
							| GameScreen.keysDown & 0x80000 | GameScreen.keysDown & 0x20000;
				}

				if (this.isInState(-1)) {
					keys &= ~0x60;
				}

				// Horizontal drive resets every update; on the ground with no direction pressed,
				// velocity drops to 0 at once.
				this.accelX = 0;
				this.targetVelX = 0;
				if (hasBits(keys, 64)) {
					if (this.vars[8] == 0) {
						// Accelerates toward 80 pixels per 1000 time units leftward; on the ground
						// any rightward speed is dropped first so turning is immediate.
						this.accelX = -614400;
						this.targetVelX = -81920;
						if (this.grounded && this.velX > 0) {
							this.velX = 0;
						}

						this.facing = 0;
					}
				} else if (hasBits(keys, 32)) {
					if (this.vars[8] == 0) {
						this.accelX = 614400;
						this.targetVelX = 81920;
						if (this.grounded && this.velX < 0) {
							this.velX = 0;
						}

						this.facing = 1;
					}
				} else if (this.grounded) {
					this.velX = 0;
					this.accelX = 0;
					this.targetVelX = 0;
				}

				// The platform bit is restored every update; the down key below clears it after
				// this point, so falling through a platform lasts one physics step.
				this.collisionFlags |= 2;
				// 655616 is 0x100|0x20000|0x80000. On the ground it jumps at -215040 with action
				// 1; in the air 0x80000 steers left and 0x20000 right.
				if (hasBits(keys, 655616)) {
					if (this.vars[8] == 0) {
						if (this.grounded) {
							this.grounded = false;
							this.velY = -215040;
							this.changeAction(1, false);
						} else if (hasBits(keys, 524288)) {
							this.accelX = -614400;
							this.targetVelX = -81920;
							this.facing = 0;
						} else if (hasBits(keys, 131072)) {
							this.accelX = 614400;
							this.targetVelX = 81920;
							this.facing = 1;
						}
					}
				} else if (hasBits(keys, 32784) && this.velX == 0) {
					if (this.vars[8] == 0 && this.grounded
							&& (hasBits(GameScreen.keysDown, 32784) || this.vars[0] != -1)) {
						this.vars[0] += elapsed;
					}
				} else if (hasAnyBits(GameScreen.releasedKeys, 32784)) {
					if (this.grounded) {
						if (this.vars[8] == 0 && this.vars[0] != -1) {
							this.vars[0] = -1;
							this.vars[8] = 3;
							this.vars[3]++;
							this.changeAction(actionSeqA[this.vars[3]], false);
							game.ball.setAlignedPosition(this.sprite.x, this.sprite.y, 0);
							game.ball.playAction(actionSeqB[this.vars[3]], false);
							game.ball.sprite.setVisible(true);
							game.addSprite(game.ball);
						} else if (this.vars[8] == 4) {
							this.vars[0] = -1;
							this.vars[8] = 3;
							this.changeAction(-1, false);
							game.ball.setAlignedPosition(this.sprite.x, this.sprite.y, 0);
							game.ball.playAction(-1, false);
							game.ball.sprite.setVisible(true);
							game.addSprite(game.ball);
						}
					}
				} else if (game.paused && hasBits(keys, 128)) {
					GameScreen.clearKeys();
					if (this.vars[8] == 0 && this.grounded) {
						this.collisionFlags &= ~2;
						this.grounded = false;
						this.changeAction(5, false);
					}
				}

				// Mode 3 finishes once isActionDone and the current action equals
				// actionSeqA[vars[3]]: mode 0, step -1, and the ball removed. Otherwise that step
				// is replayed with the ball re-added.
				if (this.vars[8] != 0) {
					if (this.vars[8] == 1) {
						this.changeAction(-1, false);
						return;
					}

					if (this.vars[8] == 4) {
						if (this.isActionDone() && this.isInState(-1)) {
							this.changeAction(-1, true);
							return;
						}
					} else if (this.vars[8] == 3 && this.isActionDone()) {
						if (this.isInState(-1)) {
							this.vars[0] = -1;
							this.vars[3] = -1;
							this.vars[8] = 0;
							game.ball.sprite.setVisible(false);
							game.ball.setActive(false);
							return;
						}

						if (this.isInState(-1)) {
							this.changeAction(-1, false);
							return;
						}

						if (this.isInState(actionSeqA[this.vars[3]])) {
							this.vars[3] = -1;
							this.vars[8] = 0;
							game.ball.sprite.setVisible(false);
							game.ball.setActive(false);
							return;
						}

						this.changeAction(actionSeqA[this.vars[3]], false);
						game.ball.setAlignedPosition(this.sprite.x, this.sprite.y, 0);
						game.ball.playAction(actionSeqB[this.vars[3]], false);
						game.ball.sprite.setVisible(true);
						game.addSprite(game.ball);
						return;
					}
				} else {
					// Walk (action 3) while accelerating, else idle (0); actions 1 and 5 change to
					// action 2. Action 2 not yet passing isActionDone freezes horizontal motion.
					if (this.grounded) {
						if (this.vars[18] != -100) {
							this.vars[18] = -100;
							this.playAction(-1, false);
							this.accelX = 0;
							this.accelY = 0;
							this.velX = 0;
							this.velY = 0;
							game.running = false;
							return;
						}

						if (!this.isInState(1) && !this.isInState(5) && !this.isInState(-1)) {
							if (this.isInState(-1)) {
								if (!this.isActionDone()) {
									return;
								}

								game.running = true;
							}

							if (this.isInState(2) && !this.isActionDone()) {
								this.accelX = 0;
								this.velX = 0;
								return;
							}

							if (this.accelX != 0) {
								this.changeAction(3, true);
								return;
							}

							this.changeAction(0, true);
							return;
						}

						this.playAction(2, false);
						return;
					}

					if (this.isInState(-1)) {
						this.accelX = 0;
					}
				}
			}

			return;
		}

		if (this.type == 9) {
			// Collected only while in action 0: action -1, score plus one, then removed with
			// spriteStates value 2.
			Sprite player = game.player;
			if (this.isInState(0) && this.sprite.collidesWith(player.sprite)) {
				this.changeAction(-1, false);
				++GameScreen2.score;
				this.setActive(true);
			}

			return;
		}

		if (this.type == 20) {
			// Does nothing while the player is airborne; a grounded touch outside action -1 starts
			// the player's countdown at 40 and calls setState(3).
			Sprite player = game.player;
			if (player.grounded) {
				if (this.sprite.collidesWith(player.sprite) && !player.isInState(-1)) {
					player.playAction(-1, false);
					player.vars[20] = 40;
					GameScreen.playSound(0, false);
					game.setState(3);
				}

				return;
			}
		} else if (this.type == 33) {
			// Holding 256 on touch in mode 0 enters mode 2 with action 8, stops the player and
			// aligns it to this x. vars[11] -1 blocks enemy knockback and sentry sight. 256 in
			// releasedKeys but not keysDown releases to mode 0.
			Sprite player = game.player;
			if (player.type != 0 || !player.isInState(-1)) {
				if (this.sprite.collidesWith(player.sprite) && player.grounded) {
					if (hasBits(GameScreen.keysDown, 256)) {
						if (player.vars[8] == 0) {
							player.vars[8] = 2;
							player.changeAction(8, true);
							player.vars[11] = -1;
							player.velX = 0;
							player.accelX = 0;
							player.posX = this.posX;
							return;
						}

						return;
					}

					if (hasAnyBits(GameScreen.releasedKeys, 256)) {
						player.vars[8] = 0;
						player.changeAction(0, true);
						player.vars[11] = 0;
					}
				}

				return;
			}
		} else if (this.type == 35) {
			Sprite player = game.player;
			if (this.vars[0] == 1 && !this.sprite.collidesWith(player.sprite)) {
				this.vars[0] = 0;
				player.changeAction(0, true);
				player.vars[8] = 0;
				game.setMode(-1);
				return;
			}

			if (this.vars[0] == 0 && this.sprite.collidesWith(player.sprite)) {
				player.vars[8] = 2;
				player.grounded = false;
				GameScreen.clearKeys();
				this.vars[0] = 1;
				player.posY = this.posY + ((this.sprite.boxY() - player.sprite.boxY() - player.sprite.boxHeight()) << 10);
				player.velX = (player.facing == 0 ? -1 : 1) * 20480;
				player.accelX = 0;
				player.velY = 0;
				game.setMode(4);
				player.changeAction(6, true);
			}

			return;
		} else if (this.type == 39) {
			Sprite player = game.player;
			if (this.sprite.collidesWith(player.sprite)) {
				game.running = true;
				if (player.prevY < player.posY) {
					player.posX += this.posX - this.prevX;
					player.velY = -286720;
					player.changeAction(1, false);
					this.changeAction(1, false);
					GameScreen.playSound(0, false);
					return;
				}
			} else if (this.isActionDone()) {
				this.changeAction(0, false);
			}

			return;
		} else if (this.type == 47) {
			Sprite player = game.player;
			Sprite ball = game.ball;
			if (this.isInState(3)) {
				if (this.touchesTarget()) {
					this.setActive(true);
				}

				return;
			}

			if (this.isInState(2)) {
				if (this.isActionDone()) {
					if (this.facing == 0) {
						this.accelX = 102400;
						this.velX = 40960;
					} else {
						this.accelX = -102400;
						this.velX = -40960;
					}

					this.gravity = 393216;
					this.velY = 245760;
					this.changeAction(3, true);
					return;
				}

				return;
			}

			// Each ball hit outside actions 1 and -1 turns it to face opposite the player and
			// costs one of vars[0]. At 0 it enters action 2 with collision and gravity off,
			// otherwise it plays action 1.
			if (ball.sprite.isVisible() && this.sprite.collidesWith(ball.sprite)) {
				this.velX = 0;
				this.accelX = 0;
				if (this.isInState(1) || this.isInState(-1)) {
					return;
				}

				this.facing = player.facing == 0 ? 1 : 0;
				this.vars[0]--;
				if (this.vars[0] <= 0) {
					this.collisionFlags = 0;
					this.accelY = 0;
					this.velY = 0;
					this.gravity = 0;
					this.changeAction(2, false);
				} else {
					this.playAction(1, false);
				}
			} else if (this.sprite.collidesWith(player.sprite) && !this.isInState(2)) {
				if (player.isInState(-1) && (player.facing ^ this.facing) == 0) {
					this.vars[0] = 0;
					this.facing = this.facing == 0 ? 1 : 0;
					this.collisionFlags = 0;
					this.accelY = 0;
					this.velY = 0;
					this.gravity = 0;
					this.changeAction(2, false);
				} else {
					if (game.player.type == 0) {
						game.player.vars[0] = -1;
						game.player.vars[3] = -1;
						game.ball.sprite.setVisible(false);
						game.ball.setActive(false);
						game.player.vars[8] = 0;
					}

					if (player.vars[11] == 0) {
						player.changeAction(-1, true);
						player.velX = (player.facing == 0 ? 1 : -1) * 40960;
						player.velY = -122880;
						player.grounded = false;
						GameScreen.keysLatched = 0;
						player.vars[6]--;
						player.vars[11] = 1;
						player.vars[9] = player.vars[10];
					}
				}
			}

			// Hit and -1 reactions end once isActionDone, returning to action 0.
			if (this.isInState(1)) {
				if (this.isActionDone()) {
					this.changeAction(0, true);
					return;
				}
			} else if (this.isInState(-1) && this.isActionDone()) {
				this.changeAction(0, true);
				this.vars[1] = 0;
			}

			return;
		} else if (this.type == 59) {
			// In action 2 it waits for isActionDone, then calls setState(2).
			Sprite player = game.player;
			if (this.isInState(2)) {
				if (this.isActionDone()) {
					game.setState(2);
				}

				return;
			}

			// whether the player is in sight
			boolean spotted;
			// Never spotted if either sprite overlaps the zero-size rectangle at (scrollX,
			// scrollY). Otherwise spotted on contact, or within one tile height vertically on the
			// side it faces, where facing 0 sees smaller x.
			if (this.sprite.overlaps(game.scrollX, game.scrollY, 0, 0)) {
				spotted = false;
			} else if (player.sprite.overlaps(game.scrollX, game.scrollY, 0, 0)) {
				spotted = false;
			} else if (!this.sprite.collidesWith(player.sprite)) {
				if (Math.abs(player.posY - this.posY) > game.tileHeight << 10) {
					spotted = false;
				} else if (this.facing == 0 && player.posX - this.posX > 0) {
					spotted = false;
				} else if (this.facing == 1 && player.posX - this.posX < 0) {
					spotted = false;
				} else {
					spotted = true;
				}
			} else {
				spotted = true;
			}

			// A spotted player more than a quarter screen width away, such as beyond 60 pixels on
			// a 240-pixel screen, leaves it patrolling. Closer, it stops in action 2 and sends the
			// player to action -1.
			if (spotted && player.vars[11] != -1) {
				if (Math.abs(player.posX - this.posX) >> 10 > game.screenWidth / 4) {
					if (this.isInState(0)) {
						if (this.isActionDone()) {
							if (this.facing == 0) {
								this.facing = 1;
								this.velX = 40960;
							} else {
								this.facing = 0;
								this.velX = -40960;
							}

							this.changeAction(1, true);
							return;
						}
					} else if (this.isInState(1) && Math.abs(this.posX - this.vars[0]) > game.tileWidth * 3 << 10) {
						this.velX = 0;
						this.changeAction(0, false);
					}

					return;
				}

				this.velX = 0;
				this.changeAction(2, false);
				player.changeAction(-1, false);
				return;
			}

			// Patrol: in action 0 it turns once isActionDone and walks at 40960. Walking more than
			// three tiles from vars[0] (49152 with 16-pixel tiles) stops it.
			if (this.isInState(0)) {
				if (this.isActionDone()) {
					if (this.facing == 0) {
						this.facing = 1;
						this.velX = 40960;
					} else {
						this.facing = 0;
						this.velX = -40960;
					}

					this.changeAction(1, true);
					return;
				}
			} else if (this.isInState(1) && Math.abs(this.posX - this.vars[0]) > game.tileWidth * 3 << 10) {
				this.velX = 0;
				this.changeAction(0, false);
			}
		}
	}

	public final void draw(Graphics g, int camX, int camY) {
		int screenX = GameScreen2.pixelsToCells(sprite.x) + camX;
		int screenY = GameScreen2.pixelsToCellsY(sprite.y) + camY;

		if (type == 0) {
			// While hurt, the player shows only when vars[9] % 4 is 0 or 1; counting from 30, it
			// hides on 30, shows on 29 and 28, and hides on 27.
			if (vars[11] == 0 || vars[11] == -1) {
				sprite.paint(g, screenX, screenY);
			} else {
				// blink while invulnerable
				if (vars[9] % 4 < 2) {
					sprite.paint(g, screenX, screenY);
				}
			}
		} else {
			sprite.paint(g, screenX, screenY);
		}

		// Debug overlay: a red rectangle for the collision box and a green 2x2 mark at the frame
		// origin.
		if (GameScreen2.showBoxes) {
			int collisionX = GameScreen2.pixelsToCells(sprite.boxX() + sprite.x) + camX;
			int collisionY = GameScreen2.pixelsToCellsY(sprite.boxY() + sprite.y) + camY;
			int collisionW = GameScreen2.pixelsToCells(sprite.boxWidth());
			int collisionH = GameScreen2.pixelsToCellsY(sprite.boxHeight());

			g.setColor(0xFF0000);
			g.drawRect(collisionX, collisionY, collisionW, collisionH);

			g.setColor(0x00FF00);
			g.fillRect(screenX - 1, screenY - 1, 2, 2);
		}
	}

	/**
	 * Tests the frame against the rectangle at (scrollX, scrollY), sized cellWidth by cellHeight.
	 */
	public final boolean touchesTarget() {
		return this.sprite.overlaps(game.scrollX, game.scrollY, game.cellWidth, game.cellHeight);
	}

	/**
	 * Both helpers test whether a and b share any set bit.
	 */
	private static boolean hasBits(int a, int b) {
		return (a & b) != 0;
	}

	private static boolean hasAnyBits(int a, int b) {
		return (a & b) != 0;
	}

	/**
	 * Always removes the sprite from the game; for a sprite with a slot, the argument picks
	 * spriteStates value 2 (true) or 0 (false).
	 */
	public final void setActive(boolean collected) {
		game.removeSprite(this);
		if (this.slot >= 0) {
			if (collected) {
				game.spriteStates[this.slot] = 2;
			} else {
				game.spriteStates[this.slot] = 0;
			}
		}

	}

	/**
	 * Type -1 has no savedState and is skipped; vertical velocity and accelerations are not
	 * recorded.
	 */
	public final void save() {
		if (type == -1)
			return;
		savedState[0] = facing;
		savedState[1] = grounded ? 1 : 0;
		savedState[2] = collided ? 1 : 0;
		savedState[3] = posX;
		savedState[4] = posY;
		savedState[5] = prevX;
		savedState[6] = prevY;
		savedState[7] = collisionFlags;
		savedState[8] = sprite.renderer.frame;
		savedState[9] = sprite.looping ? 1 : 0;
		savedState[10] = sprite.isVisible() ? 1 : 0;
		savedState[11] = velX;
		if (extraCounts[type] > 0) {
			System.arraycopy(vars, 0, savedState, 12, extraCounts[type]);
		}
	}

	/**
	 * Vertical velocity and both accelerations restart at 0, and gravity is re-applied on the next
	 * update; the saved frame is restarted through playAction, which steps it once.
	 */
	public final void restore() {
		if (type == -1)
			return;
		facing = savedState[0];
		grounded = savedState[1] != 0;
		collided = savedState[2] != 0;
		posX = savedState[3];
		posY = savedState[4];
		prevX = savedState[5];
		prevY = savedState[6];
		collisionFlags = savedState[7];
		velX = savedState[11];
		velY = 0;
		accelX = 0;
		accelY = 0;
		playAction(savedState[8], savedState[9] != 0);
		sprite.setVisible(savedState[10] != 0);
		setPosition(posX, posY);
		if (extraCounts[type] > 0) {
			System.arraycopy(savedState, 12, vars, 0, extraCounts[type]);
		}
		// The player also gets vars[6] refilled from vars[7] and starts with no horizontal speed.
		if (type == 0) {
			vars[6] = vars[7];
			velX = 0;
		}
	}

}
