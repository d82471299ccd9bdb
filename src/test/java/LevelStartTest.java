import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The loading screen, the level's map from /o.bin, script event 1 placing the units and
 * setting gold and wood, the briefing with its portraits, then the assignments.
 */
public class LevelStartTest {
    @Test
    public void levelZeroLoadsAndBriefs() throws Exception {
        Emulator.title();
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.choose(0);
        // loadAssets runs on the way to the briefing, before any text.
        Emulator.waitIn("GameMain.loadAssets");
        Emulator.waitIn("GameMain.showBriefing");
        // Level 0's map is 40 by 40, one byte per tile.
        assertEquals(40, Emulator.num("TileMap", "mapWidth"));
        assertEquals(40 * 40, ((byte[]) Emulator.get("TileMap", "tileIds")).length);
        assertTrue(Emulator.num("TileMap", "objectCount") > 0);
        Object hero = Emulator.unit(0);
        assertEquals(10, Emulator.of(hero, "typeId"));
        assertEquals(8, Emulator.of(hero, "tileX"));
        assertEquals(34, Emulator.of(hero, "tileY"));
        Object rogue = Emulator.unit(10);
        assertEquals(1, Emulator.of(rogue, "teamIndex"));
        // Behaviour 4 and homeX 24 are set by script event 1.
        assertEquals(4, Emulator.of(rogue, "behaviour"));
        assertEquals(24, Emulator.of(rogue, "homeX"));
        assertEquals(100, Emulator.num("GameMain", "gold"));
        assertEquals(50, Emulator.num("GameMain", "wood"));
        // the first page shows the opening picture, the next ones the speakers' portraits
        Emulator.waitIn("TextRenderer.renderText");
        // panelImage holds the opening picture on the first page.
        assertNotNull(Emulator.get("TextRenderer", "panelImage"));
        // Turns at most four pages until a portrait shows in the corner.
        for (int page = 0; page < 4 && Emulator.get("TextRenderer", "cornerImage") == null; page++) {
            Emulator.key(Emulator.CONFIRM);
            Thread.sleep(300);
        }
        assertNotNull(Emulator.get("TextRenderer", "cornerImage"));
        Emulator.readUntil("GameMain.showAssignments");
    }
}
