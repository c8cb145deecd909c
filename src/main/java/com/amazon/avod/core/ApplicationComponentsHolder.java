package com.amazon.avod.core;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * Singleton that tracks the one-time initialization with {@link ApplicationComponentsBase},
 * guarded by a mutex and an {@link InitializationLatch}.
 */
public class ApplicationComponentsHolder {

    /**
     * INSTANCE is created on first access to Holder. The JVM's class initialization makes that
     * creation thread-safe without locking.
     */
    public static final class Holder {
        /** The singleton instance. */
        public static final ApplicationComponentsHolder INSTANCE = new ApplicationComponentsHolder();
    }

    /** Provides thread safety and timeout checking helper methods */
    public final InitializationLatch mInitLatch = new InitializationLatch(this);

    /** Provides thread safety for writes to the {@link #mInitLatch} */
    public final Object mMutex = new Object();

    /**
     * Initialize application. Only the first call has an effect; later calls do nothing.
     * @param applicationComponents Representations of application. Contains references to all
     *                              managers, configs, utility classes etc.
     */
    public void initialize(final ApplicationComponentsBase applicationComponents) {
        synchronized (mMutex) {
            // Checked under mMutex, so concurrent callers cannot both start the latch.
            if (!mInitLatch.isInitialized()) {
                mInitLatch.start(30, TimeUnit.SECONDS);
                // This runs after start(), so a null argument throws before complete() and leaves
                // the latch started but not completed.
                Preconditions.checkNotNull(applicationComponents, "applicationComponents");
                mInitLatch.complete();
            }
        }
    }
}
