import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built game in MicroEmulator's headless host with the README's start arguments: the
 * host's MIDletClassLoader loads the game's classes and resources from target/dragonbricks.jar
 * and getAppProperty reads target/dragonbricks.jad, as in the phone window. The game's classes
 * are not on the test class path: reach them by name through this class. A target given as a
 * Class or as a class name (String) means its static members. One game per JVM; surefire gives
 * each test class its own JVM.
 */
public final class Host {
    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

    /**
     * Set once; midlet() is synchronized so two threads cannot start two games.
     */
    private static Object midlet;

    private Host() {
    }

    /** Starts the game once (headless, record stores in memory) and returns its MIDlet. */
    public static synchronized Object midlet() {
        if (midlet == null) {
            // Set before the host starts so AWT opens no window.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {
                "--appclasspath", System.getProperty("dragonbricks.jar", "target/dragonbricks.jar"),
                "--propertiesjad", System.getProperty("dragonbricks.jad", "target/dragonbricks.jad"),
                "DragonBricksMidlet"});
            Object m = MIDletBridge.getCurrentMIDlet();
            // Compared by name: the class comes from the host's loader, so no class on the test
            // class path can stand for it.
            if (m == null || !m.getClass().getName().equals("DragonBricksMidlet")) {
                throw new AssertionError("the host did not start DragonBricksMidlet (see its log): " + m);
            }
            midlet = m;
        }
        return midlet;
    }

    /** The game's class of that name, as the host loaded it. */
    public static Class<?> cls(String name) {
        try {
            // Loaded and initialized through the MIDlet's own loader; the test class path cannot
            // see these classes.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The MIDlet's canvas (its private field {@code canvas}). */
    public static Object canvas() {
        return get(midlet(), "canvas");
    }

    /** What the display shows now. */
    public static Object current() {
        midlet();
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Field {@code name} of {@code target}, of any access. */
    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(instance(target));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(instance(target), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method {@code name} whose parameters take {@code args}, of any access. */
    public static Object call(Object target, String name, Object... args) {
        // Superclasses are searched too; the first fitting method found is called, so overloads
        // that both fit are not told apart.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(instance(target), args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Fails with the game's own exception rather than the reflection wrapper.
                        throw new AssertionError(name + " threw " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " for these arguments in " + type(target));
    }

    /**
     * Runs {@code call} on the display's event thread between two paints, as keys and the game
     * loop's own commands run: the system pause lays out screen 15 or 2088, and handleCommand a
     * screen's labels, while paint() reads that layout, and a paint that meets half of it throws
     * and stops the game loop, which waits for each paint.
     */
    public static void serially(Runnable call) {
        Display.getDisplay((MIDlet) midlet()).callSerially(call);
    }

    /** Presses a key through the display's event queue, as the phone window's keys do. */
    public static void press(int keyCode) {
        midlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        midlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses, holds for {@code ms}, releases. */
    public static void tap(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    /** Polls every 10 ms until {@code condition} holds; fails after {@code timeoutMs}. */
    public static void waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so one that holds at the deadline still
        // passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** An int (or other number) field {@code name} of {@code target}. */
    public static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    /** Sets the level clock back so that {@code ms} of the level's time is left. */
    public static void timeLeft(long ms) {
        // Sets timeLimit so that timeLimit - (animTickA - lastSeconds - pausedTicks) equals ms:
        // with 50000, 20000 and 1000 and ms 500, timeLimit becomes 29500.
        long t = ((Number) get("GameCanvas", "animTickA")).longValue();
        long base = ((Number) get("GameCanvas", "lastSeconds")).longValue()
                + ((Number) get("GameCanvas", "pausedTicks")).longValue();
        set("GameCanvas", "timeLimit", t - base + ms);
    }

    /** The screen the game is on: GameCanvas.command. */
    public static int command() {
        return num("GameCanvas", "command");
    }

    /** Waits until the game is on screen {@code command} and its dialog takes keys (menuState 2). */
    public static void waitScreen(int command) {
        waitUntil(60000, () -> command() == command);
        waitUntil(60000, () -> ((Number) get(canvas(), "menuState")).intValue() == 2);
    }

    /** From the start: sound prompt (sound on), title, then the main menu, ready for keys. */
    public static void toMainMenu() {
        waitScreen(200);
        tap(FIRE, 50);
        // Screen 19 is only waited on by command; the 300 ms lets it take keys.
        waitUntil(60000, () -> command() == 19);
        sleep(300);
        tap(FIRE, 50);
        waitScreen(1001);
    }

    private static boolean isStatic(Object target) {
        // A String is read as a class name, so a String cannot be the target of its own fields.
        return target instanceof Class || target instanceof String;
    }

    private static Object instance(Object target) {
        // Static fields and methods take a null instance.
        return isStatic(target) ? null : target;
    }

    private static Class<?> type(Object target) {
        return target instanceof Class ? (Class<?>) target
                : target instanceof String ? cls((String) target) : target.getClass();
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + type(target));
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // A primitive parameter is matched by its box: an Integer fits int. There is no
            // widening, so an Integer does not fit long, and null fits only reference parameters.
            Class<?> boxed = MethodType.methodType(params[i]).wrap().returnType();
            if (args[i] == null ? params[i].isPrimitive() : !boxed.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
