/*
 * Groups fixed log texts for the content fetcher plugins in the DownloadError enum, whose
 * constants each carry their readable message in mError; the outer class only serves as a
 * namespace for it.
 */
package com.amazon.avod.media.download.plugin;

/**
 * Texts the content fetcher plugins log.
 */
public final class PluginLogConstants {
    /**
     * Private, so the holder class is never instantiated.
     */
    private PluginLogConstants() {
    }

    /**
     * Each constant carries fixed readable text, kept in mError.
     */
    public enum DownloadError {
        NO_DATA_CONNECTION("No data connection"),
        NULL_FILE("Null File"),
        NULL_URL("Null Url"),
        INVALID_FILE("Invalid File"),
        EMPTY_URL("Empty Url"),
        INVALID_URL("Invalid Url")
        ;
        /**
         * Fixed per-constant text, set once in the constructor.
         */
        public final String mError;

        DownloadError(final String error) {
            mError = error;
        }
    }
}
