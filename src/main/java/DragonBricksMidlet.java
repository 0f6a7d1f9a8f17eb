/*
 * Acts as the MIDlet entry point. The constructor stores the static instance and builds,
 * initialises and starts the game canvas before startApp runs; startApp only puts that canvas on
 * screen. pauseApp forwards to the canvas. destroyApp requests garbage collection, waits 200 ms
 * and signals destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DragonBricksMidlet extends MIDlet {

    private GameCanvas canvas;
    static DragonBricksMidlet instance;

    public DragonBricksMidlet() {
        instance = this;
        canvas = new GameCanvas();
        canvas.init();
        canvas.start();

    }

    @Override
    protected void startApp() throws MIDletStateChangeException {

        Display.getDisplay(this).setCurrent(canvas);
    }

    @Override
    protected void pauseApp() {
        canvas.pause();
    }

    @Override
    protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();

    }

    public static DragonBricksMidlet getInstance() {
        return instance;
    }
}
