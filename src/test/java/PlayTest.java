/*
 * Plays one shared game whose canvas c is held statically, with tests run in name order so that
 * each one continues from the state the previous one left. a–d and h–k go through keys and timed
 * waits. e–g put ball slot 9 at chosen positions and call the canvas's bounce and hit methods
 * directly. Positions are scaled by 1024 (<< 10). Ball rows are filled, as g_ does, with left,
 * top, centre x, centre y, right and bottom at indices 1–6.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play (1): HUD, paddle, launch, bricks, lives, time; and the bounce and collision rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Object c;

    static int i(String f) { return Host.num(c, f); }
    static int[] a(String f) { return (int[]) Host.get(c, f); }
    static int[] ball(int b) { return ((int[][]) Host.get(c, "ballData"))[b]; }
    static boolean flag(String f, int b) { return ((boolean[]) Host.get(c, f))[b]; }

    /** From the start command through menu, map, story and countdown into play, by keys. */
    static void toPlay() {
        // Up to 30 FIREs 900 ms apart, stopping once the command is 1.
        for (int n = 0; n < 30 && Host.command() != 1; n++) {
            Host.tap(Host.FIRE, 50);
            Host.sleep(900);
        }
        Host.waitScreen(1);
    }

    /** Steers the paddle away from ball 0, relaunching a caught ball, until {@code done}. */
    static void dodge(java.util.function.BooleanSupplier done) {
        Host.waitUntil(60000, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            boolean held = (Boolean) Host.get(c, "ballHeld");
            // Towards the wall on the far side of the field from the ball.
            int k = held ? Host.FIRE : ball(0)[3] > 88 << 10 ? Host.LEFT : Host.RIGHT;
            // The lambda returns false after each 200 ms tap, so the wait keeps steering until
            // done holds or 60 s pass.
            Host.tap(k, 200);
            return false;
        });
    }

    @BeforeClass
    public static void start() {
        c = Host.canvas();
        Host.toMainMenu();
        toPlay();
    }

    @Test
    public void a_playScreenHasFieldAndHud() {
        assertNotNull(Host.get("GameCanvas", "backBuffer"));
        int[][] hud = (int[][]) Host.get(c, "hudValues");
        // The four HUD boxes must have strictly increasing values in column 2.
        for (int k = 1; k < 4; k++) {
            assertTrue("HUD boxes left to right", hud[k][2] > hud[k - 1][2]);
        }
        assertEquals(7, i("lives"));
        assertFalse("held until launched", flag("ballLaunched", 0));
    }

    @Test
    public void b_paddleMovesWithinTheField() {
        int x = a("paddleBox")[0];
        Host.tap(Host.LEFT, 1500);
        Host.waitUntil(5000, () -> a("paddleBox")[0] < x);
        assertTrue(a("paddleBox")[0] >= i("cameraX"));
        // The held ball's centre x must stay within 2048 (two units) of the paddle's centre, which
        // is box[0] plus half the width box[4].
        assertEquals("held ball rides along", a("paddleBox")[0] + (a("paddleBox")[4] >> 1), ball(0)[3], 2048);
        int left = a("paddleBox")[0];
        // A press that the game takes in the same frame as the last release, or between its two
        // writes of direction and gapTime, is lost; as a player does, press again.
        Host.waitUntil(5000, () -> {
            // Presses '6' for 300 ms at a time until the paddle's left edge has passed where LEFT
            // left it.
            Host.tap('6', 300);
            return a("paddleBox")[0] > left;
        });
    }

    @Test
    public void c_fireLaunchesAndBricksScore() {
        int y = ball(0)[2], bricks = i("linkTotal");
        Host.tap(Host.FIRE, 50);
        // A falling centre y value means the ball is moving up.
        Host.waitUntil(2000, () -> flag("ballLaunched", 0) && ball(0)[2] < y);
        assertFalse("the paddle no longer catches", (Boolean) Host.get(c, "catchEnabled"));
        Host.waitUntil(10000, () -> i("linkTotal") < bricks);
        assertTrue(i("bonusScore") > 0);
    }

    @Test
    public void d_lostBallCostsALife() {
        // top is an array so that the lambda can keep the highest lives count seen. With 7 lives,
        // a bonus that makes 8 and then a loss that gives 7 ends the wait, since 7 < 8.
        int[] top = {i("lives")};
        // A falling bonus may give a life first.
        dodge(() -> i("lives") < (top[0] = Math.max(top[0], i("lives"))));
        assertEquals("the splash plays its sound", 1, Host.num(Host.get(c, "controller"), "current"));
        // After the loss, ball 0 must be back in play but not launched, that is, held again.
        Host.waitUntil(2000, () -> flag("ballInPlay", 0) && !flag("ballLaunched", 0));
    }

    @Test
    public void e_bounceAngleFromWhereBallMeetsPaddle() {
        int[] box = a("paddleBox");
        // Pairs of quarter and expected angle: x = box[0] + box[4] * q / 4. The left edge gives
        // 60, the middle gives 0, and three quarters gives 30 with ballFlipX set, because only q >
        // 2 flips.
        int[] expect = {0, 60, 2, 0, 3, 30};
        for (int k = 0; k < 6; k += 2) {
            ball(9)[3] = box[0] + box[4] * expect[k] / 4;
            Host.call(c, "setReflectAngle", 9);
            assertEquals(expect[k + 1], a("angles")[9]);
            assertEquals(expect[k] > 2, flag("ballFlipX", 9));
            assertFalse("goes up", flag("ballFlipY", 9));
        }
    }

    @Test
    public void f_wallsAndTopBounce() {
        int[] b = ball(9);
        ((int[][]) Host.get(c, "sizes"))[9][0] = 1024;
        // 10 past the left edge at y 100 << 10; updateObject must flip x and push the left edge
        // right of cameraX.
        b[1] = i("cameraX") - 10;
        b[2] = 100 << 10;
        Host.call(c, "updateObject", 9);
        assertTrue(flag("ballFlipX", 9));
        assertTrue("pushed back in", b[1] > i("cameraX"));
        b[2] = i("cameraY") - 10;
        // Above cameraY with angle 10, the top bounce flips y and sets the angle to 13.
        a("angles")[9] = 10;
        Host.call(c, "updateObject", 9);
        assertTrue(flag("ballFlipY", 9));
        assertEquals("top bounce steepens", 13, a("angles")[9]);
    }

    @Test
    public void g_brickCornerHitTakesTheFaceTheBallMovesInto() {
        // Ball 9 above and right of a brick's top-right corner, flying right and down: it meets
        // the top face and turns up, where a corner hit would turn it back diagonally.
        int[] b = ball(9);
        int s = 2048, left = 100 << 10, top = 100 << 10, right = 120 << 10;
        // s is half the ball's size. The box spans right - 1024 to right + 3072 and top - 3072 to
        // top + 1024, so it overlaps the corner by one unit each way, with its centre one unit
        // right of and above the brick.
        b[1] = right + 1024 - s; b[2] = top - 1024 - s; b[3] = b[1] + s; b[4] = b[2] + s; b[5] = b[3] + s; b[6] = b[4] + s;
        ((boolean[]) Host.get(c, "ballFlipX"))[9] = true;
        ((boolean[]) Host.get(c, "ballFlipY"))[9] = true;
        // The brick spans left..right and top..top + (10 << 10). The expected result is 1,
        // colorGrid[9][0] left at -1, and ballFlipY cleared.
        assertEquals(1, Host.call(c, "checkWallHit", 9, false, 0, left, top, right, top + (10 << 10)));
        assertEquals("a face hit, not a corner", -1, ((int[][]) Host.get(c, "colorGrid"))[9][0]);
        assertFalse("goes up", flag("ballFlipY", 9));
    }

    @Test
    public void g_brickHitDestroysOrWears() {
        int[][] objs = (int[][]) Host.get(c, "objects");
        int k = 0;
        while (objs[k][7] != 1 || objs[k][6] != 1) k++;
        int[] b = ball(9);
        // Centres the ball over the object with its bottom one unit above objs[k][4];
        // handleBallHit must then set entry 7 to 0, drop linkTotal by one and raise the score.
        b[1] = (objs[k][1] + objs[k][3] >> 1) - 1024; b[2] = objs[k][4] - 3072; b[5] = b[1] + 2048; b[6] = b[2] + 2048;
        b[3] = b[1] + 1024; b[4] = b[2] + 1024;
        ((int[][]) Host.get(c, "sizes"))[9][0] = 1024;
        int left = i("linkTotal"), score = i("bonusScore");
        Host.call(c, "handleBallHit", 9, 0, 1, 0);
        assertEquals(0, objs[k][7]);
        assertEquals(left - 1, i("linkTotal"));
        assertTrue(i("bonusScore") > score);
    }

    @Test
    public void h_lastBallLostEndsLevel() {
        // With no lives left, the next lost ball ends the level on screen 4.
        Host.set(c, "lives", 0);
        dodge(() -> Host.command() == 4);
        Host.waitScreen(4);
    }

    @Test
    public void i_resultsThenNameOfNineAndRecords() {
        int score = i("bonusScore");
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(6);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(5);
        // Five keys from the start of name entry give "ABJ".
        int[] keys = {Host.FIRE, Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE};
        for (int k : keys) {
            Host.tap(k, 50);
            Host.sleep(150);
        }
        assertEquals("ABJ", Host.get(c, "currentLine"));
        // Eight more FIREs add only six J's, because the name stops at nine characters: "ABJ" + 6
        // = "ABJJJJJJJ".
        for (int n = 0; n < 8; n++, Host.sleep(150)) {
            Host.tap(Host.FIRE, 50);
        }
        assertEquals("ABJJJJJJJ", Host.get(c, "currentLine"));
        Host.tap(Host.STAR, 50);
        Host.waitScreen(1033);
        assertEquals("ABJJJJJJJ", ((String[]) Host.get(c, "highScoreNames"))[0]);
        assertEquals(score, ((int[]) Host.get(c, "highScores"))[0]);
    }

    @Test
    public void j_clearedLevelUnlocksNextPoint() {
        Host.tap(Host.POUND, 50);
        Host.waitScreen(20240);
        toPlay();
        // Zeroing linkTotal clears the level (3). Going on through results 6 must raise both
        // currentPoint and maxRow to 1.
        Host.set(c, "linkTotal", 0);
        Host.waitScreen(3);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(6);
        Host.tap(Host.FIRE, 50);
        // To the map (2026); that it then shows the point is the map's job.
        Host.waitUntil(5000, () -> Host.command() != 6);
        assertEquals(1, i("currentPoint"));
        assertEquals(1, i("maxRow"));
    }

    @Test
    public void k_timeLimitRunsDownAndEndsLevel() {
        toPlay();
        // With 2500 ms set, the clock must be seen below 2500 within 2 s, and running out ends the
        // level on screen 4.
        Host.timeLeft(2500);
        Host.waitUntil(2000, () -> ((Number) Host.get("GameCanvas", "elapsedMillis")).longValue() < 2500);
        Host.waitScreen(4);
    }
}
