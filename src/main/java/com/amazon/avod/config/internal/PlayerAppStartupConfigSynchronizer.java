/*
 * Keeps the server config stored on the device in step with the startup config service by running
 * a refresh task on a scheduled executor. A connectivity listener records whether the network is
 * fully available and, on each change to full access, submits the task. The task fetches with the
 * default locale, saves the result, then schedules itself again after the expiry given in the
 * response or a default. The volatile mHasInternetAccess flag is the state shared between the
 * listener and the task's executor thread.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.connectivity.ConnectivityChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Synchronizes the Shared Preference configuration values for the Playback app
 * with the configuration values returned from the Playback App Startup Config
 * service.
 */
public class PlayerAppStartupConfigSynchronizer {
    public final InitializationLatch mInitializationLatch;
    public final ScheduledThreadPoolExecutor mScheduledExecutorService;
    public final PlayerAppStartupConfigFetcher mPlayerAppStartupConfigFetcher;
    public final PlayerAppStartupConfigPersistence mPlayerAppStartupConfigPersistence;
    public final PlaybackAppStartupConfigRefreshTask mPlaybackAppStartupConfigRefreshTask;
    public final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Volatile because the listener writes it while the task reads it on the executor thread,
     * which may differ from the writer's thread.
     */
    public volatile boolean mHasInternetAccess;

    /**
     * This task inserts and updates the Playback Startup Configuration values in
     * the Shared Preferences from the Playback Startup Config Service.
     */
    public class PlaybackAppStartupConfigRefreshTask implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            // Checked at the start of every run, rescheduled ones included, so losing access ends
            // the refresh chain: the task returns without rescheduling, and only a later change to
            // full access submits it again.
            if (!mHasInternetAccess) {
                DLog.logf("Stop loading playback app startup configuration because device is offline or inactive");
                return null;
            }

            // Only the default locale at the time of the run is sent, so the request's locale list
            // holds exactly one entry.
            final Collection<Locale> supportedLocales = new ImmutableSet.Builder<Locale>()
                    .add(Locale.getDefault())
                    .build();

            // If fetch or saveConfig throws, call ends before the scheduling below, so this run
            // queues no next refresh.
            final PlayerAppStartupConfigResponse playerAppStartupConfigResponse =
                    mPlayerAppStartupConfigFetcher.fetch(supportedLocales);

            // Saving happens before the expiry is read, so the new values are already stored even
            // if the delay cannot be parsed.
            mPlayerAppStartupConfigPersistence.saveConfig(playerAppStartupConfigResponse);

            long expiryTimeInMillis = SharedAppStartupConfigConstants.DEFAULT_EXPIRY_TIME;

            final ImmutableMap<String, String> customerConfig =
                    Preconditions.checkNotNull(playerAppStartupConfigResponse.customerConfig, "customerConfig");
            final String expiryTime = customerConfig.get("expiresIn");
            if (expiryTime != null) {
                try {
                    // "expiresIn" is in minutes: "30" gives TimeUnit.MINUTES.toMillis(30) =
                    // 1,800,000 ms. Text that is not an int, including a number too large for int,
                    // throws NumberFormatException and leaves DEFAULT_EXPIRY_TIME in place.
                    expiryTimeInMillis = TimeUnit.MINUTES.toMillis(Integer.parseInt(expiryTime));
                } catch (NumberFormatException e) {
                    DLog.exceptionf(e, "NumberFormatException when parsing expiry time from" +
                            " app startup config response, using default time %d milliseconds",
                            SharedAppStartupConfigConstants.DEFAULT_EXPIRY_TIME);
                }
            }

            //Reschedule task based on expiry time returned from the response or default expiry time if can't get it from the response
            mScheduledExecutorService.schedule(mPlaybackAppStartupConfigRefreshTask, expiryTimeInMillis, TimeUnit.MILLISECONDS);
            return null;
        }
    }

    // Initialization-on-demand holder for the lazily created singleton instance.
    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded; the JVM initializes a class once under its
         * own lock, so every caller shares one instance.
         */
        public static final PlayerAppStartupConfigSynchronizer INSTANCE = new PlayerAppStartupConfigSynchronizer();

        private SingletonHolder() {}
    }

    /**
     * We ignore the result of the callable as we only care about it on the first call
     */
    @SuppressFBWarnings (value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
            justification = "We ignore the result of the callable as we only care about it on the first call")
    public class ConnectionChangeListener implements ConnectivityChangeListener {
        @Override
        public void onConnectionChange(@Nonnull final DetailedNetworkInfo oldNetworkInfo,
                                       @Nonnull final DetailedNetworkInfo newNetworkInfo) {
            if (newNetworkInfo.hasFullNetworkAccess()) {
                mHasInternetAccess = true;
                // The flag is set before submitting so the task's offline check passes; the
                // returned Future is dropped, so an exception from that run is not seen here.
                mScheduledExecutorService.submit(mPlaybackAppStartupConfigRefreshTask);
            } else {
                mHasInternetAccess = false;
            }
        }
    }

    private PlayerAppStartupConfigSynchronizer() {
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final PlayerAppStartupConfigFetcher playerAppStartupConfigFetcher = new PlayerAppStartupConfigFetcher();
        final PlayerAppStartupConfigPersistence playerAppStartupConfigPersistence = new PlayerAppStartupConfigPersistence();
        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilder("PlayerAppStartupConfigSynchronizer");
        // With one worker thread, queued runs of the refresh task execute one after another, never
        // at the same time.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = executorBuilder.build();

        mInitializationLatch = new InitializationLatch(this);
        // The task is an inner class that reads this object's fields, so it is created here as a
        // single instance that the listener and the task's own rescheduling both reuse.
        mPlaybackAppStartupConfigRefreshTask = new PlaybackAppStartupConfigRefreshTask();
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mPlayerAppStartupConfigFetcher = Preconditions.checkNotNull(playerAppStartupConfigFetcher, "mPlayerAppStartupConfigFetcher");
        mPlayerAppStartupConfigPersistence = Preconditions.checkNotNull(playerAppStartupConfigPersistence, "playerAppStartupConfigPersistence");
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledThreadPoolExecutor, "scheduledThreadPoolExecutor");
    }
}
