package com.amazon.avod.core.subtitle;

/**
 * Represents the type of subtitle feature offered by the product.
 */
public enum SubtitleType {
    AUDIO,
    CAPTION,
    SDH,
    SUBTITLE,
    ;
}
