package com.amazon.avod.core;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract implementation of ApplicationComponents which defers initialization to helper methods to be called by subclasses.
 */
public abstract class ApplicationComponentsBase {

    /**
     * Interface representing an initialization task which needs to be run to complete the initialization of a component.
     */
    public interface InitializationTask {
        /**
         * Method which should be called to initialize the component.
         */
        void initialize() throws InitializationException;
    }

    /**
     * Parameters used to configure initialization.
     */
    public interface InitParams {
    }

    /**
     * List of all blocking calls which have been registered for this component.
     */
    public final List<InitializationTask> mBlockingCalls = new LinkedList<>();
    /**
     * List of all non-blocking calls which have been registered for this component.
     */
    public final List<InitializationTask> mNonBlockingCalls = new LinkedList<>();
    /**
     * List of all deferrable calls which have been registered for this component.
     */
    public final List<InitializationTask> mDeferrableCalls = new LinkedList<>();
    // Once set, adding further initialization calls throws an IllegalStateException.
    public final AtomicBoolean mInitializationStarted = new AtomicBoolean(false);
    public CountDownLatch mBlockingInitializationCallsFinished;
    public CountDownLatch mNonBlockingInitializationCallsFinished;
    public CountDownLatch mDeferrableInitializationCallsFinished;
    // Counted down once startFullInitializationAsyncInner has dispatched its tasks
    public final CountDownLatch mWaitForAsyncInitializationToStart = new CountDownLatch(1);

