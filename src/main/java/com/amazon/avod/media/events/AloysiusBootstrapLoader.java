package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.BootstrapConfig;
import com.amazon.avod.media.events.clientapi.EventConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

/**
 * Responsible for bootstrapping the media event dispatching system
 * for production.
 */
public class AloysiusBootstrapLoader implements MediaComponent {

    @Nonnull
    public final MediaReportClient mMediaReportClient;
    @Nonnull
    public final MediaEventDispatcher mMediaEventDispatcher;
    @Nonnull
    public final AloysiusConfig mAloysiusConfig;
    @Nonnull
    public final MediaReportDispatcherServices mMediaReportDispatcherServices;
    @Nonnull
    public final ScheduledExecutorService mExecutorService;
    @Nonnull
    public final AloysiusBootstrapLoaderConfig mConfig;
    @Nonnull
    public final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Incremented only in getNextRetryDelayInSeconds(), which runs once per failed attempt. The
     * task stops retrying once this reaches getMaxRetries(), provided disableRetriesAfterReachMax
     * is true.
     */
    public int mInitAttempts;
    /**
     * Null until loadConfig() runs. From then on scheduleTask() returns without scheduling
     * anything.
     */
    public String mAppInstanceId;
    /**
     * Guards the check of mScheduledTask and its replacement in scheduleTask(), so two callers
     * cannot both see an idle task and schedule two.
     */
    public Lock mTaskLock;
    // Future instance of the bootstrap task that (re)configures Aloysius Qos APIs.
    public ScheduledFuture<String> mScheduledTask;

    public AloysiusBootstrapLoader(
            final MediaReportClient mediaReportClient,
            final MediaEventDispatcher mediaEventDispatcher,
            final MediaReportDispatcherServices mediaReportDispatcherServices,
            final AloysiusConfig aloysiusConfig,
            final AloysiusBootstrapLoaderConfig bootstrapLoaderConfig,
            final ScheduledExecutorService executorService) {
        mMediaReportClient = Objects.requireNonNull(mediaReportClient);
        mMediaEventDispatcher = Objects.requireNonNull(mediaEventDispatcher);
        mMediaReportDispatcherServices = Objects.requireNonNull(mediaReportDispatcherServices);
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mExecutorService = Objects.requireNonNull(executorService);
        mConfig = Preconditions.checkNotNull(bootstrapLoaderConfig, "bootstrapLoaderConfig");
        mTaskLock = new ReentrantLock();
       
        mNetworkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
    }
    
    /**
     * Gets the delay in seconds for the next bootstrap retry attempt. The equation used
     * to calculate this value is: {@code delay = a * b}, where
     * <ul>
     *  <li>{@code a = number of attempts so far, including this one;}</li>
     *  <li>{@code b = delay defined in config}</li>
     * </ul>
     * 
     * <p><b>NOTE:</b> in case {@code a > mConfig.getMaxRetries()}, {@code
     * a = mConfig.getMaxRetries()}</p>
     * 
     * @return the calculated delay in seconds.
     */
    final int getNextRetryDelayInSeconds() {
        final int retryDelayInSeconds = mConfig.getRetryDelayInSeconds();
        // The pre-increment records an attempt, so each call changes state. With the defaults of
        // 10 s and 20 retries: the 1st call gives 1*10 = 10 s, the 2nd gives 20 s, and the 20th
        // and every later call give 200 s.
        return Math.min(++mInitAttempts, mConfig.getMaxRetries()) * retryDelayInSeconds;
    }

    @Override
    public void initialize() {
        // The first attempt starts immediately. Because it is not forced, a task that is already
        // pending is kept.
        scheduleTask(0, false);
    }

    /**
     * <p>Schedule the task to be run on a background thread to initialize Aloysius APIs with
     * QoS.</p>
     * 
     * <p>The task is not scheduled when:</p>
     * <ul>
     * <li>Aloysius bootstrapping is already concluded (i.e. has an app instance id);</li>
     * <li>one is already scheduled, pending execution, and the caller did not pass
     * {@code force} as {@code true}.</li>
     * </ul>
     * 
     * @param delay amount of seconds to wait until the next retry.
     * @param force whether task should be unconditionally scheduled.
     */
    public final void scheduleTask(final int delay, final boolean force) {
        mTaskLock.lock();

        try {
            if (mAppInstanceId != null) {
                return;
            }

            // The failing task reschedules itself with force set to true. Its own future is not
            // done while call() is still running, so without force the retry would be skipped.
            if (force || mScheduledTask == null || mScheduledTask.isDone()) {
                DLog.logf("aloysius bootstrap: creating a new bootstrap task, delayInSeconds: %d", delay);

                // When forced, the previous future is replaced without being cancelled.
                mScheduledTask = mExecutorService.schedule(new BootstrapTask(this), delay, TimeUnit.SECONDS);
            }
        } finally {
            mTaskLock.unlock();
        }
    }

