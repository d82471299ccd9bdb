import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue on an empty store starts level 0; Save stores the level, resources, flags,
 * upgrades, markers, difficulty, fog and units, and Continue resumes with them.
 */
public class SaveContinueTest {
    @Test
    public void saveThenContinue() throws Exception {
        Emulator.title();
        Emulator.set("Verifier", "paid", Boolean.TRUE);
        Emulator.choose(1);
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(0, Emulator.num("GameMain", "level"));
        Emulator.readUntil("GameMain.controlUnit");

        Object hero = Emulator.unit(0);
        // The hero moves from row 34 to row 33, the row checked after Continue.
        Emulator.step(Emulator.UP, hero);
        // Each value differs from the starting one, so only a restore can bring it back.
        Emulator.set("GameMain", "gold", Integer.valueOf(123));
        Emulator.set("GameMain", "wood", Integer.valueOf(45));
        Emulator.set("GameMain", "bloodAvailable", Boolean.FALSE);
        ((int[]) Emulator.get("Unit", "attackUpgrades"))[0] = 2;
        ((int[]) Emulator.get("GameMain", "markers"))[0] = 34006;
        Emulator.put(Emulator.unit(10), "health", 33);
        int width = Emulator.num("TileMap", "mapWidth");
        ((boolean[]) Emulator.get("TileMap", "fogMask"))[2 * width + 39] = true;
        // Game menu entry 1 saves, and entry 4 leaves to the title menu.
        Emulator.gameMenu(1);
        Emulator.waitIn("GameMain.controlUnit");
        Emulator.gameMenu(4);
        Emulator.waitIn("GameMain.showMenu");

        // Gold is zeroed, so 123 afterwards can only come from the store.
        Emulator.set("GameMain", "gold", Integer.valueOf(0));
        Emulator.choose(1);
        Emulator.readUntil("GameMain.controlUnit");
        // Continuing a saved game skips the briefing.
        assertFalse(Emulator.in("GameMain.showBriefing"));
        assertEquals(123, Emulator.num("GameMain", "gold"));
        assertEquals(45, Emulator.num("GameMain", "wood"));
        assertEquals(Boolean.FALSE, Emulator.get("GameMain", "bloodAvailable"));
        // The demons were never used, so they are stored as still available.
        assertEquals(Boolean.TRUE, Emulator.get("GameMain", "demonsAvailable"));
        assertEquals(2, ((int[]) Emulator.get("Unit", "attackUpgrades"))[0]);
        assertEquals(34006, ((int[]) Emulator.get("GameMain", "markers"))[0]);
        assertTrue(((boolean[]) Emulator.get("TileMap", "fogMask"))[2 * width + 39]);
        hero = Emulator.unit(0);
        assertEquals(10, Emulator.of(hero, "typeId"));
        assertEquals(33, Emulator.of(hero, "tileY"));
        Object rogue = Emulator.unit(10);
        assertEquals(33, Emulator.of(rogue, "health"));
        // After loading, unit 10 keeps its enemy team and its home at x 24.
        assertEquals(1, Emulator.of(rogue, "teamIndex"));
        assertEquals(24, Emulator.of(rogue, "homeX"));
    }
}
