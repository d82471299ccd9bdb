import org.junit.Test;

/** The authors page, left with any key. */
public class AuthorsTest {
    @Test
    public void anyKeyGoesBack() throws Exception {
        Emulator.title();
        Emulator.choose(3);
        Emulator.waitIn("GameMain.showAuthors");
        // UP stands for any key here.
        Emulator.key(Emulator.UP);
        Emulator.waitIn("GameMain.showMenu");
    }
}
