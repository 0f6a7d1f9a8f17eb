import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play (1): HUD, paddle, launch, bricks, lives, time; and the bounce and collision rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Object c;

    static int i(String f) { return ((Number) Host.get(c, f)).intValue(); }
    static int[] a(String f) { return (int[]) Host.get(c, f); }
    static int[] ball(int b) { return ((int[][]) Host.get(c, "ballData"))[b]; }
    static boolean flag(String f, int b) { return ((boolean[]) Host.get(c, f))[b]; }

    /** From the start command through menu, map, story and countdown into play, by keys. */
    static void toPlay() {
        for (int n = 0; n < 30 && Host.command() != 1; n++) {
            Host.tap(Host.FIRE, 50);
            Host.sleep(900);
        }
        Host.waitScreen(1);
    }

    /** Holds the key that takes the paddle away from ball 0 until {@code done} holds. */
    static void dodge(java.util.function.BooleanSupplier done) {
        Host.waitUntil(60000, () -> {
            int k = ball(0)[3] > a("ballBox")[0] + (a("ballBox")[4] >> 1) ? Host.LEFT : Host.RIGHT;
            Host.tap(k, 150);
            return done.getAsBoolean();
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
        for (int k = 1; k < 4; k++) {
            assertTrue("HUD boxes left to right", hud[k][2] > hud[k - 1][2]);
        }
        assertEquals(7, i("lives2"));
        assertFalse("held until launched", flag("active3", 0));
    }

    @Test
    public void b_paddleMovesWithinTheField() {
        int x = a("ballBox")[0];
        Host.tap(Host.LEFT, 1500);
        Host.waitUntil(2000, () -> a("ballBox")[0] < x);
        assertTrue(a("ballBox")[0] >= i("cameraX"));
        assertEquals("held ball rides along", a("ballBox")[0] + (a("ballBox")[4] >> 1), ball(0)[3], 2048);
        int left = a("ballBox")[0];
        Host.tap('6', 300);
        Host.waitUntil(2000, () -> a("ballBox")[0] > left);
    }

    @Test
    public void c_fireLaunchesAndBricksScore() {
        int y = ball(0)[2], bricks = i("linkTotal");
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(2000, () -> flag("active3", 0) && ball(0)[2] < y);
        assertFalse("the paddle no longer catches", (Boolean) Host.get(c, "canDrag"));
        Host.waitUntil(10000, () -> i("linkTotal") < bricks);
        assertTrue(i("bonusScore") > 0);
    }

    @Test
    public void d_lostBallCostsALife() {
        dodge(() -> i("lives2") == 6);
        Host.waitUntil(2000, () -> flag("active2", 0) && !flag("active3", 0));
    }

    @Test
    public void e_bounceAngleFromWhereBallMeetsPaddle() {
        int[] box = a("ballBox");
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
        b[1] = i("cameraX") - 10;
        b[2] = 100 << 10;
        Host.call(c, "updateObject", 9);
        assertTrue(flag("ballFlipX", 9));
        assertTrue("pushed back in", b[1] > i("cameraX"));
        b[2] = i("cameraY") - 10;
        a("angles")[9] = 10;
        Host.call(c, "updateObject", 9);
        assertTrue(flag("ballFlipY", 9));
        assertEquals("top bounce steepens", 13, a("angles")[9]);
    }

    @Test
    public void g_brickHitDestroysOrWears() {
        int[][] objs = (int[][]) Host.get(c, "objects");
        int k = 0;
        while (objs[k][7] != 1 || objs[k][6] != 1) k++;
        int[] b = ball(9);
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
    public void h_timeLimitRunsDownAndEndsLevel() {
        long t = ((Number) Host.get("GameCanvas", "animTickA")).longValue();
        long base = ((Number) Host.get("GameCanvas", "lastSeconds")).longValue()
                + ((Number) Host.get("GameCanvas", "gameTicks")).longValue();
        Host.set("GameCanvas", "debugStartTime", t - base + 2500);
        Host.waitUntil(2000, () -> Host.command() == 1 && "0:01".equals(Host.get("GameCanvas", "timeText")));
        Host.waitScreen(4);
    }
}
