import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// An instance wraps one image; the static part is the engine itself: the update loop,
// rendering, menus, resource loading, sound and record-store persistence.
public final class GameEngine {
   private static int drawCount = 0;
   private static int imageLoadCount = 0;
   private Image image;
   // low 12 bits width, next 12 bits height, top 8 bits usage flags
   private int dimensions;
   public static GameCanvas gameCanvas;
   public static GameMIDletMada midlet;
   private static int idleThreshold = 0;
   public static Thread[] gameThreads = new Thread[4];
   private static boolean needsRedraw = true;
   private static boolean paused = true;
   private static boolean pendingRepaint = false;
   public static Display display;
   public static int screenHeight;
   public static int screenWidth;
   private static long totalTime;
   public static int frameLimited = 0;
   private static Thread gameThread;
   private static Thread loopOwner;
   private static String demoMenu;
   private static String demoInfo;
   private static int demoPlayLimit;
   private static int demoPlaysLeft;
   private static int demoTimeLimit;
   private static int demoTimeElapsed;
   private static int demoGameLimit;
   private static boolean demoEnabled;
   private static boolean demoStoreEnabled = false;
   private static String demoUrl;
   private static int demoFlags = 0;
   private static String defaultName;
   private static boolean upsellEnabled = false;
   private static String upsellUrl;
   private static boolean vibrateBlocked = true;
   private static boolean simpleMode = true;
   public static boolean ignoreNotify = false;
   private static int canvasVariance;
   private static String midletVersion;
   public static boolean redrawBackground = true;
   private static long timeNow = 0L;
   private static long eventTimer = 0L;
   private static long timeNext = 0L;
   private static int frameCount = 0;
   private static int frameTimeTotal = 0;
   private static int frameWindow = 6;
   private static boolean soundOn = true;
   private static boolean vibrateOn = true;
   private static Player currentPlayer = null;
   private static boolean playerLoops = false;
   private static Random random = new Random(System.currentTimeMillis());
   private static int[] settingValues = new int[5];
   private static String[] settingStrings = new String[5];
   private static int settingsVersion = 0;
   private static boolean[] timerRunning = new boolean[5];
   private static int[] timerLeft = new int[5];
   private static int[] timerPeriod = new int[5];
   public static int heldKeys;
   private static int nextHeldKeys;
   public static int queuedKeys;
   public static int tapKeys;
   private static int nextTapKeys;
   private static int leftKeyCode;
   private static int rightKeyCode;
   private static int backKeyCode;
   public static boolean softkeyReversed;
   private static Command plusCommand;
   private static Command minusCommand;
   private static char[] leftLabel;
   private static char[] rightLabel;
   private static char[] leftLabelAlt;
   private static char[] rightLabelMain;
   private static char[] okLabel;
   private static char[] leftLabelNext;
   private static char[] rightLabelAlt;
   private static char[] leftLabelHelp;
   private static char[] leftLabelSpare;
   private static char[] rightLabelSpare;
   private static GameEngine softkeyImage;
   private static int leftSoftOffset;
   private static int rightSoftOffset;
   private static int leftCmdPriority;
   private static int rightCmdPriority;
   private static final char[] emptyChars = "".toCharArray();
   private static int softkeyHeight = 0;
   private static boolean softkeyImageMode = false;
   private static boolean suspended;
   public static GameData gameData;
   public static int currentLevel;
   public static int unlockedLevels = 0;
   private static boolean exitArmed;
   private static int readLength;
   private static boolean testLocale;
   private static boolean skipStringCache;
   private static int loadIndex;
   private static boolean stopRequested;
   private static int currentArchive;
   private static int archivePos;
   private static int[] archiveIds;
   private static int[] archiveOffsets;
   private static DataInputStream archiveStream;
   private static byte[] lastReadData;
   private static byte[] copyBuffer = new byte[128];
   private static Hashtable stringCache = new Hashtable();
   private static String[] resourceNames;
   private static String[] resourceValues;
   private static int[] resourceIds;
   private static int[] resourceOffsets;
   private static int localeIndex;
   private static short[] frameSizes;
   private static byte[][] paletteBlocks;
   private static short[] spriteIndex;
   private static GameEngine[] spriteCache;
   private static byte[] spritePalette;
   private static short[] imageIndex;
   static byte[] imageFlags;
   static int[] extraIds;
   private static short[] extraWidth;
   private static short[] extraHeight;
   private static boolean[] levelLoaded;
   private static short[] levelBlockCount;
   static byte[][] levelCounts;
   static short[][][] levelFrames;
   static int[][][] levelFrameRefs;
   private static short[] levelPartCount;
   private static short[][] levelPartIndex;
   static short[][][] levelPartTiles;
   static int[][][] levelPartDelays;
   private static byte[] levelRegionCount;
   private static boolean[][] regionActive;
   private static int[][][] regionMasks;
   private static int gameState = 2;
   private static boolean continueChosen;
   private static int nextStateYes;
   private static int nextStateNo = 1;
   private static String menuTitle;
   private static Vector menuItems;
   private static int[] stateStack = new int[10];
   private static int stackDepth = 0;
   private static String[] menuOptions;
   private static int softkeyTimer;
   private static int panelX;
   private static int panelY;
   private static int panelSpan;
   private static int panelAmp;
   private static int stepIndex;
   private static int panelBaseX;
   private static int panelBaseY;
   private static GameEngine introImage;
   private static GameEngine currentFrame;
   private static GameEngine[] introFrames;
   private static GameEngine titleImage;
   private static int stepTotal;
   private static int introIndex;
   private static String upsellText;
   private static int creditIndex;
   private static GameEngine titleBadge;
   private static GameEngine titleBadge2;
   private static boolean badgeAlt;
   private static long[] timeLimits = {80000L, 170000L, 180000L, 90000L, 85000L, 100000L, 90000L, 240000L};
   private static long[] timeLimitsAlt = {140000L, 210000L, 210000L, 120000L, 120000L, 180000L, 180000L, 300000L};
   private static int[] scoreThresholds = {25, 25, 8, 15, 13, 10, 8, 15};
   private static int rating;
   private static GameEngine lastGameImage;
   private static String[] menuEntries;
   private static int[] menuValues;
   private static int timerDuration;
   public static int uiMode;
   private static int progressPercent;
   private static char[] lineOne;
   private static char[] lineTwo;
   private static boolean centerText = false;
   private static boolean altFont = false;
   private static StringBuffer progressText = new StringBuffer();
   private static int blinkCounter = 0;
   private static int focusIndex = -1;
   private static int focusCount = 0;
   private static int[] colors = {6824718, 2301728, 15765529, 2301728};
   private static int[] borderWidths = {8, 8, 4, 1};
   private static SpriteNode leftSprite;
   private static SpriteNode rightSprite;
   private static int boxX;
   private static int boxY;
   private static int boxW;
   private static int boxH;
   private static int boxFlags;
   public static boolean uiActive;
   private static int[] alignResult = new int[2];
   private static int selectedIndex;
   private static char[][] wrappedLines;
   private static int visibleLines;
   private static int pageCounter;
   private static int maxScroll;
   private static int scrollOffset;
   private static boolean overlayEnabled = true;
   private static TextRenderer currentFont;
   private static boolean firstProgressDraw = true;
   private static int cursorPos = -2;
   private static int cursorSide = -1;
   public static int noCursor = -2;
   private static int layoutWidth = 0;

   public final int getWidth() {
      return this.dimensions & 0xfff;
   }

   public final int getHeight() {
      return (this.dimensions & 0xfff000) >>> 12;
   }

   private void setSize(int w, int h) {
      this.dimensions = w | h << 12;
   }

   private void setFlag(int flag) {
      this.dimensions |= 1 << flag + 24;
   }

   private boolean hasFlagBits() {
      return (this.dimensions & ~0xffffff) != 0;
   }

   protected GameEngine() {
   }

   protected GameEngine(byte[] src) {
      this.initImage(src, 0);
   }

   // Copies a region of another image into a new image.
   private GameEngine(GameEngine source, int srcX, int srcY, int w, int h) {
      this.setSize(w, h);
      this.setFlag(0);
      int[] pixels = new int[w * h];
      source.image.getRGB(pixels, 0, this.getWidth(), srcX, srcY, w, h);
      this.image = Image.createRGBImage(pixels, w, h, true);
      countImageLoad();
   }

   private void initImage(byte[] src, int flag) {
      if (this.image == null) {
         this.image = Image.createImage(src, 0, src.length);
         countImageLoad();
         this.setSize(this.image.getWidth(), this.image.getHeight());
      }

      this.setFlag(flag);
   }

   public final void drawImage(Graphics gc, int x, int y) {
      this.drawFrame(gc, x, y, 20, 0);
   }

   public final void drawImageAt(Graphics gc, int x, int y, int transform) {
      this.drawFrame(gc, x, y, 20, transform);
   }

   public final void drawImageScaled(Graphics graphics, int areaX, int areaY, int anchor) {
      this.drawFrame(graphics, areaX, areaY, anchor, 0);
   }

