package com.amazon.avod.threading.internal;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decorating ThreadFactory used to set a meaningful thread name and priority on newly created threads.
 */
public class NamedThreadFactory implements ThreadFactory {
    public static final Cache<Thread, String> NAMED_THREADS_CACHE;

    static {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        // Weak keys let a thread drop out once nothing else references it, so registering it here
        // never keeps it alive.
        cacheBuilder.weakKeys();
        NAMED_THREADS_CACHE = cacheBuilder.build();
    }

    public final ThreadFactory mThreadFactory;
    public final String mThreadName;
    public final int mThreadPriority;
    public final AtomicLong mThreadCount = new AtomicLong(0);

    /**
     * Creates a new {@link ThreadFactory} using the given {@code threadName}.
     * Each created {@link Thread} will have the form '{@code threadName}-threadNumber', where threadNumber is monotonically increasing.
     * @param threadName Name to assign to the spawned threads.
     * @param threadFactory Base delegate ThreadFactory used to spawn threads.
     * @param threadPriority Priority of the spawned threads. Must be greater than 0.
     */
    public NamedThreadFactory(final String threadName, final ThreadFactory threadFactory, final int threadPriority) {
        mThreadName = Preconditions.checkNotNull(threadName, "threadName");
        // Only the lower bound is checked here; setPriority rejects values above
        // Thread.MAX_PRIORITY when a thread is created.
        Preconditions.checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        mThreadPriority = threadPriority;
        mThreadFactory = Preconditions.checkNotNull(threadFactory, "threadFactory");
    }

    @Override
    public Thread newThread(final Runnable r) {
        final Thread newThread = mThreadFactory.newThread(r);
        // The counter starts at 0, so a factory named "Decoder" yields "Decoder-0", then
        // "Decoder-1".
        newThread.setName(String.format(Locale.US, "%s-%s", mThreadName, mThreadCount.getAndIncrement()));
        // The value is never read; the static cache serves as a weak set of threads made by every
        // instance.
        NAMED_THREADS_CACHE.put(newThread, "NotNeeded");
        if (mThreadPriority != Thread.NORM_PRIORITY) {
            newThread.setPriority(mThreadPriority);
        }
        return newThread;
    }
}
