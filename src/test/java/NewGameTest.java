import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The part menu offers the parts up to the best level reached, the difficulty lowers the
 * player's health, and cancelling either menu returns to the title menu.
 */
public class NewGameTest {
    static void back() throws Exception {
        Emulator.waitIn("GameMain.showMenu");
        Thread.sleep(2700);
        Emulator.key(Emulator.BACK);
    }

    @Test
    public void partAndDifficulty() throws Exception {
        Emulator.title();
        Emulator.call("GameMain", "saveBestLevel", Byte.valueOf((byte) 2));
        Emulator.call("GameMain", "saveBestLevel", Byte.valueOf((byte) 2));
        Emulator.choose(0);
        back();
        Emulator.choose(0);
        Emulator.choose(0);
        back();
        Thread.sleep(1500);
        // Cancelling the difficulty menu starts no level.
        assertFalse(Emulator.in("GameMain.playLevels"));
        Emulator.choose(0);
        Emulator.choose(3);
        Emulator.choose(3);
        Emulator.waitIn("GameMain.showBriefing");
        assertEquals(2, Emulator.num("GameMain", "level"));
        assertEquals(3, Emulator.num("GameMain", "difficulty"));
        // Difficulty 3 scales the hero's 230 health by 970/1000, which is 223 in integer math.
        assertEquals(230 * 970 / 1000, Emulator.of(Emulator.unit(0), "maxHealth"));
    }
}
