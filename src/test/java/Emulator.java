import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ExtendTorpedoMidlet in MicroEmulator, as its users run it, and reaches into the running
 * game: its classes come from the emulator's own class loader, so they are read by reflection.
 */
final class Emulator {
    /**
     * Negative codes are device key codes passed straight to keyPressed; CONFIRM and BACK stand
     * for the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7;
    static ClassLoader loader;

    /** Starts the MIDlet with no window; it shows the advert screen. */
    static void start() throws Exception {
        Headless.main(new String[] {"ExtendTorpedoMidlet"});
        // Gives the MIDlet 20 seconds to start and show a screen.
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // Every later lookup goes through this loader; the same class names loaded by the test's
        // own loader would be other classes with other statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Holds a key long enough for the game to latch it, then lets it go. */
    static void key(int code) throws Exception {
        press(code);
        // The 250 ms press lets a game loop that polls keys see it; the 150 ms pause keeps the
        // next press separate.
        Thread.sleep(250);
        release(code);
        Thread.sleep(150);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** True while the game thread is inside the given method, e.g. "GameMain.showMenu". */
    static boolean in(String method) {
        // Every thread is searched, so any thread inside the method counts.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if ((e.getClassName() + "." + e.getMethodName()).equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where the game's threads are. */
    static String where() {
        StringBuilder b = new StringBuilder();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Only class names without a dot are kept, and tests are left out.
                if (e.getClassName().indexOf('.') < 0 && !e.getClassName().endsWith("Test")) {
                    b.append(e.getClassName()).append('.').append(e.getMethodName()).append(':')
                            .append(e.getLineNumber()).append(" < ");
                }
            }
            b.append("| ");
        }
        return b.toString();
    }

    /** Waits until the game thread is inside the method. */
    static void waitIn(String method) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never reached " + method + ": " + where());
            }
            Thread.sleep(50);
        }
        // The 300 ms pause lets the game settle inside the method before the test acts.
        Thread.sleep(300);
    }

    /** Starts the MIDlet and passes the advert; the title menu comes up. */
    static void title() throws Exception {
        start();
        key(FIRE);
        waitIn("GameMain.showMenu");
    }

    /** Waits for the menu to slide in, moves the cursor down and confirms. */
    static void choose(int downs) throws Exception {
        waitIn("GameMain.showMenu");
        // 2700 ms lets the menu finish sliding in before any key is sent.
        Thread.sleep(2700);
        for (int i = 0; i < downs; i++) {
            key(DOWN);
        }
        key(CONFIRM);
    }

    /**
     * Starts a new game at the campaign part, with the payment answered paid, and turns the
     * pages of the texts until the first unit can move.
     */
    static void play(int part) throws Exception {
        title();
        set("Verifier", "paid", Boolean.TRUE);
        // the first call finds the store empty and creates it, the second stores the level
        call("GameMain", "saveBestLevel", Byte.valueOf((byte) 8));
        call("GameMain", "saveBestLevel", Byte.valueOf((byte) 8));
        choose(0);
        choose(part);
        choose(0);
        readUntil("GameMain.controlUnit");
    }

    /** Confirms every page of text, and the payment, until the game thread reaches the method. */
    static void readUntil(String method) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!in(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never reached " + method + ": " + where());
            }
            // checkSmsPurchase is confirmed as well, so a payment prompt cannot stall the wait.
            if (in("TextRenderer.renderText") || in("GameMain.checkSmsPurchase")) {
                key(CONFIRM);
            }
            Thread.sleep(100);
        }
        Thread.sleep(400);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        return call(loader.loadClass(cls), null, name, args);
    }

    static Object call(Class<?> cls, Object target, String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            // Matches by name and argument count only, and calls the first such method; int
            // arguments arrive boxed.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object unit(int slot) throws Exception {
        return java.lang.reflect.Array.get(get("Unit", "units"), slot);
    }

    /** A field of a unit, or of any object of the game. */
    static int of(Object o, String name) throws Exception {
        // getField reaches public fields only, declared or inherited.
        return ((Number) o.getClass().getField(name).get(o)).intValue();
    }

    static void put(Object o, String name, Object value) throws Exception {
        o.getClass().getField(name).set(o, value);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    /** Holds a direction key until the unit has stepped one tile, or was stopped. */
    static void step(int code, Object unit) throws Exception {
        int x = of(unit, "tileX");
        int y = of(unit, "tileY");
        press(code);
        long end = System.currentTimeMillis() + 700;
        while (of(unit, "tileX") == x && of(unit, "tileY") == y && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        release(code);
        Thread.sleep(300);
    }

    static int[] bar() throws Exception {
        return ((int[]) get("Unit", "commands")).clone();
    }

    /** Ends the move with fire and picks the command from the bar. */
    static void command(int code) throws Exception {
        key(FIRE);
        waitIn("GameMain.playerAction");
        int[] bar = bar();
        // Assumes the cursor starts on slot 6 when slot 0 is empty, and on 0 otherwise.
        int at = bar[0] == -1 ? 6 : 0;
        // Only the first seven slots form the bar; a missing command fails here, since the walk
        // below would never end.
        if (java.util.Arrays.stream(bar, 0, 7).noneMatch(c -> c == code)) {
            throw new AssertionError("command " + code + " is not on the bar " + java.util.Arrays.toString(bar));
        }
        while (bar[at] != code) {
            do {
                // Wraps from 6 to 0 and skips empty slots, as RIGHT is expected to.
                at = (at + 1) % 7;
            } while (bar[at] == -1);
            key(RIGHT);
        }
        key(CONFIRM);
    }

    /**
     * Puts a unit on another tile, as a script places it, and fills the command bar of the
     * selected unit again.
     */
    static void place(int slot, int x, int y) throws Exception {
        Object u = unit(slot);
        // Frees the old tiles with -1 before the move, so the old place is not left occupied.
        call("TileMap", "fillTiles", of(u, "tileX"), of(u, "tileY"), of(u, "size"), of(u, "halfSize"), -1);
        call(u.getClass(), u, "setPosition", x, y);
        // Selecting the current unit again refills its bar, so a moved unit counts, for example as
        // a target in reach.
        bar(num("GameMain", "selectedUnit"));
    }

    /** Fills the command bar of the unit again, as a step of it does. */
    static void bar(int slot) throws Exception {
        call("GameMain", "selectUnitAt", slot);
    }

    /** Lets a unit die where it stands, its tiles freed. */
    static void kill(int slot) throws Exception {
        Object u = unit(slot);
        put(u, "state", 4);
        put(u, "health", 0);
        call("TileMap", "fillTiles", of(u, "tileX"), of(u, "tileY"), of(u, "size"), of(u, "halfSize"), -1);
    }

    /**
     * Reads the texts until the result screen of the level shows (the level's map is released
     * before it), then confirms it.
     */
    static void result() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        // The map's tiles turning null is the signal that the level ended; no method on the stack
        // is waited for.
        while (get("TileMap", "tileIds") != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result screen: " + where());
            }
            if (in("TextRenderer.renderText")) {
                key(CONFIRM);
            }
            Thread.sleep(100);
        }
        Thread.sleep(500);
        key(CONFIRM);
    }

    /** The GameMain object that runs on the game's thread. */
    static Object game() throws Exception {
        // Thread's private target field holds the Runnable the thread runs.
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Object r = target.get(t);
            if (r != null && r.getClass().getName().equals("GameMain")) {
                return r;
            }
        }
        throw new AssertionError("no game thread");
    }

    /** Opens the in-game menu with the menu key while a unit moves, and picks an entry. */
    static void gameMenu(int downs) throws Exception {
        // CONFIRM while a unit moves opens the in-game menu.
        key(CONFIRM);
        waitIn("GameMain.showMenu");
        for (int i = 0; i < downs; i++) {
            key(DOWN);
        }
        key(CONFIRM);
    }

    /**
     * Starts level 0 unpaid: the game loads it and goes back to the title menu at the payment
     * screen, leaving the map and the script runner loaded.
     */
    static void unpaidLevel() throws Exception {
        title();
        choose(0);
        choose(0);
        choose(0);
        // Stops at the payment prompt, then lets it fall back to the title menu.
        readUntil("GameMain.checkSmsPurchase");
        readUntil("GameMain.showMenu");
    }

    /** Leaves one enemy, slot 10, weak beside the hero at 8,34, and the hero strikes it. */
    static void win() throws Exception {
        // Slots 11 to 34 die where they stand, so only slot 10 is left.
        for (int slot = 11; slot < 35; slot++) {
            if (unit(slot) != null) {
                kill(slot);
            }
        }
        // With health 1, any hit kills it.
        put(unit(10), "health", 1);
        // place also refills the bar, so the attack can reach slot 10.
        place(10, 12, 31);
        command(2);
        waitIn("GameMain.performMeleeAttack");
        key(CONFIRM);
    }
}
