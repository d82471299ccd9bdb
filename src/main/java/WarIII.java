/*
 * Starts the game at most once: the first startApp call stores this MIDlet and its display in
 * static fields and runs GameMain on its own thread, so later calls, such as resuming from pause,
 * change nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WarIII extends MIDlet {
    public static WarIII midletInstance = null;
    public static Display display;
    protected void startApp() {
        if (midletInstance == null) {
            midletInstance = this;
            display = Display.getDisplay(this);
            GameMain gameMain = new GameMain( display);
            new Thread(gameMain).start();
        }
    }
    protected void pauseApp() {
        notifyPaused();
    }
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }              //set current Displayable, and notify we have destroyed

}
