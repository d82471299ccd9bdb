import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 1: the advert screen shows, and a key hands over to the game's canvas and title. */
public class StartTest {
    @Test
    public void advertHandsOverToTheGame() throws Exception {
        Emulator.start();
        assertEquals("AdvertTorpedoLi", Emulator.current().getClass().getName());
        Emulator.key(Emulator.FIRE);
        Emulator.waitIn("GameMain.showMenu");
        assertEquals("GameCanvas", Emulator.current().getClass().getName());
        assertTrue(Emulator.in("GameMain.run"));
    }
}
