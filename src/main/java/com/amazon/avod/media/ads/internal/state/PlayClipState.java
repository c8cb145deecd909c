/*
 * Plays the current ad clip and reports on it. Enter checks that the clip is prepared and sends
 * the impression and start tracking events. It reports cache and clip-property metrics, schedules
 * the creative's tracking beacons on the clip's timeline, hooks up volume, playback-state and
 * buffer listeners, starts the clip's player and can start a periodic status task. The listeners
 * turn volume changes and pause or resume into VAST tracking events for whichever clip the context
 * holds at that moment. Exit reports a skip when leaving through a skip trigger and, while the
 * completion flag is set, stops volume listening, deactivates the buffer listener and shuts down
 * the status executor.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeOutputCaller;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.CacheStatusMetricRunnable;
import com.amazon.avod.media.ads.internal.TimedBeaconRunnable;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.CacheStatus;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayer;
import com.amazon.avod.playback.session.iva.simid.message.EndCreativeCode;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This state plays the current ad clip and attaches a {@link AdBreakBufferEventListener} to its player.
 */
public class PlayClipState extends AdEnabledPlaybackState {
    public final TimelineMonitor mTimelineMonitor;
    public final VolumeManager mVolumeManager;
    public final AdBreakBufferEventListener mBufferEventListener;
    public final AdsConfig mAdsConfig;
    public final PlaybackZoomLevel mPlaybackZoomLevel;
    public final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Period of the status task; a value of zero or less disables the task entirely.
     */
    public final TimeSpan mStatusEventIntervalMillis;
    public final boolean mIsSdkPlayer;
    /**
     * Single-thread scheduler for the status task. Exit shuts it down and enter replaces it when
     * it finds it shut down, so the state can be entered again with a working executor.
     */
    public ScheduledExecutorService mExecutor;
    public AloysiusReportingExtensions mREX;
    /**
     * Set true only when enter reaches its end; exit tears down the listeners and the executor
     * only while this is true.
     */
    public boolean mHasEnterExecuted;

    public PlayClipState(final AdPlaybackStateMachineContext context,
            final AdsConfig adsConfig,
            final TimelineMonitor timelineMonitor,
            final VolumeManager volumeManager,
            final PlaybackEventTransport playbackEventTransport) {
        super(AdEnabledPlayerStateType.PLAYING_AD, context);
        AdBreakBufferEventListener bufferEventListener = new AdBreakBufferEventListener(
                context, AdsConfig.getInstance(), context.mStateMachine);
        PlaybackZoomLevel playbackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        ScheduledExecutorService timerEventExecutor = Executors.newSingleThreadScheduledExecutor();
        TimeSpan playbackStatusEventIntervalMillis = PlaybackConfig.INSTANCE.mPlaybackStatusEventIntervalMillis.getValue();
        boolean isSdkPlayer =  MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer();
        AloysiusReportingExtensions rexInstance = AloysiusReportingExtensions.SingletonHolder.INSTANCE;

        this.mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        this.mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        this.mBufferEventListener = Preconditions.checkNotNull(bufferEventListener, "bufferEventListener");
        this.mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        this.mPlaybackZoomLevel = Preconditions.checkNotNull(playbackZoomLevel, "playbackZoomLevel");
        this.mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        this.mExecutor = Preconditions.checkNotNull(timerEventExecutor, "executor");
        this.mStatusEventIntervalMillis = Preconditions.checkNotNull(playbackStatusEventIntervalMillis, "playbackStatusEventIntervalMillis");
        this.mIsSdkPlayer = isSdkPlayer;
        this.mREX = Preconditions.checkNotNull(rexInstance, "rex");
    }

    /**
     * Sends VAST mute or unmute only when the volume crosses the volume manager's minimum. With a
     * minimum of 0, a change from 0 to 4 sends unmute, 4 to 0 sends mute, and 2 to 4 sends
     * nothing. Changes while no clip is current are ignored.
     */
    public final VolumeChangeListener mVolumeChangeListener = new VolumeChangeListener() {
        @Override
        public void onVolumeChange(int oldVolume, int newVolume) {
            final AdManagerBasedAdClip clip = mContext.mCurrentAdClip;

            if (clip == null) {
                return;
            }

            if (oldVolume == mVolumeManager.getMinimumVolume() && newVolume != mVolumeManager.getMinimumVolume()) {
                final String offer = mContext.getOfferType();
                clip.sendEvent(VastTrackingEventType.unmute, offer);
            }
            if (oldVolume != mVolumeManager.getMinimumVolume() && newVolume == mVolumeManager.getMinimumVolume()) {
                final String offer = mContext.getOfferType();
                clip.sendEvent(VastTrackingEventType.mute, offer);
            }
        }
    };

