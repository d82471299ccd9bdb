/*
 * Starts level 0, presses # twice to turn the health bars off and back on, then opens the minimap
 * with * and leaves it with an ordinary key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** # toggles the health bars, * shows the minimap until a key. */
public class MapKeysTest {
    @Test
    public void healthBarsAndMinimap() throws Exception {
        Emulator.play(0);
        assertEquals(Boolean.TRUE, Emulator.get("Unit", "showHealthBars"));
        Emulator.key('#');
        assertEquals(Boolean.FALSE, Emulator.get("Unit", "showHealthBars"));
        Emulator.key('#');
        assertEquals(Boolean.TRUE, Emulator.get("Unit", "showHealthBars"));
        Emulator.key('*');
        Emulator.waitIn("GameMain.showMinimap");
        Emulator.key(Emulator.UP);
        Emulator.waitIn("GameMain.controlUnit");
        // The pause gives the minimap time to return before the test checks that it is no longer
        // running.
        Thread.sleep(300);
        assertEquals(false, Emulator.in("GameMain.showMinimap"));
    }
}
