import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under moving and attacking: the path search and the reachable cells around blocked
 * tiles, the reach of an attack from a unit's whole footprint, and the enemies' choice of
 * target: the hero, the nearest or the weakest player unit.
 */
public class MoveRulesTest {
    static boolean path(Object u, int x, int y) throws Exception {
        return (Boolean) Emulator.call(u.getClass(), u, "findPath", x, y);
    }

    static boolean marks(Object u) throws Exception {
        return (Boolean) Emulator.call("GameMain", "markAttackable", u);
    }

    @Test
    public void pathsAroundBlocksAndAttackReach() throws Exception {
        Emulator.play(0);
        // a rogue at 30,14 (3 wide, rows 12 to 14), lifted off the grid as a moving unit is
        Object rogue = Emulator.unit(11);
        // The value -1 frees the rogue's own 3x3 tiles. At the end they are refilled with 11, the
        // rogue's slot.
        Emulator.call("TileMap", "fillTiles", 30, 14, 3, 3, -1);
        assertTrue(path(rogue, 31, 14));
        // each free step costs 2 of its range of 10
        assertTrue(path(rogue, 35, 14));
        // 36,14 is six steps away and would cost 12, more than the range of 10.
        assertFalse(path(rogue, 36, 14));
        // a stone at x 33, rows 12 to 14, blocks the cells that would cover it
        Emulator.call("TileMap", "fillTiles", 33, 14, 1, 3, -9);
        assertFalse(path(rogue, 31, 14));
        assertTrue(path(rogue, 30, 11));
        // the cell the last search reached is searched again once a stone stands on it
        Emulator.call("TileMap", "fillTiles", 30, 11, 3, 1, -9);
        assertFalse(path(rogue, 30, 11));
        Emulator.call("TileMap", "fillTiles", 30, 11, 3, 1, -1);
        // a block taller than wide whose top would stand above the map
        assertFalse((Boolean) Emulator.call("TileMap", "isAreaFree", 5, 1, 1, 3));
        Emulator.call(rogue.getClass(), rogue, "buildMoveTargets");
        Object[] nodes = (Object[]) rogue.getClass().getField("pathNodes").get(rogue);
        int reachable = 0;
        for (Object n : nodes) {
            if (n != null) {
                reachable++;
                int x = Emulator.of(n, "targetX");
                int y = Emulator.of(n, "targetY");
                // Every node lies within Manhattan distance 10 of 30,14, the rogue's range.
                assertTrue(Math.abs(x - 30) + Math.abs(y - 14) <= 10);
                // A node's 3-wide footprint (x to x+2, rows y-2 to y) must not overlap the stone
                // at x 33, rows 12 to 14.
                assertTrue(x + 2 < 33 || y < 12 || y - 2 > 14);
            }
        }
        assertTrue(reachable > 0);
        Emulator.call("TileMap", "fillTiles", 33, 14, 1, 3, -1);
        Emulator.call("TileMap", "fillTiles", 30, 14, 3, 3, 11);

        // the hero (4 wide, rows 31 to 34 at 8,34) reaches one tile from any of its tiles
        Object hero = Emulator.unit(0);
        // At 12,29 the unit is two rows above the hero's top row 31, which is out of reach.
        Emulator.place(10, 12, 29);
        assertFalse(marks(hero));
        // At 12,31 it stands next to the hero's right column 11.
        Emulator.place(10, 12, 31);
        assertTrue(marks(hero));
        // Marking an attackable enemy also sets its selected flag.
        assertTrue((Boolean) Emulator.unit(10).getClass().getField("selected").get(Emulator.unit(10)));
        // At x 5 the placed unit still touches the hero's column 8 and at x 4 it does not, so its
        // own width counts too.
        Emulator.place(10, 5, 33);
        assertTrue(marks(hero));
        Emulator.place(10, 4, 33);
        assertFalse(marks(hero));

        Object game = Emulator.game();
        Object enemy = Emulator.unit(12);
        // Rule 0 picks the hero, rule 1 the nearest unit, and rule 2 the weakest: slot 2 once its
        // health is dropped to 10.
        int[] expected = {0, 1, 2};
        Emulator.put(Emulator.unit(2), "health", 10);
        for (int rule = 0; rule < 3; rule++) {
            Emulator.call(game.getClass(), game, "chooseTarget", enemy, rule);
            assertEquals(expected[rule], Emulator.num("GameMain", "targetIndex"));
        }
    }
}
