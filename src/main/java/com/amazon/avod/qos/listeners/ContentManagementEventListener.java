/*
 * Turns content-pipeline events from an event bus into QoS metrics, error reports and session
 * reports, sent through a ContentManagementEventReporter and a SmoothStreamingReporter. bind must
 * run before any event arrives, because every handler writes through those reporters. The
 * session-starting event must come before fragment downloaded or consumed events, since it stores
 * mContext and creates mVideoFragmentReporter, and checkState enforces the reporter part. The
 * handlers share state across events: per-type buffer fullness and download percentages, WAN
 * fragment counters, the download-started flag and the retriable-error throttle, which each
 * successful fragment download resets. Fatal and retriable errors both go through processError,
 * which maps the ContentError to a subtype with ERROR_SUBTYPE_MAP.
 */
package com.amazon.avod.qos.listeners;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentRequested;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentEventStopDownloading;
import com.amazon.avod.content.event.ContentStoreEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.WanFragmentDownloadCounter;
import com.amazon.avod.qos.internal.LowMemoryReceiver;
import com.amazon.avod.qos.listeners.fragmentreporter.DownloadedVideoFragmentReporter;
import com.amazon.avod.qos.listeners.fragmentreporter.FragmentReporterBase;
import com.amazon.avod.qos.listeners.fragmentreporter.SubmittedToRendererVideoFragmentReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.ContentManagementEventReporter;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.sequence.AbstractIntSequence;
import com.amazon.avod.util.sequence.ExponentialSequence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import static com.amazon.avod.util.DataUnit.BITS;
import static com.amazon.avod.util.DataUnit.BYTES;
import static com.amazon.avod.util.Preconditions2.checkFullKeyMapping;
import static com.google.common.base.Preconditions.checkState;

/**
 * Listener responsible for converting Content Management event pipeline events into Qos events/metrics.
 */
public class ContentManagementEventListener extends QosEventListenerBase {

    /**
     * processError uses this to derive an error's severity from its exception, whether it is
     * retriable, and its status code.
     */
    public final ErrorReportingConfiguration mErrorConfig = new ErrorReportingConfiguration();

    /**
     * handleFragmentDownloadedEvent counts all downloaded fragments and those fetched over WAN;
     * handleStopEvent puts both counts into the DownloadSession note.
     */
    public final WanFragmentDownloadCounter mWanTracker = new WanFragmentDownloadCounter();
    /**
     * The first video fragment request flips this from false to true, so the start-download check
     * runs at most once per listener; handleStopEvent reports a session only after it has flipped.
     */
    public final AtomicBoolean mDownloadStartedEventSent = new AtomicBoolean(false);

    public final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Gates handleRetriableErrorEvent; handleFragmentDownloadedEvent puts its sequence back to the
     * start value and clears its last-report time, so a successful download restarts the
     * throttling.
     */
    public final EventThrottle mRetriableErrorEventThrottle = new EventThrottle(new ExponentialSequence(1, 2.0, 60));

    /**
     * Holds the last reported fullness for each media type; both start at 0, so the minimum sent
     * in handleBufferFullnessEvent stays 0 until both audio and video have reported.
     */
    public long mVideoBufferFullnessInNanoseconds = 0L;
    public long mAudioBufferFullnessInNanoseconds = 0L;
    /**
     * Appended to the StartDownload note for sessions that are not content-cache; String.format
     * writes it as "null" if it is unset.
     */
    public String mQosNote;
    /**
     * WAN state of the previous downloaded fragment; it starts false, so a first fragment fetched
     * over WAN already counts as a change and sends a metric.
     */
    public boolean mIsDownloadingOverWan = false;

    /**
     * Created in handleSessionStartingEvent, with the type chosen by whether the session is live;
     * the fragment handlers need it to exist.
     */
    public FragmentReporterBase mVideoFragmentReporter;

    /**
     * Latest download percentage for each type; the overall progress is the lower of the two, so
     * it only moves up once both video and audio fragments have reported.
     */
    public int mVideoDownloadCompletionPercent;
    public int mAudioDownloadCompletionPercent;

