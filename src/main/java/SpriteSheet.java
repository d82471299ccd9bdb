/*
 * Reads a binary sprite description from a stream, pairs it with a PNG image loaded by name, and
 * draws composed frames onto a Graphics target. load must run before paint, because paint reads
 * the regions and frames that load fills. release drops the image and every array, after which
 * paint fails until load runs again. paint looks up each part's source rectangle, places it
 * against an anchor point, clips it to the GameCanvas screen, and draws it, using the matching
 * DirectGraphics surface when a flip is needed.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    private short imageWidth;
    private short imageHeight;
    /**
     * Source rectangles in the image, four shorts each (x, y, width, height), so region n starts
     * at index n*4.
     */
    private short[] regions;
    /**
     * One array per frame with four shorts per part: region index, flip bits (bit 0 horizontal,
     * bit 1 vertical), x offset and y offset from the anchor.
     */
    private short[][] frames;
    public short[][] sequences;
    /**
     * Two shorts per sequence, at index i*2 and i*2+1.
     */
    public short[] offsets;

    /**
     * Fields are overwritten in stream order, so a second call replaces all data except an image
     * that is already loaded.
     */
    public final void load(DataInputStream file, String name) throws Exception {
        file.skipBytes(2);
        file.skipBytes(2);
        // The image is created only while none is held, so a later load with another name keeps
        // the first image until release clears it.
        if (this.image == null) {
            this.image = Image.createImage("/" + name + ".png");
        }
        this.imageWidth = (short) this.image.getWidth();
        this.imageHeight = (short) this.image.getHeight();
        int _regionsN = file.readInt();
        this.regions = new short[_regionsN * 4];
        int _i;
        for (_i = 0; _i < _regionsN; _i++) {
            // Each int is narrowed to short, so values outside -32768..32767 wrap.
            this.regions[(_i * 4)] = ((short) file.readInt());
            this.regions[(_i * 4 + 1)] = ((short) file.readInt());
            this.regions[(_i * 4 + 2)] = ((short) file.readInt());
            this.regions[(_i * 4 + 3)] = ((short) file.readInt());
        }
        int _framesN = file.readUnsignedByte();
        this.frames = new short[_framesN][];
        for (_i = 0; _i < _framesN; _i++) {
            file.skipBytes(2);
            int _n = file.readUnsignedByte();
            this.frames[_i] = new short[_n * 4];
            for (int _ii = 0; _ii < _n * 4; _ii++) {
                // These values are read unsigned but stored in a short. paint masks the index and
                // flag words with 0xFFFF but uses the offsets as signed, so 65535 acts as -1.
                this.frames[_i][_ii] = ((short) file.readUnsignedShort());
            }
        }
        int _sequencesN = file.readUnsignedByte();
        this.sequences = new short[_sequencesN][];
        this.offsets = new short[_sequencesN * 2];
        for (_i = 0; _i < _sequencesN; _i++) {
            file.skipBytes(1);
            int _n = file.readUnsignedByte();
            this.sequences[_i] = new short[_n];
            for (int _ii = 0; _ii < _n; _ii++) {
                // Entries are little-endian: bytes 0x34 then 0x12 give 0x1234.
                int _n_lo = file.readUnsignedByte();
                int _n_hi = file.readUnsignedByte();
                this.sequences[_i][_ii] = ((short) ((_n_hi << 8) + _n_lo));
            }
            // The arithmetic shift keeps the signed high byte of a big-endian short, so 0xFE00
            // (-512) becomes -2.
            this.offsets[(_i * 2)] = ((short) (file.readShort() >> 8));
            this.offsets[(_i * 2 + 1)] = ((short) (file.readShort() >> 8));
        }
    }

    public final void release() {
        this.image = null;
        this.sequences = null;
        this.frames = null;
        this.regions = null;
        this.offsets = null;
    }

    /**
     * The clip is reset to the full screen at the end, so a clip set by the caller does not
     * survive.
     */
    public final void paint(Graphics _g, int dst_x, int dst_y, boolean mirrored, boolean _flip_v, int _frame) {
        Image _image = this.image;
        short[] _frames = this.frames[_frame];
        for (int i = 0; i < _frames.length; i += 4) {
            // Shifting left by two turns a region index into its first entry, so region 3 starts
            // at 12.
            int _f = (_frames[i] & 0xFFFF) << 2;
            int _flags = _frames[(i + 1)] & 0xFFFF;
            int x = this.regions[_f];
            int y = this.regions[(_f + 1)];
            int w = this.regions[(_f + 2)];
            int h = this.regions[(_f + 3)];
            // A region that runs past the image edge is trimmed. With x 100 and width 40 on a
            // 120-wide image, the width becomes 20; a region that ends up empty is skipped.
            if (x + w > this.imageWidth) {
                w = (short) (this.imageWidth - x);
            }
            if (y + h > this.imageHeight) {
                h = (short) (this.imageHeight - y);
            }
            if ((w <= 0) || (h <= 0)) {
                continue;
            }
            // The whole-sprite flip is XORed with the part's own bit, so a part already flipped in
            // the data is drawn unflipped when the sprite is mirrored.
            boolean _flip_h = mirrored ^ (_flags & 0x1) != 0;
            boolean _flip_v2 = _flip_v ^ (_flags & 0x2) != 0;
            int _x = dst_x;
            int _y = dst_y;
            // Mirroring negates the part offset, and the later subtraction of the width makes the
            // part extend away from the anchor on the opposite side.
            if (mirrored) {
                _x -= _frames[(i + 2)];
            } else {
                _x += _frames[(i + 2)];
            }
            if (_flip_v) {
                _y -= _frames[(i + 3)];
            } else {
                _y += _frames[(i + 3)];
            }
            if (_flip_h) {
                _x -= w;
            }
            if (_flip_v2) {
                _y -= h;
            }
            int _flipflags = getFlipFlags(_flip_h, _flip_v2);
            if ((_x + w < 0) || (_x >= GameCanvas.width) || (_y + h < 0) || (_y >= GameCanvas.height)) {
                continue;
            }
            int _clip_x = _x;
            int _clip_y = _y;
            int _clip_w = w;
            int _clip_h = h;
            // The clip is narrowed to the part's on-screen rectangle, so drawing the whole image
            // paints only this region.
            if (_clip_y < 0) {
                _clip_h += _clip_y - 0;
                _clip_y = 0;
            }
            if (_clip_y + _clip_h > 0 + GameCanvas.height) {
                _clip_h = 0 + GameCanvas.height - _clip_y;
            }
            if (_clip_x < 0) {
                _clip_w += _clip_x;
                _clip_x = 0;
            }
            if (_clip_x + _clip_w > GameCanvas.width) {
                _clip_w = GameCanvas.width - _clip_x;
            }
            _g.setClip(_clip_x, _clip_y, _clip_w, _clip_h);
            _g.clipRect(_clip_x, _clip_y, _clip_w, _clip_h);
            // The whole image is shifted so that the region lands at the part position. Under a
            // horizontal flip, the region's x is measured from the image's right edge: in a
            // 100-wide image, region x 10 with width 20 sits at 70 once flipped.
            _x -= (_flip_h ? this.imageWidth - x - w : x);
            _y -= (_flip_v2 ? this.imageHeight - y - h : y);
            // A flipped part drawn on a target not listed here is not drawn.
            if (_flipflags == 0) {
                _g.drawImage(_image, _x, _y, 20);
            } else if (_g == GameCanvas.bufferGraphics) {
                GameCanvas.directGraphics.drawImage(_image, _x, _y, 20, _flipflags);
            } else if (_g == GameCanvas.topGraphics) {
                GameCanvas.topDirectGraphics.drawImage(_image, _x, _y, 20, _flipflags);
            } else if (_g == GameCanvas.bottomGraphics) {
                GameCanvas.bottomDirectGraphics.drawImage(_image, _x, _y, 20, _flipflags);
            } else if (_g == Unit.scratchGraphics) {
                Unit.scratchDirectGraphics.drawImage(_image, _x, _y, 20, _flipflags);
            }
        }
        _g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        _g.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Both flips together map to a rotation by 180; otherwise the flags combine as horizontal
     * and vertical flips.
     */
    public static final int getFlipFlags(boolean _flip_h, boolean _flip_v) {
        int _flipflags = 0;
        if ((_flip_h) && (_flip_v)) {
            _flipflags = DirectGraphics.ROTATE_180;
        } else {
            _flipflags |= (_flip_h ? DirectGraphics.FLIP_HORIZONTAL : 0);
            _flipflags |= (_flip_v ? DirectGraphics.FLIP_VERTICAL : 0);
        }
        return _flipflags;
    }
}
