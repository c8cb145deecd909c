package com.amazon.video.sdk.stream;

/**
 * Family of fonts that can be used to render timedText.
 */
public enum TimedTextFontStyle {
    /**
     * Mirrored by name in TimedTextFontStyleMapping.
     */
    DEFAULT,
    MONOSPACE_SERIF,
    PROPORTIONAL_SERIF,
    MONOSPACE_SANS_SERIF,
    PROPORTIONAL_SANS_SERIF,
    CASUAL,
    CURSIVE,
    SMALL_CAPITALS
}
