import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ready unit moves within its range; a blocked tile stops it, back puts it back,
 * the attack mark is set at it, and fire ends the move and opens the command bar.
 */
public class PlayerTurnTest {
    @Test
    public void moveBackAndFire() throws Exception {
        Emulator.play(0);
        assertEquals(0, Emulator.num("GameMain", "selectedUnit"));
        Object hero = Emulator.unit(0);
        Object map = Emulator.get("GameMain", "map");
        assertEquals(1, Emulator.num("TileMap", "overlayState"));
        // The cursor is drawn 58 pixels left of and 48 pixels above the hero's screen position.
        assertEquals(Emulator.call(map.getClass(), map, "toScreenX", 8), Emulator.num("TileMap", "cursorX") + 58);
        assertEquals(Emulator.call(map.getClass(), map, "toScreenY", 34), Emulator.num("TileMap", "cursorY") + 48);
        // the infantryman at 12,34 blocks the way right
        Emulator.step(Emulator.RIGHT, hero);
        // The blocked step is refused, so tileX stays 8.
        assertEquals(8, Emulator.of(hero, "tileX"));
        for (int i = 0; i < 6; i++) {
            Emulator.step(Emulator.UP, hero);
        }
        // four rows at most from the start, for the hero's range of 7
        assertEquals(34 - 4, Emulator.of(hero, "tileY"));
        Emulator.key(Emulator.BACK);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(34, Emulator.of(hero, "tileY"));
        // Back restores both the position and the ready state 0.
        assertEquals(0, Emulator.of(hero, "state"));
        // the hero stays ready; the next unit moves now
        assertEquals(1, Emulator.num("GameMain", "selectedUnit"));
        Object footman = Emulator.unit(1);
        Emulator.step(Emulator.UP, footman);
        Emulator.key(Emulator.FIRE);
        Emulator.waitIn("GameMain.playerAction");
        assertEquals(2, Emulator.of(footman, "state"));
        assertEquals(33, Emulator.of(footman, "tileY"));
        // Fire sets state 2 at the new row 33 and drops overlayState from 1 to 0.
        assertEquals(0, Emulator.num("TileMap", "overlayState"));
        // The seventh bar entry is 3, the command the other tests use to end a turn.
        assertTrue(Emulator.bar()[6] == 3);
    }
}
