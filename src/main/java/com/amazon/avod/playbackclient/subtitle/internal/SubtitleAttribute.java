package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;

/**
 * The enumeration of recognized style attributes
 */
public enum SubtitleAttribute {
    /**
     * The ID attribute for the root and child elements
     */
    ID("id"),
    /**
     * The Language attribute is the standardized language name, this is equivalent to XML lang
     */
    LANGUAGE("lang"),
    /**
     * The handling of whitespaces
     */
    SPACE("space"),
    /**
     * Media Timed Beginning
     */
    BEGIN("begin"),
    /**
     * Media Timed Duration
     */
    DUR("dur"),
    /**
     * Media Timed End
     */
    END("end"),
    REGION("region"),
    STYLE("style"),

    BACKGROUND_COLOR("backgroundColor"),
    COLOR("color"),
    DIRECTION("direction"),
    DISPLAY("display"),
    FONT_FAMILY("fontFamily"),
    FONT_SIZE("fontSize"),
    FONT_STYLE("fontStyle"),
    FONT_WEIGHT("fontWeight"),
    FONT_SHEAR("fontShear"),
    LINE_HEIGHT("lineHeight"),
    RUBY("ruby"),
    RUBY_POSITION("rubyPosition"),
    RB_FONT_SIZE("rbFontSize"),
    TEXT_ALIGN("textAlign"),
    TEXT_DECORATION("textDecoration"),
    TEXT_OUTLINE("textOutline"),
    TEXT_COMBINE("textCombine"),
    TEXT_EMPHASIS("textEmphasis"),
    UNICODE_BIDI("unicodeBidi"),
    VISIBILITY("visibility"),
    WRAP_OPTION("wrapOption"),

    DISPLAY_ALIGN("displayAlign"),
    EXTENT("extent"),
    OPACITY("opacity"),
    ORIGIN("origin"),
    OVERFLOW("overflow"),
    PADDING("padding"),
    POSITION("position"),
    SHOW_BACKGROUND("showBackground"),
    WRITING_MODE("writingMode"),
    Z_INDEX("zIndex"),
    /**
     * UNRECOGNIZED has a null name, so code matching on mAttribute must allow for null.
     */
    UNRECOGNIZED(null);

    /**
     * Holds the attribute name without a namespace prefix; LANGUAGE, for example, holds "lang".
     */
    public String mAttribute;

    SubtitleAttribute(final String xmlAttribute) {
        this.mAttribute = xmlAttribute;
    }

    /**
     * Default values can be reassigned globally for both TTMLv2 and DFXP. These are used if values
     * are not specified or present in Style Sheet elements (including Default Style) or Layout
     * elements (including Default Region).
     */
    public static class Defaults {
        /**
         * Values run horizontal then vertical, so the default region spans 10% to 90% across and
         * 80% to 95% down (origin plus extent).
         */
        public static final Dimension ORIGIN =
                Dimension.from("10% 80%");
        public static final Dimension EXTENT =
                Dimension.from("80% 15%");
    }
}
