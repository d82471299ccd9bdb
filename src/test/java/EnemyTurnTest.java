import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * After the banner, the enemies act: one walks to the nearest player unit by the path
 * search, one walks home, the necromancer weakens instead of striking, Malganus bombards; the
 * armour of the player's turn counts down.
 */
public class EnemyTurnTest {
    static int distance(Object a, Object b) throws Exception {
        return Math.abs(Emulator.of(a, "tileX") - Emulator.of(b, "tileX"))
                + Math.abs(Emulator.of(a, "tileY") - Emulator.of(b, "tileY"));
    }

    @Test
    public void enemiesActByTheirBehaviour() throws Exception {
        Emulator.play(4);
        // every random pick is 1, so the necromancer always chooses the weakening strike
        Emulator.set("GameCanvas", "random", new Random() {
            public int nextInt() {
                return 1;
            }
        });
        Object hero = Emulator.unit(0);
        Object priest = Emulator.unit(4);
        Object abomination = Emulator.unit(11);
        Object fiend = Emulator.unit(12);
        Emulator.place(11, 24, 37);
        Emulator.place(12, 30, 5);
        Emulator.place(13, 15, 34);
        Emulator.place(1, 60, 14);
        // Distances are taken before the enemy turn, so each walk can be checked as getting
        // closer.
        int abominationAway = distance(abomination, priest);
        int fiendAway = Math.abs(Emulator.of(fiend, "tileX") - Emulator.of(fiend, "homeX"));
        // Armour with one turn left runs out at this turn change, so armor must drop to 0.
        Emulator.put(hero, "armorTurns", 1);
        Emulator.put(hero, "armor", 2);
        Emulator.set("Unit", "armorBonus", Integer.valueOf(2));
        for (int slot = 1; slot <= 4; slot++) {
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        Emulator.command(3);
        Emulator.waitIn("GameMain.runTurnAnimation");
        // Read while the banner shows, before the enemies move.
        assertEquals(0, Emulator.of(hero, "armorTurns"));
        assertEquals(0, Emulator.of(hero, "armor"));
        Emulator.readUntil("GameMain.controlUnit");

        assertTrue(distance(abomination, priest) < abominationAway);
        assertTrue(Math.abs(Emulator.of(fiend, "tileX") - Emulator.of(fiend, "homeX")) < fiendAway);
        boolean weakened = false;
        // Any player slot may be the necromancer's target, so slots 0 to 4 are all checked.
        for (int slot = 0; slot <= 4; slot++) {
            weakened |= Emulator.of(Emulator.unit(slot), "weaknessTurns") == 3;
        }
        assertTrue(weakened);
        // the bombard reveals the fog around Malganus
        boolean[] fog = (boolean[]) Emulator.get("TileMap", "fogMask");
        // Row 4, column 65: the mask is indexed as row times mapWidth plus column.
        assertTrue(fog[4 * Emulator.num("TileMap", "mapWidth") + 65]);
    }
}
