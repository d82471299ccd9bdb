import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Blood heals 150 once, harvest on a gold field adds 50 up to 999, end turn, and demons
 * give 200 mana once.
 */
public class SuppliesTest {
    /**
     * The command bar holds seven entries.
     */
    static boolean onBar(int code) throws Exception {
        for (int i = 0; i < 7; i++) {
            if (Emulator.bar()[i] == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bloodHarvestEndTurnDemons() throws Exception {
        Emulator.play(0);
        Object hero = Emulator.unit(0);
        Emulator.put(hero, "health", 50);
        Emulator.command(0);
        Emulator.waitIn("GameMain.controlUnit");
        // Blood heals 150: 50 + 150 = 200.
        assertEquals(200, Emulator.of(hero, "health"));
        assertFalse((Boolean) Emulator.get("GameMain", "bloodAvailable"));

        Emulator.set("GameMain", "gold", Integer.valueOf(990));
        Emulator.command(12);
        Thread.sleep(1500);
        Emulator.waitIn("GameMain.controlUnit");
        // Harvest adds 50 to 990 but stops at 999.
        assertEquals(999, Emulator.num("GameMain", "gold"));
        // Harvesting ends unit 1's move, setting state 1.
        assertEquals(1, Emulator.of(Emulator.unit(1), "state"));

        // the hero gets another go after the second infantryman ends its turn
        Emulator.put(hero, "state", 0);
        Emulator.put(hero, "mana", 0);
        Emulator.command(3);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(1, Emulator.of(Emulator.unit(2), "state"));
        assertEquals(0, Emulator.num("GameMain", "selectedUnit"));
        // Once used, blood (0) is no longer offered on the bar.
        assertFalse(onBar(0));
        Emulator.command(1);
        Thread.sleep(800);
        // Demons give 200 mana to a hero at 0.
        assertEquals(200, Emulator.of(hero, "mana"));
        assertFalse((Boolean) Emulator.get("GameMain", "demonsAvailable"));
        // no unit is ready, so the enemies move and the next turn comes
        Emulator.readUntil("GameMain.controlUnit");
        assertEquals(1, Emulator.num("GameMain", "turnCount"));
    }
}
