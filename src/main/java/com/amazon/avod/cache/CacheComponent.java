package com.amazon.avod.cache;

import com.amazon.avod.util.InitializationLatch;

/**
 * Represents a cache which can be refreshed.
 */
public class CacheComponent {
    public static class SingletonHolder {
        public static volatile CacheComponent sInstance = new CacheComponent();
    }

    public final InitializationLatch mInitLatch;

    public CacheComponent() {
        mInitLatch = new InitializationLatch(this);
        // A migration object is built on every construction and is not kept in a field.
        new TokenKeyMigration();
    }

    /*
     * No triggerer is set up; always returns null.
     */
    public CacheExpiryTriggerer getRefreshTriggerer() {
        // The latch is still checked even though the result is always null.
        this.mInitLatch.checkInitialized();
        return null;
    }
}
