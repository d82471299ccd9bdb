/**
 * The rectangle that TextRenderer writes a text into, and the colour it writes in.
 */
public final class Panel {
    public int x;
    public int y;
    /**
     * Width and height are kept as given, with no check that they are positive.
     */
    public int width;
    public int height;
    public int color;

    /**
     * The last three values are passed as 0 by every caller and are not used.
     */
    public Panel(int x, int y, int width, int height, int color, int unused1, int unused2, int unused3) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }
}
