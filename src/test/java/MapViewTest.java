import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Tiles with their flips, objects and tall objects from the map types, fog that units
 * reveal, and the view that follows the selected unit and scrolls a tile at a time.
 */
public class MapViewTest {
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) Emulator.get("TileMap", "mapBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so comparisons use RGB only.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void tilesObjectsFogAndView() throws Exception {
        Emulator.play(0);
        Object map = Emulator.get("GameMain", "map");
        boolean[] flipX = (boolean[]) map.getClass().getField("flipX").get(map);
        boolean[] flipY = (boolean[]) map.getClass().getField("flipY").get(map);
        byte[] tiles = (byte[]) Emulator.get("TileMap", "tileIds");
        assertTrue(flipX[0] && flipY[0]);
        assertFalse(flipX[1] || flipY[1]);
        assertEquals(2, tiles[1]);

        byte[] types = (byte[]) Emulator.get("TileMap", "baseTypes");
        int objects = 0;
        for (byte t : types) {
            // Base types below -2 count as objects, except -12, -13 and -14.
            if (t < -2 && t != -12 && t != -13 && t != -14) {
                objects++;
            }
        }
        assertEquals(objects, Emulator.num("TileMap", "objectCount"));
        assertNotNull(Emulator.get("TileMap", "golderImage"));
        assertNotNull(Emulator.get("TileMap", "hwood1Image"));

        boolean[] fog = (boolean[]) Emulator.get("TileMap", "fogMask");
        // Fog is indexed row * 40 + column. The hero's tile 8,34 is set, and the corner 39,0 is
        // not.
        assertTrue(fog[34 * 40 + 8]);
        assertFalse(fog[0 * 40 + 39]);

        assertEquals(0, Emulator.num("TileMap", "viewX"));
        // The view starts at the bottom: a map 40 rows high shown 33 rows at a time gives viewY 7.
        assertEquals(40 - 33, Emulator.num("TileMap", "viewY"));
        Emulator.place(1, 20, 10);
        Emulator.command(3);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(1, Emulator.num("GameMain", "selectedUnit"));
        // The view puts the selected unit 15 tiles from its left and top edges, so 20,10 gives
        // 5,-5, even above the map.
        assertEquals(20 - 15, Emulator.num("TileMap", "viewX"));
        assertEquals(10 - 15, Emulator.num("TileMap", "viewY"));
        // the gold mine at 16,30 is drawn grey on the revealed map, under the shade of the
        // attack mark while the unit moves
        assertEquals(0x4D4D4D, pixel((16 - 5) * 8 + 2, (30 + 5) * 8 + 2));
        // the grass beside it keeps one shade when the map is drawn again after the in-game menu
        assertEquals(0x183A18, pixel((15 - 5) * 8 + 2, (30 + 5) * 8 + 2));
        Emulator.gameMenu(0);
        Thread.sleep(1000);
        assertFalse(Emulator.in("GameMain.showMenu"));
        assertEquals(0x183A18, pixel((15 - 5) * 8 + 2, (30 + 5) * 8 + 2));
        Emulator.step(Emulator.RIGHT, Emulator.unit(1));
        Emulator.key(Emulator.FIRE);
        Emulator.waitIn("GameMain.playerAction");
        // One step right moves the view one tile to viewX 6, so the mine is drawn one tile further
        // left.
        assertEquals(21 - 15, Emulator.num("TileMap", "viewX"));
        assertEquals(0x808080, pixel((16 - 6) * 8 + 2, (30 + 5) * 8 + 2));
    }
}
