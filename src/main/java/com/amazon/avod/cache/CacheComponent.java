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
    public final CacheExpiryTriggerer mRefreshTriggerer = new CacheExpiryTriggerer();

    public CacheComponent() {
        mInitLatch = new InitializationLatch(this);
        // A migration object is built on every construction and is not kept in a field.
        new TokenKeyMigration();
    }

    /**
     * @return the triggerer that tells the registered caches of an expiry event.
     */
    public CacheExpiryTriggerer getRefreshTriggerer() {
        this.mInitLatch.checkInitialized();
        return mRefreshTriggerer;
    }
}
