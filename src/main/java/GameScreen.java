import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    private static int drawCalls = 0;
    private static int imagesLoaded = 0;

    private Image image;

    // low 12 bits: width, next 12 bits: height, top 8 bits: usage flags
    private int flags;

    private static GameCanvas canvas;
    public static GameMIDletMada midlet;
    private static int idleThreshold = 0;
    public static Thread[] threads = new Thread[4];
    private static boolean needsRepaint = true;
    private static boolean paused = true;
    private static boolean overlay = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static long lastFrameTime;
    private static long lastFrameLength;
    private static long totalTime;
    public static int throttle = 0;
    private static Thread gameThread;
    private static Thread loopThread;
    private static String demoMenu;
    private static String demoInfo;
    private static int demoPlayLimit;
    private static int playsLeft;
    private static int demoTimeLimit;
    private static int demoTimeElapsed;
    private static int demoGameLimit;
    private static boolean demoEnabled;
    private static boolean demoLinkEnabled = false;
    private static String demoUrl;
    private static int demoLimitFlags = 0;
    private static String defaultName;
    private static boolean upsellEnabled = false;
    private static String upsellUrl;
    private static boolean noVibration = true;
    private static boolean skipSoundPrompt = true;
    public static boolean ignoreNotify = false;
    public static int activeThreads;
    static int minHeight;
    private static int canvasVariance;
    private static String demoTitle;
    public static boolean redrawAll = true;
    private static long nowMillis = 0L;
    private static long prevMillis = 0L;
    private static long deltaMillis = 0L;
    private static int frameCounter = 0;
    private static int frameTimeSum = 0;
    private static int frameWindow = 6;
    private static boolean soundEnabled = true;
    private static boolean vibrateEnabled = true;
    private static Player soundPlayer = null;
    private static int lastSoundId = -1;
    private static boolean lastSoundLoop = false;
    private static Random random = new Random(System.currentTimeMillis());
    private static int[] highScores = new int[5];
    private static String[] highNames = new String[5];
    private static int highTableSize = 0;
    private static boolean[] timerActive = new boolean[5];
    private static int[] timerRemaining = new int[5];
    private static int[] timerReset = new int[5];
    public static int keysDown;
    private static int pendingKeys;
    public static int keysLatched;
    public static int releasedKeys;
    private static int pendingReleases;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    public static boolean softkeysReversed;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    private static char[] labelA;
    private static char[] labelB;
    private static char[] labelOk;
    private static char[] labelC;
    private static char[] labelD;
    private static char[] labelE;
    private static char[] labelF;
    private static char[] labelG;
    private static GameScreen softkeyImage;
    private static int leftSoftIndex;
    private static int rightSoftIndex;
    private static int leftPriority;
    private static int rightPriority;
    private static final char[] emptyText = "".toCharArray();
    private static int softkeyHeight = 0;
    private static boolean softkeyMode = false;
    private static boolean pendingPause;
    public static GameScreen2 game;
    public static int levelIndex;
    static boolean lastStage;
    public static int unlockedLevels = 0;
    private static int resourceLength;
    private static boolean localeTest;
    private static boolean bypassStringCache;
    private static int loadIndex;
    private static boolean suspended;
    private static int currentPackId;
    private static int packPosition;
    private static int[] packIds;
    private static int[] packOffsets;
    private static DataInputStream resourceStream;
    private static byte[] lastResource;
    private static byte[] copyBuffer = new byte[128];
    private static Hashtable stringCache = new Hashtable();
    private static String[] resourceNames;
    private static String[] resourceTitles;
    private static int[] resourceFlags;
    private static int[] resourceIds;
    private static int localeIndex;
    private static short[] imagePackSizes;
    private static byte[][] maskData;
    private static short[] imageIds;
    private static GameScreen[] cachedImages;
    private static byte[] maskIndex;
    private static short[] spriteIndexes;
    static byte[] spriteFlags;
    static int[] rectColors;
    private static short[] rectWidths;
    private static short[] rectHeights;
    private static boolean[] groupLoaded;
    private static short[] groupCounts;
    static byte[][] groupSizes;
    static short[][][] groupRefs;
    static int[][][] groupOffsets;
    private static short[] groupSubCounts;
    private static short[][] groupSubSizes;
    static short[][][] groupSubRefs;
    static int[][][] groupSubDelays;
    private static byte[] groupFrameCounts;
    private static boolean[][] groupActive;
    private static int[][][] groupFrames;
    private static int screenState = 2;
    private static boolean lastMatched;
    private static int yesState;
    private static int noState = 1;
    private static String menuTitle;
    private static Vector menuItems;
    private static int[] stateStack = new int[10];
    private static int stackDepth = 0;
    private static String[] menuLabels;
    private static String[] dialogOptions;
    private static int softkeyTimer;
    private static int drawX;
    private static int drawY;
    private static int slideX;
    private static int centerY;
    private static int slideProgress;
    private static int imageX;
    private static int imageY;
    private static GameScreen bigImage;
    private static GameScreen currentImage;
    private static GameScreen[] frameImages;
    private static int totalFrames;
    private static int splashIndex;
    private static String endScoreText;
    private static int phaseIndex;
    private static String headingText;
    private static String subheadingText;
    private static GameScreen overlayImage;
    private static String[] lines;
    private static int[] lineScores;
    private static int autoDelay;
    public static int layoutMode;
    private static int progressPercent;
    private static char[] topText;
    private static char[] bottomText;
    private static int blinkCounter = 0;
    private static int[] frameColors = {6824718, 2301728, 15765529, 2301728};
    private static int[] frameWidths = {8, 8, 4, 1};
    private static TileSet topSet;
    private static TileSet bottomSet;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxFlags;
    private static boolean layoutDirty;
    private static int[] alignResult = new int[2];
    private static int selectedIndex;
    private static char[][] wrapped;
    private static int visibleLines;
    private static int scrollLimit;
    private static int scrollOffset;
    private static boolean needsUpdate = true;
    private static BitmapFont savedFont;
    private static boolean firstFrame = true;

    public final int getWidth() { return flags & 0xfff; }

    public final int getHeight() { return (flags & (0xfff << 12)) >>> 12; }

    private void setSize(int w, int h) { flags = w | h << 12; }

    private void markUsed(int bit) { flags = flags | (0x1 << bit + 24); }

    private boolean isUsed() { return (flags & 0xFF000000) != 0; }

    protected GameScreen() { }

    protected GameScreen(byte[] data) { initImage(data, 0); }

    private GameScreen(GameScreen src, int sx, int sy, int w, int h) {
        setSize(w, h);
        markUsed(0);
        int[] rgb = new int[w * h];
        src.image.getRGB(rgb, 0, getWidth(), sx, sy, w, h);
        this.image = Image.createRGBImage(rgb, w, h, true);
        countImage();
    }

    private void initImage(byte[] data, int flag) {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            countImage();
            setSize(image.getWidth(), image.getHeight());
        }
        markUsed(flag);
    }

    public final void draw(Graphics g, int x, int y) { drawRegion(g, x, y, 20, 0); }

    public final void draw(Graphics g, int x, int y, int transform) { drawRegion(g, x, y, 20, transform); }

    public final void drawRegionAt(Graphics g, int x, int y, int anchor) { drawRegion(g, x, y, anchor, 0); }

    private void drawRegion(Graphics g, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            g.drawRegion(this.image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
            drawCalls = drawCalls + 1;
            return;
        }
        g.drawImage(this.image, x, y, anchor);
        drawCalls = drawCalls + 1;
    }

    private void drawFrame(Graphics g, int sx, int w, int h, int dx, int dy) {
        g.drawRegion(this.image, sx, 0, w, h, 0, dx, dy, 20);
        drawCalls = drawCalls + 1;
    }

    private static void countImage() { if (screenState == 100) { imagesLoaded = imagesLoaded + 1; } }

    private static boolean isBitSet(int[] mask, int idx) { return (mask[idx / 32] & (1 << idx % 32)) != 0; }

    public static GameCanvas initGame() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(midlet.getPropertyOr("Glu-Canvas-Variance", "0"));
        setScreenSize(canvas.getWidth(), minHeight = canvas.getHeight());
        return canvas;
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(vibrateEnabled);
            if (!demoEnabled) {
                writeSettings(dos);
            }
            int padding;
            for (padding = 512 - baos.size(); padding-- > 0; baos.write(0)) { }
            baos.close();
            writeRecord(0, 1, baos.toByteArray());
        } catch (IOException e) { }
    }

    private static void saveGameData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(unlockedLevels);
            int padding;
            for (padding = 1024 - baos.size(); padding-- > 0; baos.write(0)) { }
            baos.close();
            writeRecord(1, 1, baos.toByteArray());
        } catch (IOException e) { }
    }

    public static void setScreenSize(int w, int h) {
        h = h + canvasVariance;
        screenWidth = w;
        screenHeight = h;
    }

    public static void runGameLoop() {
        Thread currentThread = Thread.currentThread();
        synchronized (canvas) {
            while (loopThread != null) {
                if (gameThread != currentThread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) { }
            }
            loopThread = currentThread;
        }

        while (gameThread == loopThread) {
            overlay = false;
            try {
                nowMillis = System.currentTimeMillis();
                if (prevMillis == 0L) {
                    prevMillis = nowMillis;
                }
                deltaMillis = nowMillis - prevMillis;
                prevMillis = nowMillis;
                long now;
                long frameTime;
                // wait until at least 40 ms have passed since the previous frame
                while ((frameTime = (now = System.currentTimeMillis()) - lastFrameTime) < 40L) {
                    ;
                }
                lastFrameTime = now;
                if (frameTime > 40L) {
                    frameTime = lastFrameLength;
                }
                lastFrameLength = frameTime;
                ++frameCounter;
                frameTimeSum = (int) (frameTimeSum + frameTime);
                if (frameCounter > frameWindow) {
                    frameTimeSum = 0;
                    frameCounter = 0;
                }
                if (idleThreshold > 0 && deltaMillis > idleThreshold) {
                    pauseGame(false);
                }
                if (paused) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) { }
                } else {
                    synchronized (midlet) {
                        keysDown = pendingKeys;
                        pendingKeys = 0;
                        releasedKeys = pendingReleases;
                        pendingReleases = 0;
                        int delta = (int) frameTime;
                        if (!paused && (screenState == 14 && splashIndex == 2 || screenState == 22 || screenState == 27)
                                && !isPlayerStarted()) {
                            playSound(184549683, true);
                        }
                        boolean anyKey = keysDown != 0;
                        int currentMode = layoutMode;
                        boolean backPressed = isKeyHeld(8388608);
                        boolean selectPressed = isKeyHeld(16777216) || isKeyHeld(32768);
                        int nextState = 0;
                        drawX = imageX;
                        drawY = imageY;
                        if (screenState >= 100) {
                            // softkey bar shrinks by one pixel every 500 ms while playing
                            if (softkeyHeight > 0 && (softkeyTimer += delta) > 500) {
                                softkeyTimer -= 500;
                                softkeyHeight--;
                            }
                            int gameState = 0;
                            switch (screenState) {
                                case 100:
                                    if (progressPercent == 100) {
                                        gameState = 101;
                                        break;
                                    }
                                    progressPercent = game.loadStep(progressPercent);
                                    redrawAll = true;
                                    break;
                                case 101:
                                    if (!isKeyHeld(2097152) && !pendingPause) {
                                        gameState = game.update(delta);
                                        redrawAll = true;
                                        break;
                                    }
                                    if (layoutMode != 30 && layoutMode != 31) {
                                        pushState();
                                        gameState = 32;
                                        break;
                                    }
                                    pendingPause = false;
                                    break;
                                case 102:
                                    gameState = 22;
                                    break;
                                case 103:
                                    gameState = 100;
                                    break;
                                default:
                                    break;
                            }
                            nextState = gameState;
                            if (demoEnabled) {
                                demoTimeElapsed = demoTimeElapsed + delta;
                                if (demoTimeLimit > 0 && demoTimeElapsed > demoTimeLimit) {
                                    nextState = 36;
                                }
                            }
                        } else {
                            if (backPressed) {
                                if (stackDepth > 0) {
                                    nextState = 1;
                                } else if (screenState == 42) {
                                    menuLabels = buildMainMenu();
                                    nextState = 22;
                                    playSound(184549683, true);
                                } else if (screenState == 46) {
                                    nextState = 22;
                                    moveSelection(1);
                                } else if (screenState == 36) {
                                    nextState = 22;
                                    moveSelection(1);
                                }
                            }
                            if (selectPressed) {
                                String line = readCurrentLine();

                                switch (screenState) {
                                    case 22:
                                        if (line.equals(getString(570360147))) {
                                            stopSound();
                                            levelIndex = 0;
                                            nextState = 100;
                                            break;
                                        }
                                        if (line.equals(getString(570360144))) {
                                            nextState = 24;
                                            break;
                                        }
                                        if (line.startsWith(getString(570360153))) {
                                            nextState = 40;
                                            break;
                                        }
                                        if (line.startsWith(getString(570360089))) {
                                            nextState = 27;
                                            break;
                                        }
                                        if (line.startsWith(getString(570360100))) {
                                            toggleSound(0);
                                            lines = buildMainMenu();
                                            layoutLines();
                                            break;
                                        }
                                        if (line.equals(getString(570360131))) {
                                            nextState = 28;
                                            break;
                                        }
                                        if (line.equals(getString(570360081))) {
                                            nextState = 29;
                                            break;
                                        }
                                        if (line.equals(getString(570360085))) {
                                            nextState = 37;
                                            break;
                                        }
                                        if (demoEnabled && line.equals(demoMenu)) {
                                            nextState = 35;
                                            break;
                                        }
                                        if (line.equals(getString(570360098))) {
                                            if (demoLinkEnabled) {
                                                GameCanvas.launchUrl(midlet, demoUrl);
                                                break;
                                            }
                                            nextState = 44;
                                            break;
                                        }
                                        if (line.equals(getString(570360127))) {
                                            nextState = 46;
                                            break;
                                        }
                                        if (line.equals(getString(570360134))) {
                                            if (upsellEnabled) {
                                                GameCanvas.launchUrl(midlet, upsellUrl);
                                                break;
                                            }
                                            nextState = 45;
                                            break;
                                        }
                                        BitmapFont.currentFont = BitmapFont.sharedFont;
                                        menuTitle = getString(570360117);
                                        yesState = 49;
                                        nextState = 33;
                                        break;
                                    case 32:
                                        if (line.equals(getString(570360136))) {
                                            menuTitle = getString(570360145);
                                            if (demoEnabled) {
                                                yesState = 36;
                                            } else {
                                                yesState = 103;
                                            }
                                            nextState = 43;
                                        } else if (line.equals(getString(570360131))) {
                                            nextState = 28;
                                        } else if (line.startsWith(getString(570360089))) {
                                            nextState = 27;
                                        } else if (line.startsWith(getString(570360100))) {
                                            toggleSound(0);
                                            lines = buildSoundMenu();
                                            layoutLines();
                                        } else if (line.equals(getString(570360096))) {
                                            menuTitle = getString(570360118);
                                            if (demoEnabled) {
                                                yesState = 36;
                                            } else {
                                                yesState = 102;
                                            }
                                            nextState = 43;
                                        } else {
                                            addReleasedKeys(295168);
                                            nextState = 101;
                                        }
                                        keysLatched = 0;
                                        break;
                                    case 41:
                                        game.setMode(-1);
                                        if (line.equals(getString(570360135))) {
                                            game.restoreState();
                                            game.state = 0;
                                            layoutDirty = false;
                                            nextState = 101;
                                            break;
                                        }
                                        if (line.equals(getString(570360114))) {
                                            menuTitle = getString(570360118);
                                            if (demoEnabled) {
                                                yesState = 36;
                                            } else {
                                                yesState = 102;
                                            }
                                            nextState = 33;
                                        }
                                        break;
                                    case 42:
                                        stackDepth = 0;
                                        screenState = 100;
                                        changeState(100);
                                        break;
                                    case 46:
                                        levelIndex = 0;
                                        nextState = 100;
                                        break;
                                    case 47:
                                        setTimer(0, 1);
                                        break;
                                    default:
                                        break;
                                }

                                if (nextState != 0) {
                                    pushState();
                                }

                                switch (screenState) {
                                    case 4:
                                        setLocale(resourceNames[selectedIndex]);
                                        nextState = 5;
                                        break;
                                    case 24:
                                        nextState = 22;
                                        break;
                                    case 27:
                                        if (line.startsWith(getString(570360100))) {
                                            toggleSound(0);
                                            lines = buildSoundMenu();
                                            layoutLines();
                                        } else if (line.startsWith(getString(570360128))) {
                                            toggleSound(1);
                                        }
                                        lines = buildOptionsMenu();
                                        layoutLines();
                                        break;
                                    case 33:
                                        layoutDirty = false;
                                        nextState = (lastMatched = getString(570360135).equals(readCurrentLine())) ? yesState : noState;
                                        break;
                                    case 34:
                                        nextState = 30;
                                        break;
                                    case 35:
                                        nextState = 39;
                                        break;
                                    case 36:
                                        nextState = 35;
                                        break;
                                    case 40:
                                        for (int level = 0; level < unlockedLevels + 1; ++level) {
                                            if (line.startsWith(getString(570360122) + " " + (level + 1))) {
                                                stopSound();
                                                levelIndex = level;
                                                nextState = 100;
                                                break;
                                            }
                                        }
                                        break;
                                    case 43:
                                        game.setMode(-1);
                                        layoutDirty = false;
                                        if ((nextState = (lastMatched = getString(570360135).equals(readCurrentLine())) ? yesState : noState) == 102) {
                                            menuLabels = buildMainMenu();
                                            playSound(184549683, true);
                                        }
                                        break;
                                    case 48:
                                        nextState = 22;
                                        playSound(184549683, true);
                                        break;
                                    case 49:
                                        nextState = 39;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            switch (screenState) {
                                case 2:
                                    screenState = 3;
                                    break;
                                case 3: {
                                    loadStrings();
                                    demoTitle = midlet.getPropertyOr("MIDlet-Version", "0.0.0");
                                    leftKeyCode = Integer.parseInt(midlet.getPropertyOr("Glu-Left-Key-Code", String.valueOf(-202)));
                                    rightKeyCode = Integer.parseInt(midlet.getPropertyOr("Glu-Right-Key-Code", String.valueOf(-203)));
                                    backKeyCode = Integer.parseInt(midlet.getPropertyOr("Glu-Back-Key-Code", String.valueOf(255)));
                                    boolean reversed = isTrue(midlet.getPropertyOr("Glu-Softkey-Reverse", null));
                                    softkeysReversed = reversed;
                                    if (reversed) {
                                        leftPriority = 2;
                                        rightPriority = 1;
                                    } else {
                                        leftPriority = 1;
                                        rightPriority = 2;
                                    }
                                    softkeyImage = new GameScreen(readResource(33554733));
                                    labelOk = "OK".toCharArray();
                                    leftCommand = new Command("+", 1, leftPriority);
                                    rightCommand = new Command("-", 1, rightPriority);
                                    if (demoEnabled = isTrue(midlet.getPropertyOr("Glu-Demo-Enabled", null))) {
                                        midlet.getPropertyOr("Glu-Demo-URL", null);
                                        midlet.getPropertyOr("Glu-Demo-Text", null);
                                        demoMenu = midlet.getPropertyOr("Glu-Demo-Menu", null);
                                        demoPlayLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Play-Limit", "0"));
                                        demoTimeLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Time-Limit", "0"));
                                        demoGameLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Game-Limit", "0"));
                                        String input;
                                        int firstEnd = (input = midlet.getPropertyOr("Glu-Demo-Info-Text", "~")).indexOf(126) + 1;
                                        int secondEnd = input.indexOf(126, firstEnd);
                                        int lastSep = input.lastIndexOf(126);
                                        demoInfo = input.substring(0, firstEnd - 1);
                                        if (demoPlayLimit != 0) {
                                            demoInfo = demoInfo + input.substring(firstEnd, secondEnd);
                                        } else {
                                            demoInfo = demoInfo + input.substring(secondEnd + 1, lastSep);
                                        }
                                        demoInfo = demoInfo + input.substring(lastSep + 1);
                                        midlet.getPropertyOr("Glu-Demo-Play-Expired-Text", null);
                                        midlet.getPropertyOr("Glu-Demo-Time-Expired-Prompt-Text", null);
                                        midlet.getPropertyOr("Glu-Demo-Time-Expired-URL-Text", null);
                                        midlet.getPropertyOr("Glu-Demo-Upgrade-Prompt-Text", null);
                                        midlet.getPropertyOr("Glu-Demo-Upgrade-URL-Text", null);
                                        midlet.getPropertyOr("Glu-Demo-Unavailable-Text", null);
                                    }

                                    ignoreNotify = isTrue(midlet.getPropertyOr("Glu-Ignore-Notify", null));
                                    upsellEnabled = midlet.getPropertyOr("Glu-Upsell-Enabled", "false").equals("true");
                                    upsellUrl = midlet.getPropertyOr("Glu-Upsell-URL", null);
                                    demoLinkEnabled = midlet.getPropertyOr("Glu-Demo-Enabled", "false").equals("true");
                                    demoUrl = midlet.getPropertyOr("Glu-Demo-URL", null);
                                    if (demoLinkEnabled && demoUrl != null && !demoUrl.equals("")) {
                                        demoEnabled = demoLinkEnabled;
                                    }

                                    if (demoEnabled) {
                                        demoPlayLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Play-Limit", "0"));
                                        demoTimeLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Time-Limit", "0")) * 1000;
                                        demoGameLimit = Integer.parseInt(midlet.getPropertyOr("Glu-Demo-Game-Limit", "0"));
                                        if (demoTimeLimit != 0) {
                                            demoLimitFlags = demoLimitFlags | 1;
                                        } else if (demoPlayLimit != 0) {
                                            demoLimitFlags = demoLimitFlags | 2;
                                        } else if (demoGameLimit != 0) {
                                            demoLimitFlags = demoLimitFlags | 4;
                                        }
                                        if (demoLimitFlags == 0) {
                                            demoTimeLimit = 30000;
                                            demoLimitFlags = demoLimitFlags | 1;
                                        }
                                    }

                                    noVibration = isTrue(midlet.getPropertyOr("Glu-No-Vibration", null));
                                    skipSoundPrompt = false;
                                    noVibration = true;
                                    isTrue(midlet.getPropertyOr("Glu-Cheats-Enable", null));
                                    localeTest = isTrue(midlet.getPropertyOr("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(midlet.getPropertyOr("Glu-Idle-Threshold", "0"));
                                    setLocale(midlet.getPropertyOr("Glu-Locale", null));
                                    setScreenSize(canvas.getWidth(), canvas.getHeight());
                                    boolean settingsLoaded = false;
                                    if (recordStoreExists(0)) {
                                        try {
                                            byte[] data = readRecord(0, 1);
                                            DataInputStream dis;
                                            vibrateEnabled = (dis = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
                                            readSettings(dis);
                                            settingsLoaded = true;
                                        } catch (IOException ex) {
                                            deleteRecordStore(0);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!settingsLoaded) {
                                        vibrateEnabled = false;
                                        resetSettings(defaultName);
                                    }

                                    if (demoEnabled) {
                                        if (recordStoreExists(2)) {
                                            byte[] data = readRecord(2, 1);
                                            playsLeft = data[0];
                                        } else {
                                            playsLeft = demoPlayLimit;
                                        }
                                    }

                                    boolean gameDataLoaded = false;
                                    if (recordStoreExists(1)) {
                                        try {
                                            byte[] data = readRecord(1, 1);
                                            unlockedLevels = new DataInputStream(new ByteArrayInputStream(data)).readInt();
                                            gameDataLoaded = true;
                                        } catch (IOException ex) {
                                            deleteRecordStore(1);
                                            throw new RuntimeException("Control:  Could not load gamedata");
                                        }
                                    }

                                    if (!gameDataLoaded) { unlockedLevels = 0; }
                                    if (demoEnabled) { unlockedLevels = 0; }
                                    enterMode(0);
                                    BitmapFont.sharedFont = new BitmapFont(Font.getDefaultFont(), 16777215);
                                    loadImages();
                                    if (topSet == null) {
                                        topSet = new TileSet(11);
                                        topSet.setAnimation(0, 0, true, false);
                                        bottomSet = new TileSet(11);
                                        bottomSet.setAnimation(1, 0, true, false);
                                    }

                                    if (localeIndex == -1) {
                                        nextState = 4;
                                        break;
                                    }
                                    nextState = 5;
                                    break;
                                }
                                case 5:
                                    try {
                                        loadGroupData(initIntArray(622133511));
                                        dialogOptions = new String[]{getString(570360114), getString(570360135)};
                                        bigImage = new GameScreen(loadResource(33554716));
                                        labelOk = getString(570360094).toCharArray();
                                        labelB = getString(570360137).toCharArray();
                                        labelA = getString(570360113).toCharArray();
                                        labelC = getString(570360140).toCharArray();
                                        labelD = getString(570360096).toCharArray();
                                        labelE = getString(570360129).toCharArray();
                                        labelF = getString(570360075).toCharArray();
                                        labelG = getString(570360090).toCharArray();
                                        if (BitmapFont.altFont == null) {
                                            BitmapFont.sharedFont = BitmapFont.altFont = new BitmapFont(33554702, 50331982);
                                        }
                                    } catch (Exception e) { }
                                    nextState = 6;
                                    break;
                                case 7:
                                case 8:
                                    soundEnabled = lastMatched;
                                    if (lastMatched) {
                                        vibrateEnabled = false;
                                    }
                                    nextState = 9;
                                    break;
                                case 9: {
                                    slideProgress += Math.min(delta, 200);
                                    if (anyKey) {
                                        nextState = 12;
                                        break;
                                    }
                                    if (slideProgress > 1500) {
                                        nextState = 10;
                                        break;
                                    }
                                    int offset = (slideProgress % 500) - 250;
                                    drawY = (centerY * (offset * offset)) / 62500;
                                    drawX = screenWidth - slideX + (slideX * (1500 - slideProgress)) / 1500;
                                    currentImage = frameImages[0];
                                    break;
                                }
                                case 10:
                                    if (anyKey) {
                                        nextState = 12;
                                        break;
                                    }
                                    if (tickTimer(1, delta)) {
                                        slideProgress = slideProgress + 1;
                                    }
                                    if (slideProgress < frameImages.length) {
                                        currentImage = frameImages[slideProgress];
                                        break;
                                    }
                                    nextState = 11;
                                    break;
                                case 11:
                                    if (!anyKey && !tickTimer(1, delta)) {
                                        break;
                                    }
                                    nextState = 12;
                                    break;
                                case 12:
                                    if (threads[0] == null) {
                                        nextState = 13;
                                        break;
                                    }
                                    progressPercent = (0 + loadIndex) * 100 / (totalFrames + 1);
                                    break;
                                case 13:
                                    if (!anyKey && !tickTimer(1, delta)) {
                                        slideProgress = slideProgress + delta;
                                        break;
                                    }
                                    bigImage = null;
                                    nextState = 14;
                                    break;
                                case 14:
                                    if (currentMode == 6) {
                                        nextState = 14;
                                    }
                                    break;
                                case 21:
                                    if (!isPlayerStarted()) {
                                        playSound(184549683, true);
                                    }
                                    nextState = 22;
                                    break;
                                case 30:
                                    nextState = 100;
                                    break;
                                case 31:
                                    shiftHistory(GameScreen2.score, defaultName);
                                    saveSettings();
                                    nextState = 24;
                                    break;
                                case 38:
                                    nextState = 39;
                                    break;
                                case 47:
                                    if (GameScreen2.slidePhase != -1) {
                                        if ((GameScreen2.slideTimer += delta) >= 1200) {
                                            if (GameScreen2.slidePhase == 0) {
                                                GameScreen2.slidePhase = 1;
                                                GameScreen2.slideTimer = 0;
                                                int[] slideResources = initIntArray(622133505);
                                                if (phaseIndex == 1) {
                                                    currentImage = frameImages[phaseIndex];
                                                    showMessage(getString(slideResources[phaseIndex]));
                                                    int yOffset = frameImages[phaseIndex] == null ? -BitmapFont.currentFont.lineHeight : frameImages[phaseIndex].getHeight();
                                                    layoutText(screenWidth / 2, (screenHeight >> 1) + yOffset, screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
                                                    break;
                                                }
                                                if (phaseIndex == 2) {
                                                    currentImage = frameImages[phaseIndex];
                                                    StringBuffer sb = new StringBuffer(50);
                                                    BitmapFont.currentFont = BitmapFont.altFont;
                                                    sb.append('\u000b').append(getString(slideResources[phaseIndex])).append('\n');
                                                    showMessage(sb.toString());
                                                    int yOffset = frameImages[phaseIndex] == null ? -BitmapFont.currentFont.lineHeight : frameImages[phaseIndex].getHeight();
                                                    layoutText(screenWidth / 2, (screenHeight >> 1) + yOffset, screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
                                                }
                                                break;
                                            }
                                            if (GameScreen2.slidePhase == 1) {
                                                GameScreen2.slidePhase = -1;
                                                GameScreen2.slideTimer = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (!timerActive[0]) {
                                        if (++phaseIndex > frameImages.length - 1) {
                                            nextState = 48;
                                        } else {
                                            GameScreen2.slidePhase = 0;
                                            GameScreen2.slideTimer = 0;
                                        }
                                        setTimer(0, 3000);
                                        break;
                                    }
                                    tickTimer(0, delta);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (nextState != 0) {
                            advanceState(nextState);
                        }

                        if (layoutDirty) {
                            boolean upPressed = isKeyHeld(256);
                            boolean downPressed = isKeyHeld(128);
                            boolean confirmPressed = isKeyHeld(32768) || isKeyHeld(16) || isKeyHeld(16777216);
                            switch (layoutMode) {
                                case 1:
                                    topSet.updateFrame(delta, false);
                                    bottomSet.updateFrame(delta, false);
                                    if (upPressed) {
                                        moveSelection(selectedIndex - 1);
                                    } else if (downPressed) {
                                        moveSelection(selectedIndex + 1);
                                    }
                                    break;
                                case 2:
                                case 5:
                                    if (upPressed) {
                                        scrollOffset = Math.max(0, scrollOffset - 1);
                                    } else if (downPressed) {
                                        scrollOffset = Math.min(scrollOffset + 1, scrollLimit - 1);
                                    }
                                    break;
                                case 4:
                                    if (!timerActive[0]) {
                                        setTimer(0, autoDelay);
                                        break;
                                    }
                                    if (splashIndex == 2 ? !confirmPressed : !tickTimer(0, delta) && !confirmPressed) {
                                        break;
                                    }
                                    layoutMode = 6;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (screenState == 39) {
                        gameThread = null;
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                }

                if (!paused) {
                    needsRepaint = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }

                long sleepTime = 100L;
                if (throttle == 0) {
                    sleepTime = Math.max(0L - frameTime, 0L);
                }

                totalTime += frameTime;
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) { }
                }

                if (deltaMillis < 100L) {
                    long remaining = 100L - deltaMillis;
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException e) { }
                }
            } catch (Exception e) {
                gameThread = null;
            }
        }

        loopThread = null;
    }

    public static void paintGame(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        try {
            if (redrawAll) {
                clipScreen(g);
                fillBackground(g, 0);
                redrawAll = false;
            }

            synchronized (midlet) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (screenState >= 100) {
                    paintState(g);
                } else {
                    switch (screenState) {
                        case 2:
                        case 3:
                        case 5:
                            clipScreen(g);
                            fillBackground(g, 0);
                            g.setColor(16777215);
                            g.drawString("...", screenWidth / 2, screenHeight / 2, 17);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            redrawAll = true;
                            if (currentImage != null) {
                                currentImage.draw(g, drawX, drawY);
                            }
                            break;
                        case 12:
                            redrawAll = true;
                            bigImage.draw(g, imageX, imageY);
                            break;
                        case 13: {
                            redrawAll = true;
                            g.setColor(0);
                            bigImage.draw(g, imageX, imageY);
                            // horizontal black stripes that thicken as the logo fades out
                            int stripeHeight = (bigImage.getHeight() * slideProgress << 2) / 1000 / 10 / 3 + 1;
                            for (int row = 0; row < 10; row++) {
                                int lineW = bigImage.getWidth();
                                int lineY = drawY + bigImage.getHeight() * row / 10;
                                for (int k = 0; k < stripeHeight; k++) {
                                    g.drawLine(drawX, lineY + k, drawX + lineW, lineY + k);
                                }
                            }
                            break;
                        }
                        case 22:
                            if (subheadingText != null) {
                                BitmapFont.drawString(g, headingText, screenWidth >> 1, 10, 17);
                                BitmapFont.drawString(g, subheadingText, screenWidth >> 1, 10 + BitmapFont.currentFont.lineHeight, 17);
                                break;
                            }
                            BitmapFont.drawString(g, headingText, screenWidth >> 1, 10 + (BitmapFont.currentFont.lineHeight >> 1), 17);
                            break;
                        case 32: {
                            paintState(g);
                            int barH = screenHeight >> 3;
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, barH);
                            g.fillRect(0, screenHeight - barH, screenWidth, barH);
                            break;
                        }
                        case 42: {
                            int contentW = screenWidth >> 3;
                            drawFrameBox(g, contentW, screenHeight >> 2, screenWidth - (contentW << 1), screenHeight >> 2);
                            BitmapFont.drawString(g, getString(570360139), contentW, (screenHeight >> 2) + (screenHeight >> 2 >> 2), 6);
                            BitmapFont.drawString(g, GameScreen2.formatTime(GameScreen2.elapsedMillis), screenWidth - (screenWidth >> 2), (screenHeight >> 2) + (screenHeight >> 2 >> 2), 3);
                            BitmapFont.drawString(g, getString(570360106), contentW, (screenHeight >> 1) - (screenHeight >> 2 >> 2), 6);
                            BitmapFont.drawString(g, "" + GameScreen2.score, screenWidth - (screenWidth >> 2), (screenHeight >> 1) - (screenHeight >> 2 >> 2), 3);
                            BitmapFont.currentFont = BitmapFont.sharedFont;
                            break;
                        }
                        case 43: {
                            int barH = screenHeight >> 3;
                            paintState(g);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, barH);
                            g.fillRect(0, screenHeight - barH, screenWidth, barH);
                            break;
                        }
                        case 47:
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (currentImage != null) {
                                currentImage.drawRegionAt(g, screenWidth >> 1, screenHeight >> 2, 3);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (screenState != 2 && screenState != 3 && screenState != 5 && layoutDirty) {
                    if (!needsUpdate) {
                        try {
                            Thread.sleep(85L);
                        } catch (InterruptedException e) { }
                    } else {
                        int x = boxX;
                        int y = boxY;
                        int w = boxW;
                        int h = boxH;
                        int topY = y - frameWidths[0];
                        int bottomY = y - frameWidths[0];
                        int lineStep = BitmapFont.currentFont.lineHeight + 2;
                        int textW = w;
                        if (bottomText != null) {
                            bottomY -= lineStep;
                            textW = Math.max(textW, BitmapFont.charsWidth(bottomText, 0, bottomText.length));
                        }
                        if (topText != null) {
                            topY = bottomY - lineStep;
                            textW = Math.max(textW, BitmapFont.charsWidth(topText, 0, topText.length));
                        }

                        int extra = textW - w + (frameWidths[0] << 1);
                        if (screenState == 33 || screenState == 100) {
                            fillBackground(g, 0);
                        }
                        if (screenState == 14) {
                            fillBackground(g, 16777215);
                        }
                        savedFont = BitmapFont.currentFont;
                        if (topText != null && topText.length > 0) {
                            BitmapFont.drawChars(g, topText, screenWidth / 2, topY, 17);
                        }
                        if (bottomText != null && bottomText.length > 0) {
                            BitmapFont.drawChars(g, bottomText, screenWidth / 2, bottomY, 17);
                        }
                        BitmapFont.currentFont = savedFont;
                        g.setClip(x - extra / 2, topY, w + extra, h + (y - topY << 1));
                        switch (layoutMode) {
                            case 1: {
                                int left = x;
                                drawFrameBox(g, x, y, w, h);
                                g.setColor(15906560);
                                g.setColor(frameColors[2]);
                                if (scrollLimit <= 1) {
                                    left += 2;
                                }
                                g.fillRect(left + 2, y + 2 + (selectedIndex - scrollOffset) * BitmapFont.currentFont.lineHeight,
                                        boxW - 4 - 4, BitmapFont.currentFont.lineHeight);
                                drawWrappedText(g, x, y, w, h);
                                if (visibleLines < scrollLimit + visibleLines - 1) {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    topSet.renderer.setPosition(screenWidth >> 1, y - frameWidths[0] - 2);
                                    topSet.renderer.paint(g);
                                    bottomSet.setAnimation(1, 0, true, false);
                                    bottomSet.renderer.setPosition(screenWidth >> 1, y + h + frameWidths[0]);
                                    bottomSet.renderer.paint(g);
                                }
                                break;
                            }
                            case 2:
                            case 5:
                                if (screenState != 47) {
                                    drawFrameBox(g, x, y, w, h);
                                }
                                drawWrappedText(g, x, y, w, h);
                                if (screenState == 47 && GameScreen2.slidePhase != -1) {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                break;
                            case 3:
                                if (firstFrame) {
                                    progressPercent = 100;
                                    firstFrame = false;
                                }
                                g.setColor(15906560);
                                g.drawRect(x, y, w - 1, h - 1);
                                if (progressPercent >= 100) {
                                    progressPercent = 100;
                                }
                                g.fillRect(x + 2, y + 2, ((w - 4) * progressPercent) / 100, h - 4);
                                needsUpdate = true;
                                break;
                            case 4:
                                overlayImage.draw(g, x, y);
                                ++blinkCounter;
                                getString(570360152);
                                if (blinkCounter < 6) {
                                    if (splashIndex == 2) {
                                        BitmapFont.drawString(g, getString(570360152), screenWidth >> 1, 175, 17);
                                    }
                                } else if (blinkCounter > 8) {
                                    blinkCounter = 0;
                                }
                                if (demoLinkEnabled) {
                                    BitmapFont.drawString(g, getString(570360149), screenWidth >> 1, screenHeight >> 1, 17);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (softkeyHeight > 0) {
                    clipScreen(g);
                    if (softkeyMode) {
                        int half = softkeyImage.getWidth() / 2;
                        int idx;
                        if ((idx = softkeysReversed ? rightSoftIndex : leftSoftIndex) != -1) {
                            softkeyImage.drawFrame(g, half * idx, half, softkeyHeight, 0, screenHeight - softkeyHeight);
                        }
                        if ((idx = softkeysReversed ? leftSoftIndex : rightSoftIndex) != -1) {
                            softkeyImage.drawFrame(g, half * idx, half, softkeyHeight, screenWidth - half, screenHeight - softkeyHeight);
                        }
                    } else {
                        char[] leftBuf = softkeysReversed ? rightLabel : leftLabel;
                        int labelW = BitmapFont.charsWidth(leftBuf, 0, leftBuf.length) + 2;
                        if (leftBuf != emptyText) {
                            g.setColor(0);
                            g.fillRect(0, screenHeight - softkeyHeight, labelW, softkeyHeight);
                            g.setColor(16777215);
                            BitmapFont.drawChars(g, leftBuf, 0, screenHeight - softkeyHeight, 20);
                        }
                        char[] rightBuf = softkeysReversed ? leftLabel : rightLabel;
                        labelW = BitmapFont.charsWidth(rightBuf, 0, rightBuf.length) + 2;
                        if (rightBuf != emptyText) {
                            g.setColor(0);
                            g.fillRect(screenWidth - labelW, screenHeight - softkeyHeight, screenWidth, softkeyHeight);
                            g.setColor(16777215);
                            BitmapFont.drawChars(g, rightBuf, screenWidth, screenHeight - softkeyHeight, 24);
                        }
                    }
                }
            }
            if (overlay) {
                clipScreen(g);
                fillBackground(g, 16777215);
            }
            needsRepaint = false;
        } catch (Exception e) {
            gameThread = null;
        }
    }

    protected static void pauseGame(boolean fullPause) {
        if (!paused) {
            if (fullPause) {
                gameThread = null;
                paused = true;
                suspended = true;
            }
            pendingPause = true;
            stopSound();
            keysLatched = 0;
            redrawAll = true;
            needsUpdate = true;
        }
        overlay = true;
    }

    protected static void resumeGame() {
        needsUpdate = true;
        if (paused) {
            paused = false;
            suspended = false;
            lastFrameTime = System.currentTimeMillis();
            lastFrameLength = 40L;
            gameThread = new Thread(canvas);
            gameThread.start();

            if ((screenState == 14 && splashIndex == 2 || screenState == 22 || screenState == 27 || screenState == 29
                    || screenState == 28 || screenState == 40
                    || screenState == 33 && (stackDepth - 1 < 0 ? 0 : stateStack[stackDepth - 1] & 0xffff) == 22
                    || screenState == 46) && soundEnabled && lastSoundId != -1) {
                startSound(lastSoundId, lastSoundLoop);
            }
        }
    }

    private static Player createPlayer(int descriptor) {
        Player player = null;
        String mime;
        int type;
        if ((type = descriptor & 31 << 24) == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try { player = Manager.createPlayer(openStream(descriptor), mime); } catch (Exception e) { }
        return player;
    }

    private static boolean isPlayerStarted() { return soundPlayer != null && soundPlayer.getState() == Player.STARTED; }

    public static void playSound(int descriptor, boolean loop) {
        if (soundEnabled && descriptor != 0) {
            startSound(descriptor, loop);
        }
    }

    private static void startSound(int descriptor, boolean loop) {
        if (!soundEnabled || descriptor == 0) return;
        stopSound();
        lastSoundId = descriptor;
        lastSoundLoop = loop;
        soundPlayer = createPlayer(descriptor);
        try {
            soundPlayer.start();
            Thread.sleep(200L);
        } catch (Exception e) { }
    }

    private static void stopSound() {
        if (soundPlayer == null) return;
        try { soundPlayer.close(); } catch (Exception e) { }
        soundPlayer = null;
    }

    public static byte[] readFully(DataInputStream dis, int len) throws IOException {
        byte[] arr = new byte[len];
        int total = 0;
        int r;
        do {
            r = dis.read(arr, total, len - total);
            total += r;
        } while (r != -1 && total < len);
        return arr;
    }

    public static short readShort(byte[] arr) {
        return (short) (arr[0] << 8 & 0xFF00 | arr[1] & 0xFF);
    }

    public static byte[] loadResource(int descriptor) {
        // an image descriptor without pack bits combines a base image with a replacement palette
        if ((descriptor & 31 << 24) == 100663296) {
            int index = descriptor & 32767;
            if ((descriptor & 16711680) == 0) {
                int originalId = resourceIds[index];
                int altId = resourceIds[index + 2];

                byte[] base = loadResource(originalId);
                byte[] palette = readResource(altId);
                if (palette == null) { return base; }

                byte[] combined = new byte[base.length];
                System.arraycopy(base, 0, combined, 0, base.length);
                System.arraycopy(palette, 0, combined, 41, palette.length);
                return combined;
            }
        }
        return readResource(descriptor);
    }

    public static GameScreen[] splitImage(GameScreen img, int cols, int rows) {
        int cellW = img.getWidth() / 10;
        int cellH = img.getHeight() / 10;
        GameScreen[] result = new GameScreen[cellW * cellH];
        for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < cellW; x++) {
                result[cellW * y + x] = new GameScreen(img, 10 * x, 10 * y, 10, 10);
            }
        }
        return result;
    }

    public static int nextRandom() {
        Math.abs(random.nextInt());
        return 0;
    }

    public static int binarySearch(int[] arr, int target, int lo, int hi) {
        int lower = 0;
        if (hi < 0) { hi = arr.length - 1; }
        while (lower <= hi) {
            int mid = lower + hi >> 1;
            int val;
            if ((val = arr[mid]) == target) { return mid; }
            if (target < val) { hi = mid - 1; }
            else if (target > val) { lower = mid + 1; }
        }
        return -1;
    }

    private static String recordStoreName(int id) { return "mdgscr2" + "_" + String.valueOf(id); }

    private static void deleteRecordStore(int id) {
        try { RecordStore.deleteRecordStore(recordStoreName(id)); } catch (Exception e) { }
    }

    private static boolean recordStoreExists(int id) {
        RecordStore rs = null;
        int count = 0;
        try { rs = RecordStore.openRecordStore(recordStoreName(id), false); count = rs.getNumRecords(); } catch (Exception ex) { }
        closeStore(rs);
        if (count != 0) { return true; }
        return false;
    }

    private static byte[] readRecord(int storeId, int recordId) {
        RecordStore rs = null;
        byte[] data = null;
        try { rs = RecordStore.openRecordStore(recordStoreName(storeId), false); data = rs.getRecord(1); } catch (Exception ex) { }
        closeStore(rs);
        return data;
    }

    private static boolean writeRecord(int storeId, int recordId, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        String name = recordStoreName(storeId);
        try {
            try {
                rs = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                closeStore(null);
                rs = RecordStore.openRecordStore(name, true);
            }
            rs.setRecord(1, data, 0, data.length);
            success = true;
        } catch (InvalidRecordIDException e) {
            try { rs.addRecord(data, 0, data.length); success = true; } catch (Exception ignored) { }
        } catch (Exception ex) { }
        closeStore(rs);
        return success;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    private static void readSettings(DataInputStream dis) throws IOException {
        highTableSize = dis.readInt();
        for (int idx = 0; idx < 5; idx++) {
            highNames[idx] = dis.readUTF();
            highScores[idx] = dis.readInt();
        }
    }

    private static void writeSettings(DataOutputStream dos) throws IOException {
        dos.writeInt(highTableSize);
        for (int idx = 0; idx < 5; idx++) {
            dos.writeUTF(highNames[idx]);
            dos.writeInt(highScores[idx]);
        }
    }

    private static void resetSettings(String defaultName) {
        for (int idx = 0; idx < 5; idx++) {
            highScores[idx] = (5 - idx) * 10;
            highNames[idx] = defaultName + " " + (idx + 1);
        }
    }

    private static void shiftHistory(int newScore, String newName) {
        int pos;
        int i2 = 4;
        while (true) {
            if (i2 > 0) {
                if (newScore > highScores[i2] && newScore <= highScores[i2 - 1]) {
                    pos = i2;
                    break;
                }
                --i2;
            } else {
                pos = 0;
                break;
            }
        }

        for (int i1 = 4; i1 > pos; --i1) {
            highScores[i1] = highScores[i1 - 1];
            highNames[i1] = highNames[i1 - 1];
        }

        highScores[pos] = newScore;
        highNames[pos] = newName;
    }

    private static String formatArgs(String format, String[] args) {
        for (int idx = 0; idx < args.length; ++idx) { format = replaceAll(format, "%" + idx + "s", args[idx]); }
        return replaceAll(format, "%s", "s");
    }

    private static String replaceAll(String src, String search, String repl) {
        if (repl == null) { repl = ""; }
        int pos;
        while ((pos = src.indexOf(search)) != -1) {
            src = src.substring(0, pos) + repl + src.substring(pos + search.length());
        }
        return src;
    }

    private static String[] vectorToArray(Vector vec) {
        String[] arr = new String[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    private static boolean isTrue(String val) {
        return ("true".equals(val) || "1".equals(val));
    }

    private static void setTimer(int idx, int duration) {
        timerReset[idx] = 0;
        timerRemaining[idx] = duration;
        timerActive[idx] = true;
    }

    private static boolean tickTimer(int idx, int lessen) {
        boolean fired = false;
        if (timerActive[idx]) {
            timerRemaining[idx] = timerRemaining[idx] - lessen;
            if (timerRemaining[idx] <= 0) {
                if (timerReset[idx] > 0) {
                    timerRemaining[idx] = timerRemaining[idx] + timerReset[idx];
                } else {
                    timerActive[idx] = false;
                }
                fired = true;
            }
        }
        return fired;
    }

    private static void fillBackground(Graphics g, int col) {
        g.setColor(col);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void clipScreen(Graphics g) { g.setClip(0, 0, screenWidth, screenHeight); }

    public static void handleKey(int keyCode, boolean pressed) {
        int translated = mapKeyCode(keyCode);
        if (pressed) {
            boolean consumed = false;
            int side = 0;
            if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
                consumed = true;
                side = softkeysReversed ? -1 : 1;
            } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
                consumed = true;
                side = softkeysReversed ? 1 : -1;
            }

            if (consumed) {
                Command cmd = leftCommand;
                char[] label = leftLabel;
                if (side == -1) {
                    cmd = rightCommand;
                    label = rightLabel;
                }
                if (label != emptyText) {
                    handleCommand(cmd);
                }
                return;
            }

            if (keyCode == backKeyCode) {
                addKeyFlags(10485760);
                return;
            }
            if (translated != 4194304 && translated != 2097152) {
                keysLatched = keysLatched | translated;
            }
            addKeyFlags(translated);
            return;
        }
        addReleasedKeys(translated);
        keysLatched = 0;
    }

    private static int mapKeyCode(int keyCode) {
        int gameAction = 0;
        switch (keyCode) {
            case Canvas.KEY_POUND: return 1024;
            case Canvas.KEY_STAR: return 512;
            case Canvas.KEY_NUM0: return 1048576;
            case Canvas.KEY_NUM1: return 524288;
            case Canvas.KEY_NUM2: return 262400;
            case Canvas.KEY_NUM3: return 131072;
            case Canvas.KEY_NUM4: return 65600;
            case Canvas.KEY_NUM5: return 32784;
            case Canvas.KEY_NUM6: return 16416;
            case Canvas.KEY_NUM7: return 8192;
            case Canvas.KEY_NUM8: return 4224;
            case Canvas.KEY_NUM9: return 2048;
            default:
                try { gameAction = canvas.getGameAction(keyCode); } catch (Exception ignored) { }
                switch (gameAction) {
                    case Canvas.UP: return 256;
                    case Canvas.LEFT: return 64;
                    case Canvas.RIGHT: return 32;
                    case Canvas.DOWN: return 128;
                    case Canvas.FIRE: return 16777232;
                    case Canvas.GAME_A: return 8;
                    case Canvas.GAME_B: return 4;
                    case Canvas.GAME_C: return 2;
                    case Canvas.GAME_D: return 1;
                    default: return 0;
                }
        }
    }

    public static boolean isKeyPressed(int mask) { return (keysLatched & mask) == mask; }

    public static boolean isKeyHeld(int mask) { return (keysDown & mask) == mask; }

    private static void addKeyFlags(int mask) { pendingKeys = pendingKeys | mask; }

    private static void addReleasedKeys(int mask) { pendingReleases = pendingReleases | mask; }

    public static void clearKeys() { keysLatched = 0; }

    public static void handleCommand(Command cmd) {
        if (cmd != null) {
            int priority;
            if ((priority = cmd.getPriority()) == leftPriority) { addKeyFlags(20971520); }
            else if (priority == rightPriority) { addKeyFlags(10485760); }
        }
    }

    private static void setSoftkeyLabels(int softkeys) {
        switch (softkeys & 0x6d) {
            case 1:
                leftLabel = labelOk;
                if (softkeyMode) { leftSoftIndex = 0; }
                break;
            case 4:
                leftLabel = labelA;
                if (softkeyMode) { leftSoftIndex = 0; }
                break;
            case 8:
                leftLabel = labelC;
                if (softkeyMode) { leftSoftIndex = 0; }
                break;
            case 32:
                leftLabel = labelE;
                if (softkeyMode) { leftSoftIndex = 0; }
                break;
            case 64:
                leftLabel = labelF;
                break;
            default:
                leftLabel = emptyText;
                if (softkeyMode) { leftSoftIndex = -1; }
                break;
        }

        switch (softkeys & 0x392) {
            case 2:
                rightLabel = labelB;
                if (softkeyMode) { rightSoftIndex = 1; }
                break;
            case 16:
                rightLabel = labelD;
                if (softkeyMode) { rightSoftIndex = 1; }
                break;
            case 128:
                rightLabel = labelG;
                break;
            case 256:
                rightLabel = labelB;
                if (softkeyMode) { rightSoftIndex = -1; }
                break;
            case 512:
                if (softkeyMode) { rightSoftIndex = 1; }
                break;
            default:
                rightLabel = emptyText;
                if (softkeyMode) { rightSoftIndex = -1; }
                break;
        }

        if (!softkeyMode) {
            BitmapFont previous;
            if ((previous = BitmapFont.currentFont) != BitmapFont.sharedFont) { BitmapFont.currentFont = BitmapFont.altFont; }
            softkeyHeight = BitmapFont.currentFont.lineHeight;
            BitmapFont.currentFont = previous;
        } else {
            softkeyHeight = softkeyImage.getHeight();
        }
    }

    // swaps the palette bytes starting at offset 41 of an image with the given palette
    private static void swapPalette(byte[] target, byte[] source) {
        for (int idx = 0; idx < source.length; idx++) {
            byte val = target[idx + 41];
            target[idx + 41] = source[idx];
            source[idx] = val;
        }
    }

    private static void changeState(int stateId) {
        pendingPause = false;
        switch (stateId) {
            case 100:
                BitmapFont.currentFont = BitmapFont.altFont;
                showMessageAlt(getString(570360105), "");
                layoutText(screenWidth / 2, screenHeight - (screenHeight >> 3), screenWidth, 10, 16);
                if (game == null) { game = new GameScreen2(); }
                progressPercent = 0;
                setSoftkeyLabels(0);
                imagesLoaded = 0;
                return;
            case 101:
                layoutDirty = false;
                layoutMode = 0;
                setSoftkeyLabels(256);
                return;
            case 102:
                game.releaseResources();
                return;
            case 103:
                game.releaseResources();
                return;
            case 104:
                game.releaseResources();
                levelIndex = (game.stageIndex + 1) % GameScreen2.stageTable.length;
                changeState(100);
                break;
            default:
                break;
        }
    }

    private static void paintState(Graphics g) {
        switch (screenState) {
            case 32:
                game.paint(g);
                return;
            case 43:
                game.paint(g);
                break;
            case 101:
                game.paint(g);
                return;
            default:
                break;
        }
    }

    private static void loadStrings() {
        try {
            DataInputStream dis;
            resourceIds = new int[(dis = openStream(538247430)).readInt()];
            for (int idx = 0; idx < resourceIds.length; ++idx) { resourceIds[idx] = dis.readInt(); }

            int numResources;
            resourceNames = new String[(numResources = dis.readUnsignedByte())];
            resourceTitles = new String[numResources];
            resourceFlags = new int[numResources];
            for (int idx = 0; idx < numResources; ++idx) {
                resourceNames[idx] = dis.readUTF();
                resourceTitles[idx] = dis.readUTF();
                resourceFlags[idx] = dis.readInt();
            }
        } catch (IOException ex) { }
    }

    private static void setLocale(String locale) {
        localeIndex = 0;
        if ("mul".equals(locale)) { localeIndex = -1; }
        else {
            for (int idx = 0; idx < resourceNames.length; idx++) {
                if (resourceNames[idx].equals(locale)) {
                    localeIndex = idx;
                    break;
                }
            }
        }

        stringCache.clear();
    }

    private static byte[] readResource(int descriptor) {
        if ((descriptor & 31 << 24) == 100663296) { descriptor = resourceIds[descriptor & 32767]; }
        byte[] buffer = null;
        DataInputStream dis;
        if ((dis = openStream(descriptor)) != null) {
            try {
                if (lastResource != null) {
                    buffer = lastResource;
                } else if (resourceLength >= 0) {
                    buffer = readFully(dis, resourceLength);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = dis.read(copyBuffer)) != -1) {
                        baos.write(copyBuffer, 0, bytesRead);
                    }
                    dis.close();
                    buffer = baos.toByteArray();
                }
            } catch (IOException ignored) { }
        }
        return buffer;
    }

    public static DataInputStream openStream(int descriptor) {
        if ((descriptor & 31 << 24) == 100663296) { descriptor = resourceIds[descriptor & 32767]; }
        resourceLength = -1;
        lastResource = null;
        try {
            // entries inside a resource pack are read sequentially from the open pack stream
            if ((descriptor & 536870912) != 0) {
                int packId = descriptor >>> 16 & 255;
                int entryId = descriptor & 32767;
                if (packId == 255) { packId = resourceFlags[localeIndex] & 32767; }
                if (packId != currentPackId) { loadResourceTable(packId); }

                int index;
                for (index = 0; index < packIds.length && (packIds[index] & 32767) != entryId; ++index) { }

                int startOffset = packOffsets[index];
                int readLen = packOffsets[index + 1] - startOffset;
                if (startOffset < packPosition) {
                    loadResourceTable(packId);
                }

                int skipBytes;
                if ((skipBytes = startOffset - packPosition) > 0) { resourceStream.skipBytes(skipBytes); }
                lastResource = readFully(resourceStream, readLen);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lastResource));
                packPosition += skipBytes + readLen;
                return dis;
            }

            String resPath = "/" + Integer.toHexString(descriptor & 32767);
            InputStream is;
            if ((is = resPath.getClass().getResourceAsStream(resPath)) == null) { return null; }
            return new DataInputStream(is);
        } catch (IOException ex) { return null; }
    }

    private static void loadResourceTable(int resourceType) {
        try {
            if (resourceStream != null) { resourceStream.close(); }
            int header = (resourceStream = openStream(currentPackId = resourceType & 32767)).readUnsignedShort();
            boolean sequentialIds = (header & 32768) != 0;
            boolean isLarge = (header & 16384) != 0;

            int count;
            packIds = new int[count = resourceStream.readUnsignedShort()];
            packOffsets = new int[count + 1];
            packPosition = 4 + (count << 1) + 4;
            if (isLarge) {
                packPosition += count << 1;
            }

            int baseId = 0;
            if (sequentialIds) {
                baseId = resourceStream.readUnsignedShort();
                packPosition += 2;
            }

            for (int slot = 0; slot < count; ++slot) {
                if (sequentialIds) {
                    packIds[slot] = baseId + slot;
                } else {
                    packIds[slot] = resourceStream.readUnsignedShort();
                    packPosition += 2;
                }
                packIds[slot] |= currentPackId << 16 | 536870912;
                packOffsets[slot] = isLarge ? resourceStream.readInt() : resourceStream.readUnsignedShort();
            }

            packOffsets[count] = resourceStream.readInt();
        } catch (IOException ignored) { }
    }

    public static String getString(int descriptor) {
        if (localeTest && (descriptor & 536870912) != 0 && (descriptor >> 16 & 255) == 255) {
            return String.valueOf(descriptor);
        }

        if (descriptor != 0 && descriptor != 32767) {
            try {
                Integer key = new Integer(descriptor);

                Object cached;
                if ((cached = stringCache.get(key)) instanceof String) { return (String) cached; }
                String result = new String(readResource(descriptor), "UTF-8");
                if (bypassStringCache) { stringCache.remove(key); }
                else { stringCache.put(key, result); }
                return result;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    public static int[] initIntArray(int descriptor) {
        if ((descriptor & 31 << 24) == 83886080) {
            try {
                DataInputStream dis;
                int[] arr = new int[(dis = openStream(descriptor)).readUnsignedShort()];
                for (int i = 0; i < arr.length; i++) { arr[i] = dis.readInt(); }
                return arr;
            } catch (IOException ex) { }
        }
        if ((descriptor & 31 << 24) == 134217728) {
            loadResourceTable(descriptor);
            return packIds;
        }
        return new int[] { descriptor };
    }

    private static byte[][] loadGroupData(int[] descriptors) {
        byte[][] result = new byte[descriptors.length][];
        loadIndex = 0;
        while (loadIndex < descriptors.length) {
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) { }
            }

            result[loadIndex] = readResource(descriptors[loadIndex]);
            loadIndex = loadIndex + 1;
        }

        return result;
    }

    public static int[][] createFrames() {
        int[][] seq = new int[2][];
        seq[0] = new int[12];
        return seq;
    }

    // seq[0] holds the playback state, seq[1] the duration of each step
    public static int[][] initSequence(int[][] seq, int[] ranges, int mode, int startIdx, boolean loop) {
        int[] info = seq[0];
        seq[1] = ranges;
        info[7] = ranges.length;
        info[11] = 0;
        for (int i = 0; i < info[7]; i++) { info[11] += ranges[i]; }
        info[1] = loop ? 1 : 0;
        info[0] = 1;
        info[2] = 0;
        seekSequence(seq, 1);
        info[4] = info[5];
        info[3] = 1;
        updateSequence(seq);
        return seq;
    }

    public static boolean isSequenceDone(int[][] seq) {
        int[] info;
        return ((info = seq[0])[1] == 0) && (info[8] == (info[3] > 0 ? info[7] - 1 : 0)) && (info[4] == info[6]);
    }

    public static void advanceSequence(int[][] seq, int delta) {
        if (isSequenceDone(seq)) {
            return;
        }
        int[] info = seq[0];
        int dir = info[3];
        int adjust;
        if ((adjust = delta * (dir * info[0])) == 0) {
            return;
        }
        info[4] = info[4] + adjust;
        while (dir > 0 && info[4] >= info[6] || dir < 0 && info[4] <= info[6]) {
            if (info[8] != (dir > 0 ? info[7] - 1 : 0)) {
                info[8] = info[8] + dir;
                info[5] = info[6];
                info[6] = info[6] + dir * seq[1][info[8]];
                continue;
            }
            if (info[1] != 1) {
                info[4] = dir > 0 ? info[11] : 0;
                break;
            }
            info[4] = info[4] - dir * info[11];
            seekSequence(seq, dir);
        }
        updateSequence(seq);
    }

    private static void seekSequence(int[][] seq, int dir) {
        int[] info = seq[0];
        if (dir == 1) {
            info[8] = 0;
            info[5] = 0;
            info[6] = seq[1][0];
        } else {
            info[8] = info[7] - 1;
            info[5] = info[11];
            info[6] = info[11] - seq[1][info[7] - 1];
        }
    }

    private static void updateSequence(int[][] seq) {
        int[] info;
        (info = seq[0])[9] = info[3] > 0 ? info[4] - info[5] : info[4] - info[6];
        info[10] = seq[1][info[8]];
    }

    public static void loadImages() {
        if (groupLoaded != null) { return; }
        try {
            DataInputStream dis = new DataInputStream(openStream(50331994));
            maskData = new byte[1][];
            for (int i = 0; i < 1; i++) {
                maskData[0] = new byte[dis.readShort()];
                dis.readFully(maskData[0]);
            }

            imagePackSizes = new short[13];
            for (int i = 0; i < 13; i++) { imagePackSizes[i] = dis.readShort(); }

            imageIds = new short[62];
            maskIndex = new byte[62];
            cachedImages = new GameScreen[62];
            for (int i = 0; i < 62; i++) {
                imageIds[i] = dis.readShort();
                maskIndex[i] = dis.readByte();
            }

            spriteIndexes = new short[123];
            spriteFlags = new byte[123];
            for (int i = 0; i < 123; i++) {
                spriteIndexes[i] = dis.readShort();
                spriteFlags[i] = dis.readByte();
            }

            rectColors = new int[11];
            rectWidths = new short[11];
            rectHeights = new short[11];
            for (int i = 0; i < 11; i++) {
                rectColors[i] = dis.readInt();
                rectWidths[i] = dis.readShort();
                rectHeights[i] = dis.readShort();
            }

            groupLoaded = new boolean[13];
            groupCounts = new short[13];
            groupSizes = new byte[13][];
            groupRefs = new short[13][][];
            groupOffsets = new int[13][][];
            groupSubCounts = new short[13];
            groupSubSizes = new short[13][];
            groupSubRefs = new short[13][][];
            groupSubDelays = new int[13][][];
            groupFrameCounts = new byte[13];
            groupActive = new boolean[13][];
            groupFrames = new int[13][][];

            dis.close();
        } catch (Exception ignored) { }
    }

    public static void loadSprite(int id, int seq) {
        if (id != -1) {
            try {
                if (!groupLoaded[id]) {
                    groupLoaded[id] = true;
                    DataInputStream dis = new DataInputStream(openStream(id + 50331995));
                    short count = dis.readShort();
                    groupCounts[id] = count;
                    groupSizes[id] = new byte[count];
                    groupRefs[id] = new short[count][];
                    groupOffsets[id] = new int[count][];
                    for (int entry = 0; entry < count; entry++) {
                        byte size = dis.readByte();
                        groupSizes[id][entry] = size;
                        groupRefs[id][entry] = new short[size];
                        groupOffsets[id][entry] = new int[size];
                        for (int k = 0; k < size; k++) {
                            groupRefs[id][entry][k] = dis.readShort();
                            groupOffsets[id][entry][k] = dis.readShort() << 16 | 65535 & dis.readShort();
                        }
                    }

                    short subCount = dis.readShort();
                    groupSubCounts[id] = subCount;
                    groupSubSizes[id] = new short[subCount];
                    groupSubRefs[id] = new short[subCount][];
                    groupSubDelays[id] = new int[subCount][];
                    for (int sub = 0; sub < subCount; sub++) {
                        byte size = dis.readByte();
                        groupSubSizes[id][sub] = size;
                        groupSubRefs[id][sub] = new short[size];
                        groupSubDelays[id][sub] = new int[size];
                        for (int k = 0; k < size; k++) {
                            groupSubRefs[id][sub][k] = dis.readShort();
                            groupSubDelays[id][sub][k] = 10 * dis.readShort();
                        }
                    }

                    byte frameCount = dis.readByte();
                    groupFrameCounts[id] = frameCount;
                    groupActive[id] = new boolean[frameCount];
                    groupFrames[id] = new int[frameCount][];
                    for (int frame = 0; frame < frameCount; frame++) {
                        int[] bits = new int[4];
                        for (int k = 0; k < 4; k++) { bits[k] = dis.readInt(); }
                        groupFrames[id][frame] = bits;
                    }

                    dis.close();
                }
            } catch (Exception ignored) { }
        }

        activateGroup(id, 0);
    }

    public static void unloadSprite(int id, int seq) {
        if (id == -1) { return; }
        if (groupLoaded[id]) {
            boolean released;
            if (groupActive[id][0]) {
                groupActive[id][0] = false;
                for (int spriteId = 0; spriteId < 123; ++spriteId) {
                    GameScreen sprite;
                    if ((sprite = cachedImages[spriteIndexes[spriteId]]) == null) { continue; }
                    boolean spriteInUse = false;
                    for (int group = 0; group < 13 && !spriteInUse; ++group) {
                        if (groupLoaded[group]) {
                            for (int f = 0; f < groupFrameCounts[group]; ++f) {
                                if (groupActive[group][f] && isBitSet(groupFrames[group][f], spriteId)) { spriteInUse = true; break; }
                            }
                        }
                    }
                    if (!spriteInUse) {
                        sprite.flags = sprite.flags & ~(1 << (spriteFlags[spriteId] + 24));
                        if (!sprite.isUsed()) { sprite.image = null; }
                        if (!sprite.isUsed()) { cachedImages[spriteIndexes[spriteId]] = null; }
                    }
                }
                released = true;
            } else {
                released = false;
            }

            if (released) {
                boolean active = false;
                for (int f = 0; f < groupFrameCounts[id]; ++f) {
                    if (groupActive[id][f]) {
                        active = true;
                        break;
                    }
                }

                if (!active && groupLoaded[id]) {
                    groupLoaded[id] = false;
                    groupSizes[id] = null;
                    groupRefs[id] = null;
                    groupOffsets[id] = null;
                    groupSubSizes[id] = null;
                    groupSubRefs[id] = null;
                    groupSubDelays[id] = null;
                    groupActive[id] = null;
                    groupFrames[id] = null;
                }
            }
        }
    }

    private static void activateGroup(int id, int seq) {
        if (id == -1) { return; }
        if (!groupActive[id][0]) {
            groupActive[id][0] = true;
            for (int spriteId = 0; spriteId < 123; ++spriteId) {
                if (isBitSet(groupFrames[id][0], spriteId)) {
                    if (cachedImages[spriteIndexes[spriteId]] == null) {
                        cachedImages[spriteIndexes[spriteId]] = new GameScreen();
                    }
                    GameScreen cached = cachedImages[spriteIndexes[spriteId]];
                    byte bit = spriteFlags[spriteId];
                    if ((cached.flags & 1 << bit + 24) == 0) {
                        if (cached.image == null) {
                            short resId = imageIds[spriteIndexes[spriteId]];
                            // find the image pack that contains this image index
                            int pack = 0;
                            for (int remaining = resId; remaining >= imagePackSizes[pack]; remaining -= imagePackSizes[pack], pack++) { }
                            byte[] data = readResource(570949992 + (pack << 16) + resId);
                            if (maskIndex[spriteIndexes[spriteId]] != -1) {
                                swapPalette(data, maskData[maskIndex[spriteIndexes[spriteId]]]);
                            }
                            cached.initImage(data, bit);
                            if (maskIndex[spriteIndexes[spriteId]] != -1) {
                                swapPalette(data, maskData[maskIndex[spriteIndexes[spriteId]]]);
                            }
                        } else {
                            cached.initImage(null, bit);
                        }
                    }
                }
            }
        }
    }

    static GameScreen getCachedImage(int id) { return cachedImages[spriteIndexes[id]]; }

    static int getImageSize(int id) {
        int w;
        int h;
        if (id < 123) {
            GameScreen image = getCachedImage(id);
            if ((spriteFlags[id] & 4) == 0) {
                w = image.getWidth();
                h = image.getHeight();
            } else {
                w = image.getHeight();
                h = image.getWidth();
            }
        } else {
            int rect = id - 123;
            w = rectWidths[rect];
            h = rectHeights[rect];
        }
        return w << 16 | h;
    }

    private static void advanceState(int nextState) {
        redrawAll = true;
        softkeyMode = true;
        switch (screenState) {
            case 27:
                saveSettings();
                break;
            case 33:
                menuTitle = null;
                yesState = 0;
                noState = 1;
                break;
            default:
                break;
        }
        int softkeys = 0;
        int selection = 0;
        switch (nextState) {
            case 1: {
                // go back to the state on top of the stack, restoring its selection
                int entry;
                if ((nextState = (entry = stateStack[--stackDepth]) & 0xffff) == 101) {
                    addReleasedKeys(295168);
                }
                selection = entry >>> 16;
                break;
            }
            case 6:
                if (skipSoundPrompt) {
                    soundEnabled = false;
                    nextState = 9;
                    break;
                }
                yesState = 7;
                noState = 8;
                menuTitle = getString(570360146);
                nextState = 33;
                break;
            case 14:
                if (splashIndex < frameImages.length) {
                    currentImage = frameImages[splashIndex];
                    if (++splashIndex == 2) {
                        playSound(184549683, true);
                    }
                    break;
                }
                frameImages = null;
                splashIndex = 0;
                currentImage = null;
                nextState = 21;
                break;
            case 30:
                if (demoEnabled) {
                    if (demoPlayLimit != 0 && playsLeft <= 0) {
                        nextState = 36;
                        break;
                    }
                    nextState = 34;
                }
                break;
            default:
                break;
        }
        if (nextState >= 100) {
            stackDepth = 0;
            screenState = nextState;
            changeState(nextState);
        } else {
            switch (nextState) {
                case 4:
                    BitmapFont.sharedFont = BitmapFont.altFont = new BitmapFont(33554702, 50331982);
                    showList(resourceTitles, null, null);
                    layoutText(screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 2), 0, 176);
                    softkeys = 1;
                    break;
                case 9: {
                    layoutDirty = false;
                    int height = bigImage.getHeight();
                    (frameImages = new GameScreen[3])[0] = new GameScreen(bigImage, 0, 0, 29, height);
                    frameImages[1] = new GameScreen(bigImage, 0, 0, 39, height);
                    frameImages[2] = bigImage;
                    slideProgress = 0;
                    slideX = screenWidth + bigImage.getWidth() >> 1;
                    centerY = (screenHeight - height) / 2;
                    imageX = (screenWidth - bigImage.getWidth()) / 2;
                    imageY = centerY;
                    playSound(184549688, false);
                    break;
                }
                case 10:
                    slideProgress = 0;
                    drawX = imageX;
                    drawY = imageY;
                    setTimer(1, 250);
                    timerReset[1] = 250;
                    break;
                case 11:
                    currentImage = bigImage;
                    setTimer(1, 800);
                    break;
                case 12:
                    showMessageAlt(getString(570360105), null);
                    headingText = getString(570360112);
                    subheadingText = getString(570360151);
                    layoutText(screenWidth / 2, imageY + bigImage.getHeight() + BitmapFont.currentFont.lineHeight + 10, bigImage.getWidth(), 10, 16);
                    threads[0] = new Thread(midlet);
                    threads[0].start();
                    break;
                case 13:
                    slideProgress = 0;
                    layoutDirty = false;
                    setTimer(1, 1000);
                    break;
                case 14:
                    if (currentImage != null) {
                        enterMode(4);
                        overlayImage = currentImage;
                        autoDelay = 3000;
                        layoutLines();
                        layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    }
                    break;
                case 21: {
                    menuItems = new Vector(20);
                    menuLabels = buildMainMenu();
                    String[] scoreColumns = {getString(0), getString(0)};
                    (new String[1])[0] = "Scores";
                    buildSoundMenu();
                    break;
                }
                case 22: {
                    if (!isPlayerStarted()) {
                        playSound(184549683, true);
                    }
                    BitmapFont.currentFont = BitmapFont.altFont;
                    showList(menuLabels, null, null);
                    int lineStep = BitmapFont.currentFont.lineHeight + 2;
                    layoutText(screenWidth / 2, 92, screenWidth - (frameWidths[0] << 1), lineStep << 2, 48);
                    softkeys = 1;
                    stackDepth = 0;
                    break;
                }
                case 24: {
                    enterMode(5);
                    lines = highNames;
                    lineScores = highScores;
                    setTexts(null, null);
                    layoutLines();
                    layoutText(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
                    if (screenState == 31) {
                        stackDepth = 0;
                        softkeys = 1;
                    }
                    break;
                }
                case 27:
                    showList(buildOptionsMenu(), null, null);
                    layoutText(screenWidth >> 1, screenHeight >> 1, screenWidth - (frameWidths[0] << 1), 0, 176);
                    softkeys = 4;
                    break;
                case 28: {
                    BitmapFont.currentFont = BitmapFont.sharedFont;
                    showMessage(getString(570360138));
                    int lineStep = BitmapFont.currentFont.lineHeight + 2;
                    layoutText(screenWidth >> 1, screenHeight >> 1, screenWidth - (frameWidths[0] << 1), lineStep * 5, 48);
                    break;
                }
                case 29: {
                    BitmapFont.currentFont = BitmapFont.sharedFont;
                    showMessage(replaceAll(getString(570360119), "^", demoTitle));
                    int lineStep = BitmapFont.currentFont.lineHeight + 2;
                    layoutText(screenWidth >> 1, screenHeight >> 1, screenWidth - (frameWidths[0] << 1), lineStep * 5, 48);
                    break;
                }
                case 30:
                    if (demoEnabled && demoPlayLimit > 0) {
                        playsLeft--;
                        writeRecord(2, 1, new byte[]{(byte) playsLeft});
                    }
                    stackDepth = 0;
                    keysLatched = 0;
                    break;
                case 32:
                    BitmapFont.currentFont = BitmapFont.sharedFont;
                    redrawAll = false;
                    showList(buildSoundMenu(), null, null);
                    layoutText(screenWidth / 2, screenHeight >> 1, 0, 0, 432);
                    softkeys = 1;
                    break;
                case 33:
                case 43: {
                    if (screenState == 32) {
                        redrawAll = false;
                    }
                    String title = menuTitle;
                    int separator;
                    if (menuTitle != null && (separator = menuTitle.indexOf(124)) != -1) {
                        title = menuTitle.substring(0, separator);
                        menuTitle.substring(separator + 1);
                    }
                    showList(dialogOptions, title, "");
                    layoutText(screenWidth / 2, screenHeight / 2, screenWidth / 3, 0, 176);
                    softkeys = 1;
                    break;
                }
                case 34: {
                    String[] args = {String.valueOf(playsLeft), String.valueOf(demoTimeLimit / 1000)};
                    showMessage(formatArgs(replaceAll(demoInfo, "|", "\n"), args));
                    layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    softkeys = 1;
                    break;
                }
                case 35:
                    GameCanvas.launchUrl(midlet, demoUrl);
                    break;
                case 36:
                    showMessage("!!Trail Over!!");
                    layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    stackDepth = 0;
                    softkeys = 80;
                    softkeyMode = false;
                    break;
                case 37: {
                    String text = replaceAll(getString(570360148), "|", "\n");
                    showMessage(replaceAll(text, "%0s", null));
                    layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    break;
                }
                case 38:
                case 39:
                    layoutDirty = false;
                    stackDepth = 0;
                    break;
                case 40:
                    menuItems.removeAllElements();
                    for (int level = 0; level < unlockedLevels + 1; level++) {
                        menuItems.addElement(getString(570360122) + " " + (level + 1));
                    }
                    showList(vectorToArray(menuItems), null, null);
                    layoutText(0, screenHeight >> 1, 0, 0, 416);
                    softkeys = 4;
                    break;
                case 41: {
                    menuTitle = getString(570360101);
                    if (demoEnabled) {
                        yesState = 36;
                    } else {
                        yesState = 100;
                    }
                    String title = menuTitle;
                    int separator;
                    if (menuTitle != null && (separator = menuTitle.indexOf(124)) != -1) {
                        title = menuTitle.substring(0, separator);
                        menuTitle.substring(separator + 1);
                    }
                    String subtitle = "";
                    menuItems.removeAllElements();
                    menuItems.addElement(getString(570360135));
                    menuItems.addElement(getString(570360114));
                    showList(vectorToArray(menuItems), title, subtitle);
                    layoutText(screenWidth / 2, screenHeight / 2, screenWidth / 2, 0, 176);
                    softkeys = 1;
                    break;
                }
                case 42:
                    saveGameData();
                    redrawAll = true;
                    if (levelIndex < GameScreen2.stageTable.length) {
                        softkeys = 24;
                        break;
                    }
                    softkeys = 16;
                    break;
                case 44:
                    showMessage(getString(570360138));
                    layoutText(0, 92, 0, screenHeight / 2, 288);
                    break;
                case 45:
                    showMessage(getString(570360138));
                    break;
                case 46:
                    softkeyMode = false;
                    softkeys = 160;
                    stackDepth = 0;
                    if ((demoLimitFlags & 1) != 0) {
                        endScoreText = String.valueOf(demoTimeLimit) + getString(570360138);
                    } else if ((demoLimitFlags & 2) != 0) {
                        endScoreText = String.valueOf(playsLeft) + getString(570360138);
                    } else {
                        endScoreText = String.valueOf(demoGameLimit) + getString(570360138);
                    }
                    showMessage(endScoreText);
                    layoutText(screenWidth >> 1, frameWidths[0], screenWidth - (frameWidths[0] << 1),
                            screenHeight - BitmapFont.currentFont.lineHeight - (frameWidths[0] << 1), 17);
                    break;
                case 47: {
                    GameScreen2.slidePhase = GameScreen2.slideTimer = 0;
                    frameImages = new GameScreen[1];
                    phaseIndex = 0;
                    redrawAll = true;
                    int[] slideResources;
                    getString((slideResources = initIntArray(622133505))[phaseIndex]);
                    showMessage(getString(slideResources[phaseIndex]));
                    int yOffset = frameImages[0] == null ? -BitmapFont.currentFont.lineHeight : frameImages[0].getHeight();
                    currentImage = frameImages[0];
                    layoutText(screenWidth / 2, (screenHeight >> 1) + yOffset, screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
                    softkeys = 1;
                    break;
                }
                case 48:
                    BitmapFont.currentFont = BitmapFont.sharedFont;
                    showMessage(getString(570360116));
                    layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    softkeys = 1;
                    stackDepth = 0;
                    break;
                case 49:
                    getString(570360111);
                    showMessage(getString(570360111));
                    layoutText(screenWidth / 2, screenHeight / 2, 0, 0, 240);
                    softkeys = 1;
                    stackDepth = 0;
                    break;
                default:
                    break;
            }
            moveSelection(selection);
            if (stackDepth > 0) {
                softkeys |= 2;
            }
            setSoftkeyLabels(softkeys);
            needsUpdate = true;
        }
        screenState = nextState;
    }

    private static void pushState() {
        stateStack[stackDepth++] = screenState | selectedIndex << 16;
    }

    private static void toggleSound(int option) {
        boolean vibrate;
        if (option == 0) {
            soundEnabled = !soundEnabled;
            vibrate = false;
        } else {
            soundEnabled = false;
            if (!vibrateEnabled) {
                vibrate = true;
            } else {
                vibrate = false;
            }
        }
        vibrateEnabled = vibrate;
        if (soundEnabled) {
            if (screenState == 22) {
                playSound(184549683, true);
            } else if (screenState == 27) {
                playSound(184549683, true);
            } else {
                playSound(184549688, false);
            }
        } else {
            stopSound();
        }
        if (vibrateEnabled) {
            stopSound();
            if (vibrateEnabled) {
                display.vibrate(800);
            }
        }
    }

    private static String[] buildOptionsMenu() {
        menuItems.removeAllElements();
        menuItems.addElement(getString(570360100) + " " + (soundEnabled ? getString(570360102) : getString(570360095)));
        if (!noVibration) {
            menuItems.addElement(getString(570360128) + " " + (vibrateEnabled ? getString(570360102) : getString(570360095)));
        }
        return vectorToArray(menuItems);
    }

    private static String[] buildSoundMenu() {
        menuItems.removeAllElements();
        (menuItems = new Vector(5)).addElement(getString(570360082));
        menuItems.addElement(getString(570360136));
        menuItems.addElement(getString(570360131));
        menuItems.addElement(getString(570360100) + " " + (soundEnabled ? getString(570360102) : getString(570360095)));
        menuItems.addElement(getString(570360096));
        return vectorToArray(menuItems);
    }

    private static String[] buildMainMenu() {
        menuItems.removeAllElements();
        if (demoLinkEnabled) {
            if (demoUrl != null && !demoUrl.equals("")) {
                menuItems.addElement(getString(570360098));
            }
            menuItems.addElement(getString(570360127));
        } else {
            if (unlockedLevels != 0) {
                menuItems.addElement(getString(570360153));
            }
            menuItems.addElement(getString(570360147));
        }
        if (upsellEnabled && upsellUrl != null && !upsellUrl.equals("")) {
            menuItems.addElement(getString(570360134));
        }
        if (!skipSoundPrompt) {
            menuItems.addElement(getString(570360089));
        }
        menuItems.addElement(getString(570360131));
        menuItems.addElement(getString(570360081));
        if (demoEnabled) {
            menuItems.addElement(demoMenu);
        }
        menuItems.addElement(getString(570360132));
        return vectorToArray(menuItems);
    }

    public static void loadIntroResources() {
        int[] groupIds = initIntArray(622133508);
        int[] introImageIds = initIntArray(622133509);
        totalFrames = 46;
        loadGroupData(groupIds);
        bypassStringCache = true;
        frameImages = new GameScreen[introImageIds.length];
        for (int i = 0; i < introImageIds.length; i++) {
            frameImages[i] = new GameScreen(loadResource(introImageIds[i]));
        }
        bypassStringCache = false;
        defaultName = getString(570360091);
    }

    public static int combineTransform(int inner, int outer) {
        return outer ^ (inner & 4 | inner << (outer >> 2) & 2 | inner >> (outer >> 2) & 1);
    }

    private static void enterMode(int mode) {
        layoutMode = mode;
        layoutDirty = false;
        boxX = 0;
        boxY = 0;
        boxW = screenWidth;
        boxH = screenHeight;
        boxFlags = 0;
        overlayImage = null;
        lines = null;
        wrapped = null;
        setTexts(null, null);
    }

    private static void showList(String[] entries, String heading, String footer) {
        enterMode(1);
        lines = entries;
        selectedIndex = 0;
        setTexts(heading, footer);
        layoutLines();
    }

    private static void setTexts(String top, String bottom) {
        topText = null;
        bottomText = null;
        if (top != null) { topText = top.toCharArray(); }
        if (bottom != null) { bottomText = bottom.toCharArray(); }
    }

    private static void showMessage(String text) {
        enterMode(2);
        lines = new String[] { text };
        setTexts(null, null);
        layoutLines();
    }

    private static void showMessageAlt(String top, String bottom) {
        enterMode(3);
        autoDelay = 0;
        setTexts(top, bottom);
        layoutLines();
    }

    private static void layoutLines() {
        String text = null;
        switch (layoutMode) {
            case 1: {
                StringBuffer sb = new StringBuffer(500);
                for (int idx = 0; idx < lines.length; ++idx) {
                    sb.append('\u000b').append(lines[idx]).append('\n');
                }
                text = sb.toString();
                break;
            }
            case 2:
                text = lines[0];
                break;
            case 3:
                layoutSize(boxW, boxH);
                break;
            case 4:
                layoutSize(overlayImage.getWidth(), overlayImage.getHeight());
                break;
            case 5:
                text = layoutScores();
                break;
            default:
                break;
        }
        if (text != null) { wrapText(text); }
        layoutDirty = true;
    }

    private static String layoutScores() {
        int spaceW = BitmapFont.charWidth(' ');
        StringBuffer sb = new StringBuffer(500);
        String[] ranks = new String[lineScores.length];
        int rankW = 0;
        for (int i = 0; i < lineScores.length; i++) {
            ranks[i] = String.valueOf(i + 1);
            rankW = Math.max(rankW, BitmapFont.stringWidth(ranks[i]));
        }

        int prefixW = rankW + BitmapFont.stringWidth(". ");
        for (int i = 0; i < lineScores.length; i++) {
            String score = String.valueOf(lineScores[i]);
            int gap = boxW - 4 - 4 - 1 - prefixW - BitmapFont.stringWidth(lines[i]) - BitmapFont.stringWidth(score);
            int pad = rankW - BitmapFont.stringWidth(ranks[i]);

            while (--pad >= 0) { sb.append('\u0002'); }

            sb.append(ranks[i]).append(". ").append(lines[i]);
            int spaces = gap / spaceW;
            int rest = gap - spaces * spaceW;

            while (--spaces >= 0) { sb.append(' '); }

            while (--rest >= 0) { sb.append('\u0002'); }

            sb.append(score).append('\n');
        }

        return sb.toString();
    }

    private static void wrapText(String text) {
        if (text != null) {
            int maxWrapW = boxW - 4 - 4;
            int sourcePosition = 0;
            int currentLineW = 0;
            int lineStartPosition = 0;
            int lastSpacePosition = 0;
            int sourceLength = text.length();
            StringBuffer lineStartPositions = new StringBuffer(200);
            StringBuffer lineLengths = new StringBuffer(200);
            StringBuffer lineWidths = new StringBuffer(200);
            char[] chars = text.toCharArray();

            while (sourcePosition < sourceLength) {
                char c1 = chars[sourcePosition];
                switch (c1) {
                    case '\n':
                        lineStartPositions.append((char) lineStartPosition);
                        lineLengths.append((char) (sourcePosition - lineStartPosition));
                        lineWidths.append((char) currentLineW);
                        currentLineW = 0;
                        ++sourcePosition;
                        lastSpacePosition = sourcePosition;
                        lineStartPosition = sourcePosition;
                        continue;
                    case '\u000b':
                    case '\f':
                        if (currentLineW == 0) {
                            ++sourcePosition;
                            continue;
                        }
                    case ' ':
                        lastSpacePosition = sourcePosition;
                        break;
                    default:
                        break;
                }

                int prevLineW = currentLineW;
                if ((currentLineW += BitmapFont.charWidth(c1)) >= maxWrapW) {
                    lineStartPositions.append((char) lineStartPosition);
                    lineWidths.append((char) prevLineW);
                    if (lineStartPosition == lastSpacePosition) {
                        lineLengths.append((char) (sourcePosition - lineStartPosition));
                        lastSpacePosition = sourcePosition;
                        currentLineW = BitmapFont.charWidth(c1);
                    } else {
                        lineLengths.append((char) (lastSpacePosition - lineStartPosition));
                        if (chars[lastSpacePosition] == ' ') {
                            ++lastSpacePosition;
                        }
                        currentLineW = BitmapFont.charsWidth(chars, lastSpacePosition, sourcePosition + 1 - lastSpacePosition);
                    }
                    lineStartPosition = lastSpacePosition;
                }

                ++sourcePosition;
            }

            if (sourceLength - lineStartPosition > 0) {
                lineStartPositions.append((char) lineStartPosition);
                lineLengths.append((char) (sourceLength - lineStartPosition));
                lineWidths.append((char) BitmapFont.charsWidth(chars, lineStartPosition, sourceLength - lineStartPosition));
            }

            wrapped = new char[][]{chars, lineStartPositions.toString().toCharArray(), lineLengths.toString().toCharArray(), lineWidths.toString().toCharArray()};
            int lineCount = wrapped[1].length;
            visibleLines = Math.min(lineCount, (boxH - 4) / BitmapFont.currentFont.lineHeight);
            scrollLimit = lineCount - visibleLines + 1;
            scrollOffset = 0;
            int contentW = 0;
            if ((boxFlags & 64) != 0) {
                for (int i = 0; i < wrapped[3].length; ++i) {
                    contentW = Math.max(wrapped[3][i], contentW);
                }
            } else {
                contentW = boxW;
            }

            layoutSize(contentW + 4 + 4, visibleLines * BitmapFont.currentFont.lineHeight + 4);
        }
    }

    private static String readCurrentLine() {
        String currentLine = null;
        if (layoutMode == 1) { currentLine = lines[selectedIndex]; }
        return currentLine;
    }

    private static void moveSelection(int index) {
        if (layoutMode == 1) {
            if ((selectedIndex = (index + lines.length) % lines.length) < scrollOffset) {
                scrollOffset = selectedIndex;
                return;
            }
            if (selectedIndex >= scrollOffset + visibleLines) { scrollOffset = selectedIndex - visibleLines + 1; }
        }
    }

    private static void drawWrappedText(Graphics g, int x, int y, int w, int h) {
        if (wrapped == null) { return; }
        if (scrollLimit > 1) {
            int trackHeight = boxH - 4;
            int scrollHandleHeight = Math.max(10, trackHeight / scrollLimit);
            int scrollHandleX = x + w - 2 - 4 + 1;
            int scrollHandleY = y + 2 + (trackHeight - scrollHandleHeight) * 100 * scrollOffset / (scrollLimit - 1) / 100;
            if (screenState == 28 || screenState == 29 || screenState == 48) {
                g.fillRect(scrollHandleX, scrollHandleY, 3, scrollHandleHeight);
            }
        } else {
            x = x + 2;
        }

        int lineY = y + 2;

        for (int lineIndex = scrollOffset; lineIndex < scrollOffset + visibleLines; ++lineIndex) {
            int alignFlag = 20;
            int skip = 0;
            int drawPosX = x + 2;
            char[] text = wrapped[0];
            char[] lineStart = wrapped[1];
            char[] lineLen = wrapped[2];

            switch (text[lineStart[lineIndex]]) {
                case '\u000b':
                    alignFlag = 17;
                    drawPosX = x + w / 2 - 2 * (w % 2);
                    skip = 1;
                    break;
                case '\f':
                    alignFlag = 24;
                    drawPosX += boxW - 4 - 4;
                    skip = 1;
                    break;
                default:
                    break;
            }

            // the upsell entry of the main menu blinks
            if (screenState == 22 && upsellEnabled
                    && String.valueOf(text, lineStart[lineIndex] + skip, lineLen[lineIndex] - skip).equals(getString(570360134))
                    && ++blinkCounter >= 6) {
                if (blinkCounter > 8) { blinkCounter = 0; }
            } else {
                BitmapFont.drawCharsClipped(g, text, lineStart[lineIndex] + skip, lineLen[lineIndex] - skip, drawPosX, lineY, x, y, w, h, alignFlag);
            }

            lineY += BitmapFont.currentFont.lineHeight;
        }
    }

    private static void drawFrameBox(Graphics g, int x, int y, int w, int h) {
        for (int layer = 0; layer < frameColors.length; ++layer) {
            int inset = frameWidths[layer];
            g.setColor(frameColors[layer]);
            if (layer == 0) {
                g.fillRect(x - inset, y - inset, w + (inset << 1), h + (inset << 1));
            } else if (layer == frameColors.length - 1) {
                g.drawRect(x - inset, y - inset, w + (inset << 1) - 1, h + (inset << 1) - 1);
            } else {
                for (int k = 0; k < 2; k++) {
                    g.drawRect(x - inset + k, y - inset + k, w + (inset << 1) - 1 - (k << 1),
                            h + (inset << 1) - 1 - (k << 1));
                }
            }
        }
    }

    private static void layoutText(int x, int y, int w, int h, int flags) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        boxFlags = flags;
        alignAxis(boxX, boxW, screenWidth, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 256) != 0, (boxFlags & 64) != 0);
        boxX = alignResult[0];
        boxW = alignResult[1];
        alignAxis(boxY, boxH, screenHeight - 36, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 512) != 0, (boxFlags & 128) != 0);
        boxY = alignResult[0];
        boxH = alignResult[1];
        layoutLines();
    }

    private static void layoutSize(int w, int h) {
        alignAxisFixed(boxX, boxW, w, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 64) != 0);
        boxX = alignResult[0];
        boxW = alignResult[1];
        alignAxisFixed(boxY, boxH, h, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 128) != 0);
        boxY = alignResult[0];
        boxH = alignResult[1];
        boxFlags = 0;
    }

    private static void alignAxis(int pos, int size, int total, boolean center, boolean alignEnd, boolean fill, boolean fit) {
        if (fill || fit) {
            if (center) {
                size = total;
            } else if (alignEnd) {
                size = pos;
            } else {
                size = total - pos;
            }
        }
        if (center) {
            pos -= size / 2;
        } else if (alignEnd) {
            pos -= size;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

    private static void alignAxisFixed(int pos, int size, int total, boolean center, boolean alignEnd, boolean fit) {
        if (fit) {
            if (center) {
                pos += (size - total) / 2;
            } else if (alignEnd) {
                pos = size - total;
            }
            size = total;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }
}
