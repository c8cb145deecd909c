/*
 * Keeps the shared heuristics configuration store filled with default playback settings from the
 * service, and fetches them again once the store's time-to-live runs out. initialize copies the
 * current visibility and connectivity into volatile flags and registers listeners that keep those
 * flags up to date. It then submits one reusable loading task to a single-thread scheduled
 * executor, and the listeners submit the same task again whenever the device comes online or
 * becomes active. The task checks a feature setting, both flags and the store's TTL before
 * fetching; it then transforms and validates the response through
 * DefaultHeuristicsSettingsFetcher, reloads the store and schedules itself again. initialize must
 * run exactly once, before any listener callback.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * This class is responsible for loading the default heuristics configuration into
 * {@link HeuristicsConfigStore} and scheduling re-load the configuration after expiration
 * time (time to live, TTL).
 * It reads the most up-to-date configuration from service endpoint
 * "/cdp/playback/GetDefaultSettings" when it is initialized.
 * Other re-reading are based on the TTL associated with the configurations.
 *
 * Note: The configuration will not be fetched when there is no connection to Internet or
 * the application is inactive.
 */
public class DefaultHeuristicsConfigurationSynchronizer implements MediaComponent {

    public final NetworkConnectionManager mNetworkConnectionManager;
    public final ApplicationVisibilityTracker mAppVisibilityTracker;
    public final HeuristicsConfigStore mHeuristicsConfigStore;
    /**
     * Built with exactly one thread, so runs of the loading task never overlap, and the task's
     * queue-emptiness check sees every pending run.
     */
    public final ScheduledThreadPoolExecutor mScheduledExecutorService;
    public final AVODServiceConfig mAVODServiceConfig;

    /*
    Only one thread performs a reload at a time, since the underlying
    mScheduledExecutorService has a single thread.
    */
    public final DefaultHeuristicsSettingsFetcher mDefaultHeuristicsSettingsFetcher;
    /**
     * Created in initialize and reused for every submit and schedule, so it is null until
     * initialize runs.
     */
    public DefaultHeuristicsConfigurationLoadingTask mDefaultHeuristicsConfigurationLoadingTask;

    /**
     * These flags are volatile because initialize and the listener callbacks write them while the
     * executor thread reads them in the task.
     */
    public volatile boolean mIsApplicationActive;
    public volatile boolean mHasInternetAccess;
    public volatile boolean mIsInitialized;

    @Inject
    public DefaultHeuristicsConfigurationSynchronizer(
            @Nonnull final EventReporterFactory eventReporterFactory) {
        // Every dependency except the injected event reporter factory comes from a singleton
        // holder or is built here.
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        ApplicationVisibilityTracker applicationVisibilityTracker = ApplicationVisibilityTracker.Holder.sInstance;
        HeuristicsConfigStore heuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
        DefaultHeuristicsSettingsFetcher defaultHeuristicsSettingsFetcher = new DefaultHeuristicsSettingsFetcher(
                eventReporterFactory.newStandaloneEventReporter(null));
        // A fixed pool size of one keeps loads serial.
        ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilder("HeuristicsConfigurationScheduler");
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withDefaultCoreThreadExpiry();
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = executorBuilder.build();
        AVODServiceConfig avodServiceConfig = AVODServiceConfig.SingletonHolder.INSTANCE;

        mNetworkConnectionManager = Preconditions.checkNotNull(
                networkConnectionManager, "networkConnectionManager");
        mAppVisibilityTracker =
                Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        mHeuristicsConfigStore = Preconditions.checkNotNull(
                heuristicsConfigStore, "heuristicsConfigStore");
        mDefaultHeuristicsSettingsFetcher =
                Preconditions.checkNotNull(defaultHeuristicsSettingsFetcher, "defaultHeuristicsSettingsFetcher");
        mScheduledExecutorService =
                Preconditions.checkNotNull(scheduledThreadPoolExecutor, "scheduledThreadPoolExecutor");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
    }

