package com.amazon.avod.core;

/**
 * Receives initialization failures so they are handled at the top level of the application.
 */
public interface AppInitializationListener {
    /**
     * Notify the error to handler at the highest level for handling.
     * @param errorCode The initialization error code.
     */
    void onInitializationError(InitializationErrorCode errorCode);
}
