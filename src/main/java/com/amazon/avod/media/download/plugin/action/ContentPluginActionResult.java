package com.amazon.avod.media.download.plugin.action;

/**
 * Result object meant to be returned by plugins upon completion of their task.
 */
public class ContentPluginActionResult {

    /**
     * Status codes related to content fetching. Purpose is to provide a simple indication of
     * whether the operation was a success, while leaving more detailed error information to the
     * 'Message' property.
     */
    public enum ResultStatus {
        /**
         * Content fetch operation completed successfully.
         */
        Success,
        /**
         * Content fetch operation failed.
         */
        Failure
    }

    /**
     * Creates a new instance of the ContentPluginActionResult class.
     *
     * @param status Status of the operation
     * @param message Additional information
     */
    public ContentPluginActionResult(final ResultStatus status, final String message) {
    }
}
