import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The hero's death is a defeat that leads back to the title menu; winning level 8 plays
 * its closing dialogue and ends the campaign on the title menu.
 */
public class CampaignEndTest {
    @Test
    public void defeatThenTheLastVictory() throws Exception {
        Emulator.play(4);
        Object hero = Emulator.unit(0);
        // With health 1, a single enemy hit kills the hero.
        Emulator.put(hero, "health", 1);
        // a crypt fiend beside the hero, set on the hero
        Emulator.place(12, 12, 31);
        Emulator.put(Emulator.unit(12), "behaviour", 1);
        // Slots 1 to 4 have acted, so ending the hero's turn hands the go to the enemies.
        for (int slot = 1; slot <= 4; slot++) {
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        Emulator.command(3);
        Emulator.result();
        Emulator.waitIn("GameMain.showMenu");
        assertFalse(Emulator.in("GameMain.playLevels"));
        assertEquals(4, Emulator.of(hero, "state"));

        // Starts campaign part 4 again, the same way play does.
        Emulator.choose(0);
        Emulator.choose(4);
        Emulator.choose(0);
        Emulator.readUntil("GameMain.controlUnit");
        Emulator.win();
        Emulator.waitIn("GameMain.showCutscene");
        Emulator.result();
        Emulator.waitIn("GameMain.showMenu");
        // Waits so that a level loop still running would show on a stack.
        Thread.sleep(1000);
        assertFalse(Emulator.in("GameMain.playLevels"));
        // Called with -1, as elsewhere, to read back the stored best level.
        assertEquals(8, ((Number) Emulator.call("GameMain", "saveBestLevel", Byte.valueOf((byte) -1))).intValue());
    }
}
