package com.amazon.avod.content.smoothstream.manifest;

/**
 * Enum type representing the different Stream types we support.
 */
public enum StreamType {
   UNSUPPORTED,
   AUDIO,
   VIDEO,
   SUBTITLES,
   IMAGE;
   
    /**
     * Convert an input String to a StreamType, if there is a match.
     */
    public static StreamType fromString(final String targetString) {
        for (final StreamType item : StreamType.values()) {
            // Trims and ignores case, so " video " maps to VIDEO. A null input throws
            // NullPointerException.
            if (targetString.trim().equalsIgnoreCase(item.toString())) {
                return item;
            }
        }
        // Never returns null; unknown names fall back to UNSUPPORTED.
        return UNSUPPORTED;
    }
}
