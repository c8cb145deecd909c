/*
 * Static string checks on MIME types, used by the codec helpers.
 */
package com.telvinex.OSMPUtils;

/**
 * MIME type helpers for the codec checks.
 */
public final class voMimeTypes {
    private voMimeTypes() {}

    public static boolean isAudio(String mimeType) {
        // The check is case-sensitive, so "Audio/aac" is not counted as audio.
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * The RFC 6381 codec prefix of a MIME type, or null for types without one.
     */
    public static String getDefaultCodecFromMimeType(String mimeType) {
        // Matches exactly and case-sensitively. A null mimeType throws NullPointerException from
        // the String switch, and unlisted types such as "audio/opus" give null.
        switch (mimeType) {
            case "video/avc": return "avc1";
            case "video/hevc": return "hev1";
            case "audio/mp4a-latm": return "mp4a";
            case "audio/ac3": return "ac-3";
            case "audio/eac3": return "ec-3";
            default: return null;
        }
    }
}