    @Override
    public void initialize() {
        // A second call fails with IllegalStateException instead of registering duplicate
        // listeners and submitting again.
        Preconditions.checkState(!mIsInitialized, "Cannot initialize twice");

        mDefaultHeuristicsConfigurationLoadingTask = new DefaultHeuristicsConfigurationLoadingTask();

        // The tracker's initialization latch is checked before its current state is read.
        mAppVisibilityTracker.mInitializationLatch.checkInitialized();
        ApplicationVisibility currentState;
        // The current state is read while holding the tracker's state transition lock.
        synchronized (mAppVisibilityTracker.mStateTransitionLock) {
            currentState = mAppVisibilityTracker.mCurrentState;
        }
        mIsApplicationActive = currentState.mIsDeviceActive;
        mHasInternetAccess = mNetworkConnectionManager.hasDataConnection();

        // Must be set before the listeners are registered, because both callbacks call checkState
        // on this flag and would throw if a callback arrived during registration.
        mIsInitialized = true;

        mNetworkConnectionManager.registerListener(new PrivateConnectionChangeListener());
        mAppVisibilityTracker.addAppVisibilityListenerWithImmediateCallback(
                new PrivateApplicationVisibilityListener());

        // Starts the first load; runs submitted by the listener callbacks may be queued beside it,
        // and every run repeats the same checks.
        mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
    }

