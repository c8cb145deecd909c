/*
 * Show background values; WHEN_ACTIVE keeps the camel-case "whenActive" attribute, and
 * UNRECOGNIZED holds null instead.
 */
package com.amazon.avod.core.subtitle;

/**
 * Show background attribute values.
 */
public enum SubtitleShowBackgroundStatus {

    ALWAYS("always"),
    WHEN_ACTIVE("whenActive"),
    UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleShowBackgroundStatus(final String attribute){
        mAttribute = attribute;
    }
}
