import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bonuses, special bricks and first-pickup tips in play, on level 3 (teleports, a moving group). */
public class BonusTest {
    /**
     * One game runs per JVM, so the canvas and everything on it carry over from test to test.
     */
    static Object c;
    /**
     * The x given to the last dropped bonus; caught() takes row 0 moving off it to mean that bonus
     * is gone.
     */
    static int dropX;

    static int i(String name) {
        return Host.num(c, name);
    }

    @BeforeClass
    public static void toLevel3() {
        c = Host.canvas();
        Host.toMainMenu();
        // Level 3: the map opens on the point saved as the current one.
        Host.set(c, "currentPoint", 2);
        toPlay();
        // Tips the level's own drops would show are marked seen, so only the tests' tips show.
        java.util.Arrays.fill((boolean[]) Host.get(c, "collectibleTaken"), false);
    }

    static void toPlay() {
        while (Host.command() != 1) {
            Host.waitUntil(20000, () -> i("menuState") == 2 || Host.command() == 1);
            // Checked again after the wait, so no tap is sent once play has begun.
            if (Host.command() != 1) Host.tap(Host.FIRE, 50);
            Host.sleep(200);
        }
    }

    /** Drops bonus t just above the paddle, as a broken brick would, with its tip already seen or not. */
    static void drop(int t, boolean tipSeen) {
        ((boolean[]) Host.get(c, "collectibleTaken"))[t - 1] = !tipSeen;
        int[] pad = (int[]) Host.get(c, "paddleBox");
        // A paddle still braking from an earlier test would slide away from the drop.
        Host.waitUntil(3000, () -> i("paddleSpeed") == 0);
        // Row 0 is reused for every drop. Coordinates are 1024 to a pixel, so 8192 makes an 8 px
        // box with its bottom on the paddle's top.
        int[] item = ((int[][]) Host.get(c, "bonusDrops"))[0];
        item[1] = dropX = pad[0];
        item[3] = pad[0] + 8192;
        item[2] = item[5] = pad[1] - 8192;
        item[4] = pad[1];
        item[0] = t;
        ((int[]) Host.get(c, "bonusTimers"))[0] = 0;
        // One drop in the list; caught() waits for this count to fall back to 0.
        Host.set(c, "bonusIndex", 1);
    }

    static void caught() {
        // A brick may drop its own bonus meanwhile, so the dropped one is watched at row 0.
        Host.waitUntil(3000, () -> i("bonusIndex") == 0 || ((int[][]) Host.get(c, "bonusDrops"))[0][1] != dropX);
    }

    @Test
    public void tipShowsOnceThenTheBonusTakesEffect() {
        int size = i("paddleSize");
        drop(10, false);
        // With the tip unseen, the tip screen (10) comes first, then the key screen (9), before
        // the bonus counts.
        Host.waitScreen(10);
        assertEquals(234, i("messageId"));
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(9);
        Host.tap(Host.FIRE, 50);
        caught();
        assertEquals(1, Host.command());
        assertEquals(size + 1, i("paddleSize"));
        // Showing the tip cleared the flag drop(10, false) set, so the second drop of 10 takes
        // effect with no screen between.
        assertFalse(((boolean[]) Host.get(c, "collectibleTaken"))[9]);
        drop(10, true);
        caught();
        assertEquals(1, Host.command());
        assertEquals(size + 2, i("paddleSize"));
    }

    @Test
    public void timedBonusesEndWhenTheirTimersRunOut() {
        int base = i("speedBase");
        drop(8, true);
        caught();
        // Bonus 8 halves the speed: a speedBase of 20 gives 10 until its timer restores 20.
        assertEquals(base / 2, i("speed"));
        Host.waitUntil(10000, () -> i("speed") == base);
        // The boost holds off the lightning's slowdown until its timer runs out.
        drop(13, true);
        caught();
        assertTrue(i("pauseTimer") > 0);
        Host.waitUntil(10000, () -> i("pauseTimer") == 0);
    }

    @Test
    public void multiballPutsThreeMoreBallsInPlay() {
        boolean[] inPlay = (boolean[]) Host.get(c, "ballInPlay");
        boolean[] down = (boolean[]) Host.get(c, "ballFlipY");
        int[][] ball = (int[][]) Host.get(c, "ballData");
        // A ball falling below the bricks: one inside a teleport is out of play for a moment, and
        // a bonus caught then has no ball to start from.
        Host.waitUntil(20000, () -> java.util.stream.IntStream.range(0, 4)
                .anyMatch(k -> inPlay[k] && down[k] && ball[k][4] > 96 << 10));
        // A floor shield keeps the ball in play while the bonus falls.
        Host.set(c, "shieldBounces", 3);
        int balls = i("activeBalls");
        drop(6, true);
        caught();
        // Three balls are added to the count, whatever number were in play.
        assertEquals(balls + 3, i("activeBalls"));
    }

    @Test
    public void reversedControlsSteerTheOtherWay() {
        drop(15, true);
        caught();
        Host.press(Host.LEFT);
        Host.waitUntil(2000, () -> i("direction") == 1);
        Host.release(Host.LEFT);
        Host.sleep(300);
        // Reset by hand so later tests steer normally.
        Host.set(c, "controlsReversed", false);
    }

