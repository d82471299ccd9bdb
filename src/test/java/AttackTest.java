import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Attack: the target is marked, left and right cycle the targets in reach, the damage
 * follows the rules (attack and upgrade less the defender's defence), a survivor is knocked back
 * and steps in again, a killed unit dies, frees its tiles and runs script event 8.
 */
public class AttackTest {
    @Test
    public void heroHitsAndInfantrymanKills() throws Exception {
        Emulator.play(0);
        // every random pick is 1, so an attack upgrade adds 1
        Emulator.set("GameCanvas", "random", new java.util.Random() {
            public int nextInt() {
                return 1;
            }
        });
        ((int[]) Emulator.get("Unit", "attackUpgrades"))[0] = 1;
        ((int[]) Emulator.get("Unit", "defenceUpgrades"))[1] = 2;
        Object rogue = Emulator.unit(10);
        // This armor of 3 is the bonus counted in the rogue's defence below.
        Emulator.put(rogue, "armor", 3);
        // Both rogues stand in the hero's reach, so there are two targets to cycle.
        Emulator.place(10, 12, 31);
        Emulator.place(11, 5, 31);
        Emulator.command(2);
        Emulator.waitIn("GameMain.performMeleeAttack");
        assertEquals(10, Emulator.num("GameMain", "targetIndex"));
        // right steps to the other rogue in reach, left back to the first, then wraps to the last
        Emulator.key(Emulator.RIGHT);
        assertEquals(11, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.LEFT);
        assertEquals(10, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.LEFT);
        assertEquals(11, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.controlUnit");
        // Arthas hits for 32, and 1 more for the attack upgrade; the rogue's defence is no armor
        // of its type, 2 * 2 for its team's defence upgrade and its armor bonus of 3
        assertEquals(80 - (32 + 1 - (0 + 4 + 3)), Emulator.of(rogue, "health"));
        // After the knockback the rogue steps back onto its tile 12,31.
        assertEquals(12, Emulator.of(rogue, "tileX"));
        assertEquals(31, Emulator.of(rogue, "tileY"));
        // State 1: the hero has acted.
        assertEquals(1, Emulator.of(Emulator.unit(0), "state"));

        // 10 health is below a hit of 26, so the next blow kills.
        Emulator.put(rogue, "health", 10);
        // Selects slot 1, the infantryman, to strike the killing blow.
        Emulator.bar(1);
        Emulator.command(2);
        Emulator.waitIn("GameMain.performMeleeAttack");
        Emulator.key(Emulator.CONFIRM);
        // event 8 of level 0 speaks when slot 10 dies
        Emulator.waitIn("ScriptRunner.showDialog");
        assertEquals(4, Emulator.of(rogue, "state"));
        assertEquals(0, Emulator.of(rogue, "health"));
        // The test expects -12 here once the dead rogue's tiles are freed.
        assertEquals(-12, ((Number) Emulator.call("TileMap", "getTileType", 12, 31)).intValue());
        // two rogues stand yet, so the level goes on
        Emulator.readUntil("GameMain.controlUnit");
    }
}
