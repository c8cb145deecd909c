/*
 * Font style values, each holding its exact attribute string in mAttribute, such as "italic" for
 * ITALIC.
 */
package com.amazon.avod.core.subtitle;

/**
 * Font style attribute values.
 */
public enum SubtitleFontStyleType {

    NORMAL("normal"),
    ITALIC("italic"),
    OBLIQUE("oblique");

    public final String mAttribute;

    private SubtitleFontStyleType(final String attribute){
        mAttribute = attribute;
    }

}
