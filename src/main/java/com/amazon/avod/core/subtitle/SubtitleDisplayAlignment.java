package com.amazon.avod.core.subtitle;

/**
 * The display-align Attribute Values in Subtitle Formatting Profile
 */
public enum SubtitleDisplayAlignment {

    /**
     * UNRECOGNIZED has a null attribute, so readers of mAttribute must handle null.
     */
    BEFORE("before"), AFTER("after"), CENTER("center"), JUSTIFY("justify"), UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleDisplayAlignment(final String attribute){
        mAttribute = attribute;
    }

}
