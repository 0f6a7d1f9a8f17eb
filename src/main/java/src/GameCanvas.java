import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {
    public Random random;
    public static long frameCounter = 0L;
    static int hoverItem = -1;
    public static long lastTick;
    public static short SCREEN_WIDTH = 176;
    public static short SCREEN_HEIGHT = 208;
    public static short offsetX = 0;
    public static int textHeight = 0;
    private int messageId;
    static SpriteSheet bgLayer = null;
    static SpriteSheet blockSprites = null;
    GameDataManager gfx;
    Stage stage;
    private String[] captionLines;
    private boolean flagB;
    /** Left edge of the active play field. */
    int fieldLeft;
    int centerX;
    int fieldRight;
    int fieldBottom;
    int[] angles;
    private short[] sinTable;
    int FIXED_SHIFT = 10;
    private int[][] radiusTable;
    private int[][] sizes;
    private int dropSpeed;
    private int itemSpacing;
    /** Bar box: left, top, right, bottom, width, height. */
    public int[] ballBox = {0, 0, 0, 0, 0, 0};
    private boolean firstLevelFlag;
    private int[] ballSpeed2;
    private int enemyCount;
    private int enemyIndex;
    public int currentSpeed;
    public int ballY;
    public int ballSpeed = 0;
    boolean[] ballFlipX;
    boolean[] ballFlipY;
    long frameDelta;
    private int[][] objects;
    private int ballCount;
    private int activeBalls;
    int[][] ballData;
    private boolean[] active2;
    private boolean[] active3;
    private int[][] tileMap;
    private int bonusIndex;
    int lives;
    private int comboCount2;
    private boolean flagEa;
    private boolean flagEb;
    private boolean canDrag;
    public boolean autoMove;
    private int dragIndex;
    boolean exitRequested;
    private int bonusCount2;
    boolean[] arrowHeld;
    public int lives2;
    public int bestTime;
    private boolean fadeIn;
    private boolean exploded;
    private boolean active4;
    private int[][] bollData;
    private int bollCount;
    private boolean attached;
    int[][] colorGrid;
    public boolean[] collectibleTaken;
    boolean aiming;
    public int sideMargin;
    int scrollDelta = 0;
    int scrollLimit = 75;
    private int shieldEndTime;
    private int bannerHeight;
    private boolean bonusActive;
    private boolean loseOnFloor;
    private int animId;
    private int[] animPos;
    private int[] panelItems;
    private int comboTimer;
    private int comboCount;
    private int flashTimer;
    private int boostTimer;
    private int chainCount;
    private boolean boostActive;
    private boolean chainBroken;
    private int[] aimPoint;
    private int borderOffset;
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
            long distSq;
            int dist;
            // Positions are fixed-point with FIXED_SHIFT (10) fractional bits, so 1024 is one
            // pixel; the square root of the squared distance is in the same units and is compared
            // against the sum of the two radii.
            if ((dist = isqrt(distSq = dx * dx + dy * dy)) < reach) {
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
                    int angleIdx = findCosIndex(Math.abs((int) dx / (dist >> FIXED_SHIFT)));
                    int stepX = push * sineTable[angleIdx] >> FIXED_SHIFT;
                    int stepY = push * sinTable[angleIdx] >> FIXED_SHIFT;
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
                    int res2 = findCosIndex(Math.abs((int) dx / (reach >> FIXED_SHIFT)));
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
                    if (ballFlipX[ball] && !ballFlipY[ball]) {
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
     * Check collisions with bonus items in tileMap.
     */
    private void applyTriggers() {
        for (int i = 0; i < this.bonusIndex; i++) {
            // An item is collected only while pickup is active (active4), once its bottom has
            // reached the bar's top plus the spacing, and when either of its horizontal edges is
            // within the bar's span.
            if (this.active4 && tileMap[i][4] >= this.ballBox[1] + this.itemSpacing && ((tileMap[i][3] >= this.ballBox[0] && tileMap[i][3] <= this.ballBox[2]) || (tileMap[i][1] >= this.ballBox[0] && tileMap[i][1] <= this.ballBox[2]))) {
                // If the item's collectible flag is still set, the flag is cleared and only a
                // message is queued; the item stays in the list and the scan stops for this frame.
                if (this.collectibleTaken[tileMap[i][0] - 1]) {
                    this.collectibleTaken[tileMap[i][0] - 1] = false;
                    // Message ids start at 225 and follow item types 1 and up.
                    this.messageId = 225 + tileMap[i][0] - 1;
                    handleCommand(10);
                    return;
                }
                showMessage(i);
                if (tileMap[i][0] == 1) {
                    this.attached = true;
                    this.flagEb = false;
                    this.active3[this.dragIndex] = true;
                    if (!this.flagEb) {
                        this.canDrag = false;
                    }
                    this.flagEa = this.flagEb;
                    this.autoMove = false;
                    this.flagB = false;
                    this.fadeIn = false;
                } else if (tileMap[i][0] == 2) {
                    setCurrentMode(1);
                } else if (tileMap[i][0] == 3) {
                    setCurrentMode(3);
                } else if (tileMap[i][0] == 4) {
                    setCurrentMode(2);
                    this.flashTimer = 22500;
                } else if (tileMap[i][0] == 5) {
                    this.comboCount2 = 3;
                } else if (tileMap[i][0] == 6) {
                    if (!this.chainBroken) {
                        spawnBalls(3, false, false);
                        setCurrentMode(this.dropSpeed);
                        if (this.fadeIn) {
                            this.active3[this.dragIndex] = true;
                            if (!this.flagEb) {
                                this.canDrag = false;
                            }
                            this.flagEa = this.flagEb;
                            this.autoMove = false;
                            this.flagB = false;
                            this.fadeIn = false;
                        }
                    }
                } else if (tileMap[i][0] == 7) {
                    this.canDrag = true;
                    this.flagEb = true;
                    this.attached = false;
                } else if (tileMap[i][0] == 8) {
                    this.comboTimer = 7500;
                    // This halves the current speed. Only balls at or above enemyCount are slowed,
                    // so repeated pickups do not push speeds below that floor.
                    this.currentSpeed = (50 * this.ballY) / 100;
                    for (int k = 0; k < this.ballCount; k++) {
                        if (this.ballSpeed2[k] >= this.enemyCount) {
                            this.ballSpeed2[k] -= this.enemyIndex;
                        }
                    }
                } else if (tileMap[i][0] == 9) {
                    // Both counters are capped at 9, so they can always be shown as a single
                    // digit.
                    if (this.lives2 < 9) {
                        this.lives2++;
                    }
                    layoutLabel(0, this.lives2);
                    this.arrowHeld[0] = true;
                } else if (tileMap[i][0] == 10) {
                    if (this.lives < 9) {
                        this.lives++;
                    }
                    refreshPlayer(i);
                } else if (tileMap[i][0] == 11) {
                    this.aimPoint[0] = 1;
                    // The aim point starts centred on ball 0's x position, using half the frame
                    // width of sprite 79 converted to fixed point by shifting by FIXED_SHIFT-1.
                    this.aimPoint[1] = this.ballData[0][3] - (GameDataManager.getFrameMetric(blockSprites, 79, 0) << (FIXED_SHIFT - 1));
                    this.aimPoint[2] = this.centerX + ((3 * (this.ballBox[1] - this.centerX)) / 4) - (GameDataManager.getFrameMetric(blockSprites, 79, 1) << FIXED_SHIFT);
                    for (int k2 = 0; k2 < 7; k2++) {
                        if (this.active2[k2]) {
                            // Every active ball is stopped. The last ball is stopped with the
                            // final flag set, which ends the round's ball handling.
                            if (this.activeBalls > 1) {
                                if (this.lives2 < 9) {
                                    this.lives2++;
                                }
                                onBallStopped(k2, false);
                            } else {
                                if (this.lives2 < 9) {
                                    this.lives2++;
                                }
                                onBallStopped(k2, true);
                            }
                        }
                    }
                    this.chainBroken = true;
                } else if (tileMap[i][0] == 12) {
                    this.comboCount = 7500;
                    // This doubles the current speed. Only balls at or below enemyCount are sped
                    // up.
                    this.currentSpeed = (100 * this.ballY) / 50;
                    for (int k3 = 0; k3 < this.ballCount; k3++) {
                        if (this.ballSpeed2[k3] <= this.enemyCount) {
                            this.ballSpeed2[k3] += this.enemyIndex;
                        }
                    }
                } else if (tileMap[i][0] == 13) {
                    this.boostTimer = 7500;
                    this.boostActive = true;
                } else if (tileMap[i][0] == 14) {
                    this.chainCount = 1875;
                    this.aiming = false;
                } else if (tileMap[i][0] == 15) {
                    this.exitRequested = true;
                } else if (tileMap[i][0] == 16) {
                    if (this.lives > 0) {
                        this.lives--;
                    }
                    refreshPlayer(i);
                } else if (tileMap[i][0] == 17) {
                    this.bestTime++;
                    // Every 15 pickups of this type award one extra unit of lives2 and reset the
                    // counter.
                    if (this.bestTime == 15) {
                        this.bestTime = 0;
                        if (this.lives2 < 9) {
                            this.lives2++;
                        }
                        layoutLabel(0, this.lives2);
                        this.arrowHeld[0] = true;
                    }
                    this.arrowHeld[2] = true;
                    layoutLabel(2, this.bestTime);
                    this.bonusCount2++;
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
            int limit = this.fieldBottom - (sizes[index][0] << 1) - (GameDataManager.getFrameMetric(bgLayer, 109, 1) >> 1);

            // A ball in state 6 has been retired by finishObject and skips the wall bounces.
            if (ballData[index][7] != 6) {
                if (ballData[index][2] <= this.centerX) {
                    angles[index] = angles[index] + 3;
                    ballFlipY[index] = true;
                    clampBallAngle(index);
                    // After a bounce off the top, the ball is moved back below the top edge by the
                    // overlap plus one pixel (1024). The other walls work the same way.
                    ballData[index][2] += Math.abs(this.centerX - ballData[index][2]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][1] <= this.fieldLeft) {
                    ballFlipX[index] = true;
                    clampBallAngle(index);
                    ballData[index][1] = ballData[index][1] + Math.abs(this.fieldLeft - ballData[index][1]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][5] >= this.fieldRight) {
                    ballFlipX[index] = false;
                    clampBallAngle(index);
                    ballData[index][1] -= Math.abs(this.fieldRight - ballData[index][5]) + 1024;
                    updateBounds(index, true);
                } else if (ballData[index][2] >= limit) {
                    if (this.loseOnFloor) {
                        onBallStopped(index, true);
                    } else if (this.comboCount2 == 0 && !this.bonusActive) {
                        this.bonusActive = true;
                        GameDataManager.setObjectTime("3", "/exterier.anm2", frameCounter);
                        this.animId = (int) frameCounter;
                        this.animPos[0] = ballData[index][3] >> FIXED_SHIFT;
                        this.animPos[1] = ballData[index][4] >> FIXED_SHIFT;
                    }
                }
            }

            // While comboCount2 is non-zero, the floor acts as a wall for that many bounces. Each
            // bounce uses one up and records a panel mark where the ball landed.
            if (this.comboCount2 != 0) {
                if (ballData[index][2] >= limit) {
                    ballData[index][2] = limit - 1;
                    ballFlipY[index] = false;
                    clampBallAngle(index);
                    this.comboCount2--;
                    if (this.comboCount2 == 0) {
                        this.flagEa = true;
                        GameDataManager.setObjectTime(String.valueOf(6), "/exterier.anm2", frameCounter);
                        GameDataManager.setObjectTime(String.valueOf(2), "/exterier.anm2", frameCounter);
                        this.shieldEndTime = (int) frameCounter;
                    }
                    // panelItems[0] is the number of slots used, so each mark takes the next pair
                    // of x and y slots. Nothing here checks the array's length.
                    this.panelItems[this.panelItems[0] + 1] = (ballData[index][3] >> FIXED_SHIFT) - (GameDataManager.getFrameMetric(bgLayer, GameData.PANEL_FRAMES[this.panelItems[0] >> 1], 0) >> 1);
                    this.panelItems[this.panelItems[0] + 2] = SCREEN_HEIGHT - GameDataManager.getFrameMetric(bgLayer, GameData.PANEL_FRAMES[this.panelItems[0] >> 1], 1) - ((this.bannerHeight - GameDataManager.getFrameMetric(bgLayer, GameData.PANEL_FRAMES[this.panelItems[0] >> 1], 1)) >> 1);
                    this.panelItems[0] += 2;
                }
            }
            return false;
        }

        /**
         * Runs the hit handling for every used entry, unless the stage is halted.
         */
        private void renderCells() {
            if (!this.stage.halted) {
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
            if (this.scrollDelta != 0) {
                if ((this.scrollLimit - this.frameDelta) > 0L) {
                    this.scrollLimit = (int) (this.scrollLimit - this.frameDelta);
                } else {
                    this.scrollLimit = 75;
                    ballBox[1] -= 2048;
                    this.scrollDelta = 0;
                    if (this.canDrag && this.autoMove) {
                        ballData[this.dragIndex][2] -= 2048;
                        updateBounds(this.dragIndex, false);
                    }
                    this.firstLevelFlag = true;
                }
            }

            // A ball whose bottom is still above the bar's level is skipped entirely.
            if (ballData[index][6] < this.ballBox[5] + this.itemSpacing) {
                return;
            }
            // The top-face hit counts only while the ball is moving down and its top and bottom
            // straddle the bar's surface.
            if (ballFlipY[index] && ballData[index][2] <= ballBox[1] + this.itemSpacing && ballData[index][6] >= ballBox[1] + this.itemSpacing) {
                // intersects with bar (horizontally)
                if (ballData[index][3] >= this.ballBox[0] && ballData[index][3] <= this.ballBox[2]) {
                    if (tryGrab(index)) {
                        setReflectAngle(index);
                    }
                    hit = 1;
                } else if (ballData[index][5] >= this.ballBox[0] && ballData[index][3] <= this.ballBox[0]) {
                    if (tryGrab(index)) {
                        setBallDirection(index, 3);
                    }
                    hit = 1;
                } else if (ballData[index][3] >= this.ballBox[2] && ballData[index][1] <= this.ballBox[2]) {
                    if (tryGrab(index)) {
                        setBallDirection(index, 0);
                    }
                    hit = 1;
                }
            }
            // Side hits flip X when the ball strikes the bar's side, or send it off diagonally if
            // it catches the bottom corner.
            if (ballFlipX[index]) {
                if (ballData[index][1] <= this.ballBox[0] && ballData[index][5] >= this.ballBox[0]) {
                    if (ballData[index][4] >= this.ballBox[1] + this.itemSpacing && ballData[index][4] <= this.ballBox[3]) {
                        ballFlipX[index] = false;
                        hit = 1;
                    } else if (ballData[index][4] >= this.ballBox[3] && ballData[index][2] <= this.ballBox[3]) {
                        setBallDirection(index, 2);
                        hit = 1;
                    }
                }
            } else if (!ballFlipX[index] && ballData[index][1] <= this.ballBox[2] && ballData[index][5] >= this.ballBox[2]) {
                if (ballData[index][4] >= this.ballBox[1] + this.itemSpacing && ballData[index][4] <= this.ballBox[3]) {
                    ballFlipX[index] = true;
                    hit = 1;
                } else if (ballData[index][4] >= this.ballBox[3] && ballData[index][2] <= this.ballBox[3]) {
                    setBallDirection(index, 1);
                    hit = 1;
                }
            }
            // This marks whether the ball is overlapping the bar horizontally at bar level.
            if (!this.firstLevelFlag) {
                if (ballData[index][6] >= this.ballBox[1] + this.itemSpacing) {
                    if ((ballData[index][5] >= this.ballBox[0] && ballData[index][5] <= this.ballBox[2]) || (ballData[index][1] >= this.ballBox[0] && ballData[index][1] <= this.ballBox[2])) {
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
                if (this.scrollDelta == 0) {
                    this.scrollDelta = 1;
                    ballBox[1] += 2048;
                    if (this.canDrag && this.autoMove) {
                        ballData[this.dragIndex][2] += 2048;
                        updateBounds(this.dragIndex, false);
                    }
                    this.firstLevelFlag = true;
                }

                clampBallAngle(index);
                // A ball with fields 8 and 9 set to 5 and 3 is retired when it touches the bar.
                if (ballData[index][8] == 5 && ballData[index][9] == 3) {
                    finishObject(index);
                }
            }
        }

        /**
         * Set ball angle based on hit position on the bar. Max deflection is 60 deg.
         */
        private void setReflectAngle(int index) {
            ballFlipY[index] = false;
            int half = this.ballBox[4] >> 1;
            if (ballData[index][3] <= this.ballBox[0] + half) {
                ballFlipX[index] = false;
                // The angle grows linearly from the bar's centre. A hit a quarter of the width in
                // from the left gives 60*(w/4)/(w/2) = 30 degrees to the left.
                angles[index] = (MAX_BOUNCE_ANGLE * (ballBox[0] + half - ballData[index][3])) / half;
            } else {
                ballFlipX[index] = true;
                // On the right half the angle is measured from the right end, so a hit at the
                // centre gives 60 - 60 = 0 and one at the end gives 60.
                angles[index] = 60 - ((MAX_BOUNCE_ANGLE * (ballBox[0] + this.ballBox[4] - ballData[index][3])) / half);
            }
            // The angle is capped at 60, because hits outside the bar's span can give larger
            // values.
            if (angles[index] > 60) {
                angles[index] = MAX_BOUNCE_ANGLE;
            }
        }

        /**
         * Catches the ball on the bar when catching is on; returns true if it should bounce instead.
         */
        private boolean tryGrab(int index) {

            // Only one ball can be held at a time. Holding needs catching turned on, nothing
            // already held, and pickup active.
            if (this.canDrag && !this.autoMove && this.active4) {
                this.active3[index] = false;
                this.autoMove = true;
                this.dragIndex = index;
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
            if (this.canDrag && this.autoMove) {
                // A held ball is placed so that it sits on top of the bar.
                ballData[index][2] = ballBox[1] - (radius << 1);
            }
            updateBounds(index, update);
        }

        /**
         * Show contextual message near trigger point or fixed event ID.
         */
        private void showMessage(int index) {
            int left = this.ballBox[0];
            int right = this.ballBox[2];
            int messageIdx;
            // Negative indices pick fixed captions instead of item captions.
            if (index == -1) {
                messageIdx = 15;
            } else if (index == -2) {
                messageIdx = 9;
            } else if (index == -3) {
                messageIdx = 15;
            } else {
                messageIdx = tileMap[index][0] - 1;
                left = tileMap[index][1];
                right = tileMap[index][3];
            }
            String[] parts = new String[3];
            parts[0] = this.captionLines[messageIdx];
            int width = GameDataManager.measureText(parts[0], (byte) 0);
            int x;
            // The caption is centred over the item and then clamped inside the play field.
            if ((x = (left >> FIXED_SHIFT) + (((right - left) >> FIXED_SHIFT) - width >> 1)) < this.fieldLeft >> FIXED_SHIFT) {
                x = this.fieldLeft >> FIXED_SHIFT;
            } else if (x + width > this.fieldRight >> FIXED_SHIFT) {
                x = (this.fieldRight >> FIXED_SHIFT) - width;
            }
            int y;
            if (x + (width >> 1) < (SCREEN_WIDTH >> 1)) {
                y = 300;
            } else {
                y = 240;
            }
            // Only one effect is shown at a time. Later captions are queued with their x and y as
            // strings, and effectCount set to 2 marks that the queue is in use.
            if (GameDataManager.effectCount <= 0) {
                this.gfx.addEffect(parts[0], x, (this.ballBox[1] >> FIXED_SHIFT) - textHeight, 1, 1, 20, y, 0, 0, 1000, 0);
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
     * Shows effect 12 at the bar's centre, turns off item pickup and retires the ball.
     */
    final void finishObject(int index) {
        // The shift applies after the addition, so the centre is converted to pixels.
        queueDrawRecord(12, this.ballBox[0] +
                (this.ballBox[4] >> 1) >> FIXED_SHIFT, this.ballBox[1] +
                (this.ballBox[5] >> 1) >> FIXED_SHIFT, (int) frameCounter, 0, 0, 0);
        this.exploded = true;
        this.active4 = false;
        this.attached = false;
        this.flagB = false;
        this.active3[index] = false;
        this.ballData[index][7] = 6;
    }

    /**
     * Keeps the bar inside the side margins; returns true if it had to be moved back.
     */
    private boolean clampHorizontal(int pos) {
        int side = 0;
        // The rightmost bar x keeps the whole bar width plus the border and margin inside the
        // screen.
        int maxX = (SCREEN_WIDTH << FIXED_SHIFT) - this.ballBox[4] - this.borderOffset - (this.sideMargin << FIXED_SHIFT);
        if (this.ballBox[0] >= maxX) {
            side = 1;
        } else if (this.ballBox[0] <= this.borderOffset + (this.sideMargin << FIXED_SHIFT)) {
            side = 2;
        }
        if (side != 0) {
            this.ballSpeed = 0;
            int shift;
            if (side == 1) {
                // The shift is how far the bar was pushed back, and a held ball is moved by the
                // same amount so it stays on the bar.
                shift = maxX - (this.ballBox[0] - pos);
                this.ballBox[0] = maxX;
            } else {
                shift = (this.sideMargin << FIXED_SHIFT) + this.borderOffset - (this.ballBox[0] - pos);
                this.ballBox[0] = this.borderOffset + (this.sideMargin << FIXED_SHIFT);
            }
            resetScroll();
            // The right edge is rebuilt from the clamped left edge so the stored width stays
            // consistent.
            this.ballBox[2] = this.ballBox[0] + this.ballBox[4];
            if (this.canDrag && this.autoMove) {
                ballData[this.dragIndex][1] += shift;
                ballData[this.dragIndex][3] = ballData[this.dragIndex][1] + this.sizes[this.dragIndex][0];
                ballData[this.dragIndex][5] = ballData[this.dragIndex][3] + this.sizes[this.dragIndex][0];
            }
            return true;
        }
        return false;
    }
}
