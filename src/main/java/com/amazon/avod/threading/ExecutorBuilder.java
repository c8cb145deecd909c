package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.threading.internal.ProfiledThreadPoolExecutor;
import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates a new {@link ThreadPoolExecutor}.
 */
public class ExecutorBuilder {
    
    /**
     * The name, which should align with the class name this Executor is being created for,
     * for identifying the executor in logs.
     */
    public final String mName;
    
    /**
     * The profiler trace level.
     */
    public Profiler.TraceLevel mTraceLevel = Profiler.TraceLevel.INFO;

    /**
     * The type of worker queue for the Executor.
     * Default is FIFO.
     */
    public WorkerQueueType mWorkerQueueType = WorkerQueueType.FIFO;
    
    /**
     * The fixed thread pool size. Default is 1.
     */
    public int mThreadPoolSize = 1;
    
    /**
     * Does core thread pool expire or not?
     */
    public boolean mAllowCoreThreadExpiry = false;
    
    /**
     * Expiry time.
     */
    public long mCoreThreadExpiryTime = 0;
    
    /**
     * Core thread expiry time unit.
     */
    public TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    
    /**
     * Display runnable names when printing traces
     */
    public boolean mTraceRunnableNames = false;

    /**
     * Trace each runnable run; on by default when the profiler logs to file.
     */
    public boolean mShouldPerformTracing = Profiler.sIsFileLoggingEnabled;
    
    /**
     * Rejected execution handler.
     */
    public RejectedExecutionHandler mRejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

    /**
     * Only null is rejected. The name is stored as given and cleaned only when build() runs.
     */
    public ExecutorBuilder(final String name) {
        Preconditions.checkNotNull(name, "name");
        this.mName = name;
    }
    
    /* ---------------------------------  Start of Static Methods ------------------------------ */

    /**
     * Creates a builder whose name is the given name followed by the differentiating parts, joined with ":".
     *
     * @param name short indicative part of the name which will be displayed in logs
     * @param diffNameParts the rest of the name differentiating this executor from any other executor created in that class.
     * @return ExecutorBuilder ready to be configured and built
     */
    public static ExecutorBuilder newBuilder(final String name, final String... diffNameParts) {
        Preconditions.checkNotNull(name, "name");
        
        // Null or empty parts leave the name unchanged. Otherwise each part is appended after ":",
        // e.g. ("Foo", "a", "b") gives "Foo:a:b".
        if (diffNameParts == null || diffNameParts.length == 0) {
            return new ExecutorBuilder(name);
        }
        
        final StringBuilder nameBuilder = new StringBuilder(name);
        for (final String aDiffPart : diffNameParts) {
            // A null element is appended as the text "null" by StringBuilder.
            nameBuilder.append(":").append(aDiffPart);
        }
            
        return new ExecutorBuilder(nameBuilder.toString());
    }
    
    /**
     * Construct an executor builder named after the simple name of the given class, or of the given object's class.
     *
     * @param objectContext generic Object or class to construct thread pool name for.
     * @return ExecutorBuilder ready to be configured and built
     */
    public static ExecutorBuilder newBuilderFor(final Object objectContext,
                                                final String... differentiatingNameParts) {
        Preconditions.checkNotNull(objectContext, "object");
        
        final String simpleNameOfObject;
        // A Class argument names the builder after that class. Any other object is named after its
        // runtime class.
        if (objectContext instanceof Class) {
            simpleNameOfObject = ((Class<?>)objectContext).getSimpleName();
        } else {
            simpleNameOfObject = objectContext.getClass().getSimpleName();
        }

        return ExecutorBuilder.newBuilder(simpleNameOfObject, differentiatingNameParts);
    }

    /* ---------------------------------  End of Static Methods ---------------------------------*/

    /**
     * Sets a fixed size thread pool.
     *
     * @param threadPoolSize number of thread pool size
     * @return this builder object
     */
    public ExecutorBuilder withFixedThreadPoolSize(final int threadPoolSize) {
        // Zero or negative sizes throw IllegalArgumentException. The size is used as both the core
        // and the maximum pool size.
        Preconditions.checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        this.mThreadPoolSize = threadPoolSize;
        
        return this;
    }

    /**
     * Sets profiler trace level.
     *
     * @param traceLevel the profiler trace level.
     * @return this builder object
     */
    public ExecutorBuilder withProfilerTraceLevel(final Profiler.TraceLevel traceLevel) {
        Preconditions.checkNotNull(traceLevel, "traceLevel");
        this.mTraceLevel = traceLevel;
        
        return this;
    }
    
    /**
     * Lets the threads in the core-thread-pool time out after 60 seconds of idleness.
     */
    public ExecutorBuilder allowCoreThreadExpiry() {
        this.allowCoreThreadExpiry(60, TimeUnit.SECONDS);

        return this;
    }
    
