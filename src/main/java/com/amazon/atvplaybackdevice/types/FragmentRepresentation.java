package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * How media fragments are addressed.
 */
public enum FragmentRepresentation implements NamedEnum {

    /**
     * Indicates that the fragments are represented by byte offset ranges in a common URL.
     */
    ByteOffsetRange("ByteOffsetRange"),

    /**
     * Indicates that each fragment is stored in a distinct file.
     */
    SeparateFile("SeparateFile");

    /**
     * Serialized form of the representation, which getValue returns unchanged.
     */
    public final String strValue;

    FragmentRepresentation(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
