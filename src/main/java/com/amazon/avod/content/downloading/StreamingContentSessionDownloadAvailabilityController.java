package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DataUnit;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class is responsible for monitoring whether secondary downloading for a streaming (or download)
 * ContentSession should be permitted based on observed network performance.
 */
public class StreamingContentSessionDownloadAvailabilityController implements DownloadAvailabilityController {
    public final Heuristics mHeuristics;
    public final ContentSessionContext mSessionContext;
    public final ContentManagementEventBus mEventDispatcher;
    public final HeuristicsPlaybackConfig mHeuristicsConfig;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    // Local flag to determine whether secondary downloads are allowed or not, based on the observed network performance.
    // This can be set to false if network performance falls below a certain threshold and set to true
    // if network performance rises back above the threshold. It cannot be set to true by the network checks once the number of cancellations
    // has reached a certain threshold (mHeuristicsConfig.getMaxAuxiliaryRequestsCancellation()).
    public boolean mSecondaryDownloadsAllowed;
    /**
     * Counts each time secondary downloads were turned off while not playing; it is never reset,
     * and once it reaches the maximum onBufferSizeChange always returns false.
     */
    public int mSecondaryDownloadCancellationCount;
    /**
     * Read once here; later config changes have no effect on this instance.
     */
    public final boolean mShouldListenForPrimaryDownloadEvents;
    /**
     * Guards mSecondaryDownloadsAllowed and the cancellation count, which both callbacks write.
     */
    public final Object mMutex = new Object();

    /**
     * @param heuristics          Used to track network performance during the course of a ContentSession.
     *                            Provides necessary data for the "tick" function to determine whether secondary downloads should be allowed or not.
     * @param sessionContext      Context within which this ContentSession runs. For accessing content info mostly.
     * @param eventDispatcher     Used by the "tick" function to notify listeners of secondary download state change.
     */
    public StreamingContentSessionDownloadAvailabilityController(
            final Heuristics heuristics,
            final ContentSessionContext sessionContext,
            final ContentManagementEventBus eventDispatcher) {

        // Checked before heuristics.getHeuristicsPlaybackConfig() so a null argument fails with a
        // named message.
        checkNotNull(heuristics, "heuristics");
        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = heuristics.getHeuristicsPlaybackConfig();
        // Taken from the shared instance, not from a parameter.
        final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        // sanity checks
        mHeuristics = checkNotNull(heuristics, "heuristics");
        mSessionContext = checkNotNull(sessionContext, "sessionContext");
        mEventDispatcher = checkNotNull(eventDispatcher, "eventDispatcher");
        mHeuristicsConfig = checkNotNull(heuristicsPlaybackConfig, "HeuristicsPlaybackConfig");
        mSmoothStreamingPlaybackConfig = checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mShouldListenForPrimaryDownloadEvents = mSmoothStreamingPlaybackConfig.mShouldListenForPrimaryDownloadEvents.getValue().booleanValue();
    }

