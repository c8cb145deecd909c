/*
 * Both checks share one prefix test on the MIME string, so anything after the slash doesn't
 * matter.
 */
package com.amazon.avod.media;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Tells the top-level type of a MIME type such as "video/mp4" or "image/png".
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static boolean isImageType(@Nullable final String mimeType) {
        return hasTopLevelType(mimeType, "image/");
    }

    public static boolean isVideoType(@Nullable final String mimeType) {
        return hasTopLevelType(mimeType, "video/");
    }

    private static boolean hasTopLevelType(@Nullable final String mimeType, final String prefix) {
        // Trims and lowercases first, so " Image/PNG" is an image. null is neither an image nor a
        // video.
        return mimeType != null && mimeType.trim().toLowerCase(Locale.US).startsWith(prefix);
    }
}
