import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener
{
    private static final String[] backgroundPaths = { "/bg4.png", "/bg1.png",
            "/bg3.png", "/bg5.png", "/bg3.png", "/bg4.png" };
    public boolean running;
    public Controller controller;
    private static Image currentImage;
    public Random random;
    public static long animTickA = 0L;
    public static long animTickB = 0L;
    public static long elapsedTime = 0L;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static short offsetX = 0;
    private boolean needsRedraw = false;
    private boolean active = true;
    public static int textHeight = 0;
    static int borderSize = 0;
    private boolean levelFinished;
    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    static SpriteSheet bonusSprites = null;
    static SpriteSheet interfaceSprites = null;
    public static String fontName = GameData.FONT_NAMES[0];
    public static String levelImageName = GameData.LEVEL_IMAGES[0];
    GameDataManager gfx;
    Stage stage;
    short difficulty;
    boolean paused = false;
    private boolean fullRedraw;
    public boolean[] blockActive;
    public int[][] levelGrid;
    private int[] angleOffset;
    private int[][][] blockHits;
    private int[] groupStates;
    private int blockCount;
    private int[] groupFrames;
    private boolean levelLoaded = false;
    int cameraX;
    int cameraY;
    int fieldRight;
    int fieldBottom;
    static int fieldWidth;
    static int fieldHeight;
    int[] angles;
    int fixedShift = 10;
    private int[][] radiusTable;
    private int[][] sizes;
    private int dropSpeed;
    private int leftMargin;
    private boolean launchPending;
    private int[] ballSpeeds;
    private int paddleY;
    private int paddleHeight;
    private int scaleShift;
    public int speedBase;
    public int speed;
    public int speedStep;
    private int[] brickRows;
    private int[] brickCols;
    boolean[] ballFlipX;
    boolean[] ballFlipY;
    long frameDelta;
    private int[][] objects;
    private int ballCount;
    private int activeBalls;
    int[][] ballData;
    private boolean[] ballActive;
    private boolean[] ballReady;
    private boolean[] ballHeld;
    private int cellShift;
    private int cellShiftBase = 5;
    private int gridCols = 0;
    private int gridRows = 0;
    private int[][][] cellLists;
    private int[][][] cellBuffer;
    private int[][] cellCounts;
    private int cellCapacity;
    private int cacheSize;
    private int[][] bonusSlots;
    private int[] bonusIds;
    private int[] bonusList;
    private int bonusIndex;
    public int[][] blockInfo;
    private int[] entityTypes;
    private int longDelay = 2000;
    private int longDelayReset = longDelay;
    private int bonusTimerStart = 10000;
    private int bonusTimerLeft = bonusTimerStart;
    private int flashStart = 333;
    private int flashLeft = flashStart;
    private boolean flashToggle;
    private int selectedIndex;
    private int[][] backgroundMap;
    private int drawCount;
    private int[] layoutCache;
    private int layoutCacheCount;
    int layoutMode;
    private int layoutOffset;
    private boolean fadeIn;
    private boolean fadeOut;
    private boolean canDrag;
    public boolean autoMove;
    private int dragIndex;
    boolean bonusActive;
    private int score;
    private int[][] hudValues;
    boolean[] arrowHeld;
    public int lives;
    public int stageNumber;
    private boolean leftOpen;
    private boolean rightOpen;
    private boolean topOpen;
    private boolean bottomOpen;
    private int[][] ballFrames;
    private int effectCount;
    private boolean bossAwake;
    private boolean exiting;
    private boolean endMode;
    private boolean layoutRequested = false;
    private int[][] bollData;
    private int bollCount;
    private int effectLimit;
    private boolean attached;
    private int[][] itemPos;
    private int linkCount;
    private int itemHeight;
    private int[][] deathLog;
    private int itemX;
    private int itemY;
    private int effectTime;
    private int effectStep;
    public int[] levelTimes;
    private static long remainingTime;
    private static long timeLimit;
    private static boolean blinkOn;
    private static long blinkDelay;
    private static long lastTick;
    private static long gameTicks;
    private static long elapsedTicks;
    private static boolean inGame = false;
    private static boolean inputEnabled;
    boolean levelStarted;
    boolean hitFound = false;
    short[] codes;
    boolean bufferFull = false;
    private int startTick;
    private int markerHeight;
    private int cursorHeight;
    private int bobCounter;
    private boolean bobDirection;
    private boolean animated;
    private boolean animFinished;
    private int[] animPos;
    private int[] panelItems;
    public static Vector activeEffects;
    private int comboTimer;
    private int comboStreak;
    private int ballTimer;
    private int flashTimer;
    private int pauseTimer;
    private int chainCount;
    private boolean chainBroken;
    private int hitX;
    private boolean launchRequested;
    private boolean aiming;
    private int[] aimPoint;
    public int paddlePos;
    public int paddleStep;
    public static Vector messageQueue;
    public static Vector effectQueue;
    private boolean levelIntro;
    private int[][] cellPairs;
    static Image backBuffer;
    static Graphics backGraphics;
    private boolean bufferDirty;
    static Image[] frameImages;
    public int levelIndex;
    public int blocksLeft;
    public int groupedBlocks;
    public int[][] blockLayout;
    public int[][] groups;
    public int[][] groupInfo;

    private void reset(boolean newLevel) {
        needsRedraw = false;
        stopMusic();
        GameDataManager.clearAtlasImage("gfx.obj", "point.png");
        GameDataManager.clearAtlasImage("gfx.obj", levelImageName);
        GameDataManager.clearTables();

        try {
            // Image references are dropped and collected before new images are created, so the old
            // level's graphics are freed first and both sets never sit in memory together.
            frameImages = null;
            currentImage = null;
            backBuffer = null;
            backGraphics = null;
            System.gc();
            GameDataManager.runGc();
            if (newLevel) {
                gfx.loadLevel(true);
            }

            // Background choice by level index: 0-9 use entry 0, 10-19 entry 1, 20-30 entry 2,
            // 31-40 entry 3, 41-52 entry 4, 53-59 entry 5, and anything above 59 falls back to
            // entry 0.
            currentImage = Image
                    .createImage(backgroundPaths[this.levelIndex <= 9 ? 0
                            : this.levelIndex <= 19 ? 1
                                    : this.levelIndex <= 30 ? 2 : this.levelIndex <= 40 ? 3
                                            : this.levelIndex <= 52 ? 4 : this.levelIndex <= 59 ? 5 : 0]);
        } catch (IOException e) {
            IOException exception = e;
            exception.printStackTrace();
        }

        try {
            GameDataManager.setAtlasImage("gfx.obj", "ingame.png",
                    Image.createImage("/ingame.png"));
            GameDataManager.setAtlasImage("gfx.obj", "interface.png",
                    Image.createImage("/interface.png"));
            GameDataManager.setAtlasImage("gfx.obj", "block.png",
                    Image.createImage("/block.png"));
            // In demo mode the bonus atlas, its animation tables and bonusSprites are never
            // loaded, so bonusSprites keeps the value it had before.
            if (!stage.demoMode) {
                GameDataManager.setAtlasImage("gfx.obj", "bonus.png",
                        Image.createImage("/bonus.png"));
            }
        } catch (IOException e) {
        }
        bgLayer = GameDataManager.getAtlas("gfx.obj", "ingame.png");
        interfaceSprites = GameDataManager.getAtlas("gfx.obj", "interface.png");
        blockSprites = GameDataManager.getAtlas("gfx.obj", "block.png");
        if (!stage.demoMode) {
            bonusSprites = GameDataManager.getAtlas("gfx.obj", "bonus.png");
        }
        updateClock();
        // Each animation table is loaded and then its group time is set to animTickB, so every
        // group starts from the same tick.
        if (!stage.demoMode) {
            GameDataManager.loadTables("/bonus.anm2");
        }
        if (!stage.demoMode) {
            GameDataManager.setGroupTime("/bonus.anm2", animTickB);
        }
        GameDataManager.loadTables("/block.anm2");
        GameDataManager.setGroupTime("/block.anm2", animTickB);
        GameDataManager.loadTables("/exterier.anm2");
        GameDataManager.setGroupTime("/exterier.anm2", animTickB);
        GameDataManager.loadTables("/boll.anm2");
        GameDataManager.setGroupTime("/boll.anm2", animTickB);
        GameDataManager.loadTables("/boom.anm2");
        GameDataManager.setGroupTime("/boom.anm2", animTickB);
        GameDataManager.loadTables("/blox.anm2");
        GameDataManager.setGroupTime("/blox.anm2", animTickB);

        if (newLevel) {
            levelStarted = true;
            resetScroll();
            levelIntro = true;
            GameDataManager.removeEffect(-1);
            selectedIndex = -1;
            levelFinished = false;
            markerHeight = GameDataManager.getFrameMetric(bgLayer, 108, 1);
            cursorHeight = GameDataManager.getFrameMetric(bgLayer, 109, 1);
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
            exiting = false;
            endMode = false;
            arrowHeld = null;
            arrowHeld = new boolean[4];
            for (int i = 0; i < 4; i++) {
                arrowHeld[i] = false;
            }
            leftMargin = GameDataManager.getFrameMetric(interfaceSprites, 104, 0) << fixedShift;
            resetClip();

            layoutOffset = 0;
            layoutMode = 4;
            layoutButtons(true);

            scaleShift = 3;
            // Sizes are scaled against a 208-pixel reference height, with scaleShift adding 3 bits
            // of precision. At height 208, paddleY is 57 << 3 = 456 and paddleHeight is 22 << 3 =
            // 176.
            paddleY = screenHeight * ((57) << (int) scaleShift) / 208;
            paddleHeight = screenHeight * ((22) << (int) scaleShift) / 208;
            // At the reference height speedBase is 1237 and speedStep is 150. paddleStep is
            // speedStep / 16, so 9 at that height.
            speedBase = (screenHeight) * 1237 / 208;
            speed = speedBase;
            speedStep = screenHeight * 150 / 208;
            paddlePos = paddleY;
            paddleStep = speedStep >> 4;
            launchPending = true;
            messageQueue = new Vector();
            effectQueue = new Vector();
            activeEffects = new Vector();
            entityTypes = null;
            entityTypes = new int[groupedBlocks];

            // entityTypes maps each member block to the group it belongs to. Member indices start
            // at slot 4, and slot 0 holds the member count, so entityTypes has to be sized by
            // groupedBlocks to cover every member index.
            for (int i = 0; i < groups.length; i++) {
                for (int j = 4; j < groups[i][0] + 4; j++) {
                    entityTypes[groups[i][j]] = i;
                }
            }

            int count = 0;
            // In demo mode no objects are built, which leaves objects, flags and itemPos as
            // zero-length arrays.
            if (stage.demoMode) {
                count = 0;
            } else {
                count = blockLayout.length;
            }

            boolean[] flags = new boolean[count];
            int itemCount = 0;
            objects = (int[][]) null;
            objects = new int[count][11];
            for (int i = 0; i < count; i++) {
                int type = blockLayout[i][2];
                objects[i][0] = blockInfo[type][0];
                // Object coordinates are stored in fixed point (<< fixedShift). Slots 1-2 hold the
                // top-left corner and slots 3-4 the bottom-right, taken from blockInfo slots 1 and
                // 6. Slot 5 stays 0 only for shape type 0.
                objects[i][1] = blockLayout[i][0] << fixedShift;
                objects[i][2] = blockLayout[i][1] << fixedShift;
                if (objects[i][0] == 0) {
                    objects[i][3] = (blockLayout[i][0] + blockInfo[type][1]) << fixedShift;
                    objects[i][4] = (blockLayout[i][1] + blockInfo[type][6]) << fixedShift;
                    objects[i][5] = (int) 0;
                } else {
                    objects[i][3] = (blockLayout[i][0] + blockInfo[type][1]) << fixedShift;
                    objects[i][4] = (blockLayout[i][1] + blockInfo[type][6]) << fixedShift;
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
                    bonus[5] = (int) i;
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
            itemPos = (int[][]) null;
            itemPos = new int[itemCount][2];

            int cursor = -1;
            for (int i = 0; i < count; i++) {
                if (flags[i] == true) {
                    // Pre-increment starts cursor at 0, so cursor + 1 ends up equal to itemCount.
                    itemPos[++cursor][0] = i;
                    itemPos[cursor][1] = (int) 0;
                }
            }
            linkCount = cursor + 1;
            ballActive = null;
            ballHeld = null;
            ballReady = null;
            ballActive = new boolean[10];
            ballHeld = new boolean[10];
            ballReady = new boolean[10];
            for (int i = 0; i < 10; i++) {
                ballActive[i] = false;
                ballReady[i] = false;
                // All 10 ball slots start held, inactive and not ready. 10 is the fixed ball
                // capacity for every per-ball array below.
                ballHeld[i] = true;
            }

            ballData = (int[][]) null;
            ballData = new int[10][12];
            ballCount = 0;
            activeBalls = 0;
            angles = null;
            ballSpeeds = null;
            angles = new int[10];
            ballSpeeds = new int[10];
            ballFlipX = null;
            ballFlipY = null;
            ballFlipX = new boolean[10];
            ballFlipY = new boolean[10];
            brickRows = null;
            brickCols = null;
            brickRows = new int[10];
            brickCols = new int[10];

            sizes = (int[][]) null;
            sizes = new int[10][2];
            cameraX = leftMargin;
            // The playfield starts below the interface frame 101 height, minus 2 fixed-point
            // units, and is inset by leftMargin on both sides horizontally.
            cameraY = -2 + (GameDataManager.getFrameMetric(interfaceSprites, 101, 1) << fixedShift);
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
            layoutCacheCount = 0;

            // cellBuffer and cellCounts are only scratch space for buildCellLists and are released
            // straight after it runs, while cellLists is kept.
            cellBuffer = new int[gridCols][gridRows][cellCapacity];
            cellCounts = new int[gridCols][gridRows];
            cellLists = (int[][][]) null;
            cellLists = new int[gridCols][][];
            for (int i = 0; i < gridCols; i++) {
                cellLists[i] = new int[gridRows][];
            }
            initSortIndex(0, groupedBlocks);
            buildCellLists(groupedBlocks, count, false);
            cellBuffer = (int[][][]) null;
            cellCounts = (int[][]) null;

            angleOffset = null;
            angleOffset = new int[groupedBlocks];
            if (!stage.demoMode) {
                for (int i = 0; i < groupInfo.length; i++) {
                    if (groupInfo[i][2] == 1) {
                        int groupId = groupInfo[i][4];

                        // angle of each member block relative to the group's centre point
                        for (int j = 0; j < groups[groupId][0]; j++) {
                            int block = groups[groupId][j + 4];
                            int w = (objects[block][3] - objects[block][1]) >> 1;
                            int h = (objects[block][4] - objects[block][2]) >> 1;
                            int dx = groups[groupId][2]
                                    - (blockLayout[block][0] + (w >> fixedShift));
                            int dy = groups[groupId][3]
                                    - (blockLayout[block][1] + (h >> fixedShift));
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
                                dist = isqrt((long) (dx * dx + dy * dy));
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

            if (!stage.demoMode) {
                for (int i = 0; i < levelGrid.length; i++) {
                    for (int j = 0; j < levelGrid[0].length; j++) {
                        levelGrid[i][j] = 0;
                    }
                }
            }

            blockHits = (int[][][]) null;
            blockHits = new int[groupedBlocks][3][2];
            // This loop indexes groupInfo by the length of blockActive, so groupInfo needs at
            // least that many rows. Rows with state 2 turn on and rows with state 3 turn off. Any
            // other state leaves the flag as it was.
            for (int i = 0; i < blockActive.length; i++) {
                if (groupInfo[i][3] == 2) {
                    blockActive[i] = true;
                } else if (groupInfo[i][3] == 3) {
                    blockActive[i] = false;
                }
            }
            groupStates = (int[]) null;
            groupStates = new int[groupInfo.length];
            groupFrames = (int[]) null;
            groupFrames = new int[groupInfo.length];
            blockCount = 0;
            bonusSlots = (int[][]) null;
            bonusIds = (int[]) null;
            ballFrames = (int[][]) null;
            bonusSlots = new int[17][6];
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

            dropSpeed = 0;
            radiusTable = (int[][]) null;
            radiusTable = new int[7][2];
            for (int i = 0; i < ballFrames.length; i++) {
                for (int j = 0; j < ballFrames[0].length; j += 2) {
                    radiusTable[i][j >> 1] = GameDataManager.getFrameMetric(bgLayer,
                            ballFrames[i][j], 1) << fixedShift;
                }
            }

            bonusIndex = 0;
            bonusList = (int[]) null;
            bonusList = new int[20];

            bonusActive = false;
            leftOpen = true;
            rightOpen = true;
            topOpen = true;
            bottomOpen = true;

            bollData = (int[][]) null;
            bollData = new int[20][5];
            // -1 in slot 0 marks a free entry.
            for (int i = 0; i < 20; i++) {
                bollData[i][0] = -1;
            }

            bollCount = -1;
            attached = false;
            effectLimit = screenHeight >> 1;
            itemHeight = GameDataManager.getFrameMetric(blockSprites, 1, 1) << fixedShift;
            effectCount = 2;
            bossAwake = false;

            deathLog = new int[20][3];
            itemX = -1;
            itemY = paddleY + paddleHeight;
            if (stage.demoMode) {
                stage.init();
            }
            hudValues = (int[][]) null;
            hudValues = new int[4][5];
            buildLayout();
            // The HUD text row is centred vertically in frame 113 beneath the offset of frame 102.
            // All four HUD entries share this y.
            hudValues[0][1] = GameDataManager.getFrameMetric(interfaceSprites, 102, 1)
                    + ((GameDataManager.getFrameMetric(interfaceSprites, 113, 1) - textHeight) >> 1);

            for (int i = 1; i < 3; i++) {
                hudValues[i][1] = hudValues[0][1];
            }
            hudValues[3][1] = hudValues[0][1];

            // Each field is laid out first with its widest value ("99", "999999999", "99:99") so
            // its width is reserved, and then again with the real value.
            layoutLabel(0, 99);
            hudValues[0][3] = GameDataManager.measureText("99", (byte) 1);
            hudValues[0][4] = hudValues[0][0];
            layoutLabel(1, 999999999);
            hudValues[1][3] = GameDataManager.measureText("999999999", (byte) 1);
            hudValues[1][4] = hudValues[1][0];
            layoutLabel(2, 99);
            hudValues[2][3] = GameDataManager.measureText("99", (byte) 1);
            hudValues[2][4] = hudValues[2][0];
            // The clock is centred on hudValues[3][2], with its half-width rounded up.
            hudValues[3][0] = hudValues[3][2]
                    - (GameDataManager.measureText("99:99", (byte) 1) + 1 >> 1);
            hudValues[3][3] = GameDataManager.measureText("99:99", (byte) 1);
            hudValues[3][4] = hudValues[3][0];
            layoutLabel(0, lives);
            layoutLabel(1, score);
            layoutLabel(2, stageNumber);

            inputEnabled = true;
            fadeIn = false;
            fadeOut = false;
            canDrag = true;
            autoMove = true;
            dragIndex = 0;
            setLayout(1, true, false);

            hitFound = false;

            codes = null;
            codes = new short[200];
            bufferFull = false;

            panelItems = new int[7];
            comboTimer = 0;
            comboStreak = 0;
            ballTimer = 0;
            flashTimer = 0;
            pauseTimer = 0;
            chainCount = 0;
            chainBroken = false;
            hitX = -1000;
            launchRequested = false;
            aiming = false;
            aimPoint = new int[3];

            bufferDirty = true;

            blinkOn = false;
            blinkDelay = 333L;
        }

        // This runs on every reset, including a restart without a new level, so the timer always
        // starts again from levelTimes for the current index.
        remainingTime = 0L;

        timeLimit = levelTimes[levelIndex];
        gameTicks = 0L;
        elapsedTicks = 0L;

        startTick = (int) animTickB;
        bobCounter = 0;
        bobDirection = false;
        animPos = new int[2];
        animated = false;
        animFinished = false;
        fullRedraw = true;
        resetAnimation();

        // Clock bases are captured last, so the time spent loading is not counted as game time.
        lastTick = (int) GameCanvas.animTickA;
        active = true;
    }

    private void onObjectDestroyed(int index) {
        objects[index][7] = 0;

        // Only objects past the grouped blocks are drawn into the back buffer, so only they need
        // erasing here.
        if (index >= groupedBlocks) {
            drawObject(index, false);
        }

        short[] effects = GameData.DEFAULT_EFFECTS;
        // The effect budget grows with difficulty: below 7 it is 0, below 10 it is 1, below 20 it
        // is 2, and from 20 up it is 5. With a budget of 0 the default set stays in use.
        int maxEffects = (difficulty >= 20) ? 5 : (difficulty >= 10) ? 2 : (difficulty >= 7) ? 1 : 0;
        if (activeEffects.size() <= maxEffects && maxEffects != 0) {

            if (objects[index][6] == 0) {
                effects = GameData.ZERO_TYPE_EFFECTS;
            } else if (objects[index][0] == 1) {
                effects = GameData.SHAPE_EFFECTS;
            } else if (blockLayout[index][2] >= 4 && blockLayout[index][2] <= 14 || blockLayout[index][2] >= 18 && blockLayout[index][2] <= 21) {
                effects = GameData.DEFAULT_EFFECTS;
            } else if (objects[index][6] == 21 || objects[index][6] == 20 || objects[index][6] == 22 || objects[index][6] == 23
                    || objects[index][6] == 24) {
                effects = GameData.GROUP_EFFECTS;
            } else {
                effects = GameData.OTHER_EFFECTS;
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
            // Destroying a tagged object awards 40 points and removes its pending record. After a
            // removal the loop index moves on anyway, so the element that shifts into slot i is
            // skipped.
            if (objects[index][10] == 105 && messageQueue.size() > 0) {
                score += 40;
                for (int i = 0; i < messageQueue.size(); i++) {
                    int[] bonus = (int[]) messageQueue.elementAt(i);
                    if (bonus[5] == index) {
                        messageQueue.removeElementAt(i);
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
                if (ballActive[i] && !ballHeld[i]) {
                    onBallStopped(i, true);
                    break;
                }
            }
            launchRequested = false;
        }
        updatePhase(true);
        if (layoutRequested) {
            setLayout(1, true, false);
        }
        do {
            updateAll();
            updateBalls();
        } while (--steps > 0);
        restart(critical);
        updateLevelTimer();

        // A timeLimit of 0 or less disables the time-out command.
        if (remainingTime <= 0L && timeLimit > 0L) {
            inputEnabled = false;
            handleCommand(4);
        }
        updateSlideAnimation();
        needsRedraw = true;
    }

    private void updateLevelTimer() {
        if (blocksLeft <= 0) {
            inputEnabled = false;
            // After the last block is gone, command 3 fires once longDelay (2000) has elapsed, and
            // the countdown is then rearmed.
            if (longDelayReset - frameDelta > 0) {
                longDelayReset -= frameDelta;
            } else {
                longDelayReset = longDelay;
                handleCommand(3);
            }
        } else if (blocksLeft == 1 && !stage.demoMode) {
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
                if (flashToggle && selectedIndex >= groupedBlocks) {
                    drawObject((int) selectedIndex, true);
                } else {
                    drawObject((int) selectedIndex, false);
                }
                flashToggle = !flashToggle;
            }
            // If the last block survives for 10000, it is destroyed automatically and blocksLeft
            // is forced to 0.
            if (bonusTimerLeft - frameDelta > 0) {
                bonusTimerLeft -= frameDelta;
            } else {
                bonusTimerLeft = bonusTimerStart;
                blocksLeft = 0;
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

        backGraphics.drawImage(currentImage, 0, 0, 0 | 16 | 4);
        // The last two backgroundMap entries are never drawn into the buffer.
        for (int i = 0; i < drawCount - 2; i++) {
            GameDataManager.drawFrame(backGraphics, interfaceSprites, backgroundMap[i][0],
                    backgroundMap[i][1] - (cameraX >> fixedShift),
                    backgroundMap[i][2] - (cameraY >> fixedShift));
        }

        for (int i = groupedBlocks; i < objects.length; i++) {
            if (objects[i][7] > 0) {
                GameDataManager.drawFrame(backGraphics, blockSprites, objects[i][10],
                        ((objects[i][1] - cameraX) >> fixedShift),
                        (objects[i][2] - cameraY) >> fixedShift);
            }
        }
        resetClip();
    }
}
