import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone at 128x128 and presses its keys. The game's
 * classes live in the emulator's MIDlet class loader, so their fields and methods are reached by
 * name.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    final MIDlet midlet;

    final DisplayAccess display;

    Phone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "128", "128", "Alphaman"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(() -> display.getCurrent() != null, 5000);
    }

    Canvas canvas() {
        return (Canvas) display.getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(60);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    int state() {
        return ((Number) call(canvas(), "getState")).intValue();
    }

    /** Waits out the opening screen. */
    Phone atMenu() throws Exception {
        waitFor(() -> state() == 4, 10000);
        return this;
    }

    /** Chooses Continue and waits until the player has faded in. */
    Phone playing() throws Exception {
        atMenu();
        press(FIRE);
        waitFor(() -> state() == 2 && stage() != null && num(stage(), "animPhase") == 4, 15000);
        waitFor(() -> num(stage(), "animPhase") == -1, 5000);
        return this;
    }

    Object stage() {
        return get(canvas(), "currentStage");
    }

    Object player() {
        return get(stage(), "player");
    }

    /** The player's cell as {column, row}. */
    int[] cell() {
        return new int[] {num(player(), "cellX"), num(player(), "cellY")};
    }

    int value(String field) {
        return num(canvas(), field);
    }

    /** Holds a key down until the condition holds. */
    void holdUntil(int key, Condition condition) throws Exception {
        display.keyPressed(key);
        try {
            waitFor(condition, 10000);
        } finally {
            display.keyReleased(key);
        }
        Thread.sleep(100);
    }

    /** Walks the player along its row to a column. */
    void walkTo(int column) throws Exception {
        holdUntil(column > cell()[0] ? RIGHT : LEFT, () -> cell()[0] == column);
        rest();
    }

    /** Waits until the player stands still, ready for the next key. */
    void rest() throws Exception {
        waitFor(() -> (Boolean) get(player(), "readyForInput") && !(Boolean) get(player(), "inMotion")
                && !(Boolean) get(player(), "falling") && num(stage(), "animPhase") == -1, 5000);
    }

    String playerState() {
        return call(get(player(), "actor"), "getState").toString();
    }

    /** Ends the MIDlet as the emulator does; the canvas then hears it is hidden. */
    void destroy() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (NullPointerException hiddenAfterCleanup) {
            }
        }
        set(canvas(), "running", false);
    }

    /** A record of the saved options: 1 sound, 2 highest stage, 3 high score. */
    static String option(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("options9", false);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }
}