    /**
     * Sets the type of worker queue for the Executor.
     *
     * @param workerQueueType the worker queue type
     * @return this builder object
     */
    public ExecutorBuilder withWorkerQueueType(final WorkerQueueType workerQueueType) {
        Preconditions.checkNotNull(workerQueueType, "workerQueueType");
        this.mWorkerQueueType = workerQueueType;

        return this;
    }
    
    /**
     * Not calling this method will default to keepalive time=0 and timeUnit=TimeUnit.MILLISECONDS
     * for showing up on any printed traces and statistics
     * 
     * The default behaviour is that the threads in the core-thread-pool will not time out until shutdown is called. 
     * However, if this is set to true, then the Threads in the core-thread-pool will now 
     * also adhere to the 'keepAliveTime' parameter, a.k.a, if no new task 
     * arrives within this time, then the idle threads will now terminate. 
     *
     * @param time the time to wait.  A time value of zero will cause excess threads to
     * terminate immediately after executing tasks.
     * @param timeUnit the time unit of the time argument
     */
    public ExecutorBuilder allowCoreThreadExpiry(final long time, final TimeUnit timeUnit) {
        Preconditions.checkArgument(time >= 0, "time < 0 (%s)", time);
        Preconditions.checkNotNull(timeUnit, "timeUnit");
        // Expiry settings are only applied inside build(), so changes made after build() do not
        // affect executors already built.
        this.mAllowCoreThreadExpiry = true;
        
        this.mCoreThreadExpiryTime = time;
        this.mCoreThreadExpiryTimeUnit = timeUnit;

        return this;
    }
    
    /**
     * Use this to build a new instance of {@link ThreadPoolExecutor}.
     *
     * @return a new instance of {@link ThreadPoolExecutor}.
     */
    public ThreadPoolExecutor build() {
        // Thread names drop quotes and spaces; trace names drop quotes and use ":" as separator.
        final NamedThreadFactory threadFactory = new NamedThreadFactory(
                this.mName.replace("\"", "").replace(" ", ""),
                Executors.defaultThreadFactory(),
                Thread.NORM_PRIORITY);

        // For example, the name "Foo_Bar-2" is traced as "Foo:Bar:2".
        final String traceableName = this.mName.replace("\"", "").replace("_", ":").replace("-", ":").trim();
        // Each build() creates a fresh queue, so executors built from one builder never share
        // pending work.
        final BlockingQueue<Runnable> workerQueue = this.mWorkerQueueType.newQueue();

        // Core equals maximum and keep-alive starts at 0. The pool never grows past
        // mThreadPoolSize, and threads never expire unless expiry was requested.
        final ThreadPoolExecutor threadPoolExecutor =
        		new ProfiledThreadPoolExecutor(this.mThreadPoolSize, this.mThreadPoolSize, 0,
        				TimeUnit.MILLISECONDS, workerQueue, threadFactory, this.mRejectedExecutionHandler,
        				traceableName, this.mTraceLevel, false, this.mShouldPerformTracing, this.mTraceRunnableNames,
        				null);
        // The keep-alive time is set before allowCoreThreadTimeOut(true), because
        // ThreadPoolExecutor rejects core timeouts while the keep-alive is still 0.
        if (this.mAllowCoreThreadExpiry) {
            threadPoolExecutor.setKeepAliveTime(this.mCoreThreadExpiryTime, this.mCoreThreadExpiryTimeUnit);
            threadPoolExecutor.allowCoreThreadTimeOut(this.mCoreThreadExpiryTime > 0);
        }

        return threadPoolExecutor;
    }
    
    /**
     * Type of the worker queue used by the built executor.
     */
    public enum WorkerQueueType {
    	
        /**
         * An unbounded instance of {@link LinkedBlockingQueue}. Best used in conjunction with
         * {@link ExecutorBuilder#allowCoreThreadExpiry(long, TimeUnit)}
         */
        FIFO () {
			@Override
			public BlockingQueue<Runnable> newQueue() {
				// The queue is unbounded, so submissions are never rejected for lack of space. The
				// rejection handler applies only after shutdown.
				return new LinkedBlockingQueue<Runnable>();
			}
		},
		
        /**
         * An unbounded instance of {@link PriorityBlockingQueue}. Best used in conjunction with
         * {@link ExecutorBuilder#allowCoreThreadExpiry(long, TimeUnit)}.
         */
        PRIORITY_BASED_FIFO () {
			@Override
			public BlockingQueue<Runnable> newQueue() {
				// PriorityBlockingQueue orders by natural ordering. Queued Runnables must be
				// Comparable, or insertion throws ClassCastException.
				return new PriorityBlockingQueue<Runnable>();
			}
		};

		/**
		 * Creates a new worker queue of this type.
		 */
		public abstract BlockingQueue<Runnable> newQueue();
    }
}
