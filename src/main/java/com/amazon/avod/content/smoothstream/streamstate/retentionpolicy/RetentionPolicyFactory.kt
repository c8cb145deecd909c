/*
 * Chooses and builds the retention policy for a content session. For live streams the choice comes
 * first from the retention policy config when it is enabled, otherwise from the treatment of a
 * weblab. If neither yields a policy, the dynamic front buffer flag picks between the dynamic and
 * fixed windows. Non-live streams always get a fixed sliding window. Durations in the
 * configuration are in seconds and are converted to nanoseconds before each policy is built.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.ContentSessionConfiguration
import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.experiments.MobileWeblab
import com.amazon.avod.experiments.PlaybackWeblabs
import com.amazon.avod.media.downloadservice.DownloadService
import com.amazon.avod.util.DLog
import com.google.common.base.Preconditions
import java.util.concurrent.TimeUnit

open class RetentionPolicyFactory(@JvmField val mPlaybackConfig: ContentSessionConfiguration,
                                     val mDownloadService: DownloadService) {

    private val mSmoothStreamingPlaybackConfig: SmoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE

    init {
        Preconditions.checkNotNull(mPlaybackConfig, "playbackConfig")
        Preconditions.checkNotNull(mDownloadService, "downloadService")
        // This holds a singleton instance, so the check fails only if that instance is null when
        // the factory is constructed.
        Preconditions.checkNotNull(mSmoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig")
    }

    /**
     * Determine correct RetentionPolicy for current content type
     * @param contentSessionContext context field for current ContentSession
     * @return current valid RetentionPolicy
     */
    fun createRetentionPolicyForStreaming(contentSessionContext: ContentSessionContext): RetentionPolicy {
        return if (contentSessionContext.mVideoSpec.isLiveStream) {
            val config = mSmoothStreamingPlaybackConfig
            // The lookup returns null when the map has no entry for this key, and then the weblab
            // branch below is skipped.
            val weblab: MobileWeblab? = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP["AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364"]

            // The retention policy config takes precedence over the weblab; both fall back to the dynamic front buffer flag
            var policy: LiveRetentionPolicy? = null
            if (config.mIsLiveRetentionPolicyConfigEnabled.value) {
                try {
                    // The configured value is matched to this enum by its name. A name with no
                    // matching constant is logged, and policy stays null for the fallback below.
                    policy = LiveRetentionPolicy.valueOf(config.mLiveRetentionPolicy.value.name)
                } catch (e: IllegalArgumentException) {
                    DLog.warnf("Unable to map " + config.mLiveRetentionPolicy.value.name + " string to LiveRetentionPolicy enum")
                }
            } else if (weblab != null) {
                // The treatment is read only by its position. Ordinal 1 selects the dynamic
                // window, ordinal 2 selects the ascending live edge window, and every other
                // ordinal, including 0, selects the fixed window.
                policy = when (weblab.currentTreatment.ordinal) {
                    1 -> LiveRetentionPolicy.DYNAMIC_DURATION_SLIDING_WINDOW
                    2 -> LiveRetentionPolicy.ASCENDING_LIVE_EDGE_SLIDING_WINDOW
                    else -> LiveRetentionPolicy.FIXED_DURATION_SLIDING_WINDOW
                }
            }
            // Policy is still null here in two cases: the config is enabled but its name did not
            // map, or the config is disabled and no weblab entry exists.
            if (policy == null) {
                policy = if (config.mUseDynamicFrontBufferForLiveStreaming.value) {
                    LiveRetentionPolicy.DYNAMIC_DURATION_SLIDING_WINDOW
                } else {
                    LiveRetentionPolicy.FIXED_DURATION_SLIDING_WINDOW
                }
            }

            DLog.logf("RetentionPolicy: selecting %s for %s", policy.name, contentSessionContext.mVideoSpec.mContentType)

            // This `when` has no else branch, so adding a constant to LiveRetentionPolicy requires
            // a new branch here.
            when (policy) {
                // Live content uses the live look-ahead. For example, 30 look-behind seconds
                // become 30_000_000_000 nanoseconds.
                LiveRetentionPolicy.FIXED_DURATION_SLIDING_WINDOW -> SlidingWindowPolicy(
                        TimeUnit.SECONDS.toNanos(mPlaybackConfig.bufferLookBehindSeconds.toLong()),
                        TimeUnit.SECONDS.toNanos(mPlaybackConfig.liveBufferLookAheadSeconds.toLong()))

                LiveRetentionPolicy.DYNAMIC_DURATION_SLIDING_WINDOW -> DynamicSlidingWindowPolicy(contentSessionContext.mState,
                                                                                                  contentSessionContext.mHeuristics)

                // Only this policy receives the download service, because it resets the maximum
                // primary content buffer each time it decides whether to retain content.
                LiveRetentionPolicy.ASCENDING_LIVE_EDGE_SLIDING_WINDOW -> AscendingLiveEdgeSlidingWindowPolicy(contentSessionContext.mState,
                        contentSessionContext.mHeuristics,
                        mDownloadService)
            }
        } else {
            DLog.logf("RetentionPolicy: selecting SlidingWindowPolicy for %s", contentSessionContext.mVideoSpec.mContentType)

            // Non-live content uses the general look-ahead value instead of the live one.
            SlidingWindowPolicy(
                    TimeUnit.SECONDS.toNanos(mPlaybackConfig.bufferLookBehindSeconds.toLong()),
                    TimeUnit.SECONDS.toNanos(mPlaybackConfig.bufferLookAheadSeconds.toLong()))
        }
    }
}
