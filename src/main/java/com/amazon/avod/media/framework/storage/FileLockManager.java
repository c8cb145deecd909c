package com.amazon.avod.media.framework.storage;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provide means to acquire locks on files.
 */
public class FileLockManager {

    /**
     * Locks are held weakly: a path keeps its lock while anyone still references it or one of its
     * read or write locks, and gets a new lock only once none is left.
     */
    public LoadingCache<String, ReadWriteLock> mLockCache;
    
    public FileLockManager() {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        cacheBuilder.weakValues();
        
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
                return new PathLock();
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

    /**
     * The lock of one path. Its read and write locks reference it, so a caller holding either keeps
     * it, and with it the cache entry, alive.
     */
    private static final class PathLock implements ReadWriteLock {
        private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
        private final Lock mReadLock = new ViewLock(this, mLock.readLock());
        private final Lock mWriteLock = new ViewLock(this, mLock.writeLock());

        @Override
        public Lock readLock() {
            return mReadLock;
        }

        @Override
        public Lock writeLock() {
            return mWriteLock;
        }
    }

    private static final class ViewLock implements Lock {
        /** Only referenced, so that a caller holding this lock keeps its path's lock alive. */
        private final PathLock mOwner;
        private final Lock mDelegate;

        ViewLock(final PathLock owner, final Lock delegate) {
            mOwner = owner;
            mDelegate = delegate;
        }

        @Override
        public void lock() {
            mDelegate.lock();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            mDelegate.lockInterruptibly();
        }

        @Override
        public boolean tryLock() {
            return mDelegate.tryLock();
        }

        @Override
        public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
            return mDelegate.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            mDelegate.unlock();
        }

        @Override
        public Condition newCondition() {
            return mDelegate.newCondition();
        }
    }
    
}
