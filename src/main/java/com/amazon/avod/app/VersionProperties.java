package com.amazon.avod.app;

import com.amazon.avod.util.InitializationLatch;

/**
 * Stores the version number
 */
public class VersionProperties {

    /** Singleton that handle the initialization of this class. */
    public static class SingletonHolder {
        public static final VersionProperties INSTANCE = new VersionProperties();
    }

    /** Object to drive the initialization of this class. */
    public final InitializationLatch mInitializationLatch;
    /** Version Number */
    public int mVersionNumber;

    public VersionProperties() {
        // Initialized variables go above this.
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Returns the version number.
     */
    public int getVersionNumber() {
        // Reading and writing both go through the latch check, so neither may happen before
        // initialization. Until a value is set, the field holds its default of 0.
        mInitializationLatch.checkInitialized();
        return mVersionNumber;
    }

    /**
     * Sets version number
     */
    public void setVersionNumber(final int versionNumber) {
        mInitializationLatch.checkInitialized();
        this.mVersionNumber = versionNumber;
    }
}
