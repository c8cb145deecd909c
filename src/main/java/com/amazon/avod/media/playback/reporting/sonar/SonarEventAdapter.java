package com.amazon.avod.media.playback.reporting.sonar;

import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.ManifestFetchedEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.SonarEvent;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.event.BufferFullnessEvent;
import com.amazon.avod.sonarclientsdk.event.FragmentAcquisitionEvent;
import com.amazon.avod.sonarclientsdk.event.FragmentAcquisitionFailureEvent;
import com.amazon.avod.sonarclientsdk.event.ManifestAcquisitionEvent;
import com.amazon.avod.sonarclientsdk.event.PlaybackEndedEvent;
import com.amazon.avod.sonarclientsdk.event.PlaybackStartedEvent;
import com.amazon.avod.sonarclientsdk.event.UnexpectedRebufferEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Converts events in the player event bus to a corresponding sonar client sdk event and report
 * the event back to sonar client sdk for analysis.
 */
public class SonarEventAdapter {
    public final SonarClientSDK mSonarClientSDK;
    public final SonarConfigInterface mSonarConfig;

    /**
     * mIsEnabled mirrors the config flag read at construction; mIsInitialized is true only while
     * this adapter is registered on both buses.
     */
    public boolean mIsEnabled;
    public boolean mIsInitialized;

    public SingleThreadedEventDispatcher mContentEventBus;
    public SingleThreadedEventDispatcher mPlaybackEventBus;

    public final VideoSpecification mVideoSpecification;
    public final boolean mIsLive;

    /**
     * Creates a new instance of {@link SonarEventAdapter}.
     *
     * @param videoSpecification {@link VideoSpecification} for the playback session.
     * @param contentEventBus {@link SingleThreadedEventDispatcher} specific to content
     *                        event bus for analytics.
     * @param playbackEventBus {@link SingleThreadedEventDispatcher} specific to playback event bus
     *                        for analytics.
     */
    public SonarEventAdapter(@Nonnull VideoSpecification videoSpecification,
            @Nonnull SingleThreadedEventDispatcher contentEventBus,
            @Nonnull SingleThreadedEventDispatcher playbackEventBus) {
        SonarClientSDK sonarClientSDK = MediaSystem.Holder.sInstance.getSonarClientSDK();
        MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
        // The sonar config is only available once the media system has finished initializing
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        SonarConfigInterface sonarConfig = mediaSystem.mSonarConfig;

        // Both flags start false, so a disabled adapter never registers and terminate() does
        // nothing.
        mIsEnabled = false;
        mIsInitialized = false;
        mSonarClientSDK = Preconditions.checkNotNull(sonarClientSDK, "sonarClientSDK");
        mSonarConfig = Preconditions.checkNotNull(sonarConfig, "sonarConfig");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        mIsLive = videoSpecification.isLiveStream();

        mIsEnabled = mSonarConfig.isSonarSdkEnabled();
        // mIsInitialized is always false at this point, so registration depends only on the config
        // flag.
        if (mIsEnabled && !mIsInitialized) {
            // The buses are null-checked and stored only when Sonar is enabled; when disabled,
            // null buses are accepted and both fields stay null.
            mContentEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus");
            mPlaybackEventBus = Preconditions.checkNotNull(playbackEventBus, "playbackEventBus");

            mContentEventBus.registerEventBusHandler(this);
            mPlaybackEventBus.registerEventBusHandler(this);
            // Marks the handlers as registered so terminate() knows to unregister them.
            mIsInitialized = true;
        }
    }

    /***
     * Handles the event of ContentEventErrorBase. Should only be called from helper methods in this
     * class.
     * @param contentEventErrorBase The {@link ContentEventErrorBase} to report to sonar
     */
    public final void handleContentEventErrorBase(@Nonnull final ContentEventErrorBase
            contentEventErrorBase) {
        // Errors without a current URL or smooth streaming URI are dropped without reporting,
        // since the failure event needs the URL, stream type and bitrate.
        if (contentEventErrorBase.mCurrentUrl == null) {
            return;
        }

        SmoothStreamingURI smoothStreamingUri = contentEventErrorBase.mSmoothStreamingUri;
        if (smoothStreamingUri == null) {
            return;
        }

        long timeOfEvent = contentEventErrorBase.getEpochTimeInNanos();
        String url = contentEventErrorBase.mCurrentUrl.url;

        FragmentAcquisitionFailureEvent.AssetType streamType;
        // Only VIDEO, SUBTITLE and IMAGE streams map directly; every other stream type is still
        // reported, as UNSUPPORTED.
        switch (contentEventErrorBase.mSmoothStreamingUri.mStream.getType()) {
            case VIDEO:
                streamType = FragmentAcquisitionFailureEvent.AssetType.VIDEO;
                break;
            case SUBTITLES:
                streamType = FragmentAcquisitionFailureEvent.AssetType.SUBTITLE;
                break;
            case IMAGE:
                streamType = FragmentAcquisitionFailureEvent.AssetType.IMAGE;
                break;
            default:
                streamType = FragmentAcquisitionFailureEvent.AssetType.UNSUPPORTED;
        }

        int bitrate = smoothStreamingUri.mQuality.getBitrate();
        long chunkSize;
        // A negative chunk size is reported as 0, e.g. -1 becomes 0.
        if (smoothStreamingUri.mDownloadChunkSize >= 0) {
            chunkSize = smoothStreamingUri.mDownloadChunkSize;
        } else {
            chunkSize = 0;
        }

        FragmentAcquisitionFailureEvent sdkEvent = new FragmentAcquisitionFailureEvent(
                timeOfEvent, url, streamType, bitrate, chunkSize);
        // A failed report is only logged, so an SDK exception never reaches the event bus that
        // delivered the event.
        try {
            mSonarClientSDK.reportEvent(sdkEvent);
        } catch (Exception ex) {
            logError(sdkEvent);
        }
    }

