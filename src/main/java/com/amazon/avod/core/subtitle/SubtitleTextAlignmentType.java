package com.amazon.avod.core.subtitle;

/**
 * Text alignment attribute values.
 */
public enum SubtitleTextAlignmentType {

    LEFT("left"),
    RIGHT("right"),
    CENTER("center"),
    START("start"),
    END("end"),
    JUSTIFY("justify"),
    UNRECOGNIZED(null);

    public final String mAttribute;

    private SubtitleTextAlignmentType(final String attribute){
        mAttribute = attribute;
    }

    /**
     * Look up the applicable SubtitleTextAlignmentType enum for the declared textAlign text.
     *
     * @param alignmentText parsed textAlign text to be matched
     *
     * @return the SubtitleTextAlignmentType matching the declared alignment text
     */
    public static SubtitleTextAlignmentType findMatch(String alignmentText) {
        // Null input returns UNRECOGNIZED rather than throwing.
        if ( alignmentText == null ) {
            return SubtitleTextAlignmentType.UNRECOGNIZED;
        }

        for ( SubtitleTextAlignmentType align : SubtitleTextAlignmentType.values() ) {
            // Matching ignores case, so "Center" and "CENTER" both give CENTER. UNRECOGNIZED's
            // attribute is null and equalsIgnoreCase(null) is false, so it is only ever the
            // fallback.
            if (alignmentText.equalsIgnoreCase(align.mAttribute)) {
                return align;
            }
        }

        return SubtitleTextAlignmentType.UNRECOGNIZED;
    }
}
