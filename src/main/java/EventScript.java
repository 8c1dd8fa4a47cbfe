/*
 * Decodes one scripted event from bytes: the first byte picks the type, and the later big-endian
 * fields are read in a layout that depends on that type. Most types act at once on the shared
 * static gameData or on GameEngine, for example camera target, dialog, player move, map bounds,
 * actor signals and queued-event expiry. Types 0 and 5 only store their arguments in intArgs,
 * boolArgs or shortArgs. nextState is left at 0 or set to 1 or 2 for the code that runs the event.
 * Any read or index error is swallowed, so a short event keeps whatever fields were set before the
 * failure.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class EventScript
{
	public static GameData gameData;

	public int eventType;
	/**
	 * Type 21 compares this value against the index returned by findEventIndex.
	 */
	public int targetId = -1;
	public byte[][] payload;
	public int layer;
	public int nextState;

	/**
	 * Gives the number of int arguments for each type, indexed by eventType. Only type 0 (five)
	 * and types 5 and 6 (one each) get an intArgs array. A type above 23 overruns this table and
	 * ends decoding through the catch.
	 */
	private byte[] intCounts = {
			5, 0, 0, 0, 0, 1, 1, 0,		// 0-7
			0, 0, 0, 0, 0, 0, 0, 0,		// 8-15
			0, 0, 0, 0, 0, 0, 0, 0			// 16-23
	};

	/**
	 * Gives the number of boolean arguments for each type, indexed the same way; only types 0 and
	 * 5 allocate boolArgs.
	 */
	private byte[] boolCounts = {
			1, 0, 0, 0, 0, 1, 0, 0,		// 0-7
			0, 0, 0, 0, 0, 0, 0, 0,		// 8-15
			0, 0, 0, 0, 0, 0, 0, 0			// 16-23
	};

	public int[] intArgs;
	public boolean[] boolArgs;
	private short[][] shortArgs;

	boolean suspended = false;


	public EventScript(byte[] bytes, int l)
	{
		this.layer = l;

		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			// read() gives 0 to 255, or -1 on empty input; -1 overruns the count tables and is
			// caught.
			this.eventType = dis.read();

			if (this.intCounts[this.eventType] > 0)
			{
				this.intArgs = new int[this.intCounts[this.eventType]];
			}

			if (this.boolCounts[this.eventType] > 0)
			{
				this.boolArgs = new boolean[this.boolCounts[this.eventType]];
			}

			switch (this.eventType)
			{
				case 0:
					// Subtype 0 reads four shorts, subtype 1 reads an unsigned byte, a short and a
					// boolean, and subtype 2 reads a length from 0 to 255 followed by that many
					// shorts.
					this.intArgs[0] = dis.readByte();

					if (this.intArgs[0] == 0)
					{
						this.intArgs[1] = dis.readShort();
						this.intArgs[2] = dis.readShort();
						this.intArgs[3] = dis.readShort();
						this.intArgs[4] = dis.readShort();
						break;
					}
					else if (this.intArgs[0] == 1)
					{
						this.intArgs[1] = dis.read();
						this.intArgs[2] = dis.readShort();
						this.boolArgs[0] = dis.readBoolean();
						break;
					}
					else if (this.intArgs[0] == 2)
					{
						this.shortArgs = new short[2][];
						int size = dis.read();
						this.shortArgs[0] = new short[size];
						this.shortArgs[1] = new short[size];
						for (int k = 0; k < size; k++)
						{
							this.shortArgs[0][k] = dis.readShort();
						}
						break;
					}
					break;

				// --------------------- CAMERA -------------------------
				case 1:
				{
					// The camera is marked unsettled before any field is read.
					this.gameData.cameraSettled = false;
					boolean shouldSettle;

					// The speed short is present only when this flag is false, so the byte layout
					// changes with it.
					if (!(shouldSettle = dis.readBoolean()))
					{
						this.gameData.cameraSpeed = dis.readShort();
					}

					if (!dis.readBoolean())
					{
						this.nextState = 2;
					}

					// For example, the bytes 01 01 01 00 00 05 00 0A give a settling camera, no
					// speed field, target type 0 and target (5, 10). After that, updateCamera runs
					// and nextState becomes 1.
					int type = dis.read();

					if (type == 0)
					{
						this.gameData.targetX = dis.readShort();
						this.gameData.targetY = dis.readShort();
					}
					else if (type == 1)
					{
						int actorType = dis.read();

						for (int k = 0, size = this.gameData.solidActors.size(); k < size; k++)
						{
							Actor lb;
							if ((lb = (Actor) this.gameData.solidActors.elementAt(k)).type == actorType)
							{
								// Targets are set to -1 while focus follows the first solid actor
								// whose type matches.
								this.gameData.targetX = -1;
								this.gameData.targetY = -1;
								this.gameData.focus = lb;
								break;
							}
						}


					}
					else if (type == 2)
					{
						short actorId = dis.readShort();
						int slot = this.gameData.actorSlotByKey[actorId];
						this.gameData.targetX = this.gameData.actorXs[slot];
						this.gameData.targetY = this.gameData.actorYs[slot];
					}

					// Settling comes last, so updateCamera sees the target that was just set.
					if (shouldSettle)
					{
						this.gameData.updateCamera(0, true);
						this.nextState = 1;
					}
					break;
				}

				// --------------------- DIALOG -------------------------
				case 2:
				{
					TextRenderer.activeFont = TextRenderer.primaryFont;
					GameEngine.inputLocked = true;
					GameEngine.startTransition(-2, -1);

					int pos = dis.readByte();
					int[] keys;
					// The short indexes the loaded int table, and the entry found there is the
					// string id shown.
					int start = (keys = GameEngine.loadIntTable(624099592))[dis.readShort()];
					GameEngine.clearFlag();
					GameEngine.showMessage(GameEngine.getString(start));

					// Maps the raw position byte to -1 or 0 through 7; for example, 0x1A becomes
					// 2. Unlisted values pass through unchanged.
					switch (pos)
					{
						case -10:
							pos = -1;
							break;
						case 0x0:
							pos = 0;
							break;
						case 0x1A:
							pos = 2;
							break;
						case 0x24:
							pos = 5;
							break;
						case 0x42:
							pos = 6;
							break;
						case 0x46:
							pos = 7;
							break;
						case 0x0D:
							pos = 1;
							break;
						case 0x1E:
							pos = 3;
							break;
						case 0x3C:
							pos = 4;
							break;
					}

					// dir is -1 when the player's screen x is at or left of mid-screen. For
					// example, x 100 on a 240-wide screen gives -1. Every pos except 0 and 3 flips
					// it.
					int dir = GameData.toScreenUnits(this.gameData.player.body.x) <= GameEngine.screenWidth >> 1 ? -1 : 1;

					if (pos != 0 && pos != 3)
					{
						if (dir == 1)
						{
							dir = -1;
						}
						else
						{
							dir = 1;
						}
					}

					GameEngine.startTransition(pos, dir);
					// Centers the dialog box, three-quarters of the screen wide and three text
					// lines tall.
					GameEngine.showDialog(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, GameEngine.screenWidth - (GameEngine.screenWidth >> 2), TextRenderer.activeFont.lineHeight * 3, 20);
					GameEngine.dialogTimer = 30;
					break;
				}

				// --------------------- MOVE -------------------------
				case 3:
				{
					// All five fields are always read, even on paths that use only some of them.
					boolean positionOnly = dis.readBoolean();
					short tileX = dis.readShort();
					short tileY = dis.readShort();
					int facing = dis.readByte() & 0xff;

					boolean hasAnim = dis.readBoolean();

					if (positionOnly)
					{
						// Tile coordinates become pixels using the tile below. For example, tileY
						// 3 with a tileHeight of 16 gives y 64.
						this.gameData.player.placeAligned(tileX * this.gameData.tileWidth, (tileY + 1) * this.gameData.tileHeight, 0);
						this.gameData.player.facing = facing;
						this.gameData.player.speedX = 0;
						this.gameData.player.speedY = 0;
						this.nextState = 1;
					}
					else
					{
						// The target tile is stored in stateData 12 and 13, and bit 0 of mode is
						// cleared. nextState becomes 2 only with hasAnim; otherwise it stays 0.
						this.gameData.player.stateData[12] = tileX;
						this.gameData.player.stateData[13] = tileY;
						this.gameData.player.mode &= 0xFFFFFFFE;

						if (hasAnim)
						{
							this.nextState = 2;
						}
					}
					break;
				}

				// --------------------- MUSIC -------------------------
				case 4:
				{
					int mv;

					// A value of 0 also stops the player horizontally, and values other than 0 or
					// 1 change nothing but nextState.
					mv = dis.readByte() & 0xff;

					if (mv == 0)
					{
						this.gameData.musicOn = false;
						this.gameData.player.accelX = 0;
						this.gameData.player.speedX = 0;
					}
					else if (mv == 1)
					{
						this.gameData.musicOn = true;
					}
					this.nextState = 1;
					break;
				}

				case 5:
					this.boolArgs[0] = dis.readBoolean();
					this.intArgs[0] = dis.readShort();
					break;

				case 6:
				{
					boolean keepAnim = dis.readBoolean();
					this.intArgs[0] = dis.readShort();
					// Two unsigned bytes are read. nextState is 1 when both are zero or the short
					// is -1, and otherwise 2 unless keepAnim leaves it at 0.
					this.gameData.slope = dis.read();
					this.gameData.lastX = dis.read();

					if (this.gameData.slope == 0 && this.gameData.lastX == 0)
					{
						this.nextState = 1;
					}
					else if (this.intArgs[0] == -1)
					{
						this.nextState = 1;
					}
					else
					{
						if (!keepAnim)
						{
							this.nextState = 2;
						}
					}

					if (this.intArgs[0] == -1)
					{
					}
					break;
				}

				case 7:
				{
					Actor lb;
					lb = this.gameData.player;

					// Both branches set stateData[20] to 40 and play the same track; only the
					// animation index differs, 17 for type 0 and 20 otherwise.
					if (lb.type == 0)
					{
						lb.startAnimation(17, false);
						lb.stateData[20] = 40;
						GameEngine.playMusic(184549686, false);
					}
					else
					{
						lb.startAnimation(20, false);
						lb.stateData[20] = 40;
						GameEngine.playMusic(184549686, false);
					}
					this.nextState = 1;
					break;
				}

				// --------------------- SIGNAL -------------------------
				case 8:
				case 16:
				{
					short actorId = dis.readShort();
					int slot = this.gameData.actorSlotByKey[actorId];

					// Actors whose slot state is 2 get no signal, but nextState is still set to 1.
					if (this.gameData.actorStates[slot] != 2)
					{
						Actor lb = this.gameData.findActorBySlot(actorId);

						if (this.eventType == 8)
						{
							if (lb != null)
							{
								lb.advanceState();
							}
						}
						else if (lb != null)
						{
							lb.onSpecial();
						}
					}

					this.nextState = 1;
					break;
				}

				// --------------------- OVERLAY ON -------------------------
				case 11:
					// The overlay types reset overlayTimer and leave nextState at 0.
					this.gameData.overlayType = 1;
					this.gameData.overlayTimer = 0;
					break;

				// --------------------- OVERLAY OFF -------------------------
				case 12:
					this.gameData.overlayType = 0;
					this.gameData.overlayTimer = 0;
					break;

				// --------------------- MUTE -------------------------
				case 13:
					this.gameData.muted = dis.readBoolean();
					this.nextState = 1;
					break;

				case 17:
					this.nextState = 1;
					break;

				// --------------------- BOUNDS -------------------------
				case 18:
				{
					short originX = dis.readShort();
					short originY = dis.readShort();

					int width;

					// -1 stands for the full map extent, because the value gets 1 added below; for
					// example, a mapWidth of 40 gives a width of 40.
					if ((width = dis.readShort()) == -1)
					{
						width = this.gameData.mapWidth - 1;
					}

					int height;

					if ((height = dis.readShort()) == -1)
					{
						height = this.gameData.mapHeight - 1;
					}

					this.gameData.setBounds(originX, originY, width + 1, height + 1);

					this.nextState = 1;
					break;
				}

				// --------------------- RELOCATE -------------------------
				case 20:
				{
					short tx = dis.readShort();
					short ty = dis.readShort();
					short actorId = dis.readShort();
					Actor lb;

					if ((lb = this.gameData.findActorBySlot(actorId)) != null)
					{
						// Uses the same tile-below conversion as type 3, but passes 1 as the last
						// argument.
						lb.placeAligned(tx * this.gameData.tileWidth, (ty + 1) * this.gameData.tileHeight, 1);
					}

					this.nextState = 1;
					break;
				}

				// --------------------- EXPIRE EVENTS -------------------------
				case 21:
				{
					short actorId = dis.readShort();
					int slot = this.gameData.findEventIndex(actorId);

					// Scans the queue from the end and copies every matching event into
					// expiredEvents without removing it from eventQueue.
					for (int k = this.gameData.eventQueue.size() - 1; k >= 0; k--)
					{
						EventScript queued;

						if ((queued = (EventScript) this.gameData.eventQueue.elementAt(k)).targetId == slot)
						{
							this.gameData.expiredEvents.addElement(queued);
						}
					}
					this.nextState = 1;
					break;
				}

				case 22:
				{
					int mode;
					// Mode 0 re-places the focus at its x, lowered by half its converted height,
					// and then falls through to setMode. Mode 1 restarts the animation, stops the
					// focus and breaks out before setMode. Other modes go straight to setMode.
					if ((mode = dis.readByte()) == 0)
					{
						int cx = this.gameData.focus.body.getX();
						int y = this.gameData.focus.body.getY() + GameData.toScreenUnitsAlt(this.gameData.focus.body.getHeight()) / 2;
						this.gameData.focus.placeAligned(cx, y, 0);
						if (this.gameData.focus.type == 13)
						{
							this.gameData.focus.startAnimation(-1 + this.gameData.focus.stateData[0], true);
						}
					}
					else if (mode == 1)
					{
						this.gameData.focus.startAnimation(-1 + this.gameData.focus.stateData[0], true);
						this.gameData.focus.speedX = 0;
						this.nextState = 1;
						break;
					}
					this.gameData.setMode(mode);
					break;
				}

				case 23:
					// Type 23 reads no bytes from the stream.
					this.suspended = false;
					GameEngine.dialogTimer = 31;
					GameEngine.startTransition(GameEngine.pendingStage, -1);
					GameEngine.inputLocked = true;
					GameEngine.setText(((char[]) null), (char[]) null);
					this.gameData.targetSprite.setAnimFrame(-1, 0, false, true);
					// The shift binds after the subtraction, so the whole difference is quartered;
					// for example, (240 - 40) >> 2 gives 50.
					this.gameData.targetSprite.sprite
							.setOffset(
									GameEngine.screenWidth
											- GameData.toScreenUnits(this.gameData.targetSprite
											.getHeight()) >> 2,
									GameEngine.screenHeight >> 1);
					break;
			}

			// The stream is closed only on the success path.
			dis.close();
		}
		catch (Exception ex)
		{
		}
	}
}
