/*
 * Runs a boss fight on the static canvas. setup picks the boss and its difficulty from
 * canvas.currentPoint, loads the boss image and animations, and measures locator offsets. From
 * these it builds a 5 × 3 grid of fixed-point landing points and resets all state. Each frame,
 * update moves the boss along a leg between two grid cells, drops hazards and picks random
 * actions. updateBallHits calls updateAttacks, which resolves beam attacks and spawns and collides
 * hazards, and then tests the ball against the boss. render draws everything and, when a boss
 * animation ends, raises the pending flags that the next updateAttacks or updateBallHits call
 * consumes. setup must run first, because the arrays it creates are null until then.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage implements GameData {

    GameDataManager dataManager;
    /**
     * Shared by all instances and read throughout setup, so it must be assigned before setup runs.
     */
    public static GameCanvas canvas = null;
    int[] bossBox;
    boolean bossRound;
    /**
     * 5 × 3 个落点坐标，每个落点：[0]=X，[1]=Y
     */
    private int[][][] grid;
    /**
     * 当前目标落点下标
     */
    private int curRow;
    private int curCol;
    /**
     * 上一个落点下标（起点）
     */
    private int prevRow;
    private int prevCol;
    /**
     * 移动累计量
     */
    private int moveTick;

    /**
     * 定位点偏移：[0],[1]=LOCATOR_1 相对 LOCATOR，[2],[3]=LOCATOR_2 相对 LOCATOR，
     * [4],[5]=LOCATOR，[6],[7]=动画 4 中 LOCATOR_1、LOCATOR_2 相对 LOCATOR 的 X 偏移
     */
    private int[] locatorOffsets;

    /**
     * 移动速度
     */
    private int moveSpeed;

    /**
     * 当前动作，stateKeys 的下标：0=向左，1=向右，2、3=攻击，4=受击
     */
    private int state;
    /**
     * 飞行方向 0-left 1-right
     */
    private int side;

    /**
     * 命中后抖动剩余时间
     */
    private int hitTimer;
    /**
     * 抖动计时
     */
    private int shakeTimer;
    /**
     * 抖动偏移 -2/2
     */
    private int shakeOffset;
    /**
     * 距下次动作倒计时
     */
    private int actionTimer;
    private String[] stateKeys = {"1", "2", "4", "5", "3"};

    /**
     * 加速剩余时间
     */
    private int speedUpTimer;

    /**
     * 正在播放受击动画时为 true
     */
    private boolean hitPending;

    /**
     * 本段移动累计位移
     */
    private int accumX;
    private int accumY;

    /**
     * 1=已被击败
     */
    public int defeated;
    /**
     * 攻击动画结束后为 true
     */
    private boolean attackPending;
    /**
     * 召唤动画结束后为 true
     */
    private boolean spawnPending;
    /**
     * 掉落速度
     */
    private int hazardFallSpeed;
    /**
     * 距下一次召唤的时间
     */
    private int spawnDelay;

    /**
     * 剩余召唤个数
     */
    private int spawnsLeft;

    /**
     * 首领图集
     */
    static SpriteSheet sheet = null;

    /**
     * Holds the last two action draws, newest at index 0. Both start at -1, so the first draw is
     * unrestricted.
     */
    private int[] lastChoices;
    /**
     * 首领血量
     */
    private int health;

    /**
     * Fall speed after defeat, added to the Y position for each unit of frameDelta.
     */
    private int defeatFallSpeed;
    /**
     * LOCATOR_BOOM minus LOCATOR in animation "1", in pixels. The defeat explosion is drawn at
     * this offset from the boss.
     */
    private int[] boomOffset;
    /**
     * 血条位置与尺寸
     */
    private int[] barRect;
    /**
     * 0 up to currentPoint 29, 1 above that. It selects the boss files, the beam geometry, the
     * hazard size and the hazard animation file.
     */
    private short bossIndex = 0;
    /**
     * Minimum idle time before the next action. The actual wait is baseInterval plus a random
     * value from 0 to baseInterval - 1.
     */
    private short baseInterval = 500;
    /**
     * These two values are static, so every instance shares them and each setup overwrites them.
     */
    static short maxSpawns = 5;
    static short maxHealth = 30;

    /**
     * Does not call setup, so update, updateBallHits and render fail until setup has run.
     */
    Stage() {
        this.dataManager = new GameDataManager();
        this.bossRound = false;
        this.bossIndex = 0;
    }

    final void setup() {

        if (canvas.currentPoint <= 29) {
            this.bossIndex = 0;

        } else {
            this.bossIndex = 1;
        }

        // Example: currentPoint 25 gives health 18, 4 spawns and a 500 interval. Points above 60
        // match no branch, so the static caps keep their last values and baseInterval keeps its
        // current one.
        if (canvas.currentPoint <= 9) {
            maxHealth = 10;
            maxSpawns = 2;
            this.baseInterval = 1500;
        } else if (canvas.currentPoint <= 18) {
            maxHealth = 14;
            maxSpawns = 3;
            this.baseInterval = 1000;
        } else if (canvas.currentPoint <= 29) {
            maxHealth = 18;
            maxSpawns = 4;
            this.baseInterval = 500;
        } else if (canvas.currentPoint <= 39) {
            maxHealth = 20;
            maxSpawns = 3;
            this.baseInterval = 1000;
        } else if (canvas.currentPoint <= 51) {
            maxHealth = 25;
            maxSpawns = 4;
            this.baseInterval = 500;
        } else if (canvas.currentPoint <= 60) {
            maxHealth = 30;
            maxSpawns = 5;
            this.baseInterval = 100;
        }
        GameCanvas.bossAnimFile = bossAnimFiles[this.bossIndex];
        GameCanvas.bossImageFile = bossImageFiles[this.bossIndex];
        // A failed image load is ignored, and setup goes on to fetch the atlas under that name.
        try {
            GameDataManager.setImage("gfx.obj", GameCanvas.bossImageFile, Image.createImage("/" + GameCanvas.bossImageFile));

        } catch (IOException ex) {
        }
        this.sheet = GameDataManager.getAtlas("gfx.obj", (GameCanvas.bossImageFile));

        GameDataManager.loadAnimation(GameCanvas.bossAnimFile);
        GameDataManager.setGroupTime(GameCanvas.bossAnimFile, GameCanvas.animTickB);
        GameDataManager.loadAnimation(effectAnimFiles[0]);
        this.boomOffset = new int[2];
        // The last numeric argument chooses the axis: 0 for X, 1 for Y. Each offset is one part's
        // position minus LOCATOR in the same frame.
        this.boomOffset[0] = GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_BOOM", 0, true) - GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR", 0, true);
        this.boomOffset[1] = GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_BOOM", 1, true) - GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR", 1, true);
        this.locatorOffsets = new int[8];
        // [4] and [5] are filled before [0]–[3] because those entries subtract them.
        this.locatorOffsets[4] = GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR", 0, true);
        this.locatorOffsets[0] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_1", 0, true) - this.locatorOffsets[4]);
        this.locatorOffsets[2] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_2", 0, true) - this.locatorOffsets[4]);
        this.locatorOffsets[5] = GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR", 1, true);
        this.locatorOffsets[1] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_1", 1, true) - this.locatorOffsets[5]);
        this.locatorOffsets[3] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "1", "LOCATOR_2", 1, true) - this.locatorOffsets[5]);
        this.locatorOffsets[6] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "4", "LOCATOR_1", 0, true) - GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "4", "LOCATOR", 0, true));
        this.locatorOffsets[7] = (GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "4", "LOCATOR_2", 0, true) - GameDataManager.lookupPartPosition(GameCanvas.animTickB, GameCanvas.bossAnimFile, "4", "LOCATOR", 0, true));

        // The shift binds after the addition, so this is offset × 2^(fixedShift+1), i.e. twice the
        // offset in fixed point. Example: with a shift of 8, an offset of 5 gives 5 << 9 = 2560.
        int marginX = this.locatorOffsets[0] << canvas.fixedShift + 1;
        int marginY = this.locatorOffsets[1] << canvas.fixedShift + 1;

        this.bossBox = new int[6];//[1],[2]=位置，[3],[4]=碰撞框宽高（定点数）
        this.bossBox[0] = 0;
        // The subtraction happens before the shift, so this is the LOCATOR_1-to-LOCATOR_2 span
        // converted to fixed point.
        this.bossBox[3] = this.locatorOffsets[2] - this.locatorOffsets[0] << canvas.fixedShift;
        this.bossBox[4] = this.locatorOffsets[3] - this.locatorOffsets[1] << canvas.fixedShift;
        int boxWidth = this.bossBox[3];
        int boxHeight = this.bossBox[4];
        this.curRow = 2;//初始目标落点
        this.curCol = 1;
        this.grid = new int[5][3][2];//每格的 X、Y 坐标
        for (int i = 0; i < 5; i++) {
            // The first grid index picks X. Indexes 0–3 step across by a quarter of (fieldWidth −
            // box − margin), and index 4 is pinned to fieldRight − box − margin.
            int offsetX = Math.abs(GameCanvas.fieldWidth - boxWidth - marginX) / 4;
            // The second index picks Y. Indexes 0 and 1 step down by half of (¾·fieldHeight − box
            // − margin), plus 4 << (fixedShift+1). Index 2 sits at two thirds of the field height,
            // less box and margin.
            int offsetY = Math.abs(3 * (GameCanvas.fieldHeight >> 2) - boxHeight - marginY) / 2;
            for (int j = 0; j < 3; j++) {
                if (i == 4) {
                    this.grid[i][j][0] = (canvas.fieldRight - boxWidth - marginX);
                } else {
                    this.grid[i][j][0] = (canvas.cameraX + offsetX * i);
                }
                if (j == 2) {
                    this.grid[i][j][1] = (canvas.cameraY + (2 * (GameCanvas.fieldHeight / 3)) - boxHeight - marginY);
                } else {
                    this.grid[i][j][1] = (canvas.cameraY + offsetY * j + (4 << canvas.fixedShift + 1));
                }
            }
        }
        // The boss starts at cell [2][1], which also becomes the start of the first leg.
        this.bossBox[1] = (this.grid[this.curRow][this.curCol][0]);
        this.bossBox[2] = (this.grid[this.curRow][this.curCol][1]);
        this.prevRow = this.curRow;
        this.prevCol = this.curCol;
        int nextRow, nextCol;
        // Rerolls until the target differs from the start cell.
        do {
            nextRow = Math.abs(canvas.random.nextInt() % 5);
            nextCol = Math.abs(canvas.random.nextInt() % 3);
        } while (nextRow == this.curRow && nextCol == this.curCol);
        this.curRow = nextRow;
        this.curCol = nextCol;

        this.hitTimer = 0;
        this.shakeOffset = 0;
        // 36 is the normal speed; a speed-up action doubles it to 72 for 500 units of frameDelta.
        this.moveSpeed = 36;
        this.state = 0;
        this.side = 0;
        this.actionTimer = baseInterval;
        this.hitPending = false;
        this.speedUpTimer = 0;
        this.accumX = (0);
        this.accumY = (0);
        this.defeated = 0;
        this.attackPending = false;
        this.spawnPending = false;
        this.hazards = new int[20];

        // Sets every slot to -1, marking all five as free.
        for (int i = 0; i < this.hazards.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                this.hazards[i + j] = -1;
            }
        }
        // Scaled to the screen height: a 208-pixel screen gives fall speeds of 50 and 75 per unit
        // of frameDelta.
        this.hazardFallSpeed = (GameCanvas.screenHeight * 50 / 208);
        this.defeatFallSpeed = (GameCanvas.screenHeight * 75 / 208);
        this.lastChoices = new int[2];
        this.lastChoices[0] = -1;
        this.lastChoices[1] = -1;
        this.spawnsLeft = 0;
        this.spawnDelay = 0;
        this.health = maxHealth;

        // [0],[1] place the left cap and [2],[3] the right cap, in pixels. [4],[5] are the size of
        // frame 178, [6] is the inner width and [7] is the height. Example: with camera X at 0,
        // fieldRight at 240 px and a 6 px cap, the right cap sits at 218 and the inner width is
        // 218 − 16 − 4 = 198.
        this.barRect = new int[8];
        this.barRect[4] = GameDataManager.frameSize(GameDataManager.atlas, 178, 0);
        this.barRect[5] = GameDataManager.frameSize(GameDataManager.atlas, 178, 1);
        this.barRect[0] = (canvas.cameraX >> canvas.fixedShift) + 16;
        this.barRect[1] = (canvas.cameraY >> canvas.fixedShift) + 4;
        this.barRect[2] = (canvas.fieldRight >> canvas.fixedShift) - 16 - barRect[4];
        this.barRect[3] = this.barRect[1];
        this.barRect[6] = this.barRect[2] - this.barRect[0] - 4 - 0;
        this.barRect[7] = this.barRect[5] - 0;
    }

    /**
     * Five hazard slots of four ints each: x, y, width and height, in fixed point. An x of -1
     * marks a free slot.
     */
    private int[] hazards;

    private void updateAttacks() {
        if (this.defeated == 1) {
            return;
        }
        // attackPending is set by render when animation "4" (state 2) ends. The beam is a vertical
        // column from the top of the screen to its bottom.
        if (this.attackPending) {

            int x1, x2, y1;
            if (this.bossIndex == 0) {
                // Precedence gives ((3·offset) >> 3) << fixedShift. Example: a LOCATOR_2 offset of
                // 40 puts the column 15 to 25 px right of the box X.
                x1 = this.bossBox[1] + (3 * this.locatorOffsets[2] >> 3 << canvas.fixedShift);
                x2 = this.bossBox[1] + (5 * this.locatorOffsets[2] >> 3 << canvas.fixedShift);
                y1 = GameCanvas.screenHeight << canvas.fixedShift;
            } else {
                x1 = this.bossBox[1] + (this.locatorOffsets[6] << canvas.fixedShift);
                x2 = this.bossBox[1] + (this.locatorOffsets[7] << canvas.fixedShift);
                y1 = GameCanvas.screenHeight << canvas.fixedShift;
            }
            if (GameDataManager.intersects(x1, 0, x2, y1, canvas.paddleBox[0], canvas.paddleBox[1],
                    canvas.paddleBox[2], canvas.paddleBox[3])) {
                // Any overlap between the column and the paddle breaks the paddle. The flag is
                // cleared whether or not there was a hit.
                canvas.breakPaddle(0);
            }
            this.attackPending = false;
        } else if (this.spawnPending) {

            // A delay of 1 makes the first hazard spawn in this same call whenever frameDelta is
            // at least 1.
            this.spawnDelay = 1;
            this.spawnsLeft = maxSpawns;
            this.spawnPending = false;

        }

        // Spawning pauses while ballHeld is true.
        if (this.spawnDelay > 0 && canvas.ballHeld == false) {
            if (this.spawnDelay - canvas.frameDelta > 0) {
                this.spawnDelay -= canvas.frameDelta;
            } else {
                // Later spawns come 1000 units apart. When the timer expires with no spawns left,
                // the delay drops to 0 and the cycle stops.
                this.spawnDelay = 1000;
                if (this.spawnsLeft > 0) {
                    this.spawnsLeft--;
                    // Uses the first free slot. If all five are taken, this spawn is lost even
                    // though spawnsLeft was already decremented.
                    for (int i = 0; i < 20; i += 4) {
                        if (this.hazards[i] == -1) {
                            if (this.bossIndex == 0) {
                                this.hazards[i + 2] = (GameDataManager.frameSize(this.sheet, 57, 0) << canvas.fixedShift);
                                this.hazards[i + 3] = (GameDataManager.frameSize(this.sheet, 57, 1) << canvas.fixedShift);
                            } else {
                                // Both sizes come from the width of frame 185, scaled by 4 for the
                                // width and by 2 for the height.
                                this.hazards[i + 2] = (GameDataManager.frameSize(GameCanvas.bgLayer, 185, 0) << canvas.fixedShift + 2);
                                this.hazards[i + 3] = (GameDataManager.frameSize(GameCanvas.bgLayer, 185, 0) << canvas.fixedShift + 1);
                            }
                            // The random X keeps the whole hazard inside the field, and it starts
                            // at the top of the camera.
                            this.hazards[i] = GameDataManager.randomInRange(canvas.cameraX, canvas.fieldRight - this.hazards[i + 2]);
                            this.hazards[i + 1] = canvas.cameraY;

                            break;
                        }
                    }
                } else {
                    this.spawnDelay = 0;
                }
            }
        }
        for (int i = 0; i < 20; i += 4) {
            if (this.hazards[i] != -1 && GameDataManager.intersects(this.hazards[i], this.hazards[i + 1], this.hazards[i] + this.hazards[i + 2],
                    this.hazards[i + 1] + this.hazards[i + 3], canvas.paddleBox[0], canvas.paddleBox[1],
                    canvas.paddleBox[2], canvas.paddleBox[3])) {
                // A hit shrinks the paddle; at the smallest size it breaks through breakPaddle(0).
                if (canvas.paddleSize > 0) {
                    canvas.paddleSize--;
                } else {
                    canvas.breakPaddle(0);
                }
                canvas.refreshPlayer(0);

                // Queues effect 9 at the hazard's centre, converted to pixels, before the slot is
                // cleared.
                GameCanvas.queueDrawRecord(9, (this.hazards[i] + (this.hazards[i + 2] >> 1) >> canvas.fixedShift), (this.hazards[i + 1] + (this.hazards[i + 3] >> 1) >> canvas.fixedShift), (int) GameCanvas.animTickB, 0, 0, 0);

                for (int k = 0; k < 4; k++) {

                    this.hazards[i + k] = -1;
                }
            }
        }

    }

    /**
     * Called each frame while the fight runs. It runs updateAttacks first, so defeat also stops
     * attacks and hazard collisions.
     */
    final void updateBallHits() {
        if (this.defeated == 1) {
            return;
        }
        updateAttacks();
        // The hit box starts at LOCATOR_1 and spans the measured LOCATOR_1-to-LOCATOR_2 size.
        int x1 = this.bossBox[1] + (this.locatorOffsets[0] << canvas.fixedShift);
        int y1 = this.bossBox[2] + (this.locatorOffsets[1] << canvas.fixedShift);
        int x2 = x1 + this.bossBox[3];
        int y2 = y1 + this.bossBox[4];
        int wall;
        if (GameDataManager.intersects(x1, y1, x2, y2, canvas.ballData[0][1], canvas.ballData[0][2], canvas.ballData[0][5], canvas.ballData[0][6])) {
            // Only checkWallHit results 1 to 4 count. Because hitPending is set here and cleared
            // by render when the hit animation ends, each hit animation costs at most one health
            // point.
            if ((wall = canvas.checkWallHit(0, false, 0, x1, y1, x2, y2)) >= 1 && wall <= 4 && !this.hitPending) {
                this.hitPending = true;
                this.state = 4;
                GameDataManager.setObjectTime(this.stateKeys[this.state], GameCanvas.bossAnimFile, GameCanvas.animTickB);
                this.hitTimer = 500;
                this.shakeTimer = 50;
                // Example: with maxHealth 10, the tenth hit sets defeated and resets state to 0,
                // overriding the hit animation.
                if (this.health > 1) {
                    this.health--;
                } else {
                    this.health = 0;
                    this.defeated = 1;
                    this.shakeOffset = 0;
                    this.state = 0;

                }
                // Restarts the explosion animation group from the current tick.
                GameDataManager.setGroupTime("/boom.anm2", GameCanvas.animTickB);
            }
        }

    }

    final void update() {
        // While hitTimer runs, shakeOffset flips between -2 and 2 every 50 units of frameDelta.
        // Afterwards it returns to 0.
        if (this.hitTimer > 0) {
            if (this.hitTimer > 0) {
                this.hitTimer -= canvas.frameDelta;
            }
            if (this.shakeTimer - canvas.frameDelta > 0) {
                this.shakeTimer = (int) (this.shakeTimer - canvas.frameDelta);
            } else {
                if (this.shakeOffset == -2) {
                    this.shakeOffset = 2;
                } else {
                    this.shakeOffset = -2;
                }
                this.shakeTimer = 50;
            }
        } else {
            this.shakeOffset = 0;
        }

        if (defeated == 1) {
            // A defeated boss falls until its pixel Y reaches the screen height, then hands over
            // through handleCommand(3) without moving the hazards.
            if (this.bossBox[2] >> canvas.fixedShift >= GameCanvas.screenHeight) {
                canvas.handleCommand(3);
                return;
            }
            this.bossBox[2] += this.defeatFallSpeed * canvas.frameDelta;
            return;
        } else {
            for (int i = 0; i < 20; i += 4) {
                if (this.hazards[i] != -1) {
                    // A hazard is freed once its pixel Y reaches the screen height; otherwise it
                    // falls by hazardFallSpeed times frameDelta.
                    if (this.hazards[i + 1] >> canvas.fixedShift >= GameCanvas.screenHeight) {
                        for (int k = 0; k < 4; k++) {
                            this.hazards[i + k] = -1;
                        }
                    } else {
                        this.hazards[i + 1] += this.hazardFallSpeed * canvas.frameDelta;
                    }
                }
            }
            if (this.speedUpTimer > 0) {
                if (this.speedUpTimer - canvas.frameDelta > 0) {
                    this.speedUpTimer -= canvas.frameDelta;

                } else {
                    this.speedUpTimer = 0;
                    // When the speed-up ends, the normal speed of 36 is restored.
                    this.moveSpeed = 36;
                }
            }
            // While the boss idles, actionTimer counts down to its next action; render sets it to 0
            // when an animation ends, so the next action starts at once.
            if (this.speedUpTimer <= 0 && this.state <= 1 && canvas.ballHeld == false) {
                if (this.actionTimer - canvas.frameDelta > 0) {
                    this.actionTimer -= canvas.frameDelta;
                } else {
                    // Draws an action from 2 to 5 that differs from the last two picks. State 5
                    // means a speed-up (moveSpeed 72 for 500 ms), not an animation.
                    do {
                        this.state = (2 + Math.abs(canvas.random.nextInt() % 4));
                    } while (this.lastChoices[0] == this.state || this.lastChoices[1] == this.state);

                    this.lastChoices[1] = this.lastChoices[0];
                    this.lastChoices[0] = this.state;
                    if (this.state == 5) {
                        // A speed-up keeps the flying animation that matches side.
                        this.state = this.side;
                        this.speedUpTimer = 500;
                        this.moveSpeed = 72;
                    }
                    // Example: with a base of 500, the next wait is 500 to 999.
                    this.actionTimer = this.baseInterval + Math.abs(canvas.random.nextInt() % this.baseInterval);
                    GameDataManager.setObjectTime(this.stateKeys[this.state], GameCanvas.bossAnimFile, GameCanvas.animTickB);
                }
            }
            // The leg vector runs from the previous cell to the target cell in fixed point. The
            // longer axis sets the leg's duration.
            int dx = this.grid[this.curRow][this.curCol][0] - this.grid[this.prevRow][this.prevCol][0];
            int dy = this.grid[this.curRow][this.curCol][1] - this.grid[this.prevRow][this.prevCol][1];
            int longerDelta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
            // legDuration is 0, and the division below throws, when the longer axis is shorter than
            // moveSpeed fixed units.
            int legDuration = Math.abs(longerDelta / this.moveSpeed);
            // The cast applies to frameDelta only, so it is multiplied by dx before dividing.
            // Example: dx 7200 at speed 36 gives legDuration 200; with frameDelta 50, accumX grows
            // by 1800 per frame and the leg is covered in four frames.
            this.accumX += (int) canvas.frameDelta * dx / legDuration;
            this.accumY += (int) canvas.frameDelta * dy / legDuration;
            this.bossBox[1] = (this.grid[this.prevRow][this.prevCol][0] + this.accumX);
            this.bossBox[2] = (this.grid[this.prevRow][this.prevCol][1] + this.accumY);
            // At speed 36 the tick grows by frameDelta; at 72 it grows twice as fast. With the
            // example leg, the threshold is 200, which is reached after the same four frames.
            this.moveTick = (this.moveTick + (int) canvas.frameDelta * this.moveSpeed / 36);
            // The leg ends once the scaled tick count reaches |longerDelta|/36, and the boss then
            // snaps to a new cell.
            if (this.moveTick >= Math.abs(longerDelta / 36)) {
                // The cell just reached becomes the start of the next leg. The accumulators and
                // tick are reset below so the boss begins exactly on it.
                this.prevRow = this.curRow;
                this.prevCol = this.curCol;
                int nextRow, nextCol;
                do {
                    nextRow = Math.abs(canvas.random.nextInt() % this.grid.length);
                    nextCol = Math.abs(canvas.random.nextInt() % this.grid[0].length);
                    // side follows the change in the first index: smaller means 0, larger means 1,
                    // and equal keeps the current side. The state follows side only while idle
                    // (state 0 or 1).
                    if (nextRow < this.curRow) {
                        this.side = 0;
                        if (this.state <= 1) {
                            this.state = 0;
                        }
                    } else if (nextRow > this.curRow) {
                        this.side = 1;
                        if (this.state <= 1) {
                            this.state = 1;
                        }
                    }
                } while (nextRow == this.curRow && nextCol == this.curCol);

                this.curRow = nextRow;
                this.curCol = nextCol;
                this.moveTick = 0;
                this.accumX = 0;
                this.accumY = 0;
            }
            return;
        }
    }

    final void render(Graphics g) {

        String name = GameCanvas.bossAnimFile;
        // Boss 1 draws its hazards from the explosion animation file rather than its own file.
        if (this.bossIndex == 1) {
            name = "/boom.anm2";
        }

        for (int i = 0; i < 20; i += 4) {
            if (this.hazards[i] != -1) {
                GameDataManager.drawNamedObject(g, hazardObjectKeys[this.bossIndex], name, this.hazards[i] >> canvas.fixedShift, this.hazards[i + 1] >> canvas.fixedShift,
                        GameCanvas.animTickB, -1, true);
            }
        }

        // A false return from drawing the current clip is handled as the clip's end. Its time is
        // restarted, the state turns into the matching pending flag, and the boss goes back to the
        // side animation. actionTimer drops to 0 so the next action is picked on the next update.
        if (!GameDataManager.drawNamedObject(g, this.stateKeys[this.state], GameCanvas.bossAnimFile, ((this.bossBox[1] >> canvas.fixedShift)) + this.shakeOffset, ((this.bossBox[2] >> canvas.fixedShift)) + this.shakeOffset,
                GameCanvas.animTickB, -1, false)) {
            GameDataManager.setObjectTime(this.stateKeys[this.state], GameCanvas.bossAnimFile, GameCanvas.animTickB);
            if (this.state == 4) {
                this.hitPending = false;
            } else if (this.state == 2) {
                this.attackPending = true;
            } else if (this.state == 3) {
                this.spawnPending = true;
            }
            this.state = this.side;
            this.actionTimer = 0;
        }
        if (this.defeated == 1) {
            // The explosion object "14" is drawn at boomOffset from the boss and shakes with it.
            GameDataManager.drawNamedObject(g, "14", "/boom.anm2", (this.bossBox[1] >> canvas.fixedShift) + this.boomOffset[0] + this.shakeOffset, ((this.bossBox[2] >> canvas.fixedShift) + this.boomOffset[1]) + this.shakeOffset,
                    GameCanvas.animTickB, -1, false);
        }

        GameDataManager.drawFrame(g, GameDataManager.atlas, 178, this.barRect[0], this.barRect[1]);
        GameDataManager.drawFrame(g, GameDataManager.atlas, 179, this.barRect[2], this.barRect[3]);

        // Draws a one-pixel top line and a one-pixel bottom line between the two end caps.
        g.setColor(0xFBC20D);
        g.fillRect(this.barRect[0] + this.barRect[4], this.barRect[1], this.barRect[6], 1);
        g.setColor(0xB97B09);
        g.fillRect(this.barRect[0] + this.barRect[4], this.barRect[1] + this.barRect[7] - 1, this.barRect[6], 1);

        g.setColor(0xFF0000);
        // The fill scales with health: 5 of 10 health over a 198-pixel inner width gives 99
        // pixels.
        g.fillRect(this.barRect[0] + this.barRect[4], this.barRect[1] + 1, (this.health * this.barRect[6] / maxHealth), this.barRect[5] - 1);

    }

}
