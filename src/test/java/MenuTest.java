/*
 * Opens main-menu entries by stepping the menu's column cursor to a column (0 Play, 1 Records, 2
 * Options, 3 Help, 4 About, 5 Exit) and firing, then checks the screen command and canvas fields.
 * The tests run in name order on one shared canvas, so screens and progress left by one test are
 * where the next begins. The Exit test sorts last: it ends the game's thread, then clears progress
 * in memory and reads the saved data back to show it survived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, driven by keys from the README start; Exit ends the game, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final Object c = Host.canvas();

    /**
     * Waits for both the screen and menuState 2, so the next key is taken by that screen's dialog.
     */
    static void key(int code, int command) {
        Host.tap(code, 50);
        Host.waitScreen(command);
    }

    static void row(int code, int row) {
        Host.tap(code, 50);
        Host.waitUntil(10000, () -> Host.num(c, "cursorRow") == row);
    }

    /** From the main menu (reached once from the start, as Host.toMainMenu), RIGHT to entry {@code col}, then fire. */
    static void open(int col, int screen) {
        // Only the first test needs the start screens; later ones are back on the main menu
        // already.
        if (Host.command() != 1001) {
            Host.toMainMenu();
        }
        Host.waitScreen(1001);
        // Each RIGHT is awaited until the column changes, so the number of taps depends on where
        // the last test left the cursor.
        while (Host.num(c, "cursorColumn") != col) {
            int from = Host.num(c, "cursorColumn");
            Host.tap(Host.RIGHT, 50);
            Host.waitUntil(10000, () -> Host.num(c, "cursorColumn") != from);
        }
        key(Host.FIRE, screen);
    }

    @Test
    public void aboutShowsTheJarNameAndVersionAndHelpAndAboutGoBackToTheirEntry() {
        open(4, 1036);
        Object midlet = Host.midlet();
        String about = (String) Host.get(c, "aboutText");
        // The About text opens with the jad's MIDlet-Name and MIDlet-Version, one per line.
        assertTrue(about, about.startsWith(Host.call(midlet, "getAppProperty", "MIDlet-Name") + "\n"
                + Host.call(midlet, "getAppProperty", "MIDlet-Version") + "\n"));
        // Back from About (SOFT_RIGHT) and from Help (POUND) leaves the cursor on the entry just
        // left.
        key(Host.SOFT_RIGHT, 1001);
        assertEquals(4, Host.num(c, "cursorColumn"));
        open(3, 1035);
        key(Host.POUND, 1001);
        assertEquals(3, Host.num(c, "cursorColumn"));
    }

    @Test
    public void optionsSoundStopsAndStartsTheMusicAndResetClearsTheRecords() {
        Object controller = Host.get(c, "controller");
        Object menuMusic = ((Object[]) Host.get(controller, "players"))[0];
        open(2, 1034);
        // Options row 0 opens the sound screen 2088, where row 1 is Off and row 0 On.
        key(Host.FIRE, 2088);
        row(Host.DOWN, 1);
        key(Host.FIRE, 1034);
        assertFalse((Boolean) Host.get(controller, "enabled"));
        // 400 is the MMAPI Player's STARTED state; with sound off the menu music is no longer in
        // it.
        assertNotEquals(400, Host.call(menuMusic, "getState"));
        key(Host.FIRE, 2088);
        assertEquals("the Off row is preselected", 1, Host.num(c, "cursorRow"));
        row(Host.UP, 0);
        key(Host.FIRE, 1034);
        assertTrue((Boolean) Host.get(controller, "enabled"));
        assertEquals("Player.STARTED", 400, Host.call(menuMusic, "getState"));

        // A record to clear: Reset on row 1 asks on screen 2089, STAR confirms, and the top entry
        // no longer holds ZED or its 900.
        Host.call(c, "insertHighScore", "ZED", 900);
        row(Host.DOWN, 1);
        key(Host.FIRE, 2089);
        key(Host.STAR, 1034);
        assertNotEquals("ZED", ((String[]) Host.get(c, "highScoreNames"))[0]);
        assertEquals(0, ((int[]) Host.get(c, "highScores"))[0]);
        row(Host.DOWN, 1);
        // Row 2 of Options returns to the main menu.
        row(Host.DOWN, 2);
        key(Host.FIRE, 1001);
    }

    @Test
    public void playShowsTheInstructionsFirstThenNewGameResetsTheRun() {
        // The first Play shows the instructions (2025) and marks them seen, which clears showHud.
        open(0, 2025);
        assertFalse("instructions are marked seen", (Boolean) Host.get(c, "showHud"));
        key(Host.FIRE, 2026);
        key(Host.SOFT_RIGHT, 1032);
        // Progress set to point 4 so that New Game (Play menu row 1, confirmed on 2024) can be
        // seen resetting it to point 0 and 7 lives and showing the instructions again.
        Host.set(c, "currentPoint", 4);
        Host.set(c, "maxRow", 4);
        row(Host.DOWN, 1);
        key(Host.FIRE, 2024);
        key(Host.FIRE, 2025);
        assertTrue((Boolean) Host.get(c, "showHud"));
        assertEquals(0, Host.num(c, "currentPoint"));
        assertEquals(0, Host.num(c, "maxRow"));
        assertEquals(7, Host.num(c, "lives"));
        key(Host.FIRE, 2026);
        key(Host.SOFT_RIGHT, 1032);
        key(Host.SOFT_RIGHT, 1001);
    }

    @Test
    public void recordsScrollAndTheAfterGamePromptLeavesOnBack() {
        open(1, 1033);
        assertEquals(20, ((String[]) Host.get(c, "highScoreNames")).length);
        row(Host.DOWN, 1);
        key(Host.SOFT_RIGHT, 1001);

        // With finishedLevel set, the records screen acts as after a game: back leads to prompt
        // 20240, and back again to the main menu.
        Host.set(c, "finishedLevel", true);
        // Run between paints, as the Host helper requires for handleCommand.
        Host.serially(() -> Host.call(c, "handleCommand", 1033));
        Host.waitScreen(1033);
        key(Host.SOFT_RIGHT, 20240);
        key(Host.SOFT_RIGHT, 1001);
        Host.set(c, "finishedLevel", false);
    }

    @Test
    public void yesOnExitSavesTheRecordThatTheNextStartReadsBack() {
        open(5, 1037);
        // Row 1 of the exit prompt returns to the main menu without ending the game.
        row(Host.DOWN, 1);
        key(Host.FIRE, 1001);
        Host.set(c, "currentPoint", 2);
        Host.set(c, "maxRow", 3);
        Host.set(c, "lives", 5);
        ((int[]) Host.get(c, "levelScores"))[1] = 250;
        Host.call(c, "insertHighScore", "ZED", 900);
        open(5, 1037);
        // FIRE on row 0 ends the game; its thread stops and dirty false shows the data was
        // written.
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(30000, () -> !((Thread) Host.get(c, "thread")).isAlive());
        assertFalse((Boolean) Host.get(c, "dirty"));

        // Progress in memory is overwritten, so the values below can only come from loadSaveData
        // reading the saved data back.
        Host.set(c, "currentPoint", 0);
        Host.set(c, "maxRow", 0);
        Host.set(c, "lives", 7);
        Host.set(c, "levelScores", new int[1]);
        ((String[]) Host.get(c, "highScoreNames"))[0] = "";
        Host.call(Host.get(c, "gfx"), "loadSaveData");
        assertEquals(2, Host.num(c, "currentPoint"));
        assertEquals(3, Host.num(c, "maxRow"));
        assertEquals(5, Host.num(c, "lives"));
        assertEquals(250, ((int[]) Host.get(c, "levelScores"))[1]);
        assertEquals("ZED", ((String[]) Host.get(c, "highScoreNames"))[0]);
        assertEquals(900, ((int[]) Host.get(c, "highScores"))[0]);
    }
}
