import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Victory: wiping out the enemies wins the level; after the result screen the next
 * level starts, and the best level reached is stored.
 */
public class LevelEndTest {
    @Test
    public void victoryLeadsToTheNextLevel() throws Exception {
        Emulator.title();
        // Set before the new game, so level 1 starts without the payment screen.
        Emulator.set("Verifier", "paid", Boolean.TRUE);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.readUntil("GameMain.controlUnit");
        Emulator.win();
        Emulator.result();
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(1, Emulator.num("GameMain", "level"));
        Emulator.readUntil("GameMain.controlUnit");
        Emulator.win();
        Emulator.result();
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(2, Emulator.num("GameMain", "level"));
        // While level 2 runs, the stored best is 1, the last level won.
        assertEquals(1, ((Number) Emulator.call("GameMain", "saveBestLevel", Byte.valueOf((byte) -1))).intValue());
    }
}
