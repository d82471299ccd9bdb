import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The payment screen before play. Unpaid, the game returns to the title menu; paid (the
 * test's own call), the unlocked level is raised and stored, and the level is played.
 */
public class PurchaseTest {
    static void newGame() throws Exception {
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.readUntil("GameMain.checkSmsPurchase");
    }

    @Test
    public void unpaidReturnsAndPaidPlays() throws Exception {
        Emulator.title();
        newGame();
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.showMenu");
        assertFalse(Emulator.in("GameMain.playLevels"));
        // An unpaid run leaves savedLevel at -99.
        assertEquals(-99, Emulator.num("GameMain", "savedLevel"));

        Emulator.set("Verifier", "paid", Boolean.TRUE);
        newGame();
        Emulator.key(Emulator.CONFIRM);
        // Only once paid does play reach the player phase.
        Emulator.readUntil("GameMain.runPlayerPhase");
        Emulator.set("GameMain", "savedLevel", Byte.valueOf((byte) 0));
        // loadSmsLevel raises the stored level by one, from 0 to 1.
        Emulator.call("GameMain", "loadSmsLevel");
        assertEquals(1, Emulator.num("GameMain", "savedLevel"));
    }
}
