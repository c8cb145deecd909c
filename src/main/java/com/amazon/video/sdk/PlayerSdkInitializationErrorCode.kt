/*
 * Lists the failure codes for player initialization, reports each code as its enum name, and maps
 * the playback core's initialization codes onto these codes.
 */
package com.amazon.video.sdk

import com.amazon.avod.playback.core.PlayerInitializationErrorCode
import com.amazon.avod.util.Preconditions2

/**
 * Error code defined to indicate failure modes of player initialization.
 */
public enum class PlayerSdkInitializationErrorCode : FailureErrorCode {
    NULL_PACKAGE_NAME,
    SERVER_CONFIG_FETCH_ERROR,
    NO_SUPPORTED_RENDERER_SCHEMES,
    DOWNLOAD_PERSISTENCE_NOT_READABLE,
    UNKNOWN_ERROR;

    /**
     * Returns the constant's name, so renaming a constant changes the code string that callers
     * see.
     */
    public override fun errorCode(): String {
        return name
    }

    /**
     * The map is built when the companion is initialized and is passed through
     * Preconditions2.checkFullKeyMapping together with the source enum class. UNKNOWN_ERROR
     * appears in no entry, so a lookup never returns it.
     */
    public companion object {
        /**
         * Maps from a [PlayerInitializationErrorCode] to a [PlayerSdkInitializationErrorCode].
         */
        public val playerInitializationErrorToSdkErrorMap: HashMap<PlayerInitializationErrorCode, PlayerSdkInitializationErrorCode> =
            Preconditions2.checkFullKeyMapping(
                PlayerInitializationErrorCode::class.java,
                hashMapOf(
                    PlayerInitializationErrorCode.NULL_PACKAGE_NAME to
                        PlayerSdkInitializationErrorCode.NULL_PACKAGE_NAME,
                    PlayerInitializationErrorCode.SERVER_CONFIG_FETCH_ERROR to
                        PlayerSdkInitializationErrorCode.SERVER_CONFIG_FETCH_ERROR,
                    PlayerInitializationErrorCode.NO_SUPPORTED_RENDERER_SCHEMES to
                        PlayerSdkInitializationErrorCode.NO_SUPPORTED_RENDERER_SCHEMES,
                    PlayerInitializationErrorCode.DOWNLOAD_PERSISTENCE_NOT_READABLE to
                        PlayerSdkInitializationErrorCode.DOWNLOAD_PERSISTENCE_NOT_READABLE
                )
            )
    }
}
