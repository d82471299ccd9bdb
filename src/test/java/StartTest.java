import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The advert screen shows, and a key hands over to the game's canvas and title. */
public class StartTest {
    @Test
    public void advertHandsOverToTheGame() throws Exception {
        Emulator.start();
        // The advert screen comes before the game's canvas.
        assertEquals("AdvertTorpedoLi", Emulator.current().getClass().getName());
        // paused and resumed on the advert, before the game's screen exists
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.key(Emulator.FIRE);
        // The handover runs on another thread, so the test waits until the title menu is reached.
        Emulator.waitIn("GameMain.showMenu");
        assertEquals("GameCanvas", Emulator.current().getClass().getName());
        assertTrue(Emulator.in("GameMain.run"));
    }
}
