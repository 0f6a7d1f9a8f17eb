import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boss stage (Stage): reached from its map point after the point's level, fought and won. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    /**
     * Methods run in name order and each picks up the screen the previous one left.
     */
    static final Object C = Host.canvas();

    /** Accepts every dialog until the game is on screen {@code cmd}. */
    static void fireUntil(int cmd) {
        Host.waitUntil(30000, () -> {
            if (Host.command() == cmd) {
                return true;
            }
            // Fire only while the dialog takes keys; the 200 ms pause lets the screen change
            // before the next check.
            if (Host.num(C, "menuState") == 2) {
                Host.tap(Host.FIRE, 50);
                Host.sleep(200);
            }
            return false;
        });
    }

    /** Main menu, map, point 10 (currentPoint 9, a boss point of map.geo), its story, level intro. */
    static void startPoint9() {
        Host.toMainMenu();
        fireUntil(2026);
        Host.waitScreen(2026);
        // Unlocks points up to 9; LEFT steps the cursor forward (0 to 1 in MapTest).
        Host.set(C, "maxRow", 9);
        Host.waitUntil(20000, () -> {
            Host.tap(Host.LEFT, 50);
            Host.sleep(100);
            return Host.num(C, "currentPoint") == 9;
        });
        fireUntil(7);
    }

    /** From the intro (7) through the countdown into play, ball launched. */
    static Object play() {
        fireUntil(1);
        launch();
        return Host.get(C, "stage");
    }

    /** Fire until ball 0 flies. */
    static void launch() {
        Host.waitUntil(5000, () -> {
            if (!((boolean[]) Host.get(C, "ballLaunched"))[0]) {
                Host.tap(Host.FIRE, 50);
            }
            return ((boolean[]) Host.get(C, "ballLaunched"))[0];
        });
    }

    /**
     * Point 10's level as the game loads it: a flood over the field's cells (16 x 8 pixels) from
     * its bottom row, stopped only by the types the ball bounces off unharmed (0, 16, 17, 25, 26),
     * reaches every other brick, so the level can be cleared without bonuses. The tests below go on
     * in play.
     */
    @Test
    public void aPointLevelLeavesTheBallAWayToEveryBrick() {
        startPoint9();
        fireUntil(1);
        List<Integer> walls = Arrays.asList(0, 16, 17, 25, 26);
        // 23 rows of 8 px and 10 columns of 16 px.
        boolean[][] wall = new boolean[23][10], reached = new boolean[23][10];
        List<int[]> bricks = new ArrayList<>(), queue = new ArrayList<>();
        for (int[] o : (int[][]) Host.get(C, "objects")) {
            // + binds before >>, so (top + bottom) >> 11 is the center in pixels: tops 30 and 38
            // px give 34, row (34 - 24) / 8 = 1.
            int[] cell = {((o[2] + o[4] >> 11) - 24) / 8, ((o[1] + o[3] >> 11) - 8) / 16};
            if (o[7] > 0 && walls.contains(o[6])) {
                wall[cell[0]][cell[1]] = true;
            } else if (o[7] > 0) {
                bricks.add(cell);
            }
        }
        // Seeded with every cell of the bottom row, where the paddle is.
        for (int c = 0; c < 10; c++) {
            queue.add(new int[] {22, c});
        }
        while (!queue.isEmpty()) {
            // Taken from the end, so the search is depth first; that does not change which cells
            // are reached.
            int[] at = queue.remove(queue.size() - 1);
            // Neighbours are pushed unchecked; range, wall and repeat are tested here once popped.
            if (at[0] >= 0 && at[0] < 23 && at[1] >= 0 && at[1] < 10 && !wall[at[0]][at[1]] && !reached[at[0]][at[1]]) {
                reached[at[0]][at[1]] = true;
                queue.addAll(Arrays.asList(new int[] {at[0] - 1, at[1]}, new int[] {at[0] + 1, at[1]},
                        new int[] {at[0], at[1] - 1}, new int[] {at[0], at[1] + 1}));
            }
        }
        assertEquals("the other bricks are those that count", Host.num(C, "linkTotal"), bricks.size());
        for (int[] cell : bricks) {
            assertTrue("row " + cell[0] + ", column " + cell[1] + " is shut off", reached[cell[0]][cell[1]]);
        }
    }

    @Test
    public void bossFollowsItsPointLevelIsHitAndBeatenForTheBonus() {
        assertFalse("the point's own level comes first", (Boolean) Host.get(Host.get(C, "stage"), "bossRound"));
        play();
        // No bricks left to count, so the game clears the point's level.
        Host.set(C, "linkTotal", 0);
        Host.waitScreen(3);
        fireUntil(7);
        assertEquals("the boss level does not advance the point", 9, Host.num(C, "currentPoint"));
        Object stage = play();
        assertTrue((Boolean) Host.get(stage, "bossRound"));
        assertEquals("band <= 9: 10 health", 10, Host.num(stage, "health"));
        // While the boss idles, the wait for its next action counts down.
        Host.waitUntil(10000, () -> {
            if (Host.num(stage, "state") <= 1 && Host.num(stage, "speedUpTimer") <= 0) {
                // 100000 is set only while the boss idles; a reading between 50000 and 100000
                // proves it counted down.
                Host.set(stage, "actionTimer", 100000);
                Host.sleep(100);
            }
            int left = Host.num(stage, "actionTimer");
            return left > 50000 && left < 100000;
        });
        // The flying ball meets the boss box from below, until the last point of health is gone.
        Host.set(stage, "health", 2);
        int[] ball = ((int[][]) Host.get(C, "ballData"))[0];
        Host.waitUntil(10000, () -> {
            int[] p = (int[]) Host.get(stage, "bossBox");
            int[] o = (int[]) Host.get(stage, "locatorOffsets");
            // r is half the ball's width; the ball is set every 30 ms straddling the center of the
            // box's bottom edge.
            int cx = p[1] + (o[0] << 10) + p[3] / 2, bottom = p[2] + (o[1] << 10) + p[4], r = ball[5] - ball[1] >> 1;
            ball[1] = cx - r; ball[3] = cx; ball[5] = cx + r;
            ball[2] = bottom - r / 2; ball[4] = bottom + r / 2; ball[6] = ball[2] + 2 * r;
            Host.sleep(30);
            return Host.num(stage, "defeated") == 1;
        });
        assertEquals(0, Host.num(stage, "health"));
        Host.waitScreen(3);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(6);
        assertEquals("boss bonus 1*1000, no time bonus", 1000, Host.num(C, "bonusScore"));
    }

    /** Runs after the test above, from its results screen: the boss level of point 10 again. */
    @Test
    public void hazardMeetingThePaddleShrinksItAndAtSizeZeroTakesTheBall() {
        // Depends on the method above ending on the results screen (6).
        Host.waitScreen(6);
        Host.set(C, "currentPoint", 9);
        Host.set(C, "bossToggle", true);
        // Through serially, as Host requires for handleCommand.
        Host.serially(() -> Host.call(C, "handleCommand", 7));
        Object stage = play();
        assertTrue((Boolean) Host.get(stage, "bossRound"));
        int[] paddle = (int[]) Host.get(C, "paddleBox");
        int[] hazards = (int[]) Host.get(stage, "hazards");
        Host.set(C, "paddleSize", 1);
        // refreshPlayer(0) sets the paddle's box for the new size, so width is the size-1 width.
        Host.call(C, "refreshPlayer", 0);
        int width = paddle[4], lives = Host.num(C, "lives");
        // Two passes: the first shrinks size 1 to 0, the second meets the paddle at size 0.
        for (int size = 0; size >= -1; size--) {
            // A summoned object 4 px above the paddle falls onto it while the ball flies.
            launch();
            hazards[2] = hazards[3] = 12 << 10;
            // A 12 px square whose bottom sits 4 px above the paddle's top.
            hazards[1] = paddle[1] - hazards[3] - (4 << 10);
            hazards[0] = paddle[0];
            // hazards[0] == -1 marks the hazard gone.
            Host.waitUntil(3000, () -> hazards[0] == -1);
            if (size == 0) {
                assertEquals("the paddle is one size smaller", 0, Host.num(C, "paddleSize"));
                assertTrue(paddle[4] < width);
            }
        }
        // At size 0 the paddle is destroyed (breakPaddle): the ball costs a life, a new one is
        // served on the paddle, which is back.
        Host.waitUntil(3000, () -> Host.num(C, "lives") < lives && (Boolean) Host.get(C, "ballHeld"));
        assertEquals(0, Host.num(C, "paddleSize"));
        assertTrue("the paddle is back with the new ball", (Boolean) Host.get(C, "paddleActive"));
        launch();
    }
}