    /**
     * Checks available network performance stats and the current state of secondary downloads
     * and determines whether or not secondary downloads are allowed to run concurrently.
     *
     * @param downloadService           Queues secondary downloads for execution on the download thread pool. Used to cancel downloads currently in progress.
     * @param decoderBufferFullnessNanos How full the decoder buffer is.
     * @param wasPlaying                 State of playback before secondary download eligibility state changed.
     * @return Eligibility of secondary downloads, can change over time as network performance fluctuates.
     */
    @Override
    public boolean onBufferSizeChange(final DownloadService downloadService, final long decoderBufferFullnessNanos, final boolean wasPlaying) {
        synchronized (mMutex) {
            checkNotNull(downloadService, "downloadService");

            final int maxAuxiliaryRequestsCancellation = mHeuristicsConfig.getMaxAuxiliaryRequestsCancellation();

            // can't cancel more than a certain number of requests
            if (mSecondaryDownloadCancellationCount >= maxAuxiliaryRequestsCancellation) {
                // Forces the flag off without telling downloadService or posting an event.
                mSecondaryDownloadsAllowed = false;
                return false;
            }

            // Average bandwidth in bytes per second; it is converted to kilobits below so it can
            // be compared with the Kbps thresholds.
            final long amznAvgBwBytesPerSec = mHeuristics.getBandwidthAverageBytesPerSecond();
            final boolean shouldAllowSecondaryDownloads;

            // Secondary downloads should be allowed to run if all the following are true
            // - Used bandwidth is above a certain threshold
            // - Decoder buffer is full enough
            // 
            // 1. if this even is regarding *allowing* a possible auxiliary stream, we want the bar to be higher. So that if our connection is
            //    in a transitionary state we don't allow a download which we would be cancelling soonest.
            // 2. if we already have a request in, we know that the connection was good to get that going, cancel the request only if
            //    the connection dropped well below than when it was initially requested.
            if (mSecondaryDownloadsAllowed) {
                // Already allowed: the maintain thresholds apply. Bandwidth may equal its minimum,
                // but buffer fullness must exceed its minimum.
                shouldAllowSecondaryDownloads = (DataUnit.BYTES.toKiloBits(amznAvgBwBytesPerSec) >= mHeuristicsConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps()) &&
                        (decoderBufferFullnessNanos > TimeUnit.SECONDS.toNanos(mHeuristicsConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds()));
            } else {
                // Not yet allowed: the start thresholds apply, giving hysteresis against the
                // maintain thresholds.
                shouldAllowSecondaryDownloads = (DataUnit.BYTES.toKiloBits(amznAvgBwBytesPerSec) >= mHeuristicsConfig.getMinBandwidthToStartAuxiliaryDownloadKbps()) &&
                        (decoderBufferFullnessNanos > TimeUnit.SECONDS.toNanos(mHeuristicsConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds()));
            }

            // are our secondary download enabled parameters changing?
            if (mSecondaryDownloadsAllowed ^ shouldAllowSecondaryDownloads) {
                // Reached only when the state flips, so downloadService and listeners hear only of
                // changes.
                mSecondaryDownloadsAllowed = shouldAllowSecondaryDownloads;
                // A cancellation is only counted when secondary downloads are being disabled while not playing.
                if (!mSecondaryDownloadsAllowed && !wasPlaying) {
                    mSecondaryDownloadCancellationCount++;
                }

                // apply the new state to the download service, collecting the stopped requests
                final Collection<DownloadRequest> stopDownloadRequests = downloadService.enableSecondaryDownloads(
                        mSecondaryDownloadsAllowed, wasPlaying);

                // whether the total number of cancellations has reached the threshold
                final boolean reachedCancellationThreshold = (mSecondaryDownloadCancellationCount >= maxAuxiliaryRequestsCancellation);

                // reachedCancellationThreshold tells listeners that the network checks can no
                // longer turn secondary downloads back on.
                final ContentEventSecondaryDownloadEligibilityStateChanged event =
                        new ContentEventSecondaryDownloadEligibilityStateChanged(
                                mSecondaryDownloadsAllowed, wasPlaying, reachedCancellationThreshold, stopDownloadRequests, mSessionContext.mContent,
                                mSessionContext.mSessionType);
                mEventDispatcher.postEvent(event);
            }

            return mSecondaryDownloadsAllowed;
        }
    }

    /**
     * Disallows secondary downloads while a primary download is active and allows them
     * again once it is not.
     */
    @Override
    public void onPrimaryDownloadStateChange(final boolean isPrimary) {
        if (mShouldListenForPrimaryDownloadEvents) {
            synchronized (mMutex) {
                // Bypasses the bandwidth, buffer and cancellation checks and does not call
                // downloadService or post an event. The next onBufferSizeChange picks its
                // thresholds from this value.
                mSecondaryDownloadsAllowed = !isPrimary;
            }
        }
    }
}
