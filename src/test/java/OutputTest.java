import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Output ends the MIDlet. */
public class OutputTest {
    @Test
    public void outputEndsTheMidlet() throws Exception {
        Emulator.title();
        Emulator.choose(4);
        Thread.sleep(2000);
        assertFalse(Emulator.in("GameMain.run"));
        // Once the MIDlet ends, the game's MIDlet is no longer the current one.
        assertNotEquals("ExtendTorpedoMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
