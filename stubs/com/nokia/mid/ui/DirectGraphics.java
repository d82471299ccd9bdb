/*
 * Stand-in for the phone vendor's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves: flipped images through Graphics.drawRegion, and pixels in the 4444 format (ARGB, four
 * bits a channel) through RGB images and the image that the Graphics draws on. Holds only what the
 * game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // javax.microedition.lcdui.game.Sprite transforms
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // Only ROTATE_180 is applied; Nokia's ROTATE_90 and ROTATE_270 are ignored here and draw
        // as no rotation.
        if ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) == ROTATE_180) {
            flipH = !flipH;
            flipV = !flipV;
        }
        int transform = TRANS_NONE;
        if (flipH && flipV) {
            transform = TRANS_ROT180;
        } else if (flipH) {
            transform = TRANS_MIRROR;
        } else if (flipV) {
            transform = TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Draws 4444 pixels; manipulation is 0 at every call, so it is not applied. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // The format argument is not read, so every array is taken as 4444, unlike Nokia, which
        // honours each format it supports.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    argb |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
            }
        }
        // Drawn as an image, so the clip holds and the alpha blends as on the phone.
        graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads pixels of the image that this Graphics draws on, as 4444. MicroEmulator's Graphics
     * gives that image by getImage() (org.microemu.device.DisplayGraphics); it is called by
     * reflection, since the MIDlet class loader holds a copy of that interface of its own.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format) {
        Image image;
        try {
            image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new IllegalStateException("no image behind this Graphics: " + e);
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                int p = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    p |= ((argb >>> (shift * 2 + 4)) & 0xF) << shift;
                }
                pixels[offset + row * scanlength + col] = (short) p;
            }
        }
    }
}
