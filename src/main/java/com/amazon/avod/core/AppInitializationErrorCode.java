package com.amazon.avod.core;

/**
 * Provide higher-level error code constants for application initialization errors of varying
 * types. Includes more generic catch-all codes and more specific codes explaining underlying
 * failures.
 */
public enum AppInitializationErrorCode implements InitializationErrorCode {
    /**
     * Specific failure codes. INITIALIZATION_ERROR at the end is the general catch-all for
     * failures that none of these describe.
     */
    COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
    COULD_NOT_FETCH_HOUSEHOLD_DATA,
    COULD_NOT_CREATE_SYNC_ACCOUNT,
    MAP_HOUSEHOLD_DATA_MISMATCH,
    DUPLICATE_USER_FOR_ANDROID_ID,
    DUPLICATE_USER,
    IDENTITY_PERSISTENCE_UPDATE_FAILED,
    IDENTITY_RETRIEVAL_INTERRUPTED,
    IDENTITY_UNKNOWN,
    IDENTITY_PROFILES_FAILURE,
    UNKNOWN_MARKETPLACE_FOR_USER,
    UNKNOWN_USER_FOR_MARKETPLACE,
    UNKNOWN_DEVICE_ID,
    UNKNOWN_DEVICE_TYPE_ID,
    UNSUPPORTED_DEVICE_TYPE_ID,
    NULL_PACKAGE_NAME,
    DOWNLOAD_PERSISTENCE_NOT_READABLE,
    COULD_NOT_CREATE_SHARED_STORAGE,
    NO_SUPPORTED_RENDERER_SCHEMES,

    // General catch-all.
    INITIALIZATION_ERROR
}