    /**
     * Forwards pause and resume of the clip's player as VAST pause and resume events, and relays
     * them to the SIMID player when the clip has one; the other callbacks do nothing.
     */
    public final PlaybackStateEventListener mStateEventListener = new PlaybackStateEventListener() {
        @Override
        public void onStart(PlaybackEventContext eventContext) {
        }

        @Override
        public void onRestartSuccess() {
        }

        @Override
        public void onPause(PlaybackEventContext eventContext) {
            final AdManagerBasedAdClip clip = mContext.mCurrentAdClip;
            if (clip == null) {
                return;
            }
            final String offer = mContext.getOfferType();
            clip.sendEvent(VastTrackingEventType.pause, offer);

            AdClipSimidPlayer simidPlayer = clip.mAdClipSimidPlayer;
            if (simidPlayer != null) {
                simidPlayer.postMediaPause();
            }
        }

        @Override
        public void onResume(PlaybackEventContext eventContext) {
            final AdManagerBasedAdClip clip = mContext.mCurrentAdClip;
            if (clip == null) {
                return;
            }
            final String offer = mContext.getOfferType();
            clip.sendEvent(VastTrackingEventType.resume, offer);
            
            AdClipSimidPlayer simidPlayer = clip.mAdClipSimidPlayer;
            if (simidPlayer != null) {
                simidPlayer.postMediaPlay();
            }
        }

        @Override
        public void onSeekStart(TimeSpan desiredPosition, PlaybackEventContext eventContext) {
        }

        @Override
        public void onSeekEnd(PlaybackEventContext eventContext) {
        }

        @Override
        public void onStop(PlaybackEventContext eventContext) {
        }
    };

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdManagerBasedAdClip clip = mContext.mCurrentAdClip;
        // Entering without a current clip fails here with a NullPointerException.
        Objects.requireNonNull(clip);

        // An unprepared clip becomes a FILE_NOT_AVAILABLE clip error. Enter then returns before
        // any tracking, listener or executor setup and without setting the completion flag.
        if (!clip.mIsPrepared) {
            DLog.warnf("Skipping ad due to entering PlayClipState while clip is not yet prepared");
            doTrigger(new ClipErrorTrigger(clip, AdError.FILE_NOT_AVAILABLE, "Entered PlayClipState with the clip not prepared"));
            return;
        }

        String offer = mContext.getOfferType();

        final String consumptionId = this.getConsumptionId();
        // Stores this state's consumption id on the clip, then reads it back, so the impression
        // here and the beacons scheduled below carry the same id.
        clip.mConsumptionIdProvider._consumptionId = consumptionId;
        String adConsumptionID = clip.mConsumptionIdProvider._consumptionId;
        Preconditions.checkNotNull(offer, "offerType");
        clip.sendImpression(offer, clip.getPlayHead(), adConsumptionID);

        clip.sendEvent(VastTrackingEventType.creativeView, offer);
        clip.sendEvent(VastTrackingEventType.start, offer);

