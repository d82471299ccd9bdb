/*
 * Each level's set-up is run by hand rather than through the menus: the units are cleared, the map
 * is loaded, the script runner is reset, the level's script is loaded, and event 1 is pushed and
 * executed. The map, the units and the gold are then read back through the Emulator's static
 * fields, so each pass checks only the state the previous pass left behind and this level then
 * rewrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every level, 0 to 8, loads its map and runs the set-up event of its script. */
public class LevelsLoadTest {
    @Test
    public void everyLevelLoads() throws Exception {
        // back on the title menu after the unpaid payment screen, the map and script runner stay
        Emulator.unpaidLevel();
        Object map = Emulator.get("GameMain", "map");
        Object loader = Emulator.get("GameMain", "loader");
        for (int n = 0; n <= 8; n++) {
            Emulator.set("GameMain", "level", Integer.valueOf(n));
            Emulator.call("Unit", "disposeAll");
            Emulator.call(map.getClass(), map, "loadMap", Integer.valueOf(n));
            Emulator.call(loader.getClass(), loader, "reset");
            Emulator.call(loader.getClass(), loader, "loadScript", "/sp" + n + ".bcp");
            // Event 1 is the set-up event; push only queues it, and execute runs it.
            Emulator.call(loader.getClass(), loader, "push", (byte) 1, (byte) 0, (byte) 0, (byte) 0);
            Emulator.call(loader.getClass(), loader, "execute");
            int width = Emulator.num("TileMap", "mapWidth");
            assertTrue(width >= 30 && Emulator.num("TileMap", "mapHeight") >= 33);
            // baseTypes holds one byte per map cell, so its length must be the width times the
            // height.
            assertEquals(width * Emulator.num("TileMap", "mapHeight"), ((byte[]) Emulator.get("TileMap", "baseTypes")).length);
            // The unit in slot 0 has type 15 in level 8 and type 10 in every other level.
            assertEquals(n == 8 ? 15 : 10, Emulator.of(Emulator.unit(0), "typeId"));
            int enemies = 0;
            for (int slot = 0; slot < 35; slot++) {
                Object u = Emulator.unit(slot);
                if (u != null) {
                    // A tileX of -100 marks a unit that the set-up found no free place for.
                    assertNotEquals("unit " + slot + " of level " + n + " found no place", -100, Emulator.of(u, "tileX"));
                    if (Emulator.of(u, "teamIndex") == 1) {
                        enemies++;
                        assertTrue(Emulator.of(u, "behaviour") > 0);
                    }
                }
            }
            assertTrue(enemies > 0);
            assertTrue(Emulator.num("GameMain", "gold") > 0);
        }
        // When the loop ends the map is still level 8's, which is the only one checked for being
        // wider than 81 tiles.
        assertTrue(Emulator.num("TileMap", "mapWidth") > 81);
    }
}
