import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Music plays on the title, the level 0 briefing and in the level, each its own file;
 * the Sound entry of the in-game menu stops and restarts it.
 */
public class MusicTest {
    static void sound(boolean on) throws Exception {
        // Sound is three entries below the cursor's starting place in the in-game menu.
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.CONFIRM);
        Thread.sleep(300);
        assertEquals(on, Emulator.get("GameMain", "soundOn"));
        assertEquals(on, Emulator.get("GameCanvas", "musicPlaying"));
    }

    @Test
    public void titleBriefingLevelAndSound() throws Exception {
        Emulator.title();
        Object title = Emulator.get("GameCanvas", "musicPlayer");
        assertNotNull(title);
        assertTrue((Boolean) Emulator.get("GameCanvas", "musicPlaying"));
        // Unpaid, a new game goes back to the title menu after the payment screen.
        Emulator.set("Verifier", "paid", Boolean.TRUE);
        // These choose New Game, the first part and the first difficulty.
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.choose(0);
        Emulator.waitIn("GameMain.showBriefing");
        Object briefing = Emulator.get("GameCanvas", "musicPlayer");
        assertNotSame(title, briefing);
        // The briefing music plays once. The level music below loops forever, -1 being the MIDP
        // Player's value for indefinite looping.
        assertEquals(1, Emulator.num("GameCanvas", "musicLoopCount"));
        Emulator.readUntil("GameMain.controlUnit");
        assertNotSame(briefing, Emulator.get("GameCanvas", "musicPlayer"));
        assertEquals(-1, Emulator.num("GameCanvas", "musicLoopCount"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "musicPlaying"));

        // Confirm during the level opens the in-game menu.
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.showMenu");
        sound(false);
        sound(true);
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.controlUnit");
    }
}
