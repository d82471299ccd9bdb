import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A shooter becomes artillery for gold and wood, and the artillery's hit splashes 10 on
 * every unit near its target.
 */
public class ArtilleryTest {
    /** The hero ends its turn and leaves the go to the shooter in slot 4. */
    static void toShooter() throws Exception {
        for (int slot = 1; slot <= 3; slot++) {
            // State 1 marks slots 1 to 3 as having acted, so ending the hero's turn passes the go
            // to slot 4.
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        Emulator.command(3);
        Emulator.readUntil("GameMain.controlUnit");
        assertEquals(4, Emulator.num("GameMain", "selectedUnit"));
    }

    @Test
    public void transformThenSplash() throws Exception {
        Emulator.play(2);
        Object shooter = Emulator.unit(4);
        toShooter();
        // Command 13 turns the shooter into artillery, type 4, for 150 gold and 100 wood.
        Emulator.command(13);
        Emulator.readUntil("GameMain.controlUnit");
        assertEquals(4, Emulator.of(shooter, "typeId"));
        assertEquals(300 - 150, Emulator.num("GameMain", "gold"));
        assertEquals(200 - 100, Emulator.num("GameMain", "wood"));

        assertEquals(1, Emulator.num("GameMain", "turnCount"));
        toShooter();
        Object ghoul = Emulator.unit(10);
        Object acolyte = Emulator.unit(12);
        Object hero = Emulator.unit(0);
        int heroHealth = Emulator.of(hero, "health");
        // The ghoul and the acolyte are set near each other, so the splash reaches both of them
        // and the hero.
        Emulator.place(10, 9, 37);
        Emulator.place(12, 13, 37);
        Emulator.command(2);
        Emulator.waitIn("GameMain.performMeleeAttack");
        // RIGHT cycles the targets until slot 10, the ghoul, is chosen.
        while (Emulator.num("GameMain", "targetIndex") != 10) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.CONFIRM);
        // read before the enemies move, while their turn's banner shows
        Emulator.readUntil("GameMain.runTurnAnimation");
        // 36 from the artillery, less the ghoul's armor of 3
        assertEquals(60 - 33, Emulator.of(ghoul, "health"));
        // The acolyte and the hero take only the splash of 10.
        assertEquals(55 - 10, Emulator.of(acolyte, "health"));
        assertEquals(heroHealth - 10, Emulator.of(hero, "health"));
    }
}
