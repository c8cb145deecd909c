package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkState;
import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.RetryConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Orchestrates the sending of the reports to a {@link MediaReportClient}.
 * Internally uses a {@link ScheduledExecutorService} to manage the sending of reports.
 * Listens to the network and re-initiates pending reports when connectivity returns.
 * The tasks are queued in memory (no guarantee of persistence) with the internal scheduled executor service.
 */
public class MediaReportDispatcherServices {

    public final MediaReportClient mMediaReportClient;
    public final ScheduledExecutorService mExecutorService;
    public final MediaReportDispatcherServicesConfig mDispatcherConfig;
    public final NetworkConnectionManager mNetworkManager;
    /**
     * Tasks parked while there is no data connection. AloysiusDispatchTask caps the queue at
     * mMaxReportsInMemory by dropping the oldest, and NetworkListener drains it.
     */
    public final ConcurrentLinkedQueue<Runnable> mPendingTasks;
    public final AloysiusConfig mAloysiusConfig;
    public final NetworkListener mNetworkListener;

    // configs
    public boolean mAreConfigsCached = false;
    /**
     * These three values are filled by the first AloysiusDispatchTask.run() and then kept; until
     * then they hold Java defaults (false, 0, 0).
     */
    public boolean mIsAloysiusEnabled;
    public int mDefaultRetryDelayTimeInSeconds;
    public int mMaxReportsInMemory;
    // service retry config
    public RetryConfig mRetryConfig;

    /**
     * Constructor.
     *
     * @param mediaReportClient media report client
     * @param dispatcherServicesConfigs dispatcher services configs
     * @param networkManager network manager
     */
    public MediaReportDispatcherServices(final MediaReportClient mediaReportClient,
                                         final MediaReportDispatcherServicesConfig dispatcherServicesConfigs,
                                         final NetworkConnectionManager networkManager) {
        // The pool size comes from config and defaults to 1, so reports and retries run one at a
        // time unless configured otherwise.
        ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(MediaReportDispatcherServices.class);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        builder.withFixedThreadPoolSize(dispatcherServicesConfigs.getNumberOfThreads());
        ScheduledThreadPoolExecutor executor = builder.build();
        // All dispatcher services share this one AloysiusConfig instance.
        AloysiusConfig aloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;
        mMediaReportClient = Preconditions.checkNotNull(mediaReportClient, "mediaReportClient");
        mExecutorService = Preconditions.checkNotNull(executor, "scheduledExecutorService");
        mDispatcherConfig = Preconditions.checkNotNull(dispatcherServicesConfigs, "configs");
        mNetworkManager = Preconditions.checkNotNull(networkManager, "networkManager");
        mPendingTasks = new ConcurrentLinkedQueue<>();
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mNetworkListener = new NetworkListener();
    }

    /**
     * Computes the delay before the next retry.
     *
     * @param services the dispatcher services holding the retry configuration
     * @param lastDelay the delay used for the last attempt, in seconds
     * @return the delay for the next attempt, in seconds
     */
    public static int getRetryDelay(final MediaReportDispatcherServices services, final int lastDelay) {
        // With a retry config the delay grows from lastDelay and is capped at max. For example,
        // modifier 2, jitter 5 and max 60 give 10 -> 30 -> 60 -> 60. Without one, lastDelay is
        // ignored and the delay stays constant.
        int retryDelay;
        // When reprocessing, delay will use back off algorithm to suggest new delay
        if (services.mRetryConfig == null) {
            // If there is no Retry config, use default
            retryDelay = services.mDefaultRetryDelayTimeInSeconds;
        } else {
            // Compute delay time defined by server configuration
            retryDelay = Math.min(services.mRetryConfig.getModifier() * (lastDelay + services.mRetryConfig.getJitter()),
                    services.mRetryConfig.getMax());
        }
        return retryDelay;
    }

