package com.amazon.avod.app.init.components;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.core.InitializationException;

public class ReentrantInitializer$1RunInitialization
implements Runnable {
    public final ReentrantInitializer mInitializer;

    public ReentrantInitializer$1RunInitialization(ReentrantInitializer reentrantInitializer) {
        this.mInitializer = reentrantInitializer;
    }

    @Override
    public void run() {
        // This blocks until dependencies are released and ignores interrupts, so initialize()
        // never runs before the latch opens.
        this.mInitializer.mDependenciesLatch.waitOnInitializationUninterruptibly();
        try {
            this.mInitializer.initialize();
        }
        catch (InitializationException initializationException) {
            // Checked failures go to the app-wide tracker instead of escaping run(). Unchecked
            // exceptions still propagate.
            AppInitializationTracker.SingletonHolder.sInstance.notifyInitializationError(initializationException);
        }
    }
}