    /**
     * Handler for {@link ContentEventBufferFullnessChanged}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param contentEventBufferFullnessChanged The {@link ContentEventBufferFullnessChanged}
     *                                          event to handle.
     */
    @Subscribe
    public void handleContentEventBufferFullnessChangedEvent(final ContentEventBufferFullnessChanged
            contentEventBufferFullnessChanged) {

        long timeOfEvent = contentEventBufferFullnessChanged.getEpochTimeInNanos();
        long bufferFullnessInNanoseconds =
                contentEventBufferFullnessChanged.mBufferFullnessInNanoseconds;
        BufferFullnessEvent sdkEvent = new BufferFullnessEvent(
                timeOfEvent, bufferFullnessInNanoseconds);
        try {
            mSonarClientSDK.reportEvent(sdkEvent);
        } catch (Exception ex) {
            logError(sdkEvent);
        }
    }

    /**
     * Handler for {@link RetriableContentEventError}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param retriableContentEventError The {@link RetriableContentEventError} to handle.
     */
    @Subscribe
    public void handleRetriableContentErrorEvent(final RetriableContentEventError
            retriableContentEventError) {

        handleContentEventErrorBase(retriableContentEventError);
    }

    /**
     * Handler for {@link FatalContentEventError}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param fatalContentEventError The {@link FatalContentEventError} to handle.
     */
    @Subscribe
    public void handleFatalContentErrorEvent(final FatalContentEventError
            fatalContentEventError) {

        handleContentEventErrorBase(fatalContentEventError);
    }

    /**
     * Handler for {@link ManifestFetchedEvent}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param manifestFetchedEvent The {@link ManifestFetchedEvent} to handle.
     */
    @Subscribe
    public void handleManifestFetchedEvent(final ManifestFetchedEvent
            manifestFetchedEvent) {

        // The time is taken when this handler runs, not from the event, and is converted from
        // milliseconds to nanoseconds for the SDK.
        long timeOfEvent =
                TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        ManifestAcquisitionEvent sdkEvent = new ManifestAcquisitionEvent(timeOfEvent);
        try {
            mSonarClientSDK.reportEvent(sdkEvent);
        } catch (Exception ex) {
            logError(sdkEvent);
        }
    }

    /**
     * Handler for {@link BufferStartEvent}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param bufferStartEvent The {@link BufferStartEvent} to handle.
     */
    @Subscribe
    public void handleBufferStartEventEvent(final BufferStartEvent
            bufferStartEvent) {

        // The session type picks the flag: live sessions use the live flag, VOD sessions use the
        // VOD flag.
        boolean isEventEnabled =
                (mIsLive && mSonarConfig.isSonarSdkEnabledOnLive())
                        || (!mIsLive && mSonarConfig.isSonarSdkEnabledOnVOD());

        // The all-session-types rebuffer flag reports rebuffers even when the per-type flag is
        // off.
        if (isEventEnabled || mSonarConfig.isRebufferTriggerEnabledForAllSessionTypes()) {
            long timeOfEvent =
                    bufferStartEvent.mEpochTimeStamp.getTotalMilliseconds();

            // The event time is in milliseconds and the SDK event takes nanoseconds, e.g. 1,500 ms
            // becomes 1,500,000,000 ns; sub-millisecond precision is not recovered.
            timeOfEvent = TimeUnit.MILLISECONDS.toNanos(timeOfEvent);

            BufferingAnalysis bufferingAnalysis = bufferStartEvent.mBufferingAnalysis;
            UnexpectedRebufferEvent.RebufferType rebufferType;

            // Buffer types not listed here are reported as UNKNOWN rather than dropped.
            switch (bufferingAnalysis.mBufferType) {
                case RENDERER_UNDERRUN:
                    rebufferType = UnexpectedRebufferEvent.RebufferType.RENDERER_UNDERRUN;
                    break;
                case VIDEO_CONTENT_UNDERRUN:
                    rebufferType = UnexpectedRebufferEvent.RebufferType.VIDEO_CONTENT_UNDERRUN;
                    break;
                case AUDIO_CONTENT_UNDERRUN:
                    rebufferType = UnexpectedRebufferEvent.RebufferType.AUDIO_CONTENT_UNDERRUN;
                    break;
                default:
                    rebufferType = UnexpectedRebufferEvent.RebufferType.UNKNOWN;
                    break;
            }

            UnexpectedRebufferEvent sdkEvent =
                    new UnexpectedRebufferEvent(timeOfEvent,
                            rebufferType,
                            bufferingAnalysis.mIsRendererStall,
                            bufferingAnalysis.mIsContentReady,
                            bufferingAnalysis.mPlayHeadNanos,
                            bufferingAnalysis.mAvailVideoBufferNanos,
                            bufferingAnalysis.mAvailAudioBufferNanos,
                            bufferingAnalysis.mLastVideoPlayerPositionNanos,
                            bufferingAnalysis.mLastVideoContentPositionNanos,
                            bufferingAnalysis.mLastAudioPlayerPositionNanos,
                            bufferingAnalysis.mLastAudioContentPositionNanos);
            try {
                mSonarClientSDK.reportEvent(sdkEvent);
            } catch (Exception ex) {
                logError(sdkEvent);
            }
        }
    }