    /**
     * Loads the Aloysius configuration fetched from the V3 bootstrap API.
     * <p><b>Usage note:</b> this config MUST be loaded only once.
     * 
     * @param bootstrapConfig config to be loaded.
     */
    public void loadConfig(final BootstrapConfig bootstrapConfig) {
        Preconditions.checkNotNull(bootstrapConfig, "bootstrapConfig");

        final String appInstanceId = bootstrapConfig.getAppInstanceId();
        DLog.logf("aloysius bootstrap: updating QoS APIs, appInstanceId: %s", appInstanceId);
        // Set before the rest of the config is applied, so scheduleTask() stops scheduling from
        // this point on.
        mAppInstanceId = appInstanceId;

        // Loads the batching configuration; the periodic dispatch starts with the first one.
        final BatchConfig batchConfig = bootstrapConfig.getBatching();
        mMediaEventDispatcher.mQueueOperationsLock.lock();
        try {
            // Read and written under the same lock, so two loads cannot both see null and start
            // two periodic triggers.
            final boolean isFirstBatchConfig = mMediaEventDispatcher.mBatchConfig == null;
            mMediaEventDispatcher.mBatchConfig = batchConfig;
            if (isFirstBatchConfig) {
                mMediaEventDispatcher.setPeriodicDispatchTrigger();
            }
        } finally {
            mMediaEventDispatcher.mQueueOperationsLock.unlock();
        }

        final Map<MediaEvent.MediaEventType, EventConfig> eventConfig = bootstrapConfig.getEventConfig();
        mMediaEventDispatcher.mQueueOperationsLock.lock();
        try {
            // Clearing first drops event types that are missing from the new config. Readers that
            // take the same lock never see the map empty between clear and putAll.
            mMediaEventDispatcher.mEventConfig.clear();
            mMediaEventDispatcher.mEventConfig.putAll(eventConfig);
            mMediaEventDispatcher.mMediaEventQueue.setEventConfig(eventConfig);
        } finally {
            mMediaEventDispatcher.mQueueOperationsLock.unlock();
        }

        mMediaReportDispatcherServices.mRetryConfig = bootstrapConfig.getRetry();
        mMediaEventDispatcher.initializeAloysiusConfig(appInstanceId);
        
        // Batch dispatchers are initialized only after the batch, event and retry config and the
        // app instance id are in place.
        for (BatchDispatcher batchDispatcher : mMediaEventDispatcher.mBatchListeners) {
            batchDispatcher.initialize();
        }

        DLog.logf("aloysius bootstrap: QoS APIs are configured!");
    }

    /**
     * Config class for the {@link AloysiusBootstrapLoader} class.
     */
    public static class AloysiusBootstrapLoaderConfig extends MediaConfigBase {

        /**
         * With the default maximum of 20 retries, the longest delay is 20 * 10 = 200 s.
         */
        public final ConfigurationValue<Integer> mRetryDelayInSeconds = newIntConfigValue(
                "playback.aloysius.bootstrap.retryDelayInSeconds",
                /* initial value in seconds */ 10
        );

        public final ConfigurationValue<Integer> mMaxRetries = newIntConfigValue(
                "playback.aloysius.bootstrap.maxRetries",
                /* initial value */ 20
        );

        /**
         * When false, failures keep rescheduling forever, each after the capped delay.
         */
        public final ConfigurationValue<Boolean> mDisableRetriesAfterReachMax = newBooleanConfigValue(
                "playback.aloysius.bootstrap.disableRetriesAfterReachMax",
                /* initial value */ true
        );

        public int getMaxRetries() {
            return mMaxRetries.getValue();
        }

        public int getRetryDelayInSeconds() {
            return mRetryDelayInSeconds.getValue();
        }

        private AloysiusBootstrapLoaderConfig() {
        }

        public static class InstanceHolder {
            public static final AloysiusBootstrapLoaderConfig
                    mAloysiusConfig = new AloysiusBootstrapLoaderConfig();

            private InstanceHolder() {
            }
        }
    }

    /**
     * Bootstrap task that fetches the Aloysius configuration and loads it into the
     * {@link AloysiusBootstrapLoader}, rescheduling itself on failure.
     */
    public static class BootstrapTask implements Callable<String> {

        public final AloysiusBootstrapLoader mLoader;

        public BootstrapTask(final AloysiusBootstrapLoader loader) {
            mLoader = loader;
        }

        @Override
        public String call() {
            // Returns without rescheduling, so bootstrapping stays stopped until scheduleTask() is
            // called again.
            if (!mLoader.mAloysiusConfig.isAloysiusEnabled()) {
                DLog.logf("aloysius bootstrap: cancelling retry task, aloysius is disabled");

                return null;
            }

            // With the defaults, an attempt runs only while mInitAttempts < 20. If the flag is false,
            // every run attempts.
            boolean neededRetry = !mLoader.mConfig.mDisableRetriesAfterReachMax.getValue()
                     || mLoader.mInitAttempts < mLoader.mConfig.getMaxRetries();

            if (!neededRetry) {
                DLog.logf("aloysius bootstrap: cancelling retry task, max attempts was achieved, attempts: %d",
                        mLoader.mInitAttempts);

                return null;
            }

            try {
                // Missing network access is treated as a failure and goes through the same retry path
                // as a service error.
                if (!mLoader.mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess()) {
                    throw new NoDataConnectionException("Data connection unavailable");
                }
                DLog.logf("aloysius bootstrap: calling endpoint");
                BootstrapConfig bootstrapConfig = mLoader.mMediaReportClient.bootstrap();
                mLoader.loadConfig(bootstrapConfig);
                DLog.logf("aloysius bootstrap: done!");
                return bootstrapConfig.getAppInstanceId();
            } catch (ServerResponseException | InvalidRequestException | RuntimeException | NoDataConnectionException e) {
                DLog.errorf("aloysius bootstrap: %s - %s", e.getMessage(), e.getCause());
                // The delay is computed first, which counts this failure. Force is required because
                // this task's own future is not done yet.
                mLoader.scheduleTask(mLoader.getNextRetryDelayInSeconds(), true);
                return null;
            }
        }
    }
}