    /**
     * Both reporters are assigned in bind and used by every handler, so events that arrive before
     * bind would hit null fields.
     */
    public ContentManagementEventReporter mReporter;
    public SmoothStreamingReporter mSmoothStreamingReporter;

    public final LowMemoryReceiver mLowMemReceiver;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingConfig;
    /**
     * Read once in the constructor; handleFragmentDownloadedEvent reports any fragment whose
     * download time reaches this value.
     */
    public final TimeSpan mFragmentDownloadTimeReportingThreshold;
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;

    /**
     * Set from the start-downloading event; it becomes the start of the reporter's download timer
     * and overrides the session start time in handleStopEvent. It stays null if no such event
     * came.
     */
    public TimeSpan mDownloadStartTime;
    /**
     * Stored by handleSessionStartingEvent and read later by the fragment handlers for quality,
     * stream selections and session type.
     */
    public ContentSessionContext mContext;

    /**
     * Takes the network manager and playback configs from their singletons; the threshold is
     * copied into a final field, so later config changes do not reach this listener.
     */
    public ContentManagementEventListener(final Context applicationContext) {
        super();
        mNetworkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        mLowMemReceiver = new LowMemoryReceiver(applicationContext);
        mFragmentDownloadTimeReportingThreshold = QoSConfig.INSTANCE.mFragmentDownloadTimeReportingThreshold.getValue();
        mSmoothStreamingConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        mLiveStreamingPlaybackConfig = LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE;
    }

    /**
     * The reporter fields are overwritten on every call, but the listener joins the event bus only
     * for the first dispatcher, because compareAndSet succeeds only while mEventDispatcher is
     * still null.
     */
    public void bind(final EventDispatcher eventDispatcher, final ContentManagementEventReporter reporter,
            final SmoothStreamingReporter smoothStreamingReporter) {
        mReporter = reporter;
        mSmoothStreamingReporter = smoothStreamingReporter;
        if (mEventDispatcher.compareAndSet(null, eventDispatcher)) {
            mEventDispatcher.get().registerEventBusHandler(this);
        }
        // Registers the low-memory receiver with the reporter now bound; release undoes this.
        mLowMemReceiver.register(mReporter);
    }

    @Subscribe
    public void handleBufferFullnessEvent(@Nonnull final ContentEventBufferFullnessChanged event) {
        // Most of the time the video and audio buffer would have similar fullness so we report one of their minimal values.
        // Using the minimal value does not make this metric representative of either audio or video buffer fullness;
        // it just serves to monitor the minimal of the fullnesses between the two for purposes of ensuring none of them
        // are hitting zero
        if (event.mStream.isVideo()) {
            // Any stream that is not video is stored as audio.
            mVideoBufferFullnessInNanoseconds = event.mBufferFullnessInNanoseconds;
        } else {
            mAudioBufferFullnessInNanoseconds = event.mBufferFullnessInNanoseconds;
        }

        // For example, video at 8 s and audio at 5 s reports 5 s, which flags whichever buffer is
        // closer to running dry.
        mSmoothStreamingReporter.reportBufferFullnessInNanos(Math.min(mVideoBufferFullnessInNanoseconds, mAudioBufferFullnessInNanoseconds));
    }

    @Subscribe
    public void handleCdnSwitch(@Nonnull final CdnSwitchedEvent event) {
        ContentUrl newContentUrl = event.mNewContentUrl;
        ContentUrl oldContentUrl = event.mOldContentUrl;
        String newSessionId = newContentUrl.sessionId;
        String cdnName = newContentUrl.cdnName;
        String url = newContentUrl.url;
        String dlid = newContentUrl.origin;
        // The note pairs the new and old URL session ids and CDN names with the failure cause
        // message and the failover type and mode.
        String description = String.format(Locale.US, "newUrlSessId: %s | newCdnName: %s | oldUrlSessId: %s | oldCdnName: %s"
                + " | failureCause: %s | failoverType: %s | failoverMode: %s",
                        newSessionId,
                        cdnName,
                        oldContentUrl.sessionId,
                        oldContentUrl.cdnName,
                        event.mFailureCause.getMessage(),
                        event.mFailoverType,
                        event.mFailoverMode);
        mReporter.reportMetric(QOSEventName.CDNSwitch.name(), null, TimeSpan.now(), description, null);
        mReporter.reportSession(TimeSpan.now());
        // The reporter's CDN info moves to the new URL only after the switch metric and the
        // session report are sent.
        mReporter.mReporterContext.setCdnInfo(newSessionId, cdnName, url, dlid);
    }

