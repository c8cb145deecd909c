/*
 * Text combine values, "none" or "all", plus UNRECOGNIZED whose mAttribute is null.
 */
package com.amazon.avod.core.subtitle;

/**
 * Text combine attribute values.
 */
public enum SubtitleTextCombineType {

    NONE("none"),
    ALL("all"),
    UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleTextCombineType(final String attribute){
        mAttribute = attribute;
    }

}
