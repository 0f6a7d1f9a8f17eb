/*
 * Drives the game by keys in one JVM, from the main menu onto the point map, through story pages,
 * intro, countdown and key screens into play, and back to the map by the in-game menu, by clearing
 * a level or by losing one. The tests run in name order (a_ to g_), and each starts on the screen
 * the one before left, so they share the canvas and its progress and must keep that order. Helpers
 * tap a key, then poll canvas fields or the command until the game answers. Fields such as maxRow,
 * linkTotal and the level clock are set directly to unlock points or end a level without playing
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way into a level: point map (2026), story pages (2027), intro (7), countdown (8), key (9), play (1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final Object C = Host.canvas();

    static int i(String name) {
        return Host.num(C, name);
    }

    static String line() {
        // The canvas's first text line; on the map it holds the selected point's label, "Level 1"
        // for point 0.
        return (String) ((Object[]) Host.get(C, "lines"))[0];
    }

    static void key(int code, String field, int value) {
        Host.tap(code, 50);
        // Waiting on the field lets the next key start only after this one took effect; the wait
        // fails after 2 s.
        Host.waitUntil(2000, () -> i(field) == value);
    }

    /** The cursor does not move past the end of the unlocked points. */
    static void stays(int code, int point) {
        Host.tap(code, 50);
        // A fixed sleep rather than a wait, since the expected outcome is that nothing changes.
        Host.sleep(300);
        assertEquals(point, i("currentPoint"));
    }

    /** Waits for a story page at rest (image in place, labels up). */
    static void page(int index) {
        // All four must hold at once: a matching page index alone can be seen while the page is
        // not yet at rest.
        Host.waitUntil(10000, () -> Host.command() == 2027 && i("subState") == 2
                && i("menuState") == 2 && i("pageIndex") == index);
    }

    static void toMap() {
        // The way to the map may pass several dialogs; each is fired once it takes keys, until the
        // command is 2026.
        while (Host.command() != 2026) {
            Host.waitUntil(20000, () -> Host.command() == 2026 || i("menuState") == 2);
            Host.tap(Host.FIRE, 50);
            Host.sleep(200);
        }
        Host.waitScreen(2026);
    }

    /** From the intro: countdown, key, play. */
    static void introToPlay() {
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(9);
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(5000, () -> Host.command() == 1);
    }

    /** From play: the in-game menu's Map row, confirmed, back to the map. */
    static void menuToMap() {
        Host.waitScreen(1);
        Host.tap(Host.POUND, 50);
        Host.waitScreen(14);
        // Each DOWN is awaited, so the cursor ends on row 2, the Map row; FIRE opens screen 16 and
        // a second FIRE confirms.
        key(Host.DOWN, "cursorRow", 1);
        key(Host.DOWN, "cursorRow", 2);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(16);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(2026);
    }

    /** From the intro: countdown, play, then the last brick counted gone, the game clears the level. */
    static void playToCleared() {
        introToPlay();
        // With linkTotal 0 the game counts the last brick gone and clears the level (3), then
        // shows results (6).
        Host.set(C, "linkTotal", 0);
        Host.waitScreen(3);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(6);
        Host.tap(Host.FIRE, 50);
    }

    @Test
    public void a_mapShowsPointsAndCursorStaysWithinUnlocked() {
        Host.toMainMenu();
        toMap();
        int[] points = (int[]) Host.get(C, "levelData");
        // 58 points of three ints each; a third int of 1 marks a boss point, which yields "9 18 29
        // 39 51 ".
        assertEquals(58 * 3, points.length);
        String bosses = "";
        for (int p = 0; p < 58; p++) {
            bosses += points[3 * p + 2] == 1 ? p + " " : "";
        }
        assertEquals("9 18 29 39 51 ", bosses);
        assertEquals("Level 1", line());
        // With only point 0 unlocked LEFT stays put; after maxRow 2, LEFT and UP step forward 0 to
        // 1 to 2, RIGHT and DOWN step back.
        stays(Host.LEFT, 0);
        Host.set(C, "maxRow", 2);
        key(Host.LEFT, "currentPoint", 1);
        key(Host.UP, "currentPoint", 2);
        stays(Host.UP, 2);
        assertEquals("Level 3", line());
        key(Host.RIGHT, "currentPoint", 1);
        key(Host.DOWN, "currentPoint", 0);
        stays(Host.DOWN, 0);
        assertEquals("Level 1", line());
        Host.set(C, "maxRow", 0);
        // back leaves for the Play menu, which reloads the cover and so the map next time
        Host.tap(Host.POUND, 50);
        Host.waitScreen(1032);
        assertFalse((Boolean) Host.get(C, "pointMapLoaded"));
        toMap();
        assertEquals("Level 1", line());
    }

    @Test
    public void b_storyPagesNextAndSkipThenIntro() {
        Host.tap(Host.FIRE, 50);
        page(1);
        assertEquals(7, i("pageCount"));
        assertEquals("Next", ((String[]) Host.get(C, "softKeyLabels"))[0]);
        assertEquals("Skip", ((String[]) Host.get(C, "softKeyLabels"))[1]);
        String first = line();
        Host.tap(Host.FIRE, 50);
        page(2);
        assertFalse(first.equals(line()));
        Host.tap(Host.POUND, 50);
        Host.waitScreen(7);
    }

    @Test
    public void c_introBuildsLevelCountdownEndsKeyStartsPlay() {
        assertEquals("Level 1", line());
        int bricks = 0;
        // The intro has already built the level, so standing bricks (o[7] > 0) are counted before
        // the countdown.
        for (int[] o : (int[][]) Host.get(C, "objects")) {
            bricks += o[7] > 0 ? 1 : 0;
        }
        assertTrue(bricks > 0);
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(5000, () -> Host.command() == 8);
        Set<String> seen = new LinkedHashSet<>();
        // Polled every 10 ms; the LinkedHashSet keeps each distinct label once, in the order first
        // seen.
        while (Host.command() == 8) {
            seen.add(line());
            Host.sleep(10);
        }
        seen.remove("Level 1");
        assertEquals("[&, `, ~]", seen.toString());
        Host.waitScreen(9);
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(5000, () -> Host.command() == 1);
    }

    @Test
    public void d_inGameMenuBackToMapShowsTheMap() {
        menuToMap();
        assertEquals("Level 1", line());
        Host.sleep(500);
        assertEquals(2026, Host.command());
    }

    @Test
    public void e_clearedLevelBackToMapAtNextPoint() {
        Host.tap(Host.FIRE, 50);
        page(1);
        Host.tap(Host.POUND, 50);
        Host.waitScreen(7);
        playToCleared();
        Host.waitScreen(2026);
        // Clearing point 0 moves the cursor to point 1 and unlocks it (maxRow 1).
        assertEquals(1, i("currentPoint"));
        assertEquals(1, i("maxRow"));
        assertEquals("Level 2", line());
        // Checked again after 500 ms to show the map stays rather than passing on to another
        // screen.
        Host.sleep(500);
        assertEquals(2026, Host.command());
    }

    @Test
    public void f_bossPointTellsSecondPartBeforeTheBoss() {
        Host.waitUntil(5000, () -> !(Boolean) Host.get(C, "flipped"));
        Host.set(C, "maxRow", 9);
        Host.set(C, "currentPoint", 9);
        Host.tap(Host.FIRE, 50);
        page(1);
        // The boss point's first part has 5 pages; once its level is cleared, its story goes on at
        // page 7 of 12, and skipping that leads to the boss round's intro.
        assertEquals(5, i("pageCount"));
        Host.tap(Host.POUND, 50);
        Host.waitScreen(7);
        assertEquals("Level 10", line());
        playToCleared();
        page(7);
        assertEquals(12, i("pageCount"));
        Host.tap(Host.POUND, 50);
        Host.waitUntil(10000, () -> Host.command() == 7 && line().equals("Level BOSS"));
        assertTrue((Boolean) Host.get(Host.get(C, "stage"), "bossRound"));
    }

    @Test
    public void g_lostFirstPartOfBossPointThenAnotherPointShowsItsStory() {
        // Starts on the boss intro f_ left; leaving play by the map drops the round, so the
        // point's story and its own level come back first.
        Host.waitScreen(7);
        introToPlay();
        menuToMap();
        Host.tap(Host.FIRE, 50);
        page(1);
        Host.tap(Host.POUND, 50);
        Host.waitScreen(7);
        assertEquals("Level 10", line());
        introToPlay();
        // The level's time runs out: lost, then results, name, records, and Map on the prompt.
        Host.timeLeft(500);
        // Parallel arrays: each key is tapped once its screen takes keys, so STAR goes to screen 5
        // and POUND to 1033.
        int[] screens = {4, 6, 5, 1033, 20240};
        int[] keys = {Host.FIRE, Host.FIRE, Host.STAR, Host.POUND, Host.FIRE};
        for (int k = 0; k < keys.length; k++) {
            Host.waitScreen(screens[k]);
            Host.tap(keys[k], 50);
        }
        Host.waitScreen(2026);
        // DOWN steps back from point 9 to 8; its page count comes from row 8 of
        // GameData.cellGroups.
        key(Host.DOWN, "currentPoint", 8);
        Host.tap(Host.FIRE, 50);
        page(1);
        assertEquals(((short[][]) Host.get("GameData", "cellGroups"))[8][1], i("pageCount"));
    }
}
