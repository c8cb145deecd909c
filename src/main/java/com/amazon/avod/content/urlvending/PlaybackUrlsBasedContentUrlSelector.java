/*
 * Tracks which content URL live playback downloads from, and moves playback to another URL set
 * when a download, a manifest, a QoE drop or a manual trigger calls for failover. Each download
 * result passes its response statistics to LiveOriginStatusManager, and the origins it reports as
 * down are handed to FailoverManager whenever a failover target is chosen.
 * FailoverRuleStatusManager maps a failure to a failover type and rule id. That type decides
 * between doing nothing, closing the player or calling switchCurrentContentUrl. The current URL,
 * the HTTPS flag and the switching policy are read and written under mMutex.
 */
package com.amazon.avod.content.urlvending;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.retry.RetriableCall.RetryCode;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * An implementation of ContentUrlSelector that uses {@link AudioVideoUrls} and {@link FailoverManager} to handle failover
 * for the particular failover scheme mapped to it by {@link AudioVideoUrls}.
 *
 */
public class PlaybackUrlsBasedContentUrlSelector implements ContentUrlSelector {

    /**
     * Guards mCurrentContentUrl, mIsHttpsEnforced and mSwitchingPolicy. Java monitors are
     * reentrant, so getCurrentContentUrl can lock it again from inside a block that already holds
     * it.
     */
    public final Object mMutex = new Object();
    /**
     * Stored without the HTTPS conversion, so readers should go through getCurrentContentUrl to
     * get the enforced scheme applied.
     */
    @NonNull
    public ContentUrl mCurrentContentUrl;
    @NonNull
    public final EventDispatcher mContentEventDispatcher;
    @NonNull
    public final FailoverManager mFailoverManager;
    @NonNull
    public final LiveOriginStatusManager mLiveOriginStatusManager;
    /**
     * Starts false and is only ever set to true, by an INVALID_CONTENT_LENGTH failure while
     * fallback is allowed. Once it is set, every URL handed out is converted to HTTPS.
     */
    public boolean mIsHttpsEnforced;
    public final boolean mIsHttpsFallbackAllowed;
    @NonNull
    public ContentUrlSwitchingPolicy mSwitchingPolicy;
    @NonNull
    public final AudioVideoUrls mAudioVideoUrls;
    @NonNull
    public final FailoverRuleStatusManager mFailoverRuleStatusManager;

    public PlaybackUrlsBasedContentUrlSelector(@NonNull final ContentUrlSwitchingPolicy switchingPolicy,
            @NonNull final EventDispatcher contentEventDispatcher,
            final boolean isHttpsFallbackAllowed,
            @Nullable final String urlSetId,
            @NonNull final AudioVideoUrls audioVideoUrls,
            @NonNull final LiveOriginStatusManager liveOriginStatusManager,
            @NonNull final FailoverRuleStatusManager failoverRuleStatusManager) {
        this.mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        mIsHttpsFallbackAllowed = isHttpsFallbackAllowed;
        mIsHttpsEnforced = false;
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        mFailoverManager = Preconditions.checkNotNull(mAudioVideoUrls.mFailoverManager, "failoverManager");
        
        mLiveOriginStatusManager = Preconditions.checkNotNull(liveOriginStatusManager, "liveOriginStatusManager");
        mFailoverRuleStatusManager = Preconditions.checkNotNull(failoverRuleStatusManager, "failoverRuleStatusManager");
        
        // An absent or unknown urlSetId falls back to the manager's default URL; a null id and an
        // id with no entry both end in getDefaultContentUrl().
        mCurrentContentUrl = (urlSetId == null || mFailoverManager.getContentUrlForUrlSetId(urlSetId) == null)
                ? mFailoverManager.getDefaultContentUrl() : mFailoverManager.getContentUrlForUrlSetId(urlSetId);
    }

