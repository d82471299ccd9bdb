import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Four pages of help, turned by confirm or back, then a key goes back to the menu. */
public class HelpTest {
    @Test
    public void fourPagesThenTheMenu() throws Exception {
        Emulator.title();
        Emulator.choose(2);
        Emulator.waitIn("TextRenderer.renderText");
        // CONFIRM and BACK both turn a page; FIRE turns the fourth.
        int[] keys = {Emulator.CONFIRM, Emulator.BACK, Emulator.CONFIRM, Emulator.FIRE};
        for (int k : keys) {
            assertTrue(Emulator.in("TextRenderer.renderText"));
            Emulator.key(k);
            Thread.sleep(300);
        }
        // After the fourth page the game waits for one more key before the menu.
        assertTrue(Emulator.in("GameCanvas.waitForKeyPress"));
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.showMenu");
    }
}