    /**
     * Schedules a new dispatch task to execute after the given delay.
     *
     * @param services the dispatcher services
     * @param appInstanceId application instance Id
     * @param recordInflator Inflator that fetches the reports to be sent
     * @param successCallback callback triggered when a report is successfully sent
     * @param doNotRetryCallback callback triggered when retry must not occur
     * @param delay the delay in seconds
     */
    public static void scheduleDispatchTask(final MediaReportDispatcherServices services,
                                            final String appInstanceId,
                                            final MediaEventDispatcher.IRecordInflator recordInflator,
                                            final ExecutionCallback successCallback,
                                            final ExecutionCallback doNotRetryCallback,
                                            final int delay) {
        // The inflator must be a MediaEventDispatcher.RecordInflator; any other IRecordInflator
        // fails this cast before anything is scheduled.
        DLog.logf("scheduling aloysius dispatch task in %d seconds, record id: %s", delay,
                ((MediaEventDispatcher.RecordInflator) recordInflator).mRecordId);
        // The delay also becomes the new task's lastDelay, so each retry's backoff builds on the
        // previous one.
        services.mExecutorService.schedule(new AloysiusDispatchTask(services, appInstanceId, recordInflator,
                successCallback, doNotRetryCallback, delay), delay, TimeUnit.SECONDS);
    }

    /**
     * Network change listener.
     * Upon detecting that connectivity has returned, the network listener will initiate a retry of all
     * pending retry tasks.
     */
    public class NetworkListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo,
                                       final DetailedNetworkInfo newNetworkInfo) {
            // Any state other than NO_ACCESS counts as connectivity returning. The drain runs on
            // the executor rather than on the callback thread.
            if (newNetworkInfo.mNetworkState != NetworkState.NO_ACCESS) {
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("network is back, number of pending tasks: %d", mPendingTasks.size());
                        // Each parked task is rescheduled at once and taken off the queue. A task
                        // that still finds no connection adds itself back and registers the
                        // listener again if the queue was empty.
                        Iterator<Runnable> it = mPendingTasks.iterator();
                        while (it.hasNext()) {
                            mExecutorService.schedule(it.next(), 0, TimeUnit.SECONDS);
                            it.remove();
                        }
                        // if there are no more pending tasks to execute,
                        // we can stop listening to network changes
                        if (mPendingTasks.isEmpty()) {
                            // If tasks were parked again while draining, the listener stays
                            // registered.
                            mNetworkManager.unregisterListener(mNetworkListener);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates submit report callback interface.
     */
    public interface ExecutionCallback {
        /**
         * @param newBatchConfig the batching the service returned, or null
         */
        void onComplete(BatchConfig newBatchConfig);
    }

    /**
     * Sends a stored report now, on the services' executor; a failed send is retried with back
     * off by the dispatch task.
     *
     * @param appInstanceId application instance Id
     * @param recordInflator Inflator that fetches the reports to be sent
     * @param successCallback callback triggered when a report is successfully sent
     * @param doNotRetryCallback callback triggered when retry must not occur
     */
    public void submitNewReportPost(final String appInstanceId,
                                    final MediaEventDispatcher.IRecordInflator recordInflator,
                                    final ExecutionCallback successCallback,
                                    final ExecutionCallback doNotRetryCallback) {
        scheduleDispatchTask(this, appInstanceId, recordInflator, successCallback, doNotRetryCallback, 0);
    }

    /**
     * Configurations for {@link MediaReportDispatcherServices}.
     */
    public static class MediaReportDispatcherServicesConfig extends MediaConfigBase {
        /**
         * Defaults to a single thread.
         */
        public final ConfigurationValue<Integer> mNumberOfThreads =
                newIntConfigValue("playback.aloysius.dispatcherservices.numberOfThreads", 1);

        /**
         * Defaults to 120 seconds; used only while the server has sent no retry config.
         */
        public final ConfigurationValue<Integer> mDefaultRetryDelayTimeInSeconds =
                newIntConfigValue("playback.aloysius.dispatcherservices.defaultRetryDelayTimeInSeconds", 2 * 60);

        /**
         * Defaults to 30 parked tasks; older ones beyond this are dropped.
         */
        public final ConfigurationValue<Integer> mMaxReportsInMemory =
                newIntConfigValue("playback.aloysius.dispatcherservices.maxReportsInMemory", 30);

        public int getNumberOfThreads() {
            return mNumberOfThreads.getValue();
        }

        public int getDefaultRetryDelayTimeInSeconds() {
            return mDefaultRetryDelayTimeInSeconds.getValue();
        }

        public int getMaxReportsInMemory() {
            return mMaxReportsInMemory.getValue();
        }
    }
}
