package com.amazon.video.sdk

import java.util.concurrent.Callable

/**
 * State of [PlayerLoaderState] once the Player SDK has been created; it is initialized
 * and ready for use
 */
internal class InitializedStateFunction(
    private val sdk: PlayerSdk
) : (PlayerSdkConfig) -> Callable<PlayerSdk> {
    /**
     * The config is ignored, and every call returns the same already-created instance.
     */
    override fun invoke(config: PlayerSdkConfig): Callable<PlayerSdk> {
        return Callable<PlayerSdk> { sdk }
    }
}
