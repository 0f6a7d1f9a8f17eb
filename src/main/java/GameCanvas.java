import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {

    private static final String[] backgroundPaths = {"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};
    public boolean started;
    public static GameCanvas instance = null;
    public Controller controller;
    private static long storedTime = 0L;
    private static Image currentImage;
    public Random random;
    public volatile Thread thread = null;
    public boolean dirty;
    public static long animTickA = 0L;
    public static long animTickB = 0L;
    public static long elapsedTime = 0L;
    public static long startTime;
    static int command = -1;
    static int hoverItem = -1;
    public static long frameCounter;
    private boolean focused = true;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public byte keyAction = 0;
    public static short offsetX = 0;
    public static short offsetY = 0;
    private boolean needsRepaint = false;
    private boolean active = true;
    public static int textHeight = 0;
    static int borderSize = 0;
    public static int cellSpan = 0;
    private int messageId;
    private boolean flipped;
    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    static SpriteSheet bonusSprites = null;
    static SpriteSheet extraSprites = null;
    static SpriteSheet cache = null;
    public static String fontName = GameData.fontNames[0];
    public static String levelImageName = GameData.levelImageNames[0];
    GameDataManager gfx;
    Stage stage;
    private boolean repaintRequested;
    long lastFpsTime = 0L;
    short cursorX;
    short cursorY;
    boolean drawEffects = true;
    boolean dragging = false;
    private String messageText;
    private String titleText;
    private String[] textLines;
    private char[] inputChars;
    private int inputLength;
    private int[][] textRects;
    private String inputText;
    private int[] charWidths;
    private int cursorIndex;
    private int cursorBlink;
    private int[] charCodes;
    private char currentChar;
    private boolean inputActive;
    private int[] keyTimes;
    private boolean keyRepeat;
    private boolean shiftOn;
    private boolean upperCase;
    public boolean[] levelUnlocked;
    public int[][] levelScores;
    private int[] menuItems;
    private int[][][] menuLayout;
    private int[] menuOffsets;
    private int menuCount;
    private int[] menuX;
    private int[] menuY;
    private int menuIndex;
    private int menuState;
    private String[] menuLabels;
    private int menuScroll;
    private int menuSelection;
    private int[] scoreDigits = {0, 0, 0, 0, 0, 0};
    private boolean firstFrame = true;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollStep = 0;
    private boolean scrolling = false;
    private String[] infoLines = {"", ""};
    private int lifeCount = 1;
    private int levelIndex;
    private int[] starCounts = {0, 0, 0};
    private int[] bonusDigits = {0, 0, 0, 0, 0, 0};
    private short titleY;
    private boolean showTitle = true;
    private String[] helpLines;
    private String[] aboutLines;
    private int pageIndex = 0;
    private int[] pageStarts;
    private boolean pageChanged;
    private short arrowX;
    private short arrowY;
    private int arrowTimer;
    private short arrowStep;
    private int[] popupPos = {0, 0};
    private boolean popupVisible = false;
    private short popupX;
    private short popupY;
    private short popupW;
    private short popupH;
    private boolean popupOpen;
    private short barX;
    private short barY;
    private int barValue;
    private short[] barWidths;
    private boolean barActive = false;
    private int[] levelStars;
    private int[] levelTimes;
    private int speedLevel = 1;
    private String[] speedLabels = {"2", "3", "4"};
    private boolean speedChanged = false;
    long levelStartTime;
    long levelTime;
    int cameraX;
    int cameraY;
    int cameraRight;
    int cameraBottom;
    static int areaWidth;
    static int areaHeight;
    int[] paddleRect;
    private final short[] sineTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316,
            334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644,
            658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887,
            896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012,
            1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    private short[] sinTable;
    int fixedShift = 10;
    private int[][] brickGrid;
    private int[][] brickHits;
    private int dropSpeed;
    private int buttonWidth;
    private int itemSpacing;
    private int brickTotal;
    public int[] ballBox = {0, 0, 0, 0, 0, 0};
    private boolean firstLevelFlag;
    private int[] ballSpeed2;
    private int enemyCount;
    private int enemyIndex;
    private int enemyTimer;
    public int ballX;
    public int ballY;
    public int ballSpeed = 0;
    public int ballDir;
    private int[] brickRows;
    private int[] brickCols;
    boolean[] ballFlipX;
    boolean[] ballFlipY;
    long frameDelta;
    long gapTime;
    long gapEnd;
    private long deltaTime;
    private int direction = 0;
    private int[][] objects;
    private int ballCount;
    private int activeBalls;
    int[][] ballData;
    private boolean[] active2;
    private boolean[] ballReady;
    private boolean[] active3;
    private int phase;
    private int cellShift;
    private int cellShiftBase = 5;
    private int bonusCount = 0;
    private int bonusTimer = 0;
    private int[] bonusPos;
    private int[][][] bonusFrames;
    private int[][][] enemyFrames;
    private int[][] enemyData;
    private int enemyFrame;
    private int enemyStep;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    private int[][] shotData;
    private int[] shotX;
    private int[] shotY;
    private int shotCount;
    public int[][] blockInfo;
    private int[] blockTypes;
    private int fireDelay = 2000;
    private int fireTimer = fireDelay;
    private int powerDelay = 10000;
    private int powerTimer = powerDelay;
    private int blinkDelay = 333;
    private int blinkCountdown = blinkDelay;
    private boolean blinkOn;
    private int selectedIndex;
    private int[][] particles;
    private int particleCount;
    private int[] particleLife;
    private int comboCount;
    int scoreGain;
    private int comboTimer;
    private boolean levelCleared;
    private boolean levelFailed;
    private boolean gameOver;
    public boolean paused;
    private int bossHealth;
    boolean bossActive;
    public int[] pointValues;
    private int bossX;
    private int bossY;
    boolean bossAwake;
    private int[][] bossShots;
    boolean[] shotActive;
    public int bossToggle;
    public int lastPosX;
    public int bestTime;
    public int bestStreak;
    private boolean laserOn;
    private boolean magnetOn;
    private boolean blocked;
    private boolean stickyOn;
    private int[][] effects;
    private int effectCount;
    private boolean effectsOn;
    private boolean endMode;
    private boolean finishedLevel;
    private boolean levelSaved = false;
    private int[][] lasers;
    private int laserCount;
    private int laserTimer;
    private boolean attached;
    private int itemTimer = 0;
    private int[][] itemPos;
    private int itemX;
    private int itemY;
    private int[][] deathLog;
    private int deathCount;
    private int deathIndex;
    int[][] tileMap;
    private int[][] buttonRects;
    private int buttonCount;
    public String[] labels;
    public int[] highScores;
    private int[] highScoreX;
    private int countdownMs;
    private int countdownStage;
    public int[] labelColors;
    public boolean showHud = true;
    public boolean musicOn = true;
    public boolean optionFlag = false;
    public boolean[] collectibleTaken;
    private static String timeText;
    private static long elapsedMillis;
    private static long debugStartTime;
    private static boolean debugEnabled;
    private static long blinkTimer;
    private static long lastSeconds;
    private static long gameTicks;
    private static long elapsedTicks;
    private static boolean inGame = false;
    private static boolean keyboardLocked;
    private static int[][] debugGrid;
    private static int[] debugValues;
    boolean animated;
    boolean hitFound = false;
    short[] codes;
    int bufferOffset = 0;
    boolean bufferFull = false;
    public int centerX;
    public int centerY;
    int scrollDelta = 0;
    int scrollLimit = 75;
    private int dragX;
    private int dragY;
    private int bannerHeight;
    private int timerMs = 187;
    private int bobCounter;
    private boolean bobDirection;
    private boolean bonusActive;
    private boolean animFinished;
    private int animId;
    private int[] animPos;
    private int[] animFrames;
    public static Vector messages;
    private int msgX;
    private int msgY;
    private int msgWidth;
    private int msgHeight;
    private int msgTimer;
    private int msgIndex;
    private boolean msgVisible;
    private int msgLines;
    private boolean msgWaiting;
    private boolean msgDone;
    private int[] msgOffsets;
    public int lives;
    public int levelNumber = 0;
    public int totalScore;
    public short imageIndex;
    public static Vector sprites;
    public static Vector effectsList;
    private boolean backgroundReady;
    private int borderOffset;
    private int[][] borderRects;
    static Image backBuffer;
    static Graphics backGraphics;
    private boolean backDirty;
    private boolean backValid;
    static Image hudBuffer;
    static Graphics hudGraphics;
    private boolean hudDirty;
    static Image[] tileImages;
    public int pointOffset = 0;
    public int maxRow = 0;
    public int lastRow = maxRow;
    public int pointCount = 1;
    public int currentPoint;
    public int pointX;
    public int pointY;
    public int[][] pointPaths;
    public int[][] pointLinks;
    public int[][] pointStates;
    public int[][] pointCoords;

    public GameCanvas() {
        setFullScreenMode(true);
        gfx = new GameDataManager();
        stage = new Stage();
    }

    public final void playerUpdate(Player player, String event, Object data) {}

    private void startGame() {
        // While inGame is true, render() only paints the loading dialog. It is cleared again once
        // data, menu and sound setup have finished.
        inGame = true;
        needsRepaint = false;
        repaint();
        instance = this;
        random = new Random();
        Stage.canvas = this;
        initData();
        gfx.loadData(false);
        random = new Random();
        currentImage = null;
        menuState = 11;
        initMenu();
        initState();
        gfx.prepare();
        endMode = false;
        finishedLevel = false;
        // Text metrics are derived from the first line height. For example, lineHeights[0] = 20
        // gives textHeight 9, borderSize 5 and cellSpan 14.
        textHeight = (GameDataManager.lineHeights[0] >> 1) - 1;
        borderSize = (textHeight >> 1) + 1;
        cellSpan = textHeight + borderSize;
        // Addition binds tighter than the shift, so this is 25 + ((w + h) >> 2). At 176x208 that
        // is 25 + 96 = 121 rectangles.
        int rectCount = 25 + (screenWidth + screenHeight >> 2);
        buttonRects = new int[rectCount][3];
        for (int i = 0; i < rectCount; i++) {
            buttonRects[i] = new int[3];
        }
        // reversed copy of the sine table
        sinTable = new short[sineTable.length];
        for (int i = 0; i < sineTable.length - 1; i++) {
            sinTable[i] = sineTable[sineTable.length - i - 1];
        }
        inGame = false;
        // Command 200 is handled only after all loading is done and inGame is false.
        handleCommand(200);
    }

    /**
     * Game loop. Each pass runs one logic step, asks for a repaint, then blocks until paint() has
     * drawn it. This ties the logic rate to the real frame rate. Once shutdown() clears dirty, the
     * loop ends and the MIDlet is destroyed.
     */
    public final void run() {
        while (dirty) {
            update();
            updateClock();
            handleInput();
            repaintRequested = true;
            repaint();
            synchronized (this) {
                try {
                    // The loop guards against spurious wakeups. Only paint() clears the flag, and
                    // it does so under the same lock.
                    while (repaintRequested) {
                        this.wait();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (!dirty) {
            try {
                DragonBricksMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    private void update() {
        switch (command) {
            case 1:
                setIdleState(true);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 14:
            case 15:
            case 16:
            case 200:
            case 1001:
            case 1032:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1037:
            case 2024:
            case 2088:
            case 2089:
            case 20240:
                returnToCover();
                break;
            case 8:
                updateCountdown();
                break;
            case 11:
            case 19:
                advanceSplash();
                break;
            case 2025:
            case 2028:
                updateSlide();
                break;
            case 2026:
            case 2027:
                updatePointMap();
        }

        updatePopupTimers();
    }

    private void setFocused(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            // On regaining focus, the tick reading is taken as a baseline. On losing focus, the
            // ticks since that baseline are added to gameTicks, so unfocused time is accounted for
            // separately.
            elapsedTicks = (int) animTickA - lastSeconds;
        } else {
            gameTicks += (int) animTickA - lastSeconds - elapsedTicks;
        }

        if (!this.focused) {
            resetScroll();
        }
    }

    /**
     * Shows each splash image for just over 1000 ms of accumulated deltaTime. After the last image
     * it starts the game instead of advancing.
     */
    private void advanceSplash() {
        if (command == 11) {
            lastSeconds += deltaTime;
            if (lastSeconds > 1000L) {
                // This check comes before the increment, so imageIndex never passes the last valid
                // index of splashImages.
                if (imageIndex >= GameData.splashImages.length - 1) {
                    startGame();
                    return;
                }

                imageIndex++;

                try {
                    currentImage = Image.createImage(GameData.splashImages[imageIndex]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                lastSeconds = 0L;
                needsRepaint = true;
                repaint();
            }
        }

    }

    private void drawSplash(Graphics graphics) {
        if (command == 11) {
            graphics.setColor(GameData.splashColors[imageIndex]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Subtraction binds tighter than the shift, so the image is centred. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(currentImage, screenWidth - currentImage.getWidth() >> 1, screenHeight - currentImage.getHeight() >> 1, 20);
            needsRepaint = false;
        } else if (command == 19) {
            graphics.drawImage(currentImage, 0, 0, 20);
            String[] lines = GameDataManager.wrapText(GameDataManager.getString(21), (byte) 0, screenWidth - 4);
            int lineOffset = 0;
            // One wrapped line is raised by one extra cell. Two lines are also raised, but the
            // divisor halves the spacing so they pack tighter above the bottom edge.
            int divisor = 1;
            if (lines.length == 1) {
                lineOffset = 1;
            } else if (lines.length == 2) {
                lineOffset = 1;
                divisor = 2;
            }

            for (int i = 0; i < lines.length; i++) {
                int textX = screenWidth - GameDataManager.measureText(lines[i], (byte) 0) >> 1;
                GameDataManager.drawText(graphics, textX, screenHeight - 2 - (i + 1 + lineOffset) * cellSpan / divisor, lines[i], 0);
            }

            needsRepaint = false;
        } else if (command == 12) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // once the logo movie has finished, go on to the splash screens or the game
            if (!GameDataManager.drawMovie(graphics, "1", screenWidth >> 1, 0, animTickA, -1L, false)) {
                if (GameData.splashImages != null) {
                    handleCommand(11);
                    return;
                }

                GameDataManager.clearAtlasImage("gfx.obj", "logo.png");
                GameDataManager.clearAtlasImage("gfx.obj", "ingame.png");
                GameDataManager.clearAtlasImage("gfx.obj", levelImageName);
                GameDataManager.clearScene();
                GameDataManager.clearTables();
                this.startGame();
            }
        }

    }

    /**
     * Called by the system when a repaint runs. Clearing repaintRequested and calling notifyAll
     * releases the game thread that is waiting in run(), so exactly one logic step happens for
     * each painted frame.
     */
    public final void paint(Graphics graphics) {
        render(graphics);

        synchronized (this) {
            repaintRequested = false;
            this.notifyAll();
        }
    }

    private void render(Graphics graphics) {
        if (inGame) {
            paintDialog(graphics);
        } else if (needsRepaint) {
            switch (command) {
                case 1:
                    paintGameplay(graphics);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 14:
                case 15:
                case 16:
                case 200:
                case 1032:
                case 1033:
                case 1034:
                case 1035:
                case 1036:
                case 1037:
                case 2024:
                case 2025:
                case 2028:
                case 2088:
                case 2089:
                case 20240:
                    paintScreen(graphics);
                    break;
                case 11:
                case 12:
                case 19:
                    drawSplash(graphics);
                    break;
                case 1001:
                    paintCover(graphics);
                    break;
                case 2026:
                case 2027:
                    paintPointMap(graphics);
            }
        }

        // frames per second, measured once a second
        if (animTickA - lastFpsTime >= 1000L) {
            lastFpsTime = animTickA;
            cursorX = cursorY;
            cursorY = 0;
            // Below 10 frames per second, drawEffects is turned off. The early return also skips
            // updating the per-frame time.
            if (cursorX < 10) {
                drawEffects = false;
                return;
            }

            drawEffects = true;
            // Milliseconds per frame. For example, 20 frames per second gives 1000 / 20 = 50.
            GameDataManager.defaultValue = (short) (1000 / cursorX);
        } else {
            ++cursorY;
        }

    }

    final synchronized void start() {
        dirty = true;
        // The game thread starts before the assets below are loaded. It keeps looping on the
        // current command while this method finishes; command 12 is only set at the very end.
        thread = new Thread(this);
        thread.start();
        startTime = System.currentTimeMillis();
        animTickA = 0L;
        frameCounter = 0L;
        instance = this;
        init();
        GameDataManager.loadFrameSet("gfx.obj");

        try {
            GameDataManager.setAtlasImage("gfx.obj", "txt.png", Image.createImage("/txt.png"));
            GameDataManager.setAtlasImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
            // The level atlas path is "/" plus levelImageName, for example "/" +
            // levelImageNames[0] by default.
            GameDataManager.setAtlasImage("gfx.obj", levelImageName, Image.createImage(new StringBuffer().append("/").append(levelImageName).toString()));
            GameDataManager.setAtlasImage("gfx.obj", "logo.png", Image.createImage("/logo.png"));
        } catch (IOException e) {
        }

        // The text atlas must be registered before loadLineHeights and loadStrings, which read
        // from it.
        GameDataManager.atlas = GameDataManager.getAtlas("gfx.obj", "txt.png");
        GameDataManager.loadLineHeights();
        GameDataManager.loadStrings(DragonBricksMidlet.getInstance());
        textHeight = (GameDataManager.lineHeights[0] >> 1) - 1;
        collectibleTaken = new boolean[17];
        GameDataManager.loadScene("logo.mov2");
        GameDataManager.startMovie("1");
        updateClock();
        GameDataManager.updateSceneLabels("1", animTickA);
        handleCommand(12);
    }

    /**
     * Only gameplay and in-game screens are sent to the pause screen (15), and menu screens to
     * 2088. hoverItem stores the interrupted command, presumably so it can be resumed.
     */
    final void pause() {
        if (command == 1 || command == 2 || command == 7 || command == 9 || command == 10 || command == 3 || command == 4 || command == 5 || command == 6 || command == 14 || command == 8 || command == 16) {
            hoverItem = command;
            // This is called with true, so the tick baseline is refreshed at the moment of
            // pausing.
            setFocused(true);
            handleCommand(15);
            resetScroll();
        }

        if (controller != null) {
            controller.stop();
        }

        if (command == 1032 || command == 2024 || command == 1034 || command == 2089 || command == 1035 || command == 1036 || command == 1001 || command == 1037 || command == 1033 || command == 20240) {
            hoverItem = command;
            handleCommand(2088);
            resetScroll();
        }

        resetClip();
    }

    protected final void showNotify() {
        resetClip();
        if (!inGame) {
            needsRepaint = true;
            active = true;
        }

    }

    protected final void hideNotify() {
        pause();
    }

    private void initMenu() {
        if (controller != null) {
            controller.stop();
        }

        controller = null;
        controller = new Controller();
        controller.create(GameData.soundFiles.length);
        controller.add(GameData.soundFiles[0], 0, -1);
        controller.add(GameData.soundFiles[1], 0, 0);
        controller.add(GameData.soundFiles[2], 0, 0);
        controller.add(GameData.soundFiles[3], 0, 0);
        controller.add(GameData.soundFiles[4], 0, 0);
        controller.add(GameData.soundFiles[5], 0, 0);
    }

    /**
     * Data is saved before dirty is cleared, so the save completes before run() leaves its loop
     * and destroys the app.
     */
    private synchronized void shutdown() {
        if (controller != null) {
            controller.stop();
        }

        GameDataManager.saveData(true);
        dirty = false;
    }

    final void init() {
        setDefaultSize();
    }

    /**
     * Subtraction binds before the shift, so each value is half the spare space. With the
     * defaults, offsetY = (208 - 204) >> 1 = 2, and centerX, centerY and offsetX are 0.
     */
    private void setLayout(int innerWidth, int innerHeight, int offsetWidth, int offsetHeight) {
        centerX = screenWidth - innerWidth >> 1;
        centerY = screenHeight - innerHeight >> 1;
        offsetX = (short) (screenWidth - offsetWidth >> 1);
        offsetY = (short) (screenHeight - offsetHeight >> 1);
    }

    private void setDefaultSize() {
        screenWidth = 176;
        screenHeight = 208;
        setLayout(176, 208, 176, 204);
    }

    /**
     * In gameplay, releasing a key during a drag only cancels the drag timing. Otherwise it
     * records, once, the time since startTime when the held movement stopped, paired with gapTime
     * from keyPressed.
     */
    protected final void keyReleased(int keyCode) {
        if (command == 1) {
            if (dragging) {
                gapTime = 0L;
                gapEnd = 0L;
                dragging = false;
                return;
            }

            if (gapEnd == 0L && direction != 0) {
                gapEnd = System.currentTimeMillis() - startTime;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        int move = 0;
        if (command == 1) {
            // The raw codes 52 and 54 are the '4' and '6' keys, checked before game actions so
            // they steer even when the device maps them differently. In getGameAction terms, 2 is
            // LEFT and 5 is RIGHT.
            if (keyCode == 52) {
                move = 4;
            } else if (keyCode == 54) {
                move = 8;
            }

            if (move == 0) {
                int gameAction = 0;

                try {
                    gameAction = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }

                if (gameAction == 2) {
                    move = 4;
                } else if (gameAction == 5) {
                    move = 8;
                }
            }

            if (move != 0) {
                if (move == 4) {
                    // Bounds are in fixed point (<< fixedShift). The paddle may only move left
                    // while its x is at or right of the camera edge plus the border. It may only
                    // move right while its right edge, x + ballBox[4], stays inside the screen
                    // width minus the same margins.
                    if (ballBox[0] >= cameraX + borderOffset && !blocked) {
                        direction = -1;
                        // Only the first press stamps gapTime. Repeated presses keep the original
                        // start until keyReleased resets it.
                        if (gapTime == 0L) {
                            gapTime = System.currentTimeMillis() - startTime;
                        }
                    }
                } else if (move == 8 && ballBox[0] <= (screenWidth << fixedShift) - cameraX - ballBox[4] - borderOffset && !blocked) {
                    direction = 1;
                    if (gapTime == 0L) {
                        gapTime = System.currentTimeMillis() - startTime;
                    }
                }
            }
        }

        // Only one pending action is held. New presses are ignored until the stored action has
        // been consumed and reset to 0.
        if (keyAction == 0) {
            int gameAction = 0;

            try {
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }

            // Game action codes: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE. These map to single bits
            // 1, 2, 4, 8 and 32.
            if (gameAction == 1) {
                keyAction = 1;
            } else if (gameAction == 6) {
                keyAction = 2;
            } else if (gameAction == 2) {
                keyAction = 4;
            } else if (gameAction == 5) {
                keyAction = 8;
            } else if (gameAction == 8) {
                keyAction = 32;
            }

            // Raw key codes are checked after the game action, so a matching digit key overrides
            // it. 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'. Comparing absolute values
            // matches the soft keys whether the device reports them as positive or negative.
            if (keyCode == 50) {
                keyAction = 1;
            } else if (keyCode == 56) {
                keyAction = 2;
            } else if (keyCode == 52) {
                keyAction = 4;
            } else if (keyCode == 54) {
                keyAction = 8;
            } else if (Math.abs(keyCode) == Math.abs(-5)) {
                keyAction = 16;
            } else if (keyCode == 53) {
                keyAction = 32;
            } else if (keyCode == 42 || Math.abs(keyCode) == Math.abs(-6)) {
                keyAction = 64;
            } else if (keyCode == 35 || Math.abs(keyCode) == Math.abs(-7)) {
                // -128 is the byte with only the top bit set, the flag above 64.
                keyAction = -128;
            } else if (keyCode == 48) {
                // The digit keys 0, 1, 7, 3 and 9 give values above the single-bit flags, so they
                // never collide with a direction or select flag.
                keyAction = 96;
            } else if (keyCode == 49) {
                keyAction = 97;
            } else if (keyCode == 55) {
                keyAction = 99;
            } else if (keyCode == 51) {
                keyAction = 101;
            } else if (keyCode == 57) {
                keyAction = 102;
            }
        }

    }

    private static void setHudClip() {
        clipX = 0;
        // The clip covers a strip at the bottom of the screen. Its height comes from an entry in
        // the text atlas, plus a 2-pixel margin.
        clipY = screenHeight - GameDataManager.readIntAt(GameDataManager.atlas, 159, 1) - 2;
        clipW = screenWidth;
        clipH = screenHeight;
    }

    private static void resetClip() {
        clipX = 0;
        clipY = 0;
        clipW = screenWidth;
        clipH = screenHeight;
    }

    private void setCameraClip() {
        // Camera and area values are in fixed point, so they are shifted down by fixedShift to
        // give pixel clip bounds.
        clipX = cameraX >> fixedShift;
        clipY = cameraY >> fixedShift;
        clipW = areaWidth >> fixedShift;
        clipH = areaHeight >> fixedShift;
    }

    private void setMapClip() {
        clipX = 0;
        clipY = 0;
        clipW = areaWidth >> fixedShift;
        clipH = areaHeight >> fixedShift;
    }

    public final void reset() {
        showHud = true;
        musicOn = true;
        optionFlag = false;
        currentPoint = 0;
        maxRow = 0;
        // Sized by pointCount, which defaults to 1, so there is one slot per map point.
        pointValues = new int[pointCount];
        bossAwake = false;
        bossToggle = 7;
        lastPosX = 7;
        bestTime = 0;
        bestStreak = 0;
        flipped = false;
    }
}