    @Subscribe
    public void handleContentStoreEvent(@Nonnull final ContentStoreEvent event) {
        // The sizes are converted from bytes to megabytes and printed with one decimal place, next
        // to the store type name and whether the memory-backed store is on.
        String contentStoreType = String.format(Locale.US, "%s,MaxMB:%.1f,MinMB:%.1f,AllocMB:%.1f,memStoreEnabled:%s",
                event.mContentStoreType.name(),
                BYTES.toMegaBytes(event.mNativeMemoryAllocationMaxInBytes),
                BYTES.toMegaBytes(event.mNativeMemoryAllocationMinInBytes),
                BYTES.toMegaBytes(event.mAllocatedHeapInBytes),
                event.mIsMemoryBackedContentStoreEnabled);
        Preconditions.checkNotNull(contentStoreType, "contentStoreType");

        MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
        metricsBuilder.eventSubtype = "ContentStoreType";
        metricsBuilder.note = contentStoreType;
        mReporter.sendMetric(QOSEventName.Information.name(), metricsBuilder, false);
    }

    @Subscribe
    public void handleDownloadingEvent(@Nonnull final ContentEventStartDownloading event) {
        // The event time is in epoch nanoseconds.
        mDownloadStartTime = new TimeSpan(event.getEpochTimeInNanos());
    }

    @Subscribe
    public void handleErrorEvent(@Nonnull final FatalContentEventError error) {
        // Fatal errors use the plain error code name as their code; retriable errors also add the
        // try count.
        processError(error, error.getErrorCode().name());
    }

