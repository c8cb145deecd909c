/*
 * Pairs each subtitle color name with its packed ARGB int from android.graphics.Color.
 */
package com.amazon.video.sdk.stream;

import android.graphics.Color;

public enum TimedTextColorMapping {
    WHITE(Color.WHITE),
    BLACK(Color.BLACK),
    RED(Color.RED),
    GREEN(Color.GREEN),
    BLUE(Color.BLUE),
    YELLOW(Color.YELLOW),
    MAGENTA(Color.MAGENTA),
    CYAN(Color.CYAN);

    TimedTextColorMapping(int color) {
        this.color = color;
    }

    public final int color;

    /**
     * Returns the same value as the public color field.
     */
    public final int getColor() {
        return this.color;
    }
}
