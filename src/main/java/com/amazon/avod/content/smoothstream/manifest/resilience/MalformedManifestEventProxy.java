/*
 * Listens on the content event bus for malformed-manifest, retriable-error and stale-manifest
 * events and turns them into actions. Malformed manifests lead to an origin failover through the
 * URL selector. Repeated stale manifests from one URL lead to a CDN failover. Otherwise a
 * RetriableManifestDownloadErrorEvent is posted back to the bus and may restart the session. The
 * stale path keeps state across calls in the per-CDN counter, last seen URL and switch flag, and
 * resets part of it when an event reports the first stale manifest of a streak. The URL selector
 * is a public field this class never assigns; while it is null, both failover paths are skipped.
 */
package com.amazon.avod.content.smoothstream.manifest.resilience;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.MalformedManifestOriginFailoverEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Turns malformed and stale manifest events into origin/CDN failovers or into
 * {@link RetriableManifestDownloadErrorEvent}s that may restart the session.
 */
public class MalformedManifestEventProxy {

    @Nonnull
    public final ContentManagementEventBus mContentEventDispatcher;

    @Nonnull
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    public final boolean mIsCdnSwitchOnStaleManifestEnabled;

    public final boolean mIsRestartOnStaleManifestEnabled;

    public final int mMaxNumberOfConsecutiveStaleManifestPerCdn;

    public ContentUrlSelector mContentUrlSelector;

    /**
     * URL seen on the previous stale event, compared with equals to tell whether stale manifests
     * keep coming from the same CDN.
     */
    public ContentUrl mLastContentUrl = null;

    /**
     * Set once a CDN switch has been made in the current stale streak; it blocks further switches
     * and opens the restart branch when switching is enabled.
     */
    public boolean mHasPerformedCdnSwitch = false;

    public int mConsecutiveStaleManifestCountPerCdn;

    /**
     * Passed unchanged into every posted RetriableManifestDownloadErrorEvent; this class never
     * writes it, so it stays 0 unless set from outside.
     */
    public long mLastSuccessfulManifestDownloadTimeNanos;

    public MalformedManifestEventProxy(@Nonnull final ContentManagementEventBus contentEventDispatcher,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                       @Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig manifestValidatorConfig) {
        this.mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        this.mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        Preconditions.checkNotNull(manifestValidatorConfig, "manifestValidatorConfig");

        // The flags and limit are read once here into final fields, so later config changes do not
        // reach this instance.
        mIsRestartOnStaleManifestEnabled = manifestValidatorConfig.mRestartOnStaleManifestEnabled.getValue().booleanValue();
        mIsCdnSwitchOnStaleManifestEnabled = manifestValidatorConfig.mCdnSwitchOnStaleManifestEnabled.getValue().booleanValue();
        mMaxNumberOfConsecutiveStaleManifestPerCdn = manifestValidatorConfig.getMaxNumberOfConsecutiveStaleManifestPerCdn();
    }

    @Subscribe
    public void handleMalformedManifestOriginFailoverEvent(@Nonnull final MalformedManifestOriginFailoverEvent originFailoverEvent) {
        Preconditions.checkNotNull(originFailoverEvent, "originFailoverEvent");
        if (mContentUrlSelector != null) {
            DLog.warnf("handling malformed manifest origin failover: Attempting to failover to new origin");
            // Epoch time goes in as 0 here, while the stale path passes the event's own time.
            mContentUrlSelector.notifyManifestFailure(
                    originFailoverEvent.mContentException,
                    0L,
                    "malformedManifest",
                    FailoverType.ORIGIN);
        }
    }