    @Subscribe
    public void handleFragmentConsumedEvent(@Nonnull final ContentEventFragmentConsumed event) {
        // Throws IllegalStateException when no session-starting event has created the reporter
        // yet.
        checkState(mVideoFragmentReporter != null, "mVideoFragmentReporter should be created before");

        mVideoFragmentReporter.onFragmentConsumed(event);
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(@Nonnull final ContentEventFragmentDownloaded event) {
        checkState(mVideoFragmentReporter != null, "mVideoFragmentReporter should be created before");

        final FragmentInformationHolder fragment = event.mFragmentInformationHolder;

        // first, issue a metric if WAN switch state changed
        boolean downloadingOverWan = mNetworkConnectionManager.hasWANConnection();
        // A change in WAN state is reported as a StreamingBitrateChange, with the current media
        // quality as its note and the fragment's chunk index as fromTimecode.
        if (mIsDownloadingOverWan != downloadingOverWan) {
            int chunkIndex = fragment.getChunkIndex();
            String qualityName = mContext.mState.mMediaQuality.name();
            MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
            metricsBuilder.note = qualityName;
            metricsBuilder.fromTimecode = chunkIndex;
            mReporter.sendMetric(QOSEventName.StreamingBitrateChange.name(), metricsBuilder, false);
            mIsDownloadingOverWan = downloadingOverWan;
        }

        // increment download counters
        if (mIsDownloadingOverWan) {
            // A fragment counts as WAN when WAN was connected at the moment it was reported
            // downloaded.
            mWanTracker.mFragmentsDownloadedOnWan++;
        }
        mWanTracker.mFragmentsDownloadedTotal++;

        // report metrics
        if (fragment.mIsVideo) {
            mVideoFragmentReporter.onFragmentDownloaded(event);
            mVideoDownloadCompletionPercent = event.getDownloadPercentage();
        } else if (fragment.mIsAudio) {
            mAudioDownloadCompletionPercent = event.getDownloadPercentage();
        }

        // For example, video at 60 and audio at 40 gives a progress of 40.
        final int downloadProgress = Math.min(mVideoDownloadCompletionPercent, mAudioDownloadCompletionPercent);
        mReporter.setDownloadPercentage(downloadProgress);
        // For example, with mNextReportInterval at 25 and progress at 40 on a download, one
        // AmountDownloaded is sent and the interval moves to 50; each event moves it by only one
        // 25-point step. For other delivery types the interval never moves, so nothing is sent.
        if (downloadProgress >= mReporter.mNextReportInterval) {
            ReporterContext reporterContext = mReporter.mReporterContext;
            DeliveryType deliveryType;
            // The delivery type is shared with the reporter, so it is read under the context's
            // mutex.
            synchronized (reporterContext.mMutex) {
                deliveryType = reporterContext.mDeliveryType;
            }
            // the amount downloaded is only reported for downloads, in steps of 25 percent
            if (deliveryType == DeliveryType.DOWNLOAD) {
                mReporter.mNextReportInterval += 25.0;
                MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
                mReporter.sendMetric(QOSEventName.AmountDownloaded.name(), metricsBuilder, false);
            }
        }

        // check if the fragment download time exceeds the threshold. This is useful when network connectivity is degraded and technically
        // does not cause failures. However, it means user watch experience is degraded.
        TimeSpan downloadTime = new TimeSpan(event.mDownloadStatistics.mTotalTimeInNanoseconds);
        final String absoluteUrl = fragment.mAbsoluteUrl;
        // compareTo returning at most 0 means the download time is equal to or above the
        // threshold; fragments with no absolute URL are never reported as slow.
        if (mFragmentDownloadTimeReportingThreshold.compareTo(downloadTime) <= 0 && absoluteUrl != null) {
            long downloadMillis = downloadTime.getTotalMilliseconds();
            MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
            metricsBuilder.errorMessage = String.format(Locale.US, "Fragment download took %d ms", downloadMillis);
            // Sent as an Error event of severity 4, with the duration in milliseconds and the
            // fragment URL.
            metricsBuilder.errorSeverity = 4;
            metricsBuilder.eventDuration = downloadMillis;
            metricsBuilder.eventSubtype = "SlowFragmentDownload";
            metricsBuilder.url = absoluteUrl;
            mReporter.sendMetric(QOSEventName.Error.name(), metricsBuilder, false);
        }

        // reset error throttle
        AbstractIntSequence throttleSequence = mRetriableErrorEventThrottle.mThrottleSequence;
        // The sequence's value is changed under the sequence's own lock.
        synchronized (throttleSequence) {
            throttleSequence.mCurrentValue = throttleSequence.mStartValue;
        }
        mRetriableErrorEventThrottle.mTimeSinceLastReport.mStartTime = null;
    }

    @Subscribe
    public void handleFragmentRequestedEvent(@Nonnull final ContentEventFragmentRequested event) {
        final FragmentInformationHolder fragment = event.mFragmentInformationHolder;

        // Only video fragments update the reported bitrate or can start the download session.
        if (!fragment.mIsVideo) {
            return;
        }

        // convert bitrate to kb, because the reporter expects to get kbps
        long bitrate = (long)BITS.toKiloBits(fragment.getBitrate());
        ReporterContext reporterContext = mReporter.mReporterContext;
        synchronized (reporterContext.mMutex) {
            reporterContext.mBitrateKbps = bitrate;
        }

        // check if we need to issue a start download event
        if (mDownloadStartedEventSent.compareAndSet(false, true)) {
            // A first fragment with a chunk index other than 0 means the download picked up
            // partway, so the event is labelled ResumeDownload.
            final boolean isResuming = fragment.getChunkIndex() != 0;

            String downloadConfiguration;
            // Content-cache sessions get the fixed note "Precache"; all others get their stream
            // selections and mQosNote.
            if (mContext.mSessionType == ContentSessionType.CONTENT_CACHE) {
                downloadConfiguration = "Precache";
            } else {
                downloadConfiguration = String.format(Locale.US, "%s | %s", mContext.mStreamSelections.toString(), mQosNote);
            }

            boolean downloadStarted;
            synchronized (reporterContext.mMutex) {
                downloadStarted = reporterContext.mDownloadStarted;
            }
            // If the shared reporter context already records a started download, no StartDownload
            // is sent; otherwise it is marked started first.
            if (!downloadStarted) {
                synchronized (reporterContext.mMutex) {
                    reporterContext.mDownloadStarted = true;
                }
                // The download timer starts at the time from the start-downloading event, which is
                // null if that event never arrived.
                mReporter.mDownloadTimer.mStartTime = mDownloadStartTime;

                MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
                metricsBuilder.eventSubtype = isResuming ? "ResumeDownload" : "StartDownload";
                metricsBuilder.note = downloadConfiguration;
                mReporter.sendMetric(QOSEventName.StartDownload.name(), metricsBuilder, false);
            }
        }
    }

    @Subscribe
    public void handleRetriableErrorEvent(@Nonnull final RetriableContentEventError event) {
        // use throttle to make sure that we don't generate high volumes of low value events
        if (mRetriableErrorEventThrottle.shouldSendEvent()) {
            mRetriableErrorEventThrottle.onEvent();

            final String errorCode = String.format(Locale.US, "%s (tryCount = %d)",
                    event.getErrorCode(), event.getRetryCount());
            processError(event, errorCode);
        }
    }

    @Subscribe
    public void handleSecondaryDownloadEligibilityStateChangedEvent(@Nonnull final ContentEventSecondaryDownloadEligibilityStateChanged event) {
        // Moving to ineligible without a seek is the only case that produces reports.
        if (event.mWasSeek || event.mIsEligible) {
            // we don't generate a metric when going from not eligible to eligible or when seeking
            return;
        }

        final int severity; // map the not eligible state to an appropriate severity level
        // Severity 3 when the last cancellation blocks the whole download; severity 4 when only
        // trick-play resolution suffers.
        if (event.mIsLastCancellation) {
            severity = 3; // blocking (prevent entire download to succeed)
        } else {
            severity = 4; // non-blocking but can partially degrade experience since trick play resolution will be impacted
        }

        // One error is reported for each cancelled request, so an empty list reports nothing.
        for (final DownloadRequest cancelledBif : event.mCancelledRequests) {
            String url = cancelledBif.getUrl();
            Preconditions.checkArgument(severity >= 2 && severity <= 4);
            mReporter.processErrorEvent(TimeSpan.now(), severity, "SecondaryDownloadCancelled", null, url, null);
        }
    }

    @Subscribe
    public void handleSessionStartingEvent(@Nonnull final ContentEventSessionStarting event) {
        // Stored first, because the code below and the later fragment handlers all read it.
        mContext = event.mContext;

        // audio track switching
        if (mReporter.isAudioTrackSwitching()) {
            // When the new audio stream has no language, "unknown" is used.
            String newLanguage = MoreObjects.firstNonNull(
                    mContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex.getLanguage(), "unknown");
            String glideNumber = event.mContext.getContentUrl().sessionId;

            Preconditions.checkArgument(mReporter.isAudioTrackSwitching());
            ReporterContext reporterContext = mReporter.mReporterContext;
            StreamSwitchContext streamSwitchContext;
            synchronized (reporterContext.mMutex) {
                streamSwitchContext = reporterContext.mStreamSwitchContext;
            }
            // The note takes the old language and both track ids from the switch context that the
            // reporter recorded before the switch.
            String note = String.format(Locale.US, "SwitchStream from: %s, audiotrackid: %s, to: %s, audiotrackid: %s",
                    streamSwitchContext.mLanguage,
                    streamSwitchContext.mOldAudioTrackId,
                    newLanguage,
                    streamSwitchContext.mNewAudioTrackId);
            TimeSpan now = TimeSpan.now();
            MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
            // eventDuration carries the current total milliseconds from TimeSpan.now(), not a
            // difference between two times.
            metricsBuilder.eventDuration = now.getTotalMilliseconds();
            metricsBuilder.note = note;
            metricsBuilder.newUrlSetId = glideNumber;
            metricsBuilder.sourceEventType = QOSEventName.MultiTrackAudio.name();
            mReporter.sendMetric(QOSEventName.StreamSwitch.name(), metricsBuilder, false);
            synchronized (reporterContext.mMutex) {
                // The switch context is cleared after sending, so the same switch is not reported
                // again.
                reporterContext.mStreamSwitchContext = null;
            }
        }

        // audio adaptation set switching
        if (mReporter.isAudioAdaptationSetSwitching()) {
            StreamSelections streamSelections = mContext.mStreamSelections;
            StreamIndex availableStreamIndex = streamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;

            // The reporter gets the FourCC and bitrate of the newly selected primary audio stream.
            mReporter.handleAudioAdaptationSetSwitch(
                    availableStreamIndex.getFourCC(),
                    streamSelections.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel.getBitrate());
        }

        TimeSpan duration = mContext.getDuration();
        ReporterContext durationContext = mReporter.mReporterContext;
        synchronized (durationContext.mMutex) {
            // The content duration is written under the mutex so the reporter sees it in later
            // metrics.
            durationContext.mVideoDuration = duration;
        }

        final ContentUrl initialUrl = event.mInitialUrl;
        // The CDN info starts from the session's initial URL; handleCdnSwitch replaces it on
        // failover.
        mReporter.mReporterContext.setCdnInfo(
                initialUrl.sessionId,
                initialUrl.cdnName,
                initialUrl.url,
                initialUrl.origin);

        // Live and on-demand content each read the future buffer size from their own config, based
        // on the session heuristics; the value in seconds becomes the maximum buffer fullness in
        // milliseconds.
        final int bufferInSeconds = mContext.mVideoSpec.isLiveStream()
                ? mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mContext.mHeuristics)
                : mSmoothStreamingConfig.getStreamingFutureBufferSizeSeconds(mContext.mHeuristics);

        mSmoothStreamingReporter.setMaxBufferFullnessMillis(TimeSpan.fromSeconds(bufferInSeconds).getTotalMilliseconds());

        // Live sessions get a SubmittedToRendererVideoFragmentReporter and other sessions a
        // DownloadedVideoFragmentReporter; both report through the same SmoothStreamingReporter.
        if (mContext.mVideoSpec.isLiveStream()) {
            mVideoFragmentReporter = new SubmittedToRendererVideoFragmentReporter(mSmoothStreamingReporter);
        } else {
            mVideoFragmentReporter = new DownloadedVideoFragmentReporter(mSmoothStreamingReporter);
        }

    }

