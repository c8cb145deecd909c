/*
 * Pairs each public subtitle font family with the SubtitlePreset font of the same name. A chosen
 * style can then be expressed as a preset font.
 */
package com.amazon.video.sdk.stream;

import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;

public enum TimedTextFontStyleMapping {
    /**
     * DEFAULT has no preset of the same name, so it maps to UNDEFINED instead.
     */
    DEFAULT(SubtitlePreset.Font.UNDEFINED),
    MONOSPACE_SERIF(SubtitlePreset.Font.MONOSPACE_SERIF),
    PROPORTIONAL_SERIF(SubtitlePreset.Font.PROPORTIONAL_SERIF),
    MONOSPACE_SANS_SERIF(SubtitlePreset.Font.MONOSPACE_SANS_SERIF),
    PROPORTIONAL_SANS_SERIF(SubtitlePreset.Font.PROPORTIONAL_SANS_SERIF),
    CASUAL(SubtitlePreset.Font.CASUAL),
    CURSIVE(SubtitlePreset.Font.CURSIVE),
    SMALL_CAPITALS(SubtitlePreset.Font.SMALL_CAPITALS);

    TimedTextFontStyleMapping(SubtitlePreset.Font font) {
        this.font = font;
    }

    public final SubtitlePreset.Font font;
}
