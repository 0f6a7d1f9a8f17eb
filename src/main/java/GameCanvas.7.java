import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Cover screen, in-game HUD and point-map screen of the game canvas:
// their timers, drawing and layout.
public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {

	public boolean running;

    public Controller controller;

    public volatile Thread thread = null;

    public static long animTickA = 0;

    static int command = -1;

    public static short screenWidth = 176;

    public static short screenHeight = 208;

    public static short offsetX = 0;

    public static short offsetY = 0;

    private boolean needsRedraw = false;

    public static int textHeight = 0;

    static int borderSize = 0;

    private boolean flipped;

    private static Image currentImage = null;

    static SpriteSheet bgLayer = null;

    static SpriteSheet blockSprites = null;

    static SpriteSheet bonusSprites = null;

    static SpriteSheet menuSprite = null;

    static SpriteSheet cache = null;

    public static String fontName = GameData.fontNames[0];

    public static String levelImageName = GameData.levelImageNames[0];

    GameDataManager gfx;

    Stage stage;

    long lastFpsTime = 0;

    public boolean[] blockActive;

    public int[][] levelGrid;

    short cursorX;

    short cursorY;

    boolean drawEffects = true;

    boolean dragging = false;

    private int margin;

    private int lowIndex;

    private int highIndex;

    private int[] clipRect = { 0, 0, 0, 0, 0, 0 };

    private boolean clipValid = true;

    private int coinCount = 0;

    private String[] labels2 = { "", "" };

    private int[] arrowPos = { 0, 0, 0, 0, 0, 0 };

    private short itemCount2;

    private boolean canMove = true;

    private String[] hintTexts;

    private int cursorColumn = 0;

    private int[] cellValues;

    private boolean actionDone;

    private short animPhase;

    private short scrollY;

    private int slideTimer;

    private short slideHeight;

    private int[] arrowAnim = { 0, 0 };

    private boolean arrowDirty = false;

    private short subState;

    private short pageIndex;

    private short pageCount;

    private short pageStart;

    private boolean pagesLoaded;

    private short imageX;

    private short imageY;

    private int imageTimer;

    private short[] imageBounds;

    private boolean flagC = false;

    private int[] levelData;

    private int[] pathY;

    private int pathStep = 1;

    private String[] countdownTexts = { "2", "3", "4" };

    long deltaX;

    long deltaY;

    public int maxRow = 0;

    public int pointCount = 1;

    public int currentPoint;

    int cameraX;

    int cameraY;

    int layoutDirty;

    static int frameCount;

    int fixedShift = 10;


    private long deltaTime;

    public static int clipX;

    public static int clipY;

    public static int clipW;

    public static int clipH;

    boolean bossToggle;

    private int[][] hudValues;

    boolean[] arrowHeld;

    private int[][] buttonRects;

    private int buttonCount;

    private int countdownMs;

    private int countdownStage;

    private static String timeText;

    private static long elapsedMillis;

    private static long debugStartTime;

    private static boolean debugEnabled;

    private static long blinkTimer;

    private static long lastSeconds;

    private static long gameTicks;

    private static boolean inGame = false;

    private static int[][] debugGrid;

    private static int[] debugValues;

    static Image backBuffer;

    static Graphics backGraphics;

    private boolean bufferDirty2;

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
        // lastSeconds and gameTicks push it back up. Without one, it counts up from lastSeconds,
        // less gameTicks.
        if (debugStartTime > 0)
            elapsedMillis = (debugStartTime - (int) animTickA) + lastSeconds + gameTicks;
        else
            elapsedMillis = (animTickA - lastSeconds) - gameTicks;

        updateTimerText();

        // Centre the time text on hudValues[3][2]. Adding 1 before halving rounds the half width
        // up, so a text 21 px wide moves 11 px left.
        hudValues[3][0] = hudValues[3][2] - (GameDataManager.measureText(timeText, (byte) 1) + 1 >> 1);

        // Blinking happens only in a countdown of at least one second, and only during its last 10
        // seconds. The text is blanked on every other 333 ms interval.
        if (debugStartTime > 999 && elapsedMillis <= 10000)
        {
            if (blinkTimer > 0)
                blinkTimer -= deltaTime;
            else
            {
                blinkTimer = 333;
                debugEnabled = !debugEnabled;
            }

            if (debugEnabled)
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
        if (animPhase == 0)
            needsRedraw = false;
    }

    private void reloadCoverResources()
    {
        needsRedraw = false;
        flagC = false;

        // Every in-game and map atlas is dropped, and the GC runs, before the cover images are
        // created. This keeps both sets out of memory at the same time.
        releaseResources();

        GameDataManager.clearAtlasImage("gfx.obj", "point.png");
        GameDataManager.clearAtlasImage("gfx.obj", "ingame.png");
        GameDataManager.clearAtlasImage("gfx.obj", "interface.png");
        GameDataManager.clearAtlasImage("gfx.obj", "block.png");
        GameDataManager.clearAtlasImage("gfx.obj", "bonus.png");
        GameDataManager.clearAtlasImage("gfx.obj", levelImageName);
        GameDataManager.clearScene();
        GameDataManager.clearTables();

        bgLayer     = null;
        menuSprite  = null;
        cache       = null;
        blockSprites = null;
        bonusSprites = null;
        Stage.cachedData  = null;

        try
        {
            currentImage = null;
            System.gc();
            GameDataManager.runGc();
            GameDataManager.setAtlasImage("gfx.obj", "cover_menu.png",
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

        GameDataManager.updateSceneLabels("1", animTickA);
        GameDataManager.loadTables("/cover.anm2");

        updateClock();

        GameDataManager.setGroupTime("/cover.anm2", animTickA);

        // Hint text under cursor, centred horizontally
        cellValues = new int[2];
        // Centre the hint for the current column. For example, a width of 176 and text 60 px wide
        // give x = 88 - 30 = 58.
        cellValues[0] = (screenWidth >> 1)
                - (GameDataManager.measureText(hintTexts[cursorColumn], (byte) 0) >> 1);
        // The hint sits above both the label bar (frame 159) and the cover_menu frame 4.
        cellValues[1] = screenHeight
                - GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 1)
                - GameDataManager.getFrameMetric(cache, 4, 1);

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
            controller.setScreen(0);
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
        int textW  = GameDataManager.measureText(msg, (byte) 0);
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
                paint2(graphics);
            }
            else
            {
                graphics.setClip(clipX, clipY, clipW, clipH);
                // Camera positions are fixed point, shifted by fixedShift (10). For example,
                // cameraX = 5120 draws at x = 5.
                graphics.drawImage(backBuffer,
                        cameraX >> fixedShift,
                        cameraY >> fixedShift, 20);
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
        animPhase       = 1;
        slideTimer      = 0;
        // scrollY starts at the full bar height, 2 px more than frame 159. The labels therefore
        // start hidden below the screen and slide up.
        slideHeight     = (short) (GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 1) + 2);
        scrollY         = slideHeight;

        // Column positions of the left and right label frames
        debugGrid = new int[2][20];
        debugValues = new int[5];

        int y          = screenHeight - GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 1) - 2;
        int itemSize   = GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 0);
        debugValues[0] = y;
        int i         = 0;
        int rightMargin = GameDataManager.getFrameMetric(GameDataManager.atlas, 158, 0);
        int leftMargin  = GameDataManager.getFrameMetric(GameDataManager.atlas, 157, 0);

        if (!labels2[0].equals(""))
        {
            int textW = GameDataManager.measureText(labels2[0], (byte) 0);
            debugGrid[0][0] = 2;

            // Add item-wide segments until they cover the text plus one extra item. For example,
            // itemSize 10 and textW 25 stop at i = 4, since 35 > 30 but not 35 > 40.
            do
            {
                i++;
                debugGrid[0][i] = leftMargin + (i - 1) * itemSize + 2;
            }
            while (textW + itemSize > i * itemSize);

            // The array index is taken first, so i is already incremented on the right-hand side.
            // In the example, slot 5 gets the right cap, and the text is centred with an offset of
            // (40 - 25) >> 1 = 7. Each row holds 20 entries, so the text must fit in about 18
            // items.
            debugGrid[0][++i] = leftMargin + (i - 1) * itemSize + 2;
            debugValues[3]    = leftMargin + ((i - 1) * itemSize - textW >> 1);
            // debugValues[1] and [2] hold the slot index of the right cap for each label.
            // paintLabels reads them.
            debugValues[1]    = i;
        }

        if (!labels2[1].equals(""))
        {
            int j     = 0;
            int textW = GameDataManager.measureText(labels2[1], (byte) 0);

            // The right label grows leftward from the right edge. Its left cap goes one frame-157
            // width before the last segment.
            do
            {
                j++;
                debugGrid[1][j] = screenWidth - rightMargin - j * itemSize - 2;
            }
            while (textW + itemSize > j * itemSize);

            debugGrid[1][0] = (screenWidth - rightMargin
                    - j * itemSize
                    - GameDataManager.getFrameMetric(GameDataManager.atlas, 157, 0)) - 2;
            debugGrid[1][++j] = screenWidth - rightMargin - 2;
            debugValues[4]    = debugGrid[1][0] + leftMargin + ((j - 1) * itemSize - textW >> 1);
            debugValues[2]    = j;
        }
    }

    private boolean updateSlideAnimation()
    {
        // The timer runs only while sliding in (phase 1) or out (phase 3). Phase 2, at rest, and
        // phase 0, hidden, keep it at zero.
        if (animPhase != 2 && animPhase != 0)
            slideTimer = (int) (slideTimer + deltaTime);
        else
            slideTimer = 0;

        if (animPhase == 1)
        {
            // The phase advances only when scrollY lands exactly on 0. The curve must therefore
            // return its end value once slideTimer passes the 375 duration.
            if (scrollY != 0)
                scrollY = (short) GameDataManager.computeCurve(slideHeight, 0, 375, slideTimer, 20);
            else
                animPhase++;

            needsRedraw = true;
        }
        else if (animPhase == 3)
        {
            // Sliding out ends only when scrollY exactly equals slideHeight. It then resets to
            // phase 0.
            if (scrollY != slideHeight)
                scrollY = (short) GameDataManager.computeCurve(0, slideHeight, 375, slideTimer, 20);
            else
            {
                animPhase  = 0;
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
            if (!labels2[i].equals(""))
            {
                int dst;

                // The left label's text image starts in slot 1, right after its cap. The right
                // label's image starts one slot before its right cap.
                if (i == 0)
                    dst = 1;
                else
                    dst = debugValues[i + 1] - 1;

                // Left cap at debugGrid[i][0]
                GameDataManager.drawFrame(graphics, GameDataManager.atlas, 157,
                        debugGrid[i][0], debugValues[0] + scrollY);

                // Label text image
                graphics.drawImage(frameImages[i], debugGrid[i][dst],
                        debugValues[0] + scrollY, 20);

                // Right cap at divider index debugValues[i+1]
                GameDataManager.drawFrame(graphics, GameDataManager.atlas, 158,
                        debugGrid[i][debugValues[i + 1]], debugValues[0] + scrollY);
            }
        }
    }

    private void paintCover(Graphics graphics)
    {
        // Full-screen background
        graphics.drawImage(currentImage, 0, 0, 20);

        // Scene animation at the top centre
        GameDataManager.drawScene(graphics, "1", screenWidth >> 1, 0, animTickA, -1, true);

        // Cover animation and the hint text
        GameDataManager.drawNamedObject(graphics, "1", "/cover.anm2",
                screenWidth >> 1, cellValues[1] + textHeight, animTickA, -1, true);
        GameDataManager.drawText(graphics, cellValues[0], cellValues[1],
                hintTexts[cursorColumn], 0);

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
                    // hidden when coinCount reaches the last index, highIndex - lowIndex.
                    if (coinCount == 0)
                        arrowPos[0] = 0;
                    else if (coinCount == highIndex - lowIndex)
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
            pageIndex = (short) (GameData.pageTable[currentPoint][1] + 1);
            // pageTable[p][1] is the number of pages in the first part. With bossToggle, paging
            // starts after those pages and reads its own count from that pair.
            pageCount = (short) (GameData.pageTable[currentPoint][pageIndex << 1] + pageIndex);
        }
        else
        {
            pageIndex = 0;
            pageCount = GameData.pageTable[currentPoint][1];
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
                int imgIdx = GameData.pageTable[currentPoint][(pageIndex << 1) + 2] - 1;
                backBuffer    = null;
                backGraphics  = null;
                backBuffer    = Image.createImage(GameData.pageImages[imgIdx]);

                int positionMode = 0;

                // Kind 1 slides in from off the left edge to x = 0. Kind 2 slides in from the
                // right edge until it is right-aligned. Other kinds keep both bounds at 0.
                if (GameData.pageKinds[imgIdx] == 1)
                {
                    imageBounds[0] = (short) (-backBuffer.getWidth());
                    imageBounds[1] = 0;
                    positionMode   = 2;
                }
                else if (GameData.pageKinds[imgIdx] == 2)
                {
                    imageBounds[0] = screenWidth;
                    imageBounds[1] = (short) (screenWidth - backBuffer.getWidth());
                    positionMode   = 3;
                }

                // The last page gets only the first button.
                if (pageIndex == pageCount - 1)
                    showMessageOptions("",
                            GameDataManager.getString(GameData.pageTable[currentPoint][(pageIndex << 1) + 3] + 79),
                            true, GameDataManager.getString(71), "", 4, false, false, false, 0, positionMode);
                else
                    showMessageOptions("",
                            GameDataManager.getString(GameData.pageTable[currentPoint][(pageIndex << 1) + 3] + 79),
                            true, GameDataManager.getString(71), GameDataManager.getString(70),
                            4, false, false, false, 0, positionMode);

                // The image bottom is placed above the buttons' row, adjusted by margin and the
                // height of frame 149.
                imageY     = (short) (buttonRects[1][1] - backBuffer.getHeight() - margin
                        + GameDataManager.getFrameMetric(GameDataManager.atlas, 149, 1) - 2);
                pageIndex++;
                imageTimer = 0;
                bufferDirty2 = true;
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
        graphics.drawImage(backBuffer, imageX, imageY, 20);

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
                buttonRects[itemCount2][2], buttonRects[itemCount2][0], buttonRects[itemCount2][1]);
        resetClip();
    }

    private void loadPointMap()
    {
        needsRedraw = false;
        pagesLoaded = false;
        bufferDirty2 = true;

        GameDataManager.clearAtlasImage("gfx.obj", "cover_menu.png");
        GameDataManager.clearAtlasImage("gfx.obj", "ingame.png");
        GameDataManager.clearAtlasImage("gfx.obj", "interface.png");
        GameDataManager.clearAtlasImage("gfx.obj", "block.png");
        GameDataManager.clearAtlasImage("gfx.obj", "bonus.png");
        GameDataManager.clearAtlasImage("gfx.obj", levelImageName);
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
            Stage.cachedData   = null;
            System.gc();
            GameDataManager.runGc();
            currentImage = Image.createImage("/map.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            GameDataManager.setAtlasImage("gfx.obj", "point.png",
                    Image.createImage("/point.png"));
        }
        catch (IOException ex)
        {
        }

        GameDataManager.loadPack("/map.geo");

        Hashtable hashtable2 = GameDataManager.getPackTable("1");

        // Format: 3 ints per point {x, y, flag} 
        levelData = new int[3 * hashtable2.size()];
        loadPointCoords(hashtable2, levelData);

        // Packed pairs: {point index, animation index} 
        pathY = new int[pathStep << 1];

        // -1 marks a free slot. A free slot is filled with a random point on the next update.
        for (int i = 0; i < pathStep << 1; i += 2)
        {
            pathY[i]     = -1;
            pathY[i + 1] = -1;
        }

        showMessageOptions("",
                GameDataManager.getString(4) + " " + (currentPoint + 1),
                true, GameDataManager.getString(34), GameDataManager.getString(5),
                0, false, false, true, 3, 1);

        updateClock();

        GameDataManager.loadTables("/point.anm2");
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

        if (!flagC)
        {
            loadPointMap();
            flagC = true;
        }

        for (int i = 0; i < pathStep << 1; i += 2)
        {
            if (pathY[i] == -1)
            {
                while (true)
                {
                    boolean free = true;
                    // Draw random point indexes until one is not already in pathY.
                    int     candidate    = GameDataManager.randomInRange(0, levelData.length / 3);

                    for (int j = 0; j < pathY.length; j++)
                    {
                        if (pathY[j] == candidate)
                        {
                            free = false;
                            break;
                        }
                    }

                    if (free)
                    {
                        pathY[i] = candidate;

                        // The last point always gets the last animation name.
                        if (3 * candidate == levelData.length - 3)
                            pathY[i + 1] = countdownTexts.length - 1;
                        else if (3 * candidate + 2 == 1)
                            pathY[i + 1] = GameDataManager.randomInRange(pathStep, countdownTexts.length - 2);
                        else
                            pathY[i + 1] = GameDataManager.randomInRange(0, pathStep);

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
        if (bufferDirty2)
            buildStaticLayer();

        graphics.drawImage(backgroundImage, 0, 0, 20);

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
                if (!GameDataManager.drawNamedObject(graphics, countdownTexts[pathY[i1 + 1]],
                        "/point.anm2",
                        (levelData[3 * pathY[i1]] + offsetX),
                        (levelData[3 * pathY[i1] + 1] + offsetY), animTickA, -1, false))
                {
                    GameDataManager.setObjectTime(countdownTexts[pathY[i1 + 1]], "/point.anm2", animTickA);
                    pathY[i1]     = -1;
                    pathY[i1 + 1] = -1;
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

}
