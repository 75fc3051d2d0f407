import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/**
 * Starts EyeTraining in MicroEmulator as the README does (org.microemu.app.Main, 240x320 resizable
 * device) inside the test JVM, presses the phone's keys through the emulator's display and reads
 * what the game keeps. The game's classes live in the emulator's MIDlet class loader, so their
 * fields are read by name.
 */
final class Phone {

    // key codes of the emulated phone, as GameUtil's keyCodes table lists them
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    private Phone() {
    }

    /** Starts the emulator once per test JVM, with a new record store folder, and waits for the MIDlet. */
    static synchronized void start() throws Exception {
        // Main.main runs only once per test JVM; later calls skip it and only wait for the MIDlet
        // that is already running.
        if (!started) {
            // A new folder per start keeps record stores from earlier runs out of this one;
            // user.home is set before Main.main so the emulator keeps its stores under it.
            java.io.File home = new java.io.File("target/phones/" + System.nanoTime());
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            Main.main(new String[] { "--resizableDevice", "240", "320", "EyeTraining" });
            started = true;
        }
        waitForMIDlet();
    }

    private static void waitForMIDlet() throws Exception {
        // Both parts are needed: another MIDlet, or none, may be current while the emulator
        // starts.
        waitFor(() -> midlet() != null && "EyeTraining".equals(midlet().getClass().getName()), 20000);
    }

    /** Ends the running game as the phone does, then starts it again the way the start command did. */
    static void restart() throws Exception {
        Object old = midlet();
        // Destroy, then wait until the current MIDlet is no longer the old one. Otherwise the wait
        // after initMIDlet could pass on the old instance.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
        waitFor(() -> midlet() != old, 10000);
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new MIDlet must be a different object and of the game's class.
        waitFor(() -> midlet() != old && "EyeTraining".equals(midlet().getClass().getName()), 20000);
    }

    /** A text of the current language pack. */
    static String text(int id) throws Exception {
        return (String) gameClass("GameUtil").getMethod("getText", int.class).invoke(null, id);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        // The game's classes are visible only through the MIDlet's class loader, not the test's.
        // true runs their static initialisers if needed.
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** A field of the game: "Class.field" for a static one, or a field of the object given. */
    static Object get(String classAndField) throws Exception {
        // Splits at the first dot: "GameUtil.currentScreen" gives class GameUtil and field
        // currentScreen. A name without a dot throws.
        int dot = classAndField.indexOf('.');
        Field f = field(gameClass(classAndField.substring(0, dot)), classAndField.substring(dot + 1));
        return f.get(null);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field inherited from a
        // superclass is not found.
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(Object target, String name) throws Exception {
        // Only a method with no parameters declared on the object's own class.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return ((Integer) get("GameUtil.currentScreen")).intValue();
    }

    /** The exercise holder (MenuState.current). */
    static Object exercises() throws Exception {
        return get("MenuState.current");
    }

    /** The GameCanvas helper (GameCanvas.instance). */
    static Object canvas() throws Exception {
        return get("GameCanvas.instance");
    }

    /** Holds a key for two game ticks, as a thumb does, then lets one more tick pass. */
    static void press(int keyCode) throws Exception {
        down(keyCode);
        // 140 ms is two ticks of 70 ms, and the 70 ms after release is the one more tick.
        Thread.sleep(140);
        up(keyCode);
        Thread.sleep(70);
    }

    /** Puts a key down and leaves it held, as the steering games want. */
    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void pressUntil(int keyCode, Check done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.ok()) {
            // done is checked before each press, so nothing is pressed when it already holds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out pressing " + keyCode + " on screen " + screen());
            }
            press(keyCode);
        }
    }

    static void waitForScreen(int id, long timeoutMs) throws Exception {
        waitFor(() -> screen() == id, timeoutMs);
    }

    static void waitFor(Check check, long timeoutMs) throws Exception {
        if (!within(check, timeoutMs)) {
            throw new AssertionError("timed out, screen " + screen());
        }
    }

    /** Waits for a moment, at most {@code timeoutMs}; false when it did not come. */
    static boolean within(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // An exception from the check counts as "not yet". A misspelt field name therefore
                // ends as a timeout, not as its own exception.
                if (check.ok()) {
                    return true;
                }
            } catch (Exception notYet) {
                // the game is still starting
            }
            // The check runs at least once, even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
