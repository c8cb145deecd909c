package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Represents known subtitle tags
 */
public enum SubtitleTag {
    BODY("body"),
    BR("br"),
    DIV("div"),
    HEAD("head"),
    INITIAL("initial"),
    METADATA("metadata"),
    P("p"),
    SPAN("span"),
    TT("tt"),
    STYLE("style"),
    STYLING("styling"),
    LAYOUT("layout"),
    REGION("region"),
    INFORMATION("information"),
    /**
     * Its null tag never matches in findMatch, because equalsIgnoreCase(null) is false. It is
     * reached only as the fallback.
     */
    UNRECOGNIZED(null),
    ;

    public String mTag;

    SubtitleTag(final String tag) {
        mTag = tag;
    }

    /**
     * Checks if the tag references a known subtitle tag
     *
     * @param tag a string
     * @return recognized tag
     */
    public static SubtitleTag findMatch(final String tag) {
        // Matching ignores case, so "BODY" and "Body" both give BODY. A null or unknown name gives
        // UNRECOGNIZED.
        if (tag == null) {
            return UNRECOGNIZED;
        }

        for (final SubtitleTag candidate : SubtitleTag.values()) {
            if (tag.equalsIgnoreCase(candidate.mTag)) {
                return candidate;
            }
        }

        return UNRECOGNIZED;
    }
}
