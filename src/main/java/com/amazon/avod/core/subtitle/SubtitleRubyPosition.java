/*
 * Ruby position values with their attribute strings; UNRECOGNIZED holds a null mAttribute, so
 * readers of the field must allow null.
 */
package com.amazon.avod.core.subtitle;

/**
 * Ruby position attribute values.
 */
public enum SubtitleRubyPosition {

    AFTER("after"),
    BEFORE("before"),
    OUTSIDE("outside"),
    UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleRubyPosition(final String attribute){
        mAttribute = attribute;
    }
}
