import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: logo, the sound prompt, the title, then the main menu whose cursor wraps over six entries. */
public class StartPathTest {
    static int command() {
        return ((Number) Host.get("GameCanvas", "command")).intValue();
    }

    static void waitFor(int command) {
        Host.waitUntil(20000, () -> command() == command);
    }

    @Test
    public void logoSoundPromptTitleAndMenu() {
        Object canvas = Host.canvas();
        waitFor(200);
        Host.waitUntil(5000, () -> ((Number) Host.get(canvas, "menuState")).intValue() == 2);
        Host.tap(Host.FIRE, 50);
        waitFor(19);
        Host.sleep(300);
        Host.tap(Host.FIRE, 50);
        waitFor(1001);
        Host.waitUntil(5000, () -> ((Number) Host.get(canvas, "menuState")).intValue() == 2);
        assertEquals(6, ((Object[]) Host.get(canvas, "menuItems")).length);
        assertEquals(0, ((Number) Host.get(canvas, "cursorColumn")).intValue());
        Host.tap(Host.LEFT, 50);
        Host.waitUntil(2000, () -> ((Number) Host.get(canvas, "cursorColumn")).intValue() == 5);
        Host.tap(Host.RIGHT, 50);
        Host.waitUntil(2000, () -> ((Number) Host.get(canvas, "cursorColumn")).intValue() == 0);
        Host.tap(Host.RIGHT, 50);
        Host.waitUntil(2000, () -> ((Number) Host.get(canvas, "cursorColumn")).intValue() == 1);
    }
}
