import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * JOBS 15, victory: wiping out the enemies wins the level; after the result screen the next
 * level starts, and the best level reached is stored.
 */
public class LevelEndTest {
    /** Leaves one enemy, weak, beside the hero, and the hero strikes it. */
    static void win() throws Exception {
        for (int slot = 11; slot < 35; slot++) {
            if (Emulator.unit(slot) != null) {
                Emulator.kill(slot);
            }
        }
        Emulator.put(Emulator.unit(10), "health", 1);
        Emulator.place(10, 12, 31);
        Emulator.command(2);
        Emulator.waitIn("GameMain.performMeleeAttack");
        Emulator.key(Emulator.CONFIRM);
        Emulator.result();
    }

    @Test
    public void victoryLeadsToTheNextLevel() throws Exception {
        Emulator.title();
        Emulator.set("Verifier", "paid", Boolean.TRUE);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.readUntil("GameMain.controlHero");
        win();
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(1, Emulator.num("GameMain", "level"));
        Emulator.readUntil("GameMain.controlHero");
        win();
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(2, Emulator.num("GameMain", "level"));
        assertEquals(1, ((Number) Emulator.call("GameMain", "saveBestLevel", Byte.valueOf((byte) -1))).intValue());
    }
}
