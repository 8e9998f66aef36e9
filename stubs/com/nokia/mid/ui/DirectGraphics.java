package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's DirectGraphics, working on the MIDP Graphics it wraps. MIDP draws no
 * translucent shapes, so the alpha of an ARGB colour is dropped.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }
}