    /**
     * Starts background initialization.
     *
     * Should be called by implementations after they've registered calls.
     */
    public void startFullInitializationAsyncInner(final ExecutorService executor, final CountDownLatch processForegroundLatch) {
        try {
            // Start execution of all initialization tasks which have been registered.
            mNonBlockingInitializationCallsFinished = new CountDownLatch(mNonBlockingCalls.size());
            for (final InitializationTask nonBlockingCall : mNonBlockingCalls) {
                // Non-blocking tasks wait only for processForegroundLatch and application
                // initialization.
                executor.execute(new WaitOnCore(processForegroundLatch, new InitializeRunnable(nonBlockingCall,
                        Optional.of(mNonBlockingInitializationCallsFinished)), AppInitializationTracker.SingletonHolder.sInstance, true, false));
            }
            mDeferrableInitializationCallsFinished = new CountDownLatch(mDeferrableCalls.size());
            for (final InitializationTask deferrableCall : mDeferrableCalls) {
                // Deferrable tasks also wait for activity initialization, so they start no earlier
                // than that.
                executor.execute(new WaitOnCore(processForegroundLatch, new InitializeRunnable(deferrableCall,
                        Optional.of(mDeferrableInitializationCallsFinished)), AppInitializationTracker.SingletonHolder.sInstance, true, true));
            }
        } finally {
            // This runs in finally so it happens even if submission throws. The executor then
            // accepts no further work while already submitted tasks still run, and threads waiting
            // on mWaitForAsyncInitializationToStart are released.
            executor.shutdown();
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Adds an InitializationTask which should executed asynchronously in order to initialize the application.
     *
     * @param nonBlockingCall task which should be executed asynchronously.
     * @param componentName of the component.
     */
    public void addBackgroundInitializationCall(final InitializationTask nonBlockingCall, final String componentName) {
        Preconditions.checkNotNull(nonBlockingCall, "nonBlockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        // Registration is refused once mInitializationStarted is set. Tasks added after the lists
        // have been read would never run.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        // Wrapped so each run is traced as "ApplicationComponents-BackgroundInit:<componentName>".
        mNonBlockingCalls.add(new ProfiledInitializationTask(nonBlockingCall, "ApplicationComponents-BackgroundInit", componentName));
    }

    /**
     * Adds an InitializationTask which should be executed synchronously in order to initialize the application.
     *
     * @param blockingCall task which should be executed synchronously.
     * @param componentName of the component.
     */
    public void addBlockingInitializationCall(final InitializationTask blockingCall, final String componentName) {
        Preconditions.checkNotNull(blockingCall, "blockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        // Same registration rule as above. Blocking tasks are traced under
        // "ApplicationComponents-BlockingInit", and this list is not submitted by
        // startFullInitializationAsyncInner.
        mBlockingCalls.add(new ProfiledInitializationTask(blockingCall, "ApplicationComponents-BlockingInit", componentName));
    }

    public static class ServiceTypesFrameworkProxy implements ServiceTypesProxy.ServiceTypesProxyDelegate {

        @Override
        public void exception(final Throwable ex, final String msgFormat, final Object... args) {
            DLog.exceptionf(ex, msgFormat, args);
        }

        @Override
        public Object beginTrace(final String methodName) {
            return Profiler.beginTrace(Profiler.TraceLevel.DEBUG, methodName);
        }

        @Override
        public Object beginTrace(final String methodName, final Object layer) {
            return Profiler.beginTrace(Profiler.TraceLevel.DEBUG, methodName, layer);
        }

        @Override
        public void endTrace(final Object traceToken) {
            // Tokens that are not a TraceKey, including null, are ignored.
            if (traceToken instanceof TraceKey) {
                final TraceKey traceKey = (TraceKey)traceToken;
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Runnable used to initialize an InitializationTask. Takes an optional CountDownLatch which will be decremented when initialization is complete.
     */
    public static final class InitializeRunnable implements Runnable {

        public final InitializationTask mInitializationTask;
        public final Optional<CountDownLatch> mOnInitializationComplete;

        /**
         * Creates a new InitializeRunnable with the provided InitializationTask and optional callbackBarrier. The callbackBarrier will be decremented <br/>
         * when the initialization is completed if it is present.
         *
         * @param initializationTask task which should be initialized asynchronously.
         * @param callbackBarrier optional barrier which will have countDown called on it when the initialization task completes.
         */
        public InitializeRunnable(final InitializationTask initializationTask, final Optional<CountDownLatch> callbackBarrier) {
            this.mInitializationTask = initializationTask;
            this.mOnInitializationComplete = callbackBarrier;
        }

        @Override
        public void run() {
            // The latch is counted down only after initialize() returns normally. On
            // InitializationException the error goes to the tracker and the latch keeps its count,
            // so a plain await() on it does not return.
            try {
                mInitializationTask.initialize();
                if (mOnInitializationComplete.isPresent()) {
                    mOnInitializationComplete.get().countDown();
                }
            } catch (final InitializationException e) {
                AppInitializationTracker.SingletonHolder.sInstance.notifyInitializationError(e);
            }
        }
    }

    /**
     * Decorator class around an InitializationTask which wraps a trace around the execution of the task for performance tracking.
     */
    public static class ProfiledInitializationTask implements InitializationTask {

        public final InitializationTask mInitializationTask;
        public final String mType;
        public final String mName;

        public ProfiledInitializationTask(final InitializationTask initializationTask, final String initializationTaskType,
                final String initializationTaskName) {
            Preconditions.checkNotNull(initializationTask, "initializationTask");
            mInitializationTask = initializationTask;
            Preconditions.checkNotNull(initializationTaskType, "type");
            mType = initializationTaskType;
            Preconditions.checkNotNull(initializationTaskName, "name");
            mName = initializationTaskName;
        }

        @Override
        public void initialize() throws InitializationException {
            // The trace name is "<type>:<name>", e.g.
            // "ApplicationComponents-BackgroundInit:Player".
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:%s", mType, mName);
            try {
                mInitializationTask.initialize();
            } finally {
                // The trace ends even when the task throws.
                Profiler.endTrace(trace);
            }
        }
    }

    /**
     * Runnable which waits for a CountDownLatch to become free before running a delegate runnable.
     */
    public static class WaitOnCore implements Runnable {

        public final CountDownLatch mWaitOnCore;
        public final Runnable mDelegate;
        public final AppInitializationTracker mAppInitializationTracker;
        public final boolean mShouldWaitOnAppInit;
        public final boolean mShouldWaitOnActivityInit;

        /**
         * Creates a new WaitOnCore runnable which will delegate to the provided runnable after the provided waitOnCore has been counted down.
         *
         * @param waitOnCore CountDownLatch which will be waited on before running runnable.
         * @param runnable delegate which will be run after waitOnCore has been counted down.
         */
        public WaitOnCore(final CountDownLatch waitOnCore, final Runnable runnable, final AppInitializationTracker appInitializationTracker,
                                  boolean shouldWaitOnAppInit, boolean shouldWaitOnActivityInit) {
            Preconditions.checkNotNull(runnable, "runnable");
            this.mDelegate = runnable;
            Preconditions.checkNotNull(waitOnCore, "waitOnCore");
            this.mWaitOnCore = waitOnCore;
            Preconditions.checkNotNull(appInitializationTracker, "appInitializationTracker");
            this.mAppInitializationTracker = appInitializationTracker;
            this.mShouldWaitOnAppInit = shouldWaitOnAppInit;
            this.mShouldWaitOnActivityInit = shouldWaitOnActivityInit;
        }

        @Override
        public void run() {
            // This trace measures only the waiting, not the delegate.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "WaitOnCore");
            try {
                // Waits run in this order: the core latch, then application initialization, then
                // activity initialization, each only when requested.
                mWaitOnCore.await();
                if (mShouldWaitOnAppInit) {
                    mAppInitializationTracker.waitUntilAfterApplicationInitializationUninterruptibly("ApplicationComponents");
                }
                if (mShouldWaitOnActivityInit) {
                    mAppInitializationTracker.waitUntilAfterActivityInitializationUninterruptibly("ApplicationComponents");
                }
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the delegate never runs, so the completion
                // latch it would count down is never counted down.
                Thread.currentThread().interrupt();
                return;
            } finally {
                // This runs before the delegate, so the trace also ends on the interrupted path.
                Profiler.endTrace(traceKey);
            }
            mDelegate.run();
        }
    }
}
