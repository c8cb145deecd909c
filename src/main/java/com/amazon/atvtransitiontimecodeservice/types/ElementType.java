/*
 * Lists two element kinds, INTRO and RECAP, each with a wire string identical to its constant
 * name.
 */
package com.amazon.atvtransitiontimecodeservice.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ElementType implements NamedEnum {
    INTRO("INTRO"),
    RECAP("RECAP");

    public final String strValue;

    private ElementType(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
