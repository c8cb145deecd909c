/*
 * Names how fragments are laid out and converts to and from the exact strings used in JSON.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enumeration of the different fragment representation types
 */
public enum FragmentRepresentation {
    ByteOffsetRange("ByteOffsetRange"),
    SeparateFile("SeparateFile"),
    Mixed("Mixed"),
    Unknown("Unknown"),
    ;

    public final String strValue;

    private FragmentRepresentation(final String strValue) {
        this.strValue = strValue;
    }

    @JsonCreator
    public static FragmentRepresentation forValue(final String value) {
        // Matching ignores case but not whitespace; null input or no match returns null instead of
        // a default, so callers must check. Example: "separatefile" gives SeparateFile, " Mixed"
        // gives null.
        if (value != null) {
            for (final FragmentRepresentation it : values()) {
                if (value.equalsIgnoreCase(it.getValue())) {
                    return it;
                }
            }
        }
        return null;
    }

    @JsonValue
    public String getValue() {
        return strValue;
    }
}
