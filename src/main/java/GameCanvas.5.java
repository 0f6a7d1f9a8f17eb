import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

// Game screen canvas. This part holds the per-frame updates for moving tracks, balls, falling drops,
// holes, linked objects, scrolling and the aiming cursor, and the restart path.


public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {
    public boolean running;
    public static GameCanvas instance = null;
    public boolean dirty;

    public static long startTime;
    public static short screenWidth = 176;
    public static short screenHeight = 208;

    public byte keyAction = 0;

    public static short offsetX = 0;
    public static short offsetY = 0;

    public static int textHeight = 0;
    static int borderSize = 0;
    public static int cellSpan = 0;

    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    static SpriteSheet bonusSprites = null;
    static SpriteSheet extraSprites = null;

    GameDataManager gfx;
    Stage stage;
    boolean effectsOn = true;

    private int[] cursor;
    private boolean cursorRight;
    private boolean cursorUp;
    private boolean cursorActive;
    public boolean[] blockActive;
    public int[][] levelGrid;
    private int[] angleOffset;

    private int[][][] blockHits;
    private int[] angle;
    private int currentGroup;
    private int[] animFrames;

    long deltaX;
    long deltaY;

    // playfield bounds in fixed point
    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;

    int fixedShift = 10;
    private int[][] sizes;

    public int[] ballBox = {0, 0, 0, 0, 0, 0};

    private boolean firstLevelFlag;
    private int speedShift;
    public int maxSpeed;
    public int ballSpeed = 0;
    public int ballDir;
    boolean[] ballFlipX;
    boolean[] ballFlipY;

    long frameDelta;

    long gapTime;
    long gapEnd;

    private int direction = 0;

    private int[][] objects;
    private int ballCount;
    int[][] ballData;
    private boolean[] active2;
    private boolean[] active3;
    private int phase;

    private int[][] tileMap;
    private int[] bonusIds;
    private int[] bonusTimers;
    private int bonusIndex;

    public int[][] blockInfo;

    private boolean spawnBlocked;
    private boolean canDrag;
    public boolean autoMove;

    private int dragIndex;
    private boolean spawnPaused;

    private int[][] bollData;
    private int bollCount;
    private int effectLimit;
    private boolean attached;
    private int[][] deathLog;
    private int linkCount;
    private int itemHeight;
    private static boolean keyboardLocked;
    boolean animated;
    boolean bufferFull = false;
    private boolean aiming;
    private int[] aimPoint;
    public int maxOffset;
    public int levelScore = 0;
    public int bestScore;

    private int borderOffset;

    public int linkTotal;
    public int[][] levels;
    public int[][] slotValues;
    public int[][] frameInfo;
    public int[][] groupCounters;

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
     * Order matters: tracks move objects first, then balls, movement, drops, holes and the view;
     * linked objects only advance while the stage is not paused.
     */
    private void updateAll() {
        if (!stage.paused) {
            updateTracks();
        }

        updateEntities();
        updateMovement();
        updateBullets();
        updateShots();
        updateScroll();

        if (!stage.paused) {
            updateLinkedObjects();
        }

        // While paused, only the stage tick advances; tracks and linked objects stay frozen, but
        // balls, drops and holes still update.
        if (stage.paused) {
            stage.tick();
        }

        if (this.cursorActive) {
            updateCursor();
        }
    }

    private void updateScroll() {
        if (this.aiming) {
            int width = 0;
            int height;

            // Picks the highest-indexed visible ball; if none of the first 7 is visible it falls
            // back to ball 0.
            for (int i = 0; i < 7; i++) {
                if (active2[i]) {
                    width = i;
                }
            }

            // Height of the view window in fixed point; with fixedShift 10 a 20 pixel frame gives
            // 20480.
            height = GameDataManager.getFrameMetric(blockSprites, 79, 0) << this.fixedShift;

            // When dragging, the view is centred on the ball directly and no easing runs this
            // frame.
            if (canDrag) {
                this.aimPoint[1] = ballData[width][3] - (height >> 1);
                return;
            }

            int state = 0;

            // state is -1 when the ball is above the window, +1 when below, 0 when it is inside
            // it.
            if (ballData[width][3] < this.aimPoint[1]) {
                aimPoint[0] = 1;
                state = -1;
            } else if (ballData[width][3] > this.aimPoint[1] + height) {
                aimPoint[0] = 2;
                state = 1;
            }

            int delta = 0;
            int time = (int) frameDelta;

            if (state != 0) {
                int phase1, phase2;

                // phase1 is the time left before levelScore reaches maxOffset at rate bestScore;
                // beyond that the rest of the frame runs at top speed as phase2. bestScore must
                // not be zero.
                if ((phase1 = (this.maxOffset - Math.abs(this.levelScore)) / this.bestScore) > time) {
                    phase1 = time;
                    phase2 = 0;
                } else {
                    phase2 = time - phase1;
                }

                int velocity1 = this.bestScore * phase1;

                // updates ball values
                this.levelScore += state * velocity1;

                // dL = vL * t
                delta = state * (this.maxOffset * phase2 + ((velocity1 * phase1) / 2));

            } else if (this.levelScore != 0) {
                // Determine the direction of motion.
                int co = this.levelScore / Math.abs(this.levelScore);

                int v, vel2;

                // Braking time is capped by the frame time, so levelScore reaches exactly 0
                // without changing sign.
                if ((v = Math.abs(this.levelScore) / this.bestScore) > time) {
                    vel2 = time;
                } else {
                    vel2 = v;
                }

                int v1 = this.bestScore * vel2;

                this.levelScore += -co * v1;

                // l = (v1 * v2) / 2
                delta = co * (v1 * vel2) / 2;
            }

            if (this.levelScore != 0) {
                // The distance is kept ten times too large; e.g. delta 5120 moves the view by 512
                // fixed-point units, half a pixel.
                this.aimPoint[1] += delta / 10;
            }

            // is the view too far to the left?
            if (this.aimPoint[1] < boundLeft) {
                this.aimPoint[1] = boundLeft; // reset to the minimum
                ballSpeed = 0; // stop the ball

                // is the view too far to the right?
            } else if (this.aimPoint[1] + height > boundRight) {
                // reset to the maximum
                this.aimPoint[1] = boundRight - height;
                ballSpeed = 0; // stop the ball
            }
        }
    }

    private void updateBullets() {
        // The shared effect clock advances once per frame; it is reset below only after every drop
        // has been checked, so all drops see the same value this frame.
        GameDataManager.timestamp += this.frameDelta;
        int translateY;

        // move the falling drops

        for (int i = 0; i < this.bonusIndex; i++) {
            // Each drop keeps its own elapsed time; its fall offset is a curve of that time, not
            // an accumulated speed.
            this.bonusTimers[i] = (int) ((long) this.bonusTimers[i] + this.frameDelta);

            // The curve goes from 0 to twice the screen height; the result is shifted into fixed
            // point.
            translateY = GameDataManager.computeCurveShifted(0L, screenHeight << 1, 8192L, this.bonusTimers[i], 20L) << this.fixedShift;

            // Index 5 holds the spawn top, so the drop's top is always recomputed from spawn plus
            // offset and does not drift.
            this.tileMap[i][2] = this.tileMap[i][5] + translateY;

            // Type 17 takes its height from the background sheet; every other type from the bonus
            // sheet. Types start at 1, hence the -1 into bonusIds.
            if (this.tileMap[i][0] == 17) {
                this.tileMap[i][4] = this.tileMap[i][5] + (GameDataManager.getFrameMetric(bgLayer, bonusIds[this.tileMap[i][0] - 1], 1) << this.fixedShift) + translateY;
            } else {
                this.tileMap[i][4] = this.tileMap[i][5] + (GameDataManager.getFrameMetric(bonusSprites, bonusIds[this.tileMap[i][0] - 1], 1) << this.fixedShift) + translateY;
            }

            // Is the drop too far down?
            if (this.tileMap[i][2] > this.boundBottom) {
                // remove drop
                removeDrawItem(i);
            }

            // spawn a trail effect on the drop when the effect timer has run out
            if (GameDataManager.timestamp > GameDataManager.defaultValue) {
                if (effectsOn) {
                    // The random index is taken in 0..length, so slotTable must not be empty.
                    final int rnd = GameDataManager.randomInRange(0, GameDataManager.slotTable.length);

                    int v0 = GameDataManager.slotTable[rnd];

                    int v1 = this.tileMap[i][1] >> this.fixedShift;

                    int v2 = this.tileMap[i][2] >> this.fixedShift;

                    // The shift binds after the subtraction, so this is the drop's width in
                    // pixels.
                    int v3 = this.tileMap[i][3] - this.tileMap[i][1] >> this.fixedShift;

                    // Effects are only added when effects are enabled, but the timer is still
                    // reset below.
                    this.gfx.addEffect(v0, v1, v2, v3, 1, 100, 270, 300, 90, 300, 70);
                }
            }
        }

        if (GameDataManager.timestamp > GameDataManager.defaultValue) {
            GameDataManager.timestamp = 0;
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
        ballSpeed = 0;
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
                vl2 = (maxSpeed - Math.abs(ballSpeed)) / ballDir;

                // Check the held time.
                if (gapTime > vl2) {
                    // p0 = p0 - v2
                    gapTime -= vl2;
                }

                // If the movement is right.
                if (dir == 1) {
                    // SetL = vl + (ay * v2)
                    ballSpeed = (int) ((long) ballSpeed + dir * (ballDir * vl2));
                } // If the movement is left.
                else if (dir == -1) {
                    // SetL = vl - (ay * v2)
                    ballSpeed = (int) ((long) ballSpeed - dir * (ballDir * vl2));
                }

                // dL = bL * p0 + (ay * v2 * v2 / 2)
                delta = dir * (maxSpeed * (int) gapTime + (ballDir * vl2 * vl2 / 2L));

                // p0 = t
                gapTime = t;

            } else if (s >= gapTime && gapTime > 0 && s > 0) {
                // Pressed, then released: accelerate, then brake.
                // v1 = p1 - p0
                gapTime = s - gapTime;

                // v3 = t - p1
                vl2 = t - s;

                // v2 = ((bl - vl) / ay)
                vl = (maxSpeed - Math.abs(ballSpeed)) / ballDir;

                if (gapTime > vl) {
                    gapTime -= vl;
                }

                if (dir == 1) {
                    ballSpeed = (int) ((long) ballSpeed + dir * (ballDir * vl));
                } else if (dir == -1) {
                    ballSpeed = (int) ((long) ballSpeed - dir * (ballDir * vl));
                }

                // dL = bL * p0 + (ay * v2 * v2 / 2)
                vLast2 = dir * (maxSpeed * (int) gapTime + (ballDir * vl * vl / 2L));

                // time needed to brake to a stop
                if ((vLast = Math.abs(ballSpeed) / ballDir) > vl2) {
                    s = vLast - vl2;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = ballDir * vLast;

                if (dir == 1) {
                    ballSpeed = (int) ((long) ballSpeed - dir * vStep);
                } else if (dir == -1) {
                    ballSpeed = (int) ((long) ballSpeed + dir * vStep);
                }

                delta = vLast2 + dir * (vStep * vLast / 2L);

                // Press time is cleared, so later frames take the braking-only branch.
                gapTime = 0;
            } else if (gapTime > s && gapTime > 0 && s > 0) {
                // Released, then pressed again: brake, then accelerate.
                gapTime = s - gapTime; // v1 = a1 - a0
                vl2 = t - s; // v3 = t - a1

                if ((vLast = Math.abs(ballSpeed) / ballDir) > vl2) {
                    s = vLast - vl2;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = ballDir * vLast;

                if (dir == 1) {
                    ballSpeed = (int) ((long) ballSpeed - dir * vStep);
                } else if (dir == -1) {
                    ballSpeed = (int) ((long) ballSpeed + dir * vStep);
                }

                vLast2 = dir * (vStep * vLast / 2L);

                // v2 = (bL - vL) / ay
                vLast = (maxSpeed - Math.abs(ballSpeed)) / ballDir;

                if (gapTime > vLast) {
                    gapTime -= vLast;
                }

                vStep = ballDir * vLast;

                if (dir == 1) {
                    ballSpeed = (int) ((long) ballSpeed + dir * vStep);
                } else if (dir == -1) {
                    ballSpeed = (int) ((long) ballSpeed - dir * vStep);
                }

                delta = vLast2 + dir * (maxSpeed * (int) gapTime + vStep * vLast / 2L);

                // p0 = 0
                gapTime = 0;

            } else // Released: only brake.
            if (gapTime == 0 && s > 0) {
                // v3 = t - a1
                long vl3 = t - s;

                if ((vLast = Math.abs(ballSpeed) / ballDir) > vl3) {
                    s = vLast - vl3;
                    vLast -= s;
                } else {
                    s = 0;
                }

                vStep = ballDir * vLast;

                if (dir == 1) {
                    ballSpeed = (int) ((long) ballSpeed - dir * vStep);
                } else if (dir == -1) {
                    ballSpeed = (int) ((long) ballSpeed + dir * vStep);
                }

                delta = dir * (vStep * vLast / 2L);
            }

            // Divide the distance by 10 to get more accuracy without floating point.
            delta /= 10;

            this.ballBox[0] += delta;
            // Index 2 is the right edge, kept as left plus width.
            this.ballBox[2] = this.ballBox[0] + this.ballBox[4];

            // Set on every frame where the ball moves.
            this.firstLevelFlag = true;

            // handle horizontal collision
            if (clampHorizontal((int) delta) == false) {
                // is the ball being dragged along?
                if (this.canDrag && this.autoMove) {
                    // is the dragged ball too far to the left?
                    if (ballData[this.dragIndex][1] < boundLeft + borderOffset) {
                        // force X at minimum
                        ballData[this.dragIndex][1] = boundLeft + 1 + borderOffset;
                        // The dragged ball sits two sizes above the top of ballBox.
                        ballData[this.dragIndex][2] = this.ballBox[1] - (this.sizes[this.dragIndex][0] << 1);

                        // update hitbox
                        updateBounds(this.dragIndex, true);

                        // is the ball too far to the right?
                    } else if (ballData[this.dragIndex][5] > boundRight - borderOffset) {
                        // force X at max
                        ballData[this.dragIndex][1] = boundRight - (this.sizes[this.dragIndex][0] << 1) - 1 - borderOffset;
                        ballData[this.dragIndex][2] = this.ballBox[1] - (this.sizes[this.dragIndex][0] << 1);

                        // update hitbox
                        updateBounds(this.dragIndex, true);

                    } else {
                        //update the position
                        ballData[this.dragIndex][1] += delta;

                        // update hitbox
                        ballData[this.dragIndex][3] = ballData[this.dragIndex][1] + this.sizes[this.dragIndex][0];
                        ballData[this.dragIndex][5] = ballData[this.dragIndex][3] + this.sizes[this.dragIndex][0];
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
        // Balls only move while keyboardLocked is set.
        if (keyboardLocked == false) {
            return;
        }

        for (int i = 0; i < this.ballCount; i++) {
            // is this ball visible and active?
            if (this.active2[i] && this.active3[i]) {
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
        phase = 0;
        cursorRight = true;
        cursorUp = true;
        // The shift binds as fixedShift - 1, so the width is halved while moving into fixed point:
        // the cursor is centred on the ball.
        this.cursor[2] = this.ballBox[0] + (this.ballBox[4] >> 1) - (GameDataManager.getFrameMetric(bgLayer, 261, 0) << this.fixedShift - 1);
        this.cursor[3] = this.ballBox[1] - (this.ballBox[5] >> 1);

        // The first ball starts moving right, matching cursorRight.
        ballFlipX[0] = true;
    }

    /**
     * Handles the compass that draws to the correct position.
     */
    private void updateCursor() {
        // The sweep radius is twice the frame width, in pixels.
        int radius = GameDataManager.getFrameMetric(bgLayer, 261, 0) << 1;

        // change the position to follow ball
        this.cursor[2] = ballBox[0] + (ballBox[4] >> 1) - (radius << this.fixedShift - 2);
        this.cursor[3] = ballBox[1] - (ballBox[5] >> 1);

        // update correct coordinate based on direction
        if (this.cursorRight) {
            this.cursor[0] = this.cos(this.phase) * radius;
        } else // Move to the left.
        {
            this.cursor[0] = -this.cos(this.phase) * radius;
        }

        this.cursor[1] = -this.sin(this.phase) * radius;

        // Move upwards.
        if (this.cursorUp) {
            // The swing advances 112 units per second, scaled by frame time: a 50 ms frame adds 5
            // (5600 >> 10).
            phase += (112 * frameDelta >> fixedShift);
        } else {
            phase -= (112 * frameDelta >> fixedShift);
        }

        // has the swing passed its lower end?
        if (phase < 0) {
            // alter direction
            this.cursorRight = !this.cursorRight;
            this.cursorUp = !this.cursorUp;
            this.phase = 0;
            ballFlipX[0] = !ballFlipX[0];
        }

        // has the swing reached its upper end?
        if (this.phase > 60) {
            // alter direction
            this.cursorUp = !this.cursorUp;
            this.phase = 60;
        }
    }

    private static final long BUZZ_PERIOD = 2250;
    private int itemTimer = 0;

    /**
     * Spawns holes on a timer and moves the existing ones up.
     */
    private void updateShots() {
        // grappled against something?
        if (this.attached && this.spawnPaused == false && this.spawnBlocked == false) {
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
            int size = GameDataManager.getFrameMetric(bgLayer, 171, 1) << (this.fixedShift - 1);

            for (int i = 0; i < this.bollCount + 1; i++) {
                // is this slot in use?
                if (bollData[i][0] != -1) {
                    // move the hole upwards.
                    bollData[i][2] -= frameDelta * this.effectLimit;

                    // has it left the top of the playfield?
                    if (bollData[i][2] + size <= boundTop) {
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
            if (deathLog[i][2] != -1) {
                // Only objects of type 41 take their direction from the log; others keep -1 and do
                // not move.
                int direction = -1;

                // Distance this frame: itemHeight times frame time, scaled down by speedShift.
                spun = this.itemHeight * (int) frameDelta >> this.speedShift;

                delta = deathLog[i][2];

                // holds the direction of an object.
                if (objects[delta][6] == 41) {
                    direction = deathLog[i][1];
                }

                // Does the object move up, up-right or up-left?
                if (direction == 0 || direction == 4 || direction == 7) {
                    // move up.
                    objects[delta][2] -= spun;
                    objects[delta][4] -= spun;

                    // Has it left the top?
                    if (objects[delta][4] < boundTop) {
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
                    if (objects[delta][1] > boundRight) {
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
                    if (objects[delta][2] > this.boundBottom) {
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
                    if (objects[delta][3] < boundLeft) {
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
                                this.blockHits[t0][0][0] = (int) ex;
                                this.blockHits[t0][0][1] = (int) ey;

                                // is this not the first point?
                                if (pos != 0) {
                                    // add the distance from the first point.
                                    temx = (frameInfo[frameIdx][0] - frameInfo[f][0]) << fixedShift;
                                    blockHits[t0][0][0] += temx;

                                    temy = (frameInfo[frameIdx][1] - frameInfo[f][1]) << fixedShift;
                                    blockHits[t0][0][1] += temy;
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

                                int px = levels[t][0] + (gop1 >> this.fixedShift);
                                int xr = Math.abs(this.slotValues[group][2]
                                        - px);

                                int py = levels[t][1] + (gop2 >> this.fixedShift);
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
                                    this.blockHits[t][1][0] = ((slotValues[group][2] << fixedShift)
                                            + rad * cos(objAng))
                                            - (px << fixedShift);

                                    this.blockHits[t][1][1] = ((slotValues[group][3] << fixedShift)
                                            + rad * sin(objAng))
                                            - (py << fixedShift);

                                } else {
                                    this.blockHits[t][1][0] = ((slotValues[group][2] << fixedShift)
                                            + rad * cos(objAng))
                                            - (px << fixedShift);

                                    this.blockHits[t][1][1] = ((slotValues[group][3] << fixedShift)
                                            - rad * sin(objAng))
                                            - (py << fixedShift);
                                }
                            }
                        }

                        // the rotation offsets are now set.
                        bufferFull = true;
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
                                if (this.bufferFull) {
                                    int x = this.blockHits[t][1][0] * add;
                                    int y = this.blockHits[t][1][1] * add;

                                    // Shifts out the fixed point, then divides by 10 to turn
                                    // tenths into a factor.
                                    x = (x >> 10);
                                    x /= 10;

                                    y = (y >> 10);
                                    y /= 10;

                                    blockHits[t][2][0] = (int) x;
                                    blockHits[t][2][1] = (int) y;
                                } else {
                                    // get half of the width
                                    int hx = this.blockInfo[levels[t][2]][1] >> 1;

                                    // distance of the object's center to the group's center.
                                    int x = levels[t][0] + hx - slotValues[group][2];

                                    // get half of the height
                                    int hy = this.blockInfo[levels[t][2]][6] >> 1;

                                    int y = levels[t][1] + hy - slotValues[group][3];

                                    blockHits[t][2][0] = (int) (x * add) / 10;
                                    blockHits[t][2][1] = (int) (y * add) / 10;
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
                        bufferFull = true;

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
                    if (currentGroup == this.groupCounters[(index + 1)][4]) {
                        continue;
                    }
                }

                // update positions
                for (int n = 0; n < this.slotValues[group][0]; n++) {
                    int t = this.slotValues[group][(n + 4)];

                    // is this object active?
                    if (this.objects[t][7] != 0) {
                        // add all distances together and apply to current position.
                        this.objects[t][1] = (int) ((int) (levels[t][0] << this.fixedShift)
                                + (blockHits[t][0][0]
                                        + (int) blockHits[t][1][0]
                                        + blockHits[t][2][0]));

                        this.objects[t][2] = (int) ((int) (levels[t][1] << this.fixedShift)
                                + (blockHits[t][0][1]
                                        + (int) blockHits[t][1][1]
                                        + blockHits[t][2][1]));

                        this.objects[t][3] = (int) ((int) ((levels[t][0] + this.blockInfo[levels[t][2]][1]) << this.fixedShift)
                                + (blockHits[t][0][0]
                                        + (int) blockHits[t][1][0]
                                        + blockHits[t][2][0]));

                        this.objects[t][4] = (int) ((int) ((levels[t][1] + this.blockInfo[levels[t][2]][6]) << this.fixedShift)
                                + (blockHits[t][0][1]
                                        + (int) blockHits[t][1][1]
                                        + blockHits[t][2][1]));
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
        this.linkTotal--;
        this.deathLog[index][2] = -1;

        for (int i = this.linkCount; i > -1; i--) {
            if (this.deathLog[i][2] == -1) {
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
        resetCounters();
    }
}                             // end of class
