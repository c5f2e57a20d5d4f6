/*
 * Launches MicroEmulator headless with the system class loader and MyMIDlet, then polls until the
 * display shows a RaceCanvas. It caches that canvas in a static field so that later calls reuse
 * it. The key helpers call keyPressed and keyReleased directly on the cached canvas, so start must
 * run before them. get, num and set reach fields by reflection, and each failure is thrown to the
 * caller.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game from MyMIDlet, headless in MicroEmulator, once per JVM; drives it with keys and
 * reads its state.
 */
class Game {
    /**
     * Negative key codes handed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;
    /**
     * Stays null until the first start; press, hold and num all dereference it.
     */
    static RaceCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static RaceCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "MyMIDlet" });
            // Polls because both the MIDlet context and the RaceCanvas as current displayable must
            // exist before the cast below.
            waitFor(() -> MyMIDlet.midletContext != null
                    && Display.getDisplay(MyMIDlet.midletContext).getCurrent() instanceof RaceCanvas);
            canvas = (RaceCanvas) Display.getDisplay(MyMIDlet.midletContext).getCurrent();
        }
        return canvas;
    }

    // holds a key for 100 ms (three frames), then releases it
    static void press(int key) throws Exception {
        hold(key, 100);
    }

    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        // Pauses after the release so the game sees it before the next key or check.
        Thread.sleep(70);
    }

    static void waitFor(Condition c) throws Exception {
        // The condition is tested before any sleep, so one that already holds returns at once;
        // otherwise it is polled every 20 ms until 15 s have passed.
        for (long end = System.currentTimeMillis() + 15000; !c.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    // a field of owner (an object, or a class for a static field), private ones included
    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Climbs the superclass chain so inherited fields are found, and rethrows only after the
        // root class has been searched.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int num(String name) throws Exception {
        // Unboxes the result, so a field that is not an int throws ClassCastException.
        return (Integer) get(canvas, name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Unlike get, this looks only in the owner's own class, not its superclasses.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
