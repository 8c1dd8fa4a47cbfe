/*
 * Runs one game stage. It loads the level in steps, advances actors and event scripts every frame,
 * drives several mini-game modes, moves the camera, and paints the world and HUD through an
 * off-screen buffer. Callers pass loadStep its own return value until it yields 100. tick and
 * render depend on the actor lists, tile data and player built there. Within a running tick,
 * actors update first, then queued scripts, the current mode, proximity activation, the buffered
 * list changes and the camera. saveState and restoreState snapshot and rewind the stage, and
 * releaseResources drops it when tick handles state 3.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
    /**
     * Stage phase read by tick and render. 0 runs and draws the stage, 2 makes tick return 41, and
     * 3 releases the stage and, when another stage follows, sets 4. render draws only in phases 0
     * and 3.
     */
    public int state;

    /**
     * One Actor per placed level object, built in batches by loadStep. Index i here matches index
     * i in actorTypes, actorXs, actorYs and actorStates, and Actor.slotIndex records it.
     */
    private Actor[] actors;
    /**
     * Actors currently in the scene, kept in ascending order of Actor.state by the insertion in
     * tick. render paints the first visibleCount entries beneath the tile layer and the rest above
     * it.
     */
    private Vector visibleActors;
    /**
     * Number of leading visibleActors painted under the tiles. It is incremented when an actor
     * with state -10 is applied from pendingAdd, capped at size plus one. It is decremented, never
     * below zero, when such an actor is applied from pendingRemove.
     */
    private int visibleCount;
    /**
     * Actors updated first every frame, whether visible or not. addActor schedules an actor for
     * this list through pendingActivate when its flipped value is nonzero.
     */
    public Vector activeActors;
    /**
     * Every actor applied from pendingAdd also lands here. findActorBySlot and the proximity
     * condition of event type 0 search this list.
     */
    public Vector solidActors;
    /**
     * Buffered list changes, which tick applies only after the frame's updates and events,
     * removals before additions. This keeps the lists from being resized while they are iterated,
     * and an actor removed and re-added in one frame stays in the scene.
     */
    private Vector pendingAdd = new Vector();
    private Vector pendingRemove = new Vector();
    /**
     * Actors waiting to join activeActors; drained at the end of the frame, after pendingAdd.
     */
    private Vector pendingActivate = new Vector();
    public Actor player;
    public Actor menu;
    /**
     * Effect actor reused by applyAction, setMode and the mode 2 fire step. It appears only after
     * one of them makes it visible and adds it.
     */
    public Actor cursor;
    /**
     * Sprite shared by the cursor and by every shot that applyAction creates for actor types 26
     * and 47.
     */
    private SpriteNode cursorSprite;
    /**
     * Collision data per layer index; isBlocked tests a cell for the value 1. The first
     * solidTileIndex layers come from the level file, and the four fixed arrays follow at
     * solidTileIndex through blankTileIndex.
     */
    private byte[][] collisionLayers;
    /**
     * Indices of the four fixed collision layers, assigned consecutively after the file layers in
     * loadStep. tileIndexAt returns three of them for cells outside the bounds.
     */
    private static int solidTileIndex;
    private static int openTileIndex;
    private static int emptyTileIndex;
    private static int blankTileIndex;
    private static byte[] solidTile;
    /**
     * openTile, solidTile and blankTile all refer to this one array, whose first byte is 1, so
     * isBlocked reports index 0 of any of them as blocked. emptyTile holds no 1 and is never
     * blocked.
     */
    private static byte[] openTile = solidTile = new byte[] {1, 0, 0, 0, 0};
    private static byte[] emptyTile = new byte[] {0, 0, 0, 0, 0};
    private static byte[] blankTile = solidTile;
    /**
     * Tileset cells split into 16 by 16 images in loadStep. A tileMap value selects one, and
     * values at or beyond the array length are not drawn.
     */
    private GameEngine[] tileImages;
    /**
     * One unsigned byte per map cell, row by row with mapWidth cells per row. It selects the image
     * drawn, while tileIndexes holds each cell's collision layer.
     */
    private byte[] tileMap;
    public int mapWidth;
    public int mapHeight;
    public int mapPixelHeight;
    /**
     * World units per tile. Tile images are 16 pixels, so world values convert to screen pixels by
     * 16/24 and back by 24/16, as toScreenUnits and toViewUnits do.
     */
    public int tileWidth = 24;
    public int tileHeight = 24;
    /**
     * Top-left corner of the view in world units, clamped into the bounds by updateCamera.
     */
    public int cameraX;
    public int cameraY;
    public int screenWidth;
    /**
     * Engine screen height minus 60. The tile loop in render stops drawing rows at this height.
     */
    private int screenHeight;
    /**
     * The screen area expressed in world units, times 24/16; a 240-pixel width gives 360.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Tile range of the current bounds, derived by setBounds. Rows before minTileY or from
     * maxTileY on, and columns outside minTileX to maxTileX - 1, resolve to fixed collision layers
     * in tileIndexAt.
     */
    private int minTileX;
    private int minTileY;
    public int maxTileX;
    private int maxTileY;
    /**
     * Camera limits in world units. setBounds keeps each size at least one unit larger than the
     * view.
     */
    private int boundsX;
    private int boundsWidth;
    public int boundsY;
    public int boundsHeight;
    /**
     * Counters cleared when an event of type 6 finishes its countdown.
     */
    public int hitCounter;
    public int missCounter;
    /**
     * Actor the camera follows while targetX is -1. The proximity condition of event type 0 can
     * switch it to another solid actor.
     */
    public Actor focus;
    /**
     * Fixed camera aim in world units; -1 in targetX means follow focus instead.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Set by the easing path of updateCamera: true when that call moved neither axis. Event type 1
     * waits on it.
     */
    public boolean cameraSettled;
    /**
     * Camera step limit in world units per second, or -1 for none. Event type 1 puts it back to -1
     * once the camera settles.
     */
    public int cameraSpeed = -1;
    private GameEngine background;
    private int stageIndex;
    private int stageKind;
    /**
     * Optional preview image from the level file, one byte per pixel, previewWidth times
     * previewHeight bytes.
     */
    private byte[] previewPixels;
    private int previewWidth;
    private int previewHeight;
    /**
     * Collision layer index per cell, tileIndexCols per row. A -1 byte in the file becomes
     * solidTileIndex.
     */
    private byte[] tileIndexes;
    private int tileIndexCols;
    private int tileIndexRows;
    /**
     * Per sprite type tables filled from the level file and indexed by each placed actor's type
     * byte. An entry whose id byte has its top bit set stays null or zero.
     */
    private SpriteNode[] spriteTypes;
    private byte[][] spriteFrames;
    private byte[] spriteIds;
    private boolean[] spriteMirrored;
    /**
     * Activation reach in world units from the view center. tick adds a dormant actor once both
     * distances are within its type's reach.
     */
    private int[] spriteHitWidth;
    private int[] spriteHitHeight;
    /**
     * Type byte and start position of each placed actor. Y has already been shifted by the type's
     * anchor rule when loading ends.
     */
    private byte[] actorTypes;
    public short[] actorXs;
    public short[] actorYs;
    /**
     * Per-actor lifecycle value, saved with the stage. tick moves 0 to 1 when the actor comes near
     * the view, restoreState turns 1 back to 0, and event type 0 completes when a keyed actor
     * holds 2.
     */
    public int[] actorStates;
    /**
     * Maps the 40 script keys to actor indices; filled from type 1 entries of the level file.
     */
    public short[] actorSlotByKey;
    /**
     * Event table from loadEventTable, all arrays indexed alike. Each event has an id, a repeat
     * flag, the ids activated on completion, and the script layers run in order.
     */
    private int[] eventIds;
    private boolean[] eventFlags;
    private int[][] eventSubIds;
    /**
     * Running scripts. tick polls them from back to front so that removals inside advanceEvent
     * skip none.
     */
    public Vector eventQueue;
    /**
     * Scripts dropped from eventQueue after the frame's polling pass; the list is then cleared.
     */
    public Vector expiredEvents;
    private byte[][][] eventScripts;
    public boolean musicOn = true;
    public boolean muted = false;
    /**
     * World-space center of the view, captured at the start of each running frame before the
     * camera moves. It is used for actor activation distances.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Milliseconds of the overlay wipe. render draws the wipe while overlayType is not -1, and
     * event types 11 and 12 advance the timer by 60 per frame.
     */
    public static int overlayTimer;
    public static int overlayType;
    public GameEngine livesIcon;
    public GameEngine bannerImage;
    private GameEngine overlayImage;
    private GameEngine heartIcon;
    private GameEngine clockIcon;
    public GameEngine panelImage;
    public static SpriteNode blankSprite;
    public static SpriteNode targetSprite;
    private static SpriteNode hudSprite;
    public static int score;
    /**
     * Play time in milliseconds; every running frame adds a fixed 60.
     */
    public static long elapsedMillis = 0L;
    /**
     * Player health read just before releaseResources and passed to the result rating.
     */
    private static int savedHealth = 0;
    /**
     * Reused by drawHud and formatTime, each of which clears it before writing.
     */
    private static StringBuffer textBuffer = new StringBuffer(5);
    public static GameEngine sharedImage;
    static int pendingKeys;
    static boolean hasKeyInput;
    /**
     * Number of placed actors whose sprite type id is 9, counted while actors are read.
     */
    public static int bonusCount;
    /**
     * Set while a dialog (type 2) or touch (type 23) event is queued. It hides the clock icon and
     * stops tick from resetting the softkey labels.
     */
    public static boolean suppressHud = false;
    private static String scoreLabel;
    /**
     * Per-stage value that chooses the background and tileset. Its length is the number of stages
     * tick steps through.
     */
    public static final int[] stageKinds = {0, 0, 0, 1, 1, 2, 2, 2};
    /**
     * Event id activated right after each stage's event table loads.
     */
    private static int[] stageDelays = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Level data stream, open from loading step 15 until step 65 closes it.
     */
    private DataInputStream dataIn;
    /**
     * Per-type vertical anchor rule, needed only while actors are placed and dropped afterwards.
     */
    private byte[] spriteAnchors;
    /**
     * Start entry from the level file. Modes 0 and 2 create the default player, 3 and 4 the
     * alternate one.
     */
    private int startMode;
    private int startX;
    private int startY;
    /**
     * Key sequences, checked on frames with any key down. Each tap of the expected key advances
     * the index, and any other pressed frame restarts it.
     */
    private static int[] keyComboA = {524288, 524288, 2048};
    private static int keyComboAIndex = 0;
    private static int[] keyComboB = {2048, 524288, 524288};
    private static int keyComboBIndex = 0;
    private static boolean comboUnlocked = false;
    /**
     * Flipped by keys 512 and 1024 once keyComboB has been entered.
     */
    static boolean toggleA;
    static boolean toggleB;
    /**
     * Mini-game selector shared by tick, setMode and render. -1 is none, 2 is the reticle and
     * fire, 4 and 5 are angular balance, 6 is the two-axis timing markers and 7 is the conveyor
     * grab; 0 and 3 add nothing.
     */
    private int mode = -1;
    private SpriteNode helperSprite;
    /**
     * Per-stage flags; a 1 makes loadStep create the matching sprite for that stage.
     */
    private int[] helperStages = new int[] {0, 1, 1, 1, 1, 1, 0, 0};
    private GameEngine iconImage;
    /**
     * Balance state for modes 4 and 5. aimAngle is in degrees times 1024, and force, acceleration
     * and velocity are integrated from it each frame.
     */
    private int aimAngle;
    private int angularVel;
    private int angularAccel;
    private int angularForce;
    private SpriteNode linkSprite;
    private int[] linkStages = new int[] {0, 1, 1, 0, 0, 0, 0, 0};
    Actor reticle;
    Actor dropActor;
    /**
     * Mode 6 markers in screen pixels: ringX sweeps horizontally, then ringY vertically, and
     * ringPhase counts taps.
     */
    private int ringX;
    private int ringY;
    private int ringPhase;
    private int ringVelocity;
    private SpriteNode anchorSprite;
    private SpriteNode subAnchorB;
    private SpriteNode subAnchorA;
    private int[] weaponStages = new int[] {0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Six conveyor slots of three ints each: the image frame (-1 once grabbed), then x and y in
     * screen pixels.
     */
    private static int[] trackSlots;
    private SpriteNode gunSprite;
    private SpriteNode bodySprite;
    private int[] tankStages = new int[] {0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * Screen position of the mode 7 body sprite, set by setMode.
     */
    private static int centerX;
    private static int centerY;
    private int rollerX;
    /**
     * Vertical position of the mode 7 grabber in screen pixels. It moves between sliderBaseY and
     * the top of the body sprite.
     */
    public int sliderY;
    public int sliderBaseY;
    private int sliderVelocity;
    /**
     * Slot taken by the grabber, or -1.
     */
    public int grabbedSlot = -1;
    public boolean sliderReached = false;
    private int trackStep = 0;
    private int trackGap = 0;
    /**
     * Frames since mode 7 began; at 300 the mode ends with timedOut set.
     */
    private int elapsedTicks = 0;
    public boolean timedOut = false;
    private static int dropIndex = 0;
    /**
     * Horizontal look-ahead of the camera in world units, nudged 3 per frame toward the facing
     * side, up to one tile.
     */
    private int shipOffset;
    /**
     * Camera offset from the focused actor, and the offset it eases toward. Easing on offsets
     * means a moving focus carries the camera at once.
     */
    private int camOffsetX;
    private int camOffsetY;
    private int targetOffsetX;
    private int targetOffsetY;
    /**
     * Off-screen 240 by 240 canvas created on the first render. The world is drawn here and copied
     * to the screen 20 pixels down.
     */
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    /**
     * RGB ramp for drawGradient, from green to red.
     */
    public static int[][] colorRamp = {{0, 255, 0}, {255, 0, 0}};
    private int labelX;
    private GameEngine hintImage = null;
    // angle lookup indexed by the tenths of |dx| and |dy| relative to |dx| + |dy|
    private static final byte[] angleTable = {
            45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21,
            18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50,
            45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77,
            72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45
    };
    private static short[] sineTable;
    /**
     * Snapshot layout: camera, sound flags and score at 0-4, up to five queued scripts at 5-9,
     * tile bounds at 10-13, then one actorStates value per actor.
     */
    private int[] saveData;
    /**
     * Three particle groups of 15 particles; group g owns indices 15g to 15g+14. Positions and
     * velocities are scaled by 1024.
     */
    private static int[] particleX = new int[45];
    private static int[] particleY = new int[45];
    private static int[] particleVelX = new int[45];
    private static int[] particleVelY = new int[45];
    private static int[] particlePrevX = new int[45];
    private static int[] particlePrevY = new int[45];
    /**
     * True while a group waits to launch; false while it is in flight and being drawn.
     */
    private static boolean[] particleActive = new boolean[3];
    private static SpriteNode[] particleSprites = new SpriteNode[3];
    private static int[] particleColors = {12648448, 25019, 12258436};
    /**
     * Frames left before an armed group may launch.
     */
    private static int[] particleTimers = new int[3];
    /**
     * Launch area in screen pixels, set by initParticles.
     */
    private static int spawnMinX;
    private static int spawnMaxX;
    private static int spawnMinY;
    private static int spawnMaxY;
    private static boolean particlesEnabled = true;

    /**
     * Registers this instance as the static game reference of Actor and EventScript, so they act
     * on the most recently built GameData. It also builds the sine table before any angle lookup.
     */
    public GameData() {
        try {
            Actor.game = this;
            EventScript.state = this;
            scoreLabel = GameEngine.random(570360226);
            initSineTable();
        } catch (Exception ignored) {
        }
    }

    // Loads the stage step by step; returns the next step, 100 once loading is complete.
    public final int loadStep(int step) {
        // Each branch handles one range of step values and returns the start of the next range, so
        // a caller can spread loading over frames. The level stream is read strictly in branch
        // order, so steps must not be skipped or reordered.
        try {
            if (step < 2) {
                GameEngine.prepareLoading();
                step = 2;
                // These per-stage values are static and outlive the previous stage, so they are
                // reset here.
                bonusCount = 0;
                suppressHud = false;
            } else if (step < 5) {
                this.stageIndex = GameEngine.currentStage;
                this.stageKind = stageKinds[this.stageIndex];
                this.screenWidth = GameEngine.screenWidth;
                this.screenHeight = GameEngine.screenHeight - 60;
                this.screenHeight = GameEngine.screenHeight - 60;
                // View size in world units. With a 240 by 320 screen, screenHeight is 260, giving
                // a view of 360 by 390.
                this.viewWidth = this.screenWidth * 24 / 16;
                this.viewHeight = this.screenHeight * 24 / 16;
                // Fresh, empty actor and event lists; everything below adds to them.
                this.visibleActors = new Vector();
                this.activeActors = new Vector();
                this.solidActors = new Vector();
                this.pendingAdd = new Vector();
                this.pendingRemove = new Vector();
                this.pendingActivate = new Vector();
                this.visibleCount = 0;
                this.eventQueue = new Vector(5);
                this.expiredEvents = new Vector(2);
                step = 5;
            } else if (step < 10) {
                if (this.helperStages[this.stageIndex] == 1) {
                    this.helperSprite = new SpriteNode(37);
                }

                this.iconImage = new GameEngine(GameEngine.loadResource(33554767));
                new GameEngine(GameEngine.loadResource(33554757));
                new GameEngine(GameEngine.loadResource(33554858));
                this.overlayImage = new GameEngine(GameEngine.loadResource(33554721));
                this.clockIcon = new GameEngine(GameEngine.loadResource(33554765));
                this.heartIcon = new GameEngine(GameEngine.loadResource(33554784));
                // Static sprites shared with other classes. targetSprite starts hidden, and event
                // type 23 watches its animation.
                blankSprite = new SpriteNode(-1);
                (targetSprite = new SpriteNode(-1)).setVisible(false);
                // Sprite 30, used by the HUD and by the drop actor in dropItem.
                hudSprite = new SpriteNode(30);
                if (this.tankStages[this.stageIndex] == 1) {
                    this.gunSprite = new SpriteNode(32);
                    this.bodySprite = new SpriteNode(33);
                }

                if (this.linkStages[this.stageIndex] == 1) {
                    this.linkSprite = new SpriteNode(-1);
                    new SpriteNode(this.linkSprite);
                }

                if (this.weaponStages[this.stageIndex] == 1) {
                    this.anchorSprite = new SpriteNode(-1);
                    this.subAnchorA = new SpriteNode(this.anchorSprite);
                    this.subAnchorB = new SpriteNode(this.anchorSprite);
                }

                // The reticle is built here but joins the scene only when setMode enters mode 2.
                this.reticle = createActor(13, -1);
                initParticles();
                particlesEnabled = true;
                this.panelImage = new GameEngine(GameEngine.loadResource(33554746));
                step = 10;
            } else if (step < 15) {
                int[] backgrounds = GameEngine.settingStrings(624099590);
                if (this.stageKind == 2) {
                    this.stageKind = 1;
                }

                if (this.stageKind != 2) {
                    this.background = new GameEngine(GameEngine.loadResource(backgrounds[this.stageKind]));
                }

                int[] tileSets = GameEngine.settingStrings(624099591);
                // Clamps to the last tileset, so a stage kind beyond the list reuses the final
                // one.
                if (this.stageKind > tileSets.length - 1) {
                    this.stageKind = tileSets.length - 1;
                }

                // Tiles are cut into 16 by 16 images, the screen size of one 24-unit world tile.
                this.tileImages = GameEngine.splitImage(new GameEngine(GameEngine.loadResource(tileSets[this.stageKind])), 16, 16);
                step = 15;
            } else if (step < 18) {
                int[] levels = GameEngine.settingStrings(624099589);
                // The stream stays in dataIn across the following calls, and steps 18 to 60 each
                // read their part of it in sequence.
                this.dataIn = new DataInputStream(GameEngine.openResourceStream(levels[this.stageIndex]));
                step = 18;
            } else if (step < 22) {
                // A flag byte says whether a preview follows: width and height bytes, then width
                // times height pixel bytes.
                boolean hasPreview = this.dataIn.readBoolean();
                if (hasPreview) {
                    this.previewWidth = this.dataIn.read();
                    this.previewHeight = this.dataIn.read();
                    this.previewPixels = new byte[this.previewWidth * this.previewHeight];
                    this.dataIn.readFully(this.previewPixels);
                }

                step = 22;
            } else if (step < 25) {
                // The first byte counts the file's collision layers, and the four fixed layers
                // take the next indices. With 5 file layers, solid is 5, open 6, empty 7 and blank
                // 8, and the array has 9 entries.
                solidTileIndex = this.dataIn.read();
                emptyTileIndex = (openTileIndex = solidTileIndex + 1) + 1;
                blankTileIndex = emptyTileIndex + 1;
                this.collisionLayers = new byte[blankTileIndex + 1][];

                // Each file layer is a length byte followed by that many bytes.
                for (int layer = 0; layer < solidTileIndex; ++layer) {
                    int length = this.dataIn.read();
                    this.collisionLayers[layer] = new byte[length];
                    this.dataIn.readFully(this.collisionLayers[layer]);
                }

                this.collisionLayers[solidTileIndex] = solidTile;
                this.collisionLayers[openTileIndex] = openTile;
                this.collisionLayers[emptyTileIndex] = emptyTile;
                this.collisionLayers[blankTileIndex] = blankTile;
                step = 25;
            } else if (step < 30) {
                // Collision index grid: a column count, a row count, then one byte per cell.
                this.tileIndexCols = this.dataIn.read();
                this.tileIndexRows = this.dataIn.read();
                this.tileIndexes = new byte[this.tileIndexCols * this.tileIndexRows];
                this.dataIn.readFully(this.tileIndexes);

                for (int index = 0; index < this.tileIndexes.length; ++index) {
                    // A byte of -1 (255 in the file) marks a cell that uses the solid layer.
                    if (this.tileIndexes[index] == -1) {
                        this.tileIndexes[index] = (byte) solidTileIndex;
                    }
                }

                step = 30;
            } else if (step < 40) {
                // Each map side is a single unsigned byte, so it is at most 255 cells. The bounds
                // start as the whole map.
                this.mapWidth = this.dataIn.read();
                this.mapHeight = this.dataIn.read();
                this.mapPixelHeight = this.mapHeight * this.tileHeight;
                setBounds(0, 0, this.mapWidth, this.mapHeight);
                this.tileMap = new byte[this.mapWidth * this.mapHeight];
                this.dataIn.readFully(this.tileMap);
                step = 40;
            } else if (step < 50) {
                // Sprite type records: an id byte, a sprite reference, an anchor, a length, a
                // mirror flag, two reach bytes and the frame data.
                int typeCount = this.dataIn.read();
                this.spriteTypes = new SpriteNode[typeCount];
                this.spriteIds = new byte[typeCount];
                this.spriteFrames = new byte[typeCount][];
                this.spriteMirrored = new boolean[typeCount];
                this.spriteHitWidth = new int[typeCount];
                this.spriteHitHeight = new int[typeCount];
                this.spriteAnchors = new byte[typeCount];

                for (int type = 0; type < typeCount; ++type) {
                    int id;
                    // An id byte with its top bit set marks a type with no record. Its table
                    // entries stay empty and no further bytes are read for it. Id 127 is stored as
                    // -1.
                    if (((id = this.dataIn.read()) & 0x80) == 0) {
                        if (id == 127) {
                            id = -1;
                        }

                        this.spriteIds[type] = (byte) id;
                        int spriteRef;
                        // A reference with its top bit set reuses the sprite of an earlier type
                        // index, given by the low seven bits. If that slot is still empty, a new
                        // sprite is created from that index.
                        if (((spriteRef = this.dataIn.read() & 0xff) & 0x80) != 0) {
                            int shared = spriteRef & 0x7f;
                            if (this.spriteTypes[shared] != null) {
                                this.spriteTypes[type] = this.spriteTypes[shared];
                            } else {
                                this.spriteTypes[type] = new SpriteNode(SpriteNode.typeIds[shared]);
                            }
                        } else {
                            this.spriteTypes[type] = new SpriteNode(SpriteNode.typeIds[spriteRef]);
                        }

                        this.spriteAnchors[type] = this.dataIn.readByte();
                        // The length byte also counts the mirror flag and the two reach bytes, so
                        // 3 is subtracted to get the frame data length.
                        int frameLength = this.dataIn.read() - 3;
                        this.spriteMirrored[type] = this.dataIn.read() == 1;
                        byte hitWidth = this.dataIn.readByte();
                        byte hitHeight = this.dataIn.readByte();
                        // Reach rule per axis: a negative byte gives half the view plus the sprite
                        // size, zero gives the full view plus the sprite size, and a positive byte
                        // gives that many tiles. A width byte of 3 gives 72 world units.
                        if (hitWidth < 0) {
                            if (this.spriteTypes[type] != null) {
                                this.spriteHitWidth[type] = this.viewWidth / 2 + this.spriteTypes[type].getWidth();
                            }
                        } else if (hitWidth == 0) {
                            this.spriteHitWidth[type] = this.viewWidth + this.spriteTypes[type].getWidth();
                        } else {
                            this.spriteHitWidth[type] = (hitWidth & 0xff) * this.tileWidth;
                        }

                        if (hitHeight < 0) {
                            if (this.spriteTypes[type] != null) {
                                this.spriteHitHeight[type] = this.viewHeight / 2 + this.spriteTypes[type].getHeight();
                            }
                        } else if (hitHeight == 0) {
                            this.spriteHitHeight[type] = this.viewHeight + this.spriteTypes[type].getHeight();
                        } else {
                            this.spriteHitHeight[type] = (hitHeight & 0xff) * this.tileHeight;
                        }

                        this.spriteFrames[type] = new byte[frameLength];
                        this.dataIn.readFully(this.spriteFrames[type]);
                    }
                }

                step = 50;
            } else if (step < 60) {
                // The actor count is read as two raw bytes and combined by GameEngine.readShort.
                byte[] countBytes;
                (countBytes = new byte[2])[0] = this.dataIn.readByte();
                countBytes[1] = this.dataIn.readByte();
                short actorCount = GameEngine.readShort(countBytes);
                this.actors = new Actor[actorCount];
                this.actorTypes = new byte[actorCount];
                this.actorXs = new short[actorCount];
                this.actorYs = new short[actorCount];
                this.actorStates = new int[actorCount];

                for (int index = 0; index < actorCount; ++index) {
                    this.actorTypes[index] = this.dataIn.readByte();
                    // Actors of sprite type id 9 are counted into bonusCount.
                    if (this.spriteIds[this.actorTypes[index]] == 9) {
                        ++bonusCount;
                    }

                    SpriteNode sprite = this.spriteTypes[this.actorTypes[index]];
                    this.actorXs[index] = this.dataIn.readShort();
                    this.actorYs[index] = this.dataIn.readShort();
                    // Anchor 0 moves the start Y up by half the sprite height, plus one more for
                    // odd heights (height 7 moves it up 3 and then 1, 4 in all). Anchor 1 moves it
                    // down by half the height, and other values leave it unchanged.
                    if (this.spriteAnchors[this.actorTypes[index]] == 0) {
                        int height = sprite.getHeight();
                        this.actorYs[index] -= height >> 1;
                        if (height % 2 != 0) {
                            --this.actorYs[index];
                        }
                    } else if (this.spriteAnchors[this.actorTypes[index]] == 1) {
                        this.actorYs[index] += sprite.getHeight() >> 1;
                    }
                }

                // Anchors are needed only for the placement above.
                this.spriteAnchors = null;
                step = 60;
            } else if (step < 65) {
                // Entry records: types 0, 2, 3 and 4 set the player start, with the last one read
                // winning, and type 1 maps a key byte to an actor index. Other types read nothing
                // more.
                this.actorSlotByKey = new short[40];
                short entryCount = this.dataIn.readShort();

                for (int index = 0; index < entryCount; ++index) {
                    int entryType;
                    switch (entryType = this.dataIn.read()) {
                        case 0:
                        case 2:
                            this.startX = this.dataIn.readShort();
                            this.startY = this.dataIn.readShort();
                            this.startMode = entryType;
                            break;
                        case 1: {
                            int key = this.dataIn.read();
                            short slot = this.dataIn.readShort();
                            this.actorSlotByKey[key] = slot;
                            break;
                        }
                        case 3:
                        case 4:
                            this.startX = this.dataIn.readShort();
                            this.startY = this.dataIn.readShort();
                            this.startMode = entryType;
                            break;
                        default:
                            break;
                    }
                }

                step = 65;
            } else if (step < 68) {
                // Reading is finished, so the stream is closed and dropped before the actors are
                // created.
                this.dataIn.close();
                this.dataIn = null;
                System.gc();
                step = 68;
            } else if (step < 70) {
                // The start mode picks the player: sprite 0 with type 0 for modes 0 and 2, sprite
                // 21 with type 30 for modes 3 and 4. Modes 2 and 4 also set facing 0 and start a
                // fixed animation.
                switch (this.startMode) {
                    case 0:
                    case 2:
                        this.player = createActor(0, 0);
                        addActor(this.player);
                        this.player.placeAligned(this.startX, this.startY, 0);
                        if (this.startMode == 2) {
                            this.player.facing = 0;
                            this.player.startAnimation(0, false);
                        }
                        break;
                    case 3:
                    case 4:
                        this.player = createActor(21, 30);
                        addActor(this.player);
                        this.player.placeAligned(this.startX, this.startY, 0);
                        if (this.startMode == 4) {
                            this.player.facing = 0;
                            this.player.startAnimation(1, false);
                        }
                        break;
                    default:
                        break;
                }

                step = 70;
            } else if (step < 90) {
                // actors are created in twenty batches, one per step
                int batch = this.actorTypes.length / 20 + 1;
                // Each batch covers length/20 + 1 actors, so the twenty steps 70 to 89 always
                // reach the end. With 45 actors the batch is 3, and steps from 85 on create
                // nothing.
                int first = (step - 70) * batch;
                int end = first + batch > this.actorTypes.length ? this.actorTypes.length : first + batch;

                for (int index = first; index < end; ++index) {
                    this.actors[index] = new Actor(this.spriteTypes[this.actorTypes[index]], this.spriteIds[this.actorTypes[index]], this.spriteMirrored[this.actorTypes[index]], this.spriteFrames[this.actorTypes[index]], this.actorXs[index], this.actorYs[index], 2);
                    this.actors[index].slotIndex = index;
                }

                ++step;
            } else if (step < 95) {
                // Loads the event table and starts the stage's initial event.
                loadEventTable(this.stageIndex, stageDelays[this.stageIndex]);
                step = 95;
            } else if (step < 99) {
                // The menu and cursor actors start hidden. The cursor shares cursorSprite with
                // shots from applyAction.
                this.menu = createActor(1, 4);
                this.menu.body.setVisible(false);
                this.cursorSprite = new SpriteNode(19);
                this.cursor = createActorAt(this.cursorSprite, 25, 0, 0);
                this.cursor.body.setVisible(false);
                step = 99;
            } else if (step < 100) {
                // Final reset. The camera snaps to the player without easing, and saveData is
                // sized for 14 fixed slots plus one per actor. The first snapshot is taken here,
                // so a later restoreState returns to this start.
                this.musicOn = true;
                this.muted = false;
                overlayType = -1;
                this.hitCounter = 0;
                this.missCounter = 0;
                this.shipOffset = 0;
                this.targetX = -1;
                this.targetY = -1;
                this.focus = this.player;
                updateCamera(0, true);
                score = 0;
                this.mode = -1;
                this.saveData = new int[14 + this.actorStates.length];
                saveState();
                this.state = 0;
                step = 100;
                elapsedMillis = 0L;
            }
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }

        return step;
    }

    /**
     * Unloads every sprite kind the stage used through GameEngine.unloadSprite, then clears the
     * instance and static references. It dereferences player, cursor, menu, targetSprite and the
     * particle sprites without checks, so the stage must be fully loaded; tick calls it while
     * handling state 3.
     */
    public final void releaseResources() {
        int index = this.spriteTypes.length;

        while (--index >= 0) {
            int kind;
            // Types with no record, or with sprite kind -1, are skipped. Types that share one
            // sprite each call unloadSprite for it.
            if (this.spriteTypes[index] != null && (kind = this.spriteTypes[index].sprite.kind) != -1) {
                GameEngine.unloadSprite(kind, 0);
            }
        }

        // The player, menu, cursor and extra sprites are not in spriteTypes, so they are unloaded
        // one by one.
        GameEngine.unloadSprite(this.player.body.sprite.kind, 0);
        if (blankSprite != null) {
            GameEngine.unloadSprite(blankSprite.sprite.kind, 0);
        }

        GameEngine.unloadSprite(targetSprite.sprite.kind, 0);
        if (hudSprite != null) {
            // The HUD sprite unloads its current frame rather than frame 0.
            GameEngine.unloadSprite(hudSprite.sprite.kind, hudSprite.sprite.frame);
        }

        if (this.gunSprite != null) {
            GameEngine.unloadSprite(this.gunSprite.sprite.kind, 0);
        }

        if (this.bodySprite != null) {
            GameEngine.unloadSprite(this.bodySprite.sprite.kind, 0);
        }

        if (this.linkSprite != null) {
            GameEngine.unloadSprite(this.linkSprite.sprite.kind, 0);
        }

        if (this.anchorSprite != null) {
            GameEngine.unloadSprite(this.anchorSprite.sprite.kind, 0);
        }

        if (this.subAnchorA != null) {
            GameEngine.unloadSprite(this.subAnchorA.sprite.kind, 0);
        }

        if (this.subAnchorB != null) {
            GameEngine.unloadSprite(this.subAnchorB.sprite.kind, 0);
        }

        GameEngine.unloadSprite(this.cursor.body.sprite.kind, 0);
        GameEngine.unloadSprite(this.menu.body.sprite.kind, 0);
        if (this.helperSprite != null) {
            GameEngine.unloadSprite(this.helperSprite.sprite.kind, 0);
        }

        if (this.reticle != null) {
            GameEngine.unloadSprite(this.reticle.body.sprite.kind, 0);
        }

        for (index = 0; index < particleSprites.length; ++index) {
            GameEngine.unloadSprite(particleSprites[index].sprite.kind, 0);
        }

        // Static fields are cleared as well, since they would otherwise keep this stage's data
        // reachable after the instance is gone.
        this.visibleActors = null;
        this.activeActors = null;
        this.solidActors = null;
        this.pendingAdd = null;
        this.pendingRemove = null;
        this.pendingActivate = null;
        this.actors = null;

        for (index = 0; index < 3; ++index) {
            particleSprites[index] = null;
        }

        this.saveData = null;
        this.linkSprite = null;
        this.anchorSprite = null;
        this.subAnchorA = null;
        this.livesIcon = null;
        this.bannerImage = null;
        this.heartIcon = null;
        this.overlayImage = null;
        this.clockIcon = null;
        this.panelImage = null;
        blankSprite = null;
        targetSprite = null;
        hudSprite = null;
        this.helperSprite = null;
        this.iconImage = null;
        this.bodySprite = null;
        this.gunSprite = null;
        trackSlots = null;
        this.background = null;
        this.tileImages = null;
        this.player = null;
        this.menu = null;
        this.cursor = null;
        this.reticle = null;
        this.dropActor = null;
        this.collisionLayers = null;
        this.tileMap = null;
        this.previewPixels = null;
        this.tileIndexes = null;
        this.spriteTypes = null;
        this.spriteIds = null;
        this.spriteFrames = null;
        this.spriteMirrored = null;
        this.spriteHitWidth = null;
        this.spriteHitHeight = null;
        this.actorTypes = null;
        this.actorXs = null;
        this.actorYs = null;
        this.actorStates = null;
        this.eventQueue = null;
        this.expiredEvents = null;
        this.eventScripts = null;
        this.eventSubIds = null;
        this.eventIds = null;
        this.eventFlags = null;
        this.focus = null;
        System.gc();
    }

    /**
     * Takes tile coordinates, with left and top inclusive and right and bottom exclusive, and
     * stores world units. Each area is widened to at least viewWidth + 1 and pulled left or up if
     * it would end short of a full view. On a 50-tile-wide map with viewWidth 360, boundsX =
     * min(0, 1200 - 361) = 0 and boundsWidth = 1200, giving tile columns 0 to 49 for tileIndexAt.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        this.boundsX = Math.min(left * this.tileWidth, right * this.tileWidth - this.viewWidth - 1);
        this.boundsY = Math.min(top * this.tileHeight, bottom * this.tileHeight - this.viewHeight - 1);
        this.boundsWidth = Math.max((right - left) * this.tileWidth, this.viewWidth + 1);
        this.boundsHeight = Math.max((bottom - top) * this.tileHeight, this.viewHeight + 1);
        this.minTileX = (this.boundsX + 1) / this.tileWidth;
        this.minTileY = (this.boundsY + 1) / this.tileHeight;
        this.maxTileX = (this.boundsX + this.boundsWidth) / this.tileWidth;
        this.maxTileY = (this.boundsY + this.boundsHeight) / this.tileHeight;
    }

    /**
     * Reads the stage's event table. It starts with a count byte, then for each event a short id,
     * a repeat flag, a counted list of short follow-up ids and a counted list of length-prefixed
     * script layers. Unless eventId is -1, that event starts at once. IOExceptions propagate to
     * loadStep.
     */
    private void loadEventTable(int stage, int eventId) throws IOException {
        int[] paths = GameEngine.settingStrings(624099585);
        DataInputStream stream = new DataInputStream(GameEngine.openResourceStream(paths[stage]));
        int count = stream.read();
        this.eventScripts = new byte[count][][];
        this.eventSubIds = new int[count][];
        this.eventIds = new int[count];
        this.eventFlags = new boolean[count];

        for (int e = 0; e < count; ++e) {
            this.eventIds[e] = stream.readShort();
            this.eventFlags[e] = stream.readBoolean();
            int subCount = stream.read();
            this.eventSubIds[e] = new int[subCount];

            for (int k = 0; k < subCount; ++k) {
                this.eventSubIds[e][k] = stream.readShort();
            }

            int scriptCount = stream.read();
            this.eventScripts[e] = new byte[scriptCount][];

            for (int k = 0; k < scriptCount; ++k) {
                int len = stream.read();
                this.eventScripts[e][k] = new byte[len];
                stream.readFully(this.eventScripts[e][k]);
            }
        }

        stream.close();
        if (eventId != -1) {
            activateEvent(eventId);
        }
    }

    /**
     * Called when a script completes. It removes the script and queues the next layer of the same
     * event, carrying over the payload and target. After the last layer, a repeat-flagged event
     * starts again through its own id, and any other event activates each of its follow-up ids.
     * With three layers, layers 0, 1 and 2 run one after another before the follow-ups.
     */
    private void advanceEvent(EventScript script) {
        this.eventQueue.removeElement(script);
        if (script.payload != null) {
            if (script.layer < script.payload.length - 1) {
                int next = script.layer + 1;
                EventScript following;
                (following = new EventScript(script.payload[next], next)).payload = script.payload;
                following.targetId = script.targetId;
                queueEvent(following);
                return;
            }

            if (script.targetId != -1) {
                if (this.eventFlags[script.targetId]) {
                    activateEvent(this.eventIds[script.targetId]);
                    return;
                }

                for (int index = 0; index < this.eventSubIds[script.targetId].length; ++index) {
                    activateEvent(this.eventSubIds[script.targetId][index]);
                }
            }
        }
    }

    /**
     * Queues a script according to the nextState it was created with. 1 means it is already
     * complete, so the chain advances at once and the script is not kept. 2 advances the chain and
     * also keeps this script running, detached from payload and target, so it never advances the
     * chain again. Any other value just queues it.
     */
    private void queueEvent(EventScript script) {
        if (script.nextState == 1) {
            advanceEvent(script);
            return;
        }

        if (script.nextState == 2) {
            advanceEvent(script);
            this.eventQueue.addElement(script);
            script.payload = null;
            script.targetId = -1;
            return;
        }

        this.eventQueue.addElement(script);
    }

    /**
     * Starts an event at layer 0 with its whole layer list as payload; ids not in the table are
     * ignored.
     */
    private void activateEvent(int eventId) {
        int index;
        if ((index = findEventIndex(eventId)) != -1) {
            EventScript script;
            (script = new EventScript(this.eventScripts[index][0], 0)).payload = this.eventScripts[index];
            script.targetId = (byte) index;
            queueEvent(script);
        }
    }

    /**
     * Linear search returning the first table position that holds the id, or -1.
     */
    public final int findEventIndex(int eventId) {
        for (int index = 0; index < this.eventIds.length; ++index) {
            if (this.eventIds[index] == eventId) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Builds an actor with a new sprite of the given id at the origin, unmirrored and without
     * frame data. Unlike the level actors built in loadStep, its last argument is 0.
     */
    private static Actor createActor(int spriteId, int type) {
        return new Actor(new SpriteNode(spriteId), type, false, null, 0, 0, 0);
    }

    /**
     * Like createActor but with a given sprite, which several actors may share, and a given
     * position.
     */
    private static Actor createActorAt(SpriteNode sprite, int type, int x, int y) {
        return new Actor(sprite, type, false, null, x, y, 0);
    }

    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Advances the stage by one 60 ms frame and returns a code. It returns 0 normally, 41 in state
     * 2, 42 once a stage is cleared and another follows, and 47 after the last stage. The key
     * sequences are checked first, in every state.
     */
    public final int tick(int frame) {
        // hidden key sequences
        if (GameEngine.pressedKeys != 0) {
            // Completing keyComboA raises unlockedStage to 7, the last stage index. Completing
            // keyComboB lets keys 512 and 1024 flip toggleA and toggleB.
            if (GameEngine.isKeyTapped(keyComboA[keyComboAIndex])) {
                if (++keyComboAIndex == keyComboA.length) {
                    GameEngine.unlockedStage = 7;
                    keyComboAIndex = 0;
                }
            } else {
                keyComboAIndex = 0;
            }

            if (GameEngine.isKeyTapped(keyComboB[keyComboBIndex])) {
                if (++keyComboBIndex == keyComboB.length) {
                    comboUnlocked = true;
                    keyComboBIndex = 0;
                }
            } else {
                keyComboBIndex = 0;
            }
        }

        if (comboUnlocked) {
            if (GameEngine.isKeyTapped(512)) {
                toggleA = !toggleA;
            } else if (GameEngine.isKeyTapped(1024)) {
                toggleB = !toggleB;
            }
        }

        int result = 0;
        switch (this.state) {
            case 0: {
                // the simulation advances in fixed 60 ms steps
                elapsedMillis += (long) 60;
                // View center in world units, taken before anything moves this frame.
                this.cameraTargetX = this.cameraX + this.viewWidth / 2;
                this.cameraTargetY = this.cameraY + this.viewHeight / 2;
                int activeCount = this.activeActors.size();

                // Active actors update first, then visible actors not in the active list, so no
                // actor updates twice in one frame.
                for (int index = 0; index < activeCount; ++index) {
                    ((Actor) this.activeActors.elementAt(index)).update(60);
                }

                int visibleTotal = this.visibleActors.size();

                for (int index = 0; index < visibleTotal; ++index) {
                    Actor actor = (Actor) this.visibleActors.elementAt(index);
                    if (!this.activeActors.contains(actor)) {
                        actor.update(60);
                    }
                }

                // Softkey labels are reset unless the previous frame suppressed the HUD.
                // suppressHud is then recomputed from the queued events below.
                if (!suppressHud) {
                    GameEngine.setSoftkeyLabels(256);
                }

                suppressHud = false;

                // Polling runs from back to front. advanceEvent removes the current script and may
                // append new ones at the end, and neither change moves scripts still to be
                // visited. A condition met this frame sets nextState to 1, and the script advances
                // at the bottom of the loop.
                for (int index = this.eventQueue.size() - 1; index >= 0; --index) {
                    EventScript event = (EventScript) this.eventQueue.elementAt(index);
                    switch (event.eventType) {
                        case 0:
                            // Area trigger: completes when the focus actor's bounds overlap the
                            // rectangle x, y, width, height in intArgs[1..4]. For example, a body
                            // spanning 100-120 meets a rectangle starting at 110 with width 50.
                            if (event.intArgs[0] == 0) {
                                SpriteNode body = EventScript.state.focus.body;
                                int left = body.x + body.getBoundsLeft();
                                int right = left + body.getBoundsWidth();
                                int top = body.y + body.getBoundsTop();
                                int bottom = top + body.getBoundsHeight();
                                if (left < event.intArgs[1] + event.intArgs[3] && right >= event.intArgs[1] && top < event.intArgs[2] + event.intArgs[4] && bottom >= event.intArgs[2]) {
                                    event.nextState = 1;
                                }
                                break;
                            }

                            if (event.intArgs[0] == 1) {
                                // With a positive radius in intArgs[2], the first solid actor
                                // within that distance of the player on both axes becomes the
                                // camera focus and the event completes.
                                if (event.intArgs[2] > 0) {
                                    int playerX = EventScript.state.player.body.x;
                                    int playerY = EventScript.state.player.body.y;
                                    int solidCount = EventScript.state.solidActors.size();

                                    for (int other = 0; other < solidCount; ++other) {
                                        Actor actor = (Actor) EventScript.state.solidActors.elementAt(other);
                                        if (Math.abs(playerX - actor.body.x) < event.intArgs[2] && Math.abs(playerY - actor.body.y) < event.intArgs[2]) {
                                            EventScript.state.focus = actor;
                                            event.nextState = 1;
                                            break;
                                        }
                                    }
                                }

                                // Keyed check on key intArgs[1]. If that actor is in the scene,
                                // the event completes once its stateCounter reaches 0. If it is
                                // not, the event completes when the actor's stored state is 2.
                                if (event.boolArgs[0]) {
                                    Actor target;
                                    if ((target = EventScript.state.findActorBySlot(event.intArgs[1])) != null) {
                                        if (target.stateCounter == 0) {
                                            event.nextState = 1;
                                        }
                                        break;
                                    }

                                    short slot = EventScript.state.actorSlotByKey[event.intArgs[1]];
                                    if (EventScript.state.actorStates[slot] == 2) {
                                        event.nextState = 1;
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Waits for the camera to stop, then lifts any speed cap.
                            if (EventScript.state.cameraSettled) {
                                EventScript.state.cameraSpeed = -1;
                                event.nextState = 1;
                            }
                            break;
                        case 2:
                            // Waits for the dialog state to return to 0, then clears the dialog
                            // flag and held keys.
                            if (GameEngine.dialogState == 0) {
                                GameEngine.dialogActive = false;
                                GameEngine.clearHeldKeys();
                                event.nextState = 1;
                            }
                            break;
                        case 3:
                            // Waits until player stateData 12 and 13 are both -1, then sets bit 1
                            // of the player's mode.
                            if (EventScript.state.player.stateData[12] == -1 && EventScript.state.player.stateData[13] == -1) {
                                EventScript.state.player.mode |= 1;
                                GameEngine.clearHeldKeys();
                                GameEngine.clearHeldKeys();
                                event.nextState = 1;
                            }
                            break;
                        case 5:
                            // Timer. When boolArgs[0] is set, it first waits for the player to
                            // land, then counts intArgs[0] milliseconds down by 60 per frame. A
                            // value of 500 completes on the ninth counting frame.
                            if (event.boolArgs[0]) {
                                if (EventScript.state.player.onGround) {
                                    event.boolArgs[0] = false;
                                }
                                break;
                            }

                            event.intArgs[0] -= 60;
                            if (event.intArgs[0] <= 0) {
                                event.nextState = 1;
                            }
                            break;
                        case 6:
                            // Same countdown without the landing wait; on completion it also
                            // clears both hit counters.
                            event.intArgs[0] -= 60;
                            if (event.intArgs[0] <= 0) {
                                EventScript.state.hitCounter = 0;
                                EventScript.state.missCounter = 0;
                                event.nextState = 1;
                            }
                            break;
                        case 7:
                            event.nextState = 1;
                            break;
                        case 11:
                            // Overlay wait of 1200 ms, 20 frames of 60 ms. Type 11 then hides the
                            // overlay, while type 12 leaves it drawn.
                            if ((overlayTimer += 60) >= 1200) {
                                overlayType = -1;
                                event.nextState = 1;
                            }
                            break;
                        case 12:
                            if ((overlayTimer += 60) >= 1200) {
                                event.nextState = 1;
                            }
                            break;
                        case 17:
                            event.nextState = 1;
                            break;
                        case 22:
                            // Completes once the mini-game mode has returned to -1.
                            if (EventScript.state.mode == -1) {
                                event.nextState = 1;
                            }
                            break;
                        case 23:
                            // Completes as soon as targetSprite has no sprite kind or its
                            // animation has finished. In the second case it registers a touch area
                            // of the sprite's size near the bottom of the screen.
                            if (targetSprite.sprite.kind == -1) {
                                event.suspended = true;
                            } else if (GameEngine.isAnimationFinished(targetSprite.sprite.frameData)) {
                                event.suspended = true;
                            }

                            if (event.suspended) {
                                if (targetSprite.sprite.kind == -1) {
                                    GameEngine.clearHeldKeys();
                                } else {
                                    GameEngine.clearHeldKeys();
                                    int left = targetSprite.getBoundsLeft();
                                    int bottom = targetSprite.getBoundsTop() + targetSprite.getBoundsHeight();
                                    int width = targetSprite.getBoundsWidth();
                                    int height = targetSprite.getBoundsHeight();
                                    GameEngine.setTouchArea(left, GameEngine.screenHeight - (GameEngine.screenHeight >> 4) + bottom, width, height, 5);
                                }

                                event.nextState = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // Dialog (type 2) and touch (type 23) scripts switch the softkey labels to 512
                    // and hide the clock icon.
                    if (event.eventType == 2 || event.eventType == 23) {
                        suppressHud = true;
                        GameEngine.setSoftkeyLabels(512);
                    }

                    if (event.nextState == 1) {
                        advanceEvent(event);
                    }
                }

                // Scripts listed in expiredEvents leave the queue only after the polling pass, and
                // the list is then emptied.
                for (int index = 0; index < this.expiredEvents.size(); ++index) {
                    this.eventQueue.removeElement(this.expiredEvents.elementAt(index));
                }

                this.expiredEvents.removeAllElements();

                // Recomputed after the removals, so suppressHud reflects only scripts still
                // queued.
                for (int index = this.eventQueue.size() - 1; index >= 0; --index) {
                    EventScript event;
                    if ((event = (EventScript) this.eventQueue.elementAt(index)).eventType == 2 || event.eventType == 23) {
                        suppressHud = true;
                    }
                }

                // Modes 4 and 5 run the balance branch further below, and mode 0 does nothing.
                // Modes 6, 2 and 7 are handled here.
                if (this.mode != 4 && this.mode != 5) {
                    if (this.mode != 0) {
                        if (this.mode == 6) {
                            if (GameEngine.isKeyTapped(16)) {
                                // Mode 6 timing. The first fire tap stops the horizontal sweep and
                                // starts the vertical one. The second tap counts as a hit when
                                // both markers are within 5 pixels of the point (screen center,
                                // 60), setting cursor stateData[0] to 0, and otherwise to 1.
                                if (this.ringPhase == 0) {
                                    this.ringVelocity = 5;
                                    ++this.ringPhase;
                                } else if (this.ringPhase == 1) {
                                    if (Math.abs(this.ringX - GameEngine.screenWidth / 2) < 6 && Math.abs(this.ringY - 60) < 6) {
                                        this.player.queueAnimation(13, false);
                                        this.cursor.queueAnimation(1, false);
                                        this.cursor.stateData[0] = 0;
                                    } else {
                                        this.player.queueAnimation(13, false);
                                        this.cursor.queueAnimation(1, false);
                                        this.cursor.stateData[0] = 1;
                                    }

                                    ++this.ringPhase;
                                }
                            }

                            // The sweeps move 5 pixels per frame, ringX between center - 20 and
                            // center + 20 and ringY between 40 and 80, reversing at the ends.
                            if (this.ringPhase == 0) {
                                this.ringX += this.ringVelocity;
                                if (this.ringX >= GameEngine.screenWidth / 2 + 20) {
                                    this.ringVelocity = -5;
                                } else if (this.ringX <= GameEngine.screenWidth / 2 - 20) {
                                    this.ringVelocity = 5;
                                }
                            } else if (this.ringPhase == 1) {
                                this.ringY += this.ringVelocity;
                                if (this.ringY >= 80) {
                                    this.ringVelocity = -5;
                                } else if (this.ringY <= 40) {
                                    this.ringVelocity = 5;
                                }
                            }
                        } else if (this.mode == 2) {
                            // Mode 2 keeps the reticle at the horizontal center, a quarter of the
                            // way down the view. The sum is shifted into fixed point as a whole,
                            // because + binds tighter than <<.
                            this.reticle.setPosition(this.cameraX + (this.viewWidth >> 1) << 10, this.cameraY + (this.viewHeight >> 2) << 10);
                            // Once the fire cooldown in player stateData[19] is over, each
                            // interaction cycles the reticle through animations 6, 7 and 8.
                            if (this.player.stateData[19] <= 0 && this.reticle.isInteracting()) {
                                dropIndex = (dropIndex + 1) % 3;
                                this.reticle.queueAnimation(6 + dropIndex, false);
                            }

                            int count = this.visibleActors.size();
                            Actor target = null;
                            int index = 0;
                            // When a visible type 27 actor exists, the reticle's visibility
                            // follows whether the player overlaps the first such actor.
                            while (index < count) {
                                if ((target = (Actor) this.visibleActors.elementAt(index)).type != 27) {
                                    index++;
                                    continue;
                                }

                                if (this.player.body.intersects(target.body)) {
                                    this.reticle.body.setVisible(true);
                                } else {
                                    this.reticle.body.setVisible(false);
                                }
                                break;
                            }

                            // Firing needs the player on the ground, a visible reticle, a fire
                            // tap, no cooldown, and a cursor that is neither shown, in the scene,
                            // nor pending. Reticle animation 6, 7 or 8 selects action 0, 2 or 4.
                            if (this.player.onGround && this.reticle.body.isVisible() && GameEngine.isKeyTapped(16) && !this.cursor.body.isVisible()
                                    && this.player.stateData[19] == 0 && !this.visibleActors.contains(this.cursor)
                                    && !this.pendingAdd.contains(this.cursor) && !this.pendingRemove.contains(this.cursor)) {
                                if (this.reticle.isInState(6)) {
                                    applyAction(this.player, 0);
                                } else if (this.reticle.isInState(7)) {
                                    applyAction(this.player, 2);
                                } else if (this.reticle.isInState(8)) {
                                    applyAction(this.player, 4);
                                }

                                // A cooldown of 100 frames, counted down below and floored at 0.
                                this.player.stateData[19] = 100;
                                this.reticle.queueAnimation(9, false);
                                Actor.onFire();
                                GameEngine.inputDelay = 0;
                                this.player.stateData[8] = 2;
                                this.player.queueAnimation(13, false);
                                if (index < count && this.player.body.intersects(target.body)) {
                                    this.cursor.stateData[0] = 0;
                                } else {
                                    this.cursor.stateData[0] = 1;
                                }
                            }

                            this.player.stateData[19]--;
                            if (this.player.stateData[19] < 0) {
                                this.player.stateData[19] = 0;
                            }
                        } else if (this.mode != 3 && this.mode == 7) {
                            // Mode 7 ends after 300 frames, 18 seconds at 60 ms, with timedOut
                            // set.
                            ++this.elapsedTicks;
                            if (this.elapsedTicks >= 300) {
                                setMode(-1);
                                this.timedOut = true;
                            } else {
                                // Conveyor limits in screen pixels; the bodySprite bounds are in
                                // world units and are scaled by 16/24.
                                int trackLeft = centerX + (this.bodySprite.getBoundsLeft() << 4) / 24;
                                int trackWidth = (this.bodySprite.getBoundsWidth() << 4) / 24;
                                int wrapped = -1;

                                // All six slots move right by trackStep. A slot that passes the
                                // right edge jumps behind its predecessor, one trackGap to its
                                // left, which keeps the spacing; slot 0 follows slot 5.
                                for (int slot = 0; slot < 6; ++slot) {
                                    trackSlots[slot * 3 + 1] += this.trackStep;
                                    if (trackSlots[slot * 3 + 1] >= trackLeft + trackWidth) {
                                        wrapped = slot;
                                    }
                                }

                                if (wrapped != -1) {
                                    int previous = wrapped - 1 < 0 ? 5 : wrapped - 1;
                                    trackSlots[wrapped * 3 + 1] = trackSlots[previous * 3 + 1] - this.trackGap;
                                }

                                // The grabber descends at +3 per frame. On reaching the body top
                                // with nothing held, it reverses at -3 and takes the remaining
                                // slot whose center is nearest centerX, if that distance is within
                                // the gun bounds width in screen pixels. bestDistance starts at
                                // 100, so slots 100 or more pixels away are never chosen.
                                this.sliderY += this.sliderVelocity;
                                int bestDistance = 100;
                                int halfWidth = this.gunSprite.getWidth() >> 1;
                                if (this.sliderY >= centerY + (this.bodySprite.getBoundsTop() << 4) / 24) {
                                    if (this.grabbedSlot == -1) {
                                        this.sliderVelocity = -3;

                                        for (int slot = 0; slot < 6; ++slot) {
                                            if (trackSlots[slot * 3] != -1 && bestDistance > Math.abs(trackSlots[slot * 3 + 1] + halfWidth - centerX)) {
                                                bestDistance = Math.abs(trackSlots[slot * 3 + 1] + halfWidth - centerX);
                                                this.grabbedSlot = slot;
                                            }
                                        }

                                        if (bestDistance <= (this.gunSprite.getBoundsWidth() << 4) / 24) {
                                            trackSlots[this.grabbedSlot * 3] = -1;
                                        } else {
                                            this.grabbedSlot = -1;
                                        }
                                    }
                                } else if (this.sliderY <= this.sliderBaseY && this.sliderVelocity < 0) {
                                    this.sliderReached = true;
                                    this.sliderY = this.sliderBaseY;
                                    this.sliderVelocity = 0;
                                }

                                // A drop starts only while the grabber rests empty at the top.
                                if ((GameEngine.isKeyTapped(32768) || GameEngine.isKeyTapped(16777216)) && this.grabbedSlot == -1 && this.sliderVelocity == 0) {
                                    this.sliderVelocity = 3;
                                }
                            }
                        }
                    }
                } else if (Math.abs(this.angularVel) >= 25600) {
                    if (this.mode == 5) {
                        this.player.stateData[15] = 20;
                        this.player.mode = 0;
                        setMode(-1);
                    } else if (this.player.type == 30) {
                        if (this.player.isInState(11)) {
                            this.player.speedX = 0;
                            this.player.queueAnimation(12, false);
                        } else if (this.player.isInState(12) && this.player.isInteracting()) {
                            this.player.speedX = 0;
                            setMode(-1);
                        }
                    } else if (this.player.type == 0) {
                        if (this.player.isInState(11)) {
                            this.player.speedX = 0;
                            this.player.queueAnimation(23, false);
                        } else if (this.player.isInState(23) && this.player.isInteracting()) {
                            this.player.speedX = 0;
                            setMode(-1);
                        }
                    }
                } else {
                    // Held keys 64 and 32 tilt the angle by 4 degrees per frame. Without input it
                    // moves a quarter degree against the velocity's sign, and from exact rest a
                    // random kick of one degree either way starts motion.
                    if (GameEngine.isKeyHeld(64)) {
                        this.aimAngle += 4096;
                    } else if (GameEngine.isKeyHeld(32)) {
                        this.aimAngle -= 4096;
                    } else if (this.angularVel < 0) {
                        this.aimAngle += 256;
                    } else if (this.angularVel > 0) {
                        this.aimAngle -= 256;
                    } else if (this.aimAngle == 0) {
                        this.aimAngle = GameEngine.randomRange(0, 1) == 0 ? -1024 : 1024;
                    }

                    // Force is -10 per whole degree of angle; it is summed into acceleration,
                    // which is summed into velocity. At 8 degrees (8192) the force is -80 per
                    // frame.
                    this.angularForce = -10 * (this.aimAngle >> 10);
                    this.angularAccel += this.angularForce;
                    this.angularVel += this.angularAccel;
                }

                // activate actors that come near the camera
                for (int index = 0; index < this.actorTypes.length; ++index) {
                    // Dormant actors (state 0) join the scene once both distances from the view
                    // center fall within their type's reach; actor positions are taken as posX >>
                    // 10. Actors in state 1 are released when isInView returns true.
                    if (this.actorStates[index] == 0) {
                        byte type = this.actorTypes[index];
                        if (Math.abs(this.cameraTargetX - (this.actors[index].posX >> 10)) <= this.spriteHitWidth[type] && Math.abs(this.cameraTargetY - (this.actors[index].posY >> 10)) <= this.spriteHitHeight[type]) {
                            addActor(this.actors[index]);
                            this.actorStates[index] = 1;
                        }
                    } else if (this.actorStates[index] == 1 && this.actors[index].isInView()) {
                        this.actors[index].release(false);
                    }
                }

                // Queued changes are applied only now, removals before additions, so an actor
                // removed and re-added in the same frame stays in the scene.
                for (int index = 0; index < this.pendingRemove.size(); ++index) {
                    Actor actor;
                    if ((actor = (Actor) this.pendingRemove.elementAt(index)).state == -10) {
                        this.visibleCount = this.visibleCount - 1 < 0 ? 0 : this.visibleCount - 1;
                    }

                    this.visibleActors.removeElement(actor);
                    this.activeActors.removeElement(actor);
                    if (actor instanceof Actor) {
                        this.solidActors.removeElement(actor);
                    }
                }

                this.pendingRemove.removeAllElements();

                for (int index = 0; index < this.pendingAdd.size(); ++index) {
                    Actor actor;
                    if ((actor = (Actor) this.pendingAdd.elementAt(index)).state == -10) {
                        // Only actors with state -10 are counted, and the count is capped at the
                        // list size plus one.
                        this.visibleCount = this.visibleCount + 1 > this.visibleActors.size() + 1 ? this.visibleActors.size() + 1 : this.visibleCount + 1;
                    }

                    int count = this.visibleActors.size();
                    int position;
                    // keep the visible list sorted by state
                    for (position = 0; position < count; ++position) {
                        // Insertion keeps states in ascending order: the actor goes before the
                        // first one with a larger state and after any equal ones. With states -10,
                        // 0 and 2, an actor of state 1 lands at position 2.
                        Actor other = (Actor) this.visibleActors.elementAt(position);
                        if (actor.state < other.state) {
                            this.visibleActors.insertElementAt(actor, position);
                            break;
                        }
                    }

                    if (position == count) {
                        this.visibleActors.addElement(actor);
                    }

                    if (actor instanceof Actor) {
                        this.solidActors.addElement(actor);
                    }
                }

                this.pendingAdd.removeAllElements();

                for (int index = 0; index < this.pendingActivate.size(); ++index) {
                    this.activeActors.addElement(this.pendingActivate.elementAt(index));
                }

                this.pendingActivate.removeAllElements();
                // The camera moves after the list changes, using the same 60 ms step.
                updateCamera(60, false);
                // Particles run only while player stateData[20] is positive. When an armed group's
                // timer runs out, the lowest-numbered armed group launches, not necessarily the
                // same one, placing 15 particles at a random point of the spawn area.
                if (this.player.stateData[20] > 0 && particlesEnabled) {
                    for (int group = 0; group < 3; ++group) {
                        if (particleActive[group] && --particleTimers[group] <= 0) {
                            int spawnX = GameEngine.randomRange(spawnMinX, spawnMaxX);
                            int spawnY = GameEngine.randomRange(spawnMaxY, spawnMinY);
                            int baseX = spawnX;

                            for (int burst = 0; burst < 3; ++burst) {
                                if (particleActive[burst]) {
                                    particleActive[burst] = false;
                                    particleSprites[burst].moveTo(burst, 0, false, true);
                                    int first = burst * 15;

                                    for (int particle = first; particle < first + 15; ++particle) {
                                        // Start values are scaled by 1024. x jitters by up to 3
                                        // pixels, x velocity is up to about 27 pixels per second
                                        // either way, and y velocity is (-409600 << 4) / 24 =
                                        // -273066, about 266 pixels per second upward.
                                        particleX[particle] = baseX + GameEngine.randomRange(-3, 3) << 10;
                                        particleY[particle] = (spawnY << 10) + GameEngine.randomRange((-51200 << 4) / 24, 6826);
                                        particleVelX[particle] = GameEngine.randomRange(-27306, 27306);
                                        particleVelY[particle] = (-409600 << 4) / 24;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    for (int group = 0; group < 3; ++group) {
                        if (!particleActive[group]) {
                            // Launched groups animate and move each frame by velocity * 60 / 1000,
                            // with 20479 added to the vertical speed as a steady downward pull.
                            // When the group sprite's animation finishes, the group is re-armed
                            // with a random wait of 0 to 20 frames.
                            if (GameEngine.isAnimationFinished(particleSprites[group].sprite.frameData)) {
                                particleActive[group] = true;
                                particleTimers[group] = GameEngine.randomRange(0, 20);
                            } else {
                                particleSprites[group].update(60, false);
                                int first = group * 15;

                                for (int particle = first; particle < first + 15; ++particle) {
                                    particlePrevX[particle] = particleX[particle];
                                    particlePrevY[particle] = particleY[particle];
                                    particleX[particle] += particleVelX[particle] * 60 / 1000;
                                    particleY[particle] += particleVelY[particle] * 60 / 1000;
                                    particleVelY[particle] += 20479;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                result = 41;
                break;
            case 3:
                // Health is captured before releaseResources clears the player.
                savedHealth = this.player.stateData[6];
                releaseResources();
                // If another stage follows, the result is rated, the stage advances, unlockedStage
                // is raised if lower, 42 is returned and the state becomes 4. After the last stage
                // every stage is unlocked and 47 is returned.
                if (this.stageIndex + 1 < stageKinds.length) {
                    GameEngine.rateResult(elapsedMillis, score, savedHealth);
                    GameEngine.currentStage = (this.stageIndex + 1) % stageKinds.length;
                    GameEngine.unlockedStage = GameEngine.unlockedStage < GameEngine.currentStage ? GameEngine.currentStage : GameEngine.unlockedStage;
                    GameEngine.allStagesCleared = false;
                    result = 42;
                    this.state = 4;
                    break;
                }

                GameEngine.unlockedStage = stageKinds.length - 1;
                GameEngine.allStagesCleared = true;
                result = 47;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Switches the mini-game mode and prepares it. Modes 4 and 5 zero the balance state, 6 resets
     * the markers and shows the cursor beside the stopped player, 2 places the reticle and 7 lays
     * out the conveyor. Other values only store the mode.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (this.mode != 4 && this.mode != 5) {
            if (this.mode != 0) {
                if (this.mode == 6) {
                    int half = GameEngine.screenWidth / 2;
                    this.ringX = half - 20;
                    this.ringY = 40;
                    this.ringPhase = 0;
                    this.ringVelocity = 5;
                    this.player.speedX = 0;
                    this.player.accelX = 0;
                    this.player.queueAnimation(14, true);
                    this.player.stateData[8] = 2;
                    this.cursor.setPosition(this.player.posX, this.player.posY);
                    this.cursor.facing = this.player.facing;
                    this.cursor.queueAnimation(0, false);
                    this.cursor.body.setVisible(true);
                    addActor(this.cursor);
                    if (this.player.facing == 0) {
                        // Camera look-ahead of two tiles (48 world units) toward the player's
                        // facing.
                        this.shipOffset = -(this.tileWidth << 1);
                        return;
                    }

                    this.shipOffset = this.tileWidth << 1;
                    return;
                }

                if (this.mode == 2) {
                    dropIndex = 0;

                    // Clears stateData[0] of the first visible actor of type 26.
                    for (int index = 0; index < this.visibleActors.size(); ++index) {
                        Actor actor;
                        if ((actor = (Actor) this.visibleActors.elementAt(index)).type == 26) {
                            actor.stateData[0] = 0;
                            break;
                        }
                    }

                    this.reticle.setPosition(this.cameraX + (this.viewWidth >> 1) << 10, this.cameraY + (this.viewHeight >> 2) << 10);
                    this.reticle.queueAnimation(6, false);
                    addActor(this.reticle);
                    return;
                }

                if (this.mode != 3 && this.mode == 7) {
                    this.sliderReached = false;
                    this.grabbedSlot = -1;
                    this.timedOut = false;
                    this.elapsedTicks = 0;
                    // The layout is in screen pixels, centered horizontally and a third of the way
                    // down. World-unit sprite bounds are scaled by 16/24.
                    centerX = GameEngine.screenWidth >> 1;
                    centerY = GameEngine.screenHeight / 3;
                    this.bodySprite.setOrigin(centerX, centerY);
                    this.bodySprite.moveTo(0, 0, false, false);
                    this.bodySprite.updateBounds();
                    this.gunSprite.moveTo(0, 0, false, false);
                    this.gunSprite.updateBounds();
                    int gunWidth = this.gunSprite.getBoundsWidth();
                    // Slots advance a quarter of the scaled gun width per frame and sit one gun
                    // width plus 2 apart. A gun 48 units wide gives a step of 32 >> 2 = 8 and a
                    // gap of 50*16/24 = 33.
                    this.trackStep = (gunWidth << 4) / 24 >> 2;
                    this.trackGap = (this.gunSprite.getBoundsWidth() + 2 << 4) / 24;
                    trackSlots = new int[18];
                    this.rollerX = centerX;
                    this.sliderBaseY = centerY - ((this.bodySprite.getHeight() << 4) / 24 << 1);
                    this.sliderY = this.sliderBaseY;
                    // Slot 0 starts at the body's right edge and each later slot sits one gap
                    // further left, all on the body's top row.
                    int firstX = centerX + (this.bodySprite.getBoundsLeft() + this.bodySprite.getBoundsWidth() << 4) / 24;
                    int rowY = centerY + (this.bodySprite.getBoundsTop() << 4) / 24;

                    for (int slot = 0; slot < 6; ++slot) {
                        trackSlots[slot * 3] = slot;
                        trackSlots[slot * 3 + 1] = firstX - slot * this.trackGap;
                        trackSlots[slot * 3 + 2] = rowY;
                    }
                }
            }
            return;
        }

        this.angularVel = 0;
        this.aimAngle = 0;
        this.angularAccel = 0;
        this.angularForce = 0;
    }

    /**
     * Spawns or aims the effect for the given actor's type. Type 0 plays one of five cursor
     * animations at the actor (actions 0-4 give 11, 8, 5, 16, 19), type 26 fires a shot toward the
     * player, type 47 fires one horizontally, and type 60 sends the cursor left from the actor's
     * upper third. Types 0 and 60 then show and add the cursor; other types return without it.
     */
    public final void applyAction(Actor actor, int action) {
        switch (actor.type) {
            case 0:
                switch (action) {
                    case 0:
                        this.cursor.queueAnimation(11, false);
                        break;
                    case 1:
                        this.cursor.queueAnimation(8, false);
                        break;
                    case 2:
                        this.cursor.queueAnimation(5, false);
                        break;
                    case 3:
                        this.cursor.queueAnimation(16, false);
                        break;
                    case 4:
                        this.cursor.queueAnimation(19, false);
                        break;
                    default:
                        break;
                }

                this.cursor.setPosition(actor.posX, actor.posY);
                this.cursor.facing = actor.facing;
                // Cursor offset from the actor's bounds, in 1024-scaled units.
                this.cursor.stateData[2] = -(actor.body.getBoundsLeft() - actor.body.getBoundsWidth() << 10);
                this.cursor.stateData[3] = actor.body.getBoundsTop() << 10;
                break;
            case 26: {
                Actor shot;
                (shot = createActorAt(this.cursorSprite, 25, 0, 0)).setPosition(actor.posX, actor.posY);
                shot.stateData[2] = -(actor.body.getBoundsLeft() - actor.body.getBoundsWidth() << 10);
                shot.stateData[3] = actor.body.getBoundsTop() << 10;
                shot.stateData[2] = 0;
                shot.stateData[3] = 0;
                // The shot heading is the result of angleBetween mirrored through 180. Speed 81920
                // is 80 << 10, split into x and y through the 1024-scaled cosine and sine.
                int angle = 180 - angleBetween(shot.posX, shot.posY, this.player.posX, this.player.posY);
                int speed = 81920;
                shot.speedX = cosOf(angle) * speed >> 10;
                shot.speedY = -(sinOf(angle) * speed) >> 10;
                shot.queueAnimation(9, false);
                shot.body.setVisible(true);
                addActor(shot);
                return;
            }
            case 38:
                return;
            case 47: {
                Actor shot;
                (shot = createActorAt(this.cursorSprite, 25, 0, 0)).setPosition(actor.posX, actor.posY);
                shot.stateData[2] = 0;
                shot.stateData[3] = 0;
                shot.facing = actor.facing;
                // Moves at 80 << 10 toward the facing side, with no vertical acceleration.
                shot.speedX = (actor.facing == 0 ? -1 : 1) * 81920;
                shot.accelY = 0;
                shot.queueAnimation(13, true);
                shot.body.setVisible(true);
                addActor(shot);
                return;
            }
            case 60:
                this.cursor.setPosition(actor.posX + (actor.body.getBoundsLeft() << 10), actor.posY + (actor.body.getBoundsTop() + actor.body.getBoundsHeight() / 3 << 10));
                // Moves left at 120 << 10 with facing 1; action 0 picks animation 21 and anything
                // else 22.
                this.cursor.speedX = -122880;
                this.cursor.facing = 1;
                if (action == 0) {
                    this.cursor.queueAnimation(21, true);
                    break;
                }

                this.cursor.queueAnimation(22, true);
                break;
            default:
                return;
        }

        this.cursor.body.setVisible(true);
        addActor(this.cursor);
    }

    /**
     * Moves the camera toward its aim. With snap, it jumps straight to the clamped destination and
     * resets the offsets, as loadStep does. Otherwise each axis moves a quarter of the remaining
     * distance, at least elapsed*20/1000 units, capped by cameraSpeed. Nothing happens while
     * player stateData[6] is 0 or less.
     */
    public final void updateCamera(int elapsed, boolean snap) {
        if (this.player.stateData[6] <= 0) {
            return;
        }

        // Snapping starts from the bottom edge of the bounds, and then the clamps apply.
        if (snap) {
            this.cameraY = this.boundsY + this.boundsHeight - this.viewHeight;
        }

        this.cameraX = Math.max(0, this.cameraX);
        this.cameraX = Math.min(this.cameraX, this.boundsX + this.boundsWidth - this.viewWidth);
        this.cameraY = Math.max(0, this.cameraY);
        this.cameraY = Math.min(this.cameraY, this.boundsY + this.boundsHeight - this.viewHeight);
        int aimX = this.targetX;
        int aimY = this.targetY;
        int focusX = 0;
        int focusY = 0;
        // without an explicit target the camera follows the focused actor
        boolean following = aimX == -1;
        // The aim sits a quarter of viewWidth above the focus, or on it when the player focus has
        // stateData[8] equal to 6. The horizontal look-ahead is then added.
        if (following) {
            focusX = this.focus.body.getScreenX();
            focusY = this.focus.body.getScreenY();
            int baseX = focusX;
            aimY = focusY - (this.viewWidth >> 2);
            if (this.focus == this.player && this.focus.stateData[8] == 6) {
                aimY = focusY;
            }

            // The look-ahead grows by 3 per frame while the player moves, up to one tile, and is
            // zero for any other focus.
            if (this.focus != this.player) {
                this.shipOffset = 0;
            } else if (this.focus.speedX != 0) {
                if (this.focus.facing == 0) {
                    this.shipOffset -= 3;
                    this.shipOffset = Math.max(this.shipOffset, -this.tileWidth);
                } else {
                    this.shipOffset += 3;
                    this.shipOffset = Math.min(this.shipOffset, this.tileWidth);
                }
            }

            aimX = baseX + this.shipOffset;
        } else {
            this.camOffsetX = 0;
            this.camOffsetY = 0;
            this.targetOffsetX = 0;
            this.targetOffsetY = 0;
        }

        int destX;
        // Centers the view on the aim, then keeps it inside the bounds.
        if (this.boundsWidth > this.viewWidth) {
            if ((destX = aimX - this.viewWidth / 2) < this.boundsX) {
                destX = this.boundsX;
            } else if (destX + this.viewWidth > this.boundsX + this.boundsWidth) {
                destX = this.boundsX + this.boundsWidth - this.viewWidth;
            }
        } else {
            destX = this.boundsWidth - this.viewWidth >> 1;
        }

        int destY;
        if (this.boundsHeight > this.viewHeight) {
            if ((destY = aimY - (this.viewHeight >> 1)) < this.boundsY) {
                destY = this.boundsY;
            } else if (destY + this.viewHeight > this.boundsY + this.boundsHeight) {
                destY = this.boundsY + this.boundsHeight - this.viewHeight;
            }
        } else {
            destY = this.boundsHeight - this.viewHeight >> 1;
        }

        if (!snap) {
            int goalX = destX;
            int goalY = destY;
            int currentX = this.cameraX;
            int currentY = this.cameraY;
            // While following, easing works on the camera's offset from the focus, so the focus
            // movement applies at once and only the offset eases. When the desired offset changes,
            // the current offset is recaptured from the camera so the ease starts from where the
            // view is.
            if (following) {
                if (this.targetOffsetX != destX - focusX) {
                    this.targetOffsetX = destX - focusX;
                    this.camOffsetX = this.cameraX - focusX;
                }

                if (this.targetOffsetY != destY - focusY) {
                    this.targetOffsetY = destY - focusY;
                    this.camOffsetY = this.cameraY - focusY;
                }

                goalX = this.targetOffsetX;
                goalY = this.targetOffsetY;
                currentX = this.camOffsetX;
                currentY = this.camOffsetY;
            }

            // The step is a quarter of the gap, or the minimum once that rounds to 0: a gap of 80
            // gives 20, and a gap of 3 gives the minimum of 1 at 60 ms. With cameraSpeed 200, a 60
            // ms frame limits each axis to 12.
            int minStep = Math.max(elapsed * 20 / 1000, 1);
            int stepX = 0;
            int stepY = 0;
            if (goalX != currentX && (stepX = (goalX - currentX) / 4) == 0) {
                stepX = goalX > currentX ? minStep : -minStep;
            }

            if (goalY != currentY && (stepY = (goalY - currentY) / 4) == 0) {
                stepY = goalY > currentY ? minStep : -minStep;
            }

            if (this.cameraSpeed != -1) {
                int maxStep = Math.max(this.cameraSpeed * elapsed / 1000, minStep);
                if (Math.abs(stepX) > maxStep) {
                    stepX = stepX > 0 ? maxStep : -maxStep;
                }

                if (Math.abs(stepY) > maxStep) {
                    stepY = stepY > 0 ? maxStep : -maxStep;
                }
            }

            // Settled only if neither axis moved. Moves never overshoot the goal.
            this.cameraSettled = true;
            if (goalX > currentX && stepX > 0 || goalX < currentX && stepX < 0) {
                if (goalX > currentX) {
                    currentX = Math.min(currentX + stepX, goalX);
                } else {
                    currentX = Math.max(currentX + stepX, goalX);
                }

                this.cameraSettled = false;
            }

            if (goalY > currentY && stepY > 0 || goalY < currentY && stepY < 0) {
                if (goalY > currentY) {
                    currentY = Math.min(currentY + stepY, goalY);
                } else {
                    currentY = Math.max(currentY + stepY, goalY);
                }

                this.cameraSettled = false;
            }

            if (following) {
                this.cameraX = focusX + currentX;
                this.cameraY = focusY + currentY;
                this.camOffsetX = currentX;
                this.camOffsetY = currentY;
            } else {
                this.cameraX = currentX;
                this.cameraY = currentY;
            }
        } else {
            this.cameraX = destX;
            this.cameraY = destY;
            this.camOffsetX = 0;
            this.camOffsetY = 0;
            this.targetOffsetX = 0;
            this.targetOffsetY = 0;
        }

        // Final clamp to the bottom edge of the bounds.
        this.cameraY = Math.min(this.cameraY, this.boundsY + this.boundsHeight - this.viewHeight);
    }

    /**
     * Collision layer of a cell. Rows above the bounds give openTileIndex, rows at or below
     * maxTileY give blankTileIndex and columns outside the range give emptyTileIndex. Cells inside
     * read tileIndexes, with tileIndexCols per row.
     */
    public final int tileIndexAt(int column, int row) {
        if (row < this.minTileY) {
            return openTileIndex;
        }

        if (row >= this.maxTileY) {
            return blankTileIndex;
        }

        if (column >= this.minTileX && column < this.maxTileX) {
            return this.tileIndexes[row * this.tileIndexCols + column];
        }

        return emptyTileIndex;
    }

    /**
     * True when the layer's byte at index is exactly 1.
     */
    public final boolean isBlocked(int layer, int index) {
        if (this.collisionLayers[layer][index] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Raw byte of the layer at index; isBlocked tests the same byte for 1.
     */
    public final int tileValueAt(int layer, int index) {
        return this.collisionLayers[layer][index];
    }

    /**
     * Draws the stage in states 0 and 3. The background, actors below the tiles, the tile map, the
     * remaining actors, particles and the mode overlay go into the buffer. The buffer is copied 20
     * pixels down, and then the HUD and wipe are drawn directly on the screen.
     */
    public final void render(Graphics graphics) {
        if (this.bufferImage == null) {
            this.bufferImage = Image.createImage(this.screenWidth, this.screenHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }

        switch (this.state) {
            case 0:
            case 3: {
                // Camera position converted to screen pixels: cameraX 36 becomes 24.
                int offsetX = (this.cameraX << 4) / 24;
                int offsetY = (this.cameraY << 4) / 24;
                if (this.background != null) {
                    this.background.drawImage(this.bufferGraphics, 0, 0);
                }

                for (int index = 0; index < this.visibleCount; ++index) {
                    ((Actor) this.visibleActors.elementAt(index)).paint(this.bufferGraphics, -offsetX, -offsetY);
                }

                GameEngine[] tiles = this.tileImages;
                int tileCount = tiles.length;
                int tileW = tiles[0].getWidth();
                int tileH = tiles[0].getHeight();
                // First tile and its partial offset: an offset of 24 with 16-pixel tiles gives
                // column 1 drawn from x = -8. The loop reads tileMap row by row, mapWidth cells
                // per row, until the screen is covered.
                int firstColumn = offsetX / tileW;
                int firstRow = offsetY / tileH;
                int startDrawX = -offsetX % tileW;
                int drawY = -offsetY % tileH;
                int rowStart = firstRow * this.mapWidth + firstColumn;
                while (drawY < this.screenHeight) {
                    int drawX = startDrawX;
                    int tileIndex = rowStart;
                    while (drawX < this.screenWidth) {
                        int tile;
                        // Values are read unsigned; a value with no tile image leaves the cell
                        // empty.
                        if ((tile = this.tileMap[tileIndex] & 0xff) >= 0 && tile < tileCount) {
                            tiles[tile].drawImage(this.bufferGraphics, drawX, drawY);
                        }

                        drawX += tileW;
                        tileIndex++;
                    }

                    drawY += tileH;
                    rowStart += this.mapWidth;
                }

                int visibleTotal = this.visibleActors.size();
                for (int index = this.visibleCount; index < visibleTotal; ++index) {
                    ((Actor) this.visibleActors.elementAt(index)).paint(this.bufferGraphics, -offsetX, -offsetY);
                }

                // Launched groups (particleActive false) draw each particle as a line from its
                // previous to its current position, with the group sprite on top.
                if (this.player.stateData[20] >= 0 && particlesEnabled) {
                    Graphics buffer = this.bufferGraphics;

                    for (int group = 0; group < 3; ++group) {
                        if (!particleActive[group]) {
                            int first = group * 15;

                            for (int particle = first; particle < first + 15; ++particle) {
                                buffer.setColor(particleColors[group]);
                                buffer.drawLine(particlePrevX[particle] >> 10, particlePrevY[particle] >> 10, particleX[particle] >> 10, particleY[particle] >> 10);
                                particleSprites[group].paint(buffer, particleX[particle] >> 10, particleY[particle] >> 10);
                            }
                        }
                    }
                }

                Graphics buffer = this.bufferGraphics;
                if (this.mode != 4 && this.mode != 5) {
                    if (this.mode != 0) {
                        if (this.mode == 6) {
                            // Mode 6 shows the target sprite at (center, 60) and both markers
                            // until the second tap.
                            if (this.ringPhase != 2) {
                                this.helperSprite.moveTo(0, 0, false, false);
                                this.helperSprite.paint(buffer, GameEngine.screenWidth / 2, 60);
                                this.iconImage.drawImageScaled(buffer, this.ringX, 60, 3);
                                this.iconImage.drawImageScaled(buffer, GameEngine.screenWidth / 2, this.ringY, 3);
                            }
                        } else if (this.mode != 3 && this.mode == 7) {
                            if (this.bodySprite != null) {
                                this.bodySprite.paint(buffer, centerX, centerY);
                                this.bodySprite.updateBounds();
                            }

                            // The conveyor is clipped to the body sprite's bounds in screen
                            // pixels, and the clip is then reset to the full screen.
                            int clipX = centerX + (this.bodySprite.getBoundsLeft() << 4) / 24;
                            int clipY = centerY + (this.bodySprite.getBoundsTop() << 4) / 24;
                            int clipWidth = (this.bodySprite.getBoundsWidth() << 4) / 24;
                            int clipHeight = (this.bodySprite.getBoundsHeight() << 4) / 24;
                            if (this.gunSprite != null) {
                                // The grabber uses frame 6 when empty and 7 + slot when holding,
                                // and hangs on a white line from sliderBaseY.
                                if (this.grabbedSlot == -1) {
                                    this.gunSprite.moveTo(6, 0, false, false);
                                } else {
                                    this.gunSprite.moveTo(7 + this.grabbedSlot, 0, false, false);
                                }

                                this.gunSprite.updateBounds();
                                buffer.setColor(16777215);
                                buffer.drawLine(this.rollerX - 1, this.sliderY, this.rollerX - 1, this.sliderBaseY);
                                this.gunSprite.paint(buffer, this.rollerX, this.sliderY);
                                buffer.setClip(clipX, clipY, clipWidth, clipHeight);

                                for (int slot = 0; slot < 6; ++slot) {
                                    if (trackSlots[slot * 3] != -1) {
                                        this.gunSprite.moveTo(0 + trackSlots[slot * 3], 0, false, false);
                                        this.gunSprite.paint(buffer, trackSlots[slot * 3 + 1], trackSlots[slot * 3 + 2]);
                                    }
                                }

                                buffer.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                            }

                            // Countdown box above the body showing (300 - elapsedTicks) / 20: 15
                            // at the start and 9 after 120 frames.
                            int labelY = centerY - (50 + (this.bodySprite.getHeight() >> 1) << 4) / 24;
                            int boxSize = TextRenderer.activeFont.height + 4;
                            buffer.setColor(15857929);
                            buffer.fillRect((GameEngine.screenWidth - boxSize >> 1) - 1, labelY - boxSize + 2 - 1, boxSize + 2, boxSize + 2);
                            buffer.setColor(328965);
                            buffer.fillRect(GameEngine.screenWidth - boxSize >> 1, labelY - boxSize + 2, boxSize, boxSize);
                            TextRenderer.drawString(buffer, new StringBuffer().append("").append((300 - this.elapsedTicks) / 20).toString(), GameEngine.screenWidth >> 1, labelY, 33);
                        }
                    }
                } else {
                    // Modes 4 and 5 draw a bar through (center, 88) tilted by aimAngle >> 10
                    // degrees, 25 pixels each side ((25600 * 1024) >> 20). The marker sits
                    // angularVel along it, so it reaches an end exactly when tick ends the mode.
                    this.helperSprite.moveTo(1, 0, false, false);
                    this.helperSprite.paint(buffer, 0 + GameEngine.screenWidth / 2, 88);
                    int startX = GameEngine.screenWidth / 2 - (25600 * cosOf(this.aimAngle >> 10) >> 20);
                    int endX = GameEngine.screenWidth / 2 + (25600 * cosOf(this.aimAngle >> 10) >> 20);
                    int startY = 88 + (25600 * sinOf(this.aimAngle >> 10) >> 20);
                    int endY = 88 - (25600 * sinOf(this.aimAngle >> 10) >> 20);
                    int markerX = GameEngine.screenWidth / 2 + (this.angularVel * cosOf(this.aimAngle >> 10) >> 20);
                    int markerY = 88 - (this.angularVel * sinOf(this.aimAngle >> 10) >> 20);
                    buffer.setColor(80896);
                    buffer.drawLine(startX, startY, endX, endY);
                    buffer.setColor(371971);
                    buffer.drawLine(startX, startY - 1, endX, endY - 1);
                    this.iconImage.drawImageScaled(buffer, markerX, markerY, 33);
                }

                // The buffer is copied 20 pixels below the top; the HUD and wipe go straight onto
                // the screen graphics.
                graphics.drawImage(this.bufferImage, 0, 20, 0);
                drawHud(graphics);
                if (overlayType != -1) {
                    drawWipe(graphics, 0, overlayTimer, 1200, overlayType, null, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * World units to screen pixels (16/24), truncating: 36 gives 24, and 10 gives 6.
     */
    public static int toScreenUnits(int value) {
        return (value << 4) / 24;
    }

    public static int toScreenUnitsAlt(int value) {
        return (value << 4) / 24;
    }

    public static int identityX(int value) {
        return value;
    }

    public static int identityY(int value) {
        return value;
    }

    /**
     * Screen pixels to world units (24/16), truncating: 16 gives 24, and 5 gives 7.
     */
    public static int toViewUnits(int value) {
        return value * 24 / 16;
    }

    public static int toViewUnitsAlt(int value) {
        return value * 24 / 16;
    }

    // Draws a banded screen transition; direction picks vertical or horizontal bands and their growth side.
    private static void drawWipe(Graphics graphics, int x, int elapsed, int duration, int direction, GameEngine image, int imageX, int imageY, int width, int height) {
        // Eight bands, each starting 75 ms after the previous and taking 675 ms to fill, so the
        // last one completes at 1200 ms; from then on the whole area is black. Directions 0 and 1
        // use vertical bands across the width and the others horizontal bands, and 1 and 3 shrink
        // each band toward its far edge instead. A width of 240 gives bands of 31; at 400 ms band
        // 2 has size 31*250/675 = 11 and alpha 90.
        if (elapsed >= 1200) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            return;
        }

        int band;
        if (direction != 0 && direction != 1) {
            band = height / 8 + 1;
        } else {
            band = width / 8 + 1;
        }

        for (int index = 0; index < 8; ++index) {
            int progress;
            if ((progress = elapsed - index * 75) < 0) {
                progress = 0;
            }

            int size;
            if (progress >= 675) {
                size = band;
            } else {
                size = band * progress / 675;
            }

            int position;
            if (direction != 1 && direction != 3) {
                position = index * band;
            } else {
                position = index * band + size;
                size = band - size;
            }

            int alpha = size * 255 / band << 24;
            if (direction != 0 && direction != 1) {
                GameCanvas.fillBand(graphics, alpha, 0, position, width, size);
            } else {
                GameCanvas.fillBand(graphics, alpha, position, 0, size, height);
            }
        }
    }

    /**
     * Fills a vertical gradient through the RGB stops in colors, one segment per pair of stops,
     * drawing each segment's lines from the bottom up. Channels are kept in 10-bit fixed point,
     * and a step is added before each line is drawn.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int[][] colors, int span, int flags) {
        // Each segment spans height / (stops - 1) lines. The color step divides by segmentHeight
        // when height equals span and by segmentSpan when height is smaller. With colorRamp and a
        // height and span of 100, red rises by (255 << 10) / 100 = 2611 per line.
        int segmentHeight = height / (colors.length - 1);
        int segmentSpan = span / (colors.length - 1);
        int divisor = -1;
        int red = colors[0][0] << 10;
        int green = colors[0][1] << 10;
        int blue = colors[0][2] << 10;
        if (height == span) {
            divisor = segmentHeight;
        } else if (height < span) {
            divisor = segmentSpan;
        }

        for (int segment = 0; segment < colors.length - 1; ++segment) {
            int redStep = (colors[segment + 1][0] - colors[segment][0] << 10) / divisor;
            int greenStep = (colors[segment + 1][1] - colors[segment][1] << 10) / divisor;
            int blueStep = (colors[segment + 1][2] - colors[segment][2] << 10) / divisor;

            for (int line = 0; line < segmentHeight; ++line) {
                red += redStep;
                green += greenStep;
                blue += blueStep;
                graphics.setColor(red >> 10, green >> 10, blue >> 10);
                graphics.drawLine(x, y + segment * segmentHeight + (segmentHeight - 1 - line), x + width, y + segment * segmentHeight + (segmentHeight - 1 - line));
            }
        }
    }

    /**
     * Draws the HUD directly on the screen: a hint strip along the bottom, the overlay image, and
     * the clock icon unless suppressed. Then come the banner, one heart per point of player
     * stateData[6], and the score right-aligned near the right edge with livesIcon to its left.
     */
    private void drawHud(Graphics graphics) {
        if (this.hintImage == null) {
            this.hintImage = new GameEngine(GameEngine.loadResource(33554827));
        }

        if (this.hintImage != null) {
            // The hint strip is clipped to its own height at the bottom of the canvas, and the
            // clip is then reset to the whole canvas.
            graphics.setClip(0, ((Displayable) GameEngine.gameCanvas).getHeight() - this.hintImage.getHeight(), ((Displayable) GameEngine.gameCanvas).getWidth(), this.hintImage.getHeight());
            this.hintImage.drawImage(graphics, 0, ((Displayable) GameEngine.gameCanvas).getHeight() - this.hintImage.getHeight());
        }

        graphics.setClip(0, 0, ((Displayable) GameEngine.gameCanvas).getWidth(), ((Displayable) GameEngine.gameCanvas).getHeight());
        if (this.overlayImage != null) {
            this.overlayImage.drawImage(graphics, 0, 0);
        }

        if (!suppressHud) {
            // The clock icon goes to the bottom-left corner when softkeysSwapped is set, and to
            // the bottom-right otherwise.
            if (GameEngine.softkeysSwapped) {
                this.labelX = GameEngine.screenWidth - (this.clockIcon.getWidth() >> 1);
                this.clockIcon.drawImageScaled(graphics, 0, GameEngine.screenHeight, 36);
            } else {
                this.labelX = this.clockIcon.getWidth() >> 1;
                this.clockIcon.drawImageScaled(graphics, GameEngine.screenWidth, GameEngine.screenHeight, 40);
            }
        }

        if (this.bannerImage != null) {
            this.bannerImage.drawImage(graphics, 1, 21);
        }

        graphics.setColor(16711680);

        for (int heart = 0; heart < this.player.stateData[6]; ++heart) {
            // Hearts are 14 pixels apart starting at x = 28: heart 0 at 28, heart 1 at 42.
            this.heartIcon.drawImageScaled(graphics, 35 + heart * 7 + (heart - 1) * 7, 26, 6);
        }

        this.labelX = GameEngine.screenWidth - (GameEngine.screenWidth >> 5);
        // A delete whose end lies past the length clears the whole buffer.
        textBuffer.delete(0, textBuffer.capacity());
        textBuffer.append(scoreLabel).append(score);
        TextRenderer.drawString(graphics, textBuffer.toString(), this.labelX, 26, 10);
        this.livesIcon.drawImageScaled(graphics, this.labelX - TextRenderer.stringWidth(textBuffer.toString()), 26, 10);
        this.labelX = GameEngine.screenWidth >> 4;
    }

    /**
     * Resolves a script key to an actor index and returns the actor with that slotIndex from
     * solidActors, or null when none is in the scene.
     */
    public final Actor findActorBySlot(int key) {
        short slot = this.actorSlotByKey[key];
        int size = this.solidActors.size();

        for (int index = 0; index < size; ++index) {
            Actor actor;
            if ((actor = (Actor) this.solidActors.elementAt(index)).slotIndex == slot) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Queues an actor for the scene unless it is already there or already queued. An actor in the
     * scene but queued for removal is queued again, which cancels the removal once tick applies
     * both. A nonzero flipped value also queues the actor once for activeActors.
     */
    public final void addActor(Actor actor) {
        if (!this.visibleActors.contains(actor) && !this.pendingAdd.contains(actor) || this.visibleActors.contains(actor) && this.pendingRemove.contains(actor)) {
            this.pendingAdd.addElement(actor);
            if (actor.flipped != 0) {
                if (!this.activeActors.contains(actor) && !this.pendingActivate.contains(actor)) {
                    this.pendingActivate.addElement(actor);
                }
            }
        }
    }

    /**
     * Defers removal to the end of the current tick.
     */
    public final void queueRemoval(Actor actor) {
        this.pendingRemove.addElement(actor);
    }

    /**
     * Returns the direction, in whole degrees, of the vector (x1 - x2, y1 - y2) with y growing
     * downward: 0 to the right, 90 down, 180 left and 270 up. Off-axis vectors are split into
     * tenths of |dx| + |dy|, both below 10, which index the 100-entry table for the angle within
     * the quadrant. For example, dx = 3 and dy = 1 give tenths 7 and 2 and read entry 27.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int rightSide = 1;
        int lowerSide = 1;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            if (dy >= 0) {
                return 90;
            }

            return 270;
        }

        if (dy == 0) {
            if (dx >= 0) {
                return 0;
            }

            return 180;
        }

        if (dy < 0) {
            lowerSide = 0;
        }

        if (dx < 0) {
            rightSide = 0;
        }

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int sum = absX + absY;
        int tenthsX = absX * 10 / sum;
        int tenthsY = absY * 10 / sum;
        if (rightSide == 0 && lowerSide != 0) {
            return 90 + angleTable[tenthsX * 10 + tenthsY];
        }

        if (rightSide == 0) {
            return 180 + angleTable[tenthsY * 10 + tenthsX];
        }

        if (lowerSide == 0) {
            return 270 + angleTable[tenthsX * 10 + tenthsY];
        }

        return angleTable[tenthsY * 10 + tenthsX];
    }

    // Builds a 1024-scaled sine table by stepping a cosine/sine pair.
    private static void initSineTable() {
        // Fills degrees 0 to 90 by rotating a (cos, sin) pair one degree at a time, using 57 as
        // degrees per radian and a scale of 1024. It then mirrors 89-0 into 91-180 and negates
        // 1-179 into 181-359. First steps: sin 0 is 0, then sinScaled becomes 58368/57 = 1024, so
        // sin 1 is 1024/57 = 17.
        sineTable = new short[360];
        int cosScaled = 1024 * 57;
        int sinScaled = 0;

        for (int angle = 0; angle <= 90; ++angle) {
            int value = sinScaled / 57;
            sineTable[angle] = (short) value;
            cosScaled -= value;
            sinScaled += cosScaled / 57;
        }

        for (int angle = 1; angle <= 90; ++angle) {
            sineTable[angle + 90] = sineTable[90 - angle];
        }

        for (int angle = 1; angle < 180; ++angle) {
            sineTable[angle + 180] = (short) -sineTable[angle];
        }
    }

    /**
     * Sine of whole degrees times 1024. Angles outside 0-359 are wrapped first: 400 gives 40, and
     * -400 gives 320.
     */
    public static int sinOf(int angle) {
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
     * Cosine as the sine of angle + 90, with the same wrapping, so cosOf(0) equals sinOf(90).
     */
    public static int cosOf(int angle) {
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
     * Fills saveData and asks the player and every built actor to save their own state. Each of
     * the first five queued scripts is packed as targetId << 16 | layer, so target 3 with layer 2
     * gives 196610. Empty places hold -1, and later scripts are not recorded.
     */
    public final void saveState() {
        this.saveData[0] = this.cameraX;
        this.saveData[1] = this.cameraY;
        this.saveData[2] = this.musicOn ? 1 : 0;
        this.saveData[3] = score;
        this.saveData[4] = this.muted ? 1 : 0;

        for (int index = 0; index < 5; ++index) {
            if (index < this.eventQueue.size()) {
                EventScript script = (EventScript) this.eventQueue.elementAt(index);
                this.saveData[index + 5] = script.targetId << 16 | script.layer;
            } else {
                this.saveData[index + 5] = -1;
            }
        }

        this.saveData[10] = this.minTileX;
        this.saveData[11] = this.minTileY;
        this.saveData[12] = this.maxTileX;
        this.saveData[13] = this.maxTileY;
        System.arraycopy(this.actorStates, 0, this.saveData, 14, this.actorStates.length);
        this.player.saveState();

        for (int index = this.actors.length - 1; index >= 0; --index) {
            if (this.actors[index] != null) {
                this.actors[index].saveState();
            }
        }
    }

    /**
     * Rewinds to the last snapshot. It rebuilds the event queue from the packed entries up to the
     * first -1, restores the bounds and per-actor states, and empties every actor list. Actors
     * that were only activated (state 1) drop back to 0 so that the proximity check in tick adds
     * them again; other states are kept.
     */
    public final void restoreState() {
        this.cameraX = this.saveData[0];
        this.cameraY = this.saveData[1];
        this.musicOn = this.saveData[2] != 0;
        score = this.saveData[3];
        this.muted = this.saveData[4] != 0;
        this.eventQueue.removeAllElements();

        for (int index = 0; index < 5 && this.saveData[index + 5] != -1; ++index) {
            // Unpacks target and layer. The restored script resumes at that layer with the full
            // layer list, so advanceEvent continues the chain as before. A detached script packs
            // target -1, which unpacks as 0xffff and has no layer list to rebuild it from.
            int target = this.saveData[index + 5] >> 16 & 0xffff;
            int layer = this.saveData[index + 5] & 0xffff;
            if (target == 0xffff) {
                continue;
            }
            EventScript script;
            (script = new EventScript(this.eventScripts[target][layer], layer)).payload = this.eventScripts[target];
            script.targetId = target;
            queueEvent(script);
        }

        // The bounds are rebuilt by passing the saved tile range back through setBounds.
        setBounds(this.saveData[10], this.saveData[11], this.saveData[12], this.saveData[13]);
        System.arraycopy(this.saveData, 14, this.actorStates, 0, this.actorStates.length);

        for (int index = this.actors.length - 1; index >= 0; --index) {
            if (this.actors[index] != null) {
                this.actors[index].restoreState();
                if (this.actorStates[index] == 1) {
                    this.actorStates[index] = 0;
                }
            }
        }

        this.visibleActors.removeAllElements();
        this.activeActors.removeAllElements();
        this.solidActors.removeAllElements();
        this.pendingAdd.removeAllElements();
        this.pendingRemove.removeAllElements();
        this.pendingActivate.removeAllElements();
        this.visibleCount = 0;
        // The player is the only actor re-added directly; the others rejoin through the proximity
        // check in tick.
        addActor(this.player);
        this.player.restoreState();
        this.focus = this.player;
        this.targetX = -1;
        this.targetY = -1;
        this.mode = -1;
    }

    /**
     * Shows, moves or hides the single drop actor, which is created on first use with hudSprite
     * and type 41. Action 1 places it so the right edge of its bounds sits at x, with animation 0,
     * and action 3 does the same 10 << 10 lower with animation 1. Action -1 hides it and queues it
     * for removal, and 2 only records the action in stateData[0].
     */
    public final void dropItem(int x, int y, int action) {
        if (this.dropActor == null) {
            this.dropActor = createActorAt(hudSprite, 41, x, y);
        }

        int left = x - (this.dropActor.body.getBoundsLeft() + this.dropActor.body.getBoundsWidth() << 10);
        this.dropActor.stateData[0] = action;
        switch (action) {
            case -1:
                this.dropActor.body.setVisible(false);
                queueRemoval(this.dropActor);
                break;
            case 1:
                this.dropActor.body.setVisible(true);
                this.dropActor.queueAnimation(0, true);
                this.dropActor.setPosition(left, y);
                addActor(this.dropActor);
                return;
            case 2:
                return;
            case 3:
                this.dropActor.body.setVisible(true);
                this.dropActor.queueAnimation(1, true);
                this.dropActor.setPosition(left, y + 10240);
                addActor(this.dropActor);
                return;
            default:
                break;
        }
    }

    /**
     * Arms all three particle groups with random waits of 0 to 20 frames and sets the spawn area.
     * x covers the middle half of the screen, and y lies between two-thirds and four-fifths of its
     * height.
     */
    private static void initParticles() {
        for (int index = 0; index < 3; ++index) {
            particleSprites[index] = new SpriteNode(35);
            particleActive[index] = true;
            particleTimers[index] = GameEngine.randomRange(0, 20);
        }

        spawnMinX = GameEngine.screenWidth / 4;
        spawnMaxX = GameEngine.screenWidth * 3 / 4;
        spawnMinY = (GameEngine.screenHeight << 1) / 3;
        spawnMaxY = (GameEngine.screenHeight << 2) / 5;
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds, so 75000 gives 01:15. Minutes above
     * 99 print their extra digits in front; 125 minutes shows as 125. The shared textBuffer is
     * cleared first, and the returned String does not change when the buffer is reused.
     */
    public static String formatTime(long millisTime) {
        int capacity = textBuffer.capacity();
        textBuffer.delete(0, capacity);
        int seconds = (int) (millisTime / 1000L % 60L);
        int minutes = (int) (millisTime / 1000L / 60L);
        textBuffer.append(minutes / 10);
        textBuffer.append(minutes % 10);
        textBuffer.append(':');
        textBuffer.append(seconds / 10);
        textBuffer.append(seconds % 10);
        return textBuffer.toString();
    }
}
