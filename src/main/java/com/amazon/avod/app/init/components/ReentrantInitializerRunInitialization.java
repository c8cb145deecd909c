/*
 * Runnable that waits on an initializer's dependency latch, then calls its initialize method and
 * passes any checked initialization failure to the app-wide initialization tracker.
 */
package com.amazon.avod.app.init.components;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.core.InitializationException;

/**
 * Runs an initializer once its dependencies latch opens; the loader starts it on a thread of its own.
 */
public class ReentrantInitializerRunInitialization
implements Runnable {
    /**
     * The latch and initialize are both reached through this field, which the constructor does not
     * null-check.
     */
    public final ReentrantInitializer mInitializer;

    public ReentrantInitializerRunInitialization(ReentrantInitializer reentrantInitializer) {
        this.mInitializer = reentrantInitializer;
    }

    @Override
    public void run() {
        // This blocks until dependencies are released and ignores interrupts, so initialize()
        // never runs before the latch opens.
        this.mInitializer.mDependenciesLatch.waitOnInitializationUninterruptibly();
        try {
            // Runs on the thread that called run, and only after the wait has returned.
            this.mInitializer.initialize();
        }
        catch (InitializationException initializationException) {
            // Checked failures go to the app-wide tracker instead of escaping run(). Unchecked
            // exceptions still propagate.
            AppInitializationTracker.SingletonHolder.sInstance.notifyInitializationError(initializationException);
        }
    }
}
