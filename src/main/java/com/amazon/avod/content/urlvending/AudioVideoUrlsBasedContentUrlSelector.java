/*
 * Chooses which URL in a fixed, non-empty list downloads should use, and rotates to the next URL
 * after failures. Download failures, manifest failures, QoE drops and manual CDN failover requests
 * all lead to switchCurrentContentUrl. That method advances the index round-robin, posts a
 * CdnSwitchedEvent and informs the switching policy. The index, the https flag and the policy are
 * shared state, and every method here that reads or changes them holds mMutex. After an
 * invalid-content-length failure, if fallback is allowed, https is enforced for every URL returned
 * instead of switching, and the starting index can be pinned to the URL whose sessionId matches.
 */
package com.amazon.avod.content.urlvending;

import android.net.Uri;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link ContentUrlSelector} which employs the following logic:
 * <p>
 * If a download request fails, switch to the next CDN URL if the policy indicates that the
 * current CDN URL should no longer be used.
 */
public class AudioVideoUrlsBasedContentUrlSelector implements ContentUrlSelector {
    public final List<ContentUrl> mProvidedContentUrls;
    public final EventDispatcher mContentEventDispatcher;

    /**
     * Every method in this class takes this lock around reads and writes of the index, the https
     * flag and the switching policy.
     */
    public final Object mMutex = new Object();

    /**
     * Only notifyDownloadFailure sets this, and nothing in this class resets it, so once true
     * every later result of getCurrentContentUrl is converted to https.
     */
    public boolean mIsHttpsEnforced;

    /** Policy used to determine if the URL should be changed on a failure. */
    public ContentUrlSwitchingPolicy mSwitchingPolicy;
    /** True if https content URLs should be enforced after an invalid content length error */
    public final boolean mIsHttpsFallbackAllowed;
    /** True if the selector is being used with a live stream */
    public final boolean mIsLiveStream;

    /** Index for the currently used CDN URL. */
    public int mCurrentContentUrlIndex;

