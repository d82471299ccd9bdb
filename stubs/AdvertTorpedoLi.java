/*
 * Stand-in for the advert service that showed a screen before the game: one plain screen that
 * fetches and shows no advert. Any key hands over to the game through
 * ExtendTorpedoMidlet.startOriginApp().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance = null;
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    /** The advert screen is always shown first. */
    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Advert", 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("Press a key", 4, 24, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hands over on a thread of its own: startOriginApp waits until the game's screen is shown,
     * and the screen changes on the event thread that calls this.
     */
    protected void keyPressed(int keyCode) {
        new Thread() {
            public void run() {
                midlet.startOriginApp();
            }
        }.start();
    }
}
