package com.amazon.avod.media.ads.internal;

import android.net.Uri;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.Avails;
import com.amazon.avod.ads.api.livetracking.Extension;
import com.amazon.avod.ads.api.livetracking.LiveAdTracking;
import com.amazon.avod.ads.api.livetracking.TrackingEvents;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTasksConverter;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.AdTEVSClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManager;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManagerImpl;
import com.amazon.avod.media.ads.internal.state.PrimaryPlayerStateTracker;
import com.amazon.avod.media.ads.internal.timelinetask.BeaconTimelineTasksConverter;
import com.amazon.avod.media.ads.internal.timelinetask.IVAExtensionTimelineTasksConverter;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.TrackingUriRefreshEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.Hashing;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * LiveAdTrackingManager is responsible for pulling Live Ad Timeline Events from TEVS (Timeline Event Service) and
 * sending them to ATV Playback Ads module for processing (IVA and beacons)
 *
 */
public class LiveAdTrackingManager {

    /**
     * Standard Playback Handler
     */
    @Nonnull
    public final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * QOS Reporter for Ad Id based start stop events
     */
    @Nonnull
    public final AloysiusAdIdentifierReporter mAloysiusAdIdIdentifierReporter;

    /**
     * QOS Reporter for ad and feature content events
     */
    @Nonnull
    public final AloysiusContentReporter mAloysiusContentReporter;

    /**
     * AdPlaybackStateMachineContext is Ads specific context holder class
     */
    @Nonnull
    public final AdPlaybackStateMachineContext mAdPlaybackStateMachineContext;

    /**
     * Timeline monitor instance that enables scheduling of custom timeline monitoring tasks on the video player
     */
    @Nonnull
    public final TimelineMonitor mTimelineMonitor;

    /**
     * Executor Service used to execute TEVS fetches, timeline tasks and beacon calls
     */
    @Nonnull
    public final ExecutorService mExecutorService;

    /**
     * Every time Timeline Tasks are pulled from TEVS it all scheduled with Timeline Monitor. These
     * tasks are scheduled for future points in the timeline of playback.
     * Before scheduling the new tasks, the old tasks (pulled in the last fetch attempt) are removed from
     * Timeline Monitor. This is needed to remove any stale tasks that need not be executed.
     */
    @Nonnull
    public final List<TimelineMonitoringTask> mStaleTimelineMonitoringTasks;

    /**
     * Ad TEVS Client that wraps TEVS and does parsing
     */
    @Nonnull public final AdTEVSClient mTevsClient;

    /**
     * Http Client fro sending beacons
     */
    @Nonnull public final AdHttpClient mAdHttpClient;

    /**
     * IVALinearAdsManager is the main class that loads and tracks IVA linear extension
     */
    @Nonnull
    public final IVALinearAdsManager mIVALinearAdsManager;

    @Nonnull public final AdTimelineTasksConverter mAdTimelineTasksConverter;

    public final boolean mShouldReportTEVSEmptyAvailsResponse;
    @Nonnull public final Set<String> mSafeListTitleIdsForTEVSReporting;
    public final boolean mPrsV1AuditPingFallbackEnabled;
    public final boolean mShouldReportLiveAdBeaconsToREX;

    /**
     * Guard to ensure that TEV service is not invoked accidentally by playback thread at repeated intervals and each periodic
     * fetch of timeline is serialized.
     */
    public final ReentrantLock mFetchLock;

    /**
     * Playback state tracker to track the sequence of playback events
     */
    @Nonnull
    public final PrimaryPlayerStateTracker mPrimaryPlayerStateTracker;

    /**
     * Flag indicating if audit ping feature is enabled
     */
    public final boolean mIsAuditPingFeatureEnabled;

    /**
     * Reference to advertising id collector instance to get GPAID and uoo status
     */
    @Nonnull public final AdvertisingIdCollector mAdvertisingIdCollector;

    /**
     * Audit ping code sent to the 3p agency on playback start
     */
    public final int mAuditPingStartCode;

    /**
     * Audit ping code sent to the 3p agency on playback stop
     */
    public final int mAuditPingStopCode;

    /**
     * Audit ping code sent to the 3p agency if user opted out of personalized ad tracking
     */
    public final int mAuditPingUooStatusOptOutCode;

    /**
     * Audit ping code sent to the 3p agency if user opted in of personalized ad tracking
     */
    public final int mAuditPingUooStatusOptInCode;

    /**
     * Whether a missing TEVS endpoint has been reported; it is reported only once to avoid adding noise to Ads metrics
     */
    public boolean mHasReportedMissingTEVSEndpoint;

    /**
     * Whether the cdn provided TEVS endpoint url has been reported to Aloysius; it is reported only once to avoid
     * adding noise to Ads metrics
     */
    public boolean mHasReportedTEVSEndpointUrl;

    /**
     * Whether a {@link PlaybackContentEvent} should be sent for (virtual) live ad content
     */
    public boolean mShouldSendAloysiusEventForLiveContent;

    /**
     * Audit ping agency name
     */
    @Nonnull
    public final String mAdAgencyForAuditPing;

    /**
     * Set in init, and may stay null. Handlers check it before use.
     */
    @Nullable
    public ContentSession mContentSession;

    /**
     * Set in init from the session context.
     */
    @Nullable
    public VideoSpecification mVideoSpecification;

    /**
     * Injected event bus from CMS
     */
    public final ContentManagementEventBus mEventBus;

    // Reference to REX (Aloysius reporting extensions)
    @Nonnull public final AloysiusReportingExtensions mREX;

