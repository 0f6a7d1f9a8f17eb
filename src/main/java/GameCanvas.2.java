import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {

    public Controller controller;
    private static Image currentImage;
    static int command = -1;
    static int hoverItem = -1;
    public static short screenWidth = 176;
    public byte keyAction = 0;
    private boolean needsRedraw = false;
    private boolean active = true;
    private boolean flipped;
    static SpriteSheet cache = null;
    GameDataManager gfx;
    boolean dragging = false;
    private String currentLine;
    private int columns;
    private int colCount;
    private char currentChar;
    private boolean moved;
    private boolean aiming;
    private int[] animDelays;
    private int margin;
    private String[] lines;
    private boolean clipValid = true;
    private int coinCount = 0;
    private int comboCount = 0;
    private int messageIndex = 1;
    private boolean canMove = true;
    private int cursorColumn = 0;
    private boolean actionDone;
    private short menuState;
    private short subState;
    private short pageIndex;
    private short pageCount;
    private short pageStart;
    private int imageTimer;
    private boolean levelChosen = false;
    private int[] levelData;
    int[] angles;
    private int[][] objects;
    int[][] ballData;
    private boolean[] active3;
    private int phase;
    private int[][][] animationFrames;
    private int[][] tileMap;
    private int[] bonusIds;
    private int[][] backgroundMap;
    private int[] layoutCache;
    private boolean powerActive;
    private boolean powerQueued;
    private boolean canDrag;
    public boolean autoMove;
    private int dragIndex;
    boolean exitRequested;
    private int bonusScore;
    private int bonusCount2;
    boolean bossToggle;
    public int lives2;
    public int lastPosX;
    public int bestTime;
    public int bestStreak;
    private boolean fadeIn;
    private boolean blocked;
    private int[][] animFrames2;
    private boolean endMode;
    private boolean finishedLevel;
    private int[][] bollData;
    private int[][] itemPos;
    private int countdownMs;
    public boolean showHud = true;
    public boolean musicOn = true;
    public boolean muteRequested = false;
    private static boolean inGame = false;
    short[] codes;
    private boolean soundPending;
    private int borderOffset;
    static Image backBuffer;
    static Graphics backGraphics;
    public int maxRow = 0;
    public int pointCount = 1;
    public int currentPoint;
    public int[][] levels;
    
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
                // On these option lists, coinCount is the highlighted row: 0 is the first entry
                // and 1 the second.
                if (messageIndex == 1) {
                    if (coinCount == 0) {
                        handleCommand(2026);
                    }
                    else if (coinCount == 1) {
                        handleCommand(1001);
                    }
                }
            }
            else if (command == 16) {
                if (messageIndex == 1) {
                    if (coinCount == 0) {
                        // Choosing row 0 clears levelChosen and bossToggle before going back to
                        // the level picker, so the next level starts without the boss flag.
                        levelChosen = false;
                        bossToggle = false;
                        handleCommand(2026);
                    }
                    else if (coinCount == 1) {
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
                    if (coinCount == 0) {
                        if (!musicOn) {
                            muteRequested = true;
                        }
                        handleCommand(2025);
                    }
                    else if (coinCount == 1) {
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
                    if (coinCount == 0) {
                        // Row 0 on 2024 calls reset() before opening 2025, so that screen starts
                        // from reset data.
                        reset();
                        handleCommand(2025);
                    }
                    else if (coinCount == 1) {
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
                    if (coinCount == 0) {
                        handleCommand(2088);
                    }
                    else if (coinCount == 1) {
                        handleCommand(2089);
                    }
                    else if (coinCount == 2) {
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
                    if (coinCount == 0) {
                        // On these toggle screens, row 0 turns the controller on and row 1 stops
                        // it and turns it off. Command 15 turns it on without calling setState(0).
                        controller.enabled = true;
                        if (command != 15) {
                            controller.setState(0);
                        }
                    }
                    else if (coinCount == 1) {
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
                if (messageIndex == 1 && coinCount == 0) {
                    // Row 0 on 2089 calls gfx.update() before returning to the previous menu.
                    // Other rows just return.
                    gfx.update();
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
                    if (coinCount == 0) {
                        // Row 0 on 1037 calls shutdown(). Row 1 and back both return to the
                        // previous menu, and any other row does nothing.
                        shutdown();
                        return true;
                    }
                    if (coinCount == 1) {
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

                    // The current values are saved to lastPosX and bestStreak, so a later restart
                    // (command 2, row 0) can restore them.
                    lastPosX = lives2;
                    bestStreak = bestTime;
                    bonusCount2 = 0;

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
                    // before runGc(), so the name-entry screen 5 opens with that memory freed.
                    levels = (int[][])null;
                    objects = (int[][])null;
                    codes = null;
                    currentImage = null;
                    layoutCache = null;
                    animationFrames = (int[][][])null;
                    tileMap = (int[][])null;
                    bonusIds = null;
                    animFrames2 = (int[][])null;
                    bollData = (int[][])null;
                    backgroundMap = (int[][])null;
                    itemPos = (int[][])null;
                    ballData = (int[][])null;
                    backBuffer = null;
                    backGraphics = null;
                    GameDataManager.runGc();
                    handleCommand(5);
                }
                
                updateMenuCursor();
                return true;
            }
            else if (command == 7) {
                handleCommand(8);
                updateMenuCursor();
                // The countdown for screen 8 starts at 1000 ms.
                countdownMs = 1000;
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
                    if (coinCount == 0) {
                        // Restart puts back the lives and time saved at the end of the last level,
                        // clears the score and goes to the main menu.
                        inGame = true;
                        bossToggle = false;
                        lives2 = lastPosX;
                        bestTime = bestStreak;
                        bonusScore = 0;
                        GameDataManager.removeEffect(-1);
                        handleCommand(1001);
                        cursorColumn = 0;
                        updateMenuCursor();
                        controller.setState(0);
                        currentImage = null;
                        canMove = false;
                        return true;
                    }
                    // Rows above 1 are ignored. Row 1 and back both resume play through 14.
                    if (coinCount != 1) {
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
                    if (coinCount == 0) {
                        handleCommand(9);
                    }
                    else if (coinCount == 1) {
                        handleCommand(15);
                    }
                    else if (coinCount == 2) {
                        handleCommand(16);
                    }
                    else if (coinCount == 3) {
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
                        animDelays[0] = margin + (screenWidth - (margin << 1) - 1 - GameDataManager.measureText(lines[0], (byte)0) >> 1);
                    }
                    else if ((keyAction == 8) || (keyAction == 2)) {
                        if (currentPoint > 0) {
                            currentPoint--;
                        }
                        lines[0] = GameDataManager.getString(4) + " " + (currentPoint + 1);
                        animDelays[0] = margin + (screenWidth - (margin << 1) - 1 - GameDataManager.measureText(lines[0], (byte)0) >> 1);
                    }
                    if ((keyAction == 16) && (menuState == 2)) {
                        if (messageIndex == 1) {
                            controller.setState(5);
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
                // Lists that scroll use clipValid: coinCount moves freely and updateScroll2
                // catches up whenever comboCount lags behind it.
                if (clipValid) {
                    if (keyAction == 1) {
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }

                    if (comboCount != coinCount) {
                        updateScroll2();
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

                // On plain lists, coinCount changes first and scrollMenu is then given the
                // direction, true for down. Bounds are handled there.
                if (keyAction == 1) {
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 2025) {
                if (clipValid) {
                    if (keyAction == 1) {
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
                if (clipValid && comboCount != coinCount) {
                    updateScroll2();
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if ((command == 2088) || (command == 200) || (command == 15)) {
                if (menuState == 2) {
                    if ((keyAction == 64) || (keyAction == 32)) {
                        keyAction = 16;
                    }
                    else if (keyAction == -128) {
                        // Screen 200 has no back option, so -128 is ignored there.
                        if (command != 200) {
                            keyAction = 16;
                            messageIndex = 2;
                        }

                    }
                    if (keyAction == 1) {
                        coinCount--;
                        scrollMenu(false);
                    }
                    else if (keyAction == 2) {
                        coinCount++;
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if ((command == 1035) || (command == 1036)) {
                if (clipValid) {
                    if (keyAction == 1) {
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            else if (command == 1) {
                // While exitRequested is set, left and right are swapped and nothing else happens.
                if (exitRequested) {
                    if (keyAction == 4) {
                        keyAction = 8;
                    }
                    else if (keyAction == 8) {
                        keyAction = 4;
                    }
                }
                else if (((keyAction == 16) || (keyAction == 32)) && (menuState == 2)) {
                    if (!blocked) {
                        // The first confirm launches: it fixes the aim angle from phase, activates
                        // the dragged slot and carries any queued power forward. Dragging stays
                        // possible only if a power was queued.
                        if (fadeIn) {
                            borderOffset = 0;
                            angles[0] = phase;
                            aiming = false;
                            active3[dragIndex] = true;
                            if (!powerQueued) {
                                canDrag = false;
                            }
                            powerActive = powerQueued;
                            autoMove = false;
                            fadeIn = false;
                        }
                        else if (canDrag) {
                            if (autoMove) {
                                autoMove = false;
                                active3[dragIndex] = true;
                            }
                        }
                    }
                    keyAction = 0;
                }
                else if ((keyAction == -128) && (menuState == 2)) {
                    // Back during play pauses: focus is released and menu 14 opens.
                    messageIndex = 2;
                    menuState = 3;
                    setFocused(true);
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
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                    controller.setState(2);
                    soundPending = false;
                }
                handleCommand(1);
                dragging = true;
                updateMenuCursor();
                setFocused(false);
                actionDone = true;
            }
            else if (command == 10) {
                if (clipValid) {
                    if (keyAction == 1) {
                        coinCount--;
                    }
                    else if (keyAction == 2) {
                        coinCount++;
                    }
                    if (comboCount != coinCount) {
                        updateScroll2();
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
                    if (cursorColumn < 0) {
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
                    if (coinCount < 0) {
                        coinCount = 0;
                    }
                    else {
                        coinCount--;
                        moved = true;
                    }
                }
                else if (keyAction == 2) {
                    if (coinCount >= colCount - 1) {
                        coinCount = colCount - 1;
                        moved = false;
                    }
                    else {
                        coinCount++;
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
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
                    coinCount--;
                    scrollMenu(false);
                }
                else if (keyAction == 2) {
                    coinCount++;
                    scrollMenu(true);
                }
                else if ((keyAction == 16) && (menuState == 2)) {
                    menuState = 3;
                }
            }
            keyAction = 0;
        }
    }
    
}
