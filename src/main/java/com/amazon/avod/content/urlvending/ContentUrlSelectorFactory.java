/*
 * Builds the content URL selector for one playback. It turns CDN-switch configuration into
 * per-error retry limits and a switching policy, then returns either a failover-manager driven
 * selector or a plain list-based selector. The choice depends on the caller's switching and
 * offline flags, on a configuration switch picked by whether the first URL carries an ads-tracking
 * endpoint, and on whether the URLs come with a failover manager.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Factory for emitting content URL selectors, based on given audio/video URLs, and other parameters.
 */
public class ContentUrlSelectorFactory {
    /**
     * Both fields point at shared singletons, so every factory instance reads the same
     * configuration.
     */
    public final CdnSwitchConfig mCdnSwitchConfig = CdnSwitchConfig.INSTANCE;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig =
            SmoothStreamingPlaybackConfig.INSTANCE;

    public ContentUrlSelector newContentUrlSelector(final AudioVideoUrls audioVideoUrls,
                                                    final EventDispatcher contentEventDispatcher,
                                                    final boolean isLive,
                                                    final boolean isCdnSwitchingEnabled,
                                                    final boolean isOfflinePlayback,
                                                    final String deviceId) {

        // Only these two arguments are checked. deviceId may be null here and is passed on
        // unchanged.
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");

        // Holds separate try limits for CDN errors and network errors. Other error kinds get no
        // entry in this map.
        final ImmutableMap.Builder<ContentException.ContentError, Integer> maxNumberTriesPerCdnErrorBuilder =
                new ImmutableMap.Builder<>();

        maxNumberTriesPerCdnErrorBuilder.put(ContentException.ContentError.CDN_ERROR, mCdnSwitchConfig.getMaxNumberTriesForCdnError());
        maxNumberTriesPerCdnErrorBuilder.put(ContentException.ContentError.NETWORK_ERROR, mCdnSwitchConfig.getMaxNumberTriesForNetworkError());
        final ImmutableMap<ContentException.ContentError, Integer> maxNumberTriesPerCdnError =
                maxNumberTriesPerCdnErrorBuilder.build();

        // Builds one policy per call and hands it to whichever selector is returned. It combines
        // per-fragment tries, per-error tries and the time windows for remembering errors and CDN
        // switches.
        final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy = new SmoothStreamingContentUrlSwitchingPolicy(
                mCdnSwitchConfig.getMaxNumberTriesPerFragment(), maxNumberTriesPerCdnError,
                mCdnSwitchConfig.getWindowToRememberErrors(),
                mCdnSwitchConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mCdnSwitchConfig.getWindowToRememberCDNSwitches());

        // The first URL decides which failover flag applies, so a list whose first entry has no
        // ads-tracking endpoint is treated as non-TNF even if later entries have one. An empty
        // list throws IndexOutOfBoundsException only when switching or offline playback is on.
        // Otherwise short-circuit evaluation skips the ternary.
        final List<ContentUrl> contentUrls = audioVideoUrls.mContentUrls;
        // TNF content (with an ads tracking endpoint) has its own switch for failover-manager based CDN switching
        final boolean isOfflineDownloadSelectorSwitchOn =
                (isCdnSwitchingEnabled || isOfflinePlayback) && (contentUrls.get(0).adsTrackingEndpoint == null
                        ? mSmoothStreamingPlaybackConfig.mIsFailoverManagerBasedCDNSwitchingEnabled.getValue()
                        : mSmoothStreamingPlaybackConfig.mIsFailoverManagerBasedCDNSwitchingEnabledTNF.getValue());
        final boolean isFailoverManagerAvailable = audioVideoUrls.mFailoverManager != null;

        // For example, with CDN switching on, offline off, a non-TNF first URL, the non-TNF flag
        // true and a failover manager present, this returns the playback-URLs selector. With no
        // failover manager, the same inputs fall back to the list-based selector.
        if (isOfflineDownloadSelectorSwitchOn && isFailoverManagerAvailable) {
            // Creates fresh origin and rule status managers for each selector, seeding the rule
            // manager with the configured failover map.
            return new PlaybackUrlsBasedContentUrlSelector(contentUrlSwitchingPolicy,
                    contentEventDispatcher,
                    isLive,
                    deviceId,
                    audioVideoUrls,
                    new LiveOriginStatusManager(),
                    new FailoverRuleStatusManager(mSmoothStreamingPlaybackConfig.mFailoverMap.getValue()));
        } else {
            // This selector gets the raw switching flag, and isOfflinePlayback is not passed to
            // it.
            return new AudioVideoUrlsBasedContentUrlSelector(contentUrls,
                    contentUrlSwitchingPolicy,
                    contentEventDispatcher,
                    isLive,
                    isCdnSwitchingEnabled,
                    deviceId);
        }
    }
}