    @Test
    public void rowBombBreaksItsRow() {
        int[][] objects = (int[][]) Host.get(c, "objects");
        int bomb = -1;
        // A brick with another one still standing in its row (the ball may have broken some).
        for (int k = i("activeSlot"); k < objects.length && bomb < 0; k++) {
            int row = 0;
            // Bricks share a row when their tops (o[2]) match; the count includes brick k itself,
            // so it must be over 1.
            for (int[] o : objects) if (o[2] == objects[k][2] && o[7] > 0 && o[6] == 1) row++;
            if (objects[k][6] == 1 && objects[k][7] > 0 && row > 1) bomb = k;
        }
        assertTrue(bomb >= 0);
        int y = objects[bomb][2];
        // Turned into a bomb and queued straight into pendingBombs, with no hit needed.
        objects[bomb][6] = 22;
        objects[bomb][8] = -1;
        ((short[]) Host.get(c, "pendingBombs"))[0] = (short) bomb;
        Host.set(c, "pendingBombCount", 1);
        Host.waitUntil(3000, () -> {
            // Done when no standing type-1 or type-22 object is left at that top.
            for (int[] o : objects) if (o[2] == y && o[7] > 0 && (o[6] == 1 || o[6] == 22)) return false;
            return true;
        });
    }

    @Test
    public void movingGroupFollowsItsPath() {
        int[][] objects = (int[][]) Host.get(c, "objects");
        int n = i("activeSlot");
        assertTrue(n > 0);
        // The ball may have broken some of the group meanwhile: any member still standing moves.
        int[][] at = new int[n][];
        // Snapshots, since the game changes these rows in place.
        for (int k = 0; k < n; k++) at[k] = objects[k].clone();
        Host.waitUntil(15000, () -> {
            for (int k = 0; k < n; k++) {
                if (objects[k][7] > 0 && (objects[k][1] != at[k][1] || objects[k][2] != at[k][2])) return true;
            }
            return false;
        });
    }

    @Test
    public void teleportSendsTheBallOutOfItsPartner() {
        int[][] objects = (int[][]) Host.get(c, "objects");
        int[][] ball = (int[][]) Host.get(c, "ballData");
        boolean[] inPlay = (boolean[]) Host.get(c, "ballInPlay");
        if ((Boolean) Host.get(c, "fadeIn")) Host.tap(Host.FIRE, 50);
        int t = i("activeSlot");
        while (objects[t][6] != 13) t++;
        // o[9] holds the index of the partner teleport.
        int[] to = objects[objects[t][9]];
        assertNotSame(objects[t], to);
        int r = ((int[][]) Host.get(c, "sizes"))[0][0];
        Host.waitUntil(3000, () -> inPlay[0]);
        // Ball 0 heads up and right into the teleport's bottom edge.
        ((boolean[]) Host.get(c, "ballFlipY"))[0] = false;
        ((boolean[]) Host.get(c, "ballFlipX"))[0] = true;
        ball[0][1] = objects[t][1];
        // 1024 is one pixel: the ball starts just inside the teleport's bottom edge.
        ball[0][2] = objects[t][4] - 1024;
        Host.call(c, "updateBounds", 0, true);
        // While inside, the ball is out of play and placed at the partner's x (to[3]), its bottom
        // 2r above the partner's top.
        Host.waitUntil(3000, () -> !inPlay[0] && ball[0][1] == to[3] && ball[0][2] == to[2] - 2 * r);
        Host.waitUntil(3000, () -> inPlay[0]);
    }

    @Test
    public void flyingBrickFliesOffAfterItsHit() {
        int[][] objects = (int[][]) Host.get(c, "objects");
        int[][] ball = (int[][]) Host.get(c, "ballData");
        boolean[] inPlay = (boolean[]) Host.get(c, "ballInPlay");
        // The lowest standing brick, so the ball set under it meets no other brick first.
        int t = -1;
        for (int k = i("activeSlot"); k < objects.length; k++) {
            // Larger o[2] is lower on screen.
            if (objects[k][6] == 1 && objects[k][7] > 0 && (t < 0 || objects[k][2] > objects[t][2])) t = k;
        }
        int[] o = objects[t];
        // Type 41 with o[9] reset turns the brick into a flying one that the next hit sets off.
        o[6] = 41;
        o[9] = 0;
        int y = o[2];
        if ((Boolean) Host.get(c, "fadeIn")) Host.tap(Host.FIRE, 50);
        // Launched: a ball held on the paddle would be put back on it.
        Host.waitUntil(3000, () -> inPlay[0] && ((boolean[]) Host.get(c, "ballLaunched"))[0]);
        ((boolean[]) Host.get(c, "ballFlipY"))[0] = false;
        ball[0][1] = o[1];
        ball[0][2] = o[4] - 1024;
        Host.call(c, "updateBounds", 0, true);
        // It rises through the field, drawn from flyingBlocks, and leaves the list at the top.
        Host.waitUntil(3000, () -> o[2] < y);
        assertTrue(o[4] >= i("cameraY"));
        assertEquals(0, i("linkCount"));
        // linkCount goes from 0 to -1 when the brick leaves the list, by then wholly above
        // cameraY.
        Host.waitUntil(10000, () -> i("linkCount") == -1);
        assertTrue(o[4] < i("cameraY"));
    }
}
