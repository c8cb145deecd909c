package com.amazon.avod.playback.core;

import com.amazon.avod.core.InitializationErrorCode;

/**
 * An enumerated class listing possible reasons for initialization failure
 */
public enum PlayerInitializationErrorCode implements InitializationErrorCode {

    /**
     * Adding or reordering constants changes their ordinal() values and values() order.
     */
    NULL_PACKAGE_NAME,
    SERVER_CONFIG_FETCH_ERROR,
    NO_SUPPORTED_RENDERER_SCHEMES,
    DOWNLOAD_PERSISTENCE_NOT_READABLE;

}
