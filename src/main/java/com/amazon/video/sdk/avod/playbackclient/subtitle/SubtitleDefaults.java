/*
 * Holds constant colours and one static helper; the private constructor keeps the class from being
 * instantiated.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import android.graphics.Color;

/**
 * Default subtitle colours and the conversion of a preset colour and opacity to ARGB.
 */
public final class SubtitleDefaults {
    /**
     * Opaque white text.
     */
    public static final int TEXT_ARGB_COLOR = Color.WHITE;
    /**
     * Opaque black behind the text.
     */
    public static final int BACKGROUND_ARGB_COLOR = Color.BLACK;
    /**
     * No window around the text.
     */
    public static final int WINDOW_ARGB_COLOR = Color.TRANSPARENT;

    private SubtitleDefaults() {
    }

    /**
     * @param color the colour; its alpha is replaced.
     * @param opacity from 0 (transparent) to 1 (opaque).
     * @return the colour with the alpha of the opacity.
     */
    public static int toArgbColor(final int color, final float opacity) {
        // Opacity is scaled to 0-255 and rounded: 0.5 gives round(127.5) = 128 and 1 gives 255,
        // while red, green and blue are copied from the input.
        return Color.argb(Math.round(opacity * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
