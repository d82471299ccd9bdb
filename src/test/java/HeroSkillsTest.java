import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero's skills: the summoned heal on a chosen unit, armour for the player's units
 * for three turns, and the resurrection of the dead.
 */
public class HeroSkillsTest {
    /**
     * rights picks the skill: 0 heal, 1 armour, 2 resurrection.
     */
    static void skill(int rights) throws Exception {
        Emulator.command(4);
        Emulator.waitIn("GameMain.chooseSkill");
        for (int i = 0; i < rights; i++) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.CONFIRM);
    }

    @Test
    public void healArmourResurrection() throws Exception {
        Emulator.play(3);
        Object hero = Emulator.unit(0);
        Object footman = Emulator.unit(2);
        // A hurt footman, so the heal can be seen restoring full health.
        Emulator.put(footman, "health", 20);
        skill(0);
        Emulator.waitIn("GameMain.summonHeal");
        // The choice starts on slot 1; one RIGHT moves to the footman in slot 2.
        assertEquals(1, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.CONFIRM);
        // the summon ends the hero's turn; the others end theirs too, and the hero starts the next
        for (int slot = 1; slot <= 3; slot++) {
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        Emulator.readUntil("GameMain.controlUnit");
        assertEquals(1, Emulator.num("GameMain", "turnCount"));
        assertEquals(Emulator.of(footman, "maxHealth"), Emulator.of(footman, "health"));
        // The heal costs 65 of the 255 mana.
        assertEquals(255 - 65, Emulator.of(hero, "mana"));

        // the others have acted, so the hero gets every go
        for (int slot = 1; slot <= 3; slot++) {
            Emulator.put(Emulator.unit(slot), "state", 1);
        }
        skill(1);
        // Putting the hero back to state 0 gives it another go after the cast.
        Emulator.put(hero, "state", 0);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(2, Emulator.of(footman, "armor"));
        assertEquals(3, Emulator.of(footman, "armorTurns"));
        // cast again while it lasts, it starts its three turns again with the one bonus
        Emulator.put(hero, "mana", 200);
        skill(1);
        Emulator.put(hero, "state", 0);
        Emulator.waitIn("GameMain.controlUnit");
        // Still 2: casting again does not add to the bonus.
        assertEquals(2, Emulator.of(footman, "armor"));

        Emulator.put(hero, "mana", 200);
        // A dead footman, in state 4 with no health, for the resurrection.
        Emulator.put(footman, "state", 4);
        Emulator.put(footman, "health", 0);
        skill(2);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(0, Emulator.of(footman, "state"));
        assertEquals(Emulator.of(footman, "maxHealth"), Emulator.of(footman, "health"));

        // with no other living unit to choose, the summon goes back to the command bar
        Emulator.put(hero, "mana", 255);
        Emulator.put(hero, "state", 0);
        Emulator.command(3);
        Emulator.waitIn("GameMain.controlUnit");
        // Kills every other team 0 unit, so the heal has no one to choose.
        for (int slot = 1; slot < 35; slot++) {
            Object u = Emulator.unit(slot);
            if (u != null && Emulator.of(u, "teamIndex") == 0) {
                Emulator.kill(slot);
            }
        }
        skill(0);
        Thread.sleep(1000);
        assertTrue(Emulator.in("GameMain.playerAction"));
        // Mana is unchanged: the summon cost nothing when it went back.
        assertEquals(255, Emulator.of(hero, "mana"));
    }
}
