package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.MalformedManifestOriginFailoverEvent;
import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

/**
 * Manifest content management event adapter that handles the {@link RetriableManifestDownloadErrorEvent} and decides,
 * based on the buffer fullness and the configured retry back off, whether to request a malformed manifest origin
 * failover or a playback restart.
 */
public class ManifestRetryContentEventAdapter {
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final ContentManagementEventBus mContentManagementEventBus;

    // value is set to -1 when no longer valid and is used to make sure a manifest origin failover isn't started
    // again until the last known good buffer fullness value is updated
    public long mBufferFullnessInNanos;

    /**
     * Buffer fullness starts at -1, so retriable manifest errors are ignored until the first
     * fullness update arrives.
     */
    public ManifestRetryContentEventAdapter(
            final PlaybackEventTransport eventTransport,
            final ContentManagementEventBus contentEventBus) {
        final SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;

        this.mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        this.mContentManagementEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        this.mConfig = Preconditions.checkNotNull(config, "config");
        this.mBufferFullnessInNanos = -1;
    }


    /**
     * Any update, including one after a reset to -1, re-enables the retry handling below.
     */
    @Subscribe
    public void handleContentEventBufferFullnessChanged(final ContentEventBufferFullnessChanged buffEvent) {
        mBufferFullnessInNanos = buffEvent.mBufferFullnessInNanoseconds;
    }


    /**
     * Subscribes to and handles the {@link RetriableManifestDownloadErrorEvent}.
     */
    @Subscribe
    public void handleRetriableManifestDownloadEventError(final RetriableManifestDownloadErrorEvent errorEvent) {

        // -1 means no fullness has been reported yet, or the last value was already used for a
        // failover or restart.
        if (mBufferFullnessInNanos == -1) {
            DLog.warnf("Unable to handle RetriableManifestDownloadError; bufferFullness is not yet updated");
            return;
        }

        final long timeSpentInRetryNanos = errorEvent.mElapsedNanos;
        final long timePredictedForNewTryNanos = errorEvent.mLastSuccessfulManifestDownloadTimeNanos +
                                                 mConfig.mManifestDownloadRetryMaxBackoffMillis.getValue().mTimeNanoSeconds;
        final long timeUntilBufferingNanos = mBufferFullnessInNanos;
        // The handler acts only when the sum reaches the buffered time. Example: 2 s spent
        // retrying, plus a 1 s last successful download and 3 s max backoff (4 s predicted),
        // against 10 s buffered gives 2 + 4 - 10 = -4, so it returns. With 5 s buffered, 2 + 4 - 5
        // = 1 >= 0, so it acts.
        boolean isAllowedToRetry = ((timeSpentInRetryNanos + timePredictedForNewTryNanos - timeUntilBufferingNanos) >= 0);

        DLog.logf("timeSpentInRetryNanos %d, timePredictedForNewTryNanos %d, timeUntilBufferingNanos %d",
                  timeSpentInRetryNanos, timePredictedForNewTryNanos, timeUntilBufferingNanos);

        if (!isAllowedToRetry) {
            DLog.warnf("Recorded RetriableManifestDownloadError; within front buffer fullness threshold; continue");
            return;
        }

        //Reset the buffer fullness so we don't try to restart on the next event
        mBufferFullnessInNanos = -1;

        // Check if the error code allows a malformed manifest origin failover
        final String errorCodeName = errorEvent.mContentException.getErrorCode().name();
        // Failover happens only for error code names in the configured allow list. Every other
        // code leads to a playback restart.
        final boolean allowOriginFailover = mConfig.mMalformedManifestOriginFailoverAllowList.getValue().contains(errorCodeName);
        if (allowOriginFailover) {
            DLog.warnf("Recorded RetriableManifestDownloadError that is from a manifest error that allows origin failover");
            Preconditions.checkNotNull(errorEvent, "event");
            mContentManagementEventBus.postEvent(
                new MalformedManifestOriginFailoverEvent(errorEvent.mContentException));
        } else {
            DLog.warnf("Restart player on RetriableManifestDownloadError");
            final String debugMessage = errorEvent.mContentException.getMessage();
            final PlaybackRestartEvent restartEvent = new PlaybackRestartEvent(PlaybackRestartEvent.LIVE_MANIFEST_DOWNLOAD_FAILED_RESTART, -1L, -1L,
                                                                               null, null, null,
                                                                               false, null, debugMessage);
            mPlaybackEventTransport.postEvent(restartEvent);

        }
    }
}
