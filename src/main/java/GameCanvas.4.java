import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameCallbacks, PlayerListener {
    public Controller controller;
    public Random random;
    public static long animTickA = 0L;
    public static long animTickB = 0L;
    public static short screenWidth = 176;      // screen width
    public static short screenHeight = 208;     // screen height
    private int messageId;
    int[] angles;
    int shift = 10;                    // fixed-point shift for screen coords
    private int[][] sizes;
    private int currentMode;
    private int buttonWidth;
    public int[] ballBox = {0, 0, 0, 0, 0, 0};
    private int[] ballSpeed2;
    private int enemyCount;
    private int enemyIndex;
    boolean[] ballFlipX;
    boolean[] ballFlipY;
    private int[][] objects;
    private int ballCount;
    int[][] ballData;
    private boolean[] active2;
    private int[] bonusPos;
    private int[][][] animationFrames;
    private int[] entityTypes;               // group index per object
    private int[] layoutCache;               // objects already hit during one pass
    private int pendingHits;                 // number of entries in layoutCache
    int lives;
    private boolean canDrag;
    private int dragIndex;
    private int bonusScore;
    boolean[] arrowHeld;
    private boolean active4;
    private int[][] animFrames2;
    private int effectCount;
    private boolean bossAwake;
    private int[][] bollData;
    private int[][] itemPos;
    private int itemX;
    private int itemY;
    private int[][] deathLog;
    private int linkCount;
    public boolean[] collectibleTaken;
    boolean hitFound = false;
    short[] codes;
    int bufferOffset = 0;
    private int bonusTimer;
    private int comboTimer;
    public static Vector effectQueue;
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
            if (kind != -1 && phase == 0 && !GameDataManager.rectsOverlap(ballData[entity][1], ballData[entity][2], ballData[entity][5], ballData[entity][6], objects[targetSlot][1], objects[targetSlot][2], objects[targetSlot][3], objects[targetSlot][4])) {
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
                } else if ((phase == 2) && (GameDataManager.rectsOverlap(bollData[entity][1], bollData[entity][2],
                        bollData[entity][3], bollData[entity][4], objects[targetSlot][1], objects[targetSlot][2],
                        objects[targetSlot][3], objects[targetSlot][4]))) {
                    // Shot type 1 leaves a solid target with exactly one hit left before the shot
                    // is removed.
                    if (bollData[entity][0] == 1 && passFlag == 0) {
                        objects[targetSlot][7] = 1;
                    }

                    removeHole(entity);
                    outcome = 1;
                    queueDrawRecord(9, bollData[entity][1] >> this.shift, bollData[entity][2] >> this.shift, (int) animTickB, 0, 0, 0);
                }
            }

            if ((objects[targetSlot][6] == 0 || objects[targetSlot][6] == 25) && outcome >= 0) {
                queueDrawRecord(10, objects[targetSlot][1] >> this.shift, objects[targetSlot][2] >> this.shift,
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
                comboTimer = 7500;
                // Both timers are set to 7500; speeds at or below enemyCount are raised by
                // enemyIndex, then speeds at or above enemyCount are lowered by it, so a speed
                // equal to enemyCount after the first loop drops back.
                for (int slotLoop = 0; slotLoop < ballCount; ++slotLoop) {
                    if (ballSpeed2[slotLoop] <= enemyCount) {
                        ballSpeed2[slotLoop] = ballSpeed2[slotLoop] + enemyIndex;
                    }
                }

                bonusTimer = 7500;
                for (int slotLoop = 0; slotLoop < ballCount; ++slotLoop) {
                    if (ballSpeed2[slotLoop] >= enemyCount) {
                        ballSpeed2[slotLoop] = ballSpeed2[slotLoop] - enemyIndex;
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
                        this.currentMode = 0;
                        ballData[entity][8] = 0;
                        ballData[entity][9] = 0;
                        this.setCurrentMode(this.currentMode);
                        ballData[entity][7] = animFrames2[0][sizes[entity][1]];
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
                            ballData[entity][1] = objects[collisionIndex][1] - sizes[entity][0];
                        }

                        if (ballFlipY[entity]) {
                            ballData[entity][2] = objects[collisionIndex][4];
                        } else {
                            ballData[entity][2] = objects[collisionIndex][2] - sizes[entity][0];
                        }

                        updateBounds(entity, true);
                        active2[entity] = false;
                        // The centre is worked out in fixed point and shifted down to screen
                        // pixels; the same pattern is used for the other draw records.
                        queueDrawRecord(8, objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1) >> this.shift, objects[targetSlot][2] + (objects[targetSlot][4] - objects[targetSlot][2] >> 1) >> this.shift, (int) animTickB, 1, entity, collisionIndex);
                    }
                }
            }

            if (objects[targetSlot][6] == 4) {
                // Lives stay between 0 and 9: a type 4 hit takes one only above 0, and a type 5
                // item adds one only below 9.
                if (lives > 0) {
                    lives -= 1;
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
                if (lives < 9) {
                    lives += 1;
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
                    if ((objects[targetSlot][10] != GameCallbacks.ITEM_FRAMES[0])
                            && (objects[targetSlot][10] != GameCallbacks.ITEM_FRAMES[1])) {
                        if (objects[targetSlot][10] == GameCallbacks.ITEM_FRAMES[2]) {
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
                // linkCount is raised before it is used as an index, so row 0 of deathLog is never
                // written here; the continue skips the destroy handling below for this type.
                deathLog[linkCount][0] = objects[targetSlot][10];
                deathLog[linkCount][1] = objects[targetSlot][9];
                deathLog[linkCount][2] = targetSlot;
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

                // hitFound makes sure only one blast is started at a time; bombs reached while it
                // is set are queued in codes and marked with field 8 set to -1.
                if (!hitFound) {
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
                        bombPadX = screenWidth << shift;
                        horizontalExpand = true;
                    } else if (objects[targetSlot][6] == 23) {
                        bombPadY = screenHeight << shift;
                        verticalExpand = true;
                    } else if (objects[targetSlot][6] == 24) {
                        bombPadX = screenWidth << shift;
                        bombPadY = screenHeight << shift;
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
                    hitFound = true;

                    // The blast is resolved right away through the ball hit path using entity 8 in
                    // mode 10, for both calls.
                    handleBallHit(8, 0, 0, 0);
                    handleBallHit(8, 0, 1, 0);
                } else {
                    codes[bufferOffset++] = (short) targetSlot;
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
                objects[targetSlot][10] = GameCallbacks.BONUS_FRAMES[indexValue++];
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
                queueDrawRecord(GameCallbacks.BONUS_EFFECTS[GameDataManager.randomInRange(0, GameCallbacks.BONUS_EFFECTS.length)], objects[targetSlot][1] + (objects[targetSlot][3] - objects[targetSlot][1] >> 1) >> this.shift, objects[targetSlot][2] + (objects[targetSlot][4] - objects[targetSlot][2] >> 1) >> this.shift, (int) animTickB, 0, 0, 0);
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

                releaseEntity(targetSlot);
            }
        }
    }

    /**
     * Rebuilds the button layout and, if a ball is held on the paddle, puts it centred on the
     * paddle and one ball diameter above it.
     */
    public final void refreshPlayer(int source) {
        boolean enabled = false;
        layoutButtons(enabled);
        clampHorizontal(0);

        if (canDrag) {
            boolean activeMode = active4;
            if (activeMode) {
                ballData[dragIndex][1] = (ballBox[0] + (buttonWidth >> 1) - sizes[dragIndex][0]);
                ballData[dragIndex][2] = (ballBox[1] - (sizes[dragIndex][0] << 1));
                updateBounds(source, true);
            }
        }
    }
}
