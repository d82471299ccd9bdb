/*
 * Loads a sprite description from a stream together with its PNG image, then paints composed
 * frames part by part with per-part flipping and clipping to the GameCanvas screen. load fills the
 * regions and frames that paint relies on, so it has to come first. release nulls the image and
 * every array. Flipped parts go through the DirectGraphics object paired with the target Graphics,
 * and getFlipFlags supplies the flag value.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheetAlt {
    private Image image;
    private short imageWidth;
    private short imageHeight;
    /**
     * Four shorts per region (x, y, width, height) locate each rectangle inside the image.
     */
    private short[] regions;
    /**
     * Per frame, groups of four shorts: region index, flip bits, x offset and y offset.
     */
    private short[][] frames;
    public short[][] sequences;
    public short[] offsets;

    /**
     * Header bytes are skipped unread, and the counts for frames, parts and sequences are single
     * unsigned bytes, so each is at most 255.
     */
    public final void load(DataInputStream file, String name) throws Exception {
        file.skipBytes(2);
        file.skipBytes(2);
        // A previously loaded image is kept, and name is then ignored.
        if (image == null) {
            image = Image.createImage("/" + name + ".png");
        }
        imageWidth = (short) image.getWidth();
        imageHeight = (short) image.getHeight();
        int _regionsN = file.readInt();
        regions = new short[_regionsN * 4];
        int _i;
        for (_i = 0; _i < _regionsN; _i++) {
            regions[_i * 4] = ((short) file.readInt());
            regions[_i * 4 + 1] = ((short) file.readInt());
            regions[_i * 4 + 2] = ((short) file.readInt());
            regions[_i * 4 + 3] = ((short) file.readInt());
        }
        int _framesN = file.readUnsignedByte();
        frames = new short[_framesN][];
        for (_i = 0; _i < _framesN; _i++) {
            file.skipBytes(2);
            int _n = file.readUnsignedByte();
            frames[_i] = new short[_n * 4];
            for (int _ii = 0; _ii < _n * 4; _ii++) {
                // Values above 32767 wrap negative in the short. The region index and flags are
                // masked back in paint, but the offsets stay signed.
                frames[_i][_ii] = ((short) file.readUnsignedShort());
            }
        }
        int _sequencesN = file.readUnsignedByte();
        sequences = new short[_sequencesN][];
        offsets = new short[_sequencesN * 2];
        for (_i = 0; _i < _sequencesN; _i++) {
            file.skipBytes(1);
            int _n = file.readUnsignedByte();
            sequences[_i] = new short[_n];
            for (int _ii = 0; _ii < _n; _ii++) {
                // The low byte comes first, so bytes 0x10 and 0x02 make 0x0210.
                int _n_lo = file.readUnsignedByte();
                int _n_hi = file.readUnsignedByte();
                sequences[_i][_ii] = ((short) ((_n_hi << 8) + _n_lo));
            }
            // The high byte of each signed short is kept: 0x0300 gives 3 and 0xFD00 gives -3.
            offsets[_i * 2] = ((short) (file.readShort() >> 8));
            offsets[_i * 2 + 1] = ((short) (file.readShort() >> 8));
        }
    }

    public final void release() {
        image = null;
        sequences = null;
        frames = null;
        regions = null;
        offsets = null;
    }

    /**
     * Draws the frame at index _sequence with its anchor at dst_x, dst_y. dir and _flip_v mirror
     * the part offsets about the anchor and toggle each part's own flip bits.
     */
    public final void paint(Graphics _g, int dst_x, int dst_y, boolean dir, boolean _flip_v, int _sequence) {
        Image _image = image;
        short[] _frames = frames[_sequence];
        for (int i = 0; i < _frames.length; i += 4) {
            // The index is multiplied by four to reach the region's first entry.
            int _f = (_frames[i] & 0xFFFF) << 2;
            int _foffs = _frames[i + 1] & 0xFFFF;
            int x = regions[_f];
            int y = regions[_f + 1];
            int w = regions[_f + 2];
            int h = regions[_f + 3];
            // Regions are trimmed to the image bounds, and those left empty are not drawn.
            if (x + w > imageWidth) {
                w = (short) (imageWidth - x);
            }
            if (y + h > imageHeight) {
                h = (short) (imageHeight - y);
            }
            if (w <= 0 || h <= 0) {
                continue;
            }
            boolean _flip_h = dir ^ (_foffs & 0x1) != 0;
            boolean _flip_v2 = _flip_v ^ (_foffs & 0x2) != 0;
            int _x = dst_x;
            int _y = dst_y;
            if (dir) {
                _x -= _frames[i + 2];
            } else {
                _x += _frames[i + 2];
            }
            if (_flip_v) {
                _y -= _frames[i + 3];
            } else {
                _y += _frames[i + 3];
            }
            // A flipped part is moved back by its size, so it extends from the anchor in the other
            // direction.
            if (_flip_h) {
                _x -= w;
            }
            if (_flip_v2) {
                _y -= h;
            }
            int _flipflags = getFlipFlags(_flip_h, _flip_v2);
            // Parts entirely outside the screen are skipped before the clip is touched.
            if (_x + w < 0 || _x >= GameCanvas.width
                    || _y + h < 0 || _y >= GameCanvas.height) {
                continue;
            }
            int _clip_x = _x;
            int _clip_y = _y;
            int _clip_w = w;
            int _clip_h = h;
            // The clip is cut down to the visible part of the destination rectangle: a part at y
            // -5 with height 20 gets a clip at 0 with height 15.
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
            // The image origin is moved so the region's corner meets the part position. When
            // flipped, the distance is taken from the far image edge.
            _x -= (_flip_h ? imageWidth - x - w : x);
            _y -= (_flip_v2 ? imageHeight - y - h : y);
            // When no flip is needed, plain drawImage is used. Otherwise the DirectGraphics that
            // belongs to the target is chosen, and unknown targets draw nothing for that part.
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
        // The clip is restored to the whole screen after the last part.
        _g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        _g.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * When both flips are requested, a single rotation value replaces the two flip bits. With no
     * flip the result is 0, which paint uses to pick plain drawImage.
     */
    public static final int getFlipFlags(boolean _flip_h, boolean _flip_v) {
        int _flipflags = 0;
        if (_flip_h && _flip_v) {
            _flipflags = 180;
        } else {
            _flipflags |= (_flip_h ? 8192 : 0);
            _flipflags |= (_flip_v ? 16384 : 0);
        }
        return _flipflags;
    }
}
