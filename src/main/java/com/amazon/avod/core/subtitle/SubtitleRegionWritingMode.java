/*
 * Writing mode values, each holding its lowercase attribute string, from four-letter "lrtb" to
 * two-letter "tb".
 */
package com.amazon.avod.core.subtitle;

/**
 * Region writing mode attribute values.
 */
public enum SubtitleRegionWritingMode {

    LRTB("lrtb"),
    RLTB("rltb"),
    TBRL("tbrl"),
    TBLR("tblr"),
    LR("lr"),
    RL("rl"),
    TB("tb");

    public final String mAttribute;

    private SubtitleRegionWritingMode(final String attribute){
        mAttribute = attribute;
    }

}
