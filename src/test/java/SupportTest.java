import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Buying an attack upgrade, Muradin's thunder, transforming an infantryman into a
 * knight, and a healer healing an ally.
 */
public class SupportTest {
    @Test
    public void buyThunderTransformHeal() throws Exception {
        Emulator.play(3);
        Emulator.command(14);
        Emulator.waitIn("GameMain.buyUpgrades");
        Emulator.key(Emulator.CONFIRM);
        Emulator.waitIn("GameMain.controlUnit");
        assertEquals(1, ((int[]) Emulator.get("Unit", "attackUpgrades"))[0]);
        // The attack upgrade costs 100 gold and 50 wood, taken from 350 and 300.
        assertEquals(350 - 100, Emulator.num("GameMain", "gold"));
        assertEquals(300 - 50, Emulator.num("GameMain", "wood"));

        // a ghoul beside Muradin
        Object ghoul = Emulator.unit(10);
        Emulator.place(10, 8, 28);
        Emulator.command(30);
        Emulator.readUntil("GameMain.controlUnit");
        // Thunder leaves the ghoul in state 4 and costs Muradin, slot 1, 75 of his 250 mana.
        assertEquals(4, Emulator.of(ghoul, "state"));
        assertEquals(250 - 75, Emulator.of(Emulator.unit(1), "mana"));

        Object footman = Emulator.unit(2);
        Emulator.command(13);
        Emulator.readUntil("GameMain.controlUnit");
        // Transforming makes type 3 with size 4 and costs 200 gold.
        assertEquals(3, Emulator.of(footman, "typeId"));
        assertEquals(4, Emulator.of(footman, "size"));
        assertEquals(250 - 200, Emulator.num("GameMain", "gold"));

        // the knight beside the healer, wounded
        Emulator.place(2, 12, 37);
        Emulator.put(footman, "health", 100);
        Emulator.command(29);
        Emulator.waitIn("GameMain.healAlly");
        assertEquals(2, Emulator.num("GameMain", "targetIndex"));
        Emulator.key(Emulator.CONFIRM);
        Emulator.readUntil("GameMain.controlUnit");
        // The heal adds 30: 100 becomes 130.
        assertEquals(130, Emulator.of(footman, "health"));
    }
}