    @Subscribe
    public void handleStopEvent(@Nonnull final ContentEventStopDownloading event) {
        // A download session is reported only when a StartDownload check has already run.
        if (mDownloadStartedEventSent.get()) {
            final TimeSpan stopTime = new TimeSpan(event.getEpochTimeInNanos());

            int fragmentsDownloadedOnWan = mWanTracker.mFragmentsDownloadedOnWan;
            // For example, 3 WAN fragments out of 120 gives "Downloaded 3 out of 120 fragments
            // over WAN"; with no WAN fragments the note is null.
            String wanNote = fragmentsDownloadedOnWan == 0 ? null
                    : String.format(Locale.US, "Downloaded %s out of %s fragments over WAN",
                            fragmentsDownloadedOnWan, mWanTracker.mFragmentsDownloadedTotal);

            MetricsBuilder metricsBuilder = mReporter.getMetricsBuilder();
            metricsBuilder.sessionEndTime = stopTime.getTotalMilliseconds();
            // The start time comes from the download timer first and is replaced below whenever
            // mDownloadStartTime is set.
            metricsBuilder.sessionStartTime = mReporter.mDownloadTimer.elapsedMillisUntil(TimeSpan.ZERO);
            metricsBuilder.downloadParameters = mReporter.mServerConfigVersion;
            metricsBuilder.note = wanNote;
            if (mDownloadStartTime != null) {
                metricsBuilder.sessionStartTime = mDownloadStartTime.getTotalMilliseconds();
            }
            mReporter.sendMetric(QOSEventName.DownloadSession.name(), metricsBuilder, false);

            // The streaming reporter is told that the session ended at the same stop time.
            mSmoothStreamingReporter.reportSessionEnd(stopTime);

        }
    }