    @Subscribe
    public void handleRetriableContentEventError(final RetriableContentEventError retriableContentEventError) {
        final ContentException.ContentError contentError = retriableContentEventError.mContentException.getErrorCode();
        // Only these two error codes are forwarded, and only when restart on manifest download
        // failure is allowed; any other error is dropped, and the event's retry count and elapsed
        // time are carried over as is.
        if ((contentError.equals(ContentException.ContentError.MALFORMED_MANIFEST)
                || contentError.equals(ContentException.ContentError.MANIFEST_TIMELINE_GAP))
                && mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            DLog.warnf("Proxying MALFORMED_MANIFEST"
                    + "as RetriableManifestDownloadErrorEvent, retry %d",
                    retriableContentEventError.getRetryCount());
            DLog.warnf("posting retriable manifest download failure and it may cause session restart");
            mContentEventDispatcher.postEvent(new RetriableManifestDownloadErrorEvent(
                    retriableContentEventError.getContent(),
                    retriableContentEventError.getSessionType(),
                    retriableContentEventError.mContentException, retriableContentEventError.getRetryCount(),
                    retriableContentEventError.mElapsedNanos,
                    mLastSuccessfulManifestDownloadTimeNanos));
        }
    }

    @Subscribe
    public void handleStaleManifestErrorEvent(StaleManifestErrorEvent staleManifestErrorEvent) {
        Preconditions.checkNotNull(staleManifestErrorEvent, "staleManifestErrorEvent");
        // A count of 1 starts a new streak, so the switch flag and per-CDN counter start over; the
        // last URL is kept, so a streak on an unchanged CDN is counted through the increment
        // below.
        if (staleManifestErrorEvent.getConsecutiveStaleManifestCount() == 1) {
            mHasPerformedCdnSwitch = false;
            mConsecutiveStaleManifestCountPerCdn = 0;
        }

        boolean performedCdnSwitch = false;
        if (mIsCdnSwitchOnStaleManifestEnabled && !mHasPerformedCdnSwitch && mContentUrlSelector != null) {
            final ContentUrl currentContentUrl = mContentUrlSelector.getCurrentContentUrl();
            // With a limit of 3 and a new URL, the first event stores it with count 1, the second
            // raises the count to 2, and the third reaches 3, asks the selector for a CDN failover
            // and resets the count.
            if (mLastContentUrl != null && mLastContentUrl.equals(currentContentUrl)) {
                mConsecutiveStaleManifestCountPerCdn += 1;
                if (mConsecutiveStaleManifestCountPerCdn >= mMaxNumberOfConsecutiveStaleManifestPerCdn) {
                    mContentUrlSelector.notifyManifestFailure(staleManifestErrorEvent.mContentException,
                            staleManifestErrorEvent.getEpochTimeInNanos(),
                            "malformedManifest",
                            FailoverType.CDN);
                    performedCdnSwitch = true;
                    mHasPerformedCdnSwitch = true;
                    mConsecutiveStaleManifestCountPerCdn = 0;
                }
            } else {
                // A first or different URL starts the count at 1 without checking the limit.
                mLastContentUrl = currentContentUrl;
                mConsecutiveStaleManifestCountPerCdn = 1;
            }
        }

        // A restart is posted only when this event caused no switch, both restart settings allow
        // it, and CDN switching is off or already used in this streak; while switching is on and
        // the count is still climbing, nothing is posted.
        if (performedCdnSwitch) {
            DLog.warnf("Performed CDN failover caused by LIVE_STALE_MANIFEST");
        } else if (mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()
                && mIsRestartOnStaleManifestEnabled
                && (!mIsCdnSwitchOnStaleManifestEnabled || mHasPerformedCdnSwitch)) {
            DLog.warnf("Proxying LIVE_STALE_MANIFEST"
                    + " as RetriableManifestDownloadErrorEvent");
            // post this event for Player Restart.
            DLog.warnf("posting retriable manifest download failure and it may cause session restart");
            mContentEventDispatcher.postEvent(new RetriableManifestDownloadErrorEvent(
                    staleManifestErrorEvent.getContent(),
                    staleManifestErrorEvent.getSessionType(),
                    staleManifestErrorEvent.mContentException, staleManifestErrorEvent.getConsecutiveStaleManifestCount(),
                    staleManifestErrorEvent.mTimeElapsedSinceLastKnownGoodManifestNanos,
                    mLastSuccessfulManifestDownloadTimeNanos));
        }
    }


}
