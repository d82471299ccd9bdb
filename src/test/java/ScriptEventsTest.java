import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The script events of a turn at level 2: the map marker of event 1, the tip page of
 * event 5, the unit that event 6 creates, places and sets on its way, and event 7's dialogue.
 */
public class ScriptEventsTest {
    @Test
    public void markerTipReinforcementDialogue() throws Exception {
        Emulator.play(1);
        // The marker packs two coordinates as a * 1000 + b, here 34 and 6.
        assertEquals(34 * 1000 + 6, ((int[]) Emulator.get("GameMain", "markers"))[0]);
        for (int slot = 1; slot <= 3; slot++) {
            // Units 1 to 3 are set to state 1, so ending the turn moves on to the enemies and the
            // script events.
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        Emulator.command(3);
        Emulator.waitIn("ScriptRunner.showTip");
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("ScriptRunner.showDialog");
        Object ghoul = Emulator.unit(14);
        assertEquals(7, Emulator.of(ghoul, "typeId"));
        assertEquals(1, Emulator.of(ghoul, "teamIndex"));
        assertEquals(2, Emulator.of(ghoul, "behaviour"));
        Emulator.readUntil("GameMain.controlUnit");
        // After those events the turn count has risen to 1.
        assertEquals(1, Emulator.num("GameMain", "turnCount"));
    }
}