    public class PrivateConnectionChangeListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(
                @Nonnull final DetailedNetworkInfo oldNetworkInfo,
                @Nonnull final DetailedNetworkInfo currentNetworkInfo) {
            Preconditions.checkState(mIsInitialized,
                    "onConnectionChange should not be called before initialization");

            // Only full network access counts as online. Losing it just clears the flag, and a run
            // that is already scheduled then stops at the flag check without rescheduling itself.
            if (currentNetworkInfo.hasFullNetworkAccess()) {
                mHasInternetAccess = true;
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                mHasInternetAccess = false;
            }
        }
    }

    public class PrivateApplicationVisibilityListener implements
            ApplicationVisibilityTracker.ApplicationVisibilityListener {
        @Override
        public void onApplicationVisibilityChanged(
                @Nonnull final ApplicationVisibility previousState,
                @Nonnull final ApplicationVisibility currentState) {
            Preconditions.checkState(mIsInitialized,
                    "onApplicationStateChanged should not be called before initialization");

            // Becoming active starts a load attempt; becoming inactive only clears the flag.
            if (currentState.mIsDeviceActive) {
                mIsApplicationActive = true;
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                mIsApplicationActive = false;
            }
        }
    }

    public class DefaultHeuristicsConfigurationLoadingTask implements Runnable {
        @Override
        public void run() {
            // When mIsMiyagiEnabled is false the task returns without fetching or rescheduling, so
            // it runs again only when a listener submits it.
            if (!mAVODServiceConfig.mIsMiyagiEnabled.getValue()) {
                return;
            }

            // Returning here ends the timed cycle, which restarts only when a listener sees the
            // device online or active again and resubmits the task.
            if (!mHasInternetAccess || !mIsApplicationActive) {
                DLog.logf("Stop loading heuristics configuration because device is offline or inactive");
                return;
            }

            // A positive TTL means the stored settings have not expired yet, so no fetch happens.
            long ttl = mHeuristicsConfigStore.getTimeToLiveMillis();
            if (ttl > 0) {
                // The queue holds both submitted and delayed runs, so scheduling only when it is
                // empty keeps repeated listener submissions from piling up timed reloads. Example:
                // with 30000 ms left and nothing queued, one run is scheduled 30000 ms from now.
                if (mScheduledExecutorService.getQueue().isEmpty()) {
                    mScheduledExecutorService.schedule(
                            mDefaultHeuristicsConfigurationLoadingTask, ttl, TimeUnit.MILLISECONDS);
                }

                return;
            }

            // Stays null when fetching or validating the settings failed
            Map<String, String> settings = null;
            try {
                // Builds a GET to /cdp/playback/GetDefaultSettings with a JSON Accept header and
                // responseFormatVersion 1.0.0, parsed by the fetcher's PlaybackSettings parser.
                Map<String, Optional<String>> headers = new HashMap<>();
                headers.put("Accept", Optional.of("application/json"));
                Map<String, String> urlParams = new HashMap<>();
                urlParams.put("responseFormatVersion", "1.0.0");
                PlaybackHttpRequestBuilder<PlaybackSettings> requestBuilder = PlaybackHttpRequestBuilder.newBuilder();
                requestBuilder.mHttpRequestBuilder.setResponseParser(
                        mDefaultHeuristicsSettingsFetcher.mSettingsResponseParser);
                requestBuilder.setUrlPath("/cdp/playback/GetDefaultSettings");
                requestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.GET);
                requestBuilder.setHeaders(headers);
                requestBuilder.setUrlParamMap(urlParams);
                // The request is sent at CRITICAL priority with an empty authentication map.
                requestBuilder.setRequestPriority(RequestPriority.CRITICAL);
                requestBuilder.setAuthentication(Collections.emptyMap());
                Request<PlaybackSettings> settingsRequest = requestBuilder.build();

                // Blocks the executor thread until the response arrives, so no other load can
                // start in the meantime.
                Response<PlaybackSettings> settingsResponse =
                        mDefaultHeuristicsSettingsFetcher.mHttpServiceClient.executeSync(settingsRequest);

                // An exception carried in the response is rethrown, so it reaches the catch blocks
                // below like one thrown while building or sending the request.
                if (settingsResponse.hasException()) {
                    throw settingsResponse.mException;
                }

                PlaybackSettings playbackSettings = settingsResponse.mValue;
                // A response without a value becomes an empty map, which skips validation and is
                // still passed to reload.
                if (playbackSettings == null) {
                    settings = Collections.emptyMap();
                } else {
                    Map<String, String> transformedSettings =
                            mDefaultHeuristicsSettingsFetcher.mPlaybackSettingsTransformer.transform(playbackSettings);

                    // Throws InvalidConfigurationException when callback_delayMillis is missing,
                    // is not a long, or lies outside one minute to 48 hours; settings then stays
                    // null.
                    mDefaultHeuristicsSettingsFetcher.mHeuristicsConfigurationValidator.validate(transformedSettings);

                    settings = transformedSettings;
                }
            } catch (final InvalidConfigurationException invalidConfigurationException) {
                // Validation failures are reported as SettingsParseError, logged and added as a QA
                // error metric.
                final String message = invalidConfigurationException.getMessage();
                mDefaultHeuristicsSettingsFetcher.mPlaybackEventReporter.reportError(
                        "SettingsParseError", message, null);

                DLog.errorf("Sending QOS error for exception: %s", invalidConfigurationException);

                QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.ERROR_MESSAGE, message).send();
            } catch (final RequestBuildException | BoltException exception) {
                // Request building and HTTP failures are reported as SettingsNetworkError.
                mDefaultHeuristicsSettingsFetcher.mPlaybackEventReporter.reportError(
                        "SettingsNetworkError", exception.getMessage(), null);
                DLog.errorf("Sending QOS error for exception: %s", exception);
            }

            // After any failure the task is not rescheduled, so the next attempt waits for a
            // connectivity or visibility change.
            if (settings == null) {
                DLog.warnf("There is an error while getting playback settings. Skip updating");
                return;
            }

            mHeuristicsConfigStore.reload(settings);

            // The TTL is read again after reload, so the next run is timed by the settings just
            // loaded.
            ttl = mHeuristicsConfigStore.getTimeToLiveMillis();

            // Unlike the positive-TTL path, this schedules without checking the queue; any extra
            // queued run goes through the TTL check again.
            mScheduledExecutorService.schedule(
                    mDefaultHeuristicsConfigurationLoadingTask, ttl, TimeUnit.MILLISECONDS);
        }
    }
}
