import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {
    public GameController controller;
    private static Image currentImage;
    public static long animTickA = 0L;
    public static long animTickB = 0L;

    static int command = -1;

    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static short offsetX = 0;
    public static short offsetY = 0;
    private boolean needsRedraw = false;
    private boolean active = true;//display hud

    public static int textHeight = 0;

    private boolean flipped;
    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    static SpriteSheet bonusSprites = null;
    static SpriteSheet hudSprites = null;
    Stage stage;
    private int[] cursor;
    private boolean cursorVisible;
    private String[] labels2 = {"", ""};
    private int[] levelData;//level data
    int cameraX;
    int cameraY;
    int backBufferState;
    int layoutDirty;
    static int sharedState;
    /**
     * Positions are fixed point with 10 fractional bits, so every draw shifts right by this to get
     * pixels. For example, 5120 >> 10 = 5.
     */
    int fixedShift = 10;//fixed point precision
    public int[] ballBox = {0, 0, 0, 0, 0, 0};//[0] box x
    private boolean firstLevelFlag;
    private int[][] objects;
    private int ballCount;
    int[][] ballData;
    private boolean[] active2;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    private int[][] tileMap;
    private int[] bonusIds;
    private int bonusIndex;
    private boolean flashToggle;
    private int selectedIndex;
    private int[][] backgroundMap;
    private int drawCount;
    int lives;
    private int comboCount2;
    private boolean panelAnimating;
    private boolean markerVisible;
    private boolean canDrag;
    public boolean autoMove;
    private int bonusScore;
    private int[][] hudValues;
    boolean[] arrowHeld;
    public int lives2;
    public int bestTime;
    private boolean fadeOut;
    private boolean active4;
    private int[][] bollData;
    private int bollCount;
    private int[][] deathLog;
    private int linkCount;
    private static String timeText;
    private static int[][] debugGrid;
    private static int[] labelLayout;
    private int dragX;
    private int dragY;
    private int bannerHeight;
    private int bobCounter;
    private boolean bonusActive;
    private boolean animFinished;
    private int animId;
    private int[] animPos;
    private int[] panelItems;
    public static Vector activeEffects;
    private boolean chainBroken;
    private int hitX;
    private boolean pendingExit;
    private boolean aiming;
    private int[] aimPoint;
    public static Vector messageQueue;
    static Image backBuffer;
    static Graphics backGraphics;
    private boolean bufferDirty;
    private boolean bufferDirty2;
    static Image backgroundImage;
    static Graphics overlayGraphics;
    private boolean needsLayoutInit;
    static Image[] frameImages;
    public int maxRow = 0;
    public int pointCount = 1;
    public int currentPoint;
    public int activeSlot;

    /**
     * This bakes the background image, the point markers and the screen into backgroundImage, so
     * these are not redrawn every frame.
     */
    private void buildStaticLayer() {
        this.bufferDirty2 = false;
        backgroundImage = Image.createImage(screenWidth, screenHeight);
        backGraphics = backgroundImage.getGraphics();
        backGraphics.drawImage(currentImage, 0, 0, 0x14);
        // Command 2027 adds a strip of frame 165 along the bottom edge and a marker on the current
        // point.
        if (command == 2027) {
            int x = 0;
            // The do-while draws at least one tile and steps by the frame width until the row
            // reaches screenWidth. With a 40 pixel frame on 176, tiles land at 0, 40, 80, 120 and
            // 160.
            do {
                GameDataManager.drawFrame(backGraphics, GameDataManager.atlas, 165, x, screenHeight - GameDataManager.getFrameMetric(GameDataManager.atlas, 165, 1));
            } while ((x += GameDataManager.getFrameMetric(GameDataManager.atlas, 165, 0)) < screenWidth);
        }

        // levelData holds triples of x, y and kind. The loop stops one triple short because the
        // final triple is drawn separately below with frame "02".
        for (int i = 0; i < levelData.length - 3; i += 3) {
            // i / 3 is the point index. Points up to maxRow use frames "03" and "04", later points
            // use "00" and "01", and kind 1 picks the second of each pair.
            if (i / 3 <= this.maxRow) {
                if (levelData[i + 2] == 1) {
                    GameDataManager.drawNamedObject(backGraphics, "04", "/point.anm2", levelData[i] + (int) offsetX, levelData[i + 1] + (int) offsetY, animTickA, -1, true);
                } else {
                    GameDataManager.drawNamedObject(backGraphics, "03", "/point.anm2", levelData[i] + (int) offsetX, levelData[i + 1] + (int) offsetY, animTickA, -1, true);
                }
            } else if (levelData[i + 2] == 1) {
                GameDataManager.drawNamedObject(backGraphics, "01", "/point.anm2", levelData[i] + (int) offsetX, levelData[i + 1] + (int) offsetY, animTickA, -1, true);
            } else {
                GameDataManager.drawNamedObject(backGraphics, "00", "/point.anm2", levelData[i] + (int) offsetX, levelData[i + 1] + (int) offsetY, animTickA, -1, true);
            }
        }

        // The last triple is always drawn with frame "02", whatever its kind.
        GameDataManager.drawNamedObject(backGraphics, "02", "/point.anm2", levelData[levelData.length - 3] + (int) offsetX, levelData[levelData.length - 2] + (int) offsetY, animTickA, -1, true);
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
                        GameDataManager.drawNamedObject(backGraphics, "7", "/point.anm2", levelData[3 * this.currentPoint + shift] + (int) offsetX, levelData[3 * this.currentPoint + 1 + shift] + (int) offsetY, animTickA, -1, true);
                    } else {
                        GameDataManager.drawNamedObject(backGraphics, "6", "/point.anm2", levelData[3 * this.currentPoint + shift] + (int) offsetX, levelData[3 * this.currentPoint + 1 + shift] + (int) offsetY, animTickA, -1, true);
                    }
                } else {
                    GameDataManager.drawNamedObject(backGraphics, "7", "/point.anm2", levelData[3 * this.currentPoint + shift] + (int) offsetX, levelData[3 * this.currentPoint + 1 + shift] + (int) offsetY, animTickA, -1, true);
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
        short frameWidth = (short) GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 0);

        for (int i = 0; i < 2; ++i) {
            if (!this.labels2[i].equals("")) {
                // The image is as wide as labelLayout[i + 1] - 1 frames, which matches the j loop
                // below that starts at 1.
                frameImages[i] = Image.createImage(frameWidth * (labelLayout[i + 1] - 1), GameDataManager.getFrameMetric(GameDataManager.atlas, 159, 1));
                overlayGraphics = frameImages[i].getGraphics();
                short baseIndex;
                short textX;
                // The left label is anchored on the first grid column and the right label on its
                // last, so frames are placed relative to that column.
                if (i == 0) {
                    baseIndex = 1;
                    textX = (short) (labelLayout[i + 3] - GameDataManager.getFrameMetric(GameDataManager.atlas, 157, 0));
                } else {
                    baseIndex = (short) (labelLayout[i + 1] - 1);
                    // The right label's text is pulled left by the width of frame 158 and by its
                    // first grid offset.
                    textX = (short) (1 + labelLayout[i + 3] - GameDataManager.getFrameMetric(GameDataManager.atlas, 158, 0) - debugGrid[i][0]);
                }

                for (int j = 1; j < labelLayout[i + 1]; ++j) {
                    GameDataManager.drawFrame(overlayGraphics, GameDataManager.atlas, 159, debugGrid[i][j] - debugGrid[i][baseIndex], 0);
                }

                GameDataManager.drawText(overlayGraphics, textX, 1, this.labels2[i], 0);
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
                GameDataManager.drawClipped(backGraphics, currentImage, this.objects[index][1] - this.cameraX >> this.fixedShift, this.objects[index][2] - this.cameraY >> this.fixedShift, this.objects[index][3] - this.objects[index][1] >> this.fixedShift, this.objects[index][4] - this.objects[index][2] >> this.fixedShift);
            }

            // The camera clip is restored because later drawing expects it after resetClip.
            this.setCameraClip();
        }
    }

    /**
     * The draw order matters here: back buffer, queued messages, HUD, blocks, links, top HUD,
     * extra balls, panel, effects, bonuses, then the changed HUD numbers.
     */
    private void paint2(Graphics graphics) {
        if (this.bufferDirty) {
            this.buildBackBuffer();
        }

        // The buffer is placed at the camera offset, so it scrolls together with the world
        // objects.
        graphics.drawImage(backBuffer, this.cameraX >> this.fixedShift, this.cameraY >> this.fixedShift, 0x14);
        if (messageQueue.size() > 0) {
            for (int i = 0; i < messageQueue.size(); ++i) {
                int[] message = (int[]) messageQueue.elementAt(i);
                boolean playing;
                // Only queue entries with id 5 in group 4 are played here. Each is removed once
                // its animation reports it has finished.
                if (message[0] == 5 && message[4] == 4) {
                    playing = GameDataManager.drawNamedObject(graphics, message[0] + "", GameData.groupNames[message[4]], message[1], message[2], animTickB, (long) message[3], true);
                    if (!playing) {
                        messageQueue.removeElementAt(i);
                    }
                }
            }
        }
        if (this.active) {
            // The HUD frames are split into two groups. Entries up to drawCount - 2 are drawn
            // under the play field, and the last four are drawn again after the blocks so they
            // stay on top.
            for (int i = 0; i < this.drawCount - 2; ++i) {
                GameDataManager.drawFrame(graphics, hudSprites, this.backgroundMap[i][0], this.backgroundMap[i][1], this.backgroundMap[i][2]);
            }

            graphics.setColor(16707021);
            GameDataManager.drawText(graphics, this.hudValues[0][0] + 1, this.hudValues[0][1] - 2, "" + this.lives2, 1);
            GameDataManager.drawText(graphics, this.hudValues[1][0] + 1, this.hudValues[1][1] - 2, "" + this.bonusScore, 1);
            GameDataManager.drawText(graphics, this.hudValues[2][0] + 1, this.hudValues[2][1] - 2, "" + this.bestTime, 1);
            GameDataManager.drawText(graphics, this.hudValues[3][0] + 1, this.hudValues[3][1] - 2, timeText, 1);
        }

        this.setCameraClip();
        if (this.stage.appearing) {
            this.stage.draw(graphics);
        } else {
            for (int i = 0; i < this.activeSlot; ++i) {
                // Only objects with a positive [7] are drawn. The selected one is shown only on
                // frames where flashToggle is set, which makes it blink.
                if (this.objects[i][7] > 0 && (this.selectedIndex != i || this.flashToggle)) {
                    GameDataManager.drawFrame(graphics, blockSprites, this.objects[i][10], this.objects[i][1] >> this.fixedShift, this.objects[i][2] >> this.fixedShift);
                }
            }
        }

        // deathLog holds linkCount + 1 entries, and a slot whose [2] is -1 is empty. [2] indexes
        // objects, which supply the position.
        for (int i = 0; i < this.linkCount + 1; ++i) {
            if (this.deathLog[i][2] != -1) {
                GameDataManager.drawFrame(graphics, blockSprites, this.deathLog[i][0], this.objects[this.deathLog[i][2]][1] >> this.fixedShift, this.objects[this.deathLog[i][2]][2] >> this.fixedShift);
            }
        }

        resetClip();

        for (int i = this.drawCount - 4; i < this.drawCount; ++i) {
            GameDataManager.drawFrame(graphics, hudSprites, this.backgroundMap[i][0], this.backgroundMap[i][1], this.backgroundMap[i][2]);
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
        if (this.firstLevelFlag && this.active4 && this.markerVisible) {
            // The marker is centred horizontally on the ball box, at x plus half of the width in
            // [4].
            GameDataManager.drawNamedObject(graphics, "7", "/boll.anm2", (this.ballBox[0] + (this.ballBox[4] >> 1)) >> this.fixedShift, this.ballBox[1] >> this.fixedShift, animTickB, -1L, true);
        }

        if (activeEffects.size() > 0) {
            for (int i = 0; i < activeEffects.size(); ++i) {
                int[] effect = (int[]) activeEffects.elementAt(i);
                boolean playing = true;
                // Effects with a timer in [3] play once and report when they end. Effects with -1
                // loop and are never removed.
                if (effect[3] != -1) {
                    playing = GameDataManager.drawNamedObject(graphics, effect[0] + "", GameData.groupNames[effect[4]], effect[1], effect[2], animTickB, (long) effect[3], false);
                } else {
                    GameDataManager.drawNamedObject(graphics, effect[0] + "", GameData.groupNames[effect[4]], effect[1], effect[2], animTickB, -1L, true);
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
                        this.active2[effect[5]] = true;
                    } else if (effect[0] == 8 && effect[4] == 1) {
                        int objectIndex = effect[6];
                        // The centre is x1 + (x2 - x1) / 2 in fixed point, then shifted to pixels.
                        // For example, 10240 and 30720 give 20480 >> 10 = 20.
                        this.queueDrawRecord(3, (this.objects[objectIndex][1] + (this.objects[objectIndex][3] - this.objects[objectIndex][1] >> 1)) >> this.fixedShift, (this.objects[objectIndex][2] + (this.objects[objectIndex][4] - this.objects[objectIndex][2] >> 1)) >> this.fixedShift, (int) animTickB, 0, effect[5], 0);
                    }

                    activeEffects.removeElementAt(i);
                }
            }
        }

        for (int i = 0; i < this.bonusIndex; ++i) {
            // Tile kind 17 is animated rather than drawn from bonusSprites. Other kinds index
            // bonusIds at kind - 1.
            if (this.tileMap[i][0] == 17) {
                GameDataManager.drawNamedObject(graphics, "5", "/exterier.anm2", this.tileMap[i][1] >> this.fixedShift, this.tileMap[i][2] >> this.fixedShift, animTickB, -1L, true);
            } else {
                GameDataManager.drawFrame(graphics, bonusSprites, this.bonusIds[this.tileMap[i][0] - 1], this.tileMap[i][1] >> this.fixedShift, this.tileMap[i][2] >> this.fixedShift);
                // Kinds from 11 up, except 16, get overlay "8". Lower kinds, except 10, get
                // overlay "7".
                if (this.tileMap[i][0] >= 11) {
                    if (this.tileMap[i][0] != 16) {
                        GameDataManager.drawNamedObject(graphics, "8", "/bonus.anm2", this.tileMap[i][1] >> this.fixedShift, this.tileMap[i][2] >> this.fixedShift, animTickB, -1L, true);
                    }
                } else if (this.tileMap[i][0] != 10) {
                    GameDataManager.drawNamedObject(graphics, "7", "/bonus.anm2", this.tileMap[i][1] >> this.fixedShift, this.tileMap[i][2] >> this.fixedShift, animTickB, -1L, true);
                }
            }
        }

        if (this.aiming) {
            GameDataManager.drawNamedObject(graphics, this.aimPoint[0] + "", "/block.anm2", this.aimPoint[1] >> this.fixedShift, this.aimPoint[2] >> this.fixedShift, animTickB, -1L, true);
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
                GameDataManager.drawText(graphics, this.hudValues[0][0] + 1, this.hudValues[0][1] - 2, this.lives2 + "", 1);
                this.arrowHeld[0] = false;
            }

            if (this.arrowHeld[1]) {
                graphics.fillRect(this.hudValues[1][4] + 1, this.hudValues[1][1] - 1, this.hudValues[1][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[1][0] + 1, this.hudValues[1][1] - 2, this.bonusScore + "", 1);
                this.arrowHeld[1] = false;
            }

            if (this.arrowHeld[2]) {
                graphics.fillRect(this.hudValues[2][4] + 1, this.hudValues[2][1] - 1, this.hudValues[2][3], textHeight + 2);
                GameDataManager.drawText(graphics, this.hudValues[2][0] + 1, this.hudValues[2][1] - 2, this.bestTime + "", 1);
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
     * The panel has three states. With comboCount2 non-zero it is static. While panelAnimating it
     * slides in. Otherwise it shows the collapsed banner. drawBalls controls whether the balls are
     * drawn with it.
     */
    private void drawPanel(Graphics graphics, boolean drawBalls) {
        if (cursorVisible) {
            GameDataManager.drawFrame(graphics, bgLayer, 261, this.cursor[0] + this.cursor[2] >> this.fixedShift, this.cursor[1] + this.cursor[3] >> this.fixedShift);
        }

        if (this.firstLevelFlag && this.active4) {
            if (this.comboCount2 != 0) {
                GameDataManager.drawFrame(graphics, bgLayer, 109, 0, screenHeight - this.bannerHeight);
                // panelItems[0] is the bound for the x and y pairs that start at index 1. Pair n
                // uses frameIds[n].
                for (int i = 1; i < this.panelItems[0]; i += 2) {
                    GameDataManager.drawFrame(graphics, bgLayer, GameData.frameIds[i >> 1], this.panelItems[i], this.panelItems[i + 1]);
                }

                // The ball box frame is 139 + lives, so each lives count has its own frame.
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.lives, this.ballBox[0] >> this.fixedShift, this.ballBox[1] >> this.fixedShift);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.active2[i]) {
                            GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, this.ballData[i][2] >> this.fixedShift, animTickB, -1L, true);
                        }
                    }
                }

                resetClip();
            } else if (this.panelAnimating) {
                // panelAnimating stays true until the slide animation ends. Then panelItems[0] is
                // zeroed, so no items are drawn on later frames.
                this.panelAnimating = GameDataManager.drawNamedObject(graphics, "6", "/exterier.anm2", 0, screenHeight - this.bannerHeight, animTickB, (long) this.dragX, false);
                if (!this.panelAnimating) {
                    this.panelItems[0] = 0;
                }

                for (int i = 1; i < this.panelItems[0]; i += 2) {
                    GameDataManager.drawFrame(graphics, bgLayer, GameData.frameIds[i >> 1], this.panelItems[i], this.panelItems[i + 1]);
                }

                GameDataManager.drawNamedObject(graphics, "2", "/exterier.anm2", 0, screenHeight - this.bannerHeight, animTickB, (long) this.dragX, false);
                // bobCounter offsets the box vertically, and the balls follow it only while
                // canDrag, autoMove and active4 all hold.
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.lives, this.ballBox[0] >> this.fixedShift, (this.ballBox[1] >> this.fixedShift) + this.bobCounter);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.active2[i]) {
                            int yOffset = 0;
                            if (this.canDrag && this.autoMove && this.active4) {
                                yOffset = this.bobCounter;
                            }

                            GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, (this.ballData[i][2] >> this.fixedShift) + yOffset, animTickB, -1L, true);
                        }
                    }

                }

                resetClip();
            } else {
                GameDataManager.drawNamedObject(graphics, "1", "/exterier.anm2", 0, screenHeight - this.dragY + 2, animTickB, -1L, true);
                GameDataManager.drawFrame(graphics, bgLayer, 139 + this.lives, this.ballBox[0] >> this.fixedShift, (this.ballBox[1] >> this.fixedShift) + this.bobCounter);
                if (drawBalls) {
                    this.setCameraClip();
                    for (int i = 0; i < this.ballCount; ++i) {
                        if (this.active2[i]) {
                            int yOffset = 0;
                            if (this.canDrag && this.autoMove && this.active4) {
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
                        this.controller.playSound(1);
                        this.fadeOut = false;
                    }

                    // bonusActive follows the animation, and animFinished becomes true on the
                    // frame it stops.
                    this.bonusActive = GameDataManager.drawNamedObject(graphics, "3", "/exterier.anm2", this.animPos[0], this.animPos[1], animTickB, (long) this.animId, false);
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
                    if (this.active2[i]) {
                        int yOffset = 0;
                        if (this.canDrag && this.autoMove && this.active4) {
                            yOffset = this.bobCounter;
                        }

                        GameDataManager.drawNamedObject(graphics, this.ballData[i][7] + "", "/boll.anm2", this.ballData[i][1] >> this.fixedShift, (this.ballData[i][2] >> this.fixedShift) + yOffset, animTickB, -1L, true);
                    }
                }
            }

            resetClip();
            if (this.bonusActive) {
                this.bonusActive = GameDataManager.drawNamedObject(graphics, "3", "/exterier.anm2", this.animPos[0], this.animPos[1], animTickB, (long) this.animId, false);
                this.animFinished = !this.bonusActive;
            }

            GameDataManager.drawNamedObject(graphics, "7", "/exterier.anm2", -this.dragY / 3, screenHeight - this.dragY / 2 + 2, animTickB, -1L, true);
        }
    }

}
