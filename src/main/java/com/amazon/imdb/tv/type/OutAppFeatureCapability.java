/*
 * Enumerates feature capability values, and each constant stores a rawValue string equal to its
 * own name, including $UNKNOWN.
 */
package com.amazon.imdb.tv.type;

/**
 * The valid values of OutAppFeatureCapability
 */
public enum OutAppFeatureCapability {
    FIREOS_LIBRARY_CARD("FIREOS_LIBRARY_CARD"),

    $UNKNOWN("$UNKNOWN");

    public final String rawValue;

    OutAppFeatureCapability(String rawValue) {
        this.rawValue = rawValue;
    }
}
