/*
 * Checks that the game starts inside the MicroEmulator host. The MIDlet must come from another
 * class loader than the tests, match DragonBricksMidlet.instance, and own a GameCanvas whose
 * thread is alive. The static command must leave -1, and the canvas must become current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The game starts in the real host: MicroEmulator builds the MIDlet, and its canvas thread runs. */
public class StartTest {
    @Test
    public void hostBuildsTheMidletAndItsCanvasThreadRuns() {
        Object midlet = Host.midlet();
        assertNotSame("the host's class loader, not the test class path, loads the game",
                Host.class.getClassLoader(), midlet.getClass().getClassLoader());
        assertSame(midlet, Host.get("DragonBricksMidlet", "instance"));
        Object canvas = Host.canvas();
        assertNotNull(canvas);
        assertEquals("GameCanvas", canvas.getClass().getName());
        Host.waitUntil(10000, () -> Host.get(canvas, "thread") != null && ((Thread) Host.get(canvas, "thread")).isAlive());
        // command starts at -1 and changes once the canvas thread has begun running the game.
        Host.waitUntil(20000, () -> ((Number) Host.get("GameCanvas", "command")).intValue() != -1);
        Host.waitUntil(10000, () -> Host.current() == canvas);
    }
}
