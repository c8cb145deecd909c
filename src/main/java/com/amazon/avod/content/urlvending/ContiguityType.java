/*
 * Names the contiguity values a manifest period can have and maps each to and from its string form
 * for Jackson.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents the Contiguity of the period in the manifest.
 */
public enum ContiguityType {
    Contiguous("Contiguous"),
    Noncontiguous("Noncontiguous"),
    Unknown("Unknown");

    public final String strValue;

    private ContiguityType(final String strValue) {
        this.strValue = strValue;
    }

    @JsonValue
    public String getValue() {
        return strValue;
    }

    @JsonCreator
    public static ContiguityType forValue(final String value) {
        // Matching ignores case, so "noncontiguous" yields Noncontiguous. A null or unrecognised
        // string yields null, not Unknown.
        if (value == null) {
            return null;
        }
        for (ContiguityType type : ContiguityType.values()) {
            if (value.equalsIgnoreCase(type.getValue())) {
                return type;
            }
        }
        return null;
    }
}
