/*
 * The setters return the blender for chaining. getBlendedColor interpolates each of the four 8-bit
 * channels linearly from fromColor to toColor.
 */
package com.lorvetor.newgallery.utils;

/**
 * Blends two ARGB colours channel by channel.
 */
public class ColorBlender {

    private int fromColor;
    private int toColor;
    private float fraction;

    public ColorBlender setFromColor(int color) {
        fromColor = color;
        return this;
    }

    public ColorBlender setToColor(int color) {
        toColor = color;
        return this;
    }

    public ColorBlender setFraction(float fraction) {
        this.fraction = fraction;
        return this;
    }

    public int getBlendedColor() {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (fromColor >>> shift) & 0xff;
            int to = (toColor >>> shift) & 0xff;
            // Each channel is rounded on its own: from 0 to 255 at fraction 0.5 gives 127.5, which
            // rounds to 128.
            color |= Math.round(from + (to - from) * fraction) << shift;
        }
        return color;
    }
}
