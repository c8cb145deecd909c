/*
 * A singleton object hands out futures for the SDK: each getSDK call builds a task from the config
 * through the shared loader state, queues it on the one background thread, and registers a
 * listener with the app initialization tracker before returning the future.
 */
package com.amazon.video.sdk

import amazon.android.di.AppInitializationTracker
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.ThreadFactoryBuilder
import java.util.concurrent.Executors

/**
 * Entry point of the Player SDK: creates the [PlayerSdk] once per process and initializes it in
 * the background.
 */
object PlayerLoader {
    private val loaderState = PlayerLoaderState()

    /**
     * One thread, so a later call's result waits for the first initialization to end. The
     * initialization waits on the main looper, so it must not run there.
     */
    private val executor = MoreExecutors.listeningDecorator(
        Executors.newSingleThreadExecutor(ThreadFactoryBuilder().setNameFormat("PlayerLoader").setDaemon(true).build())
    )

    /**
     * Gets the SDK for the given config. The result, or the failure code of the initialization,
     * reaches the callback given to [ObservableFuture.addListener].
     */
    @JvmStatic
    @Synchronized
    fun getSDK(config: PlayerSdkConfig): ObservableFuture {
        // Runs under the object's lock, as getSDK is synchronized, so concurrent callers reach the
        // loader state and the queue one at a time.
        val callable = loaderState(config)
        val future = ListenableFutureWrappingObservableFuture(
            executor.submit<Any> { callable.call() } as ListenableFuture<Any>
        )
        // Initialization errors reported to the tracker fail the future with their mapped code.
        val tracker = AppInitializationTracker.SingletonHolder.sInstance
        val key = tracker.mLock.lock("PlayerLoader.getSDK")
        try {
            tracker.mRegisteredListeners.add(ListenableFutureInitializationListener(future))
        } finally {
            // In finally, so the tracker's lock is released even if adding the listener throws.
            tracker.mLock.unlock(key)
        }
        return future
    }
}