    /**
     * Handler for {@link ContentEventFragmentDownloaded}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param contentEventFragmentDownloaded The {@link ContentEventFragmentDownloaded} to handle.
     */
    @Subscribe
    public void handleContentEventFragmentDownloadedEvent(final ContentEventFragmentDownloaded
            contentEventFragmentDownloaded) {

        long timeOfEvent = contentEventFragmentDownloaded.getEpochTimeInNanos();
        // A negative byte count is reported as 0.
        long bytesProcessed = Math.max(0,
                contentEventFragmentDownloaded.mDownloadStatistics.mBytesProcessed);
        DownloadStatistics downloadStatistics = contentEventFragmentDownloaded.mDownloadStatistics;
        long latencyInNanos = downloadStatistics.mLatencyInNanoseconds;
        long totalTimeInNanos = downloadStatistics.mTotalTimeInNanoseconds;
        long bps = downloadStatistics.mThroughputBps;
        ContentUrl contentUrl = contentEventFragmentDownloaded.mFragmentInformationHolder.mContentUrl;
        // CDN and origin are sent as empty strings, never null, when the URL or either field is
        // missing.
        String cdnString = "";
        String originString = "";
        if (contentUrl != null) {
            originString = contentUrl.origin;
            if (originString == null) {
                originString = "";
            }

            cdnString = contentUrl.cdnName;
            if (cdnString == null) {
                cdnString = "";
            }
        }


        FragmentAcquisitionEvent sdkEvent =
                new FragmentAcquisitionEvent(
                        timeOfEvent,
                        bps,
                        bytesProcessed,
                        totalTimeInNanos,
                        latencyInNanos,
                        cdnString,
                        originString);
        try {
            mSonarClientSDK.reportEvent(sdkEvent);
        } catch (Exception ex) {
            logError(sdkEvent);
        }
    }

    /**
     * Handler for {@link PlaybackStartEvent}. Will translate the event
     * into native SonarSDK format, and forward to {@link #mSonarClientSDK}.
     * @param playbackStartEvent The {@link PlaybackStartEvent} to handle.
     */
    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent
            playbackStartEvent) {

        String consumptionId = playbackStartEvent.mConsumptionId;
        String titleId = mVideoSpecification.mTitleId;
        // The start time is taken directly from the event's nanosecond timestamp, with no unit
        // conversion.
        long playbackStartTimeInNanos = playbackStartEvent.mEpochTimeStamp.mTimeNanoSeconds;
        PlaybackStartedEvent sdkEvent = new PlaybackStartedEvent(
                consumptionId, titleId, mIsLive, playbackStartTimeInNanos);
        try {
            mSonarClientSDK.reportEvent(sdkEvent);
        } catch (Exception ex) {
            logError(sdkEvent);
        }
    }

    /**
     * Logs an error which occurred while trying to report an event to Sonar.
     */
    public void logError(@Nonnull SonarEvent event) {
        // Only the event's class name is logged, not its contents.
        DLog.errorf(String.format("SonarEventAdapter: Error reporting event of class %s",
                event.getClass().getSimpleName()));
    }

    /**
     * Terminates the {@link SonarEventAdapter} by notifying the SDK of the end of the playback.
     */
    public void terminate() {
        // Runs only once per registration; both flags are cleared below, so a second call is a
        // no-op.
        if (mIsEnabled && mIsInitialized) {
            // The end time has millisecond resolution, converted to nanoseconds for the SDK.
            long playbackEndTimeInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            PlaybackEndedEvent sdkEvent = new PlaybackEndedEvent(playbackEndTimeInNanos);
            mSonarClientSDK.reportEvent(sdkEvent);
            // After this, neither bus delivers further events to this adapter.
            mContentEventBus.unregisterEventBusHandler(this);
            mPlaybackEventBus.unregisterEventBusHandler(this);

            mIsInitialized = false;
            mIsEnabled = false;
        }
    }
}
