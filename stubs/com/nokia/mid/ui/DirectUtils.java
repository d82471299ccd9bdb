/*
 * Stand-in for the phone vendor's UI extension (com.nokia.mid.ui), which no package registry
 * serves: a small working replacement on MIDP 2.0 Graphics, holding only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