    /**
     * Builds the description, subtype, severity and URL of a content error and hands them to the
     * reporter's onError; both fatal and throttled retriable errors come here.
     */
    public final void processError(@Nonnull final ContentEventErrorBase error, @Nonnull final String errorCode) {
        // we use the exception's toString() method to generate a string containing all information kept by the exception,
        // especially from derived classes
        String description = error.mContentException.toString();
        // map the exception type to a known SubType value for logging purposes
        String subtype = ERROR_SUBTYPE_MAP.get(error.getErrorCode());
        // Error codes missing from the map fall back to the UNKNOWN_ERROR entry,
        // "DownloadErrorUnknown".
        if (subtype == null) {
            subtype = ERROR_SUBTYPE_MAP.get(ContentError.UNKNOWN_ERROR);
        }

        // look up the "actual" severity of this error
        int severity = mErrorConfig.getSeverityFor(error.mContentException, error.isRetriable(), error.mContentException.getStatusCode());

        final ContentUrl currentUrl = error.mCurrentUrl;
        final String url;
        // Without a current URL the error is reported with no URL; with a smooth streaming URI,
        // the relative fragment path is resolved against the current URL.
        if (currentUrl != null) {
            final SmoothStreamingURI suri = error.mSmoothStreamingUri;
            // if we have a smooth streaming URI, we can use that to generate a full URL to the failing item
            if (suri != null) {
                url = suri.getAbsoluteUrl(currentUrl.url);
            } else {
                url = currentUrl.url;
            }
        } else {
            // no content URL is known for this error
            url = null;
        }

        // now we can process the error
        mReporter.onError(subtype, description, severity, errorCode, url);
    }

