package com.amazon.avod.media.download.plugin.reporting;

/**
 * Top-level error categories.
 */
public enum PluginErrorType {
    /**
     * Download failure.
     */
    DOWNLOAD("DownloadError"),
    /**
     * Playlist is invalid and cannot be parsed.
     */
    PARSE("ParseError"),
    /**
     * An exception occurred that triggered a plugin failure.
     */
    RUNTIME("RuntimeError");

    /**
     * Subtype string reported for the category, for example "ParseError" for PARSE.
     */
    public final String mEventSubtype;

    PluginErrorType(final String eventSubtype) {
        this.mEventSubtype = eventSubtype;
    }

}
