import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The rules of the script runner: ids packed from four bytes (negative ones too),
 * commands of an id below 50 run once and the others each time, and the opcodes for gold and
 * wood, upgrade levels and the view.
 */
public class ScriptRulesTest {
    static Object loader;

    static void run(int... id) throws Exception {
        Emulator.call(loader.getClass(), loader, "push", (byte) id[0], (byte) id[1], (byte) id[2], (byte) id[3]);
        Emulator.call(loader.getClass(), loader, "execute");
    }

    @Test
    public void packingRunOnceAndOpcodes() throws Exception {
        // back on the title menu after the unpaid payment screen, the map and script runner stay
        Emulator.unpaidLevel();
        loader = Emulator.get("GameMain", "loader");
        // one runner for the game: a later getInstance finds the loaded script
        assertSame(loader, Emulator.call("ScriptRunner", "getInstance"));

        Emulator.call(loader.getClass(), loader, "reset");
        Emulator.call(loader.getClass(), loader, "loadScript", "/sp5.bcp");
        // Event 1 of sp5 raises attack upgrade 1, leaves defence upgrade 1 at 0 and sets gold to
        // 300.
        run(1, 0, 0, 0);
        assertEquals(1, ((int[]) Emulator.get("Unit", "attackUpgrades"))[1]);
        assertEquals(0, ((int[]) Emulator.get("Unit", "defenceUpgrades"))[1]);
        assertEquals(300, Emulator.num("GameMain", "gold"));
        Emulator.set("GameMain", "gold", Integer.valueOf(7));
        // The second run leaves the 7, because id 1 is below 50 and its commands run only once.
        run(1, 0, 0, 0);
        assertEquals(7, Emulator.num("GameMain", "gold"));

        // a negative byte does not spill into the bytes above it
        Emulator.call(loader.getClass(), loader, "push", (byte) 1, (byte) -1, (byte) 0, (byte) 0);
        java.lang.reflect.Field stack = loader.getClass().getDeclaredField("stack");
        stack.setAccessible(true);
        // The -1 is masked to 0xFF, giving 0x01FF0000. Unmasked it would give 0xFFFF0000.
        assertEquals(0x01FF0000, ((int[]) stack.get(loader))[0]);
        Emulator.call(loader.getClass(), loader, "execute");

        // a command of id 50 and up runs each time its event comes
        Emulator.call(loader.getClass(), loader, "reset");
        java.lang.reflect.Field list = loader.getClass().getDeclaredField("commandList");
        list.setAccessible(true);
        Object head = list.get(loader);
        Class<?> command = Emulator.loader.loadClass("Command");
        // 0x32000000 is id 50 packed as 50, 0, 0, 0. With arguments 1 and 2, opcode 117 gives 10
        // gold and 20 wood, and opcode 111 sets the view on 20,20.
        Object gold = command.getConstructors()[0].newInstance(0x32000000, (byte) 117, (byte) 1, (byte) 2, "");
        Object view = command.getConstructors()[0].newInstance(0x32000000, (byte) 111, (byte) 20, (byte) 20, "");
        // The two commands are linked by hand after the head that reset leaves.
        command.getField("next").set(head, gold);
        command.getField("prev").set(gold, head);
        command.getField("next").set(gold, view);
        command.getField("prev").set(view, gold);
        for (int i = 0; i < 2; i++) {
            // Gold is zeroed each pass, so the 10 shows the command ran again. Wood stays at 20
            // rather than rising.
            Emulator.set("GameMain", "gold", Integer.valueOf(0));
            run(50, 0, 0, 0);
            assertEquals(10, Emulator.num("GameMain", "gold"));
            assertEquals(20, Emulator.num("GameMain", "wood"));
        }
        assertEquals(20 - 15, Emulator.num("TileMap", "viewX"));
        assertEquals(20 - 15, Emulator.num("TileMap", "viewY"));
    }
}
