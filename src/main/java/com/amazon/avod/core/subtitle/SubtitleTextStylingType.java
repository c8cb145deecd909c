/*
 * Text styling values, each holding its attribute string in mAttribute, with camel-case forms such
 * as "baseContainer"; UNRECOGNIZED is the only constant with a null attribute.
 */
package com.amazon.avod.core.subtitle;

/**
 * Text styling attribute values.
 */
public enum SubtitleTextStylingType {

    NONE("none"),
    CONTAINER("container"),
    BASE("base"),
    BASE_CONTAINER("baseContainer"),
    TEXT("text"),
    TEXT_CONTAINER("textContainer"),
    DELIMITER("delimiter"),
    UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleTextStylingType(final String attribute){
        mAttribute = attribute;
    }

}
