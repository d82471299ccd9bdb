import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over a SpriteSheet. The sheet's data is read from "/<name>.bin" and its
 * image from "/<name>.png". A negative animation plays the same sequence mirrored.
 */
public final class Sprite {
    private SpriteSheet sheet = new SpriteSheet();

    /** The sequence being played, never negative; mirrored tells the direction. */
    public int animation;
    public boolean mirrored;
    /** When cleared, the animation stops on its last frame instead of starting again. */
    public boolean looping = true;
    /** Turns true once the last frame of the animation has been shown. */
    public boolean finished;
    /** The sheet frame that draw shows, taken from the sequence at the current frame. */
    public int frameOffset;
    private short frame;
    private int frameTime;

    public Sprite(String name) {
        try {
            String path = "/" + name + ".bin";
            DataInputStream file = new DataInputStream(path.getClass().getResourceAsStream(path));
            this.sheet.load(file, name);
            file.close();
            // Starting sequence 0 gives frameOffset a valid value before the first draw.
            this.play(0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an animation from its first frame; every caller asks for that with restart set.
     */
    public final void play(int anim, boolean restart) {
        this.mirrored = anim < 0;
        // -3 plays sequence 3 mirrored; 0 is never mirrored.
        this.animation = this.mirrored ? -anim : anim;
        this.finished = false;
        // This also puts frameTime back to 0, so getFrameTime counts from this start.
        this.setFrame(0, 0);
    }

    public final void draw(Graphics g, int x, int y) {
        this.sheet.paint(g, x, y, this.mirrored, false, this.frameOffset);
    }

    /**
     * Steps one frame; past the last frame the animation is finished, and starts again if it
     * loops.
     */
    public final void advance() {
        // frameTime keeps growing even on a stopped, non-looping animation.
        this.frameTime++;
        // With a four-frame sequence the frames go 0, 1, 2, 3; the step after 3 sets finished and,
        // if looping, goes back to 0.
        if (this.frame + 1 < this.sheet.sequences[this.animation].length) {
            this.setFrame(this.frame + 1, this.frameTime);
        } else {
            this.finished = true;
            // Without looping the frame stays on the last one and finished stays true.
            if (this.looping) {
                this.setFrame(0, this.frameTime);
            }
        }
    }

    public final short getFrame() {
        return this.frame;
    }

    /** Steps taken since the animation started. */
    public final int getFrameTime() {
        return this.frameTime;
    }

    public final void setFrame(int index) {
        this.setFrame(index, this.frameTime);
    }

    public final void setFrame(int index, int time) {
        this.frame = (short) index;
        this.frameTime = time;
        // index must lie inside the current sequence, or the array lookup throws.
        this.frameOffset = this.sheet.sequences[this.animation][index];
    }

    public final void release() {
        this.sheet.release();
    }
}