   private void drawFrame(Graphics graphics, int areaX, int areaY, int anchor, int transform) {
      if (transform != 0) {
         graphics.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), transform, areaX, areaY, anchor);
         ++drawCount;
         return;
      }
      graphics.drawImage(this.image, areaX, areaY, anchor);
      ++drawCount;
   }

   private void drawRegionFrame(Graphics graphics, int srcX, int w, int h, int areaX, int areaY) {
      graphics.drawRegion(this.image, srcX, 0, w, h, 0, areaX, areaY, 20);
      ++drawCount;
   }

   private static void countImageLoad() {
      if (gameState == 100) {
         ++imageLoadCount;
      }
   }

   private static boolean isBitSet(int[] bits, int index) {
      return (bits[index / 32] & 1 << index % 32) != 0;
   }

   public static GameCanvas initCanvas() {
      gameCanvas = new GameCanvas();
      display = Display.getDisplay(midlet);
      canvasVariance = Integer.parseInt(midlet.getProperty("Glu-Canvas-Variance", "0"));
      setScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
      return gameCanvas;
   }

   private static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(vibrateOn);
         if (!demoEnabled) {
            writeSettings(out);
         }

         int padding = 512 - bytes.size();
         while(padding-- > 0) {
            bytes.write(0);
         }

         bytes.close();
         writeRecord(0, 1, bytes.toByteArray());
      } catch (IOException e) {
      }
   }

   private static void saveGameData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(unlockedLevels);
         int padding = 1024 - bytes.size();
         while(padding-- > 0) {
            bytes.write(0);
         }

         bytes.close();
         writeRecord(1, 1, bytes.toByteArray());
      } catch (IOException e) {
      }
   }

   public static void setScreenSize(int width, int height) {
      int adjusted = height + canvasVariance;
      screenWidth = width;
      screenHeight = adjusted;
   }

   // Fixed-step update loop; only the thread stored in gameThread may own it.
   public static void runGameLoop() {
      Thread current = Thread.currentThread();
      synchronized(gameCanvas) {
         while(loopOwner != null) {
            if (gameThread != current) {
               return;
            }

            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         }

         loopOwner = current;
      }

      while(gameThread == loopOwner) {
         pendingRepaint = false;

         try {
            timeNow = System.currentTimeMillis();
            if (eventTimer == 0L) {
               eventTimer = timeNow;
            }

            timeNext = timeNow - eventTimer;
            eventTimer = timeNow;
            long frameStep = 60L;
            long frameDuration = 60L;
            ++frameCount;
            frameTimeTotal = (int)(frameTimeTotal + frameDuration);
            if (frameCount > frameWindow) {
               frameTimeTotal = 0;
               frameCount = 0;
            }

            // wake up from a long stall by pausing
            if (idleThreshold > 0 && timeNext > idleThreshold) {
               setPaused(false);
            }

            if (paused) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
               }
            } else {
               synchronized(midlet) {
                  heldKeys = nextHeldKeys;
                  nextHeldKeys = 0;
                  tapKeys = nextTapKeys;
                  nextTapKeys = 0;
                  boolean anyKey = heldKeys != 0;
                  int mode = uiMode;
                  boolean backPressed = isKeyTapped(8388608);
                  boolean selectPressed = isKeyTapped(16777216) || isKeyTapped(32768);
                  int nextState = 0;
                  panelX = panelBaseX;
                  panelY = panelBaseY;
                  if (gameState >= 100) {
                     // the softkey bar slides away while playing
                     if (softkeyHeight > 0 && (softkeyTimer += 60) > 500) {
                        softkeyTimer -= 500;
                        --softkeyHeight;
                     }

                     int gameNext = 0;
                     switch(gameState) {
                     case 100:
                        if (progressPercent == 100) {
                           if (isKeyTapped(16)) {
                              gameNext = 101;
                           }
                           break;
                        }
                        progressPercent = gameData.loadStep(progressPercent);
                        redrawBackground = true;
                        break;
                     case 101:
                        if (!isKeyTapped(2097152) && !suspended) {
                           gameNext = gameData.update(60);
                           redrawBackground = true;
                           break;
                        }
                        if (!GameData.pauseBlocked) {
                           stopMusic();
                           pushState();
                           gameNext = 32;
                           break;
                        }
                        suspended = false;
                        break;
                     case 102:
                        if (exitArmed) {
                           gameData.unload();
                           gameNext = 22;
                           break;
                        }
                        exitArmed = true;
                        break;
                     case 103:
                        if (exitArmed) {
                           gameData.unload();
                           gameNext = 100;
                           break;
                        }
                        exitArmed = true;
                        break;
                     default:
                        break;
                     }

                     nextState = gameNext;
                     if (demoEnabled && gameState == 101) {
                        demoTimeElapsed += 60;
                        if (demoTimeLimit > 0 && demoTimeElapsed > demoTimeLimit) {
                           nextState = 36;
                        }
                     }
                  } else {
                     if (backPressed) {
                        if (stackDepth > 0) {
                           nextState = 1;
                        } else if (gameState == 42) {
                           buildStartMenu();
                           nextState = 22;
                           if (!isMusicReady()) {
                              playMusic(184549759, true);
                           }
                        } else if (gameState == 36) {
                           nextState = 22;
                           moveSelection(1);
                           if (!isMusicReady()) {
                              playMusic(184549759, true);
                           }
                        }
                     }

                     if (selectPressed) {
                        String selected = getSelectedItem();
                        switch(gameState) {
                        case 22:
                           if (selected.equals(getText(570360170))) {
                              closeMusic();
                              currentLevel = 0;
                              centerText = false;
                              nextState = 100;
                              break;
                           }
                           if (selected.equals(getText(570360119))) {
                              nextState = 24;
                              break;
                           }
                           if (selected.startsWith(getText(570360132))) {
                              nextState = 40;
                              break;
                           }
                           if (selected.startsWith(getText(570360179))) {
                              nextState = 27;
                              break;
                           }
                           if (selected.startsWith(getText(570360092))) {
                              toggleOption(0);
                              menuEntries = buildStartMenu();
                              layoutText();
                              break;
                           }
                           if (selected.equals(getText(570360181))) {
                              if (demoStoreEnabled) {
                                 closeMusic();
                                 GameCanvas.openUrl(midlet, demoUrl);
                                 midlet.notifyDestroyed();
                                 break;
                              }
                              nextState = 44;
                              break;
                           }
                           if (selected.equals(getText(570360242))) {
                              nextState = 46;
                              break;
                           }
                           if (selected.equals(getText(570360244))) {
                              if (upsellEnabled) {
                                 closeMusic();
                                 GameCanvas.openUrl(midlet, upsellUrl);
                                 midlet.notifyDestroyed();
                                 break;
                              }
                              nextState = 45;
                              break;
                           }
                           if (selected.equals(getText(570360163))) {
                              nextState = 28;
                              break;
                           }
                           if (selected.equals(getText(570360081))) {
                              nextState = 29;
                              break;
                           }
                           if (selected.equals(getText(570360082))) {
                              nextState = 37;
                              break;
                           }
                           if (demoEnabled && selected.equals(demoMenu)) {
                              nextState = 35;
                              break;
                           }
                           TextRenderer.current = TextRenderer.defaultFont;
                           menuTitle = getText(570360192);
                           nextStateYes = 49;
                           nextState = 33;
                           break;
                        case 32:
                           if (selected.equals(getText(570360114))) {
                              menuTitle = getText(570360205);
                              nextStateYes = 103;
                              nextState = 43;
                           } else if (selected.equals(getText(570360163))) {
                              nextState = 50;
                           } else if (selected.startsWith(getText(570360179))) {
                              nextState = 27;
                           } else if (selected.startsWith(getText(570360092))) {
                              toggleOption(0);
                              menuEntries = buildMainMenu();
                              layoutText();
                           } else if (selected.equals(getText(570360085))) {
                              menuTitle = getText(570360193);
                              if (demoEnabled) {
                                 nextStateYes = 36;
                              } else {
                                 nextStateYes = 102;
                              }

                              nextState = 43;
                           } else {
                              addHeldKeys(295168);
                              nextState = 101;
                           }

                           queuedKeys = 0;
                           break;
                        case 41:
                           if (selected.equals(getText(570360202))) {
                              gameData.restartLevel();
                              gameData.setStage(-1);
                              gameData.timer = 0;
                              uiActive = false;
                              nextState = 101;
                              break;
                           }
                           if (selected.equals(getText(570360190))) {
                              nextState = 102;
                           }
                           break;
                        case 42:
                           stackDepth = 0;
                           gameState = 100;
                           enterState(100);
                           break;
                        case 46:
                           currentLevel = 0;
                           nextState = 100;
                           break;
                        case 47:
                           startTimer(0, 1);
                           break;
                        default:
                           break;
                        }

                        if (nextState != 0) {
                           pushState();
                        }

                        switch(gameState) {
                        case 4:
                           uiActive = false;
                           setLocale(resourceNames[selectedIndex]);
                           if (selectedIndex == 0) {
                              badgeAlt = true;
                           }

                           nextState = 5;
                           break;
                        case 24:
                           nextState = 22;
                           break;
                        case 27:
                           if (selected.startsWith(getText(570360092))) {
                              toggleOption(0);
                              menuEntries = buildMainMenu();
                              layoutText();
                           } else if (selected.startsWith(getText(570360162))) {
                              toggleOption(1);
                           }

                           menuEntries = buildSettingsMenu();
                           layoutText();
                           break;
                        case 33:
                           uiActive = false;
                           nextState = (continueChosen = getText(570360202).equals(getSelectedItem())) ? nextStateYes : nextStateNo;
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
                           for(int level = 0; level < unlockedLevels + 1; ++level) {
                              if (selected.startsWith(new StringBuffer().append(getText(570360161)).append(" ").append(level + 1).toString())) {
                                 closeMusic();
                                 currentLevel = level;
                                 centerText = false;
                                 nextState = 100;
                                 break;
                              }
                           }
                           break;
                        case 43:
                           uiActive = false;
                           if ((nextState = (continueChosen = getText(570360202).equals(getSelectedItem())) ? nextStateYes : nextStateNo) == 102) {
                              buildStartMenu();
                           }
                           break;
                        case 48:
                           nextState = 22;
                           break;
                        case 49:
                           nextState = 39;
                           break;
                        default:
                           break;
                        }
                     }

                     switch(gameState) {
                     case 2:
                        gameState = 3;
                        break;
                     case 3: {
                        loadConfig();
                        midletVersion = midlet.getProperty("MIDlet-Version", "0.0.0");
                        leftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-21)));
                        rightKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-22)));
                        backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                        if (softkeyReversed = parseBoolean(midlet.getProperty("Glu-Softkey-Reverse", null))) {
                           leftCmdPriority = 2;
                           rightCmdPriority = 1;
                        } else {
                           leftCmdPriority = 1;
                           rightCmdPriority = 2;
                        }

                        softkeyImage = new GameEngine(readResource(33554720));
                        okLabel = "OK".toCharArray();
                        plusCommand = new Command("+", 1, leftCmdPriority);
                        minusCommand = new Command("-", 1, rightCmdPriority);
                        if (demoEnabled = parseBoolean(midlet.getProperty("Glu-Demo-Enabled", null))) {
                           midlet.getProperty("Glu-Demo-URL", null);
                           midlet.getProperty("Glu-Demo-Text", null);
                           demoMenu = midlet.getProperty("Glu-Demo-Menu", null);
                           demoPlayLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                           demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0"));
                           demoGameLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
                           // the info text has a play-limit part and a time-limit part separated by '~'
                           String info;
                           int first = (info = midlet.getProperty("Glu-Demo-Info-Text", "~")).indexOf(126) + 1;
                           int second = info.indexOf(126, first);
                           int last = info.lastIndexOf(126);
                           demoInfo = info.substring(0, first - 1);
                           if (demoPlayLimit != 0) {
                              demoInfo = new StringBuffer().append(demoInfo).append(info.substring(first, second)).toString();
                           } else {
                              demoInfo = new StringBuffer().append(demoInfo).append(info.substring(second + 1, last)).toString();
                           }

                           demoInfo = new StringBuffer().append(demoInfo).append(info.substring(last + 1)).toString();
                           midlet.getProperty("Glu-Demo-Play-Expired-Text", null);
                           midlet.getProperty("Glu-Demo-Time-Expired-Prompt-Text", null);
                           midlet.getProperty("Glu-Demo-Time-Expired-URL-Text", null);
                           midlet.getProperty("Glu-Demo-Upgrade-Prompt-Text", null);
                           midlet.getProperty("Glu-Demo-Upgrade-URL-Text", null);
                           midlet.getProperty("Glu-Demo-Unavailable-Text", null);
                        }

                        ignoreNotify = parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));
                        upsellEnabled = midlet.getProperty("Glu-Upsell-Enabled", "false").equals("true");
                        upsellUrl = midlet.getProperty("Glu-Upsell-URL", null);
                        demoStoreEnabled = midlet.getProperty("Glu-Demo-Enabled", "false").equals("true");
                        demoUrl = midlet.getProperty("Glu-Demo-URL", null);
                        if (demoStoreEnabled && demoUrl != null && !demoUrl.equals("")) {
                           demoEnabled = demoStoreEnabled;
                        }

                        if (demoEnabled) {
                           demoPlayLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                           demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0")) * 1000;
                           demoGameLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
                           if (demoTimeLimit != 0) {
                              demoFlags |= 1;
                           } else if (demoPlayLimit != 0) {
                              demoFlags |= 2;
                           } else if (demoGameLimit != 0) {
                              demoFlags |= 4;
                           }

                           if (demoFlags == 0) {
                              demoTimeLimit = 30000;
                              demoFlags |= 1;
                           }
                        }

                        vibrateBlocked = parseBoolean(midlet.getProperty("Glu-No-Vibration", null));
                        simpleMode = false;
                        vibrateBlocked = true;
                        parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));
                        testLocale = parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
                        idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
                        setLocale(midlet.getProperty("Glu-Locale", null));
                        setScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
                        boolean settingsLoaded = false;
                        if (recordStoreExists(0)) {
                           try {
                              byte[] data = readRecord(0, 1);
                              DataInputStream in;
                              vibrateOn = (in = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
                              readSettings(in);
                              settingsLoaded = true;
                           } catch (IOException e) {
                              deleteRecordStore(0);
                              throw new RuntimeException("Control:  Could not load settings");
                           }
                        }

                        if (!settingsLoaded) {
                           vibrateOn = false;
                           resetSettings(defaultName);
                        }

                        if (demoEnabled) {
                           if (recordStoreExists(2)) {
                              byte[] data = readRecord(2, 1);
                              demoPlaysLeft = data[0];
                           } else {
                              demoPlaysLeft = demoPlayLimit;
                           }
                        }

                        boolean gameDataLoaded = false;
                        if (recordStoreExists(1)) {
                           try {
                              byte[] data = readRecord(1, 1);
                              unlockedLevels = new DataInputStream(new ByteArrayInputStream(data)).readInt();
                              gameDataLoaded = true;
                           } catch (IOException e) {
                              deleteRecordStore(1);
                              throw new RuntimeException("Control:  Could not load gamedata");
                           }
                        }

                        if (!gameDataLoaded) {
                           unlockedLevels = 0;
                        }

                        if (demoEnabled) {
                           unlockedLevels = 0;
                        }

                        setScreenMode(0);
                        TextRenderer.defaultFont = new TextRenderer(Font.getDefaultFont(), 16777215);
                        loadLevelData();
                        if (leftSprite == null) {
                           (leftSprite = new SpriteNode(36)).setAnimation(0, 0, true, false);
                           (rightSprite = new SpriteNode(36)).setAnimation(1, 0, true, false);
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
                           readAllResources(loadIntArray(624099587));
                           menuOptions = new String[]{getText(570360190), getText(570360202)};
                           introImage = new GameEngine(loadResource(33554847));
                           okLabel = getText(570360180).toCharArray();
                           rightLabelMain = getText(570360245).toCharArray();
                           leftLabelAlt = getText(570360189).toCharArray();
                           leftLabelNext = getText(570360166).toCharArray();
                           rightLabelAlt = getText(570360085).toCharArray();
                           leftLabelHelp = getText(570360200).toCharArray();
                           leftLabelSpare = getText(570360217).toCharArray();
                           rightLabelSpare = getText(570360083).toCharArray();
                           if (TextRenderer.menuFont == null) {
                              TextRenderer.defaultFont = TextRenderer.menuFont = new TextRenderer(33554761, 50332008);
                           }

                           titleImage = new GameEngine(loadResource(33554793));
                        } catch (Exception e) {
                        }

                        nextState = 6;
                        break;
                     case 7:
                     case 8:
                        soundOn = continueChosen;
                        if (continueChosen) {
                           vibrateOn = false;
                        }

                        nextState = 9;
                        break;
                     case 9: {
                        // the intro image bounces across the screen
                        stepIndex += Math.min(60, 200);
                        if (anyKey) {
                           nextState = 12;
                           break;
                        }

                        if (stepIndex > 1500) {
                           nextState = 10;
                           break;
                        }

                        int phase = stepIndex % 500 - 250;
                        panelY = panelAmp * (phase * phase) / 62500;
                        panelX = screenWidth - panelSpan + panelSpan * (1500 - stepIndex) / 1500;
                        currentFrame = introFrames[0];
                        break;
                     }
                     case 10:
                        if (anyKey) {
                           nextState = 12;
                           break;
                        }

                        if (tickTimer(1, 60)) {
                           ++stepIndex;
                        }

                        if (stepIndex < introFrames.length) {
                           currentFrame = introFrames[stepIndex];
                           break;
                        }

                        nextState = 11;
                        break;
                     case 11:
                        if (!anyKey && !tickTimer(1, 60)) {
                           break;
                        }

                        nextState = 12;
                        break;
                     case 12:
                        if (gameThreads[0] == null) {
                           nextState = 13;
                           break;
                        }

                        progressPercent = Math.min(100, (loadIndex + 1) * 100 / (stepTotal + 1));
                        break;
                     case 13:
                        if (!anyKey && !tickTimer(1, 60)) {
                           stepIndex += 60;
                           break;
                        }

                        introImage = null;
                        nextState = 14;
                        break;
                     case 14:
                        if (mode == 6) {
                           if (introIndex < introFrames.length) {
                              nextState = 14;
                              break;
                           }

                           introFrames = null;
                           introIndex = 0;
                           currentFrame = null;
                           nextState = 22;
                        }
                        break;
                     case 21:
                        nextState = 22;
                        break;
                     case 30:
                        nextState = 100;
                        break;
                     case 31:
                        insertSetting(0, null);
                        saveSettings();
                        nextState = 24;
                        break;
                     case 38:
                        nextState = 39;
                        break;
                     case 47: {
                        // credits: each page shows its image first, then its text
                        if (GameData.creditPhase != -1) {
                           if ((GameData.creditTimer += 60) >= 1200) {
                              if (GameData.creditPhase == 0) {
                                 GameData.creditPhase = 1;
                                 GameData.creditTimer = 0;
                                 int[] texts = loadIntArray(624099584);
                                 if (creditIndex == 1) {
                                    currentFrame = introFrames[creditIndex];
                                    showMessage(getText(texts[creditIndex]));
                                    int offset = introFrames[creditIndex] == null ? -TextRenderer.current.height : introFrames[creditIndex].getHeight();
                                    placeBox(screenWidth / 2, (screenHeight >> 1) + offset, screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
                                    break;
                                 }

                                 if (creditIndex == 2) {
                                    currentFrame = introFrames[creditIndex];
                                    StringBuffer buffer = new StringBuffer(50);
                                    TextRenderer.current = TextRenderer.menuFont;
                                    buffer.append('\u000b').append(getText(texts[creditIndex])).append('\n');
                                    showMessage(buffer.toString());
                                    int offset = introFrames[creditIndex] == null ? -TextRenderer.current.height : introFrames[creditIndex].getHeight();
                                    placeBox(screenWidth / 2, (screenHeight >> 1) + offset, screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
                                 }
                                 break;
                              }

                              if (GameData.creditPhase == 1) {
                                 GameData.creditPhase = -1;
                                 GameData.creditTimer = 0;
                              }
                           }
                           break;
                        }

                        if (!timerRunning[0]) {
                           if (++creditIndex > introFrames.length - 1) {
                              nextState = 48;
                           } else {
                              GameData.creditPhase = 0;
                              GameData.creditTimer = 0;
                           }

                           startTimer(0, 3000);
                           break;
                        }

                        tickTimer(0, 60);
                        break;
                     }
                     default:
                        break;
                     }
                  }

                  if (nextState != 0) {
                     setScreen(nextState);
                  }

                  if (uiActive) {
                     boolean anyUiKey = heldKeys != 0;
                     boolean up = isKeyTapped(256);
                     boolean down = isKeyTapped(128);
                     boolean confirm = isKeyTapped(32768) || isKeyTapped(16) || isKeyTapped(16777216);
                     switch(uiMode) {
                     case 1:
                        leftSprite.update(60, false);
                        rightSprite.update(60, false);
                        if (up) {
                           moveSelection(selectedIndex - 1);
                           break;
                        }

                        if (down) {
                           moveSelection(selectedIndex + 1);
                        }
                        break;
                     case 2:
                     case 5:
                        if (up) {
                           scrollOffset = Math.max(0, scrollOffset - 1);
                           break;
                        }

                        if (down) {
                           scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                        }
                        break;
                     case 4:
                        if (!timerRunning[0]) {
                           startTimer(0, timerDuration);
                           break;
                        }

                        if (focusIndex == focusCount) {
                           if (confirm) {
                              uiMode = 6;
                           }
                           break;
                        }

                        if (!tickTimer(0, 60) && !anyUiKey) {
                           break;
                        }

                        uiMode = 6;
                        break;
                     case 30:
                        GameData.cursorSprite.update(60, true);
                        if (confirm) {
                           scrollOffset = Math.min(scrollOffset + visibleLines, maxScroll - 1);
                           ++pageCounter;
                           int pages = (maxScroll - 2) / visibleLines + 1;
                           if (maxScroll == 1) {
                              if (pageCounter >= pages) {
                                 uiMode = 0;
                                 pageCounter = 0;
                              }
                              break;
                           }

                           if (maxScroll > 1 && pageCounter > pages) {
                              uiMode = 0;
                              pageCounter = 0;
                           }
                           break;
                        }

                        if (isKeyTapped(8388608)) {
                           uiMode = 0;
                           pageCounter = 0;
                        }
                        break;
                     case 31:
                        GameData.cursorSprite.update(60, true);
                        break;
                     default:
                        break;
                     }
                  }
               }

               if (gameState == 39) {
                  gameThread = null;
                  midlet.notifyDestroyed();
               }
            }

            if (!paused) {
               needsRedraw = true;
               gameCanvas.repaint();
               gameCanvas.serviceRepaints();
            }

            long sleepTime = 100L;
            if (frameLimited == 0) {
               sleepTime = Math.max(0L - frameStep, 0L);
            }

            totalTime += frameStep;
            if (sleepTime > 0L) {
               try {
                  Thread.sleep(sleepTime);
               } catch (InterruptedException e) {
               }
            }

            // keep at least 100 ms between updates
            if (timeNext < 100L) {
               try {
                  Thread.sleep(100L - timeNext);
               } catch (InterruptedException e) {
               }
            }
         } catch (Exception e) {
            gameThread = null;
         }
      }

      loopOwner = null;
   }

   // Draws the current screen, then the text overlay and the softkey bar.
   public static void paintGame(Graphics graphics) {
      if (!needsRedraw) {
         return;
      }

      try {
         if (redrawBackground) {
            setClipToScreen(graphics);
            fillScreen(graphics, 0);
            redrawBackground = false;
         }

         synchronized(midlet) {
            if (gameState >= 100) {
               drawStateOverlay(graphics);
            } else {
               switch(gameState) {
               case 2:
               case 3:
               case 5:
                  setClipToScreen(graphics);
                  fillScreen(graphics, 0);
                  graphics.setColor(16777215);
                  graphics.drawString("...", screenWidth / 2, screenHeight / 2, 17);
                  break;
               case 9:
               case 10:
               case 11:
                  redrawBackground = true;
                  if (currentFrame != null) {
                     currentFrame.drawImage(graphics, panelX, panelY);
                  }
                  break;
               case 12:
                  redrawBackground = true;
                  introImage.drawImage(graphics, panelBaseX, panelBaseY);
                  break;
               case 13: {
                  // horizontal stripes grow over the intro image
                  redrawBackground = true;
                  graphics.setColor(0);
                  introImage.drawImage(graphics, panelBaseX, panelBaseY);
                  int stripe = (introImage.getHeight() * stepIndex << 2) / 1000 / 10 / 3 + 1;
                  for(int row = 0; row < 10; ++row) {
                     int width = introImage.getWidth();
                     int lineY = panelY + introImage.getHeight() * row / 10;
                     for(int k = 0; k < stripe; ++k) {
                        graphics.drawLine(panelX, lineY + k, panelX + width, lineY + k);
                     }
                  }
                  break;
               }
               case 22:
               case 27:
               case 28:
               case 29:
               case 40:
                  if (titleImage != null) {
                     titleImage.drawImage(graphics, 0, 0);
                  }

                  if (badgeAlt) {
                     titleBadge.drawImage(graphics, 37, 94);
                     break;
                  }

                  titleBadge2.drawImage(graphics, 138, 116);
                  break;
               case 32: {
                  drawStateOverlay(graphics);
                  int band = screenHeight >> 2;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, band);
                  graphics.fillRect(0, screenHeight - band, screenWidth, band);
                  break;
               }
               case 42: {
                  fillScreen(graphics, 0);
                  int margin = screenWidth >> 3;
                  drawBorder(graphics, margin, screenHeight >> 2, screenWidth - (margin << 1), screenHeight >> 2);
                  TextRenderer.drawString(graphics, getText(570360165), margin, (screenHeight >> 2) + (screenHeight >> 2 >> 2), 6);
                  TextRenderer.drawString(graphics, GameData.formatTime(GameData.levelTime), screenWidth - (screenWidth >> 2), (screenHeight >> 2) + (screenHeight >> 2 >> 2), 3);
                  TextRenderer.drawString(graphics, getText(570360186), margin, (screenHeight >> 2) + (screenHeight >> 1 >> 2), 6);
                  TextRenderer.drawString(graphics, new StringBuffer().append("").append(GameData.score).toString(), screenWidth - (screenWidth >> 2), (screenHeight >> 2) + (screenHeight >> 1 >> 2), 3);
                  TextRenderer.drawString(graphics, getText(570360134), margin, (screenHeight >> 1) - (screenHeight >> 2 >> 2), 6);
                  TextRenderer.current = TextRenderer.menuFont;
                  String ratingText;
                  if (rating == 1) {
                     ratingText = getText(570360241);
                  } else if (rating == 2) {
                     ratingText = getText(570360240);
                  } else {
                     ratingText = getText(570360239);
                  }

                  TextRenderer.drawString(graphics, ratingText, screenWidth - (screenWidth >> 2), (screenHeight >> 1) - (screenHeight >> 2 >> 2), 3);
                  TextRenderer.current = TextRenderer.defaultFont;
                  break;
               }
               case 43: {
                  int band = screenHeight >> 2;
                  drawStateOverlay(graphics);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, band);
                  graphics.fillRect(0, screenHeight - band, screenWidth, band);
                  break;
               }
               case 47:
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
                  if (currentFrame != null) {
                     currentFrame.drawImageScaled(graphics, screenWidth >> 1, screenHeight >> 1, 3);
                  }
                  break;
               default:
                  break;
               }
            }

            if (uiActive) {
               if (!overlayEnabled) {
                  try {
                     Thread.sleep(85L);
                  } catch (InterruptedException e) {
                  }
               } else {
                  int x = boxX;
                  int y = boxY;
                  int w = boxW;
                  int h = boxH;
                  int titleY = y - borderWidths[0];
                  int subtitleY = y - borderWidths[0];
                  int titleStep = TextRenderer.current.height + 2;
                  int textWidth = w;
                  if (lineTwo != null) {
                     subtitleY -= titleStep;
                     textWidth = Math.max(textWidth, TextRenderer.charsWidth(lineTwo, 0, lineTwo.length));
                  }

                  if (lineOne != null) {
                     titleY = subtitleY - titleStep;
                     textWidth = Math.max(textWidth, TextRenderer.charsWidth(lineOne, 0, lineOne.length));
                  }

                  int extraWidth = textWidth - w + (borderWidths[0] << 1);
                  if (gameState == 33 || gameState == 100 || gameState == 41 || gameState == 48 || gameState == 4 || gameState == 36 || gameState == 46 || gameState == 49) {
                     fillScreen(graphics, 0);
                  }

                  if (gameState == 14 && uiMode != 6) {
                     fillScreen(graphics, 16777215);
                  } else if (gameState == 43) {
                     drawBorder(graphics, x, y, w, h);
                  } else if (gameState == 41) {
                     drawBorder(graphics, x, y, w, h);
                  }

                  currentFont = TextRenderer.current;
                  if (lineOne != null && lineOne.length > 0) {
                     int offset = 0;
                     if (centerText) {
                        TextRenderer.current = TextRenderer.menuFont;
                        offset = GameData.lineHeight(18) - TextRenderer.current.height >> 1;
                     } else {
                        TextRenderer.charsWidth(lineOne, 0, lineOne.length);
                        TextRenderer.charsWidth(lineOne, 0, lineOne.length);
                     }

                     TextRenderer.drawChars(graphics, lineOne, screenWidth / 2, titleY + offset, 17);
                  }

                  if (lineTwo != null && lineTwo.length > 0) {
                     TextRenderer.charsWidth(lineTwo, 0, lineTwo.length);
                     TextRenderer.charsWidth(lineTwo, 0, lineTwo.length);
                     TextRenderer.drawChars(graphics, lineTwo, screenWidth / 2, subtitleY, 17);
                  }

                  TextRenderer.current = currentFont;
                  graphics.setClip(x - extraWidth / 2, titleY, w + extraWidth, h + (y - titleY << 1));
                  switch(uiMode) {
                  case 1: {
                     if (gameState != 43 && gameState != 41) {
                        drawBorder(graphics, x, y, w, h);
                     }

                     graphics.setColor(15906560);
                     graphics.setColor(colors[2]);
                     int highlightX = x + 2;
                     int row = selectedIndex - scrollOffset;
                     if (altFont) {
                        graphics.fillRect(highlightX + 2, y + 2 + row * GameData.lineHeight(18) + 1, boxW - 4 - 4, GameData.lineHeight(18));
                     } else {
                        graphics.fillRect(highlightX + 2, y + 2 + row * TextRenderer.current.height, boxW - 4 - 4, TextRenderer.current.height);
                     }

                     drawTextLines(graphics, x, y, w, h);
                     // scroll arrows above and below the list
                     if (visibleLines < maxScroll + visibleLines - 1) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        leftSprite.sprite.setPosition(screenWidth >> 1, y - borderWidths[0] - 2);
                        leftSprite.sprite.paint(graphics);
                        rightSprite.setAnimation(1, 0, true, false);
                        rightSprite.sprite.setPosition(screenWidth >> 1, y + h + borderWidths[0]);
                        rightSprite.sprite.paint(graphics);
                     }
                     break;
                  }
                  case 2:
                  case 5:
                     if (gameState != 47) {
                        drawBorder(graphics, x, y, w, h);
                     }

                     drawTextLines(graphics, x, y, w, h);
                     break;
                  case 3:
                     if (firstProgressDraw) {
                        progressPercent = 100;
                        firstProgressDraw = false;
                     }

                     if (GameData.progressImage != null) {
                        if (progressPercent < 100) {
                           graphics.setColor(483213);
                           graphics.fillRect(x, y + 2, w * progressPercent / 100, h - 4);
                           GameData.progressImage.drawImageScaled(graphics, (w - 4) * progressPercent / 100, y + 2 + (h - 4), 33);
                        }

                        TextRenderer.current = TextRenderer.defaultFont;
                        showMessage(progressText.toString());
                        placeBox(screenWidth / 2, screenHeight >> 4, screenWidth - (screenWidth >> 3), titleY - titleStep - (screenHeight >> 4), 20);
                        graphics.setClip(boxX, boxY, boxW, boxH);
                        if (progressPercent == 100) {
                           if (GameData.scrolling) {
                              graphics.setColor(0);
                              graphics.fillRect(boxX, boxY, boxW, boxH);
                              placeBox(boxX, boxY - GameData.scrollY, boxW, boxH + GameData.scrollY, 5);
                              maxScroll = 0;
                              if (drawTextLines(graphics, boxX, boxY, boxW, boxH)) {
                                 ++GameData.scrollY;
                              } else {
                                 GameData.scrollY = -(titleY - titleStep - (screenHeight >> 4));
                              }
                           } else {
                              drawTextLines(graphics, boxX, boxY, boxW, boxH);
                           }

                           TextRenderer.current = TextRenderer.menuFont;
                           if (++blinkCounter < 6) {
                              showInfo(getText(570360130), "");
                           } else {
                              showInfo("", "");
                              if (blinkCounter > 8) {
                                 blinkCounter = 0;
                              }
                           }
                        } else {
                           GameData.scrolling = maxScroll > 1;
                           maxScroll = 0;
                           drawTextLines(graphics, boxX, boxY, boxW, boxH);
                           TextRenderer.current = TextRenderer.menuFont;
                           showInfo(getText(570360094), "");
                        }

                        placeBox(screenWidth / 2, screenHeight - (screenHeight >> 3), screenWidth, 10, 16);
                     } else {
                        graphics.setColor(15906560);
                        graphics.drawRect(x, y, w - 1, h - 1);
                        graphics.fillRect(x + 2, y + 2, (w - 4) * progressPercent / 100, h - 4);
                     }

                     overlayEnabled = true;
                     break;
                  case 4:
                     lastGameImage.drawImage(graphics, x, y);
                     if (++blinkCounter < 6) {
                        TextRenderer.drawString(graphics, getText(570360130), screenWidth >> 1, 270, 17);
                     } else if (blinkCounter > 8) {
                        blinkCounter = 0;
                     }

                     if (focusIndex == focusCount) {
                        if (badgeAlt) {
                           titleBadge.drawImage(graphics, 40, 137);
                        } else {
                           titleBadge2.drawImage(graphics, 140, 155);
                        }
                     }

                     if (demoStoreEnabled && focusIndex == focusCount) {
                        TextRenderer.drawString(graphics, getText(570360248), screenWidth >> 1, screenHeight - (screenHeight >> 2), 33);
                     }
                     break;
                  case 30:
                  case 31: {
                     int clipX = x - extraWidth / 2;
                     int clipH = h + (y - titleY);
                     int clipW = w + extraWidth;
                     graphics.setClip(0, 0, screenWidth, screenHeight);
                     if (cursorPos == noCursor || cursorPos >= 0) {
                        GameData.cursorSprite.sprite.paint(graphics);
                        GameData.markerSprite.setAnimation(-1, 0, false, true);
                     }

                     int markerHeight = GameData.markerSprite.getFrameHeight();
                     int markerWidth = GameData.markerSprite.getFrameWidth();
                     int markerTop = GameData.markerSprite.getFrameTop() + markerHeight;
                     graphics.setClip(clipX, titleY, clipW, clipH + borderWidths[0]);
                     drawBorder(graphics, x, y, w, h);
                     graphics.setColor(colors[0]);
                     graphics.fillRect(x, y, w, h);
                     if (cursorSide == 1) {
                        graphics.setClip(clipX, titleY - markerHeight + markerTop, clipW + markerWidth, clipH + markerHeight);
                     } else {
                        graphics.setClip(clipX - clipW, titleY - markerHeight + markerTop, clipW + clipW, clipH + markerHeight);
                     }

                     if (cursorPos != -2 && cursorPos != -1) {
                        int markerX = 0;
                        if (cursorSide == 1) {
                           markerX = w - markerWidth;
                        }

                        graphics.setColor(65280);
                        if (GameData.markerSprite != null) {
                           GameData.markerSprite.setAnimation(-1 + cursorPos, 0, false, true);
                           GameData.markerSprite.sprite.setPosition(x + markerX, y);
                           GameData.markerSprite.sprite.paint(graphics);
                        }
                     }

                     if (cursorPos != -2) {
                        drawTextLines(graphics, x, y, w, h);
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }

            if (softkeyHeight > 0) {
               setClipToScreen(graphics);
               if (softkeyImageMode) {
                  int half = softkeyImage.getWidth() / 2;
                  int left;
                  if ((left = softkeyReversed ? rightSoftOffset : leftSoftOffset) != -1) {
                     softkeyImage.drawRegionFrame(graphics, half * left, half, softkeyHeight, 0, screenHeight - softkeyHeight);
                  }

                  int right;
                  if ((right = softkeyReversed ? leftSoftOffset : rightSoftOffset) != -1) {
                     softkeyImage.drawRegionFrame(graphics, half * right, half, softkeyHeight, screenWidth - half, screenHeight - softkeyHeight);
                  }
               } else {
                  char[] left = softkeyReversed ? rightLabel : leftLabel;
                  int leftWidth = TextRenderer.charsWidth(left, 0, left.length) + 2;
                  if (left != emptyChars) {
                     graphics.setColor(0);
                     graphics.fillRect(0, screenHeight - softkeyHeight, leftWidth, softkeyHeight);
                     graphics.setColor(16777215);
                     TextRenderer.drawChars(graphics, left, 0, screenHeight - softkeyHeight, 20);
                  }

                  char[] right = softkeyReversed ? leftLabel : rightLabel;
                  int rightWidth = TextRenderer.charsWidth(right, 0, right.length) + 2;
                  if (right != emptyChars) {
                     graphics.setColor(0);
                     graphics.fillRect(screenWidth - rightWidth, screenHeight - softkeyHeight, screenWidth, softkeyHeight);
                     graphics.setColor(16777215);
                     TextRenderer.drawChars(graphics, right, screenWidth, screenHeight - softkeyHeight, 24);
                  }
               }
            }
         }

         if (pendingRepaint) {
            setClipToScreen(graphics);
            fillScreen(graphics, 16777215);
         }

         needsRedraw = false;
      } catch (Exception e) {
         gameThread = null;
      }
   }

   protected static void setPaused(boolean stop) {
      if (!paused) {
         if (stop) {
            gameThread = null;
            paused = true;
            stopRequested = true;
         }

         suspended = true;
         stopMusic();
         queuedKeys = 0;
         redrawBackground = true;
         overlayEnabled = true;
      }

      pendingRepaint = true;
   }

   protected static void startGameThread() {
      overlayEnabled = true;
      if (paused) {
         paused = false;
         stopRequested = false;
         System.currentTimeMillis();
         (gameThread = new Thread(gameCanvas)).start();
         // resume the menu music on screens that play it
         if ((gameState == 14 && introIndex == 2 || gameState == 22 || gameState == 27 || gameState == 29 || gameState == 28 || gameState == 40 || gameState == 33 && (stackDepth - 1 < 0 ? 0 : stateStack[stackDepth - 1] & 0xffff) == 22 || gameState == 46) && soundOn) {
            try {
               Player player;
               if ((player = currentPlayer) == null) {
                  return;
               }

               if (playerLoops) {
                  player.setLoopCount(-1);
               }

               player.start();
            } catch (Exception e) {
            }
         }
      }
   }

   private static Player createPlayer(int src) {
      Player player = null;
      int type;
      String contentType;
      if ((type = src & 0x1f000000) == 184549376) {
         contentType = "audio/midi";
      } else if (type == 167772160) {
         contentType = "audio/mpeg";
      } else {
         contentType = "audio/x-wav";
      }

      try {
         player = Manager.createPlayer(openResourceStream(src), contentType);
      } catch (Exception e) {
      }

      return player;
   }

   private static boolean isMusicReady() {
      return currentPlayer != null && currentPlayer.getState() == 400;
   }

   public static void playMusic(int resId, boolean loop) {
      if (soundOn && resId != 0) {
         playerLoops = loop;
         if (soundOn && resId != 0) {
            closeMusic();
            Player player;
            currentPlayer = player = createPlayer(resId);

            try {
               if (loop) {
                  player.setLoopCount(-1);
               }

               player.start();
            } catch (Exception e) {
            }
         }
      }
   }

   private static void stopMusic() {
      Player player;
      if ((player = currentPlayer) == null) {
         return;
      }

      player.getMediaTime();

      try {
         player.stop();
      } catch (Exception e) {
      }
   }

   private static void closeMusic() {
      Player player;
      if ((player = currentPlayer) == null) {
         return;
      }

      try {
         player.stop();
         player.deallocate();
      } catch (Exception e) {
      }

      player.close();
      currentPlayer = null;
   }

   private static byte[] readBytes(DataInputStream in, int length) throws IOException {
      byte[] data = new byte[length];
      in.readFully(data);
      return data;
   }

   public static short readShort(byte[] data) {
      return (short)(data[0] << 8 & 0xff00 | data[1] & 0xff);
   }

   // Indirect ids may name a base resource plus a block that is patched in at offset 41.
   public static byte[] loadResource(int id) {
      if ((id & 0x1f000000) == 100663296) {
         int index = id & 0x7fff;
         if ((id & 0xff0000) == 0) {
            int baseId = resourceOffsets[index];
            int patchId = resourceOffsets[index + 2];
            byte[] base = loadResource(baseId);
            byte[] patch = readResource(patchId);
            if (patch == null) {
               return base;
            }

            byte[] merged = new byte[base.length];
            System.arraycopy(base, 0, merged, 0, base.length);
            System.arraycopy(patch, 0, merged, 41, patch.length);
            return merged;
         }
      }

      return readResource(id);
   }

   public static GameEngine[] splitImage(GameEngine source, int unusedX, int unusedY) {
      int columns = source.getWidth() / 16;
      int rows = source.getHeight() / 16;
      GameEngine[] tiles = new GameEngine[rows * columns];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            tiles[row * columns + column] = new GameEngine(source, column << 4, row << 4, 16, 16);
         }
      }

      return tiles;
   }

   public static int randomRange(int min, int max) {
      return min + Math.abs(random.nextInt()) % (max - min);
   }

   public static int binarySearch(int[] arr, int value, int from, int to) {
      if (to < 0) {
         to = arr.length - 1;
      }

      int low = 0;
      while(low <= to) {
         int mid = low + to >> 1;
         int current;
         if ((current = arr[mid]) == value) {
            return mid;
         }

         if (value < current) {
            to = mid - 1;
         } else if (value > current) {
            low = mid + 1;
         }
      }

      return -1;
   }

   private static String recordStoreName(int index) {
      return new StringBuffer().append(String.valueOf("mdgscr2")).append("_").append(String.valueOf(index)).toString();
   }

   private static void deleteRecordStore(int index) {
      try {
         RecordStore.deleteRecordStore(recordStoreName(index));
      } catch (Exception e) {
      }
   }

   private static boolean recordStoreExists(int index) {
      RecordStore store = null;
      int count = 0;

      try {
         count = (store = RecordStore.openRecordStore(recordStoreName(index), false)).getNumRecords();
      } catch (Exception e) {
      }

      closeStore(store);
      return count != 0;
   }

   private static byte[] readRecord(int index, int recordId) {
      RecordStore store = null;
      byte[] data = null;

      try {
         data = (store = RecordStore.openRecordStore(recordStoreName(index), false)).getRecord(1);
      } catch (Exception e) {
      }

      closeStore(store);
      return data;
   }

   private static boolean writeRecord(int index, int recordId, byte[] data) {
      boolean written = false;
      RecordStore store = null;
      String name = recordStoreName(index);

      try {
         try {
            store = RecordStore.openRecordStore(name, false);
         } catch (Exception e) {
            closeStore((RecordStore)null);
            store = RecordStore.openRecordStore(name, true);
         }

         store.setRecord(1, data, 0, data.length);
         written = true;
      } catch (InvalidRecordIDException e) {
         try {
            store.addRecord(data, 0, data.length);
            written = true;
         } catch (Exception e2) {
         }
      } catch (Exception e) {
      }

      closeStore(store);
      return written;
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   private static void readSettings(DataInputStream in) throws IOException {
      settingsVersion = in.readInt();

      for(int i = 0; i < 5; ++i) {
         settingStrings[i] = in.readUTF();
         settingValues[i] = in.readInt();
      }
   }

   private static void writeSettings(DataOutputStream out) throws IOException {
      out.writeInt(settingsVersion);

      for(int i = 0; i < 5; ++i) {
         out.writeUTF(settingStrings[i]);
         out.writeInt(settingValues[i]);
      }
   }

   private static void resetSettings(String name) {
      for(int i = 0; i < 5; ++i) {
         settingValues[i] = (5 - i) * 10;
         settingStrings[i] = new StringBuffer().append(name).append(" ").append(i + 1).toString();
      }
   }

   // Inserts a zero entry into the sorted table.
   private static void insertSetting(int value, String name) {
      int position = 0;

      for(int i = 4; i > 0; --i) {
         if (0 > settingValues[i] && 0 <= settingValues[i - 1]) {
            position = i;
            break;
         }
      }

      for(int i = 4; i > position; --i) {
         settingValues[i] = settingValues[i - 1];
         settingStrings[i] = settingStrings[i - 1];
      }

      settingValues[position] = 0;
      settingStrings[position] = null;
   }

   private static String formatTemplate(String template, String[] args) {
      for(int i = 0; i < args.length; ++i) {
         template = replaceAll(template, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
      }

      return replaceAll(template, "%s", "s");
   }

   private static String replaceAll(String text, String target, String replacement) {
      if (replacement == null) {
         replacement = "";
      }

      int index;
      while((index = text.indexOf(target)) != -1) {
         text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
      }

      return text;
   }

   private static String[] vectorToArray(Vector vec) {
      String[] result = new String[vec.size()];
      vec.copyInto(result);
      return result;
   }

   private static boolean parseBoolean(String value) {
      return "true".equals(value) || "1".equals(value);
   }

   private static void startTimer(int idx, int duration) {
      timerPeriod[idx] = 0;
      timerLeft[idx] = duration;
      timerRunning[idx] = true;
   }

   // Advances a timer by one 60 ms step; true when it expires.
   private static boolean tickTimer(int idx, int step) {
      boolean result = false;

      if (timerRunning[idx]) {
         timerLeft[idx] -= 60;
         if (timerLeft[idx] <= 0) {
            if (timerPeriod[idx] > 0) {
               timerLeft[idx] += timerPeriod[idx];
            } else {
               timerRunning[idx] = false;
            }
            result = true;
         }
      }

      return result;
   }

   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   private static void setClipToScreen(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public static void handleKey(int key, boolean pressed) {
      int action = mapKeyCode(key);
      if (pressed) {
         int direction = 1;
         int reverse = -1;
         if (softkeyReversed) {
            direction = -1;
            reverse = 1;
         }

         boolean softkey = true;
         if (key != leftKeyCode && key != -leftKeyCode) {
            if (key != rightKeyCode && key != -rightKeyCode) {
               softkey = false;
            } else {
               direction = reverse;
            }
         }

         if (softkey) {
            Command command = plusCommand;
            char[] label = leftLabel;
            if (direction == -1) {
               command = minusCommand;
               label = rightLabel;
            }

            if (label != emptyChars) {
               handleCommand(command);
            }
            return;
         }

         if (key == backKeyCode) {
            addTapKeys(10485760);
            return;
         }

         if (action != 4194304 && action != 2097152) {
            queuedKeys |= action;
         }

         addTapKeys(action);
         return;
      }

      addHeldKeys(action);
      queuedKeys = 0;
   }

   private static int mapKeyCode(int key) {
      switch(key) {
      case 35:
         return 1024;
      case 42:
         return 512;
      case 48:
         return 1048576;
      case 49:
         return 524288;
      case 50:
         return 262400;
      case 51:
         return 131072;
      case 52:
         return 65600;
      case 53:
         return 32784;
      case 54:
         return 16416;
      case 55:
         return 8192;
      case 56:
         return 4224;
      case 57:
         return 2048;
      default:
         int gameAction = 0;
         try {
            gameAction = gameCanvas.getGameAction(key);
         } catch (Exception e) {
         }

         switch(gameAction) {
         case 1:
            return 256;
         case 2:
            return 64;
         case 5:
            return 32;
         case 6:
            return 128;
         case 8:
            return 16777232;
         case 9:
            return 8;
         case 10:
            return 4;
         case 11:
            return 2;
         case 12:
            return 1;
         default:
            return 0;
         }
      }
   }

   public static boolean isKeyHeld(int mask) {
      return (queuedKeys & mask) == mask;
   }

   public static boolean isKeyTapped(int mask) {
      return (heldKeys & mask) == mask;
   }

   private static void addTapKeys(int mask) {
      nextHeldKeys |= mask;
   }

   private static void addHeldKeys(int mask) {
      nextTapKeys |= mask;
   }

   public static void clearHeldKeys() {
      queuedKeys = 0;
   }

   public static void handleCommand(Command command) {
      if (command != null) {
         int priority;
         if ((priority = command.getPriority()) == leftCmdPriority) {
            addTapKeys(20971520);
            return;
         }

         if (priority == rightCmdPriority) {
            addTapKeys(10485760);
         }
      }
   }

   public static void setSoftkeyLabels(int labels) {
      switch(labels & 0x6d) {
      case 1:
         leftLabel = okLabel;
         if (softkeyImageMode) {
            leftSoftOffset = 0;
         }
         break;
      case 4:
         leftLabel = leftLabelAlt;
         if (softkeyImageMode) {
            leftSoftOffset = 0;
         }
         break;
      case 8:
         leftLabel = leftLabelNext;
         if (softkeyImageMode) {
            leftSoftOffset = 0;
         }
         break;
      case 32:
         leftLabel = leftLabelHelp;
         if (softkeyImageMode) {
            leftSoftOffset = 0;
         }
         break;
      case 64:
         leftLabel = leftLabelSpare;
         break;
      default:
         leftLabel = emptyChars;
         if (softkeyImageMode) {
            leftSoftOffset = -1;
         }
         break;
      }

      switch(labels & 0x392) {
      case 2:
         rightLabel = rightLabelMain;
         if (softkeyImageMode) {
            rightSoftOffset = 1;
         }
         break;
      case 16:
         rightLabel = rightLabelAlt;
         if (softkeyImageMode) {
            rightSoftOffset = 1;
         }
         break;
      case 128:
         rightLabel = rightLabelSpare;
         break;
      case 256:
         rightLabel = rightLabelMain;
         if (softkeyImageMode) {
            rightSoftOffset = -1;
         }
         break;
      case 512:
         if (softkeyImageMode) {
            rightSoftOffset = 1;
         }
         break;
      default:
         rightLabel = emptyChars;
         if (softkeyImageMode) {
            rightSoftOffset = -1;
         }
         break;
      }

      if (!softkeyImageMode) {
         TextRenderer saved;
         if ((saved = TextRenderer.current) != TextRenderer.defaultFont) {
            TextRenderer.current = TextRenderer.menuFont;
         }

         softkeyHeight = TextRenderer.current.height;
         TextRenderer.current = saved;
         return;
      }

      softkeyHeight = softkeyImage.getHeight();
   }

   private static void swapPalette(byte[] data, byte[] palette) {
      for(int i = 0; i < palette.length; ++i) {
         byte saved = data[i + 41];
         data[i + 41] = palette[i];
         palette[i] = saved;
      }
   }

   private static void enterState(int state) {
      suspended = false;
      switch(state) {
      case 100: {
         progressText.setLength(0);
         progressText.append('\u000b');
         progressText.append(getText(570360161));
         progressText.append(" ");
         progressText.append(currentLevel + 1);
         progressText.append('\n');
         progressText.append('\u000b');
         int[] names = loadIntArray(624099588);
         progressText.append(getText(names[currentLevel]));
         GameData.scrollY = 0;
         if (GameData.progressImage == null) {
            GameData.progressImage = new GameEngine(loadResource(33554867));
         }

         altFont = true;
         setLayoutWidth(0);
         TextRenderer.current = TextRenderer.menuFont;
         showInfo(getText(570360094), "");
         placeBox(screenWidth / 2, screenHeight - (screenHeight >> 3), screenWidth, 10, 16);
         if (gameData == null) {
            gameData = new GameData();
         }

         progressPercent = 0;
         setSoftkeyLabels(0);
         imageLoadCount = 0;
         return;
      }
      case 101:
         uiActive = false;
         uiMode = 0;
         setSoftkeyLabels(256);
         if (soundOn && gameData.scene != null && gameData.scene.values[20] > 0) {
            playMusic(184549686, false);
            return;
         }
         break;
      case 102:
      case 103:
         redrawBackground = true;
         exitArmed = false;
         setSoftkeyLabels(0);
         break;
      default:
         break;
      }
   }

   private static void drawStateOverlay(Graphics g) {
      switch(gameState) {
      case 32:
         gameData.paint(g);
         return;
      case 43:
         gameData.paint(g);
         return;
      case 101:
         gameData.paint(g);
         return;
      case 102:
      case 103:
         g.setClip(0, 0, screenWidth, screenHeight);
         TextRenderer.drawString(g, getText(570360094), screenWidth >> 1, screenHeight >> 1, 3);
         break;
      default:
         break;
      }
   }

   private static void loadConfig() {
      try {
         DataInputStream in;
         resourceOffsets = new int[(in = openResourceStream(540213516)).readInt()];

         for(int i = 0; i < resourceOffsets.length; ++i) {
            resourceOffsets[i] = in.readInt();
         }

         int count;
         resourceNames = new String[count = in.readUnsignedByte()];
         resourceValues = new String[count];
         resourceIds = new int[count];

         for(int i = 0; i < count; ++i) {
            resourceNames[i] = in.readUTF();
            resourceValues[i] = in.readUTF();
            resourceIds[i] = in.readInt();
         }
      } catch (IOException e) {
      }
   }

   private static void setLocale(String locale) {
      localeIndex = 0;
      if (!"mul".equals(locale)) {
         for(int i = 0; i < resourceNames.length; ++i) {
            if (resourceNames[i].equals(locale)) {
               localeIndex = i;
               break;
            }
         }
      } else {
         localeIndex = -1;
      }

      stringCache.clear();
   }

   private static byte[] readResource(int id) {
      if ((id & 0x1f000000) == 100663296) {
         id = resourceOffsets[id & 0x7fff];
      }

      byte[] data = null;
      DataInputStream in;
      if ((in = openResourceStream(id)) != null) {
         try {
            if (lastReadData != null) {
               data = lastReadData;
            } else if (readLength >= 0) {
               data = readBytes(in, readLength);
            } else {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               int read;
               while((read = in.read(copyBuffer)) != -1) {
                  out.write(copyBuffer, 0, read);
               }

               in.close();
               data = out.toByteArray();
            }
         } catch (IOException e) {
         }
      }

      return data;
   }

   // Resources are either packed in archives (read sequentially) or stored as files named by hex id.
   public static DataInputStream openResourceStream(int id) {
      if ((id & 0x1f000000) == 100663296) {
         id = resourceOffsets[id & 0x7fff];
      }

      readLength = -1;
      lastReadData = null;

      try {
         if ((id & 0x20000000) != 0) {
            int archive = id >>> 16 & 0xff;
            int entry = id & 0x7fff;
            if (archive == 255) {
               archive = resourceIds[localeIndex] & 0x7fff;
            }

            if (archive != currentArchive) {
               openArchive(archive);
            }

            int index;
            for(index = 0; index < archiveIds.length && (archiveIds[index] & 0x7fff) != entry; ++index) {
            }

            int offset = archiveOffsets[index];
            int length = archiveOffsets[index + 1] - offset;
            if (offset < archivePos) {
               openArchive(archive);
            }

            int skip;
            if ((skip = offset - archivePos) > 0) {
               archiveStream.skip(skip);
            }

            lastReadData = readBytes(archiveStream, length);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(lastReadData));
            archivePos += skip + length;
            return stream;
         }

         String path;
         InputStream resource;
         if ((resource = (path = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7fff)).toString()).getClass().getResourceAsStream(path)) == null) {
            return null;
         }

         return new DataInputStream(resource);
      } catch (IOException e) {
         return null;
      }
   }

   private static void openArchive(int id) {
      try {
         if (archiveStream != null) {
            archiveStream.close();
         }

         int header = (archiveStream = openResourceStream(currentArchive = id & 0x7fff)).readUnsignedShort();
         boolean sequentialIds = (header & 0x8000) != 0;
         boolean wideOffsets = (header & 0x4000) != 0;
         int count;
         archiveIds = new int[count = archiveStream.readUnsignedShort()];
         archiveOffsets = new int[count + 1];
         archivePos = 4 + (count << 1) + 4;
         if (wideOffsets) {
            archivePos += count << 1;
         }

         int firstId = 0;
         if (sequentialIds) {
            firstId = archiveStream.readUnsignedShort();
            archivePos += 2;
         }

         for(int i = 0; i < count; ++i) {
            if (sequentialIds) {
               archiveIds[i] = firstId + i;
            } else {
               archiveIds[i] = archiveStream.readUnsignedShort();
               archivePos += 2;
            }

            archiveIds[i] |= currentArchive << 16 | 0x20000000;
            archiveOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
         }

         archiveOffsets[count] = archiveStream.readInt();
      } catch (IOException e) {
      }
   }

   public static String getText(int id) {
      if (testLocale && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) {
         return String.valueOf(id);
      }

      if (id != 0 && id != 32767) {
         try {
            Integer key = new Integer(id);
            Object cached;
            if ((cached = stringCache.get(key)) instanceof String) {
               return (String)cached;
            }

            String text = new String(readResource(id), "UTF-8");
            if (skipStringCache) {
               stringCache.remove(key);
            } else {
               stringCache.put(key, text);
            }

            return text;
         } catch (Exception e) {
            return null;
         }
      }

      return null;
   }

   public static int[] loadIntArray(int id) {
      if ((id & 0x1f000000) == 83886080) {
         try {
            DataInputStream in;
            int[] values = new int[(in = openResourceStream(id)).readUnsignedShort()];

            for(int i = 0; i < values.length; ++i) {
               values[i] = in.readInt();
            }

            return values;
         } catch (IOException e) {
         }
      }

      if ((id & 0x1f000000) == 134217728) {
         openArchive(id);
         return archiveIds;
      }

      return new int[]{id};
   }

   private static byte[][] readAllResources(int[] ids) {
      byte[][] data = new byte[ids.length][];
      loadIndex = 0;

      while(loadIndex < ids.length) {
         while(stopRequested) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
         }

         data[loadIndex] = readResource(ids[loadIndex]);
         ++loadIndex;
      }

      return data;
   }

   public static int[][] createStateData() {
      int[][] state;
      (state = new int[2][])[0] = new int[12];
      return state;
   }

   public static int[][] initStateMachine(int[][] state, int[] durations, int unusedA, int unusedB, boolean loop) {
      int[] values = state[0];
      state[1] = durations;
      values[7] = durations.length;
      values[11] = 0;

      for(int i = 0; i < values[7]; ++i) {
         values[11] += durations[i];
      }

      values[1] = loop ? 1 : 0;
      values[0] = 1;
      values[2] = 0;
      resetState(state, 1);
      values[4] = values[5];
      values[3] = 1;
      updateStateValues(state);
      return state;
   }

   public static boolean isStateDone(int[][] state) {
      int[] values;
      return (values = state[0])[1] == 0 && values[8] == (values[3] > 0 ? values[7] - 1 : 0) && values[4] == values[6];
   }

   public static void stepState(int[][] state, int step) {
      if (isStateDone(state)) {
         return;
      }

      int[] values;
      int direction = (values = state[0])[3];
      int delta;
      if ((delta = step * (direction * values[0])) == 0) {
         return;
      }

      values[4] += delta;

      while(direction > 0 && values[4] >= values[6] || direction < 0 && values[4] <= values[6]) {
         if (values[8] != (direction > 0 ? values[7] - 1 : 0)) {
            values[8] += direction;
            values[5] = values[6];
            values[6] += direction * state[1][values[8]];
            continue;
         }

         if (values[1] != 1) {
            values[4] = direction > 0 ? values[11] : 0;
            break;
         }

         values[4] -= direction * values[11];
         resetState(state, direction);
      }

      updateStateValues(state);
   }

   private static void resetState(int[][] state, int direction) {
      int[] values = state[0];
      if (direction == 1) {
         values[8] = 0;
         values[5] = 0;
         values[6] = state[1][0];
         return;
      }

      values[8] = values[7] - 1;
      values[5] = values[11];
      values[6] = values[11] - state[1][values[7] - 1];
   }

   private static void updateStateValues(int[][] state) {
      int[] values;
      (values = state[0])[9] = values[3] > 0 ? values[4] - values[5] : values[4] - values[6];
      values[10] = state[1][values[8]];
   }

   public static void loadLevelData() {
      if (levelLoaded != null) {
         return;
      }

      try {
         DataInputStream in = new DataInputStream(openResourceStream(50332091));
         paletteBlocks = new byte[1][];
         for(int i = 0; i < 1; ++i) {
            paletteBlocks[0] = new byte[in.readShort()];
            in.read(paletteBlocks[0]);
         }

         frameSizes = new short[43];
         for(int i = 0; i < 43; ++i) {
            frameSizes[i] = in.readShort();
         }

         spriteIndex = new short[538];
         spritePalette = new byte[538];
         spriteCache = new GameEngine[538];
         for(int i = 0; i < 538; ++i) {
            spriteIndex[i] = in.readShort();
            spritePalette[i] = in.readByte();
         }

         imageIndex = new short[724];
         imageFlags = new byte[724];
         for(int i = 0; i < 724; ++i) {
            imageIndex[i] = in.readShort();
            imageFlags[i] = in.readByte();
         }

         extraIds = new int[25];
         extraWidth = new short[25];
         extraHeight = new short[25];
         for(int i = 0; i < 25; ++i) {
            extraIds[i] = in.readInt();
            extraWidth[i] = in.readShort();
            extraHeight[i] = in.readShort();
         }

         levelLoaded = new boolean[45];
         levelBlockCount = new short[45];
         levelCounts = new byte[45][];
         levelFrames = new short[45][][];
         levelFrameRefs = new int[45][][];
         levelPartCount = new short[45];
         levelPartIndex = new short[45][];
         levelPartTiles = new short[45][][];
         levelPartDelays = new int[45][][];
         levelRegionCount = new byte[45];
         regionActive = new boolean[45][];
         regionMasks = new int[45][][];
         in.close();
      } catch (Exception e) {
      }
   }

   public static void loadSprite(int level, int region) {
      if (level != -1) {
         try {
            if (!levelLoaded[level]) {
               levelLoaded[level] = true;
               DataInputStream in;
               short blocks = (in = new DataInputStream(openResourceStream(level + 50332092))).readShort();
               levelBlockCount[level] = blocks;
               levelCounts[level] = new byte[blocks];
               levelFrames[level] = new short[blocks][];
               levelFrameRefs[level] = new int[blocks][];
               for(int block = 0; block < blocks; ++block) {
                  byte frames = in.readByte();
                  levelCounts[level][block] = frames;
                  levelFrames[level][block] = new short[frames];
                  levelFrameRefs[level][block] = new int[frames];
                  for(int frame = 0; frame < frames; ++frame) {
                     levelFrames[level][block][frame] = in.readShort();
                     levelFrameRefs[level][block][frame] = in.readShort() << 16 | 0xffff & in.readShort();
                  }
               }

               short parts = in.readShort();
               levelPartCount[level] = parts;
               levelPartIndex[level] = new short[parts];
               levelPartTiles[level] = new short[parts][];
               levelPartDelays[level] = new int[parts][];
               for(int part = 0; part < parts; ++part) {
                  byte tiles = in.readByte();
                  levelPartIndex[level][part] = (short)tiles;
                  levelPartTiles[level][part] = new short[tiles];
                  levelPartDelays[level][part] = new int[tiles];
                  for(int tile = 0; tile < tiles; ++tile) {
                     levelPartTiles[level][part][tile] = in.readShort();
                     levelPartDelays[level][part][tile] = 10 * in.readShort();
                  }
               }

               byte regions = in.readByte();
               levelRegionCount[level] = regions;
               regionActive[level] = new boolean[regions];
               regionMasks[level] = new int[regions][];
               for(int r = 0; r < regions; ++r) {
                  int[] mask = new int[23];
                  for(int k = 0; k < 23; ++k) {
                     mask[k] = in.readInt();
                  }

                  regionMasks[level][r] = mask;
               }

               in.close();
            }
         } catch (Exception e) {
         }
      }

      loadRegionTiles(level, 0);
   }

   // Releases a region's images unless another active region still uses them.
   public static void unloadSprite(int level, int region) {
      if (level == -1) {
         return;
      }

      if (levelLoaded[level]) {
         boolean released;
         if (regionActive[level][region]) {
            regionActive[level][region] = false;
            for(int tile = 0; tile < 724; ++tile) {
               GameEngine sprite;
               if ((sprite = spriteCache[imageIndex[tile]]) != null) {
                  boolean inUse = false;
                  for(int other = 0; other < 45 && !inUse; ++other) {
                     if (levelLoaded[other]) {
                        for(int r = 0; r < levelRegionCount[other]; ++r) {
                           if (regionActive[other][r] && isBitSet(regionMasks[other][r], tile)) {
                              inUse = true;
                              break;
                           }
                        }
                     }
                  }

                  if (!inUse) {
                     byte flag = imageFlags[tile];
                     sprite.dimensions &= ~(1 << flag + 24);
                     if (!sprite.hasFlagBits()) {
                        sprite.image = null;
                     }

                     if (!sprite.hasFlagBits()) {
                        spriteCache[imageIndex[tile]] = null;
                     }
                  }
               }
            }

            released = true;
         } else {
            released = false;
         }

         if (released) {
            boolean anyActive = false;
            for(int r = 0; r < levelRegionCount[level]; ++r) {
               if (regionActive[level][r]) {
                  anyActive = true;
                  break;
               }
            }

            if (!anyActive) {
               if (levelLoaded[level]) {
                  levelLoaded[level] = false;
                  levelCounts[level] = null;
                  levelFrames[level] = null;
                  levelFrameRefs[level] = null;
                  levelPartIndex[level] = null;
                  levelPartTiles[level] = null;
                  levelPartDelays[level] = null;
                  regionActive[level] = null;
                  regionMasks[level] = null;
               }
            }
         }
      }
   }

   private static void loadRegionTiles(int level, int region) {
      if (level == -1) {
         return;
      }

      if (!regionActive[level][0]) {
         regionActive[level][0] = true;
         for(int tile = 0; tile < 724; ++tile) {
            if (isBitSet(regionMasks[level][0], tile)) {
               if (spriteCache[imageIndex[tile]] == null) {
                  spriteCache[imageIndex[tile]] = new GameEngine();
               }

               GameEngine sprite = spriteCache[imageIndex[tile]];
               byte flag = imageFlags[tile];
               if ((sprite.dimensions & 1 << flag + 24) == 0) {
                  if (sprite.image == null) {
                     short frame = spriteIndex[imageIndex[tile]];
                     int block = 0;
                     for(int rest = frame; rest >= frameSizes[block]; rest -= frameSizes[block], ++block) {
                     }

                     byte[] data = readResource(570950121 + (block << 16) + frame);
                     if (spritePalette[imageIndex[tile]] != -1) {
                        swapPalette(data, paletteBlocks[spritePalette[imageIndex[tile]]]);
                     }

                     sprite.initImage(data, flag);
                     // swap again to restore the shared palette block
                     if (spritePalette[imageIndex[tile]] != -1) {
                        swapPalette(data, paletteBlocks[spritePalette[imageIndex[tile]]]);
                     }
                  } else {
                     sprite.initImage((byte[])null, flag);
                  }
               }
            }
         }
      }
   }

   static GameEngine getSprite(int tile) {
      return spriteCache[imageIndex[tile]];
   }

   static int getSpriteSize(int tile) {
      int width;
      int height;
      if (tile < 724) {
         GameEngine sprite = getSprite(tile);
         if ((imageFlags[tile] & 4) == 0) {
            width = sprite.getWidth();
            height = sprite.getHeight();
         } else {
            width = sprite.getHeight();
            height = sprite.getWidth();
         }
      } else {
         int extra = tile - 724;
         width = extraWidth[extra];
         height = extraHeight[extra];
      }

      return width << 16 | height;
   }

   private static void setScreen(int screen) {
      redrawBackground = true;
      softkeyImageMode = true;
      switch(gameState) {
      case 27:
         saveSettings();
         break;
      case 33:
         menuTitle = null;
         nextStateYes = 0;
         nextStateNo = 1;
         break;
      default:
         break;
      }

      int softkeys = 0;
      int selection = 0;
      switch(screen) {
      case 1: {
         int entry;
         if ((screen = (entry = stateStack[--stackDepth]) & 0xffff) == 101) {
            addHeldKeys(295168);
         }

         selection = entry >>> 16;
         break;
      }
      case 6:
         if (simpleMode) {
            soundOn = false;
            screen = 9;
            break;
         }

         nextStateYes = 7;
         nextStateNo = 8;
         menuTitle = getText(570360121);
         screen = 33;
         break;
      case 14:
         if (introIndex < introFrames.length) {
            currentFrame = introFrames[introIndex];
            if (++introIndex == 2) {
               playMusic(184549759, true);
            }
         }
         break;
      case 30:
         if (demoEnabled) {
            if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
               screen = 36;
               break;
            }

            screen = 34;
         }
         break;
      default:
         break;
      }

      if (screen >= 100) {
         if (screen == 100 && titleImage != null) {
            titleImage = null;
            titleBadge = null;
            titleBadge2 = null;
         }

         if (screen == 100) {
            closeMusic();
         }

         stackDepth = 0;
         gameState = screen;
         enterState(screen);
      } else {
         switch(screen) {
         case 4:
            TextRenderer.defaultFont = TextRenderer.menuFont = new TextRenderer(33554761, 50332008);
            altFont = false;
            setText(resourceValues, null, null);
            placeBox(screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 2), 0, 176);
            softkeys = 1;
            break;
         case 9: {
            uiActive = false;
            int height = introImage.getHeight();
            (introFrames = new GameEngine[3])[0] = new GameEngine(introImage, 0, 0, 43, height);
            introFrames[1] = new GameEngine(introImage, 0, 0, 57, height);
            introFrames[2] = introImage;
            stepIndex = 0;
            panelSpan = screenWidth + introImage.getWidth() >> 1;
            panelAmp = (screenHeight - height) / 2;
            panelBaseX = (screenWidth - introImage.getWidth()) / 2;
            panelBaseY = panelAmp;
            playMusic(184549762, false);
            break;
         }
         case 10:
            stepIndex = 0;
            panelX = panelBaseX;
            panelY = panelBaseY;
            startTimer(1, 250);
            timerPeriod[1] = 250;
            break;
         case 11:
            currentFrame = introImage;
            startTimer(1, 800);
            break;
         case 12:
            showInfo(getText(570360094), null);
            placeBox(screenWidth / 2, panelBaseY + introImage.getHeight() + TextRenderer.current.height + 10, introImage.getWidth(), 10, 16);
            gameThreads[0] = new Thread(midlet);
            gameThreads[0].start();
            break;
         case 13:
            stepIndex = 0;
            uiActive = false;
            startTimer(1, 1000);
            break;
         case 14:
            if (currentFrame != null) {
               GameEngine frame = currentFrame;
               int index = introIndex;
               int count = introFrames.length;
               setScreenMode(4);
               lastGameImage = frame;
               focusIndex = index;
               focusCount = count;
               timerDuration = 3000;
               layoutText();
               placeBox(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            }
            break;
         case 22: {
            boolean firstShow = titleImage == null;
            if (titleImage == null) {
               titleImage = new GameEngine(loadResource(33554793));
               titleBadge = new GameEngine(loadResource(33554855));
               titleBadge2 = new GameEngine(loadResource(33554769));
            }

            TextRenderer.current = TextRenderer.menuFont;
            setLayoutWidth(0);
            altFont = true;
            menuItems = new Vector(20);
            setText(buildStartMenu(), null, null);
            int width = GameData.getMenuWidth(layoutWidth);
            int rowHeight = GameData.lineHeight(18) + 2;
            placeBox(screenWidth / 2, 200, width, 4 * rowHeight, 20);
            softkeys = 1;
            stackDepth = 0;
            if (firstShow && !isMusicReady()) {
               playMusic(184549759, true);
            }
            break;
         }
         case 24: {
            String[] names = settingStrings;
            int[] values = settingValues;
            setScreenMode(5);
            menuEntries = names;
            menuValues = values;
            setText((String)null, (String)null);
            layoutText();
            placeBox(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
            if (gameState == 31) {
               stackDepth = 0;
               softkeys = 1;
            }
            break;
         }
         case 27:
            altFont = true;
            centerText = true;
            setText(buildSettingsMenu(), null, null);
            placeBox(screenWidth >> 1, 200, GameData.getMenuWidth(layoutWidth), 0, 148);
            softkeys = 4;
            break;
         case 28: {
            TextRenderer.current = TextRenderer.defaultFont;
            altFont = false;
            centerText = true;
            showMessage(getText(570360246));
            int rowHeight = TextRenderer.current.height + 2;
            placeBox(screenWidth / 2, 200, GameData.getMenuWidth(layoutWidth), 5 * rowHeight, 20);
            break;
         }
         case 29: {
            TextRenderer.current = TextRenderer.defaultFont;
            altFont = false;
            centerText = true;
            showMessage(replaceAll(getText(570360159), "^", midletVersion));
            int rowHeight = TextRenderer.current.height + 2;
            placeBox(screenWidth / 2, 200, GameData.getMenuWidth(layoutWidth), 5 * rowHeight, 20);
            break;
         }
         case 30:
            if (demoEnabled && demoPlayLimit > 0) {
               --demoPlaysLeft;
               writeRecord(2, 1, new byte[]{(byte)demoPlaysLeft});
            }

            stackDepth = 0;
            queuedKeys = 0;
            break;
         case 32:
            TextRenderer.current = TextRenderer.defaultFont;
            redrawBackground = false;
            altFont = true;
            centerText = false;
            setText(buildMainMenu(), null, null);
            setLayoutWidth(1);
            placeBox(screenWidth >> 1, 118, GameData.getMenuWidth(layoutWidth), 0, 148);
            softkeys = 1;
            break;
         case 33: {
            if (gameState == 32) {
               redrawBackground = false;
            }

            // the part of the title before '|' is shown
            String title = menuTitle;
            int split;
            if (menuTitle != null && (split = menuTitle.indexOf(124)) != -1) {
               title = menuTitle.substring(0, split);
               menuTitle.substring(split + 1);
            }

            altFont = false;
            centerText = false;
            setText(menuOptions, title, "");
            placeBox(screenWidth / 2, screenHeight / 2, screenWidth / 3, 0, 176);
            softkeys = 1;
            break;
         }
         case 34: {
            String[] args = new String[]{String.valueOf(demoPlaysLeft), String.valueOf(demoTimeLimit / 1000)};
            showMessage(formatTemplate(replaceAll(demoInfo, "|", "\n"), args));
            placeBox(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            softkeys = 1;
            break;
         }
         case 35:
            closeMusic();
            GameCanvas.openUrl(midlet, demoUrl);
            midlet.notifyDestroyed();
            break;
         case 36:
            showMessage(getText(570360219));
            placeBox(screenWidth >> 1, screenHeight >> 1, screenWidth - (borderWidths[0] << 1), 0, 176);
            stackDepth = 0;
            softkeys = 80;
            softkeyImageMode = false;
            break;
         case 37: {
            String text = replaceAll(getText(570360206), "|", "\n");
            showMessage(replaceAll(text, "%0s", null));
            placeBox(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            break;
         }
         case 38:
         case 39:
            uiActive = false;
            stackDepth = 0;
            break;
         case 40: {
            menuItems.removeAllElements();

            for(int level = 0; level < unlockedLevels + 1; ++level) {
               menuItems.addElement(new StringBuffer().append(getText(570360161)).append(" ").append(level + 1).toString());
            }

            setText(vectorToArray(menuItems), null, null);
            int width = GameData.getMenuWidth(layoutWidth);
            int rowHeight = GameData.lineHeight(18) + 2;
            placeBox(screenWidth / 2, 200, width, 4 * rowHeight, 20);
            softkeys = 4;
            break;
         }
         case 41: {
            altFont = false;
            centerText = false;
            menuTitle = getText(570360093);
            if (demoEnabled) {
               nextStateYes = 36;
            } else {
               nextStateYes = 100;
            }

            String title = menuTitle;
            int split;
            if (menuTitle != null && (split = menuTitle.indexOf(124)) != -1) {
               title = menuTitle.substring(0, split);
               menuTitle.substring(split + 1);
            }

            menuItems.removeAllElements();
            menuItems.addElement(getText(570360202));
            menuItems.addElement(getText(570360190));
            setText(vectorToArray(menuItems), title, "");
            placeBox(screenWidth / 2, screenHeight / 2, screenWidth / 2, 0, 176);
            softkeys = 1;
            break;
         }
         case 42:
            saveGameData();
            redrawBackground = true;
            softkeyImageMode = true;
            if (currentLevel < GameData.levels.length) {
               softkeys = 24;
               break;
            }

            softkeys = 16;
            break;
         case 43: {
            if (gameState == 32) {
               redrawBackground = false;
            }

            String title = menuTitle;
            int split;
            if (menuTitle != null && (split = menuTitle.indexOf(124)) != -1) {
               title = menuTitle.substring(0, split);
               menuTitle.substring(split + 1);
            }

            altFont = false;
            centerText = false;
            setText(menuOptions, title, "");
            placeBox(screenWidth / 2, screenHeight / 2, screenWidth / 3, 0, 176);
            softkeys = 1;
            break;
         }
         case 44:
            altFont = false;
            showMessage(getText(570360246));
            placeBox(0, 200, 0, screenHeight / 2, 288);
            break;
         case 45:
            altFont = false;
            showMessage(getText(570360246));
            break;
         case 46:
            altFont = false;
            softkeys = 34;
            if ((demoFlags & 1) != 0) {
               upsellText = replaceAll(getText(570360176), "%U", String.valueOf(demoTimeLimit / 1000));
            } else if ((demoFlags & 2) != 0) {
               upsellText = replaceAll(getText(570360224), "%U", String.valueOf(demoPlaysLeft));
            }

            showMessage(upsellText);
            placeBox(screenWidth >> 1, borderWidths[0], screenWidth - (borderWidths[0] << 1), screenHeight - TextRenderer.current.height - (borderWidths[0] << 1), 17);
            break;
         case 47: {
            (introFrames = new GameEngine[1])[0] = new GameEngine(loadResource(33554702));
            creditIndex = 0;
            redrawBackground = true;
            int[] texts = loadIntArray(624099584);
            showMessage(getText(texts[creditIndex]));
            currentFrame = introFrames[0];
            placeBox(screenWidth / 2, (screenHeight >> 1) + (currentFrame.getHeight() >> 1) + (TextRenderer.current.height << 1), screenWidth - (screenWidth >> 3), screenHeight >> 1, 20);
            softkeys = 1;
            break;
         }
         case 48:
            TextRenderer.current = TextRenderer.defaultFont;
            showMessage(getText(570360238));
            placeBox(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            softkeys = 1;
            stackDepth = 0;
            break;
         case 49:
            closeMusic();
            showMessage(getText(570360237));
            placeBox(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            softkeys = 1;
            stackDepth = 0;
            break;
         case 50: {
            TextRenderer.current = TextRenderer.defaultFont;
            altFont = false;
            centerText = true;
            showMessage(getText(570360246));
            int rowHeight = TextRenderer.current.height + 2;
            placeBox(screenWidth >> 1, screenHeight >> 1, screenWidth, rowHeight * 5, 176);
            break;
         }
         default:
            break;
         }

         moveSelection(selection);
         if (stackDepth > 0) {
            softkeys |= 2;
         }

         setSoftkeyLabels(softkeys);
         overlayEnabled = true;
      }

      gameState = screen;
   }

   // Remembers the current screen and menu selection for the back key.
   private static void pushState() {
      stateStack[stackDepth++] = gameState | selectedIndex << 16;
   }

   private static void toggleOption(int which) {
      boolean vibrate;
      if (which == 0) {
         soundOn = !soundOn;
         vibrate = false;
      } else {
         soundOn = false;
         if (!vibrateOn) {
            vibrate = true;
         } else {
            vibrate = false;
         }
      }

      vibrateOn = vibrate;
      if (soundOn) {
         if (gameState == 22) {
            playMusic(184549759, true);
         } else if (gameState == 27) {
            playMusic(184549759, true);
         } else {
            playMusic(184549762, false);
         }
      } else {
         closeMusic();
      }

      if (vibrateOn) {
         closeMusic();
         if (vibrateOn) {
            display.vibrate(800);
         }
      }
   }

   private static String[] buildSettingsMenu() {
      menuItems.removeAllElements();
      menuItems.addElement(new StringBuffer().append(getText(570360092)).append(" ").append(soundOn ? getText(570360185) : getText(570360084)).toString());
      if (!vibrateBlocked) {
         menuItems.addElement(new StringBuffer().append(getText(570360162)).append(" ").append(vibrateOn ? getText(570360185) : getText(570360084)).toString());
      }

      return vectorToArray(menuItems);
   }

   private static String[] buildMainMenu() {
      menuItems.removeAllElements();
      if (simpleMode) {
         menuItems = new Vector(4);
      } else {
         menuItems = new Vector(5);
      }

      menuItems.addElement(getText(570360140));
      menuItems.addElement(getText(570360114));
      menuItems.addElement(getText(570360163));
      if (!simpleMode) {
         menuItems.addElement(new StringBuffer().append(getText(570360092)).append(" ").append(soundOn ? getText(570360185) : getText(570360084)).toString());
      }

      menuItems.addElement(getText(570360085));
      return vectorToArray(menuItems);
   }

   private static String[] buildStartMenu() {
      menuItems.removeAllElements();
      if (demoStoreEnabled) {
         if (demoUrl != null && !demoUrl.equals("")) {
            menuItems.addElement(getText(570360181));
         }

         menuItems.addElement(getText(570360242));
      } else {
         if (unlockedLevels != 0) {
            menuItems.addElement(getText(570360132));
         }

         menuItems.addElement(getText(570360170));
      }

      if (upsellEnabled && upsellUrl != null && !upsellUrl.equals("")) {
         menuItems.addElement(getText(570360244));
      }

      if (!simpleMode) {
         menuItems.addElement(getText(570360179));
      }

      menuItems.addElement(getText(570360163));
      menuItems.addElement(getText(570360081));
      menuItems.addElement(getText(570360201));
      return vectorToArray(menuItems);
   }

   public static void loadGameAssets() {
      int[] resources = loadIntArray(624099593);
      int[] frames = loadIntArray(624099597);
      stepTotal = 46;
      readAllResources(resources);
      skipStringCache = true;
      introFrames = new GameEngine[frames.length];

      for(int i = 0; i < frames.length; ++i) {
         introFrames[i] = new GameEngine(loadResource(frames[i]));
      }

      titleBadge = new GameEngine(loadResource(33554855));
      titleBadge2 = new GameEngine(loadResource(33554769));
      skipStringCache = false;
      defaultName = getText(570360142);
   }

   public static void rateResult(long time, int score, int level) {
      rating = 0;
      int total = GameData.totalItems;
      if (time <= timeLimits[currentLevel] && score == total && level == 4) {
         rating = 1;
         return;
      }

      if (time < timeLimitsAlt[currentLevel] && score > scoreThresholds[currentLevel] && level != 1) {
         rating = 2;
         return;
      }

      rating = 3;
   }

   public static int mixBits(int value, int shift) {
      return shift ^ (value & 4 | value << (shift >> 2) & 2 | value >> (shift >> 2) & 1);
   }

   private static void setScreenMode(int mode) {
      uiMode = mode;
      uiActive = false;
      boxX = 0;
      boxY = 0;
      boxW = screenWidth;
      boxH = screenHeight;
      boxFlags = 0;
      lastGameImage = null;
      menuEntries = null;
      wrappedLines = null;
      setText((String)null, (String)null);
   }

   private static void setText(String[] entries, String title, String subtitle) {
      setScreenMode(1);
      menuEntries = entries;
      selectedIndex = 0;
      setText(title, subtitle);
      layoutText();
   }

   public static void setText(String title, String subtitle) {
      lineOne = null;
      lineTwo = null;
      if (title != null) {
         lineOne = title.toCharArray();
      }

      if (subtitle != null) {
         lineTwo = subtitle.toCharArray();
      }
   }

   public static void showMessage(String message) {
      setScreenMode(2);
      menuEntries = new String[]{message};
      setText((String)null, (String)null);
      layoutText();
   }

   private static void showInfo(String title, String subtitle) {
      setScreenMode(3);
      timerDuration = 0;
      setText(title, subtitle);
      layoutText();
   }

   private static void layoutText() {
      String text = null;
      switch(uiMode) {
      case 1: {
         StringBuffer buffer = new StringBuffer(500);

         for(int i = 0; i < menuEntries.length; ++i) {
            buffer.append('\u000b').append(menuEntries[i]).append('\n');
         }

         text = buffer.toString();
         break;
      }
      case 2:
         text = menuEntries[0];
         break;
      case 3:
         setBox(boxW, boxH);
         break;
      case 4:
         setBox(lastGameImage.getWidth(), lastGameImage.getHeight());
         break;
      case 5:
         text = buildMenuText();
         break;
      default:
         break;
      }

      if (text != null) {
         wrapText(text);
      }

      uiActive = true;
   }

   // Builds the score table; '\u0002' pads with narrow characters to right-align the numbers.
   private static String buildMenuText() {
      int spaceWidth = TextRenderer.charWidth(' ');
      StringBuffer buffer = new StringBuffer(500);
      String[] numbers = new String[menuValues.length];
      int numberWidth = 0;

      for(int i = 0; i < menuValues.length; ++i) {
         numbers[i] = String.valueOf(i + 1);
         numberWidth = Math.max(numberWidth, TextRenderer.stringWidth(numbers[i]));
      }

      int prefixWidth = numberWidth + TextRenderer.stringWidth(". ");

      for(int i = 0; i < menuValues.length; ++i) {
         String value = String.valueOf(menuValues[i]);
         int gap = boxW - 4 - 4 - 1 - prefixWidth - TextRenderer.stringWidth(menuEntries[i]) - TextRenderer.stringWidth(value);
         int pad = numberWidth - TextRenderer.stringWidth(numbers[i]);

         while(--pad >= 0) {
            buffer.append('\u0002');
         }

         buffer.append(numbers[i]).append(". ").append(menuEntries[i]);
         int spaces = gap / spaceWidth;
         int rest = gap - spaces * spaceWidth;

         while(--spaces >= 0) {
            buffer.append(' ');
         }

         while(--rest >= 0) {
            buffer.append('\u0002');
         }

         buffer.append(value).append('\n');
      }

      return buffer.toString();
   }

   private static void wrapText(String text) {
      if (text != null) {
         int maxWidth = boxW - 4 - 4;
         int charOffset = 0;
         int lineStart = 0;
         int lastSpace = 0;
         int lineWidth = 0;
         int textLen = text.length();
         StringBuffer offsets = new StringBuffer(200);
         StringBuffer lengths = new StringBuffer(200);
         StringBuffer widths = new StringBuffer(200);
         char[] chars = text.toCharArray();
         while (charOffset < textLen) {
            char current = chars[charOffset];
            switch (current) {
               case '\n':
                  offsets.append((char)lineStart);
                  lengths.append((char)(charOffset - lineStart));
                  widths.append((char)lineWidth);
                  lineWidth = 0;
                  lastSpace = ++charOffset;
                  lineStart = charOffset;
                  break;
               case '\u000b':
               case '\f':
                  if (lineWidth == 0) {
                     ++charOffset;
                     break;
                  }
               case ' ':
                  lastSpace = charOffset;
               default:
                  int prevWidth = lineWidth;
                  lineWidth += TextRenderer.charWidth(current);
                  if (lineWidth >= maxWidth) {
                     offsets.append((char)lineStart);
                     widths.append((char)prevWidth);
                     if (lineStart == lastSpace) {
                        lengths.append((char)(charOffset - lineStart));
                        lastSpace = charOffset;
                        lineWidth = TextRenderer.charWidth(current);
                     } else {
                        lengths.append((char)(lastSpace - lineStart));
                        if (chars[lastSpace] == ' ') {
                           ++lastSpace;
                        }
                        lineWidth = TextRenderer.charsWidth(chars, lastSpace, charOffset + 1 - lastSpace);
                     }
                     lineStart = lastSpace;
                  }
                  ++charOffset;
            }
         }
         if (textLen - lineStart > 0) {
            offsets.append((char)lineStart);
            lengths.append((char)(textLen - lineStart));
            widths.append((char)TextRenderer.charsWidth(chars, lineStart, textLen - lineStart));
         }
         wrappedLines = new char[4][];
         wrappedLines[0] = chars;
         wrappedLines[1] = offsets.toString().toCharArray();
         wrappedLines[2] = lengths.toString().toCharArray();
         wrappedLines[3] = widths.toString().toCharArray();
         int totalLines = wrappedLines[1].length;
         if (altFont) {
            visibleLines = Math.min(totalLines, (boxH - 4) / GameData.lineHeight(18));
         } else {
            visibleLines = Math.min(totalLines, (boxH - 4) / TextRenderer.current.height);
         }
         maxScroll = totalLines - visibleLines + 1;
         scrollOffset = 0;
         int actualW = (boxFlags & 64) != 0 ? 0 : boxW;
         if ((boxFlags & 64) != 0) {
            for (int i = 0; i < wrappedLines[3].length; i++) {
               actualW = Math.max((int)wrappedLines[3][i], actualW);
            }
         }
         int actualH = visibleLines * TextRenderer.current.height;
         if (altFont) {
            actualH = visibleLines * GameData.lineHeight(18);
         }
         setBox(actualW + 4 + 4, actualH + 4);
      }
   }

   public static void drawBox(int x, int y, int w, int h, int flags) {
      placeBox(x, y, w, h, flags);
      placeBox(x, y - boxH, w, h, flags);
      pageCounter = 0;
   }

   private static String getSelectedItem() {
      String item = null;
      if (uiMode == 1) {
         item = menuEntries[selectedIndex];
      }

      return item;
   }

   private static void moveSelection(int index) {
      if (uiMode == 1) {
         if ((selectedIndex = (index + menuEntries.length) % menuEntries.length) < scrollOffset) {
            scrollOffset = selectedIndex;
            return;
         }

         if (selectedIndex >= scrollOffset + visibleLines) {
            scrollOffset = selectedIndex - visibleLines + 1;
         }
      }
   }

   public static void setCursor(int pos, int side) {
      cursorPos = pos;
      cursorSide = side;
   }

   // Draws the visible wrapped lines; returns true while text is still below the clip top.
   private static boolean drawTextLines(Graphics g, int x, int y, int w, int h) {
      if (wrappedLines == null) {
         return false;
      }

      if (altFont) {
         y += GameData.lineHeight(18) - TextRenderer.current.height >> 1;
      }

      if (maxScroll > 1) {
         int trackHeight = boxH - 4;
         int thumbHeight = Math.max(10, trackHeight / maxScroll);
         int barX = x + w - 2 - 4 + 1;
         int barY = y + 2 + (trackHeight - thumbHeight) * 100 * scrollOffset / (maxScroll - 1) / 100;
         if (gameState == 28 || gameState == 29 || gameState == 50 || gameState == 48 || gameState == 49) {
            g.fillRect(barX, barY, 3, thumbHeight);
         }
      } else {
         x += 2;
      }

      int lineY = y + 2;
      if (altFont) {
         lineY += Math.abs(GameData.lineHeight(18) - TextRenderer.current.height >> 1);
         if ((currentFont = TextRenderer.current) == TextRenderer.menuFont) {
            ++lineY;
         }
      }

      for(int line = scrollOffset; line < scrollOffset + visibleLines; ++line) {
         int anchor = 20;
         int skip = 0;
         int lineX = x + 2;
         char[] chars = wrappedLines[0];
         char[] starts = wrappedLines[1];
         char[] lengths = wrappedLines[2];
         // a leading '\u000b' centres the line, '\f' right-aligns it
         switch(chars[starts[line]]) {
         case '\u000b':
            anchor = 17;
            lineX = x + w / 2 - 2 * (w % 2);
            skip = 1;
            break;
         case '\f':
            anchor = 24;
            lineX += boxW - 4 - 4;
            skip = 1;
            break;
         default:
            break;
         }

         if (gameState == 22 && upsellEnabled) {
            // the upsell entry blinks
            if (!String.valueOf(chars, starts[line] + skip, lengths[line] - skip).equals(getText(570360244))) {
               TextRenderer.drawClippedChars(g, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, w, h, anchor);
            } else if (++blinkCounter < 6) {
               TextRenderer.drawClippedChars(g, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, w, h, anchor);
            } else if (blinkCounter > 8) {
               blinkCounter = 0;
            }
         } else if (lineY > g.getClipY()) {
            TextRenderer.drawClippedChars(g, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, w, h, anchor);
         }

         if (altFont) {
            lineY += GameData.lineHeight(18);
         } else {
            lineY += TextRenderer.current.height;
         }
      }

      return lineY > g.getClipY();
   }

   private static void drawBorder(Graphics g, int x, int y, int w, int h) {
      for(int i = 0; i < colors.length; ++i) {
         int width = borderWidths[i];
         g.setColor(colors[i]);
         if (i == 0) {
            g.fillRect(x - width, y - width, w + (width << 1), h + (width << 1));
         } else if (i == colors.length - 1) {
            g.drawRect(x - width, y - width, w + (width << 1) - 1, h + (width << 1) - 1);
         } else {
            for(int k = 0; k < 2; ++k) {
               g.drawRect(x - width + k, y - width + k, w + (width << 1) - 1 - (k << 1), h + (width << 1) - 1 - (k << 1));
            }
         }
      }
   }

   private static void placeBox(int x, int y, int w, int h, int flags) {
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
      layoutText();
   }

   private static void setBox(int w, int h) {
      alignAxisFixed(boxX, boxW, w, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 64) != 0);
      boxX = alignResult[0];
      boxW = alignResult[1];
      alignAxisFixed(boxY, boxH, h, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 128) != 0);
      boxY = alignResult[0];
      boxH = alignResult[1];
      boxFlags = 0;
   }

   private static void alignAxis(int pos, int size, int limit, boolean center, boolean end, boolean fill, boolean fit) {
      if (fill || fit) {
         if (center) {
            size = limit;
         } else if (end) {
            size = pos;
         } else {
            size = limit - pos;
         }
      }

      if (center) {
         pos -= size / 2;
      } else if (end) {
         pos -= size;
      }

      alignResult[0] = pos;
      alignResult[1] = size;
   }

   private static void alignAxisFixed(int pos, int size, int newSize, boolean center, boolean end, boolean fit) {
      if (fit) {
         if (center) {
            pos += (size - newSize) / 2;
         } else if (end) {
            pos = size - newSize;
         }

         size = newSize;
      }

      alignResult[0] = pos;
      alignResult[1] = size;
   }

   public static void clearFlag() {
      altFont = false;
   }

   private static void setLayoutWidth(int mode) {
      if (mode == 0) {
         layoutWidth = 200;
         return;
      }

      layoutWidth = 122;
   }
}
