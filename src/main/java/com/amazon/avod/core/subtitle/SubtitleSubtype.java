package com.amazon.avod.core.subtitle;

/**
 * Represents the subtype of subtitle feature offered by the product.
 */
public enum SubtitleSubtype {
    /**
     * Plain constants with no attribute string or lookup.
     */
    COMMENTARY, DESCRIPTIVE, DIALOG;
}
