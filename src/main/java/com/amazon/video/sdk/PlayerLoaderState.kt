package com.amazon.video.sdk

import java.util.concurrent.Callable

/**
 * Loader state: the first call creates the SDK from the given config, later calls
 * reuse the created SDK
 */
class PlayerLoaderState: (PlayerSdkConfig) -> Callable<PlayerSdk> {
    /**
     * The first call builds the SDK from its config, swaps in a function that returns it, and
     * gives the callable that initializes it. Configs on later calls are ignored.
     */
    var stateFunction: (PlayerSdkConfig) -> Callable<PlayerSdk> = {
        val sdk = PlayerSdkImpl(it)
        this.stateFunction = InitializedStateFunction(sdk)
        PlayerSdkInitializationCallable(sdk)
    }

    override fun invoke(config: PlayerSdkConfig): Callable<PlayerSdk> {
        return stateFunction.invoke(config)
    }
}
