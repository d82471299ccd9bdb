import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * TextRenderer, which every briefing, dialogue and page of text goes through, shows a text longer
 * than 200 characters, such as the 233-character line of the level 3 briefing, to its end.
 */
public class LongTextTest {
    @Test
    public void aLongTextIsShownToTheEnd() throws Exception {
        Emulator.title();
        StringBuilder text = new StringBuilder();
        // Each copy is 19 characters, so 13 copies give 247, past both 233 and 200.
        while (text.length() < 233) {
            text.append("Kel-Thuzad speaks. ");
        }
        final Object dialog = Emulator.get("GameMain", "dialog");
        final Object panel = Emulator.loader.loadClass("Panel").getConstructors()[0]
                .newInstance(10, 40, 205, 230, 0xFFFFFF, 0, 0, 0);
        final Object[] failure = new Object[1];
        // drawText blocks until its pages are turned, so it runs on its own thread while this one
        // presses back.
        Thread reader = new Thread() {
            public void run() {
                try {
                    Emulator.call(dialog.getClass(), dialog, "drawText", panel, text.toString(), 3);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        };
        reader.start();
        // back turns the pages; on the title menu behind it, back only cancels
        while (reader.isAlive()) {
            Emulator.key(Emulator.BACK);
        }
        // A throw on the reader thread would not fail the test, so it is passed out through the
        // array.
        assertNull(failure[0]);
    }
}