    public AudioVideoUrlsBasedContentUrlSelector(
            @Nonnull final List<ContentUrl> providedContentUrls,
            @Nonnull final ContentUrlSwitchingPolicy switchingPolicy,
            @Nonnull final EventDispatcher contentEventDispatcher,
            final boolean isHttpsFallbackAllowed,
            final boolean isLiveStream,
            @Nullable final String sessionId) {

        mProvidedContentUrls = Preconditions.checkNotNull(providedContentUrls,
                "Cannot have a null ContentUrls list.");
        Preconditions.checkArgument(!providedContentUrls.isEmpty(),
                "Cannot have an empty ContentUrls list.");

        // If we provide a sessionId, we initialize "mCurrentContentUrlIndex" to the sessionId's
        // index in "providedContentUrls", or zero if it isn't there; otherwise, default to zero.
        mCurrentContentUrlIndex = 0;
        // Example: for URLs whose sessionIds are a, b and c, a sessionId of b starts the index at
        // 1, while d or null leaves it at 0; only the first match counts.
        if (sessionId != null) {
            for (int i = 0, providedContentUrlsSize = providedContentUrls.size(); i < providedContentUrlsSize; i++) {
                final ContentUrl contentUrl = providedContentUrls.get(i);
                if (sessionId.equals(contentUrl.sessionId)) {
                    mCurrentContentUrlIndex = i;
                    break;
                }
            }
        }
        mIsHttpsEnforced = false;

        mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher,
                "contentEventDispatcher");
        mIsHttpsFallbackAllowed = isHttpsFallbackAllowed;
        mIsLiveStream = isLiveStream;
    }

    @Override
    @Nonnull
    public ContentUrl getCurrentContentUrl() {
        ContentUrl contentUrl;

        synchronized (mMutex) {
            // The constructor and switchCurrentContentUrl keep the index in the range 0..size-1,
            // so this get stays within the list.
            contentUrl = mProvidedContentUrls.get(mCurrentContentUrlIndex);

            // The conversion is applied on every call and the stored list entry is left unchanged,
            // so callers comparing URLs see the https form.
            if (mIsHttpsEnforced) {
                contentUrl = ContentUrlSelectorUtil.INSTANCE.convertToHttpsContentUrl(contentUrl);
            }
        }

        return contentUrl;
    }

    @Override
    public RetriableCall.RetryCode notifyDownloadFailure(
            @Nonnull final ContentException failureCause,
            @Nonnull final ContentUrl targetUrl,
            final int retryCount,
            final long failureTimestampMillis,
            final boolean isLive,
            final String adRequestStyle,
            @Nullable final DownloadStatistics downloadStatistics,
            @Nonnull final DownloadType downloadType) {
        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(targetUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");

        // CONTINUE is returned on every path; a failure only changes which URL is current, turns
        // on https, or posts an event.
        final RetriableCall.RetryCode retryCode = RetriableCall.RetryCode.CONTINUE;
        synchronized (mMutex) {
            // The branches are exclusive and checked in order, so the https fallback can happen
            // only once, and the failure that triggers it does not count toward a CDN switch.
            if ((failureCause.getErrorCode() == ContentException.ContentError.INVALID_CONTENT_LENGTH)
                    && !mIsHttpsEnforced
                    && mIsHttpsFallbackAllowed) {
                mIsHttpsEnforced = true;
                DLog.warnf("Enforced download using https protocol");
            } else if (mIsLiveStream && failureCause.getStatusCode() == 400) {
                mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent(
                        null, null,
                        -1L,
                        false, null, null, null, null));
            } else {
                // Only a failure on the URL that is still current can cause a switch, so a late
                // failure from a URL already left behind does not advance the index again. When
                // https is enforced, the comparison is against the converted URL.
                if (targetUrl.equals(getCurrentContentUrl())) {
                    final boolean shouldSwitchContentUrl =
                            mSwitchingPolicy.shouldSwitchContentUrlOnFailure(retryCount, failureCause);
                    if (shouldSwitchContentUrl) {
                        switchCurrentContentUrl(failureTimestampMillis, failureCause, null);
                    }
                }
            }
        }

        return retryCode;
    }

    @Override
    public boolean notifyDownloadRedirect(@Nonnull final ContentUrl targetUrl,
                                          @Nonnull final Uri redirectedUri) {
        // Redirects are not handled here; every call returns false.
        return false;
    }

    @Override
    public void notifyDownloadSuccess(@Nonnull final DownloadStatistics downloadStatistics) {
        // Successful downloads need no handling.
    }

    @Override
    public void notifyManifestFailure(@Nonnull final ContentException failureCause,
                                      final long failureTimestampMillis,
                                      @Nullable String adRequestStyle,
                                      @Nonnull FailoverType failoverType) {
        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(failoverType, "failoverType");

        // Force a switch to the next content URL regardless of switching policy
        synchronized (mMutex) {
            // Unlike notifyDownloadFailure, this switches without asking the policy; with a single
            // URL nothing changes.
            switchCurrentContentUrl(failureTimestampMillis, failureCause, adRequestStyle);
        }
    }

    @Override
    public void notifyQoeDecrease(@Nonnull final ContentUrl targetUrl,
                                  final long failureTimestampMillis) {
        synchronized (mMutex) {
            // Uses the same current-URL check as notifyDownloadFailure, but the policy is bypassed
            // and the switch is tagged "qoe".
            if (targetUrl.equals(getCurrentContentUrl())) {
                final ContentException failureCause =
                        new ContentException(ContentException.ContentError.CDN_ERROR,
                                "QoE drops (VOD)", null, null);
                switchCurrentContentUrl(failureTimestampMillis, failureCause, "qoe");
            }
        }
    }

    @Override
    public void setContentUrlSwitchingPolicy(@Nonnull final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(contentUrlSwitchingPolicy,
                    "Parameter contentUrlSwitchingPolicy cannot be null.");
            mSwitchingPolicy = contentUrlSwitchingPolicy;
        }
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType failoverType, final FailoverMode failoverMode, final long failureTimestampMillis) {
        synchronized (mMutex) {
            // Only CDN failovers apply here; failoverMode is never read, and the switch is always
            // reported as SEAMLESS.
            if (!FailoverType.CDN.equals(failoverType)) {
                return;
            }

            DLog.logf("Manually triggering seamless CDN failover");
            final ContentException failureCause =
                    new ContentException(ContentException.ContentError.CDN_ERROR,
                            "Testing CDN failover", null, null);
            switchCurrentContentUrl(failureTimestampMillis, failureCause, "manual");
        }
    }

    /**
     * @param failureTimestampMillis the timestamp at which the failure (which resulted in calling
     *                               this function) occurred, in milliseconds
     * @param failureCause           the exception which was the cause of the failure
     */
    public void switchCurrentContentUrl(final long failureTimestampMillis,
                                 final ContentException failureCause,
                                 @Nullable final String adRequestStyle) {
        // Each caller in this class already holds mMutex; this method takes no lock itself, and
        // the getCurrentContentUrl calls inside re-enter the same monitor, which Java allows.
        if(mProvidedContentUrls.size() < 2) {
            return; // With fewer than two URLs there's nothing to switch to
        } else {
            // Read before the index moves so the event can carry both the old and the new URL,
            // each https-converted when enforced.
            final ContentUrl oldContentUrl = getCurrentContentUrl();
            // If size-1, reset to 0 and increment otherwise.
            if (mCurrentContentUrlIndex < (mProvidedContentUrls.size()-1)) {
                mCurrentContentUrlIndex++;
            } else {
                mCurrentContentUrlIndex = 0;
            }
            ContentUrl newContentUrl = getCurrentContentUrl();
            DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s", newContentUrl, oldContentUrl, failureCause);
            mContentEventDispatcher
                    .postEvent(new CdnSwitchedEvent(oldContentUrl, newContentUrl,
                            new TimeSpan(failureTimestampMillis), failureCause,
                            FailoverType.CDN, FailoverMode.SEAMLESS, adRequestStyle));

            // Runs after the event is posted, so the policy is told about each switch this
            // selector makes.
            mSwitchingPolicy.onSwitchContentUrl();
        }
    }
}
