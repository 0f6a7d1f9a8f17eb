import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: logo, the sound prompt, the title, then the main menu whose cursor wraps over six entries. */
public class StartPathTest {
    @Test
    public void logoSoundPromptTitleAndMenu() {
        Object canvas = Host.canvas();
        Host.toMainMenu();
        // Six entries; LEFT from 0 wraps to 5, and RIGHT from 5 wraps back to 0.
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
