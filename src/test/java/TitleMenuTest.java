import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu; up and down move the cursor, back cancels, confirm chooses. */
public class TitleMenuTest {
    @Test
    public void backCancelsAndTheCursorPicksTheEntry() throws Exception {
        Emulator.title();
        Thread.sleep(2700);
        Emulator.key(Emulator.BACK);
        Thread.sleep(1500);
        assertTrue(Emulator.in("GameMain.showMenu"));
        // Back on the title menu stays there and starts no level.
        assertFalse(Emulator.in("GameMain.playLevels"));
        Thread.sleep(2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        // Three down and one up leave the cursor two entries below where it started, the entry
        // that opens help.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.showHelp");
    }
}
