/*
 * Runs one gameplay stage. loadStep builds it over many small numbered steps, and the caller keeps
 * passing back the step it returns. update then advances the sprites, a tilt gauge and the camera
 * once per frame, and paint draws the backdrop, a scaled tile map, the sprites and the HUD.
 * addSprite and removeSprite only queue changes, and syncSpriteLists applies them once per update
 * so drawList stays ordered by depth. Level sprites wait in spriteStates until activateNearSprites
 * finds them near the view focus, and saveState and restoreState snapshot scroll, viewport and
 * those flags.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Main gameplay screen: loads a stage step by step, updates the sprites and the camera,
// and draws the background, the tile map, the sprites and the HUD.
public final class GameScreen2 {
	
	/**
	 * Screen state read by update and paint: 0 runs the stage, 2 makes update return 41, and 3
	 * unloads the stage and moves on; paint draws only in states 0 and 3.
	 */
	public int state;
	
	/**
	 * Level sprites by index, parallel to spriteKinds, spriteXs, spriteYs and spriteStates, filled
	 * in batches by load steps 70 to 89.
	 */
	private Sprite[] sprites;
	/**
	 * Kept in ascending depth order by syncSpriteLists; entries before frontStart are drawn behind
	 * the tile map, the rest in front of it.
	 */
	private Vector drawList;
	/**
	 * Count of drawList entries drawn behind the map; syncSpriteLists moves it when a sprite of
	 * depth -10 is added or removed.
	 */
	private int frontStart;
	/**
	 * Sprites with a nonzero roleMode; update re-sorts this list and ticks these first each frame.
	 */
	public Vector visibleSprites;
	/**
	 * Filled by addSprite and removeSprite and emptied by syncSpriteLists, so ticks that add or
	 * remove sprites do not change the lists update is iterating.
	 */
	private Vector pendingAdds = new Vector();
	private Vector pendingRemovals = new Vector();
	private Vector pendingVisible = new Vector();
	
	public Sprite player;
	public Sprite ball;
	/**
	 * Rows read by isSolidAt and cellAt: tileKinds rows from the stage file, then four fixed rows.
	 */
	private byte[][] tileLayers;
	/**
	 * Indices of the fixed rows; with tileKinds 5 they are 6, 7 and 8, while row 5 holds
	 * solidTileData, the row tileAt's -1 cells map to.
	 */
	private static int tileKinds, solidTileIndex, emptyTileIndex, doorTileIndex;
	/**
	 * Wall and door share this array, so at index 0 they read as solid through isSolidAt, while
	 * the empty row does not.
	 */
	private static byte[] solidTileData = {1, 0, 0, 0, 0};
	private static byte[] wallTileData = solidTileData;
	private static byte[] emptyTileData = {0, 0, 0, 0, 0};
	private static byte[] doorTileData = solidTileData;
	/**
	 * Images cut from the stage's tile sheet; a mapData byte picks one, and paint skips bytes
	 * outside this array.
	 */
	private GameScreen[] backLayers;
	private byte[] mapData;
	private int mapCols, mapRows;
	public int mapWidthPx;
	public int tileWidth = 24;
	public int tileHeight = 24;
	public int scrollX, scrollY;
	public int screenWidth;
	private int screenHeight;
	/**
	 * View size in world units, 2.4 times the screen; paint scales world offsets back by 10 / 24.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * Viewport in map cells; tileAt answers with fixed rows outside it, and setViewport derives
	 * the world scroll limits below from it.
	 */
	private int viewLeft, viewTop, viewRight, viewBottom;
	private int worldLeft;
	public int minScrollY;
	private int worldWidth;
	public int scrollRange;
	/**
	 * Followed while targetX is -1; any other targetX makes scrollToFocus aim at targetX and
	 * targetY instead.
	 */
	private Sprite cameraTarget;
	private int targetX = -1;
	private int targetY = -1;
	/**
	 * Camera speed cap in units per second; -1 turns the cap off.
	 */
	private int maxSpeed = -1;
	private GameScreen background;
	public int stageIndex;
	private int startLevel, blockCols, blockRows;
	private byte[] tileLayer;
	private int layerCols, layerRows;
	private TileSet[] tileSets;
	private byte[][] tileImages;
	private byte[] tileIdBytes;
	private boolean[] tileSolid;
	private int[] tileOffsetX, tileOffsetY;
	private byte[] spriteKinds;
	private short[] spriteXs, spriteYs;
	/**
	 * 0 while a level sprite waits to be activated, 1 once it has been queued for drawing; copied
	 * into savedState.
	 */
	public int[] spriteStates;
	public boolean running = true;
	public boolean paused = false;
	/**
	 * Centre of the view in world units, recomputed each update and compared with sprite positions
	 * by activateNearSprites.
	 */
	private int focusX, focusY;
	public static int frameCount;
	public static int slidePhase, slideTimer;
	public static int lastKey;
	public GameScreen hud;
	private GameScreen lifeIcon;
	private GameScreen titleIcon;
	public static int score;
	public static long elapsedMillis = 0;
	/**
	 * Scratch buffer shared by paint and formatTime, cleared at the start of each use.
	 */
	private static StringBuffer textBuffer = new StringBuffer(5);
	private static String titleText;
	/**
	 * Maps stageIndex to startLevel; its length also decides in update which stage is the last.
	 */
	public static final int[] stageTable = {0, 0, 0, 0, 0, 0};
	private DataInputStream dataStream;
	/**
	 * Per-kind vertical alignment, needed only while step 50 to 59 places sprite starts, then
	 * dropped.
	 */
	private byte[] tempKinds;
	private int startKind;
	private int startX, startY;
	static boolean showBoxes;
	static boolean freeMove;
	/**
	 * Key sequences checked one key per update while any key is down; a key that does not match
	 * resets the index to 0.
	 */
	private static int[] unlockKeys;
	private static int unlockIndex;
	private static int[] debugKeys;
	private static int debugIndex;
	private static boolean debugEnabled;
	/**
	 * Set through setMode; 4 and 5 turn on the tilt gauge in update and paint, and -1 means no
	 * mode.
	 */
	private int mode = -1;
	private TileSet gauge;
	private GameScreen needle;
	/**
	 * Tilt gauge values in fixed point: update builds tiltTorque from tilt, adds it into tiltAccel
	 * and then tiltAccel into tiltVelocity.
	 */
	private int tilt;
	private int tiltVelocity;
	private int tiltAccel;
	private int tiltTorque;
	private TileSet leftGauge, rightGauge;
	/**
	 * Indexed by stageIndex; 1 makes load step 5 to 9 create the left and right gauge tile sets.
	 */
	private int[] levelFlags = {0, 0, 0, 0, 1, 1};
	/**
	 * Horizontal look-ahead added to the followed player's x, moving 3 units per update toward the
	 * facing side and capped at one tileWidth either way.
	 */
	private int cameraShift;
	/**
	 * Camera offset relative to the followed sprite and the offset it eases toward, so the camera
	 * moves with the sprite and only the catch-up is smoothed.
	 */
	private int savedScrollX, savedScrollY;
	private int lastTargetX, lastTargetY;
	/**
	 * Four horizontal bands drawn when the stage has no background image; palette2 is used for
	 * level index 2 and 3.
	 */
	private static int[] palette1 = {0x2092FF, 0x219BFF, 0x46ACFF, 0x5DBEFF};
	private static int[] palette2 = {0x2D124F, 0x381760, 0x4A2179, 0x5A298F};
	private int labelX;
	/**
	 * Sine of each whole degree 0 to 359, scaled by 1024.
	 */
	private static short[] sineTable;
	/**
	 * Snapshot from saveState: slots 0 to 4 hold scroll, running, score and paused, 10 to 13 the
	 * viewport, 14 onward spriteStates.
	 */
	private int[] savedState;
	
	static {
		// Each array lists keys to press in order; finishing unlockKeys sets
		// GameScreen.unlockedLevels to 5, and finishing debugKeys turns on debugEnabled.
		unlockKeys = new int[]{
			0x80000, 
			0x80000, 
			0x800
		};
		unlockIndex = 0;
		debugKeys = new int[]{
			0x800, 
			0x80000, 
			0x80000
		};
		debugIndex = 0;
		debugEnabled = false;
	}
	
	// Constructor
	public GameScreen2() {
		// Registers this screen in Sprite.game before anything else and builds the sine table
		// paint uses; any exception here is ignored.
		try {
			Sprite.game = this;
			titleText = GameScreen.getString(570360103);
			initSineTable();
		} catch (Exception e) {}
	}

	// Performs the next piece of loading for this screen and returns the step to continue with.
	public final int loadStep(int step) {
		// Each call runs the block for the range step falls in and returns the start of the next
		// range, for example 0 to 2 and 2 to 5, until 100 is reached. Steps 15 to 64 read the
		// stage file strictly in order, so those blocks cannot be reordered.
		int nextStep = step;
		try {
			if (step < 2) {
				GameScreen.loadImages();
				nextStep = 2;
			} else if (step < 5) {
				stageIndex = GameScreen.levelIndex;
				startLevel = stageTable[stageIndex];
				screenWidth = GameScreen.screenWidth;
				screenHeight = GameScreen.screenHeight;
				// A 240 by 320 screen gives cellWidth 576 and cellHeight 768.
				cellWidth = (screenWidth * 24 / 10);
				cellHeight = (screenHeight * 24 / 10);
				drawList = new Vector();
				visibleSprites = new Vector();
				pendingAdds = new Vector();
				pendingRemovals = new Vector();
				pendingVisible = new Vector();
				frontStart = 0;
				nextStep = 5;
			} else if (step < 10) {
				gauge = new TileSet(12);
				needle = new GameScreen(GameScreen.loadResource(33554721));
				titleIcon = new GameScreen(GameScreen.loadResource(33554712));
				lifeIcon = new GameScreen(GameScreen.loadResource(33554745));
				if (levelFlags[stageIndex] == 1) {
					leftGauge = new TileSet(-1);
					rightGauge = new TileSet(-1);
				}
				nextStep = 10;
			} else if (step < 15) {
				// startLevel 2 loads no background image, so paint draws colour bands instead.
				int[] ints = GameScreen.initIntArray(622133504);
				if (startLevel != 2)
				{
					background = new GameScreen(GameScreen.loadResource(ints[startLevel]));
				}
				ints = GameScreen.initIntArray(622133506);
				// Clamping keeps a large stageTable value on the last tile sheet instead of
				// reading past the list.
				if (startLevel > ints.length - 1) {
					startLevel = ints.length - 1;
				}
				backLayers = GameScreen.splitImage(new GameScreen(GameScreen.loadResource(ints[startLevel])), 10, 10);
				nextStep = 15;
			} else if (step < 18) {
				int[] ints = GameScreen.initIntArray(622133507);
				// Opened here, read sequentially by the following steps, and closed at step 65.
				dataStream = new DataInputStream(GameScreen.openStream(ints[stageIndex]));
				nextStep = 18;
			} else if (step < 22) {
				// An optional block after a boolean: its bytes are read but not kept, which keeps
				// the stream aligned for the tile data.
				if (dataStream.readBoolean()) {
					blockCols = dataStream.read();
					blockRows = dataStream.read();
					GameScreen.readFully(dataStream, blockCols * blockRows);
				}
				nextStep = 22;
			} else if (step < 25) {
				// Each loaded row is prefixed by its byte length, and the four fixed rows take the
				// slots after them.
				tileKinds = dataStream.read();
				solidTileIndex = tileKinds + 1;
				emptyTileIndex = solidTileIndex + 1;
				doorTileIndex = emptyTileIndex + 1;
				tileLayers = new byte[doorTileIndex + 1][];
				for (int i = 0; i < tileKinds; i++) {
					int len = dataStream.read();
					tileLayers[i] = GameScreen.readFully(dataStream, len);
				}
				tileLayers[tileKinds] = solidTileData;
				tileLayers[solidTileIndex] = wallTileData;
				tileLayers[emptyTileIndex] = emptyTileData;
				tileLayers[doorTileIndex] = doorTileData;
				nextStep = 25;
			} else if (step < 30) {
				layerCols = dataStream.read();
				layerRows = dataStream.read();
				tileLayer = GameScreen.readFully(dataStream, layerCols * layerRows);
				// A -1 byte becomes tileKinds, the index of solidTileData.
				for (int i = 0; i < tileLayer.length; i++) {
					if (tileLayer[i] == -1) {
						tileLayer[i] = (byte) tileKinds;
					}
				}
				nextStep = 30;
			} else if (step < 40) {
				mapCols = dataStream.read();
				mapRows = dataStream.read();
				mapWidthPx = mapRows * tileHeight;
				// The viewport starts as the whole map; restoreState may later replace it from a
				// snapshot.
				setViewport(0, 0, mapCols, mapRows);
				mapData = GameScreen.readFully(dataStream, mapCols * mapRows);
				nextStep = 40;
			} else if (step < 50) {
				// Each kind entry starts with an id byte; if its top bit is set nothing more is
				// read for that entry and its table slots stay null or zero.
				int count = dataStream.read();
				tileSets = new TileSet[count];
				tileIdBytes = new byte[count];
				tileImages = new byte[count][];
				tileSolid = new boolean[count];
				tileOffsetX = new int[count];
				tileOffsetY = new int[count];
				tempKinds = new byte[count];
				for (int i = 0; i < count; i++) {
					int tileId;
					if (((tileId = dataStream.read()) & 0x80) == 0) {
						if (tileId == 127) {
							tileId = -1;
						}
						tileIdBytes[i] = (byte) tileId;
						int kind;
						// A kind with the top bit set refers by its low 7 bits to an earlier
						// entry, reusing that entry's TileSet when it exists; 0x83 refers to entry
						// 3.
						if (((kind = dataStream.read() & 0xFF) & 0x80) != 0) {
							int refIndex = kind & 0x7F;
							if (tileSets[refIndex] != null) {
								// Reuse the earlier TileSet object for a new tile
								tileSets[i] = tileSets[refIndex];
							} else {
								tileSets[i] = new TileSet(TileSet.tileIds[refIndex]);
							}
						} else {
							tileSets[i] = new TileSet(TileSet.tileIds[kind]);
						}
						tempKinds[i] = dataStream.readByte();
						// The length includes the solid flag and both offset bytes read next,
						// hence the 3 taken off before reading the image bytes.
						int len = dataStream.read() - 3;
						tileSolid[i] = dataStream.read() == 1;
						byte offX = dataStream.readByte();
						byte offY = dataStream.readByte();
						// Negative offsets give half the view plus the tile size, zero the full
						// view plus the tile size, and positive values that many tiles: 5 gives 5
						// * 24 = 120.
						if (offX < 0) {
							if (tileSets[i] != null) {
								tileOffsetX[i] = (cellWidth / 2) + tileSets[i].width();
							}
						} else if (offX == 0) {
							tileOffsetX[i] = cellWidth + tileSets[i].width();
						} else {
							tileOffsetX[i] = (offX & 0xFF) * tileWidth;
						}
						if (offY < 0) {
							if (tileSets[i] != null) {
								tileOffsetY[i] = (cellHeight / 2) + tileSets[i].height();
							}
						} else if (offY == 0) {
							tileOffsetY[i] = cellHeight + tileSets[i].height();
						} else {
							tileOffsetY[i] = (offY & 0xFF) * tileHeight;
						}
						tileImages[i] = GameScreen.readFully(dataStream, len);
					}
				}
				nextStep = 50;
			} else if (step < 60) {
				// The sprite count is a 2-byte value decoded by GameScreen.readShort.
				byte[] countBytes = new byte[2];
				countBytes[0] = dataStream.readByte();
				countBytes[1] = dataStream.readByte();
				short count = GameScreen.readShort(countBytes);
				sprites = new Sprite[count];
				spriteKinds = new byte[count];
				spriteXs = new short[count];
				spriteYs = new short[count];
				spriteStates = new int[count];
				for (int i = 0; i < count; i++) {
					spriteKinds[i] = dataStream.readByte();
					TileSet tileSet = tileSets[spriteKinds[i]];
					spriteXs[i] = dataStream.readShort();
					spriteYs[i] = dataStream.readShort();
					// Alignment 0 moves the start up by half the tile height, rounding up for odd
					// heights (7 moves it by 4); alignment 1 moves it down by half.
					if (tempKinds[spriteKinds[i]] == 0) {
						int tileH = tileSet.height();
						spriteYs[i] -= tileH >> 1;
						if (tileH % 2 != 0) {
							spriteYs[i]--;
						}
					} else if (tempKinds[spriteKinds[i]] == 1) {
						spriteYs[i] += (tileSet.height() >> 1);
					}
				}
				tempKinds = null;
				nextStep = 60;
			} else if (step < 65) {
				// Only entries of kind 0 or 2 carry coordinates, and the last of them sets the
				// player start; other kinds consist of their kind byte alone.
				short spriteCount = dataStream.readShort();
				for (int i = 0; i < spriteCount; i++) {
					int kind;
					switch (kind = dataStream.read()) {
						case 0:
						case 2:
							startX = dataStream.readShort();
							startY = dataStream.readShort();
							startKind = kind;
							continue;
						default:
							continue;
					}
				}
				nextStep = 65;
			} else if (step < 68) {
				dataStream.close();
				dataStream = null;
				System.gc();
				nextStep = 68;
			} else if (step < 70) {
				// A player is created only if a start of kind 0 or 2 was read; kind 2 also sets
				// facing 0 and plays action 0.
				switch (startKind) {
					case 0:
					case 2:
						player = newSpriteAt(0, 0);
						addSprite(player);
						player.setAlignedPosition(startX, startY, 0);
						if (startKind == 2) {
							player.facing = 0;
							player.playAction(0, false);
						}
					break;
					default:
				}
				nextStep = 70;
			} else if (step < 90) {
				// Twenty batches: with 45 sprites the chunk is 45 / 20 + 1 = 3, step 84 builds 42
				// to 44, and steps 85 to 89 build none.
				int chunk = (spriteKinds.length / 20) + 1;
				int start = (step - 70) * chunk;
				int end = (start + chunk > spriteKinds.length) ? spriteKinds.length : start + chunk;
				for (int i = start; i < end; i++) {
					sprites[i] = new Sprite(tileSets[spriteKinds[i]], tileIdBytes[spriteKinds[i]], 
						tileSolid[spriteKinds[i]], tileImages[spriteKinds[i]], spriteXs[i], spriteYs[i], 2);
					sprites[i].slot = i;
				}
				nextStep = step + 1;
			} else if (step < 95) {
				nextStep = 95;
			} else if (step < 99) {
				ball = newSpriteAt(1, 4);
				ball.sprite.setVisible(false);
				nextStep = 99;
			} else if (step < 100) {
				running = true;
				paused = false;
				lastKey = -1;
				cameraShift = 0;
				targetX = -1;
				targetY = -1;
				cameraTarget = player;
				// Snaps the camera to the player without easing before the first frame.
				scrollToFocus(0, true);
				score = 0;
				mode = -1;
				// 14 fixed slots plus one per level sprite, the layout saveState writes.
				savedState = new int[14 + spriteStates.length];
				// Stores the starting snapshot that restoreState returns to.
				saveState();
				state = 0;
				nextStep = 100;
				elapsedMillis = 0;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		} catch (Error e) {
			e.toString();
		}
		return nextStep;
	}

	// Unloads the images and drops the large data this screen held in memory.
	public final void releaseResources() {
		// Unloads the image of every kind TileSet, the player, the gauges and the ball, then drops
		// the stage data, so loadStep must run again before update or paint.
		int i, id;
		for (i = tileSets.length; --i >= 0;) {
			if (tileSets[i] != null && (id = tileSets[i].renderer.spriteId) != -1) {
				GameScreen.unloadSprite(id, 0);
			}
		}
		GameScreen.unloadSprite(player.sprite.renderer.spriteId, 0);
		if (leftGauge != null) {
			GameScreen.unloadSprite(leftGauge.renderer.spriteId, 0);
		}
		if (rightGauge != null) {
			GameScreen.unloadSprite(rightGauge.renderer.spriteId, 0);
		}
		GameScreen.unloadSprite(ball.sprite.renderer.spriteId, 0);
		if (gauge != null) {
			GameScreen.unloadSprite(gauge.renderer.spriteId, 0);
		}
		
		drawList = null;
		visibleSprites = pendingAdds = pendingRemovals = pendingVisible = null;
		sprites = null;
		savedState = null;
		hud = lifeIcon = titleIcon = needle = null;
		gauge = rightGauge = leftGauge = null;
		background = null;
		backLayers = null;
		player = ball = null;
		tileLayers = null;
		mapData = tileLayer = null;
		tileSets = null;
		tileIdBytes = null;
		tileImages = null;
		tileSolid = null;
		tileOffsetX = tileOffsetY = null;
		spriteKinds = null;
		spriteXs = spriteYs = null;
		spriteStates = null;
		cameraTarget = null;
	}
	
	/**
	 * Derives world limits from cell bounds; worldWidth and scrollRange are at least one unit
	 * larger than the view. Columns 0 to 30 with cellWidth 576 give worldWidth max(720, 577) =
	 * 720.
	 */
	private void setViewport(int left, int top, int right, int bottom) {
		viewLeft = left;
		viewTop = top;
		viewRight = right;
		viewBottom = bottom;
		worldLeft = left * tileWidth;
		minScrollY = Math.min(top * tileHeight, viewBottom * tileHeight - cellHeight - 1);
		worldWidth = Math.max((viewRight - viewLeft) * tileWidth, cellWidth + 1);
		scrollRange = Math.max((viewBottom - viewTop) * tileHeight, cellHeight + 1);
	}

	// Activates any inactive sprite that is within its kind's offset distance of the focus point.
	// Also deactivates active sprites that report they are done.
	private void activateNearSprites() {
		// Positions are compared after >> 10, i.e. divided by 1024; a waiting sprite is queued
		// once both axis distances are within its kind's offsets.
		for (int i = 0; i < spriteKinds.length; i++) {
			if (spriteStates[i] == 0) {
				byte kind = spriteKinds[i];
				if (Math.abs(focusX - (sprites[i].posX >> 10)) > tileOffsetX[kind]) {
					continue;
				}
				if (Math.abs(focusY - (sprites[i].posY >> 10)) <= tileOffsetY[kind]) {
					addSprite(sprites[i]);
					spriteStates[i] = 1;
				}
			} else if (spriteStates[i] == 1 && sprites[i].touchesTarget()) {
				sprites[i].setActive(false);
			}
		}
	}

	/**
	 * Builds a non-solid sprite at 0,0 with a fresh TileSet of the given kind; used for the player
	 * and the ball.
	 */
	private static Sprite newSpriteAt(int kind, int tileId) {
		return new Sprite(new TileSet(kind), tileId, false, null, 0, 0, 0);
	}

	/**
	 * The next update in state 3 unloads the stage and advances the level.
	 */
	public final void triggerExit() {
		setState(3);
	}

	public final void setState(int newState) {
		// Entering state 2 also plays sound 0.
		state = newState;
		if (state == 2) {
			GameScreen.playSound(0, false);
		}
	}

	public final int update(int dt) {
		// Returns 0 while the stage runs, 41 in state 2, and 42 or 47 from state 3 depending on
		// whether another stage follows.
		int result = 0;
		if (GameScreen.keysDown != 0) {
			if (GameScreen.isKeyHeld(unlockKeys[unlockIndex])) {
				if (++unlockIndex == unlockKeys.length) {
					GameScreen.unlockedLevels = 5;
					unlockIndex = 0;
				}
			} else {
				unlockIndex = 0;
			}
			if (GameScreen.isKeyHeld(debugKeys[debugIndex])) {
				if (++debugIndex == debugKeys.length) {
					debugEnabled = true;
					debugIndex = 0;
				}
			} else {
				debugIndex = 0;
			}
		}
		// While debugEnabled, keys 512 and 1024 toggle showBoxes and freeMove.
		if (debugEnabled) {
			if (GameScreen.isKeyHeld(512)) {
				showBoxes = !showBoxes;
			} else if (GameScreen.isKeyHeld(1024)) {
				freeMove = !freeMove;
			}
		}
		switch (state) {
			case 0: {
				elapsedMillis += dt;
				// Centre of the view, used by activateNearSprites later in this update.
				focusX = scrollX + (cellWidth / 2);
				focusY = scrollY + (cellHeight / 2);
				int i;
				// Rebuilt by insertion each frame, keeping only nonzero roleMode sprites ordered
				// by right edge (x + width) from largest to smallest; on equal edges the later
				// sprite goes first.
				Vector sorted = new Vector(visibleSprites.size());
				int count = visibleSprites.size();
				for (i = 0; i < count; i++) {
					Sprite ss;
					if ((ss = (Sprite) visibleSprites.elementAt(i)).roleMode != 0) {
						boolean inserted = false;
						int sortedCount = sorted.size();
						// Insert sprite at the correct position for z-order
						for (int j = 0; j < sortedCount; j++) {
							Sprite other = (Sprite) sorted.elementAt(j);
							if ((ss.sprite.x + ss.sprite.width()) >=
								(other.sprite.x + other.sprite.width())) {
								inserted = true;
								sorted.insertElementAt(ss, j);
								break;
							}
						}
						if (!inserted) {
							sorted.addElement(ss);
						}
					}
				}
				visibleSprites = sorted;
				count = visibleSprites.size();
				for (i = 0; i < count; i++)
				{
					((Sprite) visibleSprites.elementAt(i)).tick(dt);
				}
				// Ticks drawn sprites not already ticked above, so each sprite in either list
				// ticks once.
				count = drawList.size();
				for (i = 0; i < count; i++) {
					Sprite sp = (Sprite) drawList.elementAt(i);
					if (!visibleSprites.contains(sp)) {
						sp.tick(dt);
					}
				}
				// Tilt gauge modes: keys push the tilt until the needle leaves the gauge range
				if (mode == 4 || mode == 5) {
					// 14336 is also the gauge line length paint uses, so the gauge ends when the
					// needle reaches a line end: mode 5 stops the player's action and vertical
					// speed; mode 4 with player type 0 either ends in state 2 or stops the player
					// once its action is done.
					if (Math.abs(tiltVelocity) >= 14336) {
						if (mode == 5) {
							player.changeAction(-1, false);
							player.velY = 0;
							setMode(-1);
						} else if (player.type == 0) {
							if (player.isInState(6)) {
								setMode(-1);
								setState(2);
							} else if (player.isInState(-1) && player.isActionDone()) {
								player.velX = 0;
								setMode(-1);
							}
						}
					} else {
						// Keys 64 and 32 push tilt by 4096 each way; otherwise tilt drifts by 256
						// against tiltVelocity's sign, and a still, level gauge is nudged to -1 so
						// it cannot stay balanced.
						if (GameScreen.isKeyPressed(64)) {
							tilt += 4096;
						} else if (GameScreen.isKeyPressed(32)) {
							tilt -= 4096;
						} else if (tiltVelocity < 0) {
							tilt += 256;
						} else if (tiltVelocity > 0) {
							tilt -= 256;
						} else if (tilt == 0) {
							GameScreen.nextRandom();
							tilt = -1;
						}
						// Torque opposes tilt: tilt 8192 gives -5 * 8 = -40, added to tiltAccel
						// and then into tiltVelocity.
						tiltTorque = -5 * (tilt >> 10);
						tiltAccel += tiltTorque;
						tiltVelocity += tiltAccel;
					}
				}
				// Activation queues sprites, syncSpriteLists applies them with this frame's other
				// changes, and the camera then follows the new positions.
				activateNearSprites();
				syncSpriteLists();
				scrollToFocus(dt, false);
			} break;
			case 2: {
				result = 41;
			} break;
			case 3: {
				// Unloads first; levelIndex moves on and unlockedLevels rises to at least it
				// (stage 2 gives 3), else all stages are marked unlocked and lastStage is set.
				releaseResources();
				if (stageIndex + 1 < stageTable.length) {
					GameScreen.levelIndex = (stageIndex + 1) % stageTable.length;
					GameScreen.unlockedLevels = GameScreen.unlockedLevels < GameScreen.levelIndex ? GameScreen.levelIndex : GameScreen.unlockedLevels;
					GameScreen.lastStage = false;
					result = 42;
					setState(4);
				} else {
					GameScreen.unlockedLevels = stageTable.length - 1;
					GameScreen.lastStage = true;
					result = 47;
				}
			} break;
		}
		return result;
	}

	/**
	 * Entering a gauge mode zeroes the tilt values so each gauge starts level.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		if (mode == 4 || mode == 5) {
			tiltVelocity = 0;
			tilt = 0;
			tiltAccel = 0;
			tiltTorque = 0;
		}
	}

	/**
	 * player.vars[6] is also the number of life icons paint draws; while it is not positive the
	 * camera stays put.
	 */
	private void scrollToFocus(int dt, boolean instant) {
		int destX, destY;
		int speedX, speedY, halfSpeed;
		if (player.vars[6] <= 0) {
			return;
		}
		if (instant) {
			// An instant placement starts at the bottom of the vertical range before aiming.
			scrollY = (minScrollY + scrollRange) - cellHeight;
		}
		scrollX = Math.max(0, scrollX);
		scrollX = Math.min(scrollX, worldLeft + worldWidth - cellWidth);
		scrollY = Math.max(0, scrollY);
		scrollY = Math.min(scrollY, minScrollY + scrollRange - cellHeight);
		int tx = targetX;
		int ty = targetY;
		int cx = 0, cy = 0;
		boolean followSprite = tx == -1;
		if (followSprite) {
			cx = cameraTarget.sprite.getScreenX();
			cy = cameraTarget.sprite.getScreenY();
			int baseX = cx;
			// The aim sits cellWidth / 8 above the sprite, 72 units for cellWidth 576, except when
			// the player's vars[8] is 6.
			ty = cy - (cellWidth >> 3);
			if (cameraTarget == player && cameraTarget.vars[8] == 6) {
				ty = cy;
			}
			if (cameraTarget != player) {
				cameraShift = 0;
			} else if (cameraTarget.velX != 0) {
				if (cameraTarget.facing == 0) {
					cameraShift -= 3;
					cameraShift = Math.max(cameraShift, -tileWidth);
				} else {
					cameraShift += 3;
					cameraShift = Math.min(cameraShift, tileWidth);
				}
			}
			tx = baseX + cameraShift;
		} else {
			savedScrollX = 0;
			savedScrollY = 0;
			lastTargetX = 0;
			lastTargetY = 0;
		}
		// Centres the view on the aim and clamps it: tx 300 with cellWidth 576 and worldLeft 0
		// gives destX 12.
		if (worldWidth > cellWidth) {
			destX = tx - (cellWidth / 2);
			if (destX < worldLeft) {
				destX = worldLeft;
			} else if (destX + cellWidth > worldLeft + worldWidth) {
				destX = (worldLeft + worldWidth) - cellWidth;
			}
		} else {
			destX = worldWidth - cellWidth >> 1;
		}
		if (scrollRange > cellHeight) {
			destY = ty - (cellHeight >> 1);
			if (destY < minScrollY) {
				destY = minScrollY;
			} else if (destY + cellHeight > minScrollY + scrollRange) {
				destY = (minScrollY + scrollRange) - cellHeight;
			}
		} else {
			destY = scrollRange - cellHeight >> 1;
		}
		if (!instant) {
			int tgtX = destX;
			int tgtY = destY;
			int curX = scrollX;
			int curY = scrollY;
			// While following, easing works on offsets from the sprite; a new destination offset
			// restarts from the current offset.
			if (followSprite) {
				if (lastTargetX != destX - cx) {
					lastTargetX = destX - cx;
					savedScrollX = scrollX - cx;
				}
				if (lastTargetY != destY - cy) {
					lastTargetY = destY - cy;
					savedScrollY = scrollY - cy;
				}
				tgtX = lastTargetX;
				tgtY = lastTargetY;
				curX = savedScrollX;
				curY = savedScrollY;
			}
			// At least 1 unit, 20 units per second of dt: dt 50 gives 1, dt 100 gives 2.
			int maxStep = Math.max((dt * 20) / 1000, 1);
			speedX = 0;
			speedY = 0;
			// Moves a quarter of the gap per frame (gap 100 moves 25); once the quarter rounds to
			// 0 maxStep is used so the target is still reached.
			if (tgtX != curX && (speedX = (tgtX - curX) / 4) == 0) {
				speedX = (tgtX > curX) ? maxStep : -maxStep;
			}
			if (tgtY != curY && (speedY = (tgtY - curY) / 4) == 0) {
				speedY = (tgtY > curY) ? maxStep : -maxStep;
			}
			if (maxSpeed != -1) {
				halfSpeed = (maxSpeed * dt) / 1000;
				halfSpeed = Math.max(halfSpeed, maxStep);
				if (Math.abs(speedX) > halfSpeed) {
					speedX = (speedX > 0) ? halfSpeed : -halfSpeed;
				}
				if (Math.abs(speedY) > halfSpeed) {
					speedY = (speedY > 0) ? halfSpeed : -halfSpeed;
				}
			}
			// Steps are capped at the target so the camera never overshoots.
			if ((tgtX > curX && speedX > 0) || (tgtX < curX && speedX < 0)) {
				if (tgtX > curX) {
					curX = Math.min(curX + speedX, tgtX);
				} else {
					curX = Math.max(curX + speedX, tgtX);
				}
			}
			if ((tgtY > curY && speedY > 0) || (tgtY < curY && speedY < 0)) {
				if (tgtY > curY) {
					curY = Math.min(curY + speedY, tgtY);
				} else {
					curY = Math.max(curY + speedY, tgtY);
				}
			}
			// Turns the eased offset back into world scroll.
			if (followSprite) {
				scrollX = cx + curX;
				scrollY = cy + curY;
				savedScrollX = curX;
				savedScrollY = curY;
			} else {
				scrollX = curX;
				scrollY = curY;
			}
		} else {
			scrollX = destX;
			scrollY = destY;
			savedScrollX = 0;
			savedScrollY = 0;
			lastTargetX = 0;
			lastTargetY = 0;
		}
		scrollY = Math.min(scrollY, minScrollY + scrollRange - cellHeight);
	}

	/**
	 * Rows above the viewport read as the solid row, rows below as the door row, and columns
	 * outside as the empty row; inside, the tile layer byte at row * layerCols + col.
	 */
	public final int tileAt(int col, int row) {
		if (row < viewTop) {
			return solidTileIndex;
		}
		if (row >= viewBottom) {
			return doorTileIndex;
		}
		if (col >= viewLeft && col < viewRight) {
			return tileLayer[row * layerCols + col];
		}
		return emptyTileIndex;
	}

	/**
	 * True only when the byte is exactly 1, as at index 0 of the solid, wall and door rows.
	 */
	public final boolean isSolidAt(int layer, int index) {
		return (tileLayers[layer][index] == 1);
	}

	public final int cellAt(int layer, int index) {
		return tileLayers[layer][index];
	}

	/**
	 * World offsets are scaled by 10 / 24 to pixels: scrollX 480 gives offX 200.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
			case 3: {
				int i;
				int savedX = scrollX;
				int savedY = scrollY;
				int offX = (scrollX * 10) / 24;
				int offY = (scrollY * 10) / 24;
				if (background != null) {
					background.draw(g, 0, 0);
				} else {
					// The last band takes the remainder: height 322 gives bands of 80 and a last
					// one of 82.
					int bandH = GameScreen.screenHeight / palette1.length;
					int bandY = 0;
					for (i = 0; i < palette1.length; i++) {
						if (GameScreen.levelIndex == 2 || GameScreen.levelIndex == 3) {
							g.setColor(palette2[i]);
						} else {
							g.setColor(palette1[i]);
						}
						int bh = (i == palette1.length - 1) ? bandH + (GameScreen.screenHeight % palette1.length) : bandH;
						g.fillRect(0, bandY + (i * bandH), GameScreen.screenWidth, bh);
					}
				}
				// Sprites drawn behind the tile map
				for (i = 0; i < frontStart; i++) {
					((Sprite) drawList.elementAt(i)).draw(g, -offX, -offY);
				}
				// Starts at the map cell under the top-left pixel, shifting the first row and
				// column by the remainder so partial tiles fill the edges.
				int tileW = backLayers[0].getWidth();
				int tileH = backLayers[0].getHeight();
				int firstCol = offX / tileW;
				int firstRow = offY / tileH;
				int drawX = -offX % tileW;
				int drawY = -offY % tileH;
				int mapIndex = firstRow * mapCols + firstCol;
				while (drawY < screenHeight) {
					int px = drawX;
					int mi = mapIndex;
					// A negative start index is used as its absolute value.
					if (mapIndex < 0) {
						mi = -mi;
					}
					while (px < screenWidth) {
						int tile;
						// Cells past mapData or with a byte beyond backLayers are left undrawn.
						if (mi < mapData.length && (tile = mapData[mi] & 0xFF) >= 0 && tile < backLayers.length) {
							backLayers[tile].draw(g, px, drawY);
						}
						px += tileW;
						mi++;
					}
					drawY += tileH;
					mapIndex += mapCols;
				}
				i = frontStart;
				int drawCount = drawList.size();
				while (i < drawCount) {
					((Sprite) drawList.elementAt(i)).draw(g, -offX, -offY);
					i++;
				}
				if (GameScreen.layoutMode != 30) {
					if (GameScreen.softkeysReversed) {
						labelX = GameScreen.screenWidth - (titleIcon.getWidth() >> 1);
						titleIcon.drawRegionAt(g, 0, GameScreen.screenHeight, 36);
					} else {
						labelX = titleIcon.getWidth() >> 1;
						titleIcon.drawRegionAt(g, GameScreen.screenWidth, GameScreen.screenHeight, 40);
					}
				}
				g.setColor(0xFF0000);
				// One icon per point of player.vars[6], at x = 22 + 10 * i: 22, 32, 42.
				for (i = 0; i < player.vars[6]; i++)
				{
					lifeIcon.drawRegionAt(g, 27 + (i * 5) + (i - 1) * 5, 4, 6);
				}

				// The score text ends near the right edge at screenWidth - screenWidth / 32, and
				// the hud image is placed just left of it.
				labelX = GameScreen.screenWidth - (GameScreen.screenWidth >> 5);
				textBuffer.delete(0, textBuffer.capacity());
				textBuffer.append(titleText).append(score);
				BitmapFont.drawString(g, textBuffer.toString(), labelX, 4, 10);
				hud.drawRegionAt(g, labelX - BitmapFont.stringWidth(textBuffer.toString()), 4, 10);
				labelX = GameScreen.screenWidth >> 4;
				scrollX = savedX;
				scrollY = savedY;
				// The line is 14336 >> 10 = 14 pixels each side, turned by tilt >> 10 degrees; the
				// needle sits tiltVelocity >> 10 pixels along it and reaches the end at update's
				// 14336 limit.
				if (mode == 4 || mode == 5) {
					gauge.setAnimation(0, 0, false, false);
					gauge.paint(g, 0 + GameScreen.screenWidth / 2, 32);
					int lineX0 = GameScreen.screenWidth / 2 - ((14336 * cosDeg(tilt >> 10)) >> 20);
					int lineX1 = GameScreen.screenWidth / 2 + ((14336 * cosDeg(tilt >> 10)) >> 20);
					int lineY0 = 32 + ((14336 * sinDeg(tilt >> 10)) >> 20);
					int lineY1 = 32 - ((14336 * sinDeg(tilt >> 10)) >> 20);
					int needleX = GameScreen.screenWidth / 2 + ((tiltVelocity * cosDeg(tilt >> 10)) >> 20);
					int needleY = 32 - ((tiltVelocity * sinDeg(tilt >> 10)) >> 20);
					g.setColor(0x013C00);
					g.drawLine(lineX0, lineY0, lineX1, lineY1);
					g.setColor(0x05AD03);
					g.drawLine(lineX0, lineY0 - 1, lineX1, lineY1 - 1);
					needle.drawRegionAt(g, needleX, needleY, 33);
				}
										
			}
		}
	}

	/**
	 * Same 10 / 24 scale as paint, truncating: 25 gives 10, and cellsToPixels(10) gives 24.
	 */
	public static int pixelsToCells(int pixels) {
		return pixels * 10 / 24;
	}

	public static int pixelsToCellsY(int pixels) {
		return pixels * 10 / 24;
	}

	public static int cellsToPixels(int cells) {
		return cells * 24 / 10;
	}

	public static int cellsToPixelsY(int cells) {
		return cells * 24 / 10;
	}

	/**
	 * Queues spr unless it is already drawn or queued; a drawn sprite queued for removal is queued
	 * again so it is still present after the next sync. Nonzero roleMode sprites are also queued
	 * for visibleSprites.
	 */
	public final void addSprite(Sprite spr) {
		if ((!drawList.contains(spr) && !pendingAdds.contains(spr)) ||
			(drawList.contains(spr) && pendingRemovals.contains(spr))) {
			pendingAdds.addElement(spr);
		} else {
			return;
		}
		if (spr instanceof Sprite && spr.roleMode != 0) {
			if (!visibleSprites.contains(spr) && !pendingVisible.contains(spr)) {
				pendingVisible.addElement(spr);
			}
		}
	}

	/**
	 * The sprite stays in both lists until the next syncSpriteLists, which handles removals before
	 * additions.
	 */
	public final void removeSprite(Sprite spr) {
		pendingRemovals.addElement(spr);
	}

	// Applies the queued removals and additions to the depth-sorted draw list and the visible list.
	private void syncSpriteLists() {
		// Removals come first; each addition then goes before the first entry of greater depth, so
		// equal depths keep insertion order.
		int i;
		i = 0;
		while (i < pendingRemovals.size()) {
			Sprite spr;
			if ((spr = (Sprite) pendingRemovals.elementAt(i)).depth == -10) {
				frontStart = (frontStart - 1) < 0 ? 0 : --frontStart;
			}
			drawList.removeElement(spr);
			visibleSprites.removeElement(spr);
			i++;
		}
		pendingRemovals.removeAllElements();
		i = 0;
		while (i < pendingAdds.size()) {
			Sprite spr;
			if ((spr = (Sprite) pendingAdds.elementAt(i)).depth == -10) {
				frontStart = (frontStart + 1) > drawList.size() + 1 ? drawList.size() + 1 : ++frontStart;
			}
			int j;
			int sz = drawList.size();
			for (j = 0; j < sz; ++j) {
				if (spr.depth < ((Sprite) drawList.elementAt(j)).depth) {
					drawList.insertElementAt(spr, j);
					break;
				}
			}
			if (j == sz) {
				drawList.addElement(spr);
			}
			i++;
		}
		pendingAdds.removeAllElements();
		i = 0;
		// Appended unsorted; update re-sorts visibleSprites next frame.
		while (i < pendingVisible.size()) {
			visibleSprites.addElement(pendingVisible.elementAt(i));
			i++;
		}
		pendingVisible.removeAllElements();
	}

	// Builds a sine table for 0-359 degrees scaled by 1024: the first quadrant is computed incrementally, the rest is mirrored.
	private static void initSineTable() {
		// Builds degrees 0 to 90 incrementally: step starts at 58368, degree 0 stores 0, degree 1
		// stores 1024 / 57 = 17 and degree 2 stores 2047 / 57 = 35.
		sineTable = new short[360];
		int step = 57 * 1024;
		int accum = 0;
		for (int deg = 0; deg <= 90; deg++) {
			int piece = accum / 57;
			sineTable[deg] = (short) piece;
			step -= piece;
			accum += step / 57;
		}
		// Degrees 91 to 180 mirror the first quadrant.
		for (int deg = 1; deg <= 90; deg++)
		{
			sineTable[deg + 90] = sineTable[90 - deg];
		}
		// Degrees 181 to 359 are the negated first half.
		for (int deg = 1; deg < 180; deg++) {
			sineTable[deg + 180] = (short) (-sineTable[deg]);
		}
	}

	/**
	 * Folds the angle into 0 to 359: -30 gives 330, 400 gives 40, -400 gives 320.
	 */
	private static int sinDeg(int angle) {
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sineTable[angle];
	}

	private static int cosDeg(int angle) {
		// Shifted by 90 so cosDeg(0) returns sineTable[90].
		angle += 90;
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sineTable[angle];
	}

	/**
	 * Also calls save on the player and on each built level sprite, which restoreState undoes with
	 * restore.
	 */
	public final void saveState() {
		savedState[0] = scrollX;
		savedState[1] = scrollY;
		savedState[2] = running ? 1 : 0;
		savedState[3] = score;
		savedState[4] = paused ? 1 : 0;
		savedState[10] = viewLeft;
		savedState[11] = viewTop;
		savedState[12] = viewRight;
		savedState[13] = viewBottom;
		System.arraycopy(spriteStates, 0, savedState, 14, spriteStates.length);
		player.save();
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].save();
			}
		}
	}

	/**
	 * Active flags return to 0 so activateNearSprites re-adds those sprites near the focus; all
	 * lists are cleared, and only the player is queued, appearing at the next sync.
	 */
	public final void restoreState() {
		scrollX = savedState[0];
		scrollY = savedState[1];
		running = savedState[2] != 0;
		score = savedState[3];
		paused = savedState[4] != 0;
		setViewport(savedState[10], savedState[11], savedState[12], savedState[13]);
		System.arraycopy(savedState, 14, spriteStates, 0, spriteStates.length);
		for (int i = sprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].restore();
				if (spriteStates[i] == 1) {
					spriteStates[i] = 0;
				}
			}
		}
		drawList.removeAllElements();
		visibleSprites.removeAllElements();
		pendingAdds.removeAllElements();
		pendingRemovals.removeAllElements();
		pendingVisible.removeAllElements();
		frontStart = 0;
		addSprite(player);
		player.restore();
		cameraTarget = player;
		targetX = -1;
		targetY = -1;
	}

	// Formats milliseconds as mm:ss.
	public static String formatTime(long ms) {
		// Builds two-digit minutes and seconds: 125000 ms gives 02:05, and 100 minutes or more
		// print with three digits.
		int capacity = textBuffer.capacity();
		textBuffer.delete(0, capacity);
		int seconds = (int) ((ms / 1000L) % 60L);
		int minutes = (int) (ms / 1000L / 60L);
		textBuffer.append(minutes / 10);
		textBuffer.append(minutes % 10);
		textBuffer.append(':');
		textBuffer.append(seconds / 10);
		textBuffer.append(seconds % 10);
		return textBuffer.toString();
	}
}