    @Override
    public ContentUrl getCurrentContentUrl() {
        synchronized (mMutex) {
            // The conversion is applied on each read, so once enforcement is on, callers that
            // compare a target URL against this one see the HTTPS form.
            return mIsHttpsEnforced ? ContentUrlSelectorUtil.INSTANCE.convertToHttpsContentUrl(mCurrentContentUrl)
                                    : mCurrentContentUrl;
        }
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType,
            @Nonnull final FailoverMode failoverMode,
            long position) {
        synchronized (mMutex) {
            // A CDN_ERROR cause is built so the switch and its events have a failure to report. A
            // random UUID fills the transaction id, "manual" is the rule id, and a non-null
            // failoverMode overrides the mode from the failover info.
            final ContentException causeException =
                    new ContentException(ContentError.CDN_ERROR, "Testing CDN failover (LIVE)", null, null);
            switchCurrentContentUrl(position, causeException, failoverType, true,
                    UUID.randomUUID().toString(), "manual",
                    Optional.fromNullable(failoverMode));
        }
    }

    @Override
    public RetryCode notifyDownloadFailure(@Nonnull final ContentException failureCause,
            @Nonnull final ContentUrl targetUrl,
            int retryCount,
            long position,
            boolean backgroundDownload,
            final String httpTransactionIdentifier,
            @Nullable final DownloadStatistics downloadStatistics,
            @Nonnull final DownloadType downloadType) {
        
        final RetryCode retryCode = RetryCode.CONTINUE;

        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(targetUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");
        
        // Origin status is updated before taking the lock and before any failover, so origins that
        // this failing response reports as down are already excluded when switchCurrentContentUrl
        // picks a target.
        if(downloadStatistics != null) {
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }
        
        synchronized (mMutex) {
            // On an invalid content length, fall back to HTTPS once if allowed.
            if (failureCause.getErrorCode() == ContentError.INVALID_CONTENT_LENGTH
                    && !mIsHttpsEnforced
                    && mIsHttpsFallbackAllowed) {
                // This branch only sets the flag and returns CONTINUE, so the retry goes to the
                // same URL over HTTPS. A later INVALID_CONTENT_LENGTH finds the flag set and goes
                // through the failover rules instead.
                mIsHttpsEnforced = true;
                DLog.warnf("Enforced download using https protocol");
            } else if (targetUrl.equals(getCurrentContentUrl())) {
                // Reached only when the failed URL equals the current one, HTTPS form included.
                // Failures for URLs that were already switched away from fall through and return
                // CONTINUE, with no second failover.
                final Pair<FailoverType, String> failoverPair =
                        mFailoverRuleStatusManager.getFailoverType(failureCause, downloadType);
                final FailoverType failoverType = failoverPair.first;
                DLog.logf("Found failover type %s", failoverType);

                // NO_ACTION and CLOSE_PLAYER both end in CONTINUE. Any other type goes to
                // switchCurrentContentUrl, and its STOP or CONTINUE is returned to the retry
                // logic.
                if (failoverType != FailoverType.NO_ACTION) {
                    if (failoverType == FailoverType.CLOSE_PLAYER) {
                        DLog.logf("Closing player due to signal receieved in HTTP response");
                        mContentEventDispatcher.postEvent(new ClosePlayerEvent());
                    } else {
                        return switchCurrentContentUrl(position,
                                failureCause,
                                failoverType,
                                backgroundDownload,
                                httpTransactionIdentifier,
                                failoverPair.second,
                                Optional.<FailoverMode> absent());
                    }
                }
            }
            return retryCode;
        }
    }
    
    @Override
    public boolean notifyDownloadRedirect(
            @Nonnull final ContentUrl sourceUrl,
            @Nonnull final Uri redirectUri) {
        synchronized (mMutex) {
            // Redirects reported for a URL that is no longer current leave the state untouched,
            // and false tells the caller the redirect was not applied.
            if (!sourceUrl.equals(getCurrentContentUrl())) {
                // The source URL is from a previous download; no associated rules to pick up.
                return false;
            }
            // The redirect target replaces the current URL. The current URL, already
            // HTTPS-converted if enforcement is on, is passed as the second constructor argument.
            final ContentUrl redirectedUrl = new ContentUrl(redirectUri.toString(), getCurrentContentUrl());
            mCurrentContentUrl = redirectedUrl;
            return true;
        }
    }

    /**
     * Runs without mMutex and touches only the two status managers. It clears failover rule state
     * on any success, and records origin status when statistics are present.
     */
    @Override
    public void notifyDownloadSuccess(@Nullable final DownloadStatistics downloadStatistics) {
        // reset the failover rule status map whenever a download succeeds
        mFailoverRuleStatusManager.clearStatusMap("download success");

        // Check for the x-amz-live-playback-stream-status in the response headers
        // and keep the origin map for origin blacklisting.
        if(downloadStatistics != null) {
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }
    }

    @Override
    public void notifyManifestFailure(@Nonnull final ContentException failureCause,
            final long position,
            final String httpTransactionIdentifier,
            @Nonnull final FailoverType failoverType) {
        // A manifest failure always attempts a switch, without checking which URL failed. A null
        // transaction id is passed, and the caller's identifier becomes the failover rule id.
        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(failoverType, "failoverType");
        // The given identifier is passed on as the failover rule id
        synchronized (mMutex) {
            switchCurrentContentUrl(position,
                    failureCause,
                    failoverType,
                    true,
                    null,
                    httpTransactionIdentifier,
                    Optional.<FailoverMode> absent());
        }
    }

    /**
     * Called when QoE has decreased; fails over to another CDN if the given URL is the current one.
     *
     * @param failedDownloadContentUrl content URL for which QoE decreased.
     * @param position current playback position.
     */
    @Override
    public void notifyQoeDecrease(@Nonnull final ContentUrl failedDownloadContentUrl, long position) {
        synchronized (mMutex) {
            // Only a drop on the current URL triggers a CDN failover, with "qoe" as the rule id;
            // reports about earlier URLs change nothing.
            if (failedDownloadContentUrl.equals(getCurrentContentUrl())) {
                final ContentException causeException =
                        new ContentException(ContentError.CDN_ERROR, "QoE drops (LIVE)", null, null);
                switchCurrentContentUrl(position, causeException, FailoverType.CDN, true,
                        null, "qoe",
                        Optional.<FailoverMode> absent());
            }
        }
    }

    @Override
    public void setContentUrlSwitchingPolicy(
            @Nonnull final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        // Holding the lock keeps the policy swap from interleaving with a seamless switch that
        // calls onSwitchContentUrl on the policy.
        synchronized (mMutex) {
            Preconditions.checkNotNull(contentUrlSwitchingPolicy, "Parameter contentUrlSwitchingPolicy cannot be null.");
            this.mSwitchingPolicy = contentUrlSwitchingPolicy;
        }
    }

    /**
     * Only discontinuous modes return STOP. Every early exit and the seamless path return
     * CONTINUE. All callers in this class hold mMutex.
     */
    @VisibleForTesting
    public RetryCode switchCurrentContentUrl(final long position,
            @Nonnull final ContentException failureCause,
            @Nonnull final FailoverType failoverType,
            final boolean backgroundDownload,
            final String httpTransactionIdentifier,
            final String failoverRuleId,
            @Nonnull final Optional<FailoverMode> failoverModeOptional) {
        final RetryCode retryCode = RetryCode.CONTINUE;
        
        // With fewer than two URLs in the manager's list there is no other URL to move to, so the
        // call changes nothing and returns CONTINUE.
        if (mFailoverManager.getExhaustiveContentUrlList().size() < 2) {
            return retryCode;
        }

        final ContentUrl oldContentUrl = getCurrentContentUrl();

        // The current URL's sessionId is the url set id that failover targets are looked up by.
        // Without it no target can be found.
        final String urlSetId = oldContentUrl.sessionId;

        if (urlSetId == null) {
            DLog.errorf("Cannot perform failover with null urlSetId");
            return retryCode;
        } 

        // Each lookup reads the latest origin map held by LiveOriginStatusManager and passes the
        // origins currently marked down.
        FailoverInfo failoverInfo = mFailoverManager.getFailoverInfoForFailoverType(urlSetId,
                failoverType, mLiveOriginStatusManager.getBlacklistedOrigins());

        // If we don't have a failover info for the given type, we try to find one for the default type
        if (failoverInfo == null && failoverType != FailoverType.DEFAULT) {
            DLog.warnf("No failover info found for failoverType %s, using DEFAULT", failoverType);
            failoverInfo =
                    mFailoverManager.getFailoverInfoForFailoverType(urlSetId, FailoverType.DEFAULT, mLiveOriginStatusManager.getBlacklistedOrigins());
        }

        // If we don't have a failover info for default. We hit a very extreme condition that is not likely to happen
        if (failoverInfo == null) {
            DLog.errorf("No failover info found for default. Not switching content urls");
            return retryCode;
        }

        // An explicit mode wins over the mode from the failover info, and only
        // manuallyTriggerFailover can pass one. For example, an absent optional with a seamless
        // info mode gives a seamless switch.
        final FailoverMode failoverMode = failoverModeOptional.or(failoverInfo.mFailoverMode);

        // Mode ordinal 0 fails over seamlessly; ordinals 1 and 2 restart the stream on the new URL set.
        switch (failoverMode.ordinal()) {
            case 1:
            case 2: {
                // Discontinuous refresh
                DLog.logf("Performing discontinuous refresh");
                // The restart event carries the target url set id and the old session id.
                // mCurrentContentUrl is left unchanged on this path, and STOP ends retries against
                // the old URL.
                mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent(
                        failoverInfo.mUrlSetId,
                        mAudioVideoUrls,
                        TimeSpan.MAX_VALUE.getTotalMilliseconds(),
                        backgroundDownload,
                        httpTransactionIdentifier,
                        failoverRuleId,
                        oldContentUrl.sessionId,
                        failureCause.getErrorCode().toReportableString()));
                return RetryCode.STOP;
            }
            case 0: {
                // Seamless refresh
                DLog.logf("Performing seamless failover");
                final String newUrlSetId = failoverInfo.mUrlSetId;

                // If the manager has no URL for the chosen set, the current URL stays, no event is
                // posted, the policy is not notified, and CONTINUE is returned.
                final ContentUrl newContentUrl = mFailoverManager.getContentUrlForUrlSetId(newUrlSetId);
                if (newContentUrl != null) {
                    mCurrentContentUrl = newContentUrl;
                }

                if (newContentUrl != null) {
                    DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s, failoverType %s, failoverMode %s, ruleId %s",
                            newContentUrl, oldContentUrl, failureCause, failoverType, failoverMode, failoverRuleId);

                    // The playback position is wrapped as the switch point that CdnSwitchedEvent
                    // reports.
                    final TimeSpan timePointAtSwitch = new TimeSpan(position);
                    mContentEventDispatcher.postEvent(new CdnSwitchedEvent(
                            oldContentUrl,
                            newContentUrl,
                            timePointAtSwitch,
                            failureCause,
                            failoverType,
                            failoverMode,
                            failoverRuleId));

                    // Lets the policy reset its per-URL counters. For example,
                    // SmoothStreamingContentUrlSwitchingPolicy clears its per-error windows but
                    // keeps its switch-count window.
                    mSwitchingPolicy.onSwitchContentUrl();
                }
                break;
            }
            default:
                // A mode whose ordinal is not 0, 1 or 2 raises IllegalArgumentException rather
                // than keeping the current URL.
                throw new IllegalArgumentException(String.format(Locale.US, "Unsupported FailoverMode: %s", failoverMode));
        }
        return retryCode;
    }
}