    /**
     * A reporter for errors that occur while processing live ad tracking events
     */
    @Nonnull
    public final AloysiusErrorEventReporter mAloysiusErrorEventReporter;

    /**
     * LiveAdTrackingManager Constructor.
     * It creates and initiates ad relevant handlers.
     */
    public LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                 @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdIdentifierReporter,
                                 @Nonnull final AloysiusContentReporter aloysiusContentReporter,
                                 @Nonnull final TimelineMonitor timelineMonitor,
                                 @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                                 @Nonnull final ExecutorService executorService,
                                 @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                 @Nonnull final ContentManagementEventBus eventBus,
                                 @Nonnull final AloysiusReportingExtensions rex,
                                 @Nonnull final AloysiusErrorEventReporter errorEventReporter) {
        // The public constructor uses the shared TEVS client, PlaybackConfig.INSTANCE and
        // AdsConfig values for the reporting and fallback flags.
        this(playbackEventTransport, aloysiusAdIdIdentifierReporter, aloysiusContentReporter, timelineMonitor,
        adPlaybackStateMachineContext, executorService, advertisingIdCollector,
        new AdTEVSClient(ServiceClient.SingletonHolder.sInstance, null), PlaybackConfig.INSTANCE,
        AdsConfig.getInstance().mShouldReportTEVSEmptyAvailsResponse.getValue().booleanValue(),
        AdsConfig.getInstance().mSafeListedTitleIDsForTEVSReporting.getValue(),
                AdsConfig.getInstance().mPrsV1AuditPingFallbackEnabled.getValue().booleanValue(),
                AdsConfig.getInstance().mReportLiveAdBeaconsToREX.getValue().booleanValue(), eventBus, rex,
                errorEventReporter);
    }

    @VisibleForTesting
    LiveAdTrackingManager(@Nonnull final PlaybackEventTransport playbackEventTransport,
                          @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdIdentifierReporter,
                          @Nonnull final AloysiusContentReporter aloysiusContentReporter,
                          @Nonnull final TimelineMonitor timelineMonitor,
                          @Nonnull final AdPlaybackStateMachineContext adPlaybackStateMachineContext,
                          @Nonnull final ExecutorService executorService,
                          @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                          @Nonnull final AdTEVSClient adTEVSClient,
                          @Nonnull final PlaybackConfig playbackConfig,
                          final boolean shouldReportTEVSEmptyAvailsResponse,
                          @Nonnull final Set<String> safeListTitleIdsForTEVSReporting,
                          final boolean prsV1AuditPingFallbackEnabled,
                          final boolean shouldReportLiveAdBeaconsToREX,
                          @Nonnull final ContentManagementEventBus eventBus,
                          @Nonnull final AloysiusReportingExtensions rex,
                          @Nonnull final AloysiusErrorEventReporter errorEventReporter) {
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAloysiusAdIdIdentifierReporter = Preconditions.checkNotNull(aloysiusAdIdIdentifierReporter,
                "aloysiusAdIdentifierReporter");
        mAloysiusContentReporter = Preconditions.checkNotNull(aloysiusContentReporter,
            "aloysiusContentReporter");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mAdPlaybackStateMachineContext =
                Preconditions.checkNotNull(adPlaybackStateMachineContext, "adPlaybackStateMachineContext");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        // This list is not synchronized. It is mutated in scheduleTimelineTasks, which
        // TevsEndpointFetchTask calls while holding mFetchLock.
        mStaleTimelineMonitoringTasks = new LinkedList<>();
        mTevsClient = Preconditions.checkNotNull(adTEVSClient, "adTEVSClient");
        final AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();

        // The system http.agent value is preferred, and the configured agent is used only when it
        // is null or empty. Either way the result is sanitized.
        final String httpAgent = System.getProperty("http.agent");
        final String userAgent = HttpRequestBuilder.sanitizeUserAgent(Strings.isNullOrEmpty(httpAgent) ?
                adsConfig.getUserAgent() : httpAgent);

        final HttpParameters.Builder httpParametersBuilder = new HttpParameters.Builder();
        httpParametersBuilder.mFollowRedirects = true;
        httpParametersBuilder.withBeaconRetryCount(adsConfig.getBeaconRetries());
        // The timeout is narrowed to int milliseconds, so values must stay below Integer.MAX_VALUE
        // ms (about 24.8 days) or they will wrap.
        httpParametersBuilder.withBeaconTimeout((int)adsConfig.mLiveBeaconTimeout.getValue().getTotalMilliseconds());
        httpParametersBuilder.withRequestRetryCount(adsConfig.getRequestRetries());
        // This timeout is narrowed to int milliseconds the same way as the beacon timeout.
        httpParametersBuilder.withRequestTimeout((int)adsConfig.getRequestTimeout().getTotalMilliseconds());
        httpParametersBuilder.mUserAgent = userAgent;
        final HttpParameters httpParameters = new HttpParameters(httpParametersBuilder);

        mAdHttpClient = adsConfig.isBoltHttpClientEnabledForAds() ? new BoltHttpAdClient(httpParameters)
                : new DefaultAdHttpClient(httpParameters, new PersistentAndroidCookieStore());
        // The IVA manager shares this client, the executor and the primary player with the TEVS
        // beacon path.
        mIVALinearAdsManager = new IVALinearAdsManagerImpl(mAdHttpClient, mExecutorService,
                mAdPlaybackStateMachineContext.mPrimaryVideoPlayer, mPlaybackEventTransport);
        final IVAServerConfig ivaServerConfig = IVAServerConfig.SingletonHolder.INSTANCE;
        // The preload timeout and maximum jitter are configured in seconds and passed on in
        // milliseconds. Example: 5 s becomes 5000 ms.
        final IVAExtensionTimelineTasksConverter ivaExtensionTimelineTasksConverter =
                new IVAExtensionTimelineTasksConverter(mIVALinearAdsManager,
                        TimeUnit.SECONDS.toMillis(ivaServerConfig.mIvaCreativePreloadTimeoutInSeconds.getValue().intValue()),
                        TimeUnit.SECONDS.toMillis(ivaServerConfig.mIvaCreativePreloadMaxJitterInSeconds.getValue().intValue()));

        // The beacon converter is handed reportQuartilesInfo, so the beacon tasks it builds can
        // report through this manager.
        this.mAdTimelineTasksConverter = new AdTimelineTasksConverter(
                new BeaconTimelineTasksConverter(mAdHttpClient, this::reportQuartilesInfo),
                ivaExtensionTimelineTasksConverter);
        mShouldReportTEVSEmptyAvailsResponse = shouldReportTEVSEmptyAvailsResponse;
        mSafeListTitleIdsForTEVSReporting =
                Preconditions.checkNotNull(safeListTitleIdsForTEVSReporting, "safeListTitleIdsForTEVSReporting");
        mPrsV1AuditPingFallbackEnabled = prsV1AuditPingFallbackEnabled;
        mShouldReportLiveAdBeaconsToREX = shouldReportLiveAdBeaconsToREX;
        mFetchLock = new ReentrantLock();
        mPrimaryPlayerStateTracker = new PrimaryPlayerStateTracker();
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        this.mIsAuditPingFeatureEnabled = playbackConfig.mIsAuditPingEnabled.getValue().booleanValue();
        this.mAuditPingStartCode = playbackConfig.getAuditPingStartCode();
        this.mAuditPingStopCode = playbackConfig.getAuditPingStopCode();
        this.mAuditPingUooStatusOptOutCode = playbackConfig.getAuditPingUooStatusOptOutCode();
        this.mAuditPingUooStatusOptInCode = playbackConfig.getAuditPingUooStatusOptInCode();
        mHasReportedMissingTEVSEndpoint = false;
        mHasReportedTEVSEndpointUrl = false;
        mShouldSendAloysiusEventForLiveContent = mAdPlaybackStateMachineContext.getAdsConfig()
                .mShouldSendAloysiusContentEventForLive.getValue().booleanValue();
        mAdAgencyForAuditPing = playbackConfig.mSupportedAdAgencyForAuditPing.getValue();
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mREX = Preconditions.checkNotNull(rex, "rex");
        mAloysiusErrorEventReporter = Preconditions.checkNotNull(errorEventReporter, "aloysiusErrorEventReporter");

        // init registers this instance as an event handler, so it runs after every final field has
        // been assigned. mContentSession and mVideoSpecification are assigned after registration,
        // which is why handlers must tolerate them being null.
        init();
    }

    /**
     * Initializes and register Live Ad Manager instance to listen to necessary events
     */
    public void init() {
        AdsConfig adsConfig = this.mAdPlaybackStateMachineContext.getAdsConfig();
        // With tracking hard off, no handlers are registered, so no refresh, EMSG or audit ping
        // handling ever runs. The content session and video specification are still captured.
        if (!adsConfig.mLiveTrackingHardOff.getValue().booleanValue()) {
            // Register for Playback events from CMS
            this.mPlaybackEventTransport.registerEventBusHandler(this);
            this.mEventBus.registerEventBusHandler(this);
            DLog.logf("LiveAdTrackingManager Init complete");
        }

        final PlaybackSessionContext playbackSessionContext = mAdPlaybackStateMachineContext.getPlaybackSessionContext();
        mContentSession = playbackSessionContext.getContentSession();
        mVideoSpecification = playbackSessionContext.getVideoSpec();
    }

    /**
     * De-Initializes and unregister Live Ad Manager instance to listen to necessary events
     */
    public void deInit() {
        AdsConfig adsConfig = this.mAdPlaybackStateMachineContext.getAdsConfig();
        if (!adsConfig.mLiveTrackingHardOff.getValue().booleanValue()) {
            DLog.logf("LiveAdTrackingManager de-init complete");
            this.mPlaybackEventTransport.unregisterEventBusHandler(this);
            this.mEventBus.unregisterEventBusHandler(this);
        }
        if (mIVALinearAdsManager != null) {
            mIVALinearAdsManager.deInit();
        }
    }

    /**
     * Fetches timeline events from TEVS and converts them into ad timeline tasks. This is a blocking call.
     *
     * @param videoUrl is the TEVS endpoint
     */
    @VisibleForTesting
    List<AdTimelineTask> fetchAdTimelineTasks(@Nullable final String videoUrl) throws BoltException,
            RequestBuildException, MalformedURLException, IVAVastException {

        // The decorator is rebuilt on every fetch, so each request carries the current advertising
        // id, opt-out flag and consumption id.
        mTevsClient.mTEVSClientDecorator = createTevsClientDecorator(mContentSession);
        final LiveAdTracking liveAdTracking;
        try {
            liveAdTracking = mTevsClient.getTrackingEvents(videoUrl);
            mTevsClient.mLiveAdTracking = liveAdTracking;
        } catch (final RequestBuildException e) {
            DLog.exceptionf(e, "Invalid Request");
            throw e;
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "Malformed Url");
            throw e;
        } catch (final BoltException e) {
            DLog.exceptionf(e, "Server response exception");
            throw e;
        }

        // Convert the tracking events and the extensions of every ad into timeline tasks
        final List<AdTimelineTask> adTimelineTasks = new LinkedList<>();
        // A null response or null avails yields an empty list, which the caller reports as empty
        // avails. Scheduling that empty list still removes the previous batch.
        if (liveAdTracking != null && liveAdTracking.getAvails() != null) {
            for (final Avails avails : liveAdTracking.getAvails()) {
                if (avails.getAds() == null) {
                    continue;
                }
                for (final Ads ads : avails.getAds()) {
                    // All tracking-event tasks of an ad are added to the list before its extension
                    // tasks. Items the converters do not support are skipped silently.
                    final List<AdTimelineTask> trackingEventTasks = new ArrayList<>();
                    if (ads.getTrackingEvents() != null) {
                        for (final TrackingEvents trackingEvents : ads.getTrackingEvents()) {
                            if (mAdTimelineTasksConverter.mTrackingEventTimelineTasksConverter.supports(trackingEvents)) {
                                trackingEventTasks.addAll(mAdTimelineTasksConverter.mTrackingEventTimelineTasksConverter
                                        .convert(ads, trackingEvents));
                            }
                        }
                    }
                    adTimelineTasks.addAll(trackingEventTasks);
                    final List<AdTimelineTask> extensionTasks = new ArrayList<>();
                    if (ads.getExtensions() != null) {
                        for (final Extension extension : ads.getExtensions()) {
                            if (mAdTimelineTasksConverter.mAdExtensionTimelineTasksConverter.supports(extension)) {
                                extensionTasks.addAll(mAdTimelineTasksConverter.mAdExtensionTimelineTasksConverter
                                        .convert(ads, extension));
                            }
                        }
                    }
                    adTimelineTasks.addAll(extensionTasks);
                }
            }
        }
        return adTimelineTasks;
    }

    /**
     * This is a helper method to create TEVSClientDecorator and configure with GPAID
     *
     * @param contentSession is ContentSession instance
     * @return TEVS Decorator instance
     */
    @VisibleForTesting
    TEVSClientDecorator createTevsClientDecorator(@Nullable ContentSession contentSession) {
        // Without a session, the consumption id is null.
        final String consumptionId = (contentSession == null) ? null : contentSession.getConsumptionId();
        AdsConfig adsConfig = AdsConfig.getInstance();
        long gpaidTimeOutMillis = adsConfig.getGPAIDFetchTimeOut().getTotalMilliseconds();
        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(gpaidTimeOutMillis, false);
        // A null or empty ad id is reported as an error on every fetch. The request is then built
        // with the literal text "null" as the ad id.
        if (Strings.isNullOrEmpty(advertisingInfo.mAdId)) {
            DLog.errorf("LiveAdTrackingManager: cant retrieve GPAID");
            mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportError(
                    AdError.LIVE_TEVS_ADVERTISING_ID_ERROR.toString(),
                    "LiveAdTrackingManager: cant retrieve GPAID", null);
            return new TEVSClientDecorator("null", advertisingInfo.mIsOptOut, consumptionId);
        }
        else {
            return new TEVSClientDecorator(advertisingInfo.mAdId, advertisingInfo.mIsOptOut, consumptionId);
        }
    }

    /**
     * This is a helper method that takes the timeline tasks and schedules them on the monitor
     * @param monitoringTasks which will be scheduled to run at their appropriate time periods
     */
    final void scheduleTimelineTasks(final List<AdTimelineTask> monitoringTasks) {
        try {
            // The previous fetch's tasks are removed before the new batch is added, so a task that
            // the new response drops or moves does not also fire from the old batch. If the
            // monitor is shut down, the removal throws IllegalStateException before anything new
            // is scheduled, and the stale list keeps the old batch.
            removeTimeLineEvents(mStaleTimelineMonitoringTasks);
            final List<TimelineMonitoringTask> scheduledTimeLineTasks = addTimelineEvents(monitoringTasks);
            // Save newly scheduled tasks in the member variable for removal during next periodic fetch
            mStaleTimelineMonitoringTasks.clear();
            mStaleTimelineMonitoringTasks.addAll(scheduledTimeLineTasks);
        } catch (final IllegalStateException e) {
            // TimelineMonitor has halted so no need to attempt to schedule anymore tasks (such as quartiles, etc.) from this point on.
            DLog.warnf("timeline monitor is halted, no TEVS beacon tasks scheduled");
        }
    }

    public final List<TimelineMonitoringTask> addTimelineEvents(final List<AdTimelineTask> adTimelineTasks) {

        final List<TimelineMonitoringTask> scheduledTimeLineTasks = new LinkedList<>();

        final VideoPlayer primaryVideoPlayer = mAdPlaybackStateMachineContext.mPrimaryVideoPlayer;
        for (final AdTimelineTask task : adTimelineTasks) {
            // A task's start time is a playback-timeline position in milliseconds, not wall-clock
            // time.
            final TimeSpan scheduleWhen = TimeSpan.fromMilliseconds(task.getStartTimeInMilliseconds());
            final TimelineMonitoringTask timelineMonitoringTask = new TimelineMonitoringTask(new Runnable() {
                @Override
                public void run() {
                    // The monitor callback only hands the task to the executor, so the task's work
                    // runs off the monitor's thread.
                    mExecutorService.submit(task);
                }
            }, scheduleWhen, true, true);
            mTimelineMonitor.scheduleTask(primaryVideoPlayer, timelineMonitoringTask);
            scheduledTimeLineTasks.add(timelineMonitoringTask);
        }

        return scheduledTimeLineTasks;
    }

    public final void removeTimeLineEvents(final List<TimelineMonitoringTask> tasksToRemove) {
        for (final TimelineMonitoringTask timelineMonitoringTask : tasksToRemove) {
            // This is checked per task, so an empty list never throws. A shut-down monitor raises
            // IllegalStateException, which scheduleTimelineTasks catches.
            Preconditions.checkState(!mTimelineMonitor.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");
            // Tasks are removed straight from the monitor's per-player task collection. If the
            // primary player is not monitored, nothing is removed.
            final TimelineMonitor.MonitoringContext monitoringContext =
                    mTimelineMonitor.mMonitoredPlayers.get(mAdPlaybackStateMachineContext.mPrimaryVideoPlayer);
            if (monitoringContext != null) {
                monitoringContext.mTasks.remove(timelineMonitoringTask);
            }
        }
    }

    /**
     * Check the suitability of the audit ping url, i.e. whether the feature is enabled, the content session is set up
     * and the url is not null or empty.
     * @param auditPingUrl ping url
     * @return true if suitable for pinging.
     */
    public final boolean checkAuditPingUrl(final String auditPingUrl) {
        // Hard off the feature, if not enabled.
        if (!mIsAuditPingFeatureEnabled) {
            return false;
        }

        // Check whether the session is set up
        if (mContentSession == null || mContentSession.getContentUrlSelector() == null) {
            DLog.logf("content session not set up yet");
            reportInfo("content session not set up yet", "auditPingError");
            mREX.report(AloysiusReportingExtensions.REXType.AuditPingError, "content session not set up yet");
            return false;
        }

        // Hard off the feature if the audit ping url is not available.
        if (Strings.isNullOrEmpty(auditPingUrl)) {
            DLog.warnf("audit ping url not available");
            return false;
        }

        return true;
    }

    @Subscribe
    public void handlePlaybackStartEvent(PlaybackStartEvent playbackStartEvent) {
        DLog.logf("recvd event %s", playbackStartEvent);

        AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();

        boolean shouldExecuteAuditPing = true;
        if (adsConfig.mLiveTrackingUriRefreshEnabled.getValue().booleanValue() && mVideoSpecification != null
                && mVideoSpecification.isLiveStream()) {
            // Posting a refresh with a zero timestamp triggers the first TEVS fetch at once. That
            // handler then chains later fetches through setUpNextFetch. This happens only for live
            // streams, and only when URI refresh is enabled.
            mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(TimeSpan.ZERO));
        }

        // Player state before the start transition
        boolean differentStartState = PrimaryPlayerStateTracker.PlayerState.UNINITIALIZED ==
                mPrimaryPlayerStateTracker.mPlayerCurrentState;
        if (mPrimaryPlayerStateTracker.isSessionTransition(
                PrimaryPlayerStateTracker.PlayerStateTransitions.STARTING)) {
            String auditPingUrl = getAuditPingUrl(mAdAgencyForAuditPing);
            if (!checkAuditPingUrl(auditPingUrl)) {
                shouldExecuteAuditPing = false;
            }

            if (shouldExecuteAuditPing) {
                if (differentStartState) {
                    sendAuditPing(playbackStartEvent, auditPingUrl);
                    reportInfo(String.format(Locale.US,
                            "audit ping , auditpingurl = %s, event = %s", auditPingUrl, playbackStartEvent.toString()),
                            "auditPing");
                }
                reportAdTrackingAuditPingEvent(playbackStartEvent.mConsumptionId);
            }
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(PlaybackStopEvent playbackStopEvent) {

        // Report Stop
        // Do any clean up
        if (mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.STOPPING)) {
            String auditPingUrl = getAuditPingUrl(mAdAgencyForAuditPing);
            if (checkAuditPingUrl(auditPingUrl)) {
                sendAuditPing(playbackStopEvent, auditPingUrl);
                reportInfo(String.format(Locale.US,
                                "audit ping , auditpingurl = %s, event = %s", auditPingUrl, playbackStopEvent.toString()),
                        "auditPing");
            }

            // Remove events
            if (mAdPlaybackStateMachineContext.getAdsConfig().shouldDeinitOnPlaybackStop()) {
                deInit();
            }
        } else {
            DLog.logf("Ignoring %s because player is not stopping", playbackStopEvent.getClass().getSimpleName());
        }
    }

    /**
     * Upon receiving an EMSG, submit a task to refresh the TEVS timeline with the current TEVS url.
     * The submitted task is executed separately.
     *
     * @param fragmentEventMessageEvent is a notification of occurrence of SSAI related Event Message (EMSG)
     */
    @Subscribe
    public void handleFragmentEventMessageEvent(final EventMessage fragmentEventMessageEvent) {
        final AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();
        if (adsConfig.mLiveTrackingEmsgRefreshEnabled.getValue().booleanValue()) {
            final TimeSpan presentationTimeDelta = fragmentEventMessageEvent.getPresentationTimeDelta();
            DLog.logf("ad manager to refresh TEVS url upon EMSG, presentationTimeDelta: %s", presentationTimeDelta);
            // An EMSG adds an extra fetch but does not call setUpNextFetch, so the periodic
            // schedule stays the same. If a fetch is already running, this one is skipped by the
            // lock in TevsEndpointFetchTask.
            String cachedUrl = getTEVSEndPoint();
            mExecutorService.submit(new TevsEndpointFetchTask(this, cachedUrl));
        }
    }

    @Subscribe
    public void handleTrackingUriRefreshMessageEvent(final TrackingUriRefreshEvent event) {
        try {
            TimeSpan eventTimeStamp = event.mEventTimeStamp;
            DLog.logf("Received TrackingUriRefreshEvent : time: %s", eventTimeStamp);
            final String videoUrl = getTEVSEndPoint();
            mExecutorService.submit(new TevsEndpointFetchTask(this, videoUrl));
            // The endpoint is reported once per manager instance. A null url is reported as the
            // text "null".
            if (!mHasReportedTEVSEndpointUrl) {
                mHasReportedTEVSEndpointUrl = true;
                reportInfo(Objects.toString(videoUrl), "LIVE_TEVS_URL");
                mREX.report(AloysiusReportingExtensions.REXType.LiveTEVSUrl, videoUrl);
            }
        } finally {
            // Running this in finally keeps the periodic polling chain alive even when
            // getTEVSEndPoint or submit throws. Each refresh event schedules exactly one
            // follow-up, so removing this call stops all periodic fetches.
            setUpNextFetch();
        }
    }

    @Subscribe
    public void handlePlaybackRestartEvent(PlaybackRestartEvent event) {
        // The return value is ignored. The call is made only so the tracker records the restart.
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    @Subscribe
    public void handleAudioChangeRestartEvent(AudioTrackChangeEvent event) {
        // Like a playback restart, an audio track change is recorded as a RESTARTING transition.
        mPrimaryPlayerStateTracker.isSessionTransition(PrimaryPlayerStateTracker.PlayerStateTransitions.RESTARTING);
    }

    /**
     * CdnSwitchedEvent is sent from CMS each time playback switches to a new CDN
     *
     * @param cdnSwitchedEvent is a notification of occurrence of network switch Event and the new content url
     */
    @Subscribe
    public void handleCdnSwitchedEvent(final CdnSwitchedEvent cdnSwitchedEvent) {
        // A CDN switch reports only the audit event, under the new content url's session id. No
        // ping is sent.
        if (mContentSession != null) {
            String auditPingUrl = getAuditPingUrl(mAdAgencyForAuditPing);
            if (checkAuditPingUrl(auditPingUrl)) {
                reportAdTrackingAuditPingEvent(cdnSwitchedEvent.mNewContentUrl.sessionId);
            }
        }
    }

    /**
     * Set up the next scheduled refresh of the TrackingUri
     */
    public final void setUpNextFetch() {

        DLog.logf("Set up schedule to refresh trackinguri");

        final VideoPlayer primaryVideoPlayer = mAdPlaybackStateMachineContext.mPrimaryVideoPlayer;
        final AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();

        // The next fetch is due at the current playback position plus the configured frequency,
        // converted from milliseconds to nanoseconds. Example: position 60,000 ms and frequency
        // 30,000 ms give 90,000 ms, which is 90,000,000,000 ns. Because the schedule follows
        // playback position, pausing also delays polling.
        final long frequencyInMilliSeconds = adsConfig.mTEVSRequestFrequency.getValue().getTotalMilliseconds();
        final TimeSpan nextSchedule = new TimeSpan(TimeUnit.MILLISECONDS.toNanos(
                primaryVideoPlayer.getCurrentPosition() + frequencyInMilliSeconds));
        Runnable scheduledRefreshTusk = new Runnable() {
            @Override
            public void run() {
                mPlaybackEventTransport.postEvent(new TrackingUriRefreshEvent(nextSchedule));
            }
        };

        TimelineMonitoringTask timelineMonitoringTask = new TimelineMonitoringTask(scheduledRefreshTusk, nextSchedule,
                false, true);

        try {
            // Once the monitor has halted, no next refresh is scheduled, and the periodic chain
            // ends here.
            mTimelineMonitor.scheduleTask(primaryVideoPlayer, timelineMonitoringTask);
        } catch (final IllegalStateException e) {
            // TimelineMonitor has halted so no need to attempt to schedule anymore tasks (such as quartiles, etc.) from this point on.
            DLog.warnf("timeline monitor is halted, no TEVS refresh tasks scheduled");
        }
    }

    /**
     * Gets the audit ping url associated with a given ad agency
     *
     * @param adAgencyName ad agency name
     * @return the audit ping url
     */
    public final String getAuditPingUrl(@Nonnull final String adAgencyName) {
        Preconditions.checkNotNull(adAgencyName, "adAgencyName");
        // The first agency matching case-insensitively wins. If that entry has no url, null is
        // returned at once and the fallback below is not tried. The fallback applies only when no
        // entry matches.
        for (AuditPing ping : mVideoSpecification.getAuditPingUrls()) {
            if (adAgencyName.equalsIgnoreCase(ping.adReportingAgency.orNull())) {
                return ping.url.orNull();
            }
        }
        if (mPrsV1AuditPingFallbackEnabled && mContentSession != null) {
            return mContentSession.getAuditPingUrl(mAdAgencyForAuditPing);
        }
        return null;
    }

    /**
     * Utility method to get the latest TEVS endpoint, i.e., the url to retrieve TEVS response
     *
     * @return the latest TEVS endpoint
     */
    @Nullable
    public final String getTEVSEndPoint() {
        // Returns null until the session and its url selector exist. TevsEndpointFetchTask treats
        // null or empty as a missing endpoint.
        return (mContentSession != null && mContentSession.getContentUrlSelector() != null) ?
                mContentSession.getContentUrlSelector().getCurrentContentUrl().adsTrackingEndpoint : null;
    }

    /**
     * Sends an audit ping for a playback start or stop event to the audit ping url.
     *
     * @param playbackEvent playback event.
     * @param auditPingUrl audit ping url.
     */
    public final void sendAuditPing(@Nonnull final PlaybackEvent playbackEvent, @Nonnull final String auditPingUrl) {
        mREX.report(AloysiusReportingExtensions.REXType.AuditPingUrl, auditPingUrl);
        mREX.report(AloysiusReportingExtensions.REXType.AuditPingEvent, playbackEvent.toString());

        // This is wall-clock time, not playback position, sent as whole seconds in the createtm
        // parameter.
        final TimeSpan pingTime = TimeSpan.fromMilliseconds(System.currentTimeMillis());
        final long timestamp = pingTime.getTotalSeconds();
        final String sessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
        final String eventId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();
        AdsConfig adsConfig = mAdPlaybackStateMachineContext.getAdsConfig();
        long gpaidTimeOutMillis = adsConfig.getGPAIDFetchTimeOut().getTotalMilliseconds();

        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(gpaidTimeOutMillis, false);
        String gpaid = advertisingInfo.mAdId;
        final Boolean isAdIdOptOut = advertisingInfo.mIsOptOut;

        final String totalPingUrl;
        // Only start and stop events produce a URL. Any other event leaves it null, and no ping is
        // sent.
        if (playbackEvent instanceof PlaybackStartEvent) {
            totalPingUrl = buildPingUrl(mAuditPingStartCode, auditPingUrl, isAdIdOptOut, sessionId, eventId, timestamp, gpaid);
        } else if (playbackEvent instanceof PlaybackStopEvent) {
            totalPingUrl = buildPingUrl(mAuditPingStopCode, auditPingUrl, isAdIdOptOut, sessionId, eventId, timestamp, gpaid);
        } else {
            totalPingUrl = null;
        }
        DLog.logf("Attempting audit ping on %s", totalPingUrl);

        if (!Strings.isNullOrEmpty(totalPingUrl)) {
            final VastTracking vastTracking = new VastTracking(VastTrackingEventType.auditPingEvent, null,
                    URI.create(totalPingUrl), null);
            final Beacon beacon = new Beacon(vastTracking, mAdHttpClient);

            // The ping goes out on the executor, so the event handler never waits on the network.
            // The QA metric is recorded whether the ping succeeds or fails.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final VastTrackingEventType eventType = beacon.mVastEvent.mEventType;
                        DLog.logf("Sending %s beacon", eventType);
                        beacon.pingEvent();
                        reportQuartilesInfo(beacon);
                        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.AUDIT_PING_URL, beacon.mVastEvent.mUri).send();
                    } catch (AdNetworkException e) {
                        String message = String.format(Locale.US, "Failure to send audit beacon for %s", beacon.mVastEvent.mUri);
                        reportError(message, AdError.AUDIT_PING_NETWORK_ERROR, e);
                        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.AUDIT_PING_URL, beacon.mVastEvent.mUri).send();
                    }
                }
            });
        }
    }

    /**
     * This is a helper method to build the query params for audit ping on the audit ping endpoint.
     *
     * @param pingTypeCode Audit ping type code
     * @param auditPingUrl audit ping url received from the startup.
     * @param isAdIdOptOut A boolean value indicating whether ad id optout occurred on the device  or not.
     * @param sessionId A unique session id associated with a given session
     * @param eventId A unique id for stream of events
     * @param timestamp created time
     * @param adId device advertising id
     * @return the fully qualified audit ping url
     */
    private String buildPingUrl(final int pingTypeCode, @Nonnull final String auditPingUrl, final Boolean isAdIdOptOut,
                                final String sessionId, final String eventId, long timestamp, String adId) {
        String id = adId;
        int uooStatusCode = mAuditPingUooStatusOptInCode;
        // A null opt-out flag counts as opted in. When the user has opted out, the device id is
        // sent empty and the opt-out code is used.
        if (isAdIdOptOut != null && isAdIdOptOut) {
            id = "";
            uooStatusCode = mAuditPingUooStatusOptOutCode;
        }

        final Uri.Builder auditPingUrlBuilder = Uri.parse(auditPingUrl).buildUpon();

        // Stream and session ids go out only as SHA-256 hex digests of their UTF-8 bytes. Guava's
        // hashString rejects null, so both ids must be non-null.
        final Uri.Builder builder = auditPingUrlBuilder
                .appendQueryParameter("streamid", Hashing.sha256().hashString(eventId, Charsets.UTF_8).toString())
                .appendQueryParameter("sessionid", Hashing.sha256().hashString(sessionId, Charsets.UTF_8).toString())
                .appendQueryParameter("pingtype", String.valueOf(pingTypeCode))
                .appendQueryParameter("uoo", String.valueOf(uooStatusCode))
                .appendQueryParameter("createtm", String.valueOf(timestamp))
                .appendQueryParameter("devid", id);

        return builder.build().toString();
    }

    /**
     * Reports the device ad id based ad tracking audit ping event to Aloysius
     */
    public final void reportAdTrackingAuditPingEvent(@Nullable final String consumptionId) {
        final String auditPingUrl = getAuditPingUrl(mAdAgencyForAuditPing);
        // The player position is in milliseconds.
        TimeSpan currentPosition = TimeSpan.fromMilliseconds(mAdPlaybackStateMachineContext.mPrimaryVideoPlayer.getCurrentPosition());

        String sessionId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getUserWatchSessionId();
        String streamId = mAdPlaybackStateMachineContext.getPrimaryEventReporter().getPrimitiveSessionId();
        final String contentId = mAdPlaybackStateMachineContext.mVideoSpecification.mTitleId;
        // A missing consumption id is reported as an error, but the audit event is still sent with
        // a placeholder id.
        if (consumptionId == null) {
            final String details = "Missing consumptionId";
            mAdPlaybackStateMachineContext.getPrimaryEventReporter().reportError("AdIdentifierMissingConsumptionId", details, null,
                    contentId != null ? contentId : "", false);
        }

        final AdTrackingAuditPingEvent auditPingEvent = new AdTrackingAuditPingEvent(currentPosition, auditPingUrl,
                (consumptionId != null ? consumptionId : "MissingConsumptionId"), mAdAgencyForAuditPing,
                sessionId, streamId);

        mAloysiusAdIdIdentifierReporter.onAdTrackingAuditPingEvent(auditPingEvent);
    }

    /**
     * Reports the start of the ad content to Aloysius on the start beacon of an ad, and the start of the (virtual)
     * feature content on the end of the ad break.
     *
     * @param beacon ad tracking beacon
     */
    @VisibleForTesting
    public final void reportBeaconEventToAloysius(@Nonnull final Beacon beacon) {
        // The two checks are independent: a start beacon reports ad content under its ad id. An ad
        // break stop reports feature content under the title's content id.
        if (beacon.mVastEvent.mEventType == VastTrackingEventType.start) {
            String contentId = beacon.mVastEvent.mAdId;
            Preconditions.checkNotNull(contentId, "contentId");
            Preconditions.checkNotNull("Ad", "contentType");
            this.mAloysiusContentReporter.handlePlaybackContentEvent(
                    new PlaybackContentEvent(contentId, mAdPlaybackStateMachineContext, "Ad"));
        }

        if (beacon.mVastEvent.mEventType == VastTrackingEventType.AloysiusAdBreakStop) {
            String contentId = mAdPlaybackStateMachineContext.mVideoSpecification.mContentId;
            Preconditions.checkNotNull(contentId, "contentId");
            Preconditions.checkNotNull("Feature", "contentType");
            this.mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(contentId,
                    mAdPlaybackStateMachineContext, "Feature"));
        }
    }

    /**
     * Report beacon event to the QOS backend
     *
     * @param beacon ad tracking beacon from TEVS
     */
    @VisibleForTesting
    public final void reportQuartilesInfo(@Nonnull final Beacon beacon) {
        // Every beacon becomes an AdEvent metric, with the event type as subtype and the url as
        // note. REX gets a copy only when the flag is set.
        final String subtype = beacon.mVastEvent.mEventType.toString();
        final String url = beacon.mVastEvent.mUri.toString();
        PlaybackEventReporter playbackEventReporter = this.mAdPlaybackStateMachineContext.getPrimaryEventReporter();
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.eventType = "AdEvent";
        metricsBuilder.eventSubtype = subtype;
        metricsBuilder.note = url;
        playbackEventReporter.reportMetric(metricsBuilder);

        // Report beacon event to REX
        if (this.mShouldReportLiveAdBeaconsToREX) {
            String message = String.format("Beacon: %s, Url: %s", subtype, url);
            DLog.logf("%s", message);
            mREX.report(AloysiusReportingExtensions.REXType.AdBeacon, message);
        }

    }

    /**
     * Note the swap: metricSubType becomes the note, and metricSubTypePrefix becomes the subtype.
     */
    public final void reportInfo(@Nonnull final String metricSubType, @Nonnull final String metricSubTypePrefix) {
        DLog.warnf(metricSubType);
        PlaybackEventReporter playbackEventReporter = this.mAdPlaybackStateMachineContext.getPrimaryEventReporter();
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.eventType = QOSEventName.Information.toString();
        metricsBuilder.eventSubtype = metricSubTypePrefix;
        metricsBuilder.note = metricSubType;
        playbackEventReporter.reportMetric(metricsBuilder);
    }

    // Reports a warning with the specified subtype.
    void reportWarning(final String details, @Nonnull final AdError metricSubType) {
        DLog.warnf(details);
        final PlaybackEventReporter primaryEventReporter = mAdPlaybackStateMachineContext.getPrimaryEventReporter();
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.eventType = "AdEvent";
        metricsBuilder.eventSubtype = metricSubType.toString();
        metricsBuilder.note = details;
        primaryEventReporter.reportMetric(metricsBuilder);
    }

    /**
     * Reports an error the specified error subtype.
     */
    public final void reportError(@Nonnull final String errorDetail,
                             @Nonnull final AdError metricSubType,
                             @Nullable final Throwable exception) {
        DLog.exceptionf(exception, "LiveAdTrackingManager: %s", errorDetail);
        final PlaybackEventReporter primaryEventReporter = mAdPlaybackStateMachineContext.getPrimaryEventReporter();
        primaryEventReporter.reportError(metricSubType.toString(), exception.getMessage(), null);
    }

    /**
     * is called if no timeline events are returned by TEVS
     */
    @VisibleForTesting
    void reportEmptyAvails(final String videoUrl) {
        final String titleId = this.mAdPlaybackStateMachineContext.mVideoSpecification.mTitleId;
        // Empty avails are reported when global reporting is on or when the title is safe-listed.
        if (mShouldReportTEVSEmptyAvailsResponse || mSafeListTitleIdsForTEVSReporting.contains(titleId)) {
            final PlaybackEventReporter primaryEventReporter = this.mAdPlaybackStateMachineContext.getPrimaryEventReporter();
            final MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventType = "AdEvent";
            metricsBuilder.eventSubtype = AdError.LIVE_TEVS_EMPTY_AVAILS_RESPONSE.name();
            metricsBuilder.note = videoUrl;
            primaryEventReporter.reportMetric(metricsBuilder);
            DLog.logf("LiveAdTrackingManager: received empty avails for the TEVS request : %s", videoUrl);
        }
    }
}
