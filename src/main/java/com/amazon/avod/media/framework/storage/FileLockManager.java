package com.amazon.avod.media.framework.storage;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provide means to acquire locks on files.
 */
public class FileLockManager {

    /**
     * At most 50 locks are cached; an evicted path gets a new lock on its next request.
     */
    private static final int MAXIMUM_LOCK_CACHE_SIZE = 50;
    
    public LoadingCache<String, ReadWriteLock> mLockCache;
    
    public FileLockManager() {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        cacheBuilder.maximumSize(MAXIMUM_LOCK_CACHE_SIZE);
        
        mLockCache = cacheBuilder.build(new CacheLoader<String, ReadWriteLock>() {

            /**
             * Creates a {@link ReadWriteLock} that can be used both to read and write the given file.
             * {@inheritDoc}
             * 
             * @see com.google.common.cache.CacheLoader#load(Object)
             */
            @Override
            public ReadWriteLock load(final String from) throws Exception {
                // The key is ignored: each newly loaded path gets its own new lock.
                return new ReentrantReadWriteLock();
            }
        });
    }
    
    /**
     * Gets the write {@link Lock} to the file.
     * 
     * @param file The file for which to fetch a lock
     * @return An existing non-null Lock object for the specified file.
     */
    public Lock getWriteLock(String file) {
        // This runs pending eviction maintenance before the lookup.
        mLockCache.cleanUp();
        
        // The loader throws no checked exceptions, so the unchecked lookup is enough. Paths are
        // plain strings, so two spellings of one file get different locks.
        ReadWriteLock readWriteLock = mLockCache.getUnchecked(file);
        return readWriteLock.writeLock();
    }
    
}
