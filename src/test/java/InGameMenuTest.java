import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The menu key while a unit moves opens the in-game menu: back to the game, Save,
 * Assignments, and back to the title menu.
 */
public class InGameMenuTest {
    @Test
    public void gameSaveAssignmentsTitle() throws Exception {
        Emulator.play(0);
        // Entry 0 returns to the game.
        Emulator.gameMenu(0);
        Emulator.waitIn("GameMain.controlUnit");
        // Entry 1 saves.
        Emulator.gameMenu(1);
        Emulator.waitIn("GameMain.controlUnit");
        // the save holds the level
        Emulator.set("GameMain", "level", Integer.valueOf(5));
        Emulator.call("GameMain", "loadLevel");
        assertEquals(0, Emulator.num("GameMain", "level"));
        Emulator.gameMenu(2);
        Emulator.waitIn("GameMain.showAssignments");
        // level 0 has three pages of assignments
        for (int page = 0; page < 3; page++) {
            Emulator.key(Emulator.CONFIRM);
            Thread.sleep(300);
        }
        assertEquals(false, Emulator.in("GameMain.showAssignments"));
        // Entry 4 leaves for the title menu.
        Emulator.gameMenu(4);
        Thread.sleep(1000);
        Emulator.waitIn("GameMain.showMenu");
        assertEquals(false, Emulator.in("GameMain.playLevels"));
    }
}
