package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.threading.internal.ProfiledScheduledThreadPoolExecutor;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Used to configure a {@link ScheduledThreadPoolExecutor} before calling build.
 */
public class ScheduledExecutorBuilder {
    public final String mName;
    public Profiler.TraceLevel mTraceLevel = Profiler.TraceLevel.INFO;
    /**
     * The expiry quantity and unit below are only applied when this is true.
     */
    public boolean mAllowCoreThreadExpiry = false;
    public long mCoreThreadExpiryTimeQuantity = 0;
    public TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    public int mThreadPoolSize = 1;
    public RejectedExecutionHandler mRejectedExecutionHandler;
    public int mThreadPriority = Thread.NORM_PRIORITY;

    public ScheduledExecutorBuilder(final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Creates a new builder named by the given prefix followed by the subsequent arguments, joined with ":".
     */
    public static ScheduledExecutorBuilder newBuilder(final String prefix, final String... subsequent) {
        // Null elements of subsequent are not checked and are appended as "null". For example,
        // ("Player", "Audio", "1") names the builder "Player:Audio:1".
        Preconditions.checkNotNull(prefix, "name");

        // If we have no subsequent values use the existing.
        if (subsequent == null || subsequent.length == 0) {
            return new ScheduledExecutorBuilder(prefix);
        }

        // Otherwise append to the string builder.
        StringBuilder builder = new StringBuilder(prefix);
        for (String value : subsequent) {
            builder.append(":").append(value);
        }

        return new ScheduledExecutorBuilder(builder.toString());
    }

    /**
     * Creates a new builder with the simple name of the object's class.
     *
     * If given a Class, uses that class's simple name.
     */
    public static ScheduledExecutorBuilder newBuilderFor(final Object object, final String... subsequent) {
        Preconditions.checkNotNull(object, "object");
        // A Class argument is named by its own simple name rather than "Class".
        if (object instanceof Class) {
            return newBuilder(((Class) object).getSimpleName(), subsequent);
        } else {
            return newBuilder(object.getClass().getSimpleName(), subsequent);
        }
    }

    /**
     * Configures the executor to allow core threads (the threads maintained in the base pool)
     * to time out when they have been idle for longer than the given time.
     *
     * @param timeQuantity The amount of idle time after which a base pool thread may end,
     *                     as measured by the product of timeQuantity and timeUnit.
     * @param timeUnit The unit of timeQuantity.
     * @see ScheduledThreadPoolExecutor#allowCoreThreadTimeOut(boolean)
     */
    public ScheduledExecutorBuilder allowCoreThreadExpiry(final long timeQuantity, final TimeUnit timeUnit) {
        // Zero passes this check but fails in build(), where a zero keep-alive cannot enable core
        // timeouts.
        mCoreThreadExpiryTimeQuantity = Preconditions2.checkNonNegative(timeQuantity, "time");
        mCoreThreadExpiryTimeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
        mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * Configures the executor to allow core threads (the threads maintained in the base pool)
     * to time out after being idle for 500 milliseconds.
     *
     * @see ScheduledExecutorBuilder#allowCoreThreadExpiry
     */
    public ScheduledExecutorBuilder withDefaultCoreThreadExpiry() {
        mCoreThreadExpiryTimeQuantity = 500;
        mCoreThreadExpiryTimeUnit = TimeUnit.MILLISECONDS;
        mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * Configures the ScheduledExecutorService to operate with a fixed thread pool size.
     * Defaults to one.
     */
    public ScheduledExecutorBuilder withFixedThreadPoolSize(final int threadPoolSize) {
        Preconditions.checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * Configures the profiler trace level used for tasks run by the executor.
     * Defaults to INFO.
     */
    public ScheduledExecutorBuilder withProfilerTraceLevel(final Profiler.TraceLevel traceLevel) {
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Each call creates a new executor from the field values at that moment; later setter calls do
     * not change it.
     */
    public ScheduledThreadPoolExecutor build() {
        // Thread names leave out quotes and spaces.
        final String threadNamePrefix = mName.replace("\"", "").replace(" ", "");
        final NamedThreadFactory threadFactory =
                new NamedThreadFactory(threadNamePrefix, Executors.defaultThreadFactory(), mThreadPriority);
        // The profiler receives the unstripped mName, while thread names use the stripped prefix.
        final ScheduledThreadPoolExecutor executor = new ProfiledScheduledThreadPoolExecutor(mThreadPoolSize,
                threadFactory, mName, mTraceLevel, Profiler.sIsFileLoggingEnabled);

        if (mAllowCoreThreadExpiry) {
            // Keep-alive must be set first, because allowCoreThreadTimeOut(true) throws
            // IllegalArgumentException unless the keep-alive time is above zero.
            executor.setKeepAliveTime(mCoreThreadExpiryTimeQuantity, mCoreThreadExpiryTimeUnit);
            executor.allowCoreThreadTimeOut(true);
        }

        // When null, the executor keeps its default rejection handler.
        if (mRejectedExecutionHandler != null) {
            executor.setRejectedExecutionHandler(mRejectedExecutionHandler);
        }

        return executor;
    }
}
