/*
 * Turns playback and content events into Discrete diagnostic events, each a label with a formatted
 * text value, and adds them to the media event queue. initialize registers this object with
 * whichever of the event bus and the playback transport were supplied, and terminate unregisters
 * it from the same ones, so the two calls belong together. Methods marked @Subscribe receive
 * events through those registrations, while the other handle methods are plain public methods that
 * callers invoke directly. An AloysiusDiagnosticEvent posted on a bus is forwarded as it is.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.QoeUpdateEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.playback.event.VideoResolutionSettingEvent;
import com.amazon.avod.playback.event.playback.AdChapteringEvent;
import com.amazon.avod.playback.event.playback.AdPlayHeadOutOfBoundsEvent;
import com.amazon.avod.playback.event.playback.AdSkippableEvent;
import com.amazon.avod.playback.event.playback.AdSkippedEvent;
import com.amazon.avod.playback.event.playback.BookmarkTimestampEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.PresentationEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class AloysiusDiagnosticsReporter implements MediaEventReporter {

    private final MediaEventQueue mMediaEventQueue;
    private final ContentManagementEventBus mEventBus;
    private final PlaybackEventTransport mEventTransport;
    private final NetworkConnectionManager mNetworkConnectionManager;

    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nullable final ContentManagementEventBus eventBus,
                                       @Nullable final PlaybackEventTransport eventTransport) {
        // Uses the process-wide NetworkConnectionManager instance; the four-argument constructor
        // lets a different manager be supplied.
        this(mediaEventQueue, eventBus, eventTransport, NetworkConnectionManager.SingletonHolder.sInstance);
    }

    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nullable final ContentManagementEventBus eventBus,
                                       @Nullable final PlaybackEventTransport eventTransport,
                                       @Nonnull final NetworkConnectionManager connectionManager) {
        mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
        // Either source may be null; initialize and terminate then skip it, and no events arrive
        // from it.
        mEventBus = eventBus;
        mEventTransport = eventTransport;
        mNetworkConnectionManager = checkNotNull(connectionManager, "connectionManager");
    }

    @Override
    public void initialize() {
        if (mEventBus != null) { mEventBus.registerEventBusHandler(this); }
        if (mEventTransport != null) { mEventTransport.registerEventBusHandler(this); }
    }

    @Override
    public void terminate() {
        if (mEventBus != null) { mEventBus.unregisterEventBusHandler(this); }
        if (mEventTransport != null) { mEventTransport.unregisterEventBusHandler(this); }
    }

    /**
     * Single exit point for every handler: each event goes onto the shared queue without
     * filtering.
     */
    private void reportDiagnosticEvent(@Nonnull final AloysiusDiagnosticEvent event) {
        mMediaEventQueue.add(event);
    }

    @Subscribe
    public void handleAdChapteringEvent(@Nonnull final AdChapteringEvent event) {
        // The chaptering note is passed as the value, so a note longer than 200 characters is
        // truncated by the event.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("AdChapteringOccurred", event.mChapteringNote, AloysiusDiagnosticsState.Discrete));
    }

    public void handleAdPlayHeadOutOfBoundsEvent(@Nonnull final AdPlayHeadOutOfBoundsEvent event) {
        // Locale.US keeps the number formatting fixed. A seek of 5000 ms, index 2 and details "c"
        // give "seekTimeInMillis:5000,bestChapterFoundIndex:2,bestChapterDetails:c".
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("AdPlayHeadOutOfBounds",
                String.format(Locale.US, "seekTimeInMillis:%d,bestChapterFoundIndex:%d,bestChapterDetails:%s",
                        event.mSeekTimeInMillis, event.mBestChapterFoundIndex, event.mBestChapterDetails),
                AloysiusDiagnosticsState.Discrete));
    }

    public void handleAdSkipEvent(@Nonnull final AdSkippedEvent event) {
        // %.2f rounds the seconds to two decimals, so 3.456 seconds remaining and 120 ms of
        // buffering are reported as "remainingInSeconds:3.46,bufferingDurationInMillis:120".
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("AdSkipAction",
                String.format(Locale.US, "remainingInSeconds:%.2f,bufferingDurationInMillis:%d",
                        event.remainingInSeconds, event.bufferingDurationInMillis),
                AloysiusDiagnosticsState.Discrete));
    }

    public void handleAdSkippableEvent(@Nonnull final AdSkippableEvent event) {
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("AdSkippableEvent",
                String.format(Locale.US, "playerChapterStartInSeconds:%.2f,playerTimeInSeconds:%.2f,playerStartTimeInSeconds:%.2f",
                        event.mSkipInfo.playerChapterStartInSeconds, event.mSkipInfo.playerCurrentTimeInSeconds,
                        event.mSkipInfo.playerStartTimeInSeconds),
                AloysiusDiagnosticsState.Discrete));
    }

    public void handleBookmarkTimestampEvent(@Nonnull final BookmarkTimestampEvent event) {
        Preconditions.checkNotNull(event, "BookmarkTimestampEvent");

        reportDiagnosticEvent(new AloysiusDiagnosticEvent("BookmarkTimestamp",
                String.format(Locale.US, "creationTimeStampMs:%d,playPositionSeconds:%d,downloadId:%s",
                        event.getBookmarkCreationTimestamp().getCreationTimeStampMs(), event.getPlayPositionSeconds(), event.getDownloadId()),
                AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handleBufferStartEvent(@Nonnull final BufferStartEvent event) {
        // Reports the enum name of the network state from the manager's cached info at the moment
        // buffering starts, rather than from a fresh check.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("NetworkConnectionStatus",
                mNetworkConnectionManager.getCachedNetworkInfo().mNetworkState.name(), AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handleDiagnosticsEvent(@Nonnull final AloysiusDiagnosticEvent event) {
        // Events already built elsewhere and posted on a bus pass through unchanged; their lengths
        // were clamped when they were constructed.
        reportDiagnosticEvent(event);
    }

    @Subscribe
    public void handleHighFrameRateQualityEvent(@Nonnull final HighFrameRateQualityEvent event) {
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("HighFrameRateQuality", event.description, AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handlePlaybackStopEvent(@Nonnull final PlaybackStopEvent event) {
        // Joins the renderer scheme and the DRM scheme with a pipe, for example "A|B" when their
        // string forms are A and B.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("RendererScheme",
                String.format(Locale.US, "%s|%s", event.mRendererScheme.toString(), event.mDrmScheme),
                AloysiusDiagnosticsState.Discrete));
    }

    public void handlePresentationEvent(@Nonnull final PresentationEvent event) {
        // The prefix is part of the value and counts toward its 200-character limit.
        String stringValue = String.format(Locale.US, "PresentationEvent DiagnosticEvent: Presentation Type: %s",  event.mPresentationType.presentationType);
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("PresentationType", stringValue, AloysiusDiagnosticsState.Discrete));
    }

    @Subscribe
    public void handleQoeUpdateEvent(@Nonnull final QoeUpdateEvent event) {
        // The same string is also written to the log, where it appears in full even if the event
        // value is cut at 200 characters.
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("QoeValue", event.getValueStr(), AloysiusDiagnosticsState.Discrete));
        DLog.logf("QoeEvaluator report: " + event.getValueStr());
    }

    public void handleVideoResolutionChangeEvent(@Nonnull final VideoResolutionSettingEvent event) {
        // With no previous limit, enabled is false and the index is -1. With a target of 3 and a
        // selection of 2, this gives
        // "previousResolutionEnabled:false,previousResolutionIndex:-1,targetResolutionIndex:3,selectedResolutionIndex:2".
        reportDiagnosticEvent(new AloysiusDiagnosticEvent("VideoResolutionSwitchResult",
                String.format(Locale.US, "previousResolutionEnabled:%b,previousResolutionIndex:%d,targetResolutionIndex:%d,selectedResolutionIndex:%d",
                        event.getPreviousResolutionLimitInformation().isPresent(),
                        event.getPreviousResolutionLimitInformation().isPresent() ?
                                event.getPreviousResolutionLimitInformation().get().getTargetResolutionIndex() : -1,
                        event.getTargetResolutionIndex(),
                        event.getSelectedResolutionIndex()),
                AloysiusDiagnosticsState.Discrete));
    }
}