        final CacheStatus cacheStatus = clip.mAdClipCacheStatus;
        String eventSubType;
        // A fully cached clip counts as a cache hit. A cached percentage equal to UNCACHED's
        // counts as a miss, and anything else as a partial hit. The resulting subtype names the
        // QoS event run on the clip's executor.
        if (cacheStatus.isFullyCached()) {
            eventSubType = "AdCacheHit";
        } else if (cacheStatus.mPercentCached == CacheStatus.UNCACHED.getPercentCached()) {
            eventSubType = "AdCacheMiss";
        } else {
            eventSubType = "AdCachePartialHit";
        }
        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s)", "AdEvent", eventSubType);
        // The cache QoS event is reported on the clip's own executor
        clip.mExecutor.execute(new CacheStatusMetricRunnable(clip, eventSubType));

        final AdClipSimidPlayer simidPlayer = clip.mAdClipSimidPlayer;
        if (simidPlayer != null) {
            simidPlayer.postMediaPlay();
        }

        final TimelineMonitor monitor = mTimelineMonitor;

        // Collect the tracking beacons of the linear creative and its parents
        final Creative creative = clip.mCreativeLinear;
        final List<Beacon> trackingEvents = new LinkedList<>();
        // The CreativeOutputCaller fills this list as it is passed through callOnParents, starting
        // two levels above the linear creative.
        creative.mParent.mParent.callOnParents(new CreativeOutputCaller(creative, trackingEvents));
        final String beaconConsumptionId = clip.mConsumptionIdProvider._consumptionId;

        // Schedule beacons by converting from offset to time-span
        for (final Beacon beacon : trackingEvents) {
            // Each beacon's offset is resolved against the linear creative's duration in
            // milliseconds, giving a position on the clip's own timeline. The beacon is then
            // scheduled with the timeline monitor against the clip's player, to run as a
            // TimedBeaconRunnable.
            final Duration offsetDuration = beacon.getOffset().getDuration(clip.mCreativeLinear.mDuration.mMilliseconds);
            final TimeSpan beaconStartTime = TimeSpan.fromMilliseconds(
                    offsetDuration.mMilliseconds);
            final TimelineMonitoringTask beaconTask = new TimelineMonitoringTask(
                    new TimedBeaconRunnable(clip, beacon, beaconConsumptionId), beaconStartTime);
            monitor.scheduleTask(clip.getPlayer(), beaconTask);
        }

        final int playerVolume = mVolumeManager.getCurrentVolume();
        // A clip that starts at volume 0 reports mute right away, since the volume listener only
        // reports later changes.
        if (playerVolume == 0) {
            final String offerType = mContext.getOfferType();
            clip.sendEvent(VastTrackingEventType.mute, offerType);
        }

        this.mVolumeManager.startListening(this.mVolumeChangeListener);

        // The buffer listener is activated before it is attached and before the player starts;
        // exit clears this flag under the listener's mutex.
        this.mBufferEventListener.mIsActive = true;
        final VideoPlayer videoPlayer = clip.mPresentation.getPlayer();
        videoPlayer.addListener(this.mStateEventListener);
        videoPlayer.addListener(this.mBufferEventListener);
        videoPlayer.start();

        final AdManagerBasedAdClip adClip = this.mContext.mCurrentAdClip;
        final VideoPresentation clipPresentation = adClip.mPresentation;
        final VideoResolution adResolution = clipPresentation.getSpecification().mAttributes.mResolution;
        final DataRate adVideoDataRate = clipPresentation.getSpecification().mAttributes.mBitrate;
        final PlaybackEventReporter reporter = clipPresentation.getReporter();
        final String mediaFile = adClip.mSelectedMediaFile.toString();
        final String adType = mContext.getPlan().isDraper() ?
                "Draper" : "Non-Draper";
        final AdSkipInfo skipInfo = adClip.getAdSkipInfo();
        // Skippable means skip info exists and its minimum length is at most the clip duration. A
        // 5000 ms minimum on a 30000 ms clip is skippable; on a 4000 ms clip it is not.
        final boolean isSkippable = skipInfo != null && skipInfo.mMinAdLength
            <= adClip.getDuration().getTotalMilliseconds();
        final String generalInfo =
            String.format(Locale.US, "Skippable: %b, AdType: %s, MediaFile: %s", isSkippable, adType, mediaFile);
        DLog.logf(generalInfo);
        //Report main QoS metric regarding ad clip properties.
        final MetricsBuilder builder = new MetricsBuilder();
        builder.eventType = QOSEventName.Information.toString();
        builder.eventSubtype = "AdClipPlaybackInfo";
        builder.clientWidth = adResolution.getWidth();
        builder.clientHeight = adResolution.getHeight();
        // The bitrate in bits per second is narrowed to int for the metric.
        builder.adBitrate = (int) adVideoDataRate.mRateBitsPerSecond;
        builder.note = generalInfo;
        reporter.reportMetric(builder);
        //Report REX metric regarding ad clip properties.
        mREX.report(AloysiusReportingExtensions.REXType.AdClipPlaybackInfo, generalInfo);

        // Zoom and volume scaling both need the player's experience controller; without one, both
        // are skipped.
        if (videoPlayer.getPlaybackExperienceController() != null) {
            //apply the zoom level unless the media file is marked non-scalable and that property is honoured
            if (clip.mSelectedMediaFile.mInnerMediaFile.mScalable == null || !mAdsConfig.mHonorAdScalableProperty.getValue() ||
                    (mAdsConfig.mHonorAdScalableProperty.getValue() && clip.mSelectedMediaFile.mInnerMediaFile.mScalable)) {
                // Zoom is withheld only when the config honours the scalable property and the
                // media file's value is false; a null value always allows zoom.
                videoPlayer.getPlaybackExperienceController().setZoomLevel(this.mPlaybackZoomLevel);
            }
            //scale ad clip volume output level on non-SDK players
            if (!this.mIsSdkPlayer) {
                videoPlayer.getPlaybackExperienceController().scaleVolume(this.mAdsConfig.getAdVolumeScaleFactor());
            }
        }

        //Set up ad clip status event thread.
        if (this.mStatusEventIntervalMillis.getTotalMilliseconds() > 0) {
            // Exit shuts the executor down, so entering the state again needs a fresh executor
            // before anything can be scheduled.
            if (this.mExecutor.isShutdown()) {
                this.mExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            // Wall-clock time of the task's first run, where -1 means it has not run yet; the
            // stall check measures elapsed time from it.
            final AtomicLong adClipStartTime = new AtomicLong(-1);
            final Runnable statusTask = () -> {
                //refresh metrics
                final AdManagerBasedAdClip adClip1 = this.mContext.mCurrentAdClip;
                if (adClip1 == null) {
                    // Throwing ends the status task for good, because a scheduled executor
                    // suppresses later runs of a task that throws.
                    throw new RuntimeException("Unable to continue ad clip status task. Ad clip does not exist.");
                }
                final PlaybackEventReporter reporter1 = adClip1.mPresentation.getReporter();
                final String adClipPosition = TimeSpan.fromMilliseconds(adClip1.getPlayHead().mMilliseconds).getDisplayStringMinutesRoundedUpSeconds();
                final String mediaFile1 = adClip1.mSelectedMediaFile.toString();
                final String adType1 = mContext.getPlan().isDraper() ?
                        "Draper" : "Non-Draper";
                final AdSkipInfo skipInfo1 = adClip1.getAdSkipInfo();
                final boolean isSkippable1 = skipInfo1 != null && skipInfo1.mMinAdLength
                        <= adClip1.getDuration().getTotalMilliseconds();
                final boolean isBufferStalled = this.mContext.isPlaybackStalled();
                //determine adplayback duration
                final long currentTimeMilliseconds = System.currentTimeMillis();
                if (adClipStartTime.get() == -1) {
                    adClipStartTime.set(currentTimeMilliseconds);
                }
                final String adPlaybackPositionMessage = String.format(Locale.US,
                        "Skippable=%b, AdType=%s, MediaFile=%s, Position=%s, isStalled=%b, Buffer=%s, %s",
                        isSkippable1, adType1, mediaFile1, adClipPosition, isBufferStalled, this.mContext.getBufferType(), this.mContext.getPlaybackState());
                DLog.logf(adPlaybackPositionMessage);

                //Report main QoS metric regarding ad clip playback metrics.
                final MetricsBuilder builder1 = new MetricsBuilder();
                builder1.eventType = QOSEventName.Information.toString();
                builder1.eventSubtype = "AdClipStatus";
                builder1.streamingBitRate = (int) reporter1.getPlaybackInfo().getMeasuredBitrate().mRateBitsPerSecond;
                builder1.streamingBitrateLimit = (int) reporter1.getPlaybackInfo().getBitrateProbeMaxBitsPerSecond().get();
                builder1.note = adPlaybackPositionMessage;
                reporter1.reportMetric(builder1);
                //Report REX metric regarding ad clip playback metrics.
                mREX.report(AloysiusReportingExtensions.REXType.AdClipStatus, adPlaybackPositionMessage);

                //check video playback metrics to stop playback if stalled past threshold
                final long currentPlaybackDurationSeconds = (currentTimeMilliseconds - adClipStartTime.get()) / 1000;
                // Elapsed time is whole seconds since the task's first run, not since the stall
                // began. For example, a first run at 10000 ms and a current time of 42500 ms give
                // 32 s, so with a 30 s limit a stalled clip gets a FILE_NOT_AVAILABLE error.
                if (this.mContext.isPlaybackStalled() &&
                        currentPlaybackDurationSeconds >
                                this.mContext.maxClipPlaybackTimeWithoutPositionProgressionSeconds()) {
                    doTrigger(new ClipErrorTrigger(adClip1, AdError.FILE_NOT_AVAILABLE, "Clip is stuck in Buffering without progressing. "
                        + "Logical ad playback duration(sec): " + currentPlaybackDurationSeconds));
                }
            };
            // The task runs first with no delay, then each interval after the previous run ends. A
            // 5000 ms interval gives a report about every 5 s plus the run time.
            this.mExecutor.scheduleWithFixedDelay(statusTask, 0, this.mStatusEventIntervalMillis.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
        }
        mHasEnterExecuted = true;
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        //check if skip button is clicked
        if (trigger.getType() == AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP) {
            // A skip exit reports the skip on whichever clip the context holds at exit time.
            final AdManagerBasedAdClip clip = mContext.mCurrentAdClip;
            clip.sendSkipClipEvent(this.mContext.getOfferType());

            // For IVA scenarios where VAST Skip event also triggers a creative simid endCreative call
            final AdClipSimidPlayer simidPlayer = clip.mAdClipSimidPlayer;
            if (simidPlayer != null) {
                simidPlayer.endCreative(EndCreativeCode.USER_INITIATED);
            }
        }

        // Only deinitialize if #enter() has run to completion.
        if (mHasEnterExecuted) {
            this.mVolumeManager.stopListening();
            final AdBreakBufferEventListener bufferEventListener = this.mBufferEventListener;
            // The active flag and the timers change under the listener's mutex, so code holding
            // the same lock sees both switched together.
            synchronized (bufferEventListener.mMutex) {
                bufferEventListener.mIsActive = false;
                bufferEventListener.stopTimers();
            }
            // Stops the status task; a later enter creates a new executor before scheduling again.
            mExecutor.shutdown();
        }
    }
}
