import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {

    private static final String[] backgroundPaths = {"/bg4.png", "/bg1.png", "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png"};
    public boolean running;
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
    private boolean gamePaused = true;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public byte keyAction = 0;
    public static short offsetX = 0;
    public static short offsetY = 0;
    private boolean needsRedraw = false;
    private boolean active = true;
    public static int textHeight = 0;
    static int borderSize = 0;
    /** Raises drawn glyphs by half this many pixels; 0 keeps them centred in the line. */
    static int textOffset = 0;
    public static int cellSpan = 0;
    private int messageId;
    private boolean flipped;
    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    static SpriteSheet bonusSprites = null;
    static SpriteSheet extraSprites = null;
    static SpriteSheet cache = null;
    public static String bossAnimFile = GameData.bossAnimFiles[0];
    public static String bossImageFile = GameData.bossImageFiles[0];
    GameDataManager gfx;
    Stage stage;
    private boolean repaintRequested;
    long lastFpsTime = 0L;
    short framesPerSecond;
    short framesThisSecond;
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
    public int[] levelScores;
    // entries of the menu currently shown
    private String[] menuItems;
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
    private short pageIndex;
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
    int fieldRight;
    int fieldBottom;
    static int fieldWidth;
    static int fieldHeight;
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
    private int ballMode;
    private int paddleWidth;
    private int itemSpacing;
    private int brickTotal;
    public int[] paddleBox = {0, 0, 0, 0, 0, 0};
    private boolean firstLevelFlag;
    private int[] ballSpeedOffset;
    private int speedOffsetLimit;
    private int speedOffsetStep;
    private int enemyTimer;
    public int speed;
    public int speedBase;
    public int paddleSpeed = 0;
    public int paddleAccel;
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
    private boolean[] ballInPlay;
    private boolean[] ballReady;
    private boolean[] ballLaunched;
    private int aimAngle;
    private int cellShift;
    private int cellShiftBase = 5;
    private int gridCols = 0;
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
    private int lastCursorRow;
    int scoreGain;
    private int slowTimer;
    private boolean levelCleared;
    private boolean levelFailed;
    private boolean gameOver;
    public boolean paused;
    private int bossHealth;
    boolean bossActive;
    private int bossX;
    private int bossY;
    boolean bossToggle;
    private int[][] bossShots;
    boolean[] shotActive;
    public int lives;
    public int savedLives;
    public int coinTotal;
    public int savedCoins;
    private boolean laserOn;
    private boolean magnetOn;
    private boolean blocked;
    private boolean stickyOn;
    private int[][] effects;
    private int effectCount;
    boolean effectsOn = true;
    private boolean endMode;
    private boolean finishedLevel;
    private boolean levelSaved = false;
    private int[][] lasers;
    private int laserCount;
    private int laserTimer;
    private boolean shootingOn;
    private int itemTimer = 0;
    private int[][] itemPos;
    private int itemX;
    private int itemY;
    private int[][] flyingBlocks;
    private int deathCount;
    private int deathIndex;
    int[][] bonusDrops;
    private int[][] buttonRects;
    private int buttonCount;
    public String[] highScoreNames;
    public int[] highScores;
    private int[] highScoreX;
    private int countdownMs;
    private int countdownStage;
    public int[] levelTimeLimits;
    public boolean showHud = true;
    public boolean musicOn = true;
    public boolean optionFlag = false;
    public boolean[] collectibleTaken;
    private static String timeText;
    private static long elapsedMillis;
    private static long timeLimit;
    private static boolean clockHidden;
    private static long blinkTimer;
    private static long lastSeconds;
    private static long pausedTicks;
    private static long elapsedTicks;
    private static boolean inGame = false;
    private static boolean keyboardLocked;
    private static int[][] labelSegmentX;
    private static int[] labelLayout;
	boolean animated 			= true;
    boolean blastStarted = false;
    short[] pendingBombs;
    int pendingBombCount = 0;
    boolean rotationOffsetsSet = false;
    public int centerX;
    public int centerY;
    int paddleDipped = 0;
    int paddleDipTimer = 75;
    private int dragX;
    private int dragY;
    private int bannerHeight;
    private int timerMs = 187;
    private int bobCounter;
    private boolean bobDirection;
    boolean bonusActive;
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
    public int paddleSize;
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
        needsRedraw = false;
        repaint();
        instance = this;
        random = new Random();
        Stage.canvas = this;
        initTexts();
        gfx.loadLevel(false);
        random = new Random();
        currentImage = null;
        menuState = 11;
        initMenu();
        initHighScores();
        gfx.loadSaveData();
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
                tick(true);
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

    private void setPaused(boolean gamePaused) {
        this.gamePaused = gamePaused;
        if (this.gamePaused) {
            // On pausing, the tick reading is taken as a baseline. On resuming, the ticks since
            // that baseline are added to pausedTicks, so paused time is accounted for separately.
            elapsedTicks = (int) animTickA - lastSeconds;
        } else {
            pausedTicks += (int) animTickA - lastSeconds - elapsedTicks;
        }

        if (!this.gamePaused) {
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
                if (imageIndex >= GameData.splashImageFiles.length - 1) {
                    startGame();
                    return;
                }

                imageIndex++;

                try {
                    currentImage = Image.createImage(GameData.splashImageFiles[imageIndex]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                lastSeconds = 0L;
                needsRedraw = true;
                repaint();
            }
        }

    }

    private void drawSplash(Graphics graphics) {
        if (command == 11) {
            graphics.setColor(GameData.splashColors[imageIndex]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Subtraction binds tighter than the shift, so the image is centred.
            graphics.drawImage(currentImage, screenWidth - currentImage.getWidth() >> 1, screenHeight - currentImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        } else if (command == 19) {
            graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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
                int textX = screenWidth - GameDataManager.textWidth(lines[i], (byte) 0) >> 1;
                GameDataManager.drawText(graphics, textX, screenHeight - 2 - (i + 1 + lineOffset) * cellSpan / divisor, lines[i], 0);
            }

            needsRedraw = false;
        } else if (command == 12) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // once the logo movie has finished, go on to the splash screens or the game
            if (!GameDataManager.drawScene(graphics, "1", screenWidth >> 1, 0, animTickA, -1L, false)) {
                if (GameData.splashImageFiles != null) {
                    handleCommand(11);
                    return;
                }

                GameDataManager.releaseImage("gfx.obj", "logo.png");
                GameDataManager.releaseImage("gfx.obj", "ingame.png");
                GameDataManager.releaseImage("gfx.obj", bossImageFile);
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
        } else if (needsRedraw) {
            switch (command) {
                case 1:
                    paintPlayfield(graphics);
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
            framesPerSecond = framesThisSecond;
            framesThisSecond = 0;
            // Below 10 frames per second, drawEffects is turned off. The early return also skips
            // updating the per-frame time.
            if (framesPerSecond < 10) {
                drawEffects = false;
                return;
            }

            drawEffects = true;
            // Milliseconds per frame. For example, 20 frames per second gives 1000 / 20 = 50.
            GameDataManager.frameMillis = (short) (1000 / framesPerSecond);
        } else {
            ++framesThisSecond;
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
        GameDataManager.loadSpriteSheet("gfx.obj");

        try {
            GameDataManager.setImage("gfx.obj", "txt.png", Image.createImage("/txt.png"));
            GameDataManager.setImage("gfx.obj", "ingame.png", Image.createImage("/ingame.png"));
            // The level atlas path is "/" plus bossImageFile, for example "/" +
            // levelImageNames[0] by default.
            GameDataManager.setImage("gfx.obj", bossImageFile, Image.createImage("/" + bossImageFile));
            GameDataManager.setImage("gfx.obj", "logo.png", Image.createImage("/logo.png"));
        } catch (IOException e) {
        }

        // The text atlas must be registered before loadLineHeights and loadStrings, which read
        // from it.
        GameDataManager.atlas = GameDataManager.getAtlas("gfx.obj", "txt.png");
        GameDataManager.initLineHeights();
        GameDataManager.loadLanguage(DragonBricksMidlet.getInstance());
        textHeight = (GameDataManager.lineHeights[0] >> 1) - 1;
        collectibleTaken = new boolean[17];
        GameDataManager.loadScene("logo.mov2");
        GameDataManager.loadImage("1");
        updateClock();
        GameDataManager.setSceneTime("1", animTickA);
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
            setPaused(true);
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
            needsRedraw = true;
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
        controller.allocate(GameData.soundPaths.length);
        controller.add(GameData.soundPaths[0], 0, -1);
        controller.add(GameData.soundPaths[1], 0, 0);
        controller.add(GameData.soundPaths[2], 0, 0);
        controller.add(GameData.soundPaths[3], 0, 0);
        controller.add(GameData.soundPaths[4], 0, 0);
        controller.add(GameData.soundPaths[5], 0, 0);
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
            // The '4' and '6' keys are checked before game actions so they steer even when the
            // device maps them differently.
            if (keyCode == KEY_NUM4) {
                move = 4;
            } else if (keyCode == KEY_NUM6) {
                move = 8;
            }

            if (move == 0) {
                int gameAction = 0;

                try {
                    gameAction = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }

                if (gameAction == LEFT) {
                    move = 4;
                } else if (gameAction == RIGHT) {
                    move = 8;
                }
            }

            if (move != 0) {
                // Bonus 15 reverses the controls.
                if (controlsReversed) move = 12 - move;
                if (move == 4) {
                    // Bounds are in fixed point (<< fixedShift). The paddle may only move left
                    // while its x is at or right of the camera edge plus the border. It may only
                    // move right while its right edge, x + paddleBox[4], stays inside the screen
                    // width minus the same margins.
                    if (paddleBox[0] >= cameraX + borderOffset && !blocked) {
                        direction = -1;
                        // Only the first press stamps gapTime. Repeated presses keep the original
                        // start until keyReleased resets it.
                        if (gapTime == 0L) {
                            gapTime = System.currentTimeMillis() - startTime;
                        }
                    }
                } else if (move == 8 && paddleBox[0] <= (screenWidth << fixedShift) - cameraX - paddleBox[4] - borderOffset && !blocked) {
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

            // UP, DOWN, LEFT, RIGHT and FIRE map to single bits 1, 2, 4, 8 and 32.
            if (gameAction == UP) {
                keyAction = 1;
            } else if (gameAction == DOWN) {
                keyAction = 2;
            } else if (gameAction == LEFT) {
                keyAction = 4;
            } else if (gameAction == RIGHT) {
                keyAction = 8;
            } else if (gameAction == FIRE) {
                keyAction = 32;
            }

            // Raw key codes are checked after the game action, so a matching digit key overrides
            // it. Comparing absolute values matches the soft keys whether the device reports them
            // as positive or negative.
            if (keyCode == KEY_NUM2) {
                keyAction = 1;
            } else if (keyCode == KEY_NUM8) {
                keyAction = 2;
            } else if (keyCode == KEY_NUM4) {
                keyAction = 4;
            } else if (keyCode == KEY_NUM6) {
                keyAction = 8;
            } else if (Math.abs(keyCode) == Math.abs(-5)) {
                keyAction = 16;
            } else if (keyCode == KEY_NUM5) {
                keyAction = 32;
            } else if (keyCode == KEY_STAR || Math.abs(keyCode) == Math.abs(-6)) {
                keyAction = 64;
            } else if (keyCode == KEY_POUND || Math.abs(keyCode) == Math.abs(-7)) {
                // -128 is the byte with only the top bit set, the flag above 64.
                keyAction = -128;
            } else if (keyCode == KEY_NUM0) {
                // The digit keys 0, 1, 7, 3 and 9 give values above the single-bit flags, so they
                // never collide with a direction or select flag.
                keyAction = 96;
            } else if (keyCode == KEY_NUM1) {
                keyAction = 97;
            } else if (keyCode == KEY_NUM7) {
                keyAction = 99;
            } else if (keyCode == KEY_NUM3) {
                keyAction = 101;
            } else if (keyCode == KEY_NUM9) {
                keyAction = 102;
            }
        }

    }

    private static void setHudClip() {
        clipX = 0;
        // The clip covers a strip at the bottom of the screen. Its height comes from an entry in
        // the text atlas, plus a 2-pixel margin.
        clipY = screenHeight - GameDataManager.frameSize(GameDataManager.atlas, 159, 1) - 2;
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
        clipW = fieldWidth >> fixedShift;
        clipH = fieldHeight >> fixedShift;
    }

    private void setMapClip() {
        clipX = 0;
        clipY = 0;
        clipW = fieldWidth >> fixedShift;
        clipH = fieldHeight >> fixedShift;
    }

    public final void reset() {
        showHud = true;
        musicOn = true;
        optionFlag = false;
        currentPoint = 0;
        maxRow = 0;
        // Sized by pointCount, which defaults to 1, so there is one slot per map point.
        levelScores = new int[pointCount];
        bossToggle = false;
        lives = 7;
        savedLives = 7;
        coinTotal = 0;
        savedCoins = 0;
        flipped = false;
    }
    private String currentLine;
    private int columns;
    private int colCount;
    private boolean moved;
    boolean magicEyeOn;
    private int[] lineX;
    private int margin;
    private String[] lines;
    private boolean clipValid = true;
    private int cursorRow = 0;
    private int messageIndex = 1;
    private boolean canMove = true;
    private int cursorColumn = 0;
    private boolean actionDone;
    private short subState;
    private short pageCount;
    private short pageStart;
    private int imageTimer;
    private boolean levelChosen = false;
    private int[] levelData;
    int[] angles;
    private int[][][] animationFrames;
    private int[] bonusIds;
    private int[][] backgroundMap;
    private int[] layoutCache;
    private boolean powerActive;
    private boolean powerQueued;
    private boolean catchEnabled;
    public boolean ballHeld;
    private int heldBall;
    boolean controlsReversed;
    private int bonusScore;
    private int levelCoins;
    private boolean fadeIn;
    private int[][] ballFrames;
    private int[][] bollData;
    public boolean muteRequested = false;
    private boolean soundPending;
    public int[][] blockPlacements;
    
    // Carries out the confirmed choice on the current screen (messageIndex 1 = accept, 2 = back)
    private boolean updateState() {
        if (menuState == 0) {
            // On the main menu, cursorColumn picks one of six sub-screens, 1032 through 1037. A
            // column outside 0..5 switches nothing, but the cursor is still refreshed.
            if (command == 1001) {
                if (cursorColumn == 0) {
                    handleCommand(1032);
                }
                else if (cursorColumn == 1) {
                    handleCommand(1033);
                }
                else if (cursorColumn == 2) {
                    handleCommand(1034);
                }
                else if (cursorColumn == 3) {
                    handleCommand(1035);
                }
                else if (cursorColumn == 4) {
                    handleCommand(1036);
                }
                else if (cursorColumn == 5) {
                    handleCommand(1037);
                }
                updateMenuCursor();
            }
            else if (command == 2026) {
                // In the level picker, accept (messageIndex 1) opens screen 2027. Back
                // (messageIndex 2) returns to 1032 and drops the cached image, so the next screen
                // loads its own.
                if (messageIndex == 1) {
                    handleCommand(2027);
                    return false;
                }
                if (messageIndex == 2) {
                    handleCommand(1032);
                    currentImage = null;
                    canMove = false;
                    return false;
                }
            }
            else if (command == 2027) {
                if (subState == 2) {
                    // When every point has been reached (currentPoint == pointCount), 2027 goes
                    // straight on to 2028 and never starts play.
                    if (currentPoint == pointCount) {
                        handleCommand(2028);
                        return false;
                    }
                    // Back is honoured only while pageIndex is still below pageCount. Accept
                    // always starts play through command 7.
                    if (((messageIndex == 2) && (pageIndex < pageCount)) || (messageIndex == 1)) {
                        // With music switched off, muteRequested is raised before play starts so
                        // the new screen stays silent.
                        if (!musicOn) {
                            muteRequested = true;
                        }
                        handleCommand(7);
                    }
                }
            }
            else if (command == 20240) {
                // On these option lists, cursorRow is the highlighted row: 0 is the first entry
                // and 1 the second.
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        handleCommand(2026);
                    }
                    else if (cursorRow == 1) {
                        handleCommand(1001);
                    }
                }
                else if (messageIndex == 2) {
                    handleCommand(1001);
                }
            }
            else if (command == 16) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        // Choosing row 0 clears levelChosen and bossToggle before going back to
                        // the level picker, so the next level starts without the boss flag.
                        levelChosen = false;
                        bossToggle = false;
                        handleCommand(2026);
                    }
                    else if (cursorRow == 1) {
                        handleCommand(14);
                    }
                }
                else if (messageIndex == 2) {
                    handleCommand(14);
                }
            }
            else if (command == 2025) {
                handleCommand(2026);
                // The HUD is hidden after leaving 2025 for the picker.
                showHud = false;
            }
            else if (command == 2028) {
                handleCommand(5);
            }
            else if (command == 1032) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        if (!musicOn) {
                            muteRequested = true;
                        }
                        handleCommand(2025);
                    }
                    else if (cursorRow == 1) {
                        handleCommand(2024);
                    }
                }
                else if (messageIndex == 2) {
                    // The pair decodeCommand and updateMenuCursor is the usual way back to the
                    // previous menu. It recurs in every branch below that has no other target.
                    decodeCommand();
                    updateMenuCursor();
                }
            }
            else if (command == 2024) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        // Row 0 on 2024 calls reset() before opening 2025, so that screen starts
                        // from reset data.
                        reset();
                        handleCommand(2025);
                    }
                    else if (cursorRow == 1) {
                        decodeCommand();
                        updateMenuCursor();
                    }
                }
                else if (messageIndex == 2) {
                    decodeCommand();
                    updateMenuCursor();
                }
            }
            else if (command == 1034) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        handleCommand(2088);
                    }
                    else if (cursorRow == 1) {
                        handleCommand(2089);
                    }
                    else if (cursorRow == 2) {
                        decodeCommand();
                        updateMenuCursor();
                    }
                }
                else if (messageIndex == 2) {
                    decodeCommand();
                    updateMenuCursor();
                }
            }
            else if (command == 2088 || command == 200 || command == 15) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        // On these toggle screens, row 0 turns the controller on and row 1 stops
                        // it and turns it off. Command 15 turns it on without calling setState(0).
                        controller.enabled = true;
                        if (command != 15) {
                            controller.play(0);
                        }
                    }
                    else if (cursorRow == 1) {
                        controller.stop();
                        controller.enabled = false;
                    }
                }
                // A hoverItem queued from elsewhere takes priority over the normal exit, with 1
                // mapped to command 14. It is cleared to -1 afterwards so it fires only once.
                if (hoverItem != -1) {
                    if (hoverItem == 1) {
                        handleCommand(14);
                    }
                    else {
                        handleCommand(hoverItem);
                    }
                    hoverItem = -1;
                    return true;
                }
                // 200 and 15 leave to fixed screens, 19 and 14. Only 2088 falls back to the
                // previous menu and forces a redraw.
                if (command == 200) {
                    handleCommand(19);
                    canMove = false;
                    return true;
                }
                if (command == 15) {
                    handleCommand(14);
                    return true;
                }
                decodeCommand();
                updateMenuCursor();
                needsRedraw = true;
            }
            else if (command == 2089) {
                if (messageIndex == 1 && cursorRow == 0) {
                    // Row 0 on 2089 calls gfx.resetSave() before returning to the previous menu.
                    // Other rows just return.
                    gfx.resetSave();
                }
                decodeCommand();
                updateMenuCursor();
                return true;
            }
            else if ((command == 1035) || (command == 1036)) {
                decodeCommand();
                updateMenuCursor();
                return true;
            }
            else if (command == 1033) {
                // If the level is already finished, 1033 opens the 20240 prompt instead of the
                // previous menu.
                if (finishedLevel) {
                    handleCommand(20240);
                    return true;
                }
                decodeCommand();
                updateMenuCursor();
                return true;
            }
            else if (command == 1037) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        // Row 0 on 1037 calls shutdown(). Row 1 and back both return to the
                        // previous menu, and any other row does nothing.
                        shutdown();
                        return true;
                    }
                    if (cursorRow == 1) {
                        decodeCommand();
                        updateMenuCursor();
                        return true;
                    }
                    return true;
                }
                if (messageIndex == 2) {
                    decodeCommand();
                    updateMenuCursor();
                }
                return true;
            }
            else if ((command == 3) || (command == 4)) {
                // Effects are cleared with removeEffect(-1) before moving on to the result screen
                // 6.
                GameDataManager.removeEffect(-1);
                handleCommand(6);
                updateMenuCursor();
                return true;
            }
            else if (command == 6) {
                if (endMode) {

                    // The end-of-level screen advances the current point only when the point limit
                    // has not been reached and the boss flag is off.
                    if ( currentPoint < pointCount && !bossToggle) {
                        currentPoint++;
                    }

                    // maxRow records the furthest point reached. flipped is set whenever it grows.
                    if (maxRow < currentPoint) {
                        maxRow++;
                        flipped = true;
                    }

                    // The current values are saved to savedLives and savedCoins, so a later restart
                    // (command 2, row 0) can restore them.
                    savedLives = lives;
                    savedCoins = coinTotal;
                    levelCoins = 0;

                    // Goes to 2027 when a boss point has been cleared (levelData entry
                    // 3*currentPoint+2 equal to 1, not the first point) or when all points are
                    // done, and otherwise back to the picker. levelData holds three ints per
                    // point, so point 2 uses index 8. The index is only read while currentPoint <
                    // pointCount, which keeps it inside that layout.
                    if ( (currentPoint < pointCount && levelData[3 * currentPoint + 2] == 1 && currentPoint != 0 && bossToggle)
                            || currentPoint == pointCount) {
                        levelChosen = false;
                        handleCommand(2027);
                    }
                    else {
                        levelChosen = false;
                        handleCommand(2026);
                    }
                }
                else if (finishedLevel) {
                    // After a finished level, all level arrays and the back buffer are released
                    // before collectGarbage(), so the name-entry screen 5 opens with that memory freed.
                    blockPlacements = null;
                    objects = null;
                    pendingBombs = null;
                    currentImage = null;
                    layoutCache = null;
                    animationFrames = null;
                    bonusDrops = null;
                    bonusIds = null;
                    ballFrames = null;
                    bollData = null;
                    backgroundMap = null;
                    itemPos = null;
                    ballData = null;
                    backBuffer = null;
                    backGraphics = null;
                    GameDataManager.collectGarbage();
                    handleCommand(5);
                }
                
                updateMenuCursor();
                return true;
            }
            else if (command == 7) {
                handleCommand(8);
                updateMenuCursor();
                // The countdown for screen 8 starts at 1000 ms and shows 3, 2, 1 before screen 9.
                countdownMs = 1000;
                countdownStage = 4;
                return true;
            }
            else if (command == 10) {
                handleCommand(9);
                updateMenuCursor();
                return true;
            }
            else if (command == 5) {
                moved = true;
                if (messageIndex == 1) {
                    // Accept on the name-entry screen stores currentLine with bonusScore in the
                    // high-score table, then returns to the main menu (1033) with input cleared.
                    // It returns false so nothing more runs on the old screen in this tick.
                    String s = currentLine;
                    insertHighScore(s, bonusScore);
                    canMove = false;
                    resetClip();
                    inGame = true;
                    GameDataManager.removeEffect(-1);
                    cursorColumn = 0;
                    currentImage = null;
                    handleCommand(1033);
                    updateMenuCursor();
                    keyAction = 0;
                    needsRedraw = false;
                    return false;
                }
                // Any other choice on screen 5 only refreshes the entry cursor.
                updateCursor(false, false);
                return true;
            }
            else if (command == 2) {
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        // Restart puts back the lives and time saved at the end of the last level,
                        // clears the score and goes to the main menu.
                        inGame = true;
                        bossToggle = false;
                        lives = savedLives;
                        coinTotal = savedCoins;
                        bonusScore = 0;
                        GameDataManager.removeEffect(-1);
                        handleCommand(1001);
                        cursorColumn = 0;
                        updateMenuCursor();
                        controller.play(0);
                        currentImage = null;
                        canMove = false;
                        return true;
                    }
                    // Rows above 1 are ignored. Row 1 and back both resume play through 14.
                    if (cursorRow != 1) {
                        return true;
                    }
                    active = true;
                    handleCommand(14);
                    resetClip();
                }
                else {
                    if (messageIndex != 2) {
                        return true;
                    }
                    active = true;
                    handleCommand(14);
                    resetClip();
                }
                needsRedraw = true;
            }
            else {
                // Commands not handled above are ignored. Only 14 remains here: its rows map to 9,
                // 15, 16 and 2, and back maps to 9.
                if (command != 14) {
                    return true;
                }
                if (messageIndex == 1) {
                    if (cursorRow == 0) {
                        handleCommand(9);
                    }
                    else if (cursorRow == 1) {
                        handleCommand(15);
                    }
                    else if (cursorRow == 2) {
                        handleCommand(16);
                    }
                    else if (cursorRow == 3) {
                        handleCommand(2);
                    }
                }
                else if (messageIndex == 2) {
                    handleCommand(9);
                }
                needsRedraw = true;
            }
        }
        return true;
    }
    
    // Applies the pending key action (bit flags, -128 = back) to the current screen
    private void handleInput() {
        if (keyAction != 0) {
            actionDone = true;
            if (command == 1001) {
                // The main menu moves the cursor sideways without clamping here. Bounds are left
                // to updateMenuCursor.
                if (keyAction == 4) {
                    cursorColumn--;
                    needsRedraw = true;
                }
                else if (keyAction == 8) {
                    cursorColumn++;
                    needsRedraw = true;
                }
                else if (((keyAction == 16) || (keyAction == 64) || (keyAction == 32)) && (menuState == 2)) {
                    menuState = 3;
                }
                updateMenuCursor();
            }
            if (command == 19) {
                handleCommand(1001);
            }
            else if (command == 2026) {
                // While flipped is set, the picker ignores input.
                if (!flipped) {
                    if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                        // Any confirm key is turned into 16 with messageIndex 1. Back is also
                        // turned into 16, with messageIndex 2, so one check below covers both.
                        keyAction = 16;
                        messageIndex = 1;
                    }
                    else if (keyAction == -128) {
                        keyAction = 16;
                        messageIndex = 2;
                    }
                    else if ((keyAction == 4) || (keyAction == 1)) {
                        // Left or up moves towards higher points but never past maxRow, so only
                        // reached points can be picked.
                        if (currentPoint < maxRow) {
                            currentPoint++;
                        }
                        lines[0] = GameDataManager.getString(4) + " " + (currentPoint + 1);
                        // Centres the title between the margins. For example, with screenWidth
                        // 176, margin 8 and text width 60, the result is 8 + ((176 - 16 - 1 - 60)
                        // >> 1) = 57.
                        lineX[0] = margin + (screenWidth - (margin << 1) - 1 - GameDataManager.textWidth(lines[0], (byte)0) >> 1);
                    }
                    else if ((keyAction == 8) || (keyAction == 2)) {
                        if (currentPoint > 0) {
                            currentPoint--;
                        }
                        lines[0] = GameDataManager.getString(4) + " " + (currentPoint + 1);
                        lineX[0] = margin + (screenWidth - (margin << 1) - 1 - GameDataManager.textWidth(lines[0], (byte)0) >> 1);
                    }
                    if ((keyAction == 16) && (menuState == 2)) {
                        if (messageIndex == 1) {
                            controller.play(5);
                        }
                        menuState = 3;
                    }
                }
            }
            else if (command == 2027) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    // Back is accepted only while pageIndex has not reached pageCount.
                    if (pageIndex != pageCount) {
                        keyAction = 16;
                        messageIndex = 2;
                    }
                }
                // Lists that scroll use clipValid: cursorRow moves freely and updateScrollArrows
                // catches up whenever lastCursorRow lags behind it.
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }

                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if ((keyAction == 16) && (subState == 2) && (menuState == 2)) {
                    menuState = 3;
                    // Confirming a page below pageCount records it in pageStart and starts the
                    // picture with subState 3 and the timer at 0.
                    if ((pageIndex < pageCount) && (messageIndex != 2)) {
                        pageStart = pageIndex;
                        subState = 3;
                        imageTimer = 0;
                    }
                }
            }
            else if (command == 20240) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                // On plain lists, cursorRow changes first and scrollMenu is then given the
                // direction, true for down. Bounds are handled there.
                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 16) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 2025) {
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 2028) {
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1032) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }
                
                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
                if (clipValid && lastCursorRow != cursorRow) {
                    updateScrollArrows();
                }
            }
            else if (command == 2024) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }
                
                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1034) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if ((command == 2088) || (command == 200) || (command == 15)) {
                if (menuState == 2) {
                    if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                        keyAction = 16;
                        messageIndex = 1;
                    }
                    else if (keyAction == -128) {
                        // Screen 200 has no back option, so -128 is ignored there.
                        if (command != 200) {
                            keyAction = 16;
                            messageIndex = 2;
                        }

                    }
                    if (keyAction == 1) {
                        cursorRow--;
                        scrollMenu(false);
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                        scrollMenu(true);
                    }
                    if ((keyAction == 16) && (menuState == 2)) {
                        menuState = 3;
                    }
                }
            }
            else if (command == 2089) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }
                
                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if ((command == 1035) || (command == 1036)) {
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                // Screens 1035, 1036 and 1033 only close on back.
                if ((keyAction == -128) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1033) {
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if ((keyAction == -128) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1037) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1) {
                // While controlsReversed is set, left and right are swapped.
                if (controlsReversed) {
                    if (keyAction == 4) {
                        keyAction = 8;
                    }
                    else if (keyAction == 8) {
                        keyAction = 4;
                    }
                }
                if (((keyAction == 16) || (keyAction == 32)) && (menuState == 2)) {
                    if (!blocked) {
                        // The first confirm launches: it takes the ball's angle from aimAngle,
                        // activates the held slot and carries any queued power forward. Catching
                        // stays possible only if a power was queued.
                        if (fadeIn) {
                            borderOffset = 0;
                            angles[0] = aimAngle;
                            magicEyeOn = false;
                            ballLaunched[heldBall] = true;
                            if (!glueQueued) {
                                catchEnabled = false;
                            }
                            flagEa = glueQueued;
                            ballHeld = false;
                            fadeIn = false;
                        }
                        else if (catchEnabled) {
                            if (ballHeld) {
                                ballHeld = false;
                                ballLaunched[heldBall] = true;
                            }
                        }
                    }
                    keyAction = 0;
                }
                else if ((keyAction == -128) && (menuState == 2)) {
                    // Back during play pauses the game and opens menu 14.
                    messageIndex = 2;
                    menuState = 3;
                    setPaused(true);
                    handleCommand(14);
                    actionDone = true;
                }
            }
            else if ((command == 3) || (command == 4)) {
                if (((keyAction == 16) || (keyAction == 64) || (keyAction == 32)) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 6) {
                GameDataManager.removeEffect(-1);
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if (((keyAction == 16) || (keyAction == 64) || (keyAction == 32)) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 7) {
                if (((keyAction == 16) || (keyAction == 64) || (keyAction == 32)) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 9) {
                // Any key on screen 9 resumes play. A pending sound state is applied once before
                // that.
                if (soundPending) {
                    controller.play(2);
                    soundPending = false;
                }
                handleCommand(1);
                dragging = true;
                // reset() stops the paddle (animated); play starting frees it.
                animated = true;
                updateMenuCursor();
                setPaused(false);
                actionDone = true;
            }
            else if (command == 10) {
                if (clipValid) {
                    if (keyAction == 1) {
                        cursorRow--;
                    }
                    else if (keyAction == 2) {
                        cursorRow++;
                    }
                    if (lastCursorRow != cursorRow) {
                        updateScrollArrows();
                    }
                }
                if (((keyAction == 16) || (keyAction == 64) || (keyAction == 32)) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 5) {
                if ((keyAction == 16) || (keyAction == 32)) {
                    // Confirm appends the current letter, up to 9 characters. keyAction is zeroed
                    // so it doesn't count as a menu confirm.
                    if (currentLine.length() < 9) {
                        currentLine += "" + currentChar;
                    }
                    keyAction = 0;
                }
                else if (keyAction == 64) {
                    keyAction = 16;
                    moved = false;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    moved = false;
                    messageIndex = 2;
                }
                
                if (keyAction == 4) {
                    // The columns clamp at the edges, and moved is set only when the cursor
                    // actually moves.
                    if (cursorColumn <= 0) {
                        cursorColumn = 0;
                    }
                    else {
                        cursorColumn--;
                        moved = true;
                    }
                }
                else if (keyAction == 8) {
                    if (cursorColumn >= columns - 1) {
                        cursorColumn = columns - 1;
                        moved = false;
                    }
                    else {
                        cursorColumn++;
                        moved = true;
                    }
                }
                else if (keyAction == 1) {
                    if (cursorRow <= 0) {
                        cursorRow = 0;
                    }
                    else {
                        cursorRow--;
                        moved = true;
                    }
                }
                else if (keyAction == 2) {
                    if (cursorRow >= colCount - 1) {
                        cursorRow = colCount - 1;
                        moved = false;
                    }
                    else {
                        cursorRow++;
                        moved = true;
                    }
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    // Back on this screen deletes the last character and keeps the screen open,
                    // instead of leaving it.
                    if (messageIndex == 2) {
                        if (currentLine.length() > 0) {
                            currentLine = currentLine.substring(0, currentLine.length() - 1);
                        }
                    }
                    else {
                        menuState = 3;
                    }
                }
                updateCursor(false, true);
            }
            else if (command == 2) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 14) {
                if ((keyAction == 64) || (keyAction == 16) || (keyAction == 32)) {
                    keyAction = 16;
                    messageIndex = 1;
                }
                else if (keyAction == -128) {
                    keyAction = 16;
                    messageIndex = 2;
                }

                if (keyAction == 1) {
                    cursorRow--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    cursorRow++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            keyAction = 0;
        }
    }

    private String aboutText;

    private String caption;
    private String[] captionLines;
    // characters offered on the name entry grid
    private char[] charBuffer;
    private int charCount;
    private int[][] charPositions;
    private int[] cursorRect;
    private int[] highlightRect;
    private int textTop;
    private int lowIndex;
    private int highIndex;
    private String[] softKeyLabels = { "", "" };
    private String[] labelTexts;
    private int[] cellValues;
    private boolean blocksPresent = false;
    private int[] bonusTimers;
    private int bonusIndex;
    public boolean flagU=false;
    private int footerHeight;
    public static Vector effectQueue;
    private boolean bufferDirty;

    public int selectedItem = 0;
    private int initialItemCount;
    public int itemCount = initialItemCount;

    /**
     * Switches to the screen or dialog identified by the given command id.
     */
    final void handleCommand(int nextCommand) {
      needsRedraw = false;
      command = nextCommand;
      if (command == 1001) {
          softKeyLabels[0] = GameDataManager.getString(34);
          softKeyLabels[1] = "";
          initLabels();
          menuItems = labelTexts;
      } else if (command == 20240) {
          short[] actions;
        actions = new short[2];
        actions[0] = 40;
        actions[1] = 37;
          showMessageOptions("",buildMenuText(actions),true,GameDataManager.getString(34),"",0,false,false,true, 0, 0);
      } else if (command == 16) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
          showMessageOptions(GameDataManager.getString(40)+"?",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 2025) {
            controller.stop();
            // Once instructions have been shown, showHud is false and this goes straight on to
            // 2026.
            if( !showHud )
            handleCommand(2026);
            else{
            String instr = "\n"+GameDataManager.getString(80)+"\n\n";
            showMessageOptions("",instr,true,GameDataManager.getString(29),"",0,false,false,false,0,0);
        }
      } else if (command == 2028) {
          showMessageOptions("",GameDataManager.getString(224),true,GameDataManager.getString(29),"",0,false,false,false,0,0);
          runPendingAction();
      } else if (command == 1032) {
        if( !showHud ){
            short[] actions;
        actions = new short[2];
        actions[0] = 19;
        actions[1] = 25;
            String opt = buildMenuText(actions);
            showMessageOptions("{"+GameDataManager.getString(69)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
                return;
            }
            // Shows the instructions first and only then clears showHud, so the next 1032 opens
            // the menu instead.
            handleCommand(2025);
            showHud = false;
      } else if (command == 2024) {
          controller.stop();
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
          showMessageOptions(GameDataManager.getString(35),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 1034) {
          short[] actions;
        actions = new short[3];
        actions[0] = 22;
        actions[1] = 32;
        actions[2] = 5;
          String opt = buildMenuText(actions);
          showMessageOptions("{"+GameDataManager.getString(31)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 14) {
          short[] actions;
        actions = new short[4];
        actions[0] = 19;
        actions[1] = 22;
        actions[2] = 40;
        actions[3] = 37;
          String opt = buildMenuText(actions);
          showMessageOptions("{"+GameDataManager.getString(36)+"}",opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,true,false,true, 0, 0);
      } else if (command == 1) {
          active = true;
          needsRedraw = true;
      } else if (command == 1035) {
          inGame = true;
          repaint();
          String opt = GameDataManager.getString(49);
          showMessageOptions("{"+GameDataManager.getString(1)+"}",opt,false,"",GameDataManager.getString(5),0,false,true,true, 0, 0);
      } else if (command == 1036) {
          showMessageOptions("{"+GameDataManager.getString(2)+"}",aboutText,false,"",GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 2088 || command == 200 || command == 15) {
          short[] actions;
        actions = new short[2];
        actions[0] = 23;
        actions[1] = 24;
          String opt = buildMenuText(actions);
          String instr = "";
          if( command!=200 )
          instr = GameDataManager.getString(5);
          showMessageOptions("{"+GameDataManager.getString(22)+"}",opt,true,GameDataManager.getString(34),instr,0,false,false,true, 0, 0);
          // The initial highlighted option depends on whether the controller is ready.
          if(!controller.enabled){
          cursorRow = 1;
            scrollMenu(true);
          } else {
            cursorRow = 0;
            scrollMenu(false);
          }
      } else if (command == 2089) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);

          showMessageOptions(GameDataManager.getString(33),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);

      } else if (command == 1033) {
          showMessageOptions("{"+GameDataManager.getString(10)+"}",caption,false,"",GameDataManager.getString(5),0,false,true,false,0, 0);
          // After a finished level the run state is reset to 7 lives with zeroed bonus and time
          // records, and the boss flag is cleared, so the next point starts with its own level;
          // the reset comes before layoutHighScores saves, so a restart finds it too.
          if( finishedLevel ){
            bonusScore=0;
            savedLives=lives = 7;
            coinTotal=savedCoins = 0;
            levelCoins=0;
            stage.defeated=0;
            bossToggle=false;
          }
          layoutHighScores();
      } else if (command == 5) {
          // Frees level and buffer memory before the name entry screen is built.
          releaseResources();
          showMessageOptions(""," ",true,GameDataManager.getString(29),GameDataManager.getString(12),layoutTextLines(),false,false,true, 0, 0);
      } else if (command == 6) {
        String optText = buildScoreText();
        showMessageOptions("{"+GameDataManager.getString(16)+"}",optText,true,GameDataManager.getString(29),"",0,true,false,true, 0, 0);
      } else if (command == 7) {
          inGame = true;
          repaint();
          levelCoins=0;
          // Restores lives and time from the values saved at the level start, and rebuilds the
          // running score from the earlier levels.
          lives=savedLives;
          coinTotal=savedCoins;
          bonusScore=0;
          for(int i=0;i<currentPoint;i++)
              bonusScore+=levelScores[i];
          stage.bossRound=false;
          // levelData holds three values per level, and the third marks a level that can host a
          // boss. Level 0 never does.
          if( levelData[currentPoint*3+2]==1 && currentPoint!=0 ){
              // The toggle flips on each start of such a level, so only every second start of a
              // boss level plays the boss.
              if( bossToggle ){
                stage.bossRound=true;
                bossToggle=false;
              }
              else
                bossToggle=true;
          }
          stage.defeated=0;
          blocksPresent=false;
          // bossFlag and bonus must be set before resetRound, since the round reads the stage
          // state.
          resetRound(true);
          if( stage.bossRound )
              showMessageOptions("",GameDataManager.getString(4)+" BOSS",true,GameDataManager.getString(19),"",0,true,false,true, 3, 0);
          else
          showMessageOptions("",GameDataManager.getString(4)+" "+(currentPoint+1),true,GameDataManager.getString(19),"",0,true,false,true, 3, 0);
          bufferDirty=true;
      } else if (command == 9) {
          showMessage(GameDataManager.getString(20),GameDataManager.getString(21),true,false,true,3);
      } else if (command == 10) {
          showMessageOptions("",GameDataManager.getString(messageId),true,GameDataManager.getString(19),"",0,true,false,true, 0, 0);
          setPaused(true);
      } else if (command == 2) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
              showMessageOptions(GameDataManager.getString(13),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 1037) {
          short[] actions;
        actions = new short[2];
        actions[0] = 7;
        actions[1] = 8;
          String opt = buildMenuText(actions);
              showMessageOptions(GameDataManager.getString(33),opt,true,GameDataManager.getString(34),GameDataManager.getString(5),0,false,false,true, 0, 0);
      } else if (command == 3) {
          setPaused(true);
          endMode = true;
        controller.play(3);
          String text = GameDataManager.getString(14);
        if(currentPoint==pointCount-1 && stage.bossRound)
            text+=("\n"+GameDataManager.getString(68));
          showMessageOptions("",text,true,GameDataManager.getString(29),"",0,true,false,true, 3, 0);
      } else if (command == 4) {
          flagU=true;
          setPaused(true);
          finishedLevel=true;
          controller.play(4);
          showMessageOptions("",GameDataManager.getString(15),true,GameDataManager.getString(29),"",0,true,false,true, 3, 0);
      } else if (command == 11) {
        if(imageIndex==0){
            GameDataManager.releaseImage("gfx.obj","logo.png");
            GameDataManager.releaseImage("gfx.obj","ingame.png");
            GameDataManager.releaseImage("gfx.obj",bossImageFile);
            GameDataManager.clearScene();
            GameDataManager.clearTables();
        }
        try{
            currentImage = Image.createImage(GameData.splashImageFiles[imageIndex]);
        } catch (IOException e) {e.printStackTrace();}
        lastSeconds = 0L;
        updateTimerText();
        needsRedraw = true;
      } else if (command == 19) {
        try{
            currentImage = Image.createImage("/cover.png");
        } catch (IOException e) {e.printStackTrace();}
        needsRedraw = true;
      }
    }

    /** Wraps the menu selection around and centers its entry on screen. */
    private void updateMenuCursor() {
      // Wraps both ways, so moving past either end of the menu continues from the other end.
      if (cursorColumn < 0) {
          cursorColumn = menuItems.length - 1;
        } else if (cursorColumn > menuItems.length - 1) {
            cursorColumn = 0;
        }
        // Centers the selected entry horizontally.
        cellValues[0] = (screenWidth>>1) - (GameDataManager.textWidth(menuItems[cursorColumn], (byte) 0) >> 1);
    }

    /** Splits a packed command (offset by 1000, option index in the low 5 bits)
     *  into the selected option and the command, then dispatches it. */
    private void decodeCommand() {
      // Packed commands carry the option index in the low 5 bits, so at most 32 options fit. For
      // example 2090 becomes 1090 here, giving option 2 and command 34, which dispatches 1034.
      command -= 1000;
        cursorColumn = command - ((command >> 5) << 5);
        command >>= 5;
        command += 1000;
        handleCommand(command);
    }

    /** Builds the about text, the caption lines and the main menu entries. */
    private void initTexts() {
        aboutText = DragonBricksMidlet.instance.getAppProperty("MIDlet-Name")+'\n'+DragonBricksMidlet.instance.getAppProperty("MIDlet-Version")+'\n'+GameDataManager.getString(11)+' '+"Sample Studio"+'\n';
        // The 17 caption lines are strings 51 to 67.
        captionLines = new String[17];
        for(int i=0;i<17;i++)
          captionLines[i]=GameDataManager.getString(51+i);
        labelTexts = new String[]{ GameDataManager.getString(0), GameDataManager.getString(10), GameDataManager.getString(31), GameDataManager.getString(1), GameDataManager.getString(2), GameDataManager.getString(3) };
        menuItems = labelTexts;
    }


    /** Frees references to level data, sprite tables, the current image and the offscreen buffer. */
    private void releaseResources() {
          blockPlacements = null;
          objects = null;
          pendingBombs = null;
          currentImage = null;
          layoutCache = null;
          animationFrames = null;
          bonusDrops = null;
          bonusIds = null;
          ballFrames = null;
          bollData = null;
          backgroundMap = null;
          itemPos = null;
          ballData = null;
          backBuffer = null;
          backGraphics = null;
          GameDataManager.collectGarbage();
    }

    /** Creates an empty table of 20 high scores and its numbered caption. */
    private void initHighScores() {
      highScoreNames = new String[20];
        for(int i=0;i<highScoreNames.length;i++) highScoreNames[i]=GameDataManager.getString(41);
        highScores = new int[20];
        // Slot 0 holds the name column's x, after the widest number "20. ". Slots 1..20 hold each
        // score's right-aligned x.
        highScoreX = new int[highScoreNames.length+1];
        highScoreX[0]=margin+GameDataManager.textWidth("20. ", (byte) 0);
        caption = "";
        for(int i=0;i<highScoreNames.length;i++)
            caption+=(i+1)+".\n";
    }

    private void insertHighScore(String name, int score) {
        // Scores are ranked strictly by >, so a new score equal to an existing one goes below it.
        // The entries from i onward move down one place and the last entry is dropped.
        int len = highScoreNames.length;
        for(int i=0;i<len;i++)
            if( score>highScores[i] ){
                if( i!=len ){
                    int end = len - 1;
                    while( end>i )
                    {
                        highScoreNames[end]=highScoreNames[end-1];
                        highScores[end]=highScores[end-1];
                        end--;
                    }
                }
            highScoreNames[i] = name;
                highScores[i]=score;
                break;
            }
    }

    // Right-aligns the score column of the high score table.
    private void layoutHighScores() {
      // Saves before laying out, so the table shown matches what is stored.
      GameDataManager.saveData(true);
      int right=screenWidth-margin-3;
          if( clipValid )
              right-=GameDataManager.frameSize(GameDataManager.atlas, 142, 0);
          for(int i=0;i<highScores.length;i++)
        highScoreX[i+1]=right-GameDataManager.textWidth(highScores[i]+ "", (byte) 0);
    }

    // Lays out the character grid of the name entry screen; returns its height in lines.
    private int layoutTextLines() {
      int gap = 0;
      moved = true;
      cursorColumn = 0;
      cursorRow = 0;
      currentLine = "";
      cursorRect = new int[6];
      highlightRect = new int[5];
      charBuffer = GameDataManager.getString(48).toCharArray();
      charCount  = charBuffer.length;
      int cellWidth = 0;
        for(int i=0;i<charCount;i++){
            int w = GameDataManager.textWidth(""+charBuffer[i], (byte) 0);
            if (w > cellWidth) cellWidth = w;
            }
      int availWidth = (screenWidth>>3)*7;
      int borderTotal = GameDataManager.frameSize(GameDataManager.atlas, 149, 0)<<1;
      int charW = GameDataManager.frameSize(GameDataManager.atlas, 152, 0);
      // Counts the whole characters that fit in 7/8 of the screen after both borders. For example,
      // a width of 176 gives 154 pixels; with borders of 10 and a cell width of 12 that is 12
      // cells.
      int fitColumns = (availWidth-borderTotal)/charW;
      int bW = fitColumns*charW+borderTotal-(margin<<1);
      int baseX = (screenWidth-bW>>1);
      columns=8;
      // Widens the gap until no more than 8 cells of width cellWidth+gap fit in bW, so the grid
      // stays at the 8 fixed columns.
      do{
          gap++;
      }while((bW-gap)/(cellWidth+gap)>8);
      // Centers the 8 cells: half of the leftover width once 8 cells are placed with no gap after
      // the last one.
      int offset = bW-8*(gap+cellWidth)+gap>>1;
      int startX = baseX+offset;
      textTop = charCount/8;
      int cellStep = gap+cellWidth;
      int rowStep = offset+textHeight;
      int col = 0;
      int row = 0;

      charPositions = new int[charCount][2];
      for(int i=0;i<charCount;i++){
          charPositions[i][0]=startX+col*cellStep+(cellWidth-GameDataManager.textWidth(""+charBuffer[i], (byte) 0)>>1);
          charPositions[i][1]=offset+row*rowStep;
          // Starts a new row after every 8th character (indices 7, 15, ...). With 20 characters
          // the loop ends on row 2, and the partial row below makes 3.
          if( i>=8*(row+1)-1 ){
              row++;
              col=0;
        }
          else{
              col++;
          }
      }
      // a partly filled last row still counts
      if(charCount-8*(charCount/8)!=0)
          row++;
        colCount=row;
      updateCursor(true, false);
      // Converts the grid height into message lines plus 2. cellSpan must be nonzero here.
      return row*rowStep/cellSpan+2;
  }

    private void updateCursor(boolean keyboardMode, boolean forceRedraw) {
      if (moved || forceRedraw) {
          if(cursorColumn<0) cursorColumn=0;
          else
          if(cursorColumn>columns-1) { cursorColumn=columns-1; moved=false; }
          if(cursorRow<0) cursorRow=0;
          else
          if(cursorRow>colCount-1) { cursorRow=colCount-1; moved=false; }
          int idx = cursorColumn+cursorRow*columns;
          int maxIdx = charCount;
          // The index falls past the end of a short last row. The cursor is pulled back onto the
          // last existing character, and the row is stepped up when that column does not exist.
          if( idx>=maxIdx ){
              moved = false;
              cursorColumn=idx-columns*(idx/columns)-1;
              cursorRow=colCount-1;
              if( cursorColumn>=charCount-columns*(charCount/columns)-1 ){
                  cursorRow--;
                  cursorColumn++;
          }
              idx=cursorColumn+cursorRow*columns;
        }
          if(idx<charCount) currentChar = charBuffer[idx];
            // Pads the highlight by half a text height on each side of the character.
            highlightRect[0]=charPositions[idx][0]-(textHeight>>1);
            highlightRect[1]=charPositions[idx][1];
            highlightRect[2]=GameDataManager.textWidth(""+currentChar, (byte) 0)+textHeight;
            highlightRect[3]=textHeight+textHeight;
            int baseX = GameDataManager.frameSize(GameDataManager.atlas, 149, 0)<<1;
            int cellW = GameDataManager.frameSize(GameDataManager.atlas, 152, 0);
            int cW = (screenWidth>>3)*7;
            int cursorW = (cW-baseX)/cellW*cellW+baseX-(margin<<1);
            cursorRect[0]=(screenWidth-cursorW>>1)+(cursorW-GameDataManager.textWidth(currentLine, (byte) 0)>>1);
            cursorRect[2]=cursorRect[0]-(textHeight+1>>1);
            cursorRect[4]=GameDataManager.textWidth(currentLine, (byte) 0)+textHeight;
          if( keyboardMode ){
              cursorRect[1]=-(textHeight>>1);
              cursorRect[3]=-(textHeight+1>>1);
              cursorRect[5]=textHeight+textHeight;
          }
      }
      needsRedraw=true;
    }

    // Builds the end-of-round summary and adds the time, item and bonus points to the score.
    private String buildScoreText() {
      long timeSpent = 0;
      String text = GameDataManager.getString(17)+":\n"+bonusScore+"\n";
      if( stage.defeated==0 ){
      updateTimerText();
          text+=GameDataManager.getString(27)+":\n"+timeText+"\n";
          if( endMode ){
              // Without timeLimit the time counts down from 120 seconds. After 45 seconds, 75
              // seconds remain, and at 20 points each that scores 1500. A negative remainder
              // scores 0.
              if( timeLimit > 0 )
                  timeSpent = elapsedMillis / 1000;
              else
                  timeSpent = 120 - elapsedMillis / 1000;
          }
          else
              if( finishedLevel )
                  timeSpent = 0;
          if( timeSpent < 0 )
              timeSpent = 0;
          else{
              if( timeLimit > 0 )
                  timeSpent*=100;
              else
                  timeSpent*=20;
          }
          if( endMode )
          text+=GameDataManager.getString(30)+":\n"+timeSpent+"\n";
          if( levelCoins>0 )
          text+=GameDataManager.getString(67)+":\n"+levelCoins+"*25\n";
      }
      if( stage.defeated>0 )
          text+=GameDataManager.getString(26)+":\n"+stage.defeated+"*1000\n";
      // Adds to bonusScore on every call, so this must run once per round end.
      bonusScore+=(timeSpent+25*levelCoins+1000*stage.defeated);
      int oldS = 0;
      for(int i=0;i<currentPoint;i++)
          oldS+=levelScores[i];
      // Stores only an improvement, so the per-level score is the best one reached. Earlier
      // levels' scores are subtracted first.
      if( levelScores[currentPoint]<bonusScore-oldS )
          levelScores[currentPoint]=bonusScore-oldS;
      text+="\n"+GameDataManager.getString(18)+":\n"+bonusScore;
      layoutLabel(1, bonusScore);
      return text;
    }

    // Joins the entries into lines and sizes the highlight bar to the widest one.
    private String buildMenuText(short[] actions) {
      selectedItem = 0;
      itemCount = actions.length;
        String text = GameDataManager.getString(actions[0]);
      for(int i=1;i<itemCount;i++)
          text+=("\n"+GameDataManager.getString(actions[i]));
      // Sorts actions in place so the widest label comes first. The caller's array is reordered,
      // but the text was joined before the sort and keeps the original order.
      for(int i=0;i<itemCount;i++)
        for(int j=i;j<itemCount;j++)
                if( GameDataManager.textWidth(GameDataManager.getString(actions[i]), (byte) 0) < GameDataManager.textWidth(GameDataManager.getString(actions[j]), (byte) 0) ){
                  short k=actions[i];
            actions[i] = actions[j];
                  actions[j]=k;
                }
        int arg = GameDataManager.textWidth(GameDataManager.getString(actions[0]), (byte) 0);
      highlightRect=new int[4];
        // cellSpan>>1<<1 rounds cellSpan down to even, so the bar has equal padding on both sides.
        highlightRect[0]=(screenWidth-arg>>1)-(cellSpan>>1<<1);
      highlightRect[1]=0;
      highlightRect[2]=arg+(cellSpan>>1<<2);
      highlightRect[3]=textHeight+(cellSpan>>1);
        return text;
    }

    private void scrollMenu(boolean back){
        if (cursorRow >= itemCount) cursorRow = itemCount-1;
        else if( cursorRow<0 ) cursorRow=0;
        // back moves the selection down the list. The bar only moves once the selection passes the
        // visible window of highIndex-lowIndex entries.
        if( back ){
          selectedItem++;
                if(selectedItem<itemCount && selectedItem>highIndex-lowIndex) highlightRect[1]+=cellSpan;
          if(selectedItem>=itemCount) selectedItem = itemCount-1;
        }
        else{
          selectedItem--;
                if(selectedItem>=0 && selectedItem>=highIndex-lowIndex) highlightRect[1]-=cellSpan;
          if(selectedItem<0) selectedItem = 0;
        }
        needsRedraw=true;
    }

    private void layoutButtons(boolean instant) {
        // Sizes are kept in fixed point, shifted left by fixedShift (10 bits, so 1 pixel is 1024).
        paddleWidth = GameDataManager.frameSize(bgLayer,139+paddleSize,0)<<fixedShift;
        int h = GameDataManager.frameSize(bgLayer,139+paddleSize,1)<<fixedShift;
      if( instant ){
            paddleBox[0] = ((screenWidth<<fixedShift)-paddleWidth)>>1;
            paddleBox[2] = ((screenWidth<<fixedShift)+paddleWidth-1)>>1;
      }else{
            // Keeps the centre of the old box while the width changes. paddleBox[4] still holds the
            // previous width here, so it must be updated only afterwards.
            paddleBox[0] = paddleBox[0]+(paddleBox[4]>>1)-(paddleWidth>>1);
            paddleBox[2] = paddleBox[0]+paddleWidth;
      }
        itemSpacing = h / 3;
        paddleBox[1] = ((screenHeight-2*footerHeight/3)<<fixedShift)-h;
        paddleBox[3] = paddleBox[1]+h;
        paddleBox[4] = paddleWidth;
        paddleBox[5] = h;
    }

    // Appends a draw item for a bonus sprite: drawType 0 places it at an object,
    // 1 at the stage box, 17 at a random spot of a matching queued effect.
    private void addDrawItem(int objectIndex, int drawType) {
      int id = 0;
      int px = 0;
      int py = 0;
      if( drawType==0 ){
        id=objects[objectIndex][8];
        px=objects[objectIndex][1];
        py=objects[objectIndex][2];
      }else
      if( drawType==1 ){
        // The id indexes bonusIds as id-1, so it must be at least 1.
        id=objectIndex;
        px=stage.bossBox[1]+(stage.bossBox[3]>>1);
        py=stage.bossBox[2]+(stage.bossBox[4]>>1);
      }
      int bonusW;
      int bonusH;
      if(drawType==17){
        // Type 17 takes its frame from bgLayer instead of bonusSprites, and its id is always 17
        // regardless of objectIndex.
        id=drawType;
        bonusW = GameDataManager.frameSize(bgLayer, bonusIds[id-1], 0)<<fixedShift;
        bonusH = GameDataManager.frameSize(bgLayer, bonusIds[id-1], 1)<<fixedShift;
      }else{
        bonusW = GameDataManager.frameSize(bonusSprites, bonusIds[id-1], 0)<<fixedShift;
        bonusH = GameDataManager.frameSize(bonusSprites, bonusIds[id-1], 1)<<fixedShift;
      }
        bonusDrops[bonusIndex][0] = id;
      int oX=0;
      int oY=0;
      if(drawType==17){
          if( effectQueue.size() > 0 ){
        for(int i=0;i<effectQueue.size();i++){
              int[] bolls=((int[])(effectQueue.elementAt(i)));
                if( bolls[0]==objectIndex ){
                  // Only effects of kinds 35 to 37 that belong to this object give a random spot.
                  // Otherwise px and py stay 0.
                  if( bolls[1]==35 || bolls[1]==36 || bolls[1]==37 ){
                    int bW = bolls[4]-bolls[2]>>1;
                        px=GameDataManager.randomInRange(bolls[2]-bW, bolls[2]+3*bW);
                        py=GameDataManager.randomInRange(bolls[3]-(bolls[5]-bolls[3]), bolls[5]);
                  }
                }
          }
        }
      }else
      if( drawType==1 ){
            oX = -(bonusW>>1);
            oY = -(bonusH>>1);
      } else {
            // Centers the sprite on the block: (block size - sprite size) is shifted by
            // fixedShift-1, which is half the difference in fixed point.
            oX = (blockInfo[blockPlacements[objectIndex][2]][1]-(bonusW>>fixedShift)<<fixedShift-1);
            oY = (blockInfo[blockPlacements[objectIndex][2]][6]-(bonusH>>fixedShift)<<fixedShift-1);
      }
      // Items with id 19 keep whatever coordinates were already in that slot.
      if( bonusDrops[bonusIndex][0]!=19 ){
            bonusDrops[bonusIndex][1] = px+oX;
            bonusDrops[bonusIndex][2] = py+oY;
            bonusDrops[bonusIndex][3] = px+oX+bonusW;
            bonusDrops[bonusIndex][4] = py+oY+bonusH;
            bonusDrops[bonusIndex][5] = py+oY;
      }
        bonusIndex++;
    }

    private void removeDrawItem(int index) {
      // Shifts later items down one slot, so draw order is kept and the freed last slot's timer is
      // cleared.
      for(int i=index+1;i<bonusIndex;i++)
        for(int j=0;j<6;j++){
          bonusDrops[i-1][j]=bonusDrops[i][j];
          bonusTimers[i-1]=bonusTimers[i];
        }
      bonusIndex--;
      bonusTimers[bonusIndex]=0;
    }                    // fixed-point shift for screen coords
    private int[][] sizes;
    private int[] entityTypes;               // objects already hit during one pass
    private int pendingHits;
    boolean[] arrowHeld;
    private boolean paddleActive;
    private boolean bossAwake;
    private int linkCount;
    public int linkTotal;
    public int activeSlot;
    public int[][] slotValues;
    public int[][] groupCounters;

    // Resolves the hits of ball or shot "entity" against the candidate objects and applies their effects.
    private void updateEntities(int source, int kind, int entity, int listMode, int phase) {
        int countIndex = 0;
        int targetSlot = 0;
        int hitFlag = 0;
        int passFlag = 0;
        boolean hasCombo = false;
        boolean hasSpecial = false;
        int collisionResult = 0;
        int outcome = -1;

        // kind -1 tests only the single object "source"; listMode 0 walks every slot in bonusPos;
        // any other mode walks the per-source, per-kind list in animationFrames.
        if (kind == -1) {
            countIndex = 1;
        } else if (listMode == 0) {
            countIndex = bonusPos.length;
        } else {
            countIndex = animationFrames[source][kind].length;
        }

        for (int entityLoop = 0; entityLoop < countIndex; ++entityLoop) {
            if (kind == -1) {
                targetSlot = source;
            } else if (listMode == 0) {
                targetSlot = bonusPos[entityLoop];
                // Dead objects (field 7 at or below zero) are skipped, as are objects whose group
                // has flag 1 set in slotValues; the listMode check here is always true in this
                // branch.
                if (objects[targetSlot][7] <= 0 || (listMode == 0) && slotValues[entityTypes[targetSlot]][1] == 1) {
                    continue;
                }
            } else {
                targetSlot = animationFrames[source][kind][entityLoop] - 1;
                // Entries in these lists are slot numbers plus one, so a zero entry ends the list
                // and stops the whole call, not just this loop.
                if (targetSlot < 0) {
                    return;                       // no more targets
                }

                if (objects[targetSlot][7] <= 0) {
                    continue;
                }

                collisionResult = 0;
                // Linear scan of the slots already resolved in this pass; only the first
                // pendingHits entries of layoutCache are valid.
                for (int cacheLoop = 0; cacheLoop < pendingHits; ++cacheLoop) {
                    if (layoutCache[cacheLoop] == targetSlot) {
                        collisionResult = 1;      // already cached
                        break;
                    }
                }

                if (collisionResult != 0) {
                    continue;                     // skip already hit
                }

                // Record the slot before any overlap test or effect runs, so a target that several
                // lists share is resolved at most once until pendingHits is reset by the caller.
                layoutCache[pendingHits++] = targetSlot;
            }

            // The rectangle overlap test is done only for a moving ball in phase 0; a direct kind
            // -1 call and phase 2 skip it here.
            if (kind != -1 && phase == 0 && !GameDataManager.intersects(ballData[entity][1], ballData[entity][2], ballData[entity][5], ballData[entity][6], objects[targetSlot][1], objects[targetSlot][2], objects[targetSlot][3], objects[targetSlot][4])) {
                continue;
            }
            // Only phase 0 (balls) and phase 2 (shots in bollData) are handled; any other phase
            // leaves the cached slot marked but applies nothing.
            if (phase != 0 && phase != 2) {
                continue;
            }

            // Flags are reset for each target so that one object's type cannot leak into the next.
            hitFlag = 0;
            passFlag = 0;
            hasCombo = false;
            hasSpecial = false;
            collisionResult = 0;
            outcome = -1;
            switch (objects[targetSlot][6]) {
                case 0:
                case 25: {
                    passFlag = 1;
                    break;
                }
                case 1:
                case 5:
                case 4:
                case 2:
                case 3:
                case 30:
                case 33:
                case 34:
                case 38:
                case 39:
                case 41: {
                    hitFlag = 1;
                    break;
                }
                case 19:
                case 1019:
                case 2019:
                case 3019: {
                    hitFlag = 1;
                    // A type 19 object that still has a queued type 19 effect with a positive
                    // timer lets the ball pass through and counts as a combo hit.
                    if (effectQueue.size() > 0) {
                        int effectLoop = 0;
                        while (effectLoop < effectQueue.size()) {
                            int[] effect = (int[]) effectQueue.elementAt(effectLoop);
                            if (effect[0] == targetSlot && effect[1] == 19 && effect[6] > 0) {
                                hasCombo = true;
                                passFlag = 1;
                            }
                            effectLoop++;
                        }
                    }

                    break;
                }
                case 35:
                case 37:
                case 36: {
                    passFlag = 1;
                    break;
                }
                case 6: {
                    hitFlag = 1;
                    collisionResult = 2;
                    break;
                }
                case 7: {
                    hitFlag = 1;
                    collisionResult = 1;
                    break;
                }
                case 8: {
                    hitFlag = 1;
                    collisionResult = 3;
                    break;
                }
                case 9: {
                    hitFlag = 1;
                    collisionResult = 4;
                    break;
                }
                case 10: {
                    passFlag = 1;
                    break;
                }
                case 1010: {
                    passFlag = 0;
                    hitFlag = 1;
                    break;
                }
                case 21:
                case 20:
                case 22:
                case 23:
                case 24: {
                    // Bomb types with field 8 set to -1 have already been queued for detonation,
                    // so they give outcome 1 and pass no hit to the bounce code.
                    if (objects[targetSlot][8] != -1) {
                        hitFlag = 1;
                    } else {
                        outcome = 1;
                        passFlag = 0;
                    }

                    break;
                }
                case 14:
                case 1014: {
                    hitFlag = 1;
                    break;
                }
                case 17:
                case 16:
                case 26: {
                    passFlag = 1;
                    break;
                }
                case 13:
                    hasCombo = true;
                    hasSpecial = true;
                    break;
                default:
                    break;
            }

            // Ball mode in ballData field 8 overrides the type rules: modes 1 to 3 break through
            // everything but the pass-through types, mode 4 always hits, and mode 5 combos only
            // while effectCount is 1.
            if (phase == 0) {
                if (ballData[entity][8] > 0 && ballData[entity][8] < 4) {
                    hasCombo = true;
                    passFlag = 0;
                    if (objects[targetSlot][6] == 0 || objects[targetSlot][6] == 25 || objects[targetSlot][6] == 35 || objects[targetSlot][6] == 37 || objects[targetSlot][6] == 36) {
                        hasCombo = false;
                        passFlag = 1;
                    }
                } else if (ballData[entity][8] == 4) {
                    passFlag = 0;
                    hitFlag = 1;
                } else if (ballData[entity][8] == 5 && effectCount == 1) {
                    hasCombo = true;
                    passFlag = 0;
                }
            }

            if (hitFlag != 0 || passFlag != 0 || hasCombo) {
                if (phase == 0) {
                    // Mode 10 marks the blast box built for the bombs below; it gets outcome 1
                    // without bouncing.
                    if (ballData[entity][8] == 10) {
                        outcome = 1;
                    } else if (ballData[entity][8] > 0 && ballData[entity][8] < 4 && objects[targetSlot][6] != 0
                            && objects[targetSlot][6] != 25 && objects[targetSlot][6] != 35
                            && objects[targetSlot][6] != 37 && objects[targetSlot][6] != 36) {
                        outcome = 1;
                    } else {
                        // Field 0 of an object picks the collision shape: 0 goes to the rectangle
                        // wall test, 1 to bounceOff.
                        if (objects[targetSlot][0] == 0) {
                            outcome = checkWallHit(entity, hasCombo, collisionResult, objects[targetSlot][1], objects[targetSlot][2], objects[targetSlot][3], objects[targetSlot][4]);
                        } else if (objects[targetSlot][0] == 1) {
                            outcome = bounceOff(entity, targetSlot, hasCombo, hasSpecial);
                        }

                        if (ballData[entity][8] == 5) {
                            bossAwake = true;
                        }
                    }
                } else if ((phase == 2) && (GameDataManager.intersects(bollData[entity][1], bollData[entity][2],
                        bollData[entity][3], bollData[entity][4], objects[targetSlot][1], objects[targetSlot][2],
                        objects[targetSlot][3], objects[targetSlot][4]))) {
                    // Shot type 1 leaves a solid target with exactly one hit left before the shot
                    // is removed.
                    if (bollData[entity][0] == 1 && passFlag == 0) {
                        objects[targetSlot][7] = 1;
                    }

                    removeHole(entity);
                    outcome = 1;
                    queueDrawRecord(9, bollData[entity][1] >> this.fixedShift, bollData[entity][2] >> this.fixedShift, (int) animTickB, 0, 0, 0);
                }
            }

            if ((objects[targetSlot][6] == 0 || objects[targetSlot][6] == 25) && outcome >= 0) {
                queueDrawRecord(10, objects[targetSlot][1] >> this.fixedShift, objects[targetSlot][2] >> this.fixedShift,
                        (int) animTickB, 3, 0, 0);
            }

            // Outcomes outside 0 to 4 mean no contact, so nothing below applies.
            if (!(outcome >= 0) || !(outcome <= 4)) {
                continue;
            }

            if (objects[targetSlot][6] != 17 && objects[targetSlot][6] != 16) {
                if (objects[targetSlot][6] == 26) {
                    bonusScore += 1;
                    // Type 26 sends the ball up at 90 degrees, away from the side of the centre it
                    // struck. For an object from 100 to 140 the centre is 120, so a ball at x 120
                    // or less goes left.
                    if (ballData[entity][3] <= objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1)) {
                        ballFlipX[entity] = false;
                    } else {
                        ballFlipX[entity] = true;
                    }
                    angles[entity] = 90;
                } else if ((objects[targetSlot][6] == 35 && objects[targetSlot][10] != 91)
                        || (objects[targetSlot][6] == 36 && objects[targetSlot][10] != 93)
                        || (objects[targetSlot][6] == 37 && objects[targetSlot][10] != 95)) {
                    // Each switch type is set off only once; its frame field 10 is set to 91, 93
                    // or 95 so a later hit fails this test.
                    int[] effect = new int[9];
                    if (objects[targetSlot][6] == 35) {
                        effect[0] = targetSlot;
                        effect[1] = 35;
                        effect[8] = 5;
                        (objects[targetSlot])[10] = 91;
                    } else if (objects[targetSlot][6] == 36) {
                        effect[0] = targetSlot;
                        effect[1] = 36;
                        effect[8] = 7;
                        (objects[targetSlot])[10] = 93;
                    } else if (objects[targetSlot][6] == 37) {
                        effect[0] = targetSlot;
                        effect[1] = 37;
                        effect[8] = 3;
                        (objects[targetSlot])[10] = 95;
                    }

                    effect[6] = 1;
                    // The new effect starts with timer field 6 at 1 and field 7 at 750; field 8
                    // carries a per-type value (5, 7 or 3).
                    effect[7] = 750;
                    effect[2] = objects[targetSlot][1];
                    effect[3] = objects[targetSlot][2];
                    effect[4] = objects[targetSlot][3];
                    effect[5] = objects[targetSlot][4];
                    effectQueue.addElement(effect);
                    drawObject(targetSlot, true);

                    bonusScore += 20;
                }
            } else {
                bonusScore += 15;
                // Types 16 and 17 flip the ball's direction only half the time, then give it a
                // random angle from 0 to 89.
                if ((Math.abs(random.nextInt() % 2)) == 1) {
                    if (outcome == 1) {
                        ballFlipX[entity] = !ballFlipX[entity];
                    } else if (outcome == 2) {
                        ballFlipY[entity] = !ballFlipY[entity];
                    } else if (outcome == 3) {
                        ballFlipX[entity] = !ballFlipX[entity];
                    } else if (outcome == 4) {
                        ballFlipY[entity] = !ballFlipY[entity];
                    }
                }

                angles[entity] = Math.abs(random.nextInt() % 90);
                slowTimer = 7500;
                // Both timers are set to 7500; speeds at or below speedOffsetLimit are raised by
                // speedOffsetStep, then speeds at or above speedOffsetLimit are lowered by it, so a
                // speed equal to speedOffsetLimit after the first loop drops back.
                for (int slotLoop = 0; slotLoop < ballCount; ++slotLoop) {
                    if (ballSpeedOffset[slotLoop] <= speedOffsetLimit) {
                        ballSpeedOffset[slotLoop] = ballSpeedOffset[slotLoop] + speedOffsetStep;
                    }
                }

                fastTimer = 7500;
                for (int slotLoop = 0; slotLoop < ballCount; ++slotLoop) {
                    if (ballSpeedOffset[slotLoop] >= speedOffsetLimit) {
                        ballSpeedOffset[slotLoop] = ballSpeedOffset[slotLoop] - speedOffsetStep;
                    }
                }
            }

            // A mode 4 ball always ends with outcome 0 once it has touched something.
            if (ballData[entity][8] == 4 && outcome >= 0) {
                outcome = 0;
            }

            // Entities from 7 up (the bomb blast box is 8) never pass through, so they always
            // damage what they touch.
            if (entity >= 7) {
                passFlag = 0;
            }

            // Pass-through hits stop here, before any damage or score.
            if (!(outcome >= 0) || !(outcome <= 4) || passFlag != 0) {
                continue;
            }

            if (objects[targetSlot][6] != 13) {
                objects[targetSlot][7]--;     // reduce nyawa
            }

            // Break-through modes 1 to 3 kill the target outright and use up one charge; when the
            // last charge goes the ball drops to mode 0 and takes its normal frame again.
            if (phase == 0) {
                if (ballData[entity][8] > 0 && ballData[entity][8] < 4) {
                    if (objects[targetSlot][6] != 13) {
                        objects[targetSlot][7] = 0;
                    }

                    if (ballData[entity][8] > 1) {
                        ballData[entity][8] = (ballData[entity][8] - 1);
                    } else {
                        this.ballMode = 0;
                        ballData[entity][8] = 0;
                        ballData[entity][9] = 0;
                        this.setCurrentMode(this.ballMode);
                        ballData[entity][7] = ballFrames[0][sizes[entity][1]];
                    }
                } else if (ballData[entity][8] == 5) {
                    if (effectCount == 1 && objects[targetSlot][6] != 13) {
                        objects[targetSlot][7] = 0;
                    }
                } else if (objects[targetSlot][6] == 13) {
                    objects[targetSlot][7] = 1;
                    if (entity < 7) {
                        int collisionIndex = objects[targetSlot][9];
                        if (ballFlipX[entity]) {
                            ballData[entity][1] = objects[collisionIndex][3];
                        } else {
                            ballData[entity][1] = objects[collisionIndex][1] - (sizes[entity][0] << 1);
                        }

                        if (ballFlipY[entity]) {
                            ballData[entity][2] = objects[collisionIndex][4];
                        } else {
                            ballData[entity][2] = objects[collisionIndex][2] - (sizes[entity][0] << 1);
                        }

                        updateBounds(entity, true);
                        ballInPlay[entity] = false;
                        // The centre is worked out in fixed point and shifted down to screen
                        // pixels; the same pattern is used for the other draw records.
                        queueDrawRecord(8, objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1) >> this.fixedShift, objects[targetSlot][2] + (objects[targetSlot][4] - objects[targetSlot][2] >> 1) >> this.fixedShift, (int) animTickB, 1, entity, collisionIndex);
                    }
                }
            }

            if (objects[targetSlot][6] == 4) {
                // Lives stay between 0 and 9: a type 4 hit takes one only above 0, and a type 5
                // item adds one only below 9.
                if (paddleSize > 0) {
                    paddleSize -= 1;
                }

                refreshPlayer(entity);
                // Flags 15 and 9 in collectibleTaken show their message only the first time;
                // clearing the flag stops it from showing again.
                if (collectibleTaken[15]) {
                    collectibleTaken[15] = false;
                    messageId = 240;
                    handleCommand(10);
                }

                showMessage(-3);
            } else if (objects[targetSlot][6] == 5) {           // life item
                if (paddleSize < 9) {
                    paddleSize += 1;
                }

                refreshPlayer(entity);
                bonusScore += 50;
                if (collectibleTaken[9]) {
                    collectibleTaken[9] = false;
                    messageId = 234;
                    handleCommand(10);
                }

                showMessage(-2);
            } else if (objects[targetSlot][6] == 14) {
                objects[targetSlot][7] = 1;
                objects[targetSlot][6] = 1014;
                (objects[targetSlot])[10] = 51;
                drawObject(targetSlot, true);
            } else if (objects[targetSlot][6] == 1010) {
                // Removes the matching entry from the first itemX rows of itemPos by moving later
                // rows down one place, so their order is kept.
                int starLoop = 0;
                while (true) {
                    if (starLoop >= itemX) {
                        break;
                    }

                    if (itemPos[starLoop][0] == targetSlot) {
                        bonusScore += 5;
                        int moveIndex = starLoop;
                        while (moveIndex < itemX - 1) {
                            itemPos[moveIndex][0] = itemPos[moveIndex + 1][0];
                            itemPos[moveIndex][1] = itemPos[moveIndex + 1][1];
                            moveIndex++;
                        }

                        --itemX;
                        break;
                    }

                    starLoop++;
                }
            } else if (objects[targetSlot][6] == 2) {
                bonusScore += 5;
                // Frame field 10 counts hits on types 2 and 3, capped at 350.
                if (objects[targetSlot][10] < 350) {
                    ++(objects[targetSlot])[10];
                }

                if (objects[targetSlot][7] != 0) {
                    if (targetSlot < activeSlot) {
                        drawObject(targetSlot, false);
                    } else {
                        drawObject(targetSlot, true);
                    }
                }
            } else if (objects[targetSlot][6] == 3) {
                bonusScore += 5;
                if (objects[targetSlot][10] < 350) {
                    ++(objects[targetSlot])[10];
                }

                if (objects[targetSlot][7] != 0) {
                    if (targetSlot < activeSlot) {
                        drawObject(targetSlot, false);
                    } else {
                        drawObject(targetSlot, false);
                        drawObject(targetSlot, true);
                    }
                }
            } else if (objects[targetSlot][6] == 30) {
                bonusScore += 200;
                linkTotal = 0;
            } else if (objects[targetSlot][6] == 33) {
                bonusScore += 20;
            } else if (objects[targetSlot][6] == 34) {
                bonusScore += 30;
            } else if (objects[targetSlot][6] == 38) {
                bonusScore += 50;
            } else if (objects[targetSlot][6] == 39) {
                bonusScore += 100;
            } else if (objects[targetSlot][6] == 1) {
                if ((objects[targetSlot][10] != 1) && (objects[targetSlot][10] != 2)) {
                    if ((objects[targetSlot][10] != GameData.bonusBlockFrames[0])
                            && (objects[targetSlot][10] != GameData.bonusBlockFrames[1])) {
                        if (objects[targetSlot][10] == GameData.bonusBlockFrames[2]) {
                            bonusScore += 10;
                        } else {
                            bonusScore += 5;
                        }
                    } else {
                        bonusScore += 15;
                    }
                } else {
                    bonusScore += 7;
                }
            } else if (objects[targetSlot][6] == 41) {

                bonusScore += 10;
                ++linkCount;
                // linkCount is raised before it is used as an index, so row 0 of flyingBlocks is
                // never written here; the continue skips the destroy handling below for this type.
                flyingBlocks[linkCount][0] = objects[targetSlot][10];
                flyingBlocks[linkCount][1] = objects[targetSlot][9];
                flyingBlocks[linkCount][2] = targetSlot;
                drawObject(targetSlot, false);
                continue;
            } else if (objects[targetSlot][6] == 21 || objects[targetSlot][6] == 20
                    || objects[targetSlot][6] == 22 || objects[targetSlot][6] == 23
                    || objects[targetSlot][6] == 24) {    // bombs

                if (objects[targetSlot][6] == 21 || objects[targetSlot][6] == 20) {
                    bonusScore += 2;
                } else if (objects[targetSlot][6] == 24) {
                    bonusScore += 50;
                } else {
                    bonusScore += 35;
                }

                // blastStarted makes sure only one blast is started at a time; bombs reached while
                // it is set are queued in pendingBombs and marked with field 8 set to -1.
                if (!blastStarted) {
                    int bombRadius = 0;
                    int bombPadX = 0;         // expand depending on item type
                    int bombPadY = 0;
                    boolean horizontalExpand = false;
                    boolean verticalExpand = false;

                    int itemCenterX = objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1);
                    int itemCenterY = objects[targetSlot][2] + (objects[targetSlot][4] - objects[targetSlot][2] >> 1);

                    if (objects[targetSlot][6] == 21) {
                        // Types 21 and 20 blast in a square of radius 1.5 or 3 times itemY; 22
                        // spans the full screen width, 23 the full height and 24 both, in fixed
                        // point (width << shift).
                        bombRadius = 3 * itemY >> 1;
                    } else if (objects[targetSlot][6] == 20) {
                        bombRadius = 3 * itemY;
                    } else if (objects[targetSlot][6] == 22) {
                        bombPadX = screenWidth << fixedShift;
                        horizontalExpand = true;
                    } else if (objects[targetSlot][6] == 23) {
                        bombPadY = screenHeight << fixedShift;
                        verticalExpand = true;
                    } else if (objects[targetSlot][6] == 24) {
                        bombPadX = screenWidth << fixedShift;
                        bombPadY = screenHeight << fixedShift;
                        horizontalExpand = true;
                        verticalExpand = true;
                    }

                    // Entity 8 is used as a blast box: fields 1 and 2 are its top left corner, 3
                    // and 4 its centre, and 5 and 6 its bottom right corner.
                    ballData[8][1] = itemCenterX - bombRadius - bombPadX;
                    ballData[8][2] = itemCenterY - bombRadius - bombPadY;
                    ballData[8][3] = itemCenterX;
                    ballData[8][4] = itemCenterY;
                    ballData[8][5] = itemCenterX + bombRadius + bombPadX;
                    ballData[8][6] = itemCenterY + bombRadius + bombPadY;

                    sizes[8][0] = bombRadius + bombPadX + bombPadY;

                    // A row or column blast is thickened by half the bomb's own height or width,
                    // so it covers the bomb's whole row or column.
                    if (horizontalExpand) {
                        int step = objects[targetSlot][4] - objects[targetSlot][2] >> 1;
                        ballData[8][2] = ballData[8][2] - step;
                        ballData[8][6] = ballData[8][6] + step;
                    } else if (verticalExpand) {
                        int step = objects[targetSlot][3] - objects[targetSlot][1] >> 1;
                        ballData[8][1] = ballData[8][1] - step;
                        ballData[8][5] = ballData[8][5] + step;
                    }

                    ballData[8][8] = 10;
                    blastStarted = true;

                    // The blast is resolved right away through the ball hit path using entity 8 in
                    // mode 10, for both calls.
                    handleBallHit(8, 0, 0, 0);
                    handleBallHit(8, 0, 1, 0);
                } else {
                    pendingBombs[pendingBombCount++] = (short) targetSlot;
                    (objects[targetSlot])[8] = -1;
                }
            } else if (objects[targetSlot][6] == 19 || objects[targetSlot][6] == 1019
                    || objects[targetSlot][6] == 2019) {

                bonusScore += 10;
                // The next frame number follows the index saved in the last matching type 19
                // effect, plus one; adding 1000 to the type stops it from counting as a fresh type
                // 19 again.
                int indexValue = 0;
                if (effectQueue.size() > 0) {
                    int scanIndex = 0;
                    while (scanIndex < effectQueue.size()) {
                        int[] effect = (int[]) effectQueue.elementAt(scanIndex);
                        if (effect[0] == targetSlot && effect[1] == 19) {
                            indexValue = effect[8];
                        }
                        scanIndex++;
                    }
                }

                objects[targetSlot][6] += 1000;
                objects[targetSlot][10] = GameData.crackFrames[indexValue++];
                drawObject(targetSlot, false);

                int[] bonusEffect = new int[9];
                bonusEffect[0] = targetSlot;
                bonusEffect[1] = 19;
                bonusEffect[6] = 2250;
                bonusEffect[7] = 2250;
                bonusEffect[8] = indexValue;
                effectQueue.addElement(bonusEffect);

                // randomInRange is given the array length as its upper bound, so it must exclude
                // that bound to stay a valid index.
                queueDrawRecord(GameData.defaultBreakEffects[GameDataManager.randomInRange(0, GameData.defaultBreakEffects.length)], objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1) >> this.fixedShift, objects[targetSlot][2] + (objects[targetSlot][4] - objects[targetSlot][2] >> 1) >> this.fixedShift, (int) animTickB, 0, 0, 0);
            } else if (objects[targetSlot][6] == 0) {
                bonusScore += 10;
            } else if (objects[targetSlot][6] == 7) {
                bonusScore += 15;
            } else if (objects[targetSlot][6] == 6) {
                bonusScore += 15;
            } else if (objects[targetSlot][6] == 8) {
                bonusScore += 15;
            } else if (objects[targetSlot][6] == 9) {
                bonusScore += 15;
            } else if (objects[targetSlot][6] == 25 || objects[targetSlot][6] == 35
                    || objects[targetSlot][6] == 36 || objects[targetSlot][6] == 37) {
                objects[targetSlot][7] = 1;
            }

            // When a target is destroyed, only slots below activeSlot lower their group counters;
            // linkTotal drops only for solid scoring types and never goes below zero.
            if (objects[targetSlot][7] == 0) {                         // object destroyed
                if (targetSlot < activeSlot) {
                    for (int slotCounter = 0; slotCounter < groupCounters.length; ++slotCounter) {
                        if (groupCounters[slotCounter][4] == entityTypes[targetSlot]) {
                            groupCounters[slotCounter][0] -= 1;
                        }
                    }
                }

                if ((objects[targetSlot][6] != 0)
                        && (objects[targetSlot][6] != 25)
                        && (objects[targetSlot][6] != 17)
                        && (objects[targetSlot][6] != 26)
                        && (objects[targetSlot][6] != 16)
                        && (objects[targetSlot][6] != 13)
                        && (objects[targetSlot][6] != 5)
                        && (objects[targetSlot][6] != 4)
                        && (objects[targetSlot][6] != 35)
                        && (objects[targetSlot][6] != 37)
                        && (objects[targetSlot][6] != 36)
                        && (linkTotal > 0)) {
                    --linkTotal;
                }

                arrowHeld[1] = true;
                layoutLabel(1, bonusScore);
                // A positive field 8 means the object drops something, which is added before the
                // slot is released.
                if (objects[targetSlot][8] > 0) {
                    addDrawItem(targetSlot, 0);
                }

                onObjectDestroyed(targetSlot);
            }
        }
    }

    /**
     * Rebuilds the button layout and, if a ball is held on the paddle, puts it centred on the
     * paddle and one ball diameter above it.
     */
    public final void refreshPlayer(int source) {
        layoutButtons(false);
        clampHorizontal(0);

        if (catchEnabled) {
            if (paddleActive) {
                ballData[heldBall][1] = (paddleBox[0] + (paddleWidth >> 1) - sizes[heldBall][0]);
                ballData[heldBall][2] = (paddleBox[1] - (sizes[heldBall][0] << 1));
                updateBounds(heldBall, true);
            }
        }
    }

    private int[] cursor;
    private boolean cursorRight;
    private boolean cursorUp;
    private boolean cursorActive;
    public boolean[] blockActive;
    public int[][] levelGrid;
    private int[] angleOffset;

    private int[][][] motionOffsets;
    private int[] angle;
    private int currentGroup;

    long deltaX;
    long deltaY;
    private int speedShift;
    public int maxSpeed;

    private boolean spawnBlocked;
    private boolean spawnPaused;
    private int bollCount;
    private int shotSpeed;
    private int itemHeight;
    private int[] magicEye;
    public int magicEyeMaxSpeed;
    public int magicEyeSpeed = 0;
    public int magicEyeAccel;
    public int[][] frameInfo;

    /**
     * Recomputes the border coordinates of a ball from its position and size.
     */
    private void updateBounds(int type, boolean b) {

        // Calculate vertical borders
        ballData[type][4] = ballData[type][2] + this.sizes[type][0];
        ballData[type][6] = ballData[type][4] + this.sizes[type][0];

        // also update the horizontal borders?
        if (b) {
            // Calculate horizontal borders
            ballData[type][3] = ballData[type][1] + this.sizes[type][0];
            ballData[type][5] = ballData[type][3] + this.sizes[type][0];

        }
    }

    /**
     * Order matters: tracks move objects first, then balls, movement, drops, holes and the magic
     * eye; linked objects only advance while the stage is not paused.
     */
    private void updateAll() {
        if (!stage.bossRound) {
            updateTracks();
        }

        updateEntities();
        updateMovement();
        updateBullets();
        updateShots();
        updateMagicEye();

        if (!stage.bossRound) {
            updateLinkedObjects();
        }

        // While paused, only the stage tick advances; tracks and linked objects stay frozen, but
        // balls, drops and holes still update.
        if (stage.bossRound) {
            stage.update();
        }

        if (this.cursorActive) {
            updateCursor();
        }
    }

    private void updateMagicEye() {
        if (this.magicEyeOn) {
            int ball = 0;
            int eyeWidth;

            // Picks the highest-indexed visible ball; if none of the first 7 is visible it falls
            // back to ball 0.
            for (int i = 0; i < 7; i++) {
                if (ballInPlay[i]) {
                    ball = i;
                }
            }

            // Width of the eye in fixed point; with fixedShift 10 a 20 pixel frame gives
            // 20480.
            eyeWidth = GameDataManager.frameSize(blockSprites, 79, 0) << this.fixedShift;

            // When dragging, the eye is centred on the ball directly and no easing runs this
            // frame.
            if (catchEnabled) {
                this.magicEye[1] = ballData[ball][3] - (eyeWidth >> 1);
                return;
            }

            int state = 0;

            // state is -1 when the ball is left of the eye, +1 when right of it, 0 when it is
            // inside it.
            if (ballData[ball][3] < this.magicEye[1]) {
                magicEye[0] = 1;
                state = -1;
            } else if (ballData[ball][3] > this.magicEye[1] + eyeWidth) {
                magicEye[0] = 2;
                state = 1;
            }

            int delta = 0;
            int time = (int) frameDelta;

            if (state != 0) {
                int phase1, phase2;

                // phase1 is the time left before magicEyeSpeed reaches magicEyeMaxSpeed at rate
                // magicEyeAccel; beyond that the rest of the frame runs at top speed as phase2.
                // magicEyeAccel must not be zero.
                if ((phase1 = (this.magicEyeMaxSpeed - Math.abs(this.magicEyeSpeed)) / this.magicEyeAccel) > time) {
                    phase1 = time;
                    phase2 = 0;
                } else {
                    phase2 = time - phase1;
                }

                int velocity1 = this.magicEyeAccel * phase1;

                // updates ball values
                this.magicEyeSpeed += state * velocity1;

                // dL = vL * t
                delta = state * (this.magicEyeMaxSpeed * phase2 + ((velocity1 * phase1) / 2));

            } else if (this.magicEyeSpeed != 0) {
                // Determine the direction of motion.
                int co = this.magicEyeSpeed / Math.abs(this.magicEyeSpeed);

                int v, vel2;

                // Braking time is capped by the frame time, so magicEyeSpeed reaches exactly 0
                // without changing sign.
                if ((v = Math.abs(this.magicEyeSpeed) / this.magicEyeAccel) > time) {
                    vel2 = time;
                } else {
                    vel2 = v;
                }

                int v1 = this.magicEyeAccel * vel2;

                this.magicEyeSpeed += -co * v1;

                // l = (v1 * v2) / 2
                delta = co * (v1 * vel2) / 2;
            }

            if (this.magicEyeSpeed != 0) {
                // The distance is kept ten times too large; e.g. delta 5120 moves the eye by 512
                // fixed-point units, half a pixel.
                this.magicEye[1] += delta / 10;
            }

            // is the eye too far to the left?
            if (this.magicEye[1] < cameraX) {
                this.magicEye[1] = cameraX; // reset to the minimum
                paddleSpeed = 0; // stops the paddle

                // is the eye too far to the right?
            } else if (this.magicEye[1] + eyeWidth > fieldRight) {
                // reset to the maximum
                this.magicEye[1] = fieldRight - eyeWidth;
                paddleSpeed = 0; // stops the paddle
            }
        }
    }

    private void updateBullets() {
        // The shared effect clock advances once per frame; it is reset below only after every drop
        // has been checked, so all drops see the same value this frame.
        GameDataManager.trailTimer += this.frameDelta;
        int translateY;

        // move the falling drops

        for (int i = 0; i < this.bonusIndex; i++) {
            // Each drop keeps its own elapsed time; its fall offset is a curve of that time, not
            // an accumulated speed.
            this.bonusTimers[i] = (int) (this.bonusTimers[i] + this.frameDelta);

            // The curve goes from 0 to twice the screen height; the result is shifted into fixed
            // point.
            translateY = GameDataManager.computeCurveShifted(0L, screenHeight << 1, 8192L, this.bonusTimers[i], 20L) << this.fixedShift;

            // Index 5 holds the spawn top, so the drop's top is always recomputed from spawn plus
            // offset and does not drift.
            this.bonusDrops[i][2] = this.bonusDrops[i][5] + translateY;

            // Type 17 takes its height from the background sheet; every other type from the bonus
            // sheet. Types start at 1, hence the -1 into bonusIds.
            if (this.bonusDrops[i][0] == 17) {
                this.bonusDrops[i][4] = this.bonusDrops[i][5] + (GameDataManager.frameSize(bgLayer, bonusIds[this.bonusDrops[i][0] - 1], 1) << this.fixedShift) + translateY;
            } else {
                this.bonusDrops[i][4] = this.bonusDrops[i][5] + (GameDataManager.frameSize(bonusSprites, bonusIds[this.bonusDrops[i][0] - 1], 1) << this.fixedShift) + translateY;
            }

            // Is the drop too far down?
            if (this.bonusDrops[i][2] > this.fieldBottom) {
                // remove drop
                removeDrawItem(i);
            }

            // spawn a trail effect on the drop when the effect timer has run out
            if (GameDataManager.trailTimer > GameDataManager.frameMillis) {
                if (effectsOn) {
                    // The random index is taken in 0..length, so trailFrameSets must not be empty.
                    final int rnd = GameDataManager.randomInRange(0, GameDataManager.trailFrameSets.length);

                    int[] v0 = GameDataManager.trailFrameSets[rnd];

                    int v1 = this.bonusDrops[i][1] >> this.fixedShift;

                    int v2 = this.bonusDrops[i][2] >> this.fixedShift;

                    // The shift binds after the subtraction, so this is the drop's width in
                    // pixels.
                    int v3 = this.bonusDrops[i][3] - this.bonusDrops[i][1] >> this.fixedShift;

                    // Effects are only added when effects are enabled, but the timer is still
                    // reset below.
                    this.gfx.addEffect(v0, v1, v2, v3, 1, 100, 270, 300, 90, 300, 70);
                }
            }
        }

        if (GameDataManager.trailTimer > GameDataManager.frameMillis) {
            GameDataManager.trailTimer = 0;
        }
    }

    /**
     * Stops the ball's horizontal movement.
     */
    private void resetScroll() {
        // Clearing gapTime and gapEnd makes the next updateMovement fall through all branches, so
        // no distance is added until a key sets them again.
        gapTime = 0;
        gapEnd = 0;
        direction = 0;
        paddleSpeed = 0;
    }

    /**
     * Moves the ball horizontally from the times its direction was held and released.
     */
    private void updateMovement() {

        // Horizontal movement only runs while animated is set.
        if (!this.animated) {
            return;
        }

        long s;
        long delta = 0;

        // s is the release time (gapEnd) or 0 if the key is still held; gapTime is the press time
        // or 0.
        if (gapEnd != 0) {
            s = gapEnd;
        } else {
            s = 0;
        }

        // t is measured from startTime, so gapTime and gapEnd must be on the same clock.
        final long t = System.currentTimeMillis() - startTime;

        int dir;

        // Is the ball moving?
        if ((dir = this.direction) != 0) {
            long vl, vLast;
            long vl2, vLast2;
            long vStep;

            // Still held: accelerate towards the top speed.
            if (gapTime > 0 && s == 0) {
                // v1 = t - p0
                gapTime = t - gapTime;

                // v2 = ((bl - vl) / ay)
                vl2 = (maxSpeed - Math.abs(paddleSpeed)) / paddleAccel;

                // Check the held time.
                if (gapTime > vl2) {
                    // p0 = p0 - v2
                    gapTime -= vl2;
                }

                // If the movement is right.
                if (dir == 1) {
                    // SetL = vl + (ay * v2)
                    paddleSpeed = (int) (paddleSpeed + dir * (paddleAccel * vl2));
                } // If the movement is left.
                else if (dir == -1) {
                    // SetL = vl - (ay * v2)
                    paddleSpeed = (int) (paddleSpeed - dir * (paddleAccel * vl2));
                }

                // dL = bL * p0 + (ay * v2 * v2 / 2)
                delta = dir * (maxSpeed * (int) gapTime + (paddleAccel * vl2 * vl2 / 2L));

                // p0 = t
                gapTime = t;

            } else if (s >= gapTime && gapTime > 0 && s > 0) {
                // Pressed, then released: accelerate, then brake.
                // v1 = p1 - p0
                gapTime = s - gapTime;

                // v3 = t - p1
                vl2 = t - s;

                // v2 = ((bl - vl) / ay)
                vl = (maxSpeed - Math.abs(paddleSpeed)) / paddleAccel;

                if (gapTime > vl) {
                    gapTime -= vl;
                }

                if (dir == 1) {
                    paddleSpeed = (int) (paddleSpeed + dir * (paddleAccel * vl));
                } else if (dir == -1) {
                    paddleSpeed = (int) (paddleSpeed - dir * (paddleAccel * vl));
                }

                // dL = bL * p0 + (ay * v2 * v2 / 2)
                vLast2 = dir * (maxSpeed * (int) gapTime + (paddleAccel * vl * vl / 2L));

                // time needed to brake to a stop
                if ((vLast = Math.abs(paddleSpeed) / paddleAccel) > vl2) {
                    s = vLast - vl2;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = paddleAccel * vLast;

                if (dir == 1) {
                    paddleSpeed = (int) (paddleSpeed - dir * vStep);
                } else if (dir == -1) {
                    paddleSpeed = (int) (paddleSpeed + dir * vStep);
                }

                delta = vLast2 + dir * (vStep * vLast / 2L);

                // Press time is cleared, so later frames take the braking-only branch.
                gapTime = 0;
            } else if (gapTime > s && gapTime > 0 && s > 0) {
                // Released, then pressed again: brake, then accelerate.
                gapTime = s - gapTime; // v1 = a1 - a0
                vl2 = t - s; // v3 = t - a1

                if ((vLast = Math.abs(paddleSpeed) / paddleAccel) > vl2) {
                    s = vLast - vl2;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = paddleAccel * vLast;

                if (dir == 1) {
                    paddleSpeed = (int) (paddleSpeed - dir * vStep);
                } else if (dir == -1) {
                    paddleSpeed = (int) (paddleSpeed + dir * vStep);
                }

                vLast2 = dir * (vStep * vLast / 2L);

                // v2 = (bL - vL) / ay
                vLast = (maxSpeed - Math.abs(paddleSpeed)) / paddleAccel;

                if (gapTime > vLast) {
                    gapTime -= vLast;
                }

                vStep = paddleAccel * vLast;

                if (dir == 1) {
                    paddleSpeed = (int) (paddleSpeed + dir * vStep);
                } else if (dir == -1) {
                    paddleSpeed = (int) (paddleSpeed - dir * vStep);
                }

                delta = vLast2 + dir * (maxSpeed * (int) gapTime + vStep * vLast / 2L);

                // p0 = 0
                gapTime = 0;

            } else // Released: only brake.
            if (gapTime == 0 && s > 0) {
                // v3 = t - a1
                long vl3 = t - s;

                if ((vLast = Math.abs(paddleSpeed) / paddleAccel) > vl3) {
                    s = vLast - vl3;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = paddleAccel * vLast;

                if (dir == 1) {
                    paddleSpeed = (int) (paddleSpeed - dir * vStep);
                } else if (dir == -1) {
                    paddleSpeed = (int) (paddleSpeed + dir * vStep);
                }

                delta = dir * (vStep * vLast / 2L);
            }

            // Divide the distance by 10 to get more accuracy without floating point.
            delta /= 10;

            this.paddleBox[0] += delta;
            // Index 2 is the right edge, kept as left plus width.
            this.paddleBox[2] = this.paddleBox[0] + this.paddleBox[4];

            // Set on every frame where the ball moves.
            this.firstLevelFlag = true;

            // handle horizontal collision
            if (clampHorizontal((int) delta) == false) {
                // is a held ball carried along?
                if (this.catchEnabled && this.ballHeld) {
                    // is the held ball too far to the left?
                    if (ballData[this.heldBall][1] < cameraX + borderOffset) {
                        // force X at minimum
                        ballData[this.heldBall][1] = cameraX + 1 + borderOffset;
                        // The held ball sits two sizes above the top of paddleBox.
                        ballData[this.heldBall][2] = this.paddleBox[1] - (this.sizes[this.heldBall][0] << 1);

                        // update hitbox
                        updateBounds(this.heldBall, true);

                        // is the ball too far to the right?
                    } else if (ballData[this.heldBall][5] > fieldRight - borderOffset) {
                        // force X at max
                        ballData[this.heldBall][1] = fieldRight - (this.sizes[this.heldBall][0] << 1) - 1 - borderOffset;
                        ballData[this.heldBall][2] = this.paddleBox[1] - (this.sizes[this.heldBall][0] << 1);

                        // update hitbox
                        updateBounds(this.heldBall, true);

                    } else {
                        //update the position
                        ballData[this.heldBall][1] += delta;

                        // update hitbox
                        ballData[this.heldBall][3] = ballData[this.heldBall][1] + this.sizes[this.heldBall][0];
                        ballData[this.heldBall][5] = ballData[this.heldBall][3] + this.sizes[this.heldBall][0];
                    }
                }
            }
        }

        // Keeps the remaining brake time in gapEnd; when braking ends early, s is 0, which ends
        // the release phase.
        if (this.gapEnd != 0) {
            gapEnd = s;
        }
    }

    /**
     * Handles ball movement.
     */
    private void updateEntities() {
        // Balls stop once keyboardLocked is set (level cleared or time out).
        if (keyboardLocked) {
            return;
        }

        for (int i = 0; i < this.ballCount; i++) {
            // is this ball visible and active?
            if (this.ballInPlay[i] && this.ballLaunched[i]) {
                // The velocity update sets deltaX and deltaY for this ball before it is moved.
                updateBallVelocity(i); // update this ball's velocity

                // does the ball move to X?
                if (ballFlipX[i]) {
                    ballData[i][1] += deltaX;
                } else {
                    ballData[i][1] -= deltaX;
                }

                // does the ball move to the Y?
                if (this.ballFlipY[i]) {
                    ballData[i][2] += deltaY;
                } else {
                    ballData[i][2] -= deltaY;
                }

                //update  ball's position
                updateBounds(i, true);
            }
        }
    }

    /**
     * Initializes the compass.
     */
    private void initCursor() {
        cursor = new int[4];
        aimAngle = 0;
        cursorRight = true;
        cursorUp = true;
        // The shift binds as fixedShift - 1, so the width is halved while moving into fixed point:
        // the cursor is centred on the ball.
        this.cursor[2] = this.paddleBox[0] + (this.paddleBox[4] >> 1) - (GameDataManager.frameSize(bgLayer, 261, 0) << this.fixedShift - 1);
        this.cursor[3] = this.paddleBox[1] - (this.paddleBox[5] >> 1);

        // The first ball starts moving right, matching cursorRight.
        ballFlipX[0] = true;
    }

    /**
     * Handles the compass that draws to the correct position.
     */
    private void updateCursor() {
        // The sweep radius is twice the frame width, in pixels.
        int radius = GameDataManager.frameSize(bgLayer, 261, 0) << 1;

        // change the position to follow ball
        this.cursor[2] = paddleBox[0] + (paddleBox[4] >> 1) - (radius << this.fixedShift - 2);
        this.cursor[3] = paddleBox[1] - (paddleBox[5] >> 1);

        // update correct coordinate based on direction
        if (this.cursorRight) {
            this.cursor[0] = this.cos(this.aimAngle) * radius;
        } else // Move to the left.
        {
            this.cursor[0] = -this.cos(this.aimAngle) * radius;
        }

        this.cursor[1] = -this.sin(this.aimAngle) * radius;

        // Move upwards.
        if (this.cursorUp) {
            // The swing advances 112 units per second, scaled by frame time: a 50 ms frame adds 5
            // (5600 >> 10).
            aimAngle += (112 * frameDelta >> fixedShift);
        } else {
            aimAngle -= (112 * frameDelta >> fixedShift);
        }

        // has the swing passed its lower end?
        if (aimAngle < 0) {
            // alter direction
            this.cursorRight = !this.cursorRight;
            this.cursorUp = !this.cursorUp;
            this.aimAngle = 0;
            ballFlipX[0] = !ballFlipX[0];
        }

        // has the swing reached its upper end?
        if (this.aimAngle > 60) {
            // alter direction
            this.cursorUp = !this.cursorUp;
            this.aimAngle = 60;
        }
    }

    private static final long BUZZ_PERIOD = 2250;

    /**
     * Spawns holes on a timer and moves the existing ones up.
     */
    private void updateShots() {
        // is the shooting bonus on?
        if (this.shootingOn && this.spawnPaused == false && this.spawnBlocked == false) {
            // is the timer gone to 0?
            if (itemTimer > 0) {
                // The timer may go below zero; the next hole comes on the frame after.
                itemTimer -= this.frameDelta;
            } else // create a new hole.
            {
                // reset timer
                itemTimer = (int) BUZZ_PERIOD;

                addHole();
            }
        }

        // are there any holes?
        if (this.bollCount > -1) {
            // Gets the size of the hole.
            int size = GameDataManager.frameSize(bgLayer, 171, 1) << (this.fixedShift - 1);

            for (int i = 0; i < this.bollCount + 1; i++) {
                // is this slot in use?
                if (bollData[i][0] != -1) {
                    // move the hole upwards.
                    bollData[i][2] -= frameDelta * this.shotSpeed;
                    bollData[i][4] -= frameDelta * this.shotSpeed;

                    // has it left the top of the playfield?
                    if (bollData[i][2] + size <= cameraY) {
                        // Removes a hole.
                        removeHole(i);
                    }
                }
            }
        }
    }

    private void updateLinkedObjects() {
        int delta = 0;
        long spun = 0;

        // Runs in a linked list.
        for (int i = 0; i < this.linkCount + 1; i++) {
            // if this is an active item
            if (flyingBlocks[i][2] != -1) {
                // Only objects of type 41 take their direction from the log; others keep -1 and do
                // not move.
                int direction = -1;

                // Distance this frame: itemHeight times frame time, scaled down by speedShift.
                spun = this.itemHeight * (int) frameDelta >> this.speedShift;

                delta = flyingBlocks[i][2];

                // holds the direction of an object.
                if (objects[delta][6] == 41) {
                    direction = flyingBlocks[i][1];
                }

                // Does the object move up, up-right or up-left?
                if (direction == 0 || direction == 4 || direction == 7) {
                    // move up.
                    objects[delta][2] -= spun;
                    objects[delta][4] -= spun;

                    // Has it left the top?
                    if (objects[delta][4] < cameraY) {
                        // remove it from the list.
                        removeLink(i);
                    }
                }

                // Does the object move right, up-right or down-right?
                if (direction == 1 || direction == 4 || direction == 5) {
                    // move right.
                    objects[delta][1] += spun;
                    objects[delta][3] += spun;

                    // Is it too far to the right?
                    if (objects[delta][1] > fieldRight) {
                        // remove it from the list.
                        removeLink(i);
                    }
                }

                // Does the object move down, down-right or down-left?
                if (direction == 2 || direction == 5 || direction == 6) {
                    // move down.
                    objects[delta][2] += spun;
                    objects[delta][4] += spun;

                    // Is it too far down?
                    if (objects[delta][2] > this.fieldBottom) {
                        // remove it from the list.
                        removeLink(i);
                    }
                }

                // Does the object move left, down-left or up-left?
                if (direction == 3 || direction == 6 || direction == 7) {
                    // move left.
                    objects[delta][1] -= spun;
                    objects[delta][3] -= spun;

                    // Is it too far to the left?
                    if (objects[delta][3] < cameraX) {
                        // remove it from the list.
                        removeLink(i);
                    }
                }
            }
        }
    }

    /**
     * Handles an object that has a route to tread.
     */
    private void updateTracks() { // handles paths for objects
        int vel = (int) frameDelta;

        // interval between 0 and the amount of sections
        for (int index = 0; index < this.groupCounters.length; index++) {
            // is the nested section enabled?
            if (groupCounters[index][0] > 0) {
                int group = this.groupCounters[index][4];

                // see if this section has no motion on
                if (this.slotValues[group][1] == 1) {
                    continue;
                }

                // offset of the motion type's state: path 0, rotation 3, pulse 6
                int e = 0;

                if (groupCounters[index][2] == 0) {
                    e = 0;
                } else if (groupCounters[index][2] == 1) {
                    e = 3;
                } else if (groupCounters[index][2] == 2) {
                    e = 6;
                }

                int o = groupCounters[index][3];

                int pos = this.levelGrid[group][e];

                // Point data for the current step: frameInfo holds x, y, pause and run time.
                int frameIdx = groupCounters[index][5 + pos];

                int sta;

                // Is the section pausing (even state)?
                if ((sta = this.levelGrid[group][1 + e]) == 0 || sta == 2
                        || sta == 4 || sta == 6
                        || sta == 8 || sta == 10
                        || sta == 12 || sta == 14
                        || sta == 16) {
                    // wait until the pause is over.
                    if (this.levelGrid[group][2 + e] < frameInfo[frameIdx][2]) {
                        this.levelGrid[group][2 + e] += (vel);
                    } else {
                        this.levelGrid[group][2 + e] = 0;

                        // Only state 0 moves on to 1; any other even state is set back to 0.
                        if (this.levelGrid[group][1 + e] == 0) {
                            this.levelGrid[group][1 + e] = 1;
                        } else {
                            this.levelGrid[group][1 + e] = 0;
                        }
                    }
                } else if (this.levelGrid[group][2 + e] < frameInfo[frameIdx][3]) {
                    // advance the running section, clamped to its duration.
                    if (this.levelGrid[group][2 + e] + vel >= frameInfo[frameIdx][3]) {
                        this.levelGrid[group][2 + e] = frameInfo[frameIdx][3];
                    } else {
                        this.levelGrid[group][2 + e] += vel;
                    }

                    if (e == 0) {
                        // find the next point along the path.
                        int h = 0;
                        // is the route run forwards?
                        if (o == 0 || o == 2 && blockActive[index] || o == 3 && !blockActive[index]) {
                            // end of the route has not yet been reached?
                            if (this.groupCounters[index][1] - 1 > this.levelGrid[group][0]) {
                                h = this.levelGrid[group][0] + 1;
                            } else {
                                h = 0;
                            }
                            // is the route run backwards?
                        } else if (o == 1 || o == 2 && !blockActive[index] || o == 3 && blockActive[index]) // Is the start of the route not reached yet?
                        {
                            if (this.levelGrid[group][0] > 0) {
                                h = this.levelGrid[group][0] - 1;
                            } else {
                                h = this.groupCounters[index][1] - 1;
                            }
                        }

                        int nextFrame = this.groupCounters[index][5 + h];

                        // Determine the distance between the current and the next point.
                        int stepX = (frameInfo[nextFrame][0] - frameInfo[frameIdx][0]);
                        int stepY = (frameInfo[nextFrame][1] - frameInfo[frameIdx][1]);

                        // Find the share to add.
                        int t = ((levelGrid[group][2] << fixedShift) / frameInfo[frameIdx][3]);

                        long ex = t * stepX;
                        long ey = t * stepY;

                        int f = groupCounters[index][5];
                        int temx, temy;

                        // apply the offset to all objects of the group.
                        for (int n = 0; n < this.slotValues[group][0]; n++) {
                            int t0 = this.slotValues[group][(n + 4)];

                            // is this object active?
                            if (objects[t0][7] > 0) {
                                // update position.
                                this.motionOffsets[t0][0][0] = (int) ex;
                                this.motionOffsets[t0][0][1] = (int) ey;

                                // is this not the first point?
                                if (pos != 0) {
                                    // add the distance from the first point.
                                    temx = (frameInfo[frameIdx][0] - frameInfo[f][0]) << fixedShift;
                                    motionOffsets[t0][0][0] += temx;

                                    temy = (frameInfo[frameIdx][1] - frameInfo[f][1]) << fixedShift;
                                    motionOffsets[t0][0][1] += temy;
                                }
                            }
                        }

                        // Is the section circular motion?
                    } else if (e == 3) {
                        // find the angle to add.
                        int f = ((frameInfo[frameIdx][1] << fixedShift) / frameInfo[frameIdx][3]);
                        long zAng = f * levelGrid[group][5];
                        zAng = 1 + (zAng >> fixedShift);

                        int ang = 0;

                        // add the angle to the loop, based on the method.
                        if (o == 0) {
                            ang = this.angle[index] + (int) zAng;
                        } else if (o == 1) {
                            // Mode 1 rotates the other way by mirroring the angle.
                            ang = (360 - this.angle[index]) - (int) zAng;
                        } else if (o == 2) {
                            if (blockActive[index]) {
                                ang = (this.angle[index] + (int) zAng);
                            } else {
                                ang = (this.angle[index] - (int) zAng);
                            }
                        } else if (o == 3) {
                            if (blockActive[index]) {
                                ang = (360 - this.angle[index]) + (int) zAng;
                            } else {
                                ang = (360 - this.angle[index]) - (int) zAng;
                            }
                        }

                        // Rotate all objects of this group around the centre.
                        for (int n = 0; n < this.slotValues[group][0]; n++) {
                            int t = this.slotValues[group][(n + 4)];

                            // is the object active?
                            if (objects[t][7] > 0) {
                                // Find the distance between the object and the centre.
                                int gop1 = (objects[t][3] - objects[t][1]) >> 1;
                                int gop2 = (objects[t][4]
                                        - objects[t][2]) >> 1;

                                int px = blockPlacements[t][0] + (gop1 >> this.fixedShift);
                                int xr = Math.abs(this.slotValues[group][2]
                                        - px);

                                int py = blockPlacements[t][1] + (gop2 >> this.fixedShift);
                                int yr = Math.abs(this.slotValues[group][3]
                                        - py);

                                // add the object's own angle.
                                int objAng = ang + this.angleOffset[t];

                                // Only one wrap is done, so the angle offset plus the base angle
                                // must stay below 720.
                                if (objAng >= 360) {
                                    objAng -= 360;
                                }

                                // The radius is the distance of the object's centre from the group
                                // centre, in pixels.
                                int rad = isqrt(xr * xr + yr * yr);
                                // The sign of the sine is set by quadrant, so the y offset follows
                                // screen coordinates, where y grows downwards.
                                if (objAng >= 90
                                        && (objAng < 180
                                        || objAng >= 270)) {
                                    this.motionOffsets[t][1][0] = ((slotValues[group][2] << fixedShift)
                                            + rad * cos(objAng))
                                            - (px << fixedShift);

                                    this.motionOffsets[t][1][1] = ((slotValues[group][3] << fixedShift)
                                            + rad * sin(objAng))
                                            - (py << fixedShift);

                                } else {
                                    this.motionOffsets[t][1][0] = ((slotValues[group][2] << fixedShift)
                                            + rad * cos(objAng))
                                            - (px << fixedShift);

                                    this.motionOffsets[t][1][1] = ((slotValues[group][3] << fixedShift)
                                            - rad * sin(objAng))
                                            - (py << fixedShift);
                                }
                            }
                        }

                        // the rotation offsets are now set.
                        rotationOffsetsSet = true;
                    } else if (e == 6) {
                        // Scale the distance to the center point.
                        for (int n = 0; n < this.slotValues[group][0]; n++) {
                            int t = this.slotValues[group][(n + 4)];

                            // is this object active?
                            if (objects[t][7] > 0) {
                                // step per tick of the section
                                int co = ((frameInfo[frameIdx][1] - 10) << this.fixedShift) / frameInfo[frameIdx][3];

                                int add = Math.abs(this.animFrames[index] - co * this.levelGrid[group][8]);

                                // scale the rotation offset, if there is one.
                                if (this.rotationOffsetsSet) {
                                    int x = this.motionOffsets[t][1][0] * add;
                                    int y = this.motionOffsets[t][1][1] * add;

                                    // Shifts out the fixed point, then divides by 10 to turn
                                    // tenths into a factor.
                                    x = (x >> fixedShift);
                                    x /= 10;

                                    y = (y >> fixedShift);
                                    y /= 10;

                                    motionOffsets[t][2][0] = x;
                                    motionOffsets[t][2][1] = y;
                                } else {
                                    // get half of the width
                                    int hx = this.blockInfo[blockPlacements[t][2]][1] >> 1;

                                    // distance of the object's center to the group's center.
                                    int x = blockPlacements[t][0] + hx - slotValues[group][2];

                                    // get half of the height
                                    int hy = this.blockInfo[blockPlacements[t][2]][6] >> 1;

                                    int y = blockPlacements[t][1] + hy - slotValues[group][3];

                                    motionOffsets[t][2][0] = (x * add) / 10;
                                    motionOffsets[t][2][1] = (y * add) / 10;
                                }
                            }
                        }
                    }
                } else // the section is finished: move on to the next one.
                {
                    // set the section's timer back to 0.
                    this.levelGrid[group][2 + e] = 0;

                    if (e == 0) {
                        // is the route run forwards?
                        if (o == 0 || o == 2 && blockActive[index] || o == 3 && !blockActive[index]) {
                            // end of the route has not yet been reached?
                            if (this.groupCounters[index][1] - 1 > this.levelGrid[group][0]) {
                                this.levelGrid[group][0]++;
                            } else {
                                this.levelGrid[group][0] = 0;
                            }
                            // is the route run backwards?
                        } else if (o == 1 || o == 2 && !blockActive[index] || o == 3 && blockActive[index]) // Is the start of the route not reached yet?
                        {
                            if (this.levelGrid[group][0] > 0) {
                                this.levelGrid[group][0]--;
                            } else {
                                this.levelGrid[group][0] = this.groupCounters[index][1] - 1;
                            }
                        }

                        // are we in patrolling mode?
                        if (o >= 2) {
                            int inp;

                            // are we at either end of the route?
                            if ((inp = this.levelGrid[group][0]) == 0 || inp == (this.groupCounters[index][1] - 1)) {
                                // alter patrol direction
                                blockActive[index] = !blockActive[index];
                            }
                        }
                    } else if (e == 3) {
                        rotationOffsetsSet = true;

                        // Modes 0 and 1 turn on, wrapping past 360; patrol modes swing between 0
                        // and the section angle.
                        if (o <= 1) {
                            // advance the angle, wrapping past 360 degrees.
                            if (angle[index] < (360 - frameInfo[frameIdx][1])) {
                                angle[index] += frameInfo[frameIdx][1];
                            } else {
                                angle[index] -= 360 - frameInfo[frameIdx][1];
                            }
                        } else if (o >= 2) {
                            // swing between 0 and the section's angle.
                            if (angle[index] < frameInfo[frameIdx][1]) {
                                this.angle[index] = frameInfo[frameIdx][1];
                            } else {
                                angle[index] = 0;
                            }
                        }

                        // are we in patrolling mode?
                        if (o >= 2) {
                            // alter patrol direction
                            blockActive[index] = !blockActive[index];
                        }

                    } else {
                        // The pulse toggles between no scale and its final scale, so the next run
                        // goes back the other way.
                        if (animFrames[index] == 0) {
                            // calculate finish value
                            animFrames[index] = ((frameInfo[groupCounters[index][5]][1] - 10) << this.fixedShift);
                        } else {
                            animFrames[index] = 0;
                        }
                    }

                    if (this.levelGrid[group][1 + e] == 0) {
                        this.levelGrid[group][1 + e] = 1;
                    } else {
                        this.levelGrid[group][1 + e] = 0;
                    }
                }

                // does the next entry belong to the same group?
                if ((index + 1) < this.groupCounters.length) {
                    // When the next entry is for the same group, positions are written only after
                    // the last of them, so all offsets add up first.
                    if (group == this.groupCounters[(index + 1)][4]) {
                        continue;
                    }
                }

                // update positions
                for (int n = 0; n < this.slotValues[group][0]; n++) {
                    int t = this.slotValues[group][(n + 4)];

                    // is this object active?
                    if (this.objects[t][7] != 0) {
                        // add all distances together and apply to current position.
                        this.objects[t][1] = ((blockPlacements[t][0] << this.fixedShift)
                                + (motionOffsets[t][0][0]
                                        + motionOffsets[t][1][0]
                                        + motionOffsets[t][2][0]));

                        this.objects[t][2] = ((blockPlacements[t][1] << this.fixedShift)
                                + (motionOffsets[t][0][1]
                                        + motionOffsets[t][1][1]
                                        + motionOffsets[t][2][1]));

                        this.objects[t][3] = (((blockPlacements[t][0] + this.blockInfo[blockPlacements[t][2]][1]) << this.fixedShift)
                                + (motionOffsets[t][0][0]
                                        + motionOffsets[t][1][0]
                                        + motionOffsets[t][2][0]));

                        this.objects[t][4] = (((blockPlacements[t][1] + this.blockInfo[blockPlacements[t][2]][6]) << this.fixedShift)
                                + (motionOffsets[t][0][1]
                                        + motionOffsets[t][1][1]
                                        + motionOffsets[t][2][1]));
                    }
                }

            } // if group is enabled
        } // for loop
    }

    /**
     * Marks the entry free, then shrinks linkCount past all trailing free entries so the loop
     * stops at the last used one.
     */
    private void removeLink(int index) {
        // An object that crosses two edges in one frame is removed once.
        if (this.flyingBlocks[index][2] == -1) {
            return;
        }
        this.linkTotal--;
        this.flyingBlocks[index][2] = -1;

        for (int i = this.linkCount; i > -1; i--) {
            if (this.flyingBlocks[i][2] == -1) {
                this.linkCount--;
                continue;
            }

            break;
        }
    }

    private void restart(boolean boo) {
        // The timer is updated first; respawns, phase, effects and counters follow in that order.
        updateTimer();

        updateRespawns(boo);
        updatePhase(false);

        gfx.updateEffects();
        updateTimers();
    }
	
	private static long lastTime = 0L;
	static SpriteSheet altSheet 			= null;
	private int[] clipRect = {0, 0, 0, 0, 0, 0}; 					//前回のsc値
	private boolean comboActive 	= false;
	
	private int titleLineCount;
	private int[] cursorInfo 	= {0,0,0};// カーソル
	private int[] arrowPos 	= {0,0,0,0,0,0};
	private short topRightTileIndex;
	
	
	private int[] arrowAnim = {0,0}; 			//アニメーション

	private boolean arrowDirty = false;
	private int gridRows 		= 0;
	private int[][][] cellBuffer;
	private int[][] cellCounts;
	private int cellCapacity;
	boolean chainFinished;
	private int fastTimer;
	private int ballTimer;
	private int flashTimer;
	private int pauseTimer;
	private int freezeTimer;
	private boolean chainBroken;
	private int hitX;
	public int frameNumber = 0; 

	/**
	 * Each timer counts down by frameDelta, and its expiry action runs once, on the frame it would
	 * reach zero or below.
	 */
	private void updateTimers() {
		if (timerMs - this.frameDelta > 0L) {
			this.timerMs -= this.frameDelta;
		} else {
			// The overshoot carries into the next 187 ms period so the phase does not drift; for
			// example timerMs 10 and frameDelta 30 give 10 - 30 + 187 = 167.
			this.timerMs = (this.timerMs - (int)this.frameDelta + 187);
			// bobCounter swings between -1 and 1, one step per period, and stays one extra period
			// at each end while the direction flips.
			if (!bobDirection) {
				if (bobCounter < 1) bobCounter++;
				else bobDirection = true;
			} else {
				if (bobCounter > -1) bobCounter--;
				else bobDirection = false;
			}
		}

		if (slowTimer > 0) {
			if (slowTimer - this.frameDelta > 0L) {
				slowTimer -= this.frameDelta;
			} else {
				slowTimer = 0;
				// When the timer expires, speed goes back to speedBase and every speed at or below
				// speedOffsetLimit is raised by speedOffsetStep.
				this.speed = this.speedBase;
				for (int i = 0; i < ballCount; i++) {
					if (ballSpeedOffset[i] <= speedOffsetLimit) ballSpeedOffset[i] += speedOffsetStep;
				}
			}
		}

		if (fastTimer > 0) {
			if (fastTimer - this.frameDelta > 0L) {
				fastTimer -= frameDelta;
			} else {
				fastTimer = 0;
				this.speed = this.speedBase;
				for (int i = 0; i < ballCount; i++) {
					if (ballSpeedOffset[i] >= speedOffsetLimit) ballSpeedOffset[i] -= speedOffsetStep;
				}
			}
		}

		if (ballTimer > 0) {
			if (ballTimer - this.frameDelta > 0L) {
				ballTimer -= this.frameDelta;
			} else {
				ballTimer = 0;
				setCurrentMode(0);
			}
		}

		if (flashTimer > 0) {
			if (flashTimer - this.frameDelta > 0L) {
				flashTimer -= this.frameDelta;
				if (chainBroken) {
					chainBroken = false;
					int hitOffset = (GameDataManager.frameSize(bgLayer,
							184, 0) - GameDataManager.frameSize(bgLayer, 179, 0)) >> 1;
					// Horizontal overlap test in pixels. paddleBox holds fixed-point values with
					// fixedShift fractional bits, so with fixedShift 10 a value of 51200 is pixel
					// 50.
					if (hitX - hitOffset <= paddleBox[2] >> fixedShift
							&& hitX + GameDataManager.frameSize(bgLayer, 179, 0)
							>= paddleBox[0] >> fixedShift) {
						showMessage(-1);
						if (paddleSize > 0) paddleSize--;
						layoutButtons(false);
						clampHorizontal(0);
						if (pauseTimer == 0) {
							// The 3750 ms pause starts only if none is already running, and speed
							// drops to 35% of speedBase during it; for example speedBase 1000 gives 350.
							pauseTimer = 3750;
							this.speed = 35 * this.speedBase / 100;
						}
						// Moving hitX far off screen means the same flash cannot register a second
						// hit.
						hitX = -1000;
					}
					queueDrawRecord(
							4,
							GameDataManager.randomInRange(
									cameraX >> fixedShift, (fieldRight >> fixedShift)
									- GameDataManager.frameSize(bgLayer, 184, 0)),
							(paddleBox[1] >> fixedShift)
							- GameDataManager.frameSize(bgLayer, 179, 1),
							(int) animTickB, 2, 0, 0);
				}
			} else {
				flashTimer = 0;
				chainBroken = false;
			}
		}

		if (pauseTimer > 0) {
			if (pauseTimer - this.frameDelta > 0L) {
				pauseTimer -= this.frameDelta;
			} else {
				pauseTimer = 0;
				this.speed = this.speedBase;
			}
		}

		if (freezeTimer > 0) {
			if (freezeTimer - this.frameDelta > 0L) {
				freezeTimer -= this.frameDelta;
			} else {
				freezeTimer = 0;
				chainFinished = true;
				resetScroll();
			}
		}

		if (effectQueue.size() > 0) {
			for (int i = 0; i < effectQueue.size(); i++) {
				int[] entry = (int[]) effectQueue.elementAt(i);
				// Entry slots: [0] object index, [1] kind, [6] countdown in ms, [7] reload value,
				// [8] repeats left.
				if (entry[6] > 0) {
					if (entry[6] - this.frameDelta > 0L) {
						entry[6] -= this.frameDelta;
					} else {
						if (entry[1] == 19) {
							entry[6] = 0;
							drawObject(entry[0], true);
						} else if ((entry[1] == 35) || (entry[1] == 36)
								|| (entry[1] == 37)) {
							if (entry[8] > 0) {
								// Kinds 35 to 37 re-arm from entry[7] until entry[8] runs out,
								// then leave the queue and free their slot.
								entry[6] = entry[7];
								addDrawItem(entry[0], 17);
								entry[8]--;
							} else {
								effectQueue.removeElementAt(i--);
								clearEffectSlot(entry[0]);
							}
						}
					}
				}
			}
		}

	}

	private void updateRespawns(boolean flag) {
		for (int i = 0; i < itemX; i++) {
			// itemPos rows are {object index, ms left}; each expiry re-arms 2250 ms, carrying the
			// overshoot.
			if (itemPos[i][1] - this.frameDelta > 0L) {
				itemPos[i][1] -= this.frameDelta;
			} else {
				itemPos[i][1] = 2250 + itemPos[i][1] - (int)this.frameDelta;
				int objIndex = itemPos[i][0];
				// State 1010 always returns to 10. The change from 10 to 1010 happens only when
				// flag is set.
				if (objects[objIndex][6] == 1010) {
					objects[objIndex][6] = 10;
					objects[objIndex][10] = 42;
					drawObject(objIndex, true);
				} else if (flag) {
					objects[objIndex][6] = 1010;
					objects[objIndex][10] = 2;
					drawObject(objIndex, true);
				}
			}
		}
	}

	// table lookup by quadrant, angle in degrees 0..359
	private int sin(int angle) {
		if (angle < 90) {
			return sinTable[angle];
		} else if (angle < 180) {
			return sinTable[180 - angle];
		} else if (angle < 270) {
			return -sinTable[angle - 180];
		} else {
			return -sinTable[360 - angle];
		}
	}
	
	private int cos(int angle) {
		if (angle < 90) {
			return sineTable[angle];
		} else if (angle < 180) {
			return sineTable[180 - angle];
		} else if (angle < 270) {
			return -sineTable[angle - 180];
		} else {
			return -sineTable[360 - angle];
		}
	}
	
	// grid cell range covered by an object, clamped to the grid
	private int[] getTileBounds(int left, int top, int right, int bottom, int source, int index, int list) {
		int arr[] = new int[5];
		if (source == 0) {
			// A nonzero objects[index][0] marks a square given by x, y and size [5]. The -1 keeps
			// an edge lying exactly on a cell boundary in the lower cell; for example x 64, size
			// 32, shift 5 gives cells 1 to 2.
			if (objects[index][0] == 0) {
				left = objects[index][1] >> cellShift;
				top = objects[index][2] >> cellShift;
				right = objects[index][3] >> cellShift;
				bottom = objects[index][4] >> cellShift;
			} else {
				left = objects[index][1] - 1 >> cellShift;
				top = objects[index][2] - 1 >> cellShift;
				right = objects[index][1] + objects[index][5] - 1 >> cellShift;
				bottom = objects[index][2] + objects[index][5] - 1 >> cellShift;
			}
		}
		else if (source == 1) {
			if (list == 0) {
				left = ballData[index][1] >> cellShift;
				top = ballData[index][2] >> cellShift;
				right = ballData[index][5] >> cellShift;
				bottom = ballData[index][6] >> cellShift;
			} else if (list == 1) {
				left = bonusDrops[index][1] >> cellShift;
				top = bonusDrops[index][2] >> cellShift;
				right = bonusDrops[index][3] >> cellShift;
				bottom = bonusDrops[index][4] >> cellShift;
			} else if (list == 2) {
				left = bollData[index][1] >> cellShift;
				top = bollData[index][2] >> cellShift;
				right = bollData[index][3] >> cellShift;
				bottom = bollData[index][4] >> cellShift;
			}
		}
		// Clamps to a grid of gridCols columns by gridRows rows, so bounds that are partly
		// off-grid still land in edge cells.
		if (left < 0) left = 0;
		if (right < 0) right = 0;
		if (top < 0) top = 0;
		if (bottom < 0) bottom = 0;
		if (left >= gridCols) left = gridCols - 1;
		if (right >= gridCols) right = gridCols - 1;
		if (top >= gridRows) top = gridRows - 1;
		if (bottom >= gridRows) bottom = gridRows - 1;
		arr[0] = left;
		arr[1] = top;
		arr[2] = right;
		arr[3] = bottom;
		return arr;
	}
	
	/**
	 * Stores index + 1 so that 0 can mean an empty slot. When all cellCapacity slots are taken,
	 * the object is not added to that cell.
	 */
	private void addToCell(int i, int j, int k) {
		for (int l = 0; l < cellCapacity; l++) {
			if (cellBuffer[i][j][l] == 0) {
				cellBuffer[i][j][l] = k + 1;
				cellCounts[i][j]++;
				return;
			}
		}
	}

	private void initSortIndex(int from, int to) {
		bonusPos = new int[activeSlot];
		for (int i = from; i < to; i++) bonusPos[i] = i;

	}
	
	private void buildCellLists(int from, int to, boolean flag) { // cell show obj lists
		if (stage.bossRound) return;
		for (int j = from; j < to; j++) {
			int bounds[];
			// With flag set, slots below activeSlot whose type has value 1 are skipped, and so are
			// objects whose [7] is not positive.
			if ((!flag || (j >= activeSlot || slotValues[entityTypes[j]][1] != 1) && objects[j][7] > 0) && (bounds = getTileBounds(0, 0, 0, 0, 0, j, 0))[4] != 1) {
				int minT = bounds[0];
				int minY = bounds[1];
				int maxT = bounds[2];
				int maxY = bounds[3];
				if (minT == maxT) {
					addToCell(minT, minY, j);
					if (minY != maxY) {
						for (int i1 = minY + 1; i1 <= maxY; i1++)
							addToCell(minT, i1, j);

					}
				} else {
					for (int i1 = minT; i1 <= maxT; i1++) {
						addToCell(i1, minY, j);
						if (minY != maxY) {
							for (int j1 = minY + 1; j1 <= maxY; j1++)
								addToCell(i1, j1, j);

						}
					}
				}
			}
		}

		// Only a full rebuild copies each cell list into animationFrames, with arrays sized
		// exactly to the count.
		if(!flag) {
			for (int k = 0; k < gridCols; k++) {
				for (int l = 0; l < gridRows; l++) {
					int i1 = cellCounts[k][l];
					animationFrames[k][l] = new int[i1];
					for (int k1 = 0; k1 < i1; k1++) {
						animationFrames[k][l][k1] = cellBuffer[k][l][k1];
					}
				}
			}
		}
	}

	private void updatePhase(boolean flag) {
		if (!bossAwake)
			return;
		// effectCount only moves forward: 0 to 1 grows the matching balls, and 1 to 2 shrinks them
		// back and ends the phase. Each step runs at most once.
		if (effectCount == 0 && flag) {
			effectCount = 1;
			for (int i = 0; i < ballCount; i++) {
				if (ballInPlay[i] && ballData[i][8] == 5 && ballData[i][9] == 3) {
					// Grows each edge outward by 1.5 * itemY; for example itemY 8 gives 12. The
					// shrink step below must use the same amount to restore the box.
					int j = 3 * itemY >> 1;
					ballData[i][1] -= j;
					ballData[i][2] -= j;
					ballData[i][5] += j;
					ballData[i][6] += j;
					sizes[i][0] += j;
					ballData[i][7] = 6;
					queueDrawRecord(9, ballData[i][3] >> fixedShift, ballData[i][4]
							>> fixedShift, (int) animTickB, 0, 0, 0);
				}
			}
		} else if ((effectCount == 1) && !flag) {
			effectCount = 2;
			for (int k = 0; k < ballCount; k++) {
				if (ballInPlay[k] && ballData[k][8] == 5 && ballData[k][9] == 3) {
					int l = 3 * itemY >> 1;
					ballData[k][1] += l;
					ballData[k][2] += l;
					ballData[k][5] -= l;
					ballData[k][6] -= l;
					sizes[k][0] -= l;
					ballData[k][8] = 0;
					ballData[k][9] = 0;
					ballData[k][7] = ballFrames[ballData[k][9]][sizes[k][1]];
				}
			}
			setCurrentMode(0);
			bossAwake = false;
		}
	}

	private void layoutMessage(String messageTitle, String messageBody, int fixedRows,
			boolean inPlayField, boolean fullSize, boolean centerAllLines, int widthFraction,
			int boxPlacement, boolean showPointer) {
		int l = 0;
		int i1 = 0;
		actionDone = true;
		int j1 = cameraY >> fixedShift;
		int k1 = bannerHeight;
		int l1 = GameDataManager.frameSize(GameDataManager.atlas, 159, 1)
				+ 4;
		if (boxPlacement == 0 || boxPlacement == 1) {
			// The default width is 15/16 of the screen, rounded to a multiple of 16; 176 gives 15
			// * 11 = 165. A nonzero widthFraction gives widthFraction/(widthFraction+1) of the
			// screen instead.
			if (widthFraction != 0)
				l = widthFraction * screenWidth / (widthFraction + 1);
			else
				l = 15 * (screenWidth >> 4);
			if (inPlayField)
				i1 = screenHeight - j1 - k1;
			else
				i1 = screenHeight - l1;
		} else if ((boxPlacement == 2) || (boxPlacement == 3)) {
			l = screenWidth;
			i1 = backBuffer.getHeight();
		}
		int marginX = GameDataManager.frameSize(GameDataManager.atlas, 149,
				0) << 1;
		int i2 = GameDataManager.frameSize(GameDataManager.atlas, 152,
				0);

		if (messageTitle!=""){
			messageBody = messageTitle + "\n\n" + messageBody;
		}

		if (fullSize) l = screenWidth;
		// The box width is rounded down to whole border tiles, so the text width is j2 minus both
		// margins.
		int tileCount = (l - marginX) / i2;
		int j2 = marginX + tileCount * i2;
		if (messageTitle=="")
			titleLineCount = 0;
		else {
			lines = GameDataManager.wrapText(messageTitle, (byte) 0, j2 - (margin << 1));
			// Title lines come first in lines, and titleLineCount holds their count plus one for
			// the blank separator line.
			titleLineCount = lines.length + 1;
		}
		lines = GameDataManager.wrapText(messageBody, (byte) 0, j2 - (margin << 1));
		highIndex = lines.length;
		if (fixedRows != 0) {
			for (int k2 = highIndex; k2 < fixedRows; k2++)
				messageBody = messageBody + "\n";

			lines = GameDataManager.wrapText(messageBody, (byte) 0, j2 - (margin << 1));
			highIndex = lines.length;
		}
		int boxX = screenWidth - j2 >> 1;
		// lowIndex is how many rows fit. When all lines fit, it shrinks to the line count, unless
		// fullSize forces full height.
		lowIndex = (i1 - (margin << 1)) / cellSpan;
		if (highIndex < lowIndex && !fullSize)
			lowIndex = highIndex;
		int boxH = lowIndex * cellSpan + (margin << 1);
		int l2 = 0;
		if (fixedRows > 0) lowIndex = fixedRows;
		if (boxPlacement == 0) {
			if (inPlayField)
				l2 = j1 + (screenHeight - j1 - k1 - boxH >> 1);
			else
				l2 = screenHeight - l1 - boxH >> 1;
		} else if (boxPlacement == 1) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH + 2;
		} else if (boxPlacement == 2) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH - 2;
		} else if (boxPlacement == 3) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH - 2;
		}
		// buttonRects collects border tiles as {x, y, frame}: the top row, then the side pairs,
		// then the bottom row.
		buttonCount = 0;
		buttonRects[buttonCount][0] = boxX;
		buttonRects[buttonCount][1] = l2;
		buttonRects[buttonCount++][2] = 149;
		int k2 = boxX + GameDataManager.frameSize(GameDataManager.atlas, 149,
				0);
		for (int i3 = 0; i3 < tileCount; i3++) {
			buttonRects[buttonCount][0] = k2;
			buttonRects[buttonCount][1] = l2;
			buttonRects[buttonCount++][2] = 152;
			k2 += GameDataManager.frameSize(GameDataManager.atlas, 152,
					0);
		}

		lineX = new int[highIndex];
		if (centerAllLines) {
			for (int k3 = 0; k3 < highIndex; k3++)
				lineX[k3] = boxX
						+ margin
						+ (j2 - (margin << 1) - GameDataManager
								.textWidth(lines[k3], (byte) 0) >> 1);

		} else {
			for (int j3 = 0; j3 < titleLineCount; j3++)
				lineX[j3] = boxX
						+ margin
						+ (j2 - (margin << 1) - GameDataManager
								.textWidth(lines[j3], (byte) 0) >> 1);

			int l3 = 0;
			if (command != 1033) {
				for (int i4 = titleLineCount; i4 < highIndex; i4++) {
					int i5;
					if ((i5 = GameDataManager.textWidth(lines[i4],
							(byte) 0)) > l3)
						l3 = i5;
				}

				l3 = 1 + (j2 - (margin << 1) - l3 >> 1);
			}
			for (int j4 = titleLineCount; j4 < highIndex; j4++)
				lineX[j4] = boxX + margin + l3;
		}

		textTop = l2 + margin;
		topRightTileIndex = (short) buttonCount;
		buttonRects[buttonCount][0] = k2;
		buttonRects[buttonCount][1] = l2;
		buttonRects[buttonCount++][2] = 155;
		int rowY = l2 + GameDataManager.frameSize(GameDataManager.atlas, 149,
				1);
		clipRect[0] = boxX + margin;
		clipRect[1] = l2 + margin - 1;
		int endY = l2 + lowIndex * cellSpan;
		for (; rowY < endY; rowY += GameDataManager.frameSize(GameDataManager.atlas, 151,
				1)) {
			buttonRects[buttonCount][0] = k2;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 153;
			buttonRects[buttonCount][0] = boxX;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 151;
		}

		buttonRects[buttonCount][0] = boxX;
		buttonRects[buttonCount][1] = rowY;
		buttonRects[buttonCount++][2] = 150;
		int k4 = boxX + GameDataManager.frameSize(GameDataManager.atlas, 149,
				0);
		for (int j5 = 0; j5 < tileCount; j5++) {
			buttonRects[buttonCount][0] = k4;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 154;
			k4 += GameDataManager.frameSize(GameDataManager.atlas, 154,
					0);
		}

		clipRect[2] = k4 - clipRect[0];
		clipRect[3] = (lowIndex * cellSpan - borderSize) + 4;
		buttonRects[buttonCount][0] = k4;
		buttonRects[buttonCount][1] = rowY;
		buttonRects[buttonCount++][2] = 156;
		clipValid = false;
		cursorRow = 0;
		// Scrolling turns on only when lines overflow. One row is given up for the arrows, and the
		// offset is kept within 0 to highIndex - lowIndex.
		if (lowIndex < highIndex) {
			clipValid = true;
			lowIndex--;
			updateScrollArrows();
			if (cursorRow <= 0)  cursorRow = 0;
			else if (cursorRow >= highIndex - lowIndex)
				cursorRow = highIndex - lowIndex;
			arrowPos[0] = 0;
			arrowPos[1] = (screenWidth >> 1)
					- 3 * (GameDataManager.frameSize(GameDataManager.atlas, 142, 0) >> 1);
			arrowPos[2] = textTop + cellSpan * lowIndex
					+ (cellSpan - GameDataManager.frameSize(GameDataManager.atlas, 142, 1) >> 1)
					+ (borderSize >> 1);
			arrowPos[3] = 1;
			arrowPos[4] = (screenWidth >> 1)
					+ (GameDataManager.frameSize(GameDataManager.atlas, 142, 0) >> 1);
			arrowPos[5] = arrowPos[2];
		}
		if (lastCursorRow != cursorRow) updateScrollArrows();

		if (command == 5) {
			for (int k5 = 0; k5 < charCount; k5++) charPositions[k5][1] += textTop + cellSpan;
			cursorRect[1] += textTop;
			cursorRect[3] += textTop;
			highlightRect[1] = textTop + textHeight + cellSpan + borderSize;
		}
		if (command == 1032 || command == 1034 || command == 14 || command == 20240
				|| command == 2088 || command == 15 || command == 200 || command == 1037 || command == 16
				|| command == 2 || command == 2089 || command ==2024) {
			if (comboActive) {
				// A pending comboActive selection moves the highlight and the scroll position to
				// row lifeCount, then is consumed.
				highlightRect[1] = textTop + titleLineCount * cellSpan + lifeCount
						* cellSpan;
				cursorRow = lifeCount;
				frameNumber = lifeCount;
				lifeCount = 0;
				comboActive = false;
			} else {
				highlightRect[1] = textTop + titleLineCount * cellSpan;
			}
			cursorInfo[0] = 0;
			if (showPointer) {
				cursorInfo[0] = 1;
				cursorInfo[1] = -GameDataManager.frameSize(GameDataManager.atlas, 145,
						0) + (cellSpan >> 1);
				cursorInfo[2] = highlightRect[3] - GameDataManager.frameSize(GameDataManager.atlas,
						145, 1) >> 1;
			}
		}
		initLabels();
		active = true;
		needsRedraw = true;
	}

	private void updateScrollArrows() {
		// Clamps cursorRow to 0 through highIndex - lowIndex. Arrow state 0 hides an arrow, 1
		// shows it and 2 shows it lit, with a 150 ms timer started in arrowAnim.
		if (highIndex <= lowIndex) return;
		arrowPos[0] = 1;
		arrowPos[3] = 1;
		if (cursorRow <= 0) {
			cursorRow = 0;
			arrowPos[0] = 0;
		} else if (cursorRow >= highIndex - lowIndex) {
			cursorRow = highIndex - lowIndex;
			arrowPos[3] = 0;
		}
		if (cursorRow > lastCursorRow) {
			arrowPos[3] = 2;
			arrowAnim[1] = 150;
		} else if (cursorRow < lastCursorRow) {
			arrowPos[0] = 2;
			arrowAnim[0] = 150;
		}
		// lastCursorRow keeps the last offset, so the next call can tell which way the text
		// scrolled.
		lastCursorRow = cursorRow;
		arrowDirty = true;
		needsRedraw = true;
	}

	private void paintText(Graphics g) {

		if (command == 1032 || command == 1034 || command == 14 || command == 20240 || command == 1037 || command == 2 || command == 2089 || command == 16 || command ==2024) {
			g.setColor(0x930301);
			g.fillRect(highlightRect[0], highlightRect[1], highlightRect[2],highlightRect[3]);
		} else if (command == 2088 || command == 15 || command == 200) {
			if (cursorInfo[0] == 1)	GameDataManager.drawText(g, highlightRect[0] + cursorInfo[1], highlightRect[1] + cursorInfo[2], ">",0);
		}

		for (int i = 0; i < titleLineCount; i++) GameDataManager.drawText(g, lineX[i], 
					textTop + cellSpan * i, lines[i], 0);

		if (clipValid) {
				// Rows after the title are drawn from lines shifted by the scroll offset
				// cursorRow.
				for (int k = titleLineCount; k < lowIndex; k++) GameDataManager.drawText(g, lineX[k + cursorRow], 
								textTop + cellSpan * k, lines[k + cursorRow], 0);

			if (arrowPos[0] == 1) GameDataManager.drawFrame(g, GameDataManager.atlas, 142, arrowPos[1], arrowPos[2]);
			else if (arrowPos[0] == 2) GameDataManager.drawFrame(g, GameDataManager.atlas, 144, arrowPos[1], arrowPos[2]);
			if (arrowPos[3] == 1) GameDataManager.drawFrame(g, GameDataManager.atlas, 143, arrowPos[4], arrowPos[5]);
			else if (arrowPos[3] == 2) GameDataManager.drawFrame(g, GameDataManager.atlas, 180, arrowPos[4], arrowPos[5]);
		} else {
			for (int j1 = titleLineCount; j1 < highIndex; j1++) GameDataManager.drawText(g, lineX[j1], 
						textTop + cellSpan * j1, lines[j1], 0);

		}
		if (command == 1033) {
			int i1 = lowIndex - titleLineCount;
			for (int k1 = 0; k1 < i1; k1++) {
				// highScoreX[0] is the label column, and the score x is looked up per row after
				// it.
				GameDataManager.drawText(g, highScoreX[0], textTop + cellSpan 
								* (k1 + titleLineCount), highScoreNames[k1 + cursorRow], 0);
				GameDataManager.drawText(g, highScoreX[k1 + 1 + cursorRow], 
						textTop + cellSpan * (k1 + titleLineCount),
						"" + highScores[k1 + cursorRow], 0);
			}
		} else if (command == 5) {
			g.setColor(0x930301);
			g.fillRect(cursorRect[2], cursorRect[3], cursorRect[4],
					cursorRect[5]);
			GameDataManager.drawText(g, cursorRect[0], cursorRect[1], currentLine, 0);
			g.setColor(0x930301);
			g.fillRect(highlightRect[0], highlightRect[1], highlightRect[2],
					highlightRect[3]);
			for (int j2 = 0; j2 < charCount; j2++)
				GameDataManager.drawText(g, charPositions[j2][0],
						charPositions[j2][1],
						"" + charBuffer[j2], 0);
		}
	}

	private void showMessage(String title, String text, boolean inPlayField,
			boolean fullSize, boolean centerAllLines, int widthFraction) {
		layoutMessage(title, text, 0, inPlayField, fullSize, centerAllLines, widthFraction, 0, false);
	}

	private void showMessageOptions(String messageTitle, String messageBody, boolean showPointer,
			String leftLabel, String rightLabel, int fixedRows, boolean inPlayField,
			boolean fullSize, boolean centerAllLines, int widthFraction, int boxPlacement) {
		softKeyLabels[0] = leftLabel;
		softKeyLabels[1] = rightLabel;
		initLabels();
		layoutMessage(messageTitle, messageBody, fixedRows, inPlayField, fullSize, centerAllLines,
				widthFraction, boxPlacement, showPointer);
	}

	
	// advances the game clock by the real time passed since the last call
	private void updateClock() {
		frameDelta = 0L;
		// deltaTime is the real time since the previous call, measured on the animTickA clock; for
		// example animTickA 1000 and lastTime 980 give 20.
		deltaTime = animTickA - lastTime;
		lastTime = animTickA;
		// Game timers only advance while gamePaused is false. Otherwise frameDelta stays 0 and
		// elapsedTime keeps the gap between the two tick clocks, so animTickB resumes from that
		// gap instead of jumping.
		if (!gamePaused){
			frameDelta = deltaTime;
			animTickB = animTickA - elapsedTime;
		} else {
			elapsedTime = animTickA - animTickB;
		}
		long now = System.currentTimeMillis() - startTime;
		// Moves animTickA forward by the wall-clock milliseconds passed since frameCounter was
		// last sampled, so it only increases.
		if (frameCounter != now) {
			animTickA = animTickA + (now - frameCounter);
			frameCounter = now;
		}
	}

    static SpriteSheet menuSprite = null;

    private String[] hintTexts;


    private int slideTimer;

    private short slideHeight;

    private boolean pagesLoaded;

    private short imageX;

    private short imageY;

    private short[] imageBounds;

    private boolean pointMapLoaded = false;

    private int[] pointAnimSlots;

    private int pathStep = 1;

    private String[] pointAnimNames = { "2", "3", "4" };

    int layoutDirty;

    private int[][] hudValues;

    private boolean staticLayerDirty;

    static Image backgroundImage;

    private boolean needsLayoutInit;

    static Image[] frameImages;


    private static void updateTimerText()
    {
        long seconds = elapsedMillis / 1000;
        long minutes = seconds / 60;
        // Split milliseconds into minutes and seconds. For example, 125000 ms gives 125 s, which
        // is 2 min and 5 s, shown as "2:05".
        long secs    = seconds - 60 * minutes;

        // Minutes are capped, so the text never goes past "59:" even when more time has passed.
        if (minutes > 59)
        {
            minutes = 59;
        }

        // Always two-digit seconds: "2:05" not "2:5"
        timeText = (secs < 10) ? (minutes + ":0" + secs) : (minutes + ":" + secs);
    }


    private void updateTimer()
    {
        // With a start time set, the value counts down: it shrinks as animTickA grows, and
        // lastSeconds and pausedTicks push it back up. Without one, it counts up from lastSeconds,
        // less pausedTicks.
        if (timeLimit > 0)
            elapsedMillis = (timeLimit - (int) animTickA) + lastSeconds + pausedTicks;
        else
            elapsedMillis = (animTickA - lastSeconds) - pausedTicks;

        updateTimerText();

        // Centre the time text on hudValues[3][2]. Adding 1 before halving rounds the half width
        // up, so a text 21 px wide moves 11 px left.
        hudValues[3][0] = hudValues[3][2] - (GameDataManager.textWidth(timeText, (byte) 1) + 1 >> 1);

        // Blinking happens only in a countdown of at least one second, and only during its last 10
        // seconds. The text is blanked on every other 333 ms interval.
        if (timeLimit > 999 && elapsedMillis <= 10000)
        {
            if (blinkTimer > 0)
                blinkTimer -= deltaTime;
            else
            {
                blinkTimer = 333;
                clockHidden = !clockHidden;
            }

            if (clockHidden)
                timeText = "";
        }

        arrowHeld[3] = true;
    }

    private void updateCountdown()
    {
        // Each stage lasts 1000 ms. The last deltaTime can drive countdownMs below zero, and the
        // next call then starts the following stage.
        if (countdownMs > 0)
        {
            countdownMs = (int) (countdownMs - deltaTime);
            return;
        }

        countdownMs = 1000;

        // At stage zero the clock is reset to the current tick, so play starts at 0:00, and
        // command 9 then takes over. Each earlier stage shows its own glyph.
        if (--countdownStage == 0)
        {
            elapsedMillis = 0;
            lastSeconds   = (int) animTickA;
            handleCommand(9);
        }
        else
        {
            String digit = "";

            if (countdownStage == 1)
                digit = "~";
            else if (countdownStage == 2)
                digit = "`";
            else if (countdownStage == 3)
                digit = "&";

            showMessage("", digit, true, false, true, 1);
        }

        needsRedraw = true;
    }

    private void updateSlide()
    {
        needsRedraw = false;
        needsRedraw = updateSlideAnimation();

        // Phase 0 means the labels have slid fully out, so the slide no longer asks for a redraw.
        if (menuState == 0)
            needsRedraw = false;
    }

    private void reloadCoverResources()
    {
        needsRedraw = false;
        pointMapLoaded = false;

        // Every in-game and map atlas is dropped, and the GC runs, before the cover images are
        // created. This keeps both sets out of memory at the same time.
        releaseResources();

        GameDataManager.releaseImage("gfx.obj", "point.png");
        GameDataManager.releaseImage("gfx.obj", "ingame.png");
        GameDataManager.releaseImage("gfx.obj", "interface.png");
        GameDataManager.releaseImage("gfx.obj", "block.png");
        GameDataManager.releaseImage("gfx.obj", "bonus.png");
        GameDataManager.releaseImage("gfx.obj", bossImageFile);
        GameDataManager.clearScene();
        GameDataManager.clearTables();

        bgLayer     = null;
        menuSprite  = null;
        cache       = null;
        blockSprites = null;
        bonusSprites = null;
        Stage.sheet  = null;

        try
        {
            currentImage = null;
            System.gc();
            GameDataManager.collectGarbage();
            GameDataManager.setImage("gfx.obj", "cover_menu.png",
                    Image.createImage("/cover_menu.png"));
            currentImage = Image.createImage("/cover.png");
        }
        catch (IOException ex)
        {
        }

        // A failed load above leaves currentImage null. This lookup still runs either way.
        cache = GameDataManager.getAtlas("gfx.obj", "cover_menu.png");

        GameDataManager.loadScene("cover.mov2");
        GameDataManager.loadImage("1");

        updateClock();

        GameDataManager.setSceneTime("1", animTickA);
        GameDataManager.loadAnimation("/cover.anm2");

        updateClock();

        GameDataManager.setGroupTime("/cover.anm2", animTickA);

        // Hint text under cursor, centred horizontally
        cellValues = new int[2];
        // Centre the hint for the current column. For example, a width of 176 and text 60 px wide
        // give x = 88 - 30 = 58.
        cellValues[0] = (screenWidth >> 1)
                - (GameDataManager.textWidth(menuItems[cursorColumn], (byte) 0) >> 1);
        // The hint sits above both the label bar (frame 159) and the cover_menu frame 4.
        cellValues[1] = screenHeight
                - GameDataManager.frameSize(GameDataManager.atlas, 159, 1)
                - GameDataManager.frameSize(cache, 4, 1);

        resetClip();
    }

    private void returnToCover()
    {
        // canMove false means the cover must be rebuilt. Setting it back to true makes the rebuild
        // run only once.
        if (!canMove)
        {
            needsRedraw = false;
            inGame = true;
            repaint();
            controller.play(0);
            reloadCoverResources();
            canMove = true;
        }

        updateSlideAnimation();
        inGame = false;

        if (currentImage != null && command == 1001)
            needsRedraw = true;
    }

    private void paintDialog(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        String msg = "  " + GameDataManager.getString(28) + "  ";
        int textW  = GameDataManager.textWidth(msg, (byte) 0);
        int x      = (screenWidth >> 1) - (textW >> 1);
        int y      = (screenHeight >> 1) - (textHeight >> 1);

        graphics.setColor(14767401);
        // The box starts 3 px left of and 2 px above the text, and is 5 px taller than the text.
        graphics.fillRect(x - 3, y - 2, textW, textHeight + 5);

        graphics.setColor(16774488);
        graphics.drawRect(x - 3, y - 2, textW, textHeight + 5);

        GameDataManager.drawText(graphics, x, y - (borderSize >> 1), msg, 0);
        actionDone = true;
    }

    private void paintScreen(Graphics graphics)
    {
        // Determine clip region for this frame
        if (actionDone || command == 2026 || command == 2027)
            resetClip();
        else
            setHudClip();

        if (command == 6 || command == 16 || command == 7 || command == 8
                || command == 4  || command == 3   || command == 9
                || command == 2  || command == 10  || command == 14
                || command == 15)
        {
            if (actionDone)
            {
                paintPlayfield(graphics);
            }
            else
            {
                graphics.setClip(clipX, clipY, clipW, clipH);
                // Camera positions are fixed point, shifted by fixedShift (10). For example,
                // cameraX = 5120 draws at x = 5.
                graphics.drawImage(backBuffer,
                        cameraX >> fixedShift,
                        cameraY >> fixedShift, Graphics.TOP | Graphics.LEFT);
                drawPanel(graphics, false);
            }
        }
        else if (command != 2026 && command != 2027)
        {
            graphics.setColor(0);
            graphics.fillRect(clipX, clipY, clipW, clipH);
        }

        if (actionDone)
        {
            for (int i = 0; i < buttonCount; i++)
                GameDataManager.drawFrame(graphics, GameDataManager.atlas,
                        buttonRects[i][2], buttonRects[i][0], buttonRects[i][1]);

            graphics.setColor(14767401);
            graphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            paintText(graphics);
        }
        else if (clipValid && arrowDirty)
        {
            resetClip();
            graphics.setColor(14767401);
            graphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            paintText(graphics);
            arrowDirty = false;
        }

        if (command != 2026 && command != 2027 && command != 9)
            paintLabels(graphics);

        // Clearing these flags makes the next frame a partial HUD repaint, unless something sets
        // them again.
        actionDone = false;
        needsRedraw = false;
    }

    private void initLabels()
    {
        actionDone      = true;
        needsLayoutInit = true;
        menuState       = 1;
        slideTimer      = 0;
        // scrollY starts at the full bar height, 2 px more than frame 159. The labels therefore
        // start hidden below the screen and slide up.
        slideHeight     = (short) (GameDataManager.frameSize(GameDataManager.atlas, 159, 1) + 2);
        scrollY         = slideHeight;

        // Column positions of the left and right label frames
        labelSegmentX = new int[2][20];
        labelLayout = new int[5];

        int y          = screenHeight - GameDataManager.frameSize(GameDataManager.atlas, 159, 1) - 2;
        int itemSize   = GameDataManager.frameSize(GameDataManager.atlas, 159, 0);
        labelLayout[0] = y;
        int i         = 0;
        int rightMargin = GameDataManager.frameSize(GameDataManager.atlas, 158, 0);
        int leftMargin  = GameDataManager.frameSize(GameDataManager.atlas, 157, 0);

        if (!softKeyLabels[0].equals(""))
        {
            int textW = GameDataManager.textWidth(softKeyLabels[0], (byte) 0);
            labelSegmentX[0][0] = 2;

            // Add item-wide segments until they cover the text plus one extra item. For example,
            // itemSize 10 and textW 25 stop at i = 4, since 35 > 30 but not 35 > 40.
            do
            {
                i++;
                labelSegmentX[0][i] = leftMargin + (i - 1) * itemSize + 2;
            }
            while (textW + itemSize > i * itemSize);

            // The array index is taken first, so i is already incremented on the right-hand side.
            // In the example, slot 5 gets the right cap, and the text is centred with an offset of
            // (40 - 25) >> 1 = 7. Each row holds 20 entries, so the text must fit in about 18
            // items.
            labelSegmentX[0][++i] = leftMargin + (i - 1) * itemSize + 2;
            labelLayout[3]    = leftMargin + ((i - 1) * itemSize - textW >> 1);
            // labelLayout[1] and [2] hold the slot index of the right cap for each label.
            // paintLabels reads them.
            labelLayout[1]    = i;
        }

        if (!softKeyLabels[1].equals(""))
        {
            int j     = 0;
            int textW = GameDataManager.textWidth(softKeyLabels[1], (byte) 0);

            // The right label grows leftward from the right edge. Its left cap goes one frame-157
            // width before the last segment.
            do
            {
                j++;
                labelSegmentX[1][j] = screenWidth - rightMargin - j * itemSize - 2;
            }
            while (textW + itemSize > j * itemSize);

            labelSegmentX[1][0] = (screenWidth - rightMargin
                    - j * itemSize
                    - GameDataManager.frameSize(GameDataManager.atlas, 157, 0)) - 2;
            labelSegmentX[1][++j] = screenWidth - rightMargin - 2;
            labelLayout[4]    = labelSegmentX[1][0] + leftMargin + ((j - 1) * itemSize - textW >> 1);
            labelLayout[2]    = j;
        }
    }

    private boolean updateSlideAnimation()
    {
        // The timer runs only while sliding in (phase 1) or out (phase 3). Phase 2, at rest, and
        // phase 0, hidden, keep it at zero.
        if (menuState != 2 && menuState != 0)
            slideTimer = (int) (slideTimer + deltaTime);
        else
            slideTimer = 0;

        if (menuState == 1)
        {
            // The phase advances only when scrollY lands exactly on 0. The curve must therefore
            // return its end value once slideTimer passes the 375 duration.
            if (scrollY != 0)
                scrollY = (short) GameDataManager.computeCurve(slideHeight, 0, 375, slideTimer, 20);
            else
                menuState++;

            needsRedraw = true;
        }
        else if (menuState == 3)
        {
            // Sliding out ends only when scrollY exactly equals slideHeight. It then resets to
            // phase 0.
            if (scrollY != slideHeight)
                scrollY = (short) GameDataManager.computeCurve(0, slideHeight, 375, slideTimer, 20);
            else
            {
                menuState  = 0;
                slideTimer = 0;
            }

            needsRedraw = true;
        }

        return updateState();
    }

    private void paintLabels(Graphics graphics)
    {
        if (needsLayoutInit)
            buildTextImages();

        resetClip();

        for (int i = 0; i < 2; i++)
        {
            if (!softKeyLabels[i].equals(""))
            {
                int dst;

                // The left label's text image starts in slot 1, right after its cap. The right
                // label's image starts one slot before its right cap.
                if (i == 0)
                    dst = 1;
                else
                    dst = labelLayout[i + 1] - 1;

                // Left cap at labelSegmentX[i][0]
                GameDataManager.drawFrame(graphics, GameDataManager.atlas, 157,
                        labelSegmentX[i][0], labelLayout[0] + scrollY);

                // Label text image
                graphics.drawImage(frameImages[i], labelSegmentX[i][dst],
                        labelLayout[0] + scrollY, Graphics.TOP | Graphics.LEFT);

                // Right cap at divider index labelLayout[i+1]
                GameDataManager.drawFrame(graphics, GameDataManager.atlas, 158,
                        labelSegmentX[i][labelLayout[i + 1]], labelLayout[0] + scrollY);
            }
        }
    }

    private void paintCover(Graphics graphics)
    {
        // Full-screen background
        graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Scene animation at the top centre
        GameDataManager.drawScene(graphics, "1", screenWidth >> 1, 0, animTickA, -1, true);

        // Cover animation and the hint text
        GameDataManager.drawNamedObject(graphics, "1", "/cover.anm2",
                screenWidth >> 1, cellValues[1] + textHeight, animTickA, -1, true);
        GameDataManager.drawText(graphics, cellValues[0], cellValues[1],
                menuItems[cursorColumn], 0);

        paintLabels(graphics);
    }

    private void updatePopupTimers()
    {
        for (int i = 0; i < 2; i++)
        {
            if (arrowAnim[i] > 0)
            {
                // A timer that would cross zero is set to -1 rather than 0. Only positive values
                // count down, so the arrow is re-shown just once.
                if (arrowAnim[i] - deltaTime > 0)
                {
                    arrowAnim[i] -= deltaTime;
                }
                else
                {
                    arrowAnim[i]  = -1;
                    arrowPos[3 * i] = 1;

                    // The left arrow stays hidden at the first item, and the right arrow stays
                    // hidden when cursorRow reaches the last index, highIndex - lowIndex.
                    if (cursorRow == 0)
                        arrowPos[0] = 0;
                    else if (cursorRow == highIndex - lowIndex)
                        arrowPos[3] = 0;

                    needsRedraw = true;
                    arrowDirty  = true;
                }
            }
        }
    }

    private void initPages()
    {
        subState       = 1;

        if (bossToggle)
        {
            pageIndex = (short) (GameData.cellGroups[currentPoint][1] + 1);
            // pageTable[p][1] is the number of pages in the first part. With bossToggle, paging
            // starts after those pages and reads its own count from that pair.
            pageCount = (short) (GameData.cellGroups[currentPoint][pageIndex << 1] + pageIndex);
        }
        else
        {
            pageIndex = 0;
            pageCount = GameData.cellGroups[currentPoint][1];
        }

        pageStart  = pageIndex;
        imageX     = -1;
        imageTimer = 0;
        imageBounds = null;
        imageBounds = new short[2];
    }

    private void updatePageAnimation()
    {
        needsRedraw = false;

        if (!pagesLoaded)
        {
            initPages();
            pagesLoaded = true;
        }

        if (pageIndex == pageStart && subState == 1)
        {
            try
            {
                // The pair for a page starts at (pageIndex << 1) + 2. The first value is a 1-based
                // image index, and the next is a string offset added to 79.
                int imgIdx = GameData.cellGroups[currentPoint][(pageIndex << 1) + 2] - 1;
                backBuffer    = null;
                backGraphics  = null;
                backBuffer    = Image.createImage(GameData.levelImageFiles[imgIdx]);

                int positionMode = 0;

                // Kind 1 slides in from off the left edge to x = 0. Kind 2 slides in from the
                // right edge until it is right-aligned. Other kinds keep both bounds at 0.
                if (GameData.levelImageTypes[imgIdx] == 1)
                {
                    imageBounds[0] = (short) (-backBuffer.getWidth());
                    imageBounds[1] = 0;
                    positionMode   = 2;
                }
                else if (GameData.levelImageTypes[imgIdx] == 2)
                {
                    imageBounds[0] = screenWidth;
                    imageBounds[1] = (short) (screenWidth - backBuffer.getWidth());
                    positionMode   = 3;
                }

                // The last page gets only the first button.
                if (pageIndex == pageCount - 1)
                    showMessageOptions("",
                            GameDataManager.getString(GameData.cellGroups[currentPoint][(pageIndex << 1) + 3] + 79),
                            true, GameDataManager.getString(71), "", 4, false, false, false, 0, positionMode);
                else
                    showMessageOptions("",
                            GameDataManager.getString(GameData.cellGroups[currentPoint][(pageIndex << 1) + 3] + 79),
                            true, GameDataManager.getString(71), GameDataManager.getString(70),
                            4, false, false, false, 0, positionMode);

                // The image bottom is placed above the buttons' row, adjusted by margin and the
                // height of frame 149.
                imageY     = (short) (buttonRects[1][1] - backBuffer.getHeight() - margin
                        + GameDataManager.frameSize(GameDataManager.atlas, 149, 1) - 2);
                pageIndex++;
                imageTimer = 0;
                staticLayerDirty = true;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        if (subState == 1)
        {
            imageTimer = (int) (imageTimer + deltaTime);

            // State 1 slides in until imageX equals the end bound, then waits as state 2. State 3
            // slides back out and returns to 1, which loads the next page.
            if (imageX != imageBounds[1])
                imageX = (short) GameDataManager.computeCurve(
                        imageBounds[0], imageBounds[1], 375, imageTimer, 20);
            else
                ++subState;
        }
        else if (subState == 3)
        {
            imageTimer = (int) (imageTimer + deltaTime);

            if (imageX != imageBounds[0])
                imageX = (short) GameDataManager.computeCurve(
                        imageBounds[1], imageBounds[0], 375, imageTimer, 20);
            else
            {
                subState   = 1;
                imageTimer = 0;
            }
        }

        needsRedraw = true;
    }

    private void paintPageImage(Graphics graphics)
    {
        graphics.drawImage(backBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);

        // Redraw the text panel into the back buffer when it is marked dirty
        if (clipValid && arrowDirty)
        {
            resetClip();
            backGraphics.setColor(14767401);
            backGraphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            paintText(backGraphics);
            arrowDirty = false;
        }

        clipX      = 0;
        clipY      = buttonRects[0][1];
        clipW = screenWidth;
        clipH     = 3;
        GameDataManager.drawFrame(graphics, GameDataManager.atlas,
                buttonRects[0][2], buttonRects[0][0], buttonRects[0][1]);
        GameDataManager.drawFrame(graphics, GameDataManager.atlas,
                buttonRects[topRightTileIndex][2], buttonRects[topRightTileIndex][0], buttonRects[topRightTileIndex][1]);
        resetClip();
    }

    private void loadPointMap()
    {
        needsRedraw = false;
        pagesLoaded = false;
        staticLayerDirty = true;

        GameDataManager.releaseImage("gfx.obj", "cover_menu.png");
        GameDataManager.releaseImage("gfx.obj", "ingame.png");
        GameDataManager.releaseImage("gfx.obj", "interface.png");
        GameDataManager.releaseImage("gfx.obj", "block.png");
        GameDataManager.releaseImage("gfx.obj", "bonus.png");
        GameDataManager.releaseImage("gfx.obj", bossImageFile);
        GameDataManager.clearScene();
        GameDataManager.clearTables();

        try
        {
            currentImage  = null;
            backBuffer    = null;
            backGraphics  = null;
            bgLayer       = null;
            menuSprite    = null;
            cache         = null;
            blockSprites  = null;
            bonusSprites  = null;
            Stage.sheet   = null;
            System.gc();
            GameDataManager.collectGarbage();
            currentImage = Image.createImage("/map.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            GameDataManager.setImage("gfx.obj", "point.png",
                    Image.createImage("/point.png"));
        }
        catch (IOException ex)
        {
        }

        GameDataManager.loadPackTables("/map.geo");

        Hashtable hashtable2 = GameDataManager.getPackTable("1");

        // Format: 3 ints per point {x, y, flag} 
        levelData = new int[3 * hashtable2.size()];
        loadPointCoords(hashtable2, levelData);

        // Packed pairs: {point index, animation index} 
        pointAnimSlots = new int[pathStep << 1];

        // -1 marks a free slot. A free slot is filled with a random point on the next update.
        for (int i = 0; i < pathStep << 1; i += 2)
        {
            pointAnimSlots[i]     = -1;
            pointAnimSlots[i + 1] = -1;
        }

        showMessageOptions("",
                GameDataManager.getString(4) + " " + (currentPoint + 1),
                true, GameDataManager.getString(34), GameDataManager.getString(5),
                0, false, false, true, 3, 1);

        updateClock();

        GameDataManager.loadAnimation("/point.anm2");
        GameDataManager.setGroupTime("/point.anm2", animTickA);
    }

    private static void loadPointCoords(Hashtable hashtable,int[] is)
    {
        // Extract point coordinates from the package group table
        Enumeration enumeration = hashtable.keys();

        while (enumeration.hasMoreElements())
        {
            String s = (String) enumeration.nextElement();
            byte[] bytes = s.getBytes();
            int i;

            // Keys are read as one- or two-digit decimal, 1-based point numbers. For example, key
            // "12" fills entries 33 to 35. Only the first two characters are read.
            if (bytes.length == 1)
                i = bytes[0] - 48;
            else
                i = 10 * (bytes[0] - 48) + (bytes[1] - 48);

            is[3 * i - 3] = GameDataManager.getPackEntry("1", s)[1];
            is[3 * i - 2] = GameDataManager.getPackEntry("1", s)[2];

            // A 4-value entry marks the point with flag 1. The flag selects which animation is
            // drawn for the point.
            if (GameDataManager.getPackEntry("1", s).length == 4)
                is[3 * i - 1] = 1;
            else
                is[3 * i - 1] = 0;
        }
    }

    private void updatePointMap()
    {
        needsRedraw = false;

        if (!pointMapLoaded)
        {
            loadPointMap();
            pointMapLoaded = true;
        }

        for (int i = 0; i < pathStep << 1; i += 2)
        {
            if (pointAnimSlots[i] == -1)
            {
                while (true)
                {
                    boolean free = true;
                    // Draw random point indexes until one is not already in pointAnimSlots.
                    int     candidate    = GameDataManager.randomInRange(0, levelData.length / 3);

                    for (int j = 0; j < pointAnimSlots.length; j++)
                    {
                        if (pointAnimSlots[j] == candidate)
                        {
                            free = false;
                            break;
                        }
                    }

                    if (free)
                    {
                        pointAnimSlots[i] = candidate;

                        // The last point always gets the last animation name.
                        if (3 * candidate == levelData.length - 3)
                            pointAnimSlots[i + 1] = pointAnimNames.length - 1;
                        else if (levelData[3 * candidate + 2] == 1)
                            pointAnimSlots[i + 1] = GameDataManager.randomInRange(pathStep, pointAnimNames.length - 2);
                        else
                            pointAnimSlots[i + 1] = GameDataManager.randomInRange(0, pathStep);

                        break;
                    }
                }
            }
        }

        if (command == 2027)
            updatePageAnimation();

        needsRedraw = updateSlideAnimation();
    }

    private void paintPointMap(Graphics graphics)
    {
        if (staticLayerDirty)
            buildStaticLayer();

        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Animate point maxRow while flipped is set
        for (int i = 0; i < levelData.length - 3; i += 3)
        {
            // When an animation reports it has ended, flipped is cleared, which stops it on later
            // frames.
            if (flipped && i / 3 == maxRow)
            {
                if (levelData[i + 2] == 1)
                {
                    if (!GameDataManager.drawNamedObject(graphics, "8", "/point.anm2",
                            (levelData[i] + offsetX), (levelData[i + 1] + offsetY), animTickA, -1, false))
                        flipped = false;
                }
                else
                {
                    if (!GameDataManager.drawNamedObject(graphics, "9", "/point.anm2",
                            (levelData[i] + offsetX), (levelData[i + 1] + offsetY), animTickA, -1, false))
                        flipped = false;
                }
            }
            else if (currentPoint == pointCount - 1)
                flipped = false;
        }

        if (command == 2026)
        {
            int i = 0;

            // While flipped is set, the marker is drawn at the previous point's coordinates, 3
            // ints back.
            if (flipped)
                i = -3;

            if (currentPoint < pointCount)
            {
                if (levelData[3 * currentPoint + 2] == 1)
                {
                    if (flipped)
                        GameDataManager.drawNamedObject(graphics, "7", "/point.anm2",
                                (levelData[3 * currentPoint + i] + offsetX),
                                (levelData[3 * currentPoint + 1 + i] + offsetY), animTickA, -1, true);
                    else
                        GameDataManager.drawNamedObject(graphics, "6", "/point.anm2",
                                (levelData[3 * currentPoint + i] + offsetX),
                                (levelData[3 * currentPoint + 1 + i] + offsetY), animTickA, -1, true);
                }
                else
                {
                    GameDataManager.drawNamedObject(graphics, "7", "/point.anm2",
                            (levelData[3 * currentPoint + i] + offsetX),
                            (levelData[3 * currentPoint + 1 + i] + offsetY), animTickA, -1, true);
                }
            }

            // Draw the randomly placed point animations; free a slot once its animation ends
            for (int i1 = 0; i1 < pathStep << 1; i1 += 2)
            {
                // When an animation ends, its time is reset and its slot freed. updatePointMap
                // then picks a new point on the next update.
                if (!GameDataManager.drawNamedObject(graphics, pointAnimNames[pointAnimSlots[i1 + 1]],
                        "/point.anm2",
                        (levelData[3 * pointAnimSlots[i1]] + offsetX),
                        (levelData[3 * pointAnimSlots[i1] + 1] + offsetY), animTickA, -1, false))
                {
                    GameDataManager.setObjectTime(pointAnimNames[pointAnimSlots[i1 + 1]], "/point.anm2", animTickA);
                    pointAnimSlots[i1]     = -1;
                    pointAnimSlots[i1 + 1] = -1;
                }
            }
        }

        if (command == 2027)
            paintPageImage(graphics);

        graphics.setColor(14767401);
        graphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        paintText(graphics);
        paintLabels(graphics);
        needsRedraw = false;
    }
    private boolean levelFinished;
    static SpriteSheet interfaceSprites = null;
    private boolean fullRedraw;
    private int[] groupStates;
    private int blockCount;
    private int[] groupFrames;
    private boolean levelLoaded = false;
    private int[][] radiusTable;
    private int leftMargin;
    private boolean launchPending;
    private int paddleY;
    private int paddleHeight;
    private int scaleShift;
    public int speedStep;
    private int cacheSize;
    private int[] bonusList;
    private int longDelay = 2000;
    private int longDelayReset = longDelay;
    private int bonusTimerStart = 10000;
    private int bonusTimerLeft = bonusTimerStart;
    private int flashStart = 333;
    private int flashLeft = flashStart;
    private boolean flashToggle;
    private int drawCount;
    int layoutMode;
    private int layoutOffset;
    private boolean fadeOut;
    private boolean leftOpen;
    private boolean rightOpen;
    private boolean topOpen;
    private boolean bottomOpen;
    private boolean exiting;
    private boolean layoutRequested = false;
    private int effectTime;
    private int effectStep;
    boolean levelStarted;
    private int startTick;
    private int markerHeight;
    private int cursorHeight;
    private int[] panelItems;
    public static Vector activeEffects;
    private boolean launchRequested;
    public int paddlePos;
    public int paddleStep;
    public static Vector messageQueue;
    private boolean levelIntro;
    private int[][] cellPairs;

    private void reset(boolean newLevel) {
        needsRedraw = false;
        pointMapLoaded = false;
        controller.stop();
        GameDataManager.releaseImage("gfx.obj", "point.png");
        GameDataManager.releaseImage("gfx.obj", bossImageFile);
        GameDataManager.clearTables();

        try {
            // Image references are dropped and collected before new images are created, so the old
            // level's graphics are freed first and both sets never sit in memory together.
            frameImages = null;
            currentImage = null;
            backBuffer = null;
            backGraphics = null;
            System.gc();
            GameDataManager.collectGarbage();
            if (newLevel) {
                gfx.loadLevel(true);
            }

            // Background choice by level index: 0-9 use entry 0, 10-19 entry 1, 20-30 entry 2,
            // 31-40 entry 3, 41-52 entry 4, 53-59 entry 5, and anything above 59 falls back to
            // entry 0.
            currentImage = Image
                    .createImage(backgroundPaths[this.currentPoint <= 9 ? 0
                            : this.currentPoint <= 19 ? 1
                                    : this.currentPoint <= 30 ? 2 : this.currentPoint <= 40 ? 3
                                            : this.currentPoint <= 52 ? 4 : this.currentPoint <= 59 ? 5 : 0]);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            GameDataManager.setImage("gfx.obj", "ingame.png",
                    Image.createImage("/ingame.png"));
            GameDataManager.setImage("gfx.obj", "interface.png",
                    Image.createImage("/interface.png"));
            GameDataManager.setImage("gfx.obj", "block.png",
                    Image.createImage("/block.png"));
            // In demo mode the bonus atlas, its animation tables and bonusSprites are never
            // loaded, so bonusSprites keeps the value it had before.
            if (!stage.bossRound) {
                GameDataManager.setImage("gfx.obj", "bonus.png",
                        Image.createImage("/bonus.png"));
            }
        } catch (IOException e) {
        }
        bgLayer = GameDataManager.getAtlas("gfx.obj", "ingame.png");
        interfaceSprites = GameDataManager.getAtlas("gfx.obj", "interface.png");
        blockSprites = GameDataManager.getAtlas("gfx.obj", "block.png");
        if (!stage.bossRound) {
            bonusSprites = GameDataManager.getAtlas("gfx.obj", "bonus.png");
        }
        updateClock();
        // Each animation table is loaded and then its group time is set to animTickB, so every
        // group starts from the same tick.
        if (!stage.bossRound) {
            GameDataManager.loadAnimation("/bonus.anm2");
        }
        if (!stage.bossRound) {
            GameDataManager.setGroupTime("/bonus.anm2", animTickB);
        }
        GameDataManager.loadAnimation("/block.anm2");
        GameDataManager.setGroupTime("/block.anm2", animTickB);
        GameDataManager.loadAnimation("/exterier.anm2");
        GameDataManager.setGroupTime("/exterier.anm2", animTickB);
        GameDataManager.loadAnimation("/boll.anm2");
        GameDataManager.setGroupTime("/boll.anm2", animTickB);
        GameDataManager.loadAnimation("/boom.anm2");
        GameDataManager.setGroupTime("/boom.anm2", animTickB);
        GameDataManager.loadAnimation("/blox.anm2");
        GameDataManager.setGroupTime("/blox.anm2", animTickB);

        if (newLevel) {
            levelStarted = true;
            resetScroll();
            levelIntro = true;
            GameDataManager.removeEffect(-1);
            selectedIndex = -1;
            levelFinished = false;
            markerHeight = GameDataManager.frameSize(bgLayer, 108, 1);
            bannerHeight = GameDataManager.frameSize(bgLayer, 109, 1);
            // Cells are 2^cellShiftBase pixels wide in fixed point: with fixedShift 10 and
            // cellShiftBase 5, cellShift is 15, so one cell covers 32 pixels.
            cellShift = fixedShift + cellShiftBase;
            // 2 << (5 - 1) gives 32 slots per cell in the temporary buffer.
            cellCapacity = 2 << (cellShiftBase - 1);
            cacheSize = 200;
            // Pair cache holds half as many entries as cacheSize, here 100 pairs for 200.
            cellPairs = new int[cacheSize >> 1][2];
            effectStep = 4;
            effectTime = 1000;
            finishedLevel = false;
            endMode = false;
            arrowHeld = null;
            arrowHeld = new boolean[4];
            for (int i = 0; i < 4; i++) {
                arrowHeld[i] = false;
            }
            leftMargin = GameDataManager.frameSize(interfaceSprites, 104, 0) << fixedShift;
            // The paddle stays between the walls (clampHorizontal), in pixels.
            sideMargin = leftMargin >> fixedShift;
            resetClip();

            layoutOffset = 0;
            paddleSize = 4;
            layoutButtons(true);

            scaleShift = 3;
            // Sizes are scaled against a 208-pixel reference height, with scaleShift adding 3 bits
            // of precision. At height 208, paddleY is 57 << 3 = 456 and paddleHeight is 22 << 3 =
            // 176.
            paddleY = screenHeight * ((57) << scaleShift) / 208;
            paddleHeight = screenHeight * ((22) << scaleShift) / 208;
            // At the reference height speedBase is 1237 and speedStep is 150. paddleStep is
            // speedStep / 16, so 9 at that height.
            speedBase = (screenHeight) * 1237 / 208;
            speed = speedBase;
            speedStep = screenHeight * 150 / 208;
            // The paddle's top speed and acceleration in updateMovement.
            maxSpeed = speedBase;
            paddleAccel = speedStep;
            paddlePos = paddleY;
            paddleStep = speedStep >> 4;
            launchPending = true;
            messageQueue = new Vector();
            effectQueue = new Vector();
            activeEffects = new Vector();
            entityTypes = null;
            entityTypes = new int[activeSlot];

            // entityTypes maps each member block to the group it belongs to. Member indices start
            // at slot 4, and slot 0 holds the member count, so entityTypes has to be sized by
            // activeSlot to cover every member index.
            for (int i = 0; i < slotValues.length; i++) {
                for (int j = 4; j < slotValues[i][0] + 4; j++) {
                    entityTypes[slotValues[i][j]] = i;
                }
            }

            int count = 0;
            // In demo mode no objects are built, which leaves objects, flags and itemPos as
            // zero-length arrays.
            if (stage.bossRound) {
                count = 0;
            } else {
                count = blockPlacements.length;
            }

            boolean[] flags = new boolean[count];
            int itemCount = 0;
            objects = null;
            objects = new int[count][11];
            for (int i = 0; i < count; i++) {
                int type = blockPlacements[i][2];
                objects[i][0] = blockInfo[type][0];
                // Object coordinates are stored in fixed point (<< fixedShift). Slots 1-2 hold the
                // top-left corner and slots 3-4 the bottom-right, taken from blockInfo slots 1 and
                // 6. Slot 5 stays 0 only for shape type 0.
                objects[i][1] = blockPlacements[i][0] << fixedShift;
                objects[i][2] = blockPlacements[i][1] << fixedShift;
                if (objects[i][0] == 0) {
                    objects[i][3] = (blockPlacements[i][0] + blockInfo[type][1]) << fixedShift;
                    objects[i][4] = (blockPlacements[i][1] + blockInfo[type][6]) << fixedShift;
                    objects[i][5] = 0;
                } else {
                    objects[i][3] = (blockPlacements[i][0] + blockInfo[type][1]) << fixedShift;
                    objects[i][4] = (blockPlacements[i][1] + blockInfo[type][6]) << fixedShift;
                    objects[i][5] = blockInfo[type][1] << fixedShift;
                }
                int t = blockInfo[type][2];
                objects[i][6] = t;
                // Slot 7 holds hit points: type 19 gets 4, type 3 gets 3, type 2 gets 2, and every
                // other type gets 1. onObjectDestroyed sets it to 0.
                if (t == 19) {
                    objects[i][7] = 4;
                } else if (t == 3) {
                    objects[i][7] = 3;
                } else if (t == 2) {
                    objects[i][7] = 2;
                } else {
                    objects[i][7] = 1;
                }
                objects[i][8] = blockInfo[type][4];
                objects[i][9] = blockInfo[type][5];
                objects[i][10] = blockInfo[type][3];
                // Frame 52 is replaced by 105, and a type-5 record tagged with this object's index
                // (slot 5) is queued. onObjectDestroyed later removes that record by the same
                // index.
                if (objects[i][10] == 52) {
                    objects[i][10] = 105;
                    int[] bonus = new int[6];
                    bonus[0] = 5;
                    bonus[1] = objects[i][1] >> fixedShift;
                    bonus[2] = objects[i][2] >> fixedShift;
                    bonus[3] = -1;
                    bonus[4] = 4;
                    bonus[5] = i;
                    messageQueue.addElement(bonus);
                }
                // Type-10 objects are counted here so that itemPos can be sized exactly before the
                // second pass fills it.
                if (t == 10) {
                    flags[i] = true;
                    itemCount++;
                } else {
                    flags[i] = false;
                }
                if (t == 14) {
                    objects[i][10] = 105;
                }
                if (t == 13) {
                    objects[i][10] = 105;
                    // Centre in pixels is the left edge plus half the width, then shifted back out
                    // of fixed point.
                    int centerX = (objects[i][1] + ((objects[i][3] - objects[i][1]) >> 1)) >> fixedShift;
                    int centerY = (objects[i][2] + ((objects[i][4] - objects[i][2]) >> 1)) >> fixedShift;
                    queueDrawRecord(9, centerX, centerY, -1, 4, 0, 0);
                }
            }
            itemPos = null;
            itemPos = new int[itemCount][2];

            int cursor = -1;
            for (int i = 0; i < count; i++) {
                if (flags[i] == true) {
                    // Pre-increment starts cursor at 0, so cursor + 1 ends up equal to itemCount.
                    itemPos[++cursor][0] = i;
                    itemPos[cursor][1] = 0;
                }
            }
            itemX = cursor + 1;
            ballInPlay = null;
            ballLaunched = null;
            ballReady = null;
            ballInPlay = new boolean[10];
            ballLaunched = new boolean[10];
            ballReady = new boolean[10];
            for (int i = 0; i < 10; i++) {
                ballInPlay[i] = false;
                ballReady[i] = false;
                // All 10 ball slots start held, inactive and not ready. 10 is the fixed ball
                // capacity for every per-ball array below.
                ballLaunched[i] = true;
            }

            ballData = null;
            ballData = new int[10][12];
            ballCount = 0;
            activeBalls = 0;
            angles = null;
            ballSpeedOffset = null;
            angles = new int[10];
            ballSpeedOffset = new int[10];
            ballFlipX = null;
            ballFlipY = null;
            ballFlipX = new boolean[10];
            ballFlipY = new boolean[10];
            brickRows = null;
            brickCols = null;
            brickRows = new int[10];
            brickCols = new int[10];

            sizes = null;
            sizes = new int[10][2];
            // checkWallHit's per-ball record of the last wall hit.
            colorGrid = new int[10][3];
            cameraX = leftMargin;
            // The playfield starts below the interface frame 101 height, minus 2 fixed-point
            // units, and is inset by leftMargin on both sides horizontally.
            cameraY = -2 + (GameDataManager.frameSize(interfaceSprites, 101, 1) << fixedShift);
            fieldRight = (screenWidth << fixedShift) - cameraX;
            fieldBottom = screenHeight << fixedShift;
            fieldWidth = fieldRight - cameraX;
            fieldHeight = fieldBottom - cameraY;
            // The +1 adds a spare column and row so positions at the far edge still map to a valid
            // cell.
            gridCols = (fieldRight >> cellShift) + 1;
            gridRows = (fieldBottom >> cellShift) + 1;
            layoutCache = null;
            layoutCache = new int[cacheSize];
            pendingHits = 0;

            // cellBuffer and cellCounts are only scratch space for buildCellLists and are released
            // straight after it runs, while animationFrames is kept.
            cellBuffer = new int[gridCols][gridRows][cellCapacity];
            cellCounts = new int[gridCols][gridRows];
            animationFrames = null;
            animationFrames = new int[gridCols][][];
            for (int i = 0; i < gridCols; i++) {
                animationFrames[i] = new int[gridRows][];
            }
            initSortIndex(0, activeSlot);
            buildCellLists(activeSlot, count, false);
            cellBuffer = null;
            cellCounts = null;

            angleOffset = null;
            angleOffset = new int[activeSlot];
            if (!stage.bossRound) {
                for (int i = 0; i < groupCounters.length; i++) {
                    if (groupCounters[i][2] == 1) {
                        int groupId = groupCounters[i][4];

                        // angle of each member block relative to the group's centre point
                        for (int j = 0; j < slotValues[groupId][0]; j++) {
                            int block = slotValues[groupId][j + 4];
                            int w = (objects[block][3] - objects[block][1]) >> 1;
                            int h = (objects[block][4] - objects[block][2]) >> 1;
                            int dx = slotValues[groupId][2]
                                    - (blockPlacements[block][0] + (w >> fixedShift));
                            int dy = slotValues[groupId][3]
                                    - (blockPlacements[block][1] + (h >> fixedShift));
                            int dist = 0;
                            // A block at the exact group centre gets distance 1 so the divisions
                            // below never divide by zero. When only one axis differs, that axis is
                            // used directly, which can give a negative distance.
                            if (dx == 0 && dy == 0) {
                                dist = 1;
                            } else if (dx == 0) {
                                dist = dy;
                            } else if (dy == 0) {
                                dist = dx;
                            } else {
                                dist = isqrt(dx * dx + dy * dy);
                            }

                            int deg = 0;
                            // The larger-looking offset picks cosine or sine lookup. The ratio is
                            // in fixed point, so for example dx 3, dy 4, distance 5 gives 3 << 10
                            // / 5 = 614.
                            if (dx > dy) {
                                deg = findCosIndex((Math.abs(dx) << fixedShift) / dist);
                            } else {
                                deg = findSinIndex((Math.abs(dy) << fixedShift) / dist);
                            }

                            // The signs of dx and dy fold the 0-90 lookup angle into the full
                            // 0-360 range.
                            if (dx > 0) {
                                if (dy > 0) {
                                    deg = 360 - deg;
                                } else {
                                    deg = 180 + deg;
                                }
                            } else if (dy <= 0) {
                                deg = 180 - deg;
                            }

                            angleOffset[block] = deg;
                        }
                    }
                }
            }

            if (!stage.bossRound) {
                for (int i = 0; i < levelGrid.length; i++) {
                    for (int j = 0; j < levelGrid[0].length; j++) {
                        levelGrid[i][j] = 0;
                    }
                }
            }

            motionOffsets = null;
            motionOffsets = new int[activeSlot][3][2];
            // This loop indexes groupCounters by the length of blockActive, so groupCounters needs at
            // least that many rows. Rows with state 2 turn on and rows with state 3 turn off. Any
            // other state leaves the flag as it was.
            for (int i = 0; i < blockActive.length; i++) {
                if (groupCounters[i][3] == 2) {
                    blockActive[i] = true;
                } else if (groupCounters[i][3] == 3) {
                    blockActive[i] = false;
                }
            }
            // updateTracks keeps each rotating section's angle here.
            angle = null;
            angle = new int[groupCounters.length];
            groupFrames = null;
            groupFrames = new int[groupCounters.length];
            blockCount = 0;
            bonusDrops = null;
            bonusIds = null;
            ballFrames = null;
            bonusDrops = new int[17][6];
            bonusIds = new int[17];
            bonusIds[0] = 156;
            bonusIds[1] = 157;
            bonusIds[2] = 158;
            bonusIds[3] = 159;
            bonusIds[4] = 160;
            bonusIds[5] = 161;
            bonusIds[6] = 162;
            bonusIds[7] = 163;
            bonusIds[8] = 164;
            bonusIds[9] = 37;
            bonusIds[10] = 165;
            bonusIds[11] = 166;
            bonusIds[12] = 167;
            bonusIds[13] = 168;
            bonusIds[14] = 189;
            bonusIds[15] = 36;
            bonusIds[16] = 125;
            // Each row holds two (frame, metric) pairs that are identical here. Only the even
            // slots are read, which gives radiusTable two heights per row. Rows 4-6 of radiusTable
            // stay 0.
            ballFrames = new int[4][4];
            ballFrames[0][0] = 117;
            ballFrames[0][1] = 1;
            ballFrames[0][2] = 117;
            ballFrames[0][3] = 1;
            ballFrames[1][0] = 148;
            ballFrames[1][1] = 2;
            ballFrames[1][2] = 148;
            ballFrames[1][3] = 2;
            ballFrames[2][0] = 135;
            ballFrames[2][1] = 3;
            ballFrames[2][2] = 135;
            ballFrames[2][3] = 3;
            ballFrames[3][0] = 190;
            ballFrames[3][1] = 4;
            ballFrames[3][2] = 190;
            ballFrames[3][3] = 4;

            ballMode = 0;
            radiusTable = null;
            radiusTable = new int[7][2];
            for (int i = 0; i < ballFrames.length; i++) {
                for (int j = 0; j < ballFrames[0].length; j += 2) {
                    radiusTable[i][j >> 1] = GameDataManager.frameSize(bgLayer,
                            ballFrames[i][j], 1) << fixedShift;
                }
            }

            bonusIndex = 0;
            bonusTimers = null;
            bonusTimers = new int[20];

            bonusActive = false;
            leftOpen = true;
            rightOpen = true;
            topOpen = true;
            bottomOpen = true;

            bollData = null;
            bollData = new int[20][5];
            // -1 in slot 0 marks a free entry.
            for (int i = 0; i < 20; i++) {
                bollData[i][0] = -1;
            }

            bollCount = -1;
            shootingOn = false;
            glueQueued = false;
            controlsReversed = false;
            shotSpeed = screenHeight >> 1;
            itemHeight = GameDataManager.frameSize(blockSprites, 1, 1) << fixedShift;
            speedShift = fixedShift;
            effectCount = 2;
            bossAwake = false;

            flyingBlocks = new int[20][3];
            // -1 in slot 2 marks a free entry.
            for (int i = 0; i < 20; i++) {
                flyingBlocks[i][2] = -1;
            }
            linkCount = -1;
            itemY = paddleY + paddleHeight;
            if (stage.bossRound) {
                stage.setup();
            }
            hudValues = null;
            hudValues = new int[4][5];
            buildLayout();
            // The HUD text row is centred vertically in frame 113 beneath the offset of frame 102.
            // All four HUD entries share this y.
            hudValues[0][1] = GameDataManager.frameSize(interfaceSprites, 102, 1)
                    + ((GameDataManager.frameSize(interfaceSprites, 113, 1) - textHeight) >> 1);

            for (int i = 1; i < 3; i++) {
                hudValues[i][1] = hudValues[0][1];
            }
            hudValues[3][1] = hudValues[0][1];

            // Each field is laid out first with its widest value ("99", "999999999", "99:99") so
            // its width is reserved, and then again with the real value.
            layoutLabel(0, 99);
            hudValues[0][3] = GameDataManager.textWidth("99", (byte) 1);
            hudValues[0][4] = hudValues[0][0];
            layoutLabel(1, 999999999);
            hudValues[1][3] = GameDataManager.textWidth("999999999", (byte) 1);
            hudValues[1][4] = hudValues[1][0];
            layoutLabel(2, 99);
            hudValues[2][3] = GameDataManager.textWidth("99", (byte) 1);
            hudValues[2][4] = hudValues[2][0];
            // The clock is centred on hudValues[3][2], with its half-width rounded up.
            hudValues[3][0] = hudValues[3][2]
                    - (GameDataManager.textWidth("99:99", (byte) 1) + 1 >> 1);
            hudValues[3][3] = GameDataManager.textWidth("99:99", (byte) 1);
            hudValues[3][4] = hudValues[3][0];
            layoutLabel(0, lives);
            layoutLabel(1, bonusScore);
            layoutLabel(2, coinTotal);

            keyboardLocked = false;
            fadeIn = false;
            fadeOut = false;
            catchEnabled = true;
            ballHeld = true;
            heldBall = 0;
            spawnBalls(1, true, false);

            blastStarted = false;

            pendingBombs = null;
            pendingBombs = new short[200];
            rotationOffsetsSet = false;

            panelItems = new int[7];
            slowTimer = 0;
            fastTimer = 0;
            ballTimer = 0;
            flashTimer = 0;
            pauseTimer = 0;
            freezeTimer = 0;
            chainBroken = false;
            hitX = -1000;
            launchRequested = false;
            magicEyeOn = false;
            magicEye = new int[3];

            bufferDirty = true;

            clockHidden = false;
            blinkTimer = 333L;
        }

        // This runs on every reset, including a restart without a new level, so the timer always
        // starts again from levelTimeLimits for the current index.
        elapsedMillis = 0L;

        timeLimit = levelTimeLimits[currentPoint];
        pausedTicks = 0L;
        elapsedTicks = 0L;

        startTick = (int) animTickB;
        bobCounter = 0;
        bobDirection = false;
        animPos = new int[2];
        animated = false;
        animFinished = false;
        fullRedraw = true;
        restorePaddle();

        // Clock bases are captured last, so the time spent loading is not counted as game time.
        lastSeconds = (int) GameCanvas.animTickA;
        active = true;
    }

    private void onObjectDestroyed(int index) {
        objects[index][7] = 0;

        // Only objects past the grouped blocks are drawn into the back buffer, so only they need
        // erasing here.
        if (index >= activeSlot) {
            drawObject(index, false);
        }

        short[] effects = GameData.defaultBreakEffects;
        // The effect budget grows with currentPoint: below 7 it is 0, below 10 it is 1, below 20 it
        // is 2, and from 20 up it is 5. With a budget of 0 the default set stays in use.
        int maxEffects = (currentPoint >= 20) ? 5 : (currentPoint >= 10) ? 2 : (currentPoint >= 7) ? 1 : 0;
        if (activeEffects.size() <= maxEffects && maxEffects != 0) {

            if (objects[index][6] == 0) {
                effects = GameData.plainBlockBreakEffects;
            } else if (objects[index][0] == 1) {
                effects = GameData.roundBlockBreakEffects;
            } else if (blockPlacements[index][2] >= 4 && blockPlacements[index][2] <= 14 || blockPlacements[index][2] >= 18 && blockPlacements[index][2] <= 21) {
                effects = GameData.defaultBreakEffects;
            } else if (objects[index][6] == 21 || objects[index][6] == 20 || objects[index][6] == 22 || objects[index][6] == 23
                    || objects[index][6] == 24) {
                effects = GameData.bombBreakEffects;
            } else {
                effects = GameData.otherBlockBreakEffects;
            }
        }

        // The queued-effect cap is four times the budget, so at budget 0 an effect is added only
        // while none are active.
        if (activeEffects.size() <= (maxEffects << 2)) {
            int effectId = effects[GameDataManager.randomInRange(0, effects.length)];
            queueDrawRecord(effectId,
                    objects[index][1] + ((objects[index][3] - objects[index][1]) >> 1) >> fixedShift,
                    objects[index][2] + ((objects[index][4] - objects[index][2]) >> 1) >> fixedShift, (int) animTickB, 0, 0, 0);
        }

        if (objects[index][6] == 1) {
            // Destroying a tagged object awards 40 points and removes its pending records.
            if (objects[index][10] == 105 && messageQueue.size() > 0) {
                bonusScore += 40;
                for (int i = 0; i < messageQueue.size(); i++) {
                    int[] bonus = (int[]) messageQueue.elementAt(i);
                    if (bonus[5] == index) {
                        messageQueue.removeElementAt(i--);
                    }
                }
            }
        }
    }

    private void tick(boolean critical) {
        needsRedraw = false;
        // The first tick after a load performs the full reset. Later ticks skip it until
        // levelLoaded is cleared.
        if (!levelLoaded) {
            reset(critical);
            levelLoaded = true;
            inGame = false;
        }

        // At least one update pass always runs, because the do/while body executes before the
        // count is checked.
        int steps = computeSubsteps();

        // A requested launch acts on just the first active, unheld ball.
        if (launchRequested) {
            for (int i = 0; i < ballCount; i++) {
                if (ballInPlay[i] && !ballLaunched[i]) {
                    onBallStopped(i, true);
                    break;
                }
            }
            launchRequested = false;
        }
        updatePhase(true);
        if (layoutRequested) {
            layoutRequested = false;
            restorePaddle();
            spawnBalls(1, true, false);
        }
        do {
            updateAll();
            updateBalls();
        } while (--steps > 0);
        restart(critical);
        updateLevelTimer();

        // A timeLimit of 0 or less disables the time-out command.
        if (elapsedMillis <= 0L && timeLimit > 0L) {
            keyboardLocked = true;
            handleCommand(4);
        }
        updateSlideAnimation();
        needsRedraw = true;
    }

    private void updateLevelTimer() {
        if (linkTotal <= 0) {
            keyboardLocked = true;
            // After the last block is gone, command 3 fires once longDelay (2000) has elapsed, and
            // the countdown is then rearmed.
            if (longDelayReset - frameDelta > 0) {
                longDelayReset -= frameDelta;
            } else {
                longDelayReset = longDelay;
                handleCommand(3);
            }
        } else if (linkTotal == 1 && !stage.bossRound) {
            if (selectedIndex == -1) {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i][7] > 0 && objects[i][6] != 0 && objects[i][6] != 25
                            && objects[i][6] != 17 && objects[i][6] != 26 && objects[i][6] != 16
                            && objects[i][6] != 13 && objects[i][6] != 5 && objects[i][6] != 4
                            && objects[i][6] != 35 && objects[i][6] != 37 && objects[i][6] != 36) {
                        selectedIndex = i;
                    }
                }
            }
            if (flashLeft - frameDelta > 0) {
                flashLeft -= frameDelta;
            } else {
                flashLeft = flashStart;
                // Every 333 ticks the target alternates between drawn and erased. Only objects
                // past the grouped blocks are drawn back.
                if (flashToggle && selectedIndex >= activeSlot) {
                    drawObject(selectedIndex, true);
                } else {
                    drawObject(selectedIndex, false);
                }
                flashToggle = !flashToggle;
            }
            // If the last block survives for 10000, it is destroyed automatically and linkTotal
            // is forced to 0.
            if (bonusTimerLeft - frameDelta > 0) {
                bonusTimerLeft -= frameDelta;
            } else {
                bonusTimerLeft = bonusTimerStart;
                linkTotal = 0;
                // If no object matched, selectedIndex is still -1 here.
                onObjectDestroyed(selectedIndex);
            }
        }
    }

    private void rebuildBackBuffer() {
        bufferDirty = false;
        // The buffer matches the playfield in pixels. Entries and objects are offset by the camera
        // so that the buffer starts at the field's top-left corner.
        backBuffer = Image.createImage(fieldWidth >> fixedShift, fieldHeight >> fixedShift);
        backGraphics = backBuffer.getGraphics();
        setMapClip();

        backGraphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The last two backgroundMap entries are never drawn into the buffer.
        for (int i = 0; i < drawCount - 2; i++) {
            GameDataManager.drawFrame(backGraphics, interfaceSprites, backgroundMap[i][0],
                    backgroundMap[i][1] - (cameraX >> fixedShift),
                    backgroundMap[i][2] - (cameraY >> fixedShift));
        }

        for (int i = activeSlot; i < objects.length; i++) {
            if (objects[i][7] > 0) {
                GameDataManager.drawFrame(backGraphics, blockSprites, objects[i][10],
                        ((objects[i][1] - cameraX) >> fixedShift),
                        (objects[i][2] - cameraY) >> fixedShift);
            }
        }
        resetClip();
    }
    private boolean cursorVisible;
    int backBufferState;
    static int sharedState;
    private int shieldBounces;
    private boolean panelAnimating;
    private boolean markerVisible;
    private boolean pendingExit;
    static Graphics overlayGraphics;

    /**
     * This bakes the background image, the point markers and the screen into backgroundImage, so
     * these are not redrawn every frame.
     */
    private void buildStaticLayer() {
        this.staticLayerDirty = false;
        backgroundImage = Image.createImage(screenWidth, screenHeight);
        backGraphics = backgroundImage.getGraphics();
        backGraphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Command 2027 adds a strip of frame 165 along the bottom edge and a marker on the current
        // point.
        if (command == 2027) {
            int x = 0;
            // The do-while draws at least one tile and steps by the frame width until the row
            // reaches screenWidth. With a 40 pixel frame on 176, tiles land at 0, 40, 80, 120 and
            // 160.
            do {
                GameDataManager.drawFrame(backGraphics, GameDataManager.atlas, 165, x, screenHeight - GameDataManager.frameSize(GameDataManager.atlas, 165, 1));
            } while ((x += GameDataManager.frameSize(GameDataManager.atlas, 165, 0)) < screenWidth);
        }

        // levelData holds triples of x, y and kind. The loop stops one triple short because the
        // final triple is drawn separately below with frame "02".
        for (int i = 0; i < levelData.length - 3; i += 3) {
            // i / 3 is the point index. Points up to maxRow use frames "03" and "04", later points
            // use "00" and "01", and kind 1 picks the second of each pair.
            if (i / 3 <= this.maxRow) {
                if (levelData[i + 2] == 1) {
                    GameDataManager.drawNamedObject(backGraphics, "04", "/point.anm2", levelData[i] + offsetX, levelData[i + 1] + offsetY, animTickA, -1, true);
                } else {
                    GameDataManager.drawNamedObject(backGraphics, "03", "/point.anm2", levelData[i] + offsetX, levelData[i + 1] + offsetY, animTickA, -1, true);
                }
            } else if (levelData[i + 2] == 1) {
                GameDataManager.drawNamedObject(backGraphics, "01", "/point.anm2", levelData[i] + offsetX, levelData[i + 1] + offsetY, animTickA, -1, true);
            } else {
                GameDataManager.drawNamedObject(backGraphics, "00", "/point.anm2", levelData[i] + offsetX, levelData[i + 1] + offsetY, animTickA, -1, true);
            }
        }

        // The last triple is always drawn with frame "02", whatever its kind.
        GameDataManager.drawNamedObject(backGraphics, "02", "/point.anm2", levelData[levelData.length - 3] + offsetX, levelData[levelData.length - 2] + offsetY, animTickA, -1, true);
        if (command == 2027) {
            int shift = 0;
            // When flipped, a shift of -3 makes the marker read the previous triple's x and y
            // instead of the current one.
            if (this.flipped) {
                shift = -3;
            }

            // The marker is drawn only while currentPoint is below pointCount.
            if (this.currentPoint < this.pointCount) {
                if (levelData[3 * this.currentPoint + 2] == 1) {
                    if (this.flipped) {
                        GameDataManager.drawNamedObject(backGraphics, "7", "/point.anm2", levelData[3 * this.currentPoint + shift] + offsetX, levelData[3 * this.currentPoint + 1 + shift] + offsetY, animTickA, -1, true);
                    } else {
                        GameDataManager.drawNamedObject(backGraphics, "6", "/point.anm2", levelData[3 * this.currentPoint + shift] + offsetX, levelData[3 * this.currentPoint + 1 + shift] + offsetY, animTickA, -1, true);
                    }
                } else {
                    GameDataManager.drawNamedObject(backGraphics, "7", "/point.anm2", levelData[3 * this.currentPoint + shift] + offsetX, levelData[3 * this.currentPoint + 1 + shift] + offsetY, animTickA, -1, true);
                }
            }
        }

        // paintScreen runs after the markers, so its output lies on top of them.
        paintScreen(backGraphics);
        // paintScreen may leave its own clip, so the clip is reset before returning.
        resetClip();
    }

    /**
     * This renders each non-empty label into its own image once. It runs again only when
     * needsLayoutInit is set.
     */
    private void buildTextImages() {
        this.needsLayoutInit = false;
        resetClip();
        frameImages = null;
        frameImages = new Image[2];
        short frameWidth = (short) GameDataManager.frameSize(GameDataManager.atlas, 159, 0);

        for (int i = 0; i < 2; ++i) {
            if (!this.softKeyLabels[i].equals("")) {
                // The image is as wide as labelLayout[i + 1] - 1 frames, which matches the j loop
                // below that starts at 1.
                frameImages[i] = Image.createImage(frameWidth * (labelLayout[i + 1] - 1), GameDataManager.frameSize(GameDataManager.atlas, 159, 1));
                overlayGraphics = frameImages[i].getGraphics();
                short baseIndex;
                short textX;
                // The left label is anchored on the first grid column and the right label on its
                // last, so frames are placed relative to that column.
                if (i == 0) {
                    baseIndex = 1;
                    textX = (short) (labelLayout[i + 3] - GameDataManager.frameSize(GameDataManager.atlas, 157, 0));
                } else {
                    baseIndex = (short) (labelLayout[i + 1] - 1);
                    // The right label's text is pulled left by the width of frame 158 and by its
                    // first grid offset.
                    textX = (short) (1 + labelLayout[i + 3] - GameDataManager.frameSize(GameDataManager.atlas, 158, 0) - labelSegmentX[i][0]);
                }

                for (int j = 1; j < labelLayout[i + 1]; ++j) {
                    GameDataManager.drawFrame(overlayGraphics, GameDataManager.atlas, 159, labelSegmentX[i][j] - labelSegmentX[i][baseIndex], 0);
                }

                GameDataManager.drawText(overlayGraphics, textX, 1, this.softKeyLabels[i], 0);
            }
        }

        // The graphics is dropped so the label image is no longer drawn into after building.
        overlayGraphics = null;
    }

    /**
     * This patches one object into the back buffer. It does nothing while bufferDirty is set,
     * because the whole buffer will be rebuilt anyway.
     */
    private void drawObject(int index, boolean asSprite) {
        if (!this.bufferDirty) {
            resetClip();
            if (asSprite) {
                // Buffer coordinates are world coordinates minus the camera, converted from fixed
                // point.
                GameDataManager.drawFrame(backGraphics, blockSprites, this.objects[index][10], this.objects[index][1] - this.cameraX >> this.fixedShift, this.objects[index][2] - this.cameraY >> this.fixedShift);
            } else {
                // The width and height come from the object's corner pairs, [3]-[1] and [4]-[2],
                // shifted to pixels.
                GameDataManager.drawImageClipped(backGraphics, currentImage, this.objects[index][1] - this.cameraX >> this.fixedShift, this.objects[index][2] - this.cameraY >> this.fixedShift, this.objects[index][3] - this.objects[index][1] >> this.fixedShift, this.objects[index][4] - this.objects[index][2] >> this.fixedShift);
            }

            // The camera clip is restored because later drawing expects it after resetClip.
            this.setCameraClip();
        }
    }

    /**
     * The draw order matters here: back buffer, queued messages, HUD, blocks, links, top HUD,
     * extra balls, panel, effects, bonuses, then the changed HUD numbers.
     */
    private void paintPlayfield(Graphics graphics) {
        if (this.bufferDirty) {
            this.rebuildBackBuffer();
        }

        // The buffer is placed at the camera offset, so it scrolls together with the world
        // objects.
        graphics.drawImage(backBuffer, this.cameraX >> this.fixedShift, this.cameraY >> this.fixedShift, Graphics.TOP | Graphics.LEFT);
        if (messageQueue.size() > 0) {
            for (int i = 0; i < messageQueue.size(); ++i) {
                int[] message = (int[]) messageQueue.elementAt(i);
                boolean playing;
                // Only queue entries with id 5 in group 4 are played here. Each is removed once
                // its animation reports it has finished.
                if (message[0] == 5 && message[4] == 4) {
                    playing = GameDataManager.drawNamedObject(graphics, message[0] + "", GameData.effectAnimFiles[message[4]], message[1], message[2], animTickB, message[3], true);
                    if (!playing) {
                        messageQueue.removeElementAt(i--);
                    }
                }
            }
        }
        if (this.active) {
            // The HUD frames are split into two groups. Entries up to drawCount - 2 are drawn
            // under the play field, and the last four are drawn again after the blocks so they
            // stay on top.
            for (int i = 0; i < this.drawCount - 2; ++i) {
                GameDataManager.drawFrame(graphics, interfaceSprites, this.backgroundMap[i][0], this.backgroundMap[i][1], this.backgroundMap[i][2]);
            }

            graphics.setColor(16707021);
            GameDataManager.drawText(graphics, this.hudValues[0][0] + 1, this.hudValues[0][1] - 2, "" + this.lives, 1);
            GameDataManager.drawText(graphics, this.hudValues[1][0] + 1, this.hudValues[1][1] - 2, "" + this.bonusScore, 1);
            GameDataManager.drawText(graphics, this.hudValues[2][0] + 1, this.hudValues[2][1] - 2, "" + this.coinTotal, 1);
            GameDataManager.drawText(graphics, this.hudValues[3][0] + 1, this.hudValues[3][1] - 2, timeText, 1);
        }

        this.setCameraClip();
        if (this.stage.bossRound) {
            this.stage.render(graphics);
        } else {
            for (int i = 0; i < this.activeSlot; ++i) {
                // Only objects with a positive [7] are drawn. The selected one is shown only on
                // frames where flashToggle is set, which makes it blink.
                if (this.objects[i][7] > 0 && (this.selectedIndex != i || this.flashToggle)) {
                    GameDataManager.drawFrame(graphics, blockSprites, this.objects[i][10], this.objects[i][1] >> this.fixedShift, this.objects[i][2] >> this.fixedShift);
                }
            }
        }

        // flyingBlocks holds linkCount + 1 entries, and a slot whose [2] is -1 is empty. [2]
        // indexes objects, which supply the position.
        for (int i = 0; i < this.linkCount + 1; ++i) {
            if (this.flyingBlocks[i][2] != -1) {
                GameDataManager.drawFrame(graphics, blockSprites, this.flyingBlocks[i][0], this.objects[this.flyingBlocks[i][2]][1] >> this.fixedShift, this.objects[this.flyingBlocks[i][2]][2] >> this.fixedShift);
            }
        }

        resetClip();

        for (int i = this.drawCount - 4; i < this.drawCount; ++i) {
            GameDataManager.drawFrame(graphics, interfaceSprites, this.backgroundMap[i][0], this.backgroundMap[i][1], this.backgroundMap[i][2]);
        }

        this.setCameraClip();

        // bollData likewise holds bollCount + 1 entries, with -1 in [0] marking a free slot.
        for (int i = 0; i < this.bollCount + 1; ++i) {
            if (this.bollData[i][0] != -1) {
                GameDataManager.drawNamedObject(graphics, "5", "/boll.anm2", this.bollData[i][1] >> this.fixedShift, this.bollData[i][2] >> this.fixedShift, animTickB, -1L, true);
            }
        }

        resetClip();
        this.drawPanel(graphics, true);
        this.setCameraClip();
        if (this.firstLevelFlag && this.paddleActive && this.markerVisible) {
            // The marker is centred horizontally on the paddle box, at x plus half of the width in
            // [4].
            GameDataManager.drawNamedObject(graphics, "7", "/boll.anm2", (this.paddleBox[0] + (this.paddleBox[4] >> 1)) >> this.fixedShift, this.paddleBox[1] >> this.fixedShift, animTickB, -1L, true);
        }

        if (activeEffects.size() > 0) {
            for (int i = 0; i < activeEffects.size(); ++i) {
                int[] effect = (int[]) activeEffects.elementAt(i);
                boolean playing = true;
                // Effects with a timer in [3] play once and report when they end. Effects with -1
                // loop and are never removed.
                if (effect[3] != -1) {
                    playing = GameDataManager.drawNamedObject(graphics, effect[0] + "", GameData.effectAnimFiles[effect[4]], effect[1], effect[2], animTickB, effect[3], false);
                } else {
                    GameDataManager.drawNamedObject(graphics, effect[0] + "", GameData.effectAnimFiles[effect[4]], effect[1], effect[2], animTickB, -1L, true);
                }

                // A finished effect triggers its follow-up before it is removed. Id 12 in group 0
                // requests exit. Id 4 in group 2 records the hit x. Id 3 in group 0 re-enables the
                // ball in [5]. Id 8 in group 1 queues a record at the centre of object [6].
                if (!playing) {
                    if (effect[0] == 12 && effect[4] == 0) {
                        this.pendingExit = true;
                    } else if (effect[0] == 4 && effect[4] == 2) {
                        this.chainBroken = true;
                        this.hitX = effect[1];
                    } else if (effect[0] == 3 && effect[4] == 0) {
                        this.ballInPlay[effect[5]] = true;
                    } else if (effect[0] == 8 && effect[4] == 1) {
                        int objectIndex = effect[6];
                        // The centre is x1 + (x2 - x1) / 2 in fixed point, then shifted to pixels.
                        // For example, 10240 and 30720 give 20480 >> 10 = 20.
                        this.queueDrawRecord(3, (this.objects[objectIndex][1] + (this.objects[objectIndex][3] - this.objects[objectIndex][1] >> 1)) >> this.fixedShift, (this.objects[objectIndex][2] + (this.objects[objectIndex][4] - this.objects[objectIndex][2] >> 1)) >> this.fixedShift, (int) animTickB, 0, effect[5], 0);
                    }

                    activeEffects.removeElementAt(i--);
                }
            }
        }

        for (int i = 0; i < this.bonusIndex; ++i) {
            // Tile kind 17 is animated rather than drawn from bonusSprites. Other kinds index
            // bonusIds at kind - 1.
            if (this.bonusDrops[i][0] == 17) {
                GameDataManager.drawNamedObject(graphics, "5", "/exterier.anm2", this.bonusDrops[i][1] >> this.fixedShift, this.bonusDrops[i][2] >> this.fixedShift, animTickB, -1L, true);
            } else {
                GameDataManager.drawFrame(graphics, bonusSprites, this.bonusIds[this.bonusDrops[i][0] - 1], this.bonusDrops[i][1] >> this.fixedShift, this.bonusDrops[i][2] >> this.fixedShift);
                // Kinds from 11 up, except 16, get overlay "8". Lower kinds, except 10, get
                // overlay "7".
                if (this.bonusDrops[i][0] >= 11) {
                    if (this.bonusDrops[i][0] != 16) {
                        GameDataManager.drawNamedObject(graphics, "8", "/bonus.anm2", this.bonusDrops[i][1] >> this.fixedShift, this.bonusDrops[i][2] >> this.fixedShift, animTickB, -1L, true);
                    }
                } else if (this.bonusDrops[i][0] != 10) {
                    GameDataManager.drawNamedObject(graphics, "7", "/bonus.anm2", this.bonusDrops[i][1] >> this.fixedShift, this.bonusDrops[i][2] >> this.fixedShift, animTickB, -1L, true);
                }
            }
        }

        if (this.magicEyeOn) {
            GameDataManager.drawNamedObject(graphics, this.magicEye[0] + "", "/block.anm2", this.magicEye[1] >> this.fixedShift, this.magicEye[2] >> this.fixedShift, animTickB, -1L, true);
        }

        GameDataManager.drawEffects(graphics);
        resetClip();
        // Each arrowHeld flag repaints one HUD number over a filled box and is cleared afterwards,
        // so each change is drawn only once.
        if (this.arrowHeld[0] || this.arrowHeld[1] || this.arrowHeld[2] || this.arrowHeld[3]) {
            graphics.setColor(16707021);
            resetClip();
            graphics.setClip(clipX, clipY, clipW, clipH);
            if (this.arrowHeld[0]) {
                graphics.fillRect(this.hudValues[0][4] + 1, this.hudValues[0][1] - 1, this.hudValues[0][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[0][0] + 1, this.hudValues[0][1] - 2, this.lives + "", 1);
                this.arrowHeld[0] = false;
            }

            if (this.arrowHeld[1]) {
                graphics.fillRect(this.hudValues[1][4] + 1, this.hudValues[1][1] - 1, this.hudValues[1][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[1][0] + 1, this.hudValues[1][1] - 2, this.bonusScore + "", 1);
                this.arrowHeld[1] = false;
            }

            if (this.arrowHeld[2]) {
                graphics.fillRect(this.hudValues[2][4] + 1, this.hudValues[2][1] - 1, this.hudValues[2][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[2][0] + 1, this.hudValues[2][1] - 2, this.coinTotal + "", 1);
                this.arrowHeld[2] = false;
            }

            if (this.arrowHeld[3]) {
                graphics.fillRect(this.hudValues[3][4] + 1, this.hudValues[3][1] - 1, this.hudValues[3][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[3][0] + 1, this.hudValues[3][1] - 2, timeText, 1);
                this.arrowHeld[3] = false;
            }
        }

        resetClip();
        // Clearing active means the full HUD row is drawn again only after something sets active.
        this.active = false;
        this.needsRedraw = false;
    }

    /**
     * The panel has three states. With shieldBounces non-zero it is static. While panelAnimating it
     * slides in. Otherwise it shows the collapsed banner. drawBalls controls whether the balls are
     * drawn with it.
     */
    private void drawPanel(Graphics graphics, boolean drawBalls) {
        if (cursorVisible) {
            GameDataManager.drawFrame(graphics, bgLayer, 261, this.cursor[0] + this.cursor[2] >> this.fixedShift, this.cursor[1] + this.cursor[3] >> this.fixedShift);
        }

        if (this.firstLevelFlag && this.paddleActive) {
            if (this.shieldBounces != 0) {
                GameDataManager.drawFrame(graphics, bgLayer, 109, 0, screenHeight - this.bannerHeight);
                // panelItems[0] is the bound for the x and y pairs that start at index 1. Pair n
                // uses frameIds[n].
                for (int i = 1; i < this.panelItems[0]; i += 2) {
                    GameDataManager.drawFrame(graphics, bgLayer, GameData.floorMarkFrames[i >> 1], this.panelItems[i], this.panelItems[i + 1]);
                }

                // The paddle frame is 139 + paddleSize, so each paddle size has its own frame.
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.paddleSize, this.paddleBox[0] >> this.fixedShift, this.paddleBox[1] >> this.fixedShift);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.ballInPlay[i]) {
                            GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, this.ballData[i][2] >> this.fixedShift, animTickB, -1L, true);
                        }
                    }
                }

                resetClip();
            } else if (this.panelAnimating) {
                // panelAnimating stays true until the slide animation ends. Then panelItems[0] is
                // zeroed, so no items are drawn on later frames.
                this.panelAnimating = GameDataManager.drawNamedObject(graphics, "6", "/exterier.anm2", 0, screenHeight - this.bannerHeight, animTickB, this.dragX, false);
                if (!this.panelAnimating) {
                    this.panelItems[0] = 0;
                }

                for (int i = 1; i < this.panelItems[0]; i += 2) {
                    GameDataManager.drawFrame(graphics, bgLayer, GameData.floorMarkFrames[i >> 1], this.panelItems[i], this.panelItems[i + 1]);
                }

                GameDataManager.drawNamedObject(graphics, "2", "/exterier.anm2", 0, screenHeight - this.bannerHeight, animTickB, this.dragX, false);
                // bobCounter offsets the box vertically, and the balls follow it only while
                // catchEnabled, ballHeld and paddleActive all hold.
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.paddleSize, this.paddleBox[0] >> this.fixedShift, (this.paddleBox[1] >> this.fixedShift) + this.bobCounter);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.ballInPlay[i]) {
                            int yOffset = 0;
                            if (this.catchEnabled && this.ballHeld && this.paddleActive) {
                                yOffset = this.bobCounter;
                            }

                            GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, (this.ballData[i][2] >> this.fixedShift) + yOffset, animTickB, -1L, true);
                        }
                    }

                }

                resetClip();
            } else {
                GameDataManager.drawNamedObject(graphics, "1", "/exterier.anm2", 0, screenHeight - this.dragY + 2, animTickB, -1L, true);
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.paddleSize, this.paddleBox[0] >> this.fixedShift, (this.paddleBox[1] >> this.fixedShift) + this.bobCounter);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.ballInPlay[i]) {
                            int yOffset = 0;
                            if (this.catchEnabled && this.ballHeld && this.paddleActive) {
                                yOffset = this.bobCounter;
                            }

                            GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, (this.ballData[i][2] >> this.fixedShift) + yOffset, animTickB, -1L, true);
                        }
                    }
                }

                resetClip();
                if (this.bonusActive) {
                    // fadeOut is a one-shot flag, so the sound plays once when the bonus animation
                    // starts.
                    if (this.fadeOut) {
                        this.controller.play(1);
                        this.fadeOut = false;
                    }

                    // bonusActive follows the animation, and animFinished becomes true on the
                    // frame it stops.
                    this.bonusActive = GameDataManager.drawNamedObject(graphics, "3", "/exterier.anm2", this.animPos[0], this.animPos[1], animTickB, this.animId, false);
                    this.animFinished = !this.bonusActive;
                }

                // Dividing dragY by 3 and by 2 moves this layer more slowly than the banner,
                // giving a parallax effect.
                GameDataManager.drawNamedObject(graphics, "7", "/exterier.anm2", -this.dragY / 3, screenHeight - this.dragY / 2 + 2, animTickB, -1L, true);
            }
        } else {
            GameDataManager.drawNamedObject(graphics, "1", "/exterier.anm2", 0, screenHeight - this.dragY + 2, animTickB, -1L, true);
            if (drawBalls) {
                this.setCameraClip();
                for (int i = 0; i < this.ballCount; ++i) {
                    if (this.ballInPlay[i]) {
                        int yOffset = 0;
                        if (this.catchEnabled && this.ballHeld && this.paddleActive) {
                            yOffset = this.bobCounter;
                        }

                        GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, (this.ballData[i][2] >> this.fixedShift) + yOffset, animTickB, -1L, true);
                    }
                }
            }

            resetClip();
            if (this.bonusActive) {
                this.bonusActive = GameDataManager.drawNamedObject(graphics, "3", "/exterier.anm2", this.animPos[0], this.animPos[1], animTickB, this.animId, false);
                this.animFinished = !this.bonusActive;
            }

            GameDataManager.drawNamedObject(graphics, "7", "/exterier.anm2", -this.dragY / 3, screenHeight - this.dragY / 2 + 2, animTickB, -1L, true);
        }
    }
    public static long lastTick;
    private boolean flagB;
    private boolean flagEa;
    private boolean glueQueued;
    private boolean exploded;
    int[][] colorGrid;
    public int sideMargin;
    private int shieldEndTime;
    private int boostTimer;
    private boolean boostActive;
    /** Max bounce angle in degrees. */
    private static final int MAX_BOUNCE_ANGLE = 60;

    /**
     * Bounces a ball off a round object. Returns 1 on contact, -1 otherwise; when probing,
     * returns 1 only if the ball's centre lies within the object's radius.
     */
    private int bounceOff(int ball, int object, boolean skip, boolean probe) {
            int halfSize = objects[object][5] >> 1;
            long dx = ballData[ball][3] - objects[object][1] - halfSize;
            long dy = ballData[ball][4] - objects[object][2] - halfSize;
            // Contact distance is the object's half size plus the ball's radius from
            // sizes[ball][0], so for an object 20 px wide and a ball radius of 3 px the reach is
            // 10+3 = 13 px, or 13312 in fixed point.
            int reach = (objects[object][5] >> 1) + sizes[ball][0];
            int dist;
            // Positions are fixed-point with fixedShift (10) fractional bits, so 1024 is one
            // pixel; the square root of the squared distance is in the same units and is compared
            // against the sum of the two radii.
            if ((dist = isqrt(dx * dx + dy * dy)) < reach) {
                if (probe) {
                    // A probe never moves the ball or changes its angle; it only reports whether
                    // the ball's centre is inside the object itself, not merely touching it.
                    if (dist <= halfSize) {
                        return 1;
                    }
                    return -1;
                }

                if (!skip) {
                    int fudge;
                    // push out by the overlap plus a quarter of it and a small margin
                    int push = (fudge = reach - dist) + ((fudge >> 2) + 256);

                    // dx divided by the distance in whole pixels gives the cosine of the contact
                    // angle scaled by 1024; findCosIndex turns it back into a table index, and abs
                    // folds every quadrant into 0 to 90.
                    int angleIdx = findCosIndex(Math.abs((int) dx / (dist >> fixedShift)));
                    int stepX = push * sineTable[angleIdx] >> fixedShift;
                    int stepY = push * sinTable[angleIdx] >> fixedShift;
                    int quadrant;

                    int half = objects[object][5] >> 1;

                    // The quadrant is worked out from fields 3 and 4 of the ball and the object,
                    // and it decides which way the push is applied along each axis.
                    UpdateQuadrant:
                    {
                        if (ballData[ball][3] < objects[object][3] - half) {
                            if (ballData[ball][4] < objects[object][4] - half) {
                                quadrant = 1;
                                break UpdateQuadrant;
                            } else {
                                quadrant = 2;
                                break UpdateQuadrant;
                            }
                        } else if (ballData[ball][4] < objects[object][4] - half) {
                            quadrant = 3;
                        } else {
                            quadrant = 4;
                        }
                    }

                    if (quadrant == 1) {
                        ballData[ball][1] -= stepX;
                        ballData[ball][2] -= stepY;
                    } else if (quadrant == 2) {
                        ballData[ball][1] -= stepX;
                        ballData[ball][2] += stepY;
                    } else if (quadrant == 3) {
                        ballData[ball][1] += stepX;
                        ballData[ball][2] -= stepY;
                    } else {
                        ballData[ball][1] += stepX;
                        ballData[ball][2] += stepY;
                    }
                    // The bounding fields must be rebuilt after fields 1 and 2 change, because the
                    // later checks read fields 3 to 6.
                    updateBounds(ball, true);

                    // The normal angle is measured against the contact distance (reach) this time,
                    // not the actual distance, so it can differ a little from the angle used for
                    // the push.
                    int res2 = findCosIndex(Math.abs((int) dx / (reach >> fixedShift)));
                    int a1;
                    int a2;

                    a2 = 90 - res2;

                    int angle = angles[ball];

                    // When both flip flags agree, the ball's angle is measured one way relative to
                    // the normal; when they differ, it is measured the other way, so the sign of
                    // the combination swaps.
                    if (quadrant == 1 || quadrant == 4) {
                        if ((!ballFlipX[ball] && !ballFlipY[ball]) || (ballFlipX[ball] && ballFlipY[ball])) {
                            a1 = a2 + angle;
                        } else {
                            a1 = a2 - angle;
                        }
                    } else {
                        if ((!ballFlipX[ball] && !ballFlipY[ball]) || (ballFlipX[ball] && ballFlipY[ball])) {
                            a1 = a2 - angle;
                        } else {
                            a1 = a2 + angle;
                        }
                    }

                    // Folds the combined angle back into 0 to 90; for example, 110 becomes 70 and
                    // -20 becomes 20.
                    if (a1 > 90) {
                        a1 = 180 - a1;
                    } else a1 = Math.abs(a1);

                    // The normal angle a2 chooses which axis dominates. Under 45 degrees a
                    // glancing hit flips X only, and a steeper hit flips both axes; at 45 or more
                    // a hit flips Y only, or both.
                    if (a2 < 45) {
                        if (a1 >= a2 && a1 <= 90 - a2) {
                            ballFlipX[ball] = !ballFlipX[ball];
                        } else if (a1 > 90 - a2 && a1 <= 90) {
                            ballFlipX[ball] = !ballFlipX[ball];
                            ballFlipY[ball] = !ballFlipY[ball];
                        }
                    } else {
                        if (a1 >= 90 - a2 && a1 <= a2) {
                            ballFlipY[ball] = !ballFlipY[ball];
                        } else if (a1 > a2 && a1 <= 90) {
                            ballFlipX[ball] = !ballFlipX[ball];
                            ballFlipY[ball] = !ballFlipY[ball];
                        }
                    }

                    if (a1 <= 90 - a2) {
                        if (angle < a1) {
                            a1 = a2 + a1;
                        } else if (angle < a2) {
                            a1 = a2 + a1;
                        } else {
                            a1 = a2 - a1;
                        }
                    } else {
                        if (angle >= 90 - a1 && angle >= 90 - a2) {
                            a1 = a2 - a1;
                        } else {
                            a1 = 180 - a2 - a1;
                        }
                    }

                    // The result is folded into 0 to 90 again before it is stored, because every
                    // user of angles[] expects an angle measured from one axis.
                    if (a1 > 90) {
                        a1 -= 90;
                    } else a1 = Math.abs(a1);

                    angles[ball] = a1;
                }
                return 1;
            }
            return -1;
        }

        /**
         * Nudges a ball's angle away from the extremes, with a little randomness near the middle.
         */
        private void jitterAngle(int ball) {
            // Angles near 0 or 90 would make the ball travel almost along an axis, so they are
            // moved 3 degrees inward. Angles in the middle get 0 to 4 degrees of random drift
            // toward 45; exactly 45 is left alone.
            if (angles[ball] < 10) {
                angles[ball] += 3;
            } else if (angles[ball] > 80) {
                angles[ball] -= 3;
            } else if (angles[ball] < 45) {
                // nextInt() % 5 can be negative, so abs keeps the step in 0 to 4.
                angles[ball] += Math.abs(this.random.nextInt() % 5);
            } else if (angles[ball] > 45) {
                angles[ball] -= Math.abs(this.random.nextInt() % 5);
            }
        }

        /**
         * Move and flip a ball based on direction (even = along an axis, odd = diagonal).
         */
        private void moveInDirection(int stepX, int stepY, int ball, int direction) {
            jitterAngle(ball);
            // Directions are compass steps: 0 up, 2 right, 4 down, 6 left, and the odd values are
            // the diagonals in between. Each step moves the ball by the overlap plus one unit so
            // it leaves the wall.
            if (direction == 4) {
                ballData[ball][2] += stepY + 1;
                ballFlipY[ball] = true;
            } else if (direction == 0) {
                ballData[ball][2] -= stepY + 1;
                ballFlipY[ball] = false;
            } else if (direction == 6) {
                ballData[ball][1] -= stepX + 1;
                ballFlipX[ball] = false;
            } else if (direction == 2) {
                ballData[ball][1] += stepX + 1;
                ballFlipX[ball] = true;
            } else {
                // At a corner the angle is mirrored across 45 degrees, as well as both flip flags
                // being set.
                angles[ball] = 90 - angles[ball];
                if (direction == 1) {
                    ballData[ball][1] += stepX + 1;
                    ballData[ball][2] -= stepY + 1;
                    ballFlipX[ball] = true;
                    ballFlipY[ball] = false;
                } else if (direction == 3) {
                    ballData[ball][1] += stepX + 1;
                    ballData[ball][2] += stepY + 1;
                    ballFlipX[ball] = true;
                    ballFlipY[ball] = true;
                } else if (direction == 5) {
                    ballData[ball][1] -= stepX + 1;
                    ballData[ball][2] += stepY + 1;
                    ballFlipX[ball] = false;
                    ballFlipY[ball] = true;
                } else if (direction == 7) {
                    ballData[ball][1] -= stepX + 1;
                    ballData[ball][2] -= stepY + 1;
                    ballFlipX[ball] = false;
                    ballFlipY[ball] = false;
                }
            }
            updateBounds(ball, true);
        }

        /**
         * Check ball against a rectangle and bounce it off the edge it crossed.
         * Returns 12 when the hit is on the given side (1=top, 2=bottom, 3=left, 4=right),
         * otherwise a side code, 0 when nothing was hit.
         */
        public final int checkWallHit(int ball, boolean skip, int side, int left, int top, int right, int bottom) {
            // When skip is set, nothing is checked and the call reports 1, as if the top had been
            // hit.
            if (skip) {
                return 1;
            }
            int result = -1;
            int edge = -1;
            // When the centre lies within the rectangle's horizontal span, only the top or bottom
            // can be hit. Setting colorGrid[ball][0] to -2 marks a straight face hit rather than a
            // corner.
            if (ballData[ball][3] >= left && ballData[ball][3] <= right) {
                if (ballData[ball][4] <= top) {
                    edge = 0;
                } else if (ballData[ball][4] >= bottom) {
                    edge = 4;
                }
                colorGrid[ball][0] = -2;
            } else if (ballData[ball][4] >= top && ballData[ball][4] <= bottom) {
                if (ballData[ball][3] <= left) {
                    edge = 6;
                } else if (ballData[ball][3] >= right) {
                    edge = 2;
                }
                colorGrid[ball][0] = -2;
            } else if (ballData[ball][3] < left) {
                if (ballData[ball][4] <= top) {
                    if (ballFlipX[ball] && !ballFlipY[ball]) {
                        edge = 6;
                    } else if (!ballFlipX[ball] && ballFlipY[ball]) {
                        edge = 0;
                    } else {
                        edge = 7;
                        colorGrid[ball][0] = 7;
                        colorGrid[ball][1] = Math.abs(left - ballData[ball][5]);
                        colorGrid[ball][2] = Math.abs(top - ballData[ball][6]);
                    }
                    if (side == 1 || side == 3) {
                        result = 12;
                    }
                } else if (ballData[ball][4] >= bottom) {
                    if (!ballFlipX[ball] && !ballFlipY[ball]) {
                        edge = 4;
                    } else if (ballFlipX[ball] && ballFlipY[ball]) {
                        edge = 6;
                    } else {
                        edge = 5;
                        colorGrid[ball][0] = 5;
                        colorGrid[ball][1] = Math.abs(left - ballData[ball][5]);
                        colorGrid[ball][2] = Math.abs(bottom - ballData[ball][2]);
                    }
                    if (side == 2 || side == 3) {
                        result = 12;
                    }
                }
            } else if (ballData[ball][3] > right) {
                if (ballData[ball][4] <= top) {
                    if (ballFlipX[ball] && ballFlipY[ball]) {
                        edge = 0;
                    } else if (!ballFlipX[ball] && !ballFlipY[ball]) {
                        edge = 2;
                    } else {
                        edge = 1;
                        colorGrid[ball][0] = 1;
                        colorGrid[ball][1] = Math.abs(right - ballData[ball][1]);
                        colorGrid[ball][2] = Math.abs(top - ballData[ball][6]);
                    }
                    if (side == 1 || side == 4) {
                        result = 12;
                    }
                } else if (ballData[ball][4] >= bottom) {
                    if (!ballFlipX[ball] && ballFlipY[ball]) {
                        edge = 2;
                    } else if (ballFlipX[ball] && !ballFlipY[ball]) {
                        edge = 4;
                    } else {
                        edge = 3;
                        colorGrid[ball][0] = 3;
                        colorGrid[ball][1] = Math.abs(right - ballData[ball][1]);
                        colorGrid[ball][2] = Math.abs(bottom - ballData[ball][2]);
                    }
                    if (side == 2 || side == 4) {
                        result = 12;
                    }
                }
            }

            // Face hits move the ball out along one axis only and then map to 1 top, 3 bottom, 2
            // right or 4 left. A result of 12 means the face matches the requested side.
            if (edge == 0) {
                colorGrid[ball][0] = -1;
                colorGrid[ball][1] = 0;
                colorGrid[ball][2] = Math.abs(top - ballData[ball][6]);
                moveInDirection(colorGrid[ball][1], colorGrid[ball][2], ball, edge);
                if (result == -1) {
                    if (side == 1) {
                        result = 12;
                    } else {
                        result = 1;
                    }
                }
            } else if (edge == 4) {
                colorGrid[ball][0] = -1;
                colorGrid[ball][1] = 0;
                colorGrid[ball][2] = Math.abs(bottom - ballData[ball][2]);
                moveInDirection(colorGrid[ball][1], colorGrid[ball][2], ball, edge);
                if (result == -1) {
                    if (side == 2) {
                        result = 12;
                    } else {
                        result = 3;
                    }
                }
            } else if (edge == 2) {
                colorGrid[ball][0] = -1;
                colorGrid[ball][1] = Math.abs(right - ballData[ball][1]);
                colorGrid[ball][2] = 0;
                moveInDirection(colorGrid[ball][1], colorGrid[ball][2], ball, edge);
                if (result == -1) {
                    if (side == 4) {
                        result = 12;
                    } else {
                        result = 2;
                    }
                }
            } else if (edge == 6) {
                colorGrid[ball][0] = -1;
                colorGrid[ball][1] = Math.abs(left - ballData[ball][5]);
                colorGrid[ball][2] = 0;
                moveInDirection(colorGrid[ball][1], colorGrid[ball][2], ball, edge);
                if (result == -1) {
                    if (side == 3) {
                        result = 12;
                    } else {
                        result = 4;
                    }
                }
            }

            if (result == -1) {
                // For corner codes that do not match the requested side, the result is (edge+1)/2:
                // corner 1 gives 1, 3 gives 2, 5 gives 3 and 7 gives 4. When nothing was hit, edge
                // is -1 and the result is 0.
                result = edge + 1 >> 1;
            }
            return result;
        }

    /**
     * Check collisions with bonus items in bonusDrops.
     */
    private void applyTriggers() {
        for (int i = 0; i < this.bonusIndex; i++) {
            // An item is collected only while pickup is active (paddleActive), once its bottom has
            // reached the bar's top plus the spacing, and when either of its horizontal edges is
            // within the bar's span.
            if (this.paddleActive && bonusDrops[i][4] >= this.paddleBox[1] + this.itemSpacing && ((bonusDrops[i][3] >= this.paddleBox[0] && bonusDrops[i][3] <= this.paddleBox[2]) || (bonusDrops[i][1] >= this.paddleBox[0] && bonusDrops[i][1] <= this.paddleBox[2]))) {
                // If the item's collectible flag is still set, the flag is cleared and only a
                // message is queued; the item stays in the list and the scan stops for this frame.
                if (this.collectibleTaken[bonusDrops[i][0] - 1]) {
                    this.collectibleTaken[bonusDrops[i][0] - 1] = false;
                    // Message ids start at 225 and follow item types 1 and up.
                    this.messageId = 225 + bonusDrops[i][0] - 1;
                    handleCommand(10);
                    return;
                }
                showMessage(i);
                if (bonusDrops[i][0] == 1) {
                    this.shootingOn = true;
                    this.glueQueued = false;
                    this.ballLaunched[this.heldBall] = true;
                    if (!this.glueQueued) {
                        this.catchEnabled = false;
                    }
                    this.flagEa = this.glueQueued;
                    this.ballHeld = false;
                    this.flagB = false;
                    this.fadeIn = false;
                } else if (bonusDrops[i][0] == 2) {
                    setCurrentMode(1);
                } else if (bonusDrops[i][0] == 3) {
                    setCurrentMode(3);
                } else if (bonusDrops[i][0] == 4) {
                    setCurrentMode(2);
                    this.flashTimer = 22500;
                } else if (bonusDrops[i][0] == 5) {
                    this.shieldBounces = 3;
                } else if (bonusDrops[i][0] == 6) {
                    if (!this.chainBroken) {
                        spawnBalls(3, false, false);
                        setCurrentMode(this.ballMode);
                        if (this.fadeIn) {
                            this.ballLaunched[this.heldBall] = true;
                            if (!this.glueQueued) {
                                this.catchEnabled = false;
                            }
                            this.flagEa = this.glueQueued;
                            this.ballHeld = false;
                            this.flagB = false;
                            this.fadeIn = false;
                        }
                    }
                } else if (bonusDrops[i][0] == 7) {
                    this.catchEnabled = true;
                    this.glueQueued = true;
                    this.shootingOn = false;
                } else if (bonusDrops[i][0] == 8) {
                    this.slowTimer = 7500;
                    // This halves the current speed. Only balls at or above speedOffsetLimit are
                    // slowed, so repeated pickups do not push speeds below that floor.
                    this.speed = (50 * this.speedBase) / 100;
                    for (int k = 0; k < this.ballCount; k++) {
                        if (this.ballSpeedOffset[k] >= this.speedOffsetLimit) {
                            this.ballSpeedOffset[k] -= this.speedOffsetStep;
                        }
                    }
                } else if (bonusDrops[i][0] == 9) {
                    // Both counters are capped at 9, so they can always be shown as a single
                    // digit.
                    if (this.lives < 9) {
                        this.lives++;
                    }
                    layoutLabel(0, this.lives);
                    this.arrowHeld[0] = true;
                } else if (bonusDrops[i][0] == 10) {
                    if (this.paddleSize < 9) {
                        this.paddleSize++;
                    }
                    refreshPlayer(i);
                } else if (bonusDrops[i][0] == 11) {
                    this.magicEye[0] = 1;
                    // The magic eye starts centred on ball 0's x position, using half the frame
                    // width of sprite 79 converted to fixed point by shifting by fixedShift-1.
                    this.magicEye[1] = this.ballData[0][3] - (GameDataManager.frameSize(blockSprites, 79, 0) << (fixedShift - 1));
                    this.magicEye[2] = this.cameraY + ((3 * (this.paddleBox[1] - this.cameraY)) / 4) - (GameDataManager.frameSize(blockSprites, 79, 1) << fixedShift);
                    this.magicEyeOn = true;
                    for (int k2 = 0; k2 < 7; k2++) {
                        if (this.ballInPlay[k2]) {
                            // Every active ball is stopped. The last ball is stopped with the
                            // final flag set, which ends the round's ball handling.
                            if (this.activeBalls > 1) {
                                if (this.lives < 9) {
                                    this.lives++;
                                }
                                onBallStopped(k2, false);
                            } else {
                                if (this.lives < 9) {
                                    this.lives++;
                                }
                                onBallStopped(k2, true);
                            }
                        }
                    }
                    this.chainBroken = true;
                } else if (bonusDrops[i][0] == 12) {
                    this.fastTimer = 7500;
                    // This doubles the current speed. Only balls at or below speedOffsetLimit are
                    // sped up.
                    this.speed = (100 * this.speedBase) / 50;
                    for (int k3 = 0; k3 < this.ballCount; k3++) {
                        if (this.ballSpeedOffset[k3] <= this.speedOffsetLimit) {
                            this.ballSpeedOffset[k3] += this.speedOffsetStep;
                        }
                    }
                } else if (bonusDrops[i][0] == 13) {
                    this.pauseTimer = 7500;
                    this.boostActive = true;
                } else if (bonusDrops[i][0] == 14) {
                    this.freezeTimer = 1875;
                    this.magicEyeOn = false;
                } else if (bonusDrops[i][0] == 15) {
                    this.controlsReversed = true;
                } else if (bonusDrops[i][0] == 16) {
                    if (this.paddleSize > 0) {
                        this.paddleSize--;
                    }
                    refreshPlayer(i);
                } else if (bonusDrops[i][0] == 17) {
                    this.coinTotal++;
                    // Every 15 pickups of this type award one extra unit of lives and reset the
                    // counter.
                    if (this.coinTotal == 15) {
                        this.coinTotal = 0;
                        if (this.lives < 9) {
                            this.lives++;
                        }
                        layoutLabel(0, this.lives);
                        this.arrowHeld[0] = true;
                    }
                    this.arrowHeld[2] = true;
                    layoutLabel(2, this.coinTotal);
                    this.levelCoins++;
                }
                // The item is removed while the loop is still running, so the entries after it and
                // bonusIndex may change during the scan.
                removeDrawItem(i);
            }
        }
    }



    /**
     * Bounces a ball off the field's top and side edges and handles it reaching the floor.
     * Always returns false.
     */
    private boolean updateObject(int index) {
            // The floor line sits a ball diameter plus half the height of frame 109 above
            // fieldBottom.
            int limit = this.fieldBottom - (sizes[index][0] << 1) - (GameDataManager.frameSize(bgLayer, 109, 1) >> 1);

            // A ball in state 6 has been retired by breakPaddle and skips the wall bounces.
            if (ballData[index][7] != 6) {
                if (ballData[index][2] <= this.cameraY) {
                    angles[index] = angles[index] + 3;
                    ballFlipY[index] = true;
                    clampBallAngle(index);
                    // After a bounce off the top, the ball is moved back below the top edge by the
                    // overlap plus one pixel (1024). The other walls work the same way.
                    ballData[index][2] += Math.abs(this.cameraY - ballData[index][2]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][1] <= this.cameraX) {
                    ballFlipX[index] = true;
                    clampBallAngle(index);
                    ballData[index][1] = ballData[index][1] + Math.abs(this.cameraX - ballData[index][1]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][5] >= this.fieldRight) {
                    ballFlipX[index] = false;
                    clampBallAngle(index);
                    ballData[index][1] -= Math.abs(this.fieldRight - ballData[index][5]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][2] >= limit) {
                    // The ball is lost once its splash has ended; the next fall splashes again.
                    if (this.animFinished) {
                        this.animFinished = false;
                        onBallStopped(index, true);
                    } else if (this.shieldBounces == 0 && !this.bonusActive) {
                        this.bonusActive = true;
                        this.fadeOut = true;
                        GameDataManager.setObjectTime("3", "/exterier.anm2", animTickB);
                        this.animId = (int) animTickB;
                        this.animPos[0] = ballData[index][3] >> fixedShift;
                        this.animPos[1] = ballData[index][4] >> fixedShift;
                    }
                }
            }

            // While shieldBounces is non-zero, the floor acts as a wall for that many bounces. Each
            // bounce uses one up and records a panel mark where the ball landed.
            if (this.shieldBounces != 0) {
                if (ballData[index][2] >= limit) {
                    ballData[index][2] = limit - 1;
                    ballFlipY[index] = false;
                    clampBallAngle(index);
                    this.shieldBounces--;
                    if (this.shieldBounces == 0) {
                        this.flagEa = true;
                        GameDataManager.setObjectTime(String.valueOf(6), "/exterier.anm2", animTickB);
                        GameDataManager.setObjectTime(String.valueOf(2), "/exterier.anm2", animTickB);
                        this.shieldEndTime = (int) animTickB;
                    }
                    // panelItems[0] is the number of slots used, so each mark takes the next pair
                    // of x and y slots. Nothing here checks the array's length.
                    this.panelItems[this.panelItems[0] + 1] = (ballData[index][3] >> fixedShift) - (GameDataManager.frameSize(bgLayer, GameData.floorMarkFrames[this.panelItems[0] >> 1], 0) >> 1);
                    this.panelItems[this.panelItems[0] + 2] = screenHeight - GameDataManager.frameSize(bgLayer, GameData.floorMarkFrames[this.panelItems[0] >> 1], 1) - ((this.bannerHeight - GameDataManager.frameSize(bgLayer, GameData.floorMarkFrames[this.panelItems[0] >> 1], 1)) >> 1);
                    this.panelItems[0] += 2;
                }
            }
            return false;
        }

        /**
         * Runs the hit handling for every used entry, unless the stage is halted.
         */
        private void renderCells() {
            if (!this.stage.bossRound) {
                // The loop runs over bollCount + 1 entries, and entries whose first field is -1
                // are unused.
                for (int k = 0; k < this.bollCount + 1; k++) {
                    if (this.bollData[k][0] != -1) {
                        handleBallHit(k, 2, 1, 0);
                        handleBallHit(k, 2, 0, 0);
                    }
                }
            }
        }

        /**
         * Update platform state and ball reflections off the player bar.
         */
        private void updatePlatform(int index) {
            int hit = 0;

            // After the bar is hit it sits 2 px lower for 75 time units, then returns. A ball
            // being carried on the bar moves with it.
            if (this.paddleDipped != 0) {
                if ((this.paddleDipTimer - this.frameDelta) > 0L) {
                    this.paddleDipTimer = (int) (this.paddleDipTimer - this.frameDelta);
                } else {
                    this.paddleDipTimer = 75;
                    paddleBox[1] -= 2048;
                    this.paddleDipped = 0;
                    if (this.catchEnabled && this.ballHeld) {
                        ballData[this.heldBall][2] -= 2048;
                        updateBounds(this.heldBall, false);
                    }
                    this.firstLevelFlag = true;
                }
            }

            // A ball whose bottom is still above the bar's level is skipped entirely.
            if (ballData[index][6] < this.paddleBox[5] + this.itemSpacing) {
                return;
            }
            // The top-face hit counts only while the ball is moving down and its top and bottom
            // straddle the bar's surface.
            if (ballFlipY[index] && ballData[index][2] <= paddleBox[1] + this.itemSpacing && ballData[index][6] >= paddleBox[1] + this.itemSpacing) {
                // intersects with bar (horizontally)
                if (ballData[index][3] >= this.paddleBox[0] && ballData[index][3] <= this.paddleBox[2]) {
                    if (tryGrab(index)) {
                        setReflectAngle(index);
                    }
                    hit = 1;
                } else if (ballData[index][5] >= this.paddleBox[0] && ballData[index][3] <= this.paddleBox[0]) {
                    if (tryGrab(index)) {
                        setBallDirection(index, 3);
                    }
                    hit = 1;
                } else if (ballData[index][3] >= this.paddleBox[2] && ballData[index][1] <= this.paddleBox[2]) {
                    if (tryGrab(index)) {
                        setBallDirection(index, 0);
                    }
                    hit = 1;
                }
            }
            // Side hits flip X when the ball strikes the bar's side, or send it off diagonally if
            // it catches the bottom corner.
            if (ballFlipX[index]) {
                if (ballData[index][1] <= this.paddleBox[0] && ballData[index][5] >= this.paddleBox[0]) {
                    if (ballData[index][4] >= this.paddleBox[1] + this.itemSpacing && ballData[index][4] <= this.paddleBox[3]) {
                        ballFlipX[index] = false;
                        hit = 1;
                    } else if (ballData[index][4] >= this.paddleBox[3] && ballData[index][2] <= this.paddleBox[3]) {
                        setBallDirection(index, 2);
                        hit = 1;
                    }
                }
            } else if (!ballFlipX[index] && ballData[index][1] <= this.paddleBox[2] && ballData[index][5] >= this.paddleBox[2]) {
                if (ballData[index][4] >= this.paddleBox[1] + this.itemSpacing && ballData[index][4] <= this.paddleBox[3]) {
                    ballFlipX[index] = true;
                    hit = 1;
                } else if (ballData[index][4] >= this.paddleBox[3] && ballData[index][2] <= this.paddleBox[3]) {
                    setBallDirection(index, 1);
                    hit = 1;
                }
            }
            // This marks whether the ball is overlapping the bar horizontally at bar level.
            if (!this.firstLevelFlag) {
                if (ballData[index][6] >= this.paddleBox[1] + this.itemSpacing) {
                    if ((ballData[index][5] >= this.paddleBox[0] && ballData[index][5] <= this.paddleBox[2]) || (ballData[index][1] >= this.paddleBox[0] && ballData[index][1] <= this.paddleBox[2])) {
                        this.firstLevelFlag = true;
                    } else {
                        this.firstLevelFlag = false;
                    }
                } else {
                    this.firstLevelFlag = false;
                }
            }
            if (hit != 0) {

                // The bar's dip is started only once per hit.
                if (this.paddleDipped == 0) {
                    this.paddleDipped = 1;
                    paddleBox[1] += 2048;
                    if (this.catchEnabled && this.ballHeld) {
                        ballData[this.heldBall][2] += 2048;
                        updateBounds(this.heldBall, false);
                    }
                    this.firstLevelFlag = true;
                }

                clampBallAngle(index);
                // A ball with fields 8 and 9 set to 5 and 3 is retired when it touches the bar.
                if (ballData[index][8] == 5 && ballData[index][9] == 3) {
                    breakPaddle(index);
                }
            }
        }

        /**
         * Set ball angle based on hit position on the bar. Max deflection is 60 deg.
         */
        private void setReflectAngle(int index) {
            ballFlipY[index] = false;
            int half = this.paddleBox[4] >> 1;
            if (ballData[index][3] <= this.paddleBox[0] + half) {
                ballFlipX[index] = false;
                // The angle grows linearly from the bar's centre. A hit a quarter of the width in
                // from the left gives 60*(w/4)/(w/2) = 30 degrees to the left.
                angles[index] = (MAX_BOUNCE_ANGLE * (paddleBox[0] + half - ballData[index][3])) / half;
            } else {
                ballFlipX[index] = true;
                // On the right half the angle is measured from the right end, so a hit at the
                // centre gives 60 - 60 = 0 and one at the end gives 60.
                angles[index] = MAX_BOUNCE_ANGLE - ((MAX_BOUNCE_ANGLE * (paddleBox[0] + this.paddleBox[4] - ballData[index][3])) / half);
            }
            // The angle is capped at 60, because hits outside the bar's span can give larger
            // values.
            if (angles[index] > MAX_BOUNCE_ANGLE) {
                angles[index] = MAX_BOUNCE_ANGLE;
            }
        }

        /**
         * Catches the ball on the bar when catching is on; returns true if it should bounce instead.
         */
        private boolean tryGrab(int index) {

            // Only one ball can be held at a time. Holding needs catching turned on, nothing
            // already held, and pickup active.
            if (this.catchEnabled && !this.ballHeld && this.paddleActive) {
                this.ballLaunched[index] = false;
                this.ballHeld = true;
                this.heldBall = index;
                resizeObject(index, false);
                setReflectAngle(index);
                return false;
            }
            return true;
        }

        /**
         * Resizes a ball to its radius from the table, keeping its centre.
         */
        private void resizeObject(int index, boolean update) {
            // The new radius is half the table entry, chosen by the ball type in field 9 and half
            // the size index.
            int radius = this.radiusTable[ballData[index][9]][sizes[index][1] >> 1] >> 1;
            // The top-left corner is shifted by the change in radius so that the centre stays
            // where it was.
            ballData[index][1] = ballData[index][1] + sizes[index][0] - radius;
            ballData[index][2] = ballData[index][2] + sizes[index][0] - radius;
            sizes[index][0] = radius;
            if (this.catchEnabled && this.ballHeld && index == this.heldBall) {
                // A held ball is placed so that it sits on top of the bar.
                ballData[index][2] = paddleBox[1] - (radius << 1);
            }
            updateBounds(index, update);
        }

        /**
         * Show contextual message near trigger point or fixed event ID.
         */
        private void showMessage(int index) {
            int left = this.paddleBox[0];
            int right = this.paddleBox[2];
            int messageIdx;
            // Negative indices pick fixed captions instead of item captions.
            if (index == -1) {
                messageIdx = 15;
            } else if (index == -2) {
                messageIdx = 9;
            } else if (index == -3) {
                messageIdx = 15;
            } else {
                messageIdx = bonusDrops[index][0] - 1;
                left = bonusDrops[index][1];
                right = bonusDrops[index][3];
            }
            String[] parts = new String[3];
            parts[0] = this.captionLines[messageIdx];
            int width = GameDataManager.textWidth(parts[0], (byte) 0);
            int x;
            // The caption is centred over the item and then clamped inside the play field.
            if ((x = (left >> fixedShift) + (((right - left) >> fixedShift) - width >> 1)) < this.cameraX >> fixedShift) {
                x = this.cameraX >> fixedShift;
            } else if (x + width > this.fieldRight >> fixedShift) {
                x = (this.fieldRight >> fixedShift) - width;
            }
            int y;
            if (x + (width >> 1) < (screenWidth >> 1)) {
                y = 300;
            } else {
                y = 240;
            }
            // Only one effect is shown at a time. Later captions are queued with their x and y as
            // strings, and effectCount set to 2 marks that the queue is in use.
            if (GameDataManager.effectCount <= 0) {
                this.gfx.addEffect(parts[0], x, (this.paddleBox[1] >> fixedShift) - textHeight, 1, 1, 20, y, 0, 0, 1000, 0);
                GameDataManager.effectCount = 1;
                return;
            } else {
                parts[1] = String.valueOf(x);
                parts[2] = String.valueOf(y);
                GameDataManager.pendingEffects.push(parts);
                GameDataManager.effectCount = 2;
                return;
            }
        }

    /**
     * Shows effect 12 at the bar's centre, turns off item pickup and retires the ball, which the
     * next tick takes out of play (launchRequested).
     */
    final void breakPaddle(int index) {
        // The shift applies after the addition, so the centre is converted to pixels.
        queueDrawRecord(12, this.paddleBox[0] +
                (this.paddleBox[4] >> 1) >> fixedShift, this.paddleBox[1] +
                (this.paddleBox[5] >> 1) >> fixedShift, (int) animTickB, 0, 0, 0);
        this.launchRequested = true;
        this.paddleActive = false;
        this.shootingOn = false;
        this.flagB = false;
        this.ballLaunched[index] = false;
        this.ballData[index][7] = 6;
    }

    /**
     * Keeps the bar inside the side margins; returns true if it had to be moved back.
     */
    private boolean clampHorizontal(int pos) {
        int side = 0;
        // The rightmost bar x keeps the whole bar width plus the border and margin inside the
        // screen.
        int maxX = (screenWidth << fixedShift) - this.paddleBox[4] - this.borderOffset - (this.sideMargin << fixedShift);
        if (this.paddleBox[0] >= maxX) {
            side = 1;
        } else if (this.paddleBox[0] <= this.borderOffset + (this.sideMargin << fixedShift)) {
            side = 2;
        }
        if (side != 0) {
            this.paddleSpeed = 0;
            int shift;
            if (side == 1) {
                // The shift is how far the bar was pushed back, and a held ball is moved by the
                // same amount so it stays on the bar.
                shift = maxX - (this.paddleBox[0] - pos);
                this.paddleBox[0] = maxX;
            } else {
                shift = (this.sideMargin << fixedShift) + this.borderOffset - (this.paddleBox[0] - pos);
                this.paddleBox[0] = this.borderOffset + (this.sideMargin << fixedShift);
            }
            resetScroll();
            // The right edge is rebuilt from the clamped left edge so the stored width stays
            // consistent.
            this.paddleBox[2] = this.paddleBox[0] + this.paddleBox[4];
            if (this.catchEnabled && this.ballHeld) {
                ballData[this.heldBall][1] += shift;
                ballData[this.heldBall][3] = ballData[this.heldBall][1] + this.sizes[this.heldBall][0];
                ballData[this.heldBall][5] = ballData[this.heldBall][3] + this.sizes[this.heldBall][0];
            }
            return true;
        }
        return false;
    }

    /**
     * Queues an animation of the named effect groups at (x, y), in pixels. time is the start tick,
     * or -1 for a looping one that is never removed; a and b carry the ball and object that
     * paintPlayfield hands on when the effect ends.
     */
    static void queueDrawRecord(int id, int x, int y, int time, int group, int a, int b) {
        activeEffects.addElement(new int[]{id, x, y, time, group, a, b});
    }

    /**
     * Centres HUD field slot on its box for the value and marks the field to be drawn again.
     */
    private void layoutLabel(int slot, int value) {
        hudValues[slot][0] = hudValues[slot][2] - (GameDataManager.textWidth("" + value, (byte) 1) + 1 >> 1);
        arrowHeld[slot] = true;
    }

    /**
     * Lays out the interface frames: the top bar, the four HUD boxes, whose centres go to
     * hudValues[i][2], and the side walls. paintPlayfield draws the last four again over the
     * blocks: the clock's box, frame 102 and the walls. So no box is drawn over the lives, score or
     * coins, whose numbers are drawn only when they change; the clock is drawn every frame.
     */
    private void buildLayout() {
        int boxWidth = GameDataManager.frameSize(interfaceSprites, 113, 0);
        int wallWidth = GameDataManager.frameSize(interfaceSprites, 104, 0);
        int fieldTop = cameraY >> fixedShift;
        drawCount = 8;
        backgroundMap = new int[drawCount][];
        backgroundMap[0] = new int[]{101, 0, 0};
        backgroundMap[5] = new int[]{102, 0, 0};
        for (int i = 0; i < 4; i++) {
            int x = i * screenWidth / 4 + ((screenWidth / 4 - boxWidth) >> 1);
            backgroundMap[1 + i] = new int[]{113, x, GameDataManager.frameSize(interfaceSprites, 102, 1)};
            hudValues[i][2] = x + (boxWidth >> 1);
        }
        backgroundMap[6] = new int[]{104, 0, fieldTop};
        backgroundMap[7] = new int[]{104, screenWidth - wallWidth, fieldTop};
    }

    /**
     * Builds the level for the round and ends the loading box, as the first tick would.
     */
    private void resetRound(boolean newLevel) {
        reset(newLevel);
        levelLoaded = true;
        inGame = false;
    }

    /**
     * Brings the paddle back for a new round or a newly served ball, so it is drawn and catches
     * bonuses again.
     */
    private void restorePaddle() {
        paddleActive = true;
        firstLevelFlag = true;
    }

    /**
     * The last point is won: the run is over, so the records that follow the name entry start
     * a new run.
     */
    private void runPendingAction() {
        endMode = false;
        finishedLevel = true;
    }

    /** Full time of the current frame, its share per update pass, and the passes still to run. */
    private long frameTime;
    private long passTime;
    private int passesLeft;

    /**
     * One update pass of the balls, after updateAll() has moved them: walls and floor, the paddle,
     * the blocks (or the boss), then bonus pickups and shots. After the frame's last pass the full
     * frame time that computeSubsteps split up is put back for the per-frame timers in restart().
     */
    private void updateBalls() {
        // blastStarted allows one blast per pass; a bomb that another blast reached waits in
        // pendingBombs and goes off here, one per pass, so chains spread out over the passes.
        blastStarted = false;
        if (pendingBombCount > 0 && !stage.bossRound) {
            updateEntities(pendingBombs[--pendingBombCount], -1, 8, 0, 0);
        }

        for (int i = 0; i < ballCount; i++) {
            if (!ballInPlay[i]) {
                continue;
            }
            if (ballLaunched[i]) {
                updateObject(i);
                // The floor may have taken the ball out of play.
                if (!ballInPlay[i]) {
                    continue;
                }
            }
            // Held balls go through updatePlatform too, as it also times the paddle's dip.
            updatePlatform(i);
            // A boss stage has no blocks and no collision grid.
            if (ballLaunched[i] && !stage.bossRound) {
                handleBallHit(i, 0, 1, 0);
                handleBallHit(i, 0, 0, 0);
            }
        }
        // The boss only tests ball 0, so only while that ball is flying.
        if (stage.bossRound && ballInPlay[0] && ballLaunched[0]) {
            stage.updateBallHits();
        }
        applyTriggers();
        renderCells();

        if (--passesLeft > 0) {
            frameDelta = passTime;
        } else {
            frameDelta = frameTime;
        }
    }

    /**
     * Number of update passes for this frame, at least 1. The frame's ball travel is split so that
     * no flying ball moves further than its own radius in one pass, and so cannot skip over a
     * brick. frameDelta is cut to one pass's share (the first pass also takes the remainder), so
     * everything updateAll() moves keeps its speed; updateBalls restores it after the last pass.
     */
    private int computeSubsteps() {
        int steps = 1;
        // The same travel updateBallVelocity works out, for the whole frame.
        long travel = speed * frameDelta / 10;
        for (int i = 0; i < ballCount; i++) {
            if (ballInPlay[i] && ballLaunched[i] && sizes[i][0] > 0) {
                int n = (int) ((travel + sizes[i][0] - 1) / sizes[i][0]);
                if (n > steps) {
                    steps = n;
                }
            }
        }
        frameTime = frameDelta;
        passTime = frameTime / steps;
        frameDelta = passTime + frameTime % steps;
        passesLeft = steps;
        return steps;
    }

    /**
     * Takes a ball out of play (lost on the floor, or stopped by bonus 11, which pays the life back
     * first). Each stopped ball costs one of lives. When it is the last ball ("last") and none is
     * left in play, tick() lays out a fresh ball held on the paddle on the next frame, or, with no
     * life left, the level is lost as on a time-out.
     */
    private void onBallStopped(int ball, boolean last) {
        ballInPlay[ball] = false;
        ballLaunched[ball] = false;
        if (activeBalls > 0) {
            activeBalls--;
        }
        if (ballHeld && heldBall == ball) {
            ballHeld = false;
        }
        if (lives > 0) {
            lives--;
            layoutLabel(0, lives);
            arrowHeld[0] = true;
            if (last && activeBalls == 0) {
                layoutRequested = true;
            }
        } else if (last && activeBalls == 0) {
            keyboardLocked = true;
            handleCommand(4);
        }
    }

    /**
     * Resolves a ball (phase 0, ballData) or a shot (phase 2, bollData) against the blocks.
     * listMode 0 tests the moving group blocks listed in bonusPos; any other mode walks every cell
     * of the collision grid that the entity's box covers, so a block lying in several cells is hit
     * once. hitsKept is how many layoutCache entries stay valid from earlier in the pass; every
     * caller passes 0, which starts a new pass.
     */
    private void handleBallHit(int entity, int phase, int listMode, int hitsKept) {
        // A shot is spent by its first hit; removeHole has then freed its entry.
        if (phase == 2 && bollData[entity][0] == -1) {
            return;
        }
        if (listMode == 0) {
            updateEntities(0, 0, entity, 0, phase);
            return;
        }
        // getTileBounds takes the entity's array by the same codes: 0 ballData, 2 bollData.
        int[] cells = getTileBounds(0, 0, 0, 0, 1, entity, phase);
        pendingHits = hitsKept;
        for (int x = cells[0]; x <= cells[2]; x++) {
            for (int y = cells[1]; y <= cells[3]; y++) {
                if (phase == 2 && bollData[entity][0] == -1) {
                    return;
                }
                updateEntities(x, y, entity, listMode, phase);
            }
        }
    }

    /**
     * Integer square root (rounded down) of a non-negative long, bit by bit, since CLDC 1.0 has no
     * floating point.
     */
    private int isqrt(long n) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /** Inverse of cos(): the angle 0-90 whose sineTable value (10-bit fixed point) is nearest. */
    private int findCosIndex(int value) {
        return nearestIndex(sineTable, value);
    }

    /** Inverse of sin(): the angle 0-90 whose sinTable value (10-bit fixed point) is nearest. */
    private int findSinIndex(int value) {
        return nearestIndex(sinTable, value);
    }

    private static int nearestIndex(short[] table, int value) {
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - value) < Math.abs(table[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Keeps a ball's angle within 0 to MAX_BOUNCE_ANGLE after a bounce, so it never runs flat
     * along the field and never leaves the 0-90 range of the sine tables.
     */
    private void clampBallAngle(int ball) {
        if (angles[ball] > MAX_BOUNCE_ANGLE) {
            angles[ball] = MAX_BOUNCE_ANGLE;
        } else if (angles[ball] < 0) {
            angles[ball] = 0;
        }
    }

    /**
     * Sends a ball off a corner of the paddle diagonally, at the widest bounce angle. The corner
     * codes are those updatePlatform passes: 0 up-right, 1 down-right, 2 down-left, 3 up-left.
     */
    private void setBallDirection(int ball, int corner) {
        angles[ball] = MAX_BOUNCE_ANGLE;
        ballFlipX[ball] = corner < 2;
        ballFlipY[ball] = corner == 1 || corner == 2;
    }

    /**
     * Sets deltaX/deltaY, a ball's move in this update pass. speed is in fixed point per 10 ms,
     * as the paddle's speeds in updateMovement; angles[] is measured from the vertical, so cos()
     * gives the x share. updateEntities() applies the signs from the flip flags.
     */
    private void updateBallVelocity(int ball) {
        long distance = speed * frameDelta / 10;
        deltaX = distance * cos(angles[ball]) >> fixedShift;
        deltaY = distance * sin(angles[ball]) >> fixedShift;
    }

    /**
     * Multiball: puts "count" more balls in play from the first flying ball (or, failing that, the
     * first ball in play), fanned out between straight up and MAX_BOUNCE_ANGLE. With "held" they are
     * laid on the paddle instead and held there. Ball slots 0-6 are used, as slot 8 is the blast
     * box. The new balls are plain; applyTriggers then applies the current mode to them. The third
     * flag is false at the only caller and has no meaning that can be told from it, so it is not
     * used.
     */
    private void spawnBalls(int count, boolean held, boolean unused) {
        int source = -1;
        for (int i = 0; i < ballCount && source == -1; i++) {
            if (ballInPlay[i] && ballLaunched[i]) {
                source = i;
            }
        }
        for (int i = 0; i < ballCount && source == -1; i++) {
            if (ballInPlay[i]) {
                source = i;
            }
        }
        if (source == -1 && !held) {
            return;
        }
        for (int i = 0, made = 0; i < 7 && made < count; i++) {
            if (ballInPlay[i]) {
                continue;
            }
            int radius = radiusTable[0][0] >> 1;
            sizes[i][0] = radius;
            // Pair 0 of the ball's ballFrames row: its track id is the /boll.anm2 look.
            sizes[i][1] = 1;
            ballData[i][7] = ballFrames[0][1];
            ballData[i][8] = 0;
            ballData[i][9] = 0;
            if (held) {
                ballData[i][1] = paddleBox[0] + (paddleBox[4] >> 1) - radius;
                ballData[i][2] = paddleBox[1] - (radius << 1);
                angles[i] = 0;
                ballFlipX[i] = false;
                ballFlipY[i] = false;
                // Held on the paddle until the launch in handleInput (fadeIn), which ends the
                // catch unless a power is queued.
                catchEnabled = true;
                fadeIn = true;
                ballHeld = true;
                heldBall = i;
            } else {
                ballData[i][1] = ballData[source][3] - radius;
                ballData[i][2] = ballData[source][4] - radius;
                angles[i] = MAX_BOUNCE_ANGLE * made / count;
                ballFlipX[i] = (made & 1) == 0;
                ballFlipY[i] = false;
            }
            updateBounds(i, true);
            ballInPlay[i] = true;
            ballLaunched[i] = !held;
            activeBalls++;
            if (i >= ballCount) {
                ballCount = i + 1;
            }
            made++;
        }
    }

    /**
     * Sets the ball mode of every ball in play and keeps it in ballMode: 0 plain, 1 fire (breaks
     * through 3 blocks), 2 hits even the pass-through blocks, 3 bomb (blows up on its first hit,
     * see updatePhase). The mode picks the ballFrames row and radius (field 9); field 8 gets the
     * hit rule updateEntities reads: 3 break-through charges, 4, or 5. A mode lasts ballTimer,
     * which updateTimers counts down to setCurrentMode(0); 7500 ms like the other power-ups.
     */
    private void setCurrentMode(int mode) {
        ballMode = mode;
        ballTimer = mode == 0 ? 0 : 7500;
        if (mode == 3) {
            // updatePhase grows the bomb ball once effectCount is 0 and the ball has hit something.
            effectCount = 0;
        }
        for (int i = 0; i < ballCount; i++) {
            if (ballInPlay[i]) {
                ballData[i][9] = mode;
                ballData[i][8] = mode == 0 ? 0 : mode + 2;
                ballData[i][7] = ballFrames[mode][sizes[i][1]];
                resizeObject(i, true);
            }
        }
    }

    /** Fires one gun shot (frame 171) from the middle of the paddle into the first free bollData entry. */
    private void addHole() {
        for (int i = 0; i < bollData.length; i++) {
            if (bollData[i][0] == -1) {
                int w = GameDataManager.frameSize(bgLayer, 171, 0) << fixedShift;
                int h = GameDataManager.frameSize(bgLayer, 171, 1) << fixedShift;
                bollData[i][0] = 0;
                bollData[i][1] = paddleBox[0] + (paddleBox[4] >> 1) - (w >> 1);
                bollData[i][2] = paddleBox[1] - h;
                bollData[i][3] = bollData[i][1] + w;
                bollData[i][4] = bollData[i][2] + h;
                if (i > bollCount) {
                    bollCount = i;
                }
                return;
            }
        }
    }

    /**
     * Frees a shot's bollData entry (-1 in slot 0), then pulls bollCount back past the free entries
     * at the end, as removeLink does for flyingBlocks.
     */
    private void removeHole(int index) {
        bollData[index][0] = -1;
        while (bollCount > -1 && bollData[bollCount][0] == -1) {
            bollCount--;
        }
    }

    /**
     * Re-arms a switch block (types 35-37) once its coin drops have run out: it gets its own frame
     * back, so the frame test in updateEntities lets the next hit set it off again.
     */
    private void clearEffectSlot(int index) {
        objects[index][10] = blockInfo[blockPlacements[index][2]][3];
        // Grouped blocks are drawn every frame; the others live in the back buffer.
        if (index >= activeSlot) {
            drawObject(index, false);
            drawObject(index, true);
        }
    }
}
