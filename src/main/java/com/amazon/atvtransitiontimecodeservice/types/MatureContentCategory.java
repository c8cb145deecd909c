/*
 * Names four categories of mature content; getValue returns each constant's stored string, which
 * is spelled the same as the constant, including SUBSTANCE_USE.
 */
package com.amazon.atvtransitiontimecodeservice.types;

import com.amazon.avod.util.json.NamedEnum;

public enum MatureContentCategory implements NamedEnum {
    VIOLENCE("VIOLENCE"),
    PROFANITY("PROFANITY"),
    NUDITY("NUDITY"),
    SUBSTANCE_USE("SUBSTANCE_USE");

    public final String strValue;

    private MatureContentCategory(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