    // contentexception to qos mapping
    public static final ImmutableMap<ContentError, String> ERROR_SUBTYPE_MAP; 
    static {
        final Builder<ContentError, String> builder = new ImmutableMap.Builder<ContentError, String>();
        builder.put(ContentError.DISK_ERROR,                        "DiskIOError");
        builder.put(ContentError.DISK_FULL,                         "DiskIOError");
        builder.put(ContentError.FILE_MISSING,                      "DiskIOError");
        builder.put(ContentError.DOWNLOAD_NOT_OWNED,                "NoRightsNotOwned");
        builder.put(ContentError.STREAMING_NOT_OWNED,               "NoRightsNotOwned");
        builder.put(ContentError.SERVICE_ERROR,                     "NetworkError");
        builder.put(ContentError.NETWORK_ERROR,                     "NetworkError");
        builder.put(ContentError.CDN_ERROR,                         "NetworkError");
        builder.put(ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, "DataConnectionUnavailableError");
        builder.put(ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS,      "ConcurrencyError");
        builder.put(ContentError.NO_AVAILABLE_ONLINE_STREAMS,       "ConcurrencyError");
        builder.put(ContentError.DEVICE_LIMIT_REACHED,              "ConcurrencyError");
        builder.put(ContentError.TEMPORARILY_UNAVAILABLE,           "ConcurrencyError");
        builder.put(ContentError.UNKNOWN_ERROR,                     "DownloadErrorUnknown");

        ERROR_SUBTYPE_MAP = builder.build();
    }

    /**
     * Maps each of the six listed session types to a delivery type, folding the streaming,
     * download and cache variants together; checkFullKeyMapping is given the enum class and the
     * map right after it is built.
     */
    public static final ImmutableMap<ContentSessionType, DeliveryType> CONSUMPTION_TYPE_MAP;
    static {
        final Builder<ContentSessionType, DeliveryType> builder = new ImmutableMap.Builder<ContentSessionType, DeliveryType>();

        builder.put(ContentSessionType.STREAMING,               DeliveryType.STREAMING);
        builder.put(ContentSessionType.STREAMING_CONTINUOUS,    DeliveryType.STREAMING);
        builder.put(ContentSessionType.DOWNLOAD,                DeliveryType.DOWNLOAD);
        builder.put(ContentSessionType.PROGRESSIVE_PLAYBACK,    DeliveryType.DOWNLOAD);
        builder.put(ContentSessionType.CONTENT_CACHE,           DeliveryType.PRECACHE);
        builder.put(ContentSessionType.LIVE_CACHE,              DeliveryType.PRECACHE);

        CONSUMPTION_TYPE_MAP = builder.build();
        checkFullKeyMapping(ContentSessionType.class, CONSUMPTION_TYPE_MAP);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        mLowMemReceiver.unregister();
        super.release();
    }
}
