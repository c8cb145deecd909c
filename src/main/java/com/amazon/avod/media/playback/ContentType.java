package com.amazon.avod.media.playback;

/**
 * Classifies the kind of content being played back.
 */
public enum ContentType {
    Feature,
    Trailer,
    LiveStreaming,
    External,
    ;

    /**
     * return true if the requested content type is live or external.
     */
    public static boolean isLive(ContentType contentType) {
        // External counts as live, and a null contentType throws NullPointerException.
        return contentType.equals(ContentType.LiveStreaming) ||
                contentType.equals(ContentType.External);
    }

}
