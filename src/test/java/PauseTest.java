/*
 * Drives a single game session through the in-game menu 14, the sound screen 15, the system pause
 * and the ending, with the tests run in name order. Each test starts on whatever screen the
 * previous one left, and most call toPlay to get back into play first. The helpers read and write
 * canvas fields by name through Host. menuRow opens 14 and moves its cursor one row at a time.
 * pauseApp calls the MIDlet's pauseApp through Host.serially, the way the host would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** In-game menu (14) and its rows, the system pause (15, 2088) and the ending (2028). One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static Object c() {
        return Host.canvas();
    }

    static boolean sound() {
        // True when the canvas's controller has its enabled flag set; b_ clears it and c_ sets it
        // again.
        return (Boolean) Host.get(Host.get(c(), "controller"), "enabled");
    }

    /** Fire on each screen (menu, map, pages, intro, "press any key") until play runs. */
    static void toPlay() {
        // Gives up after 120 s. The loop ends as soon as the command reaches 1, so a test that is
        // already in play fires no keys.
        for (long end = System.currentTimeMillis() + 120000; Host.command() != 1 && System.currentTimeMillis() < end;) {
            int cmd = Host.command();
            // FIRE is pressed on screen 9 at any time. On other screens it is pressed only once
            // menuState is 2, and on 2027 only after subState also reaches 2. Because && binds
            // tighter than ||, the 2027 test applies only inside the menuState branch.
            if (cmd == 9 || Host.num(c(), "menuState") == 2 && (cmd != 2027 || Host.num(c(), "subState") == 2)) {
                Host.tap(Host.FIRE, 50);
            }
            Host.sleep(300);
        }
        // Reaching command 1 is not enough: the game must also be unpaused and back in menuState 2
        // before keys reach play.
        Host.waitUntil(5000, () -> Host.command() == 1 && !(Boolean) Host.get(c(), "gamePaused"));
        Host.waitUntil(5000, () -> Host.num(c(), "menuState") == 2);
    }

    /** Back in play opens 14; DOWN {@code row} times, then fire. */
    static void menuRow(int row, int screen) {
        Host.tap(Host.POUND, 50);
        Host.waitScreen(14);
        for (int i = 0; i < row; i++) {
            // The row is read before each press, so the wait below looks for exactly one step;
            // starting on row 0, row 2 needs the cursor to reach 1 and then 2.
            int at = Host.num(c(), "cursorRow");
            Host.tap(Host.DOWN, 50);
            Host.waitUntil(5000, () -> Host.num(c(), "cursorRow") == at + 1);
        }
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(screen);
    }

    static void pauseApp() {
        Host.serially(() -> MIDletBridge.getMIDletAccess().pauseApp());
    }

    @Test
    public void a_continueHoldsTheGameClock() {
        // As the first test, it waits up to 120 s for screen 200 before reaching the main menu.
        Host.waitUntil(120000, () -> Host.command() == 200);
        Host.toMainMenu();
        toPlay();
        Host.tap(Host.POUND, 50);
        Host.waitScreen(14);
        // animTickB is snapshotted while menu 14 is open. animTickA is then allowed to run more
        // than 1000 past its own snapshot, and B must not move in that time, so the menu holds one
        // clock and not the other.
        long held = (Long) Host.get(c(), "animTickB");
        long from = (Long) Host.get(c(), "animTickA");
        Host.waitUntil(20000, () -> (Long) Host.get(c(), "animTickA") > from + 1000);
        assertEquals(held, Host.get(c(), "animTickB"));
        // FIRE on the first row leads to screen 9, and a second FIRE returns to unpaused play,
        // where animTickB must run past its held value by over 100.
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(20000, () -> Host.command() == 9);
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(20000, () -> Host.command() == 1 && !(Boolean) Host.get(c(), "gamePaused"));
        Host.waitUntil(20000, () -> (Long) Host.get(c(), "animTickB") > held + 100);
    }

    @Test
    public void b_soundRowAndTheNoAnswersReturnToTheMenu() {
        toPlay();
        menuRow(1, 15);
        // On sound screen 15, one DOWN then FIRE returns to 14 with sound off.
        Host.tap(Host.DOWN, 50);
        Host.sleep(300);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(14);
        assertTrue(!sound());
        // Two DOWNs from the sound row reach the row that opens 16. There POUND goes back to 14,
        // and a second POUND leaves 14 for 9.
        Host.tap(Host.DOWN, 50);
        Host.sleep(300);
        Host.tap(Host.DOWN, 50);
        Host.sleep(300);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(16);
        Host.tap(Host.POUND, 50);
        Host.waitScreen(14);
        Host.tap(Host.POUND, 50);
        Host.waitUntil(20000, () -> Host.command() == 9);
    }

    /** After a back key (messageIndex 2) the pause screen's On still counts. */
    @Test
    public void c_systemPauseInPlayShowsTheSoundScreenAndResumesToTheMenu() {
        toPlay();
        // c_ relies on b_'s last POUND, after which messageIndex must read 2.
        assertEquals(2, Host.num(c(), "messageIndex"));
        pauseApp();
        Host.waitScreen(15);
        // The system pause records hoverItem 1 and pauses the game. UP then FIRE selects the other
        // answer, and because b_ turned sound off, sound reading true shows that choice took
        // effect. hoverItem is reset to -1 on return to 14.
        assertEquals(1, Host.num("GameCanvas", "hoverItem"));
        assertTrue((Boolean) Host.get(c(), "gamePaused"));
        Host.tap(Host.UP, 50);
        Host.sleep(300);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(14);
        assertTrue(sound());
        assertEquals(-1, Host.num("GameCanvas", "hoverItem"));
    }

    @Test
    public void d_mapRowYesGoesBackToTheMap() {
        toPlay();
        // bossToggle is set so that the trip through row 2's screen 16 and FIRE to the map 2026
        // can be seen clearing it.
        Host.set(c(), "bossToggle", true);
        menuRow(2, 16);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(2026);
        assertTrue(!(Boolean) Host.get(c(), "bossToggle"));
    }

    @Test
    public void e_mainMenuRowYesThenSystemPauseInTheMenu() {
        toPlay();
        // Row 3 leads to screen 2, and FIRE there goes to 1001.
        menuRow(3, 2);
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(1001);
        // Let the menu's cover reload finish (canMove), as a phone call would come later.
        Host.waitUntil(60000, () -> (Boolean) Host.get(c(), "canMove"));
        pauseApp();
        // Paused from 1001, the game shows 2088 with hoverItem holding 1001, and FIRE goes back to
        // exactly that screen.
        Host.waitScreen(2088);
        assertEquals(1001, Host.num("GameCanvas", "hoverItem"));
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(1001);
    }

    @Test
    public void f_lastPointWonShowsTheEndingThenNameEntryAndRecords() {
        toPlay();
        // Puts both currentPoint and maxRow on the last index and issues command 3 on the serial
        // thread. With pointCount 5, last is 4 and the ending must leave currentPoint at 5.
        int last = Host.num(c(), "pointCount") - 1;
        Host.set(c(), "currentPoint", last);
        Host.set(c(), "maxRow", last);
        Host.serially(() -> Host.call(c(), "handleCommand", 3));
        Host.waitUntil(5000, () -> Host.command() == 3);
        // At most 40 rounds of 300 ms, firing only on screens that are ready for it, until the
        // ending 2028 shows.
        for (int i = 0; i < 40 && Host.command() != 2028; i++) {
            int cmd = Host.command();
            if (Host.num(c(), "menuState") == 2 && (cmd != 2027 || Host.num(c(), "subState") == 2)) {
                Host.tap(Host.FIRE, 50);
            }
            Host.sleep(300);
        }
        Host.waitScreen(2028);
        assertEquals(last + 1, Host.num(c(), "currentPoint"));
        assertTrue(!(Boolean) Host.get(c(), "endMode") && (Boolean) Host.get(c(), "finishedLevel"));
        int score = Host.num(c(), "bonusScore");
        Host.tap(Host.FIRE, 50);
        Host.waitScreen(5);
        // One FIRE on name entry 5 adds one character, STAR stores it, and the top row of high
        // score table 1033 must hold that name and the bonusScore read at the ending.
        Host.tap(Host.FIRE, 50);
        Host.waitUntil(5000, () -> ((String) Host.get(c(), "currentLine")).length() == 1);
        String name = (String) Host.get(c(), "currentLine");
        Host.tap(Host.STAR, 50);
        Host.waitScreen(1033);
        assertEquals(name, ((String[]) Host.get(c(), "highScoreNames"))[0]);
        assertEquals(score, ((int[]) Host.get(c(), "highScores"))[0]);
        Host.tap(Host.POUND, 50);
        Host.waitScreen(20240);
    }
}
