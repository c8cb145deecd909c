/*
 * Bundles the fixed inputs of one content session: content, video specification, manifest, URLs,
 * configs, heuristics, reporters and clamper. It also builds the session's mutable
 * ContentSessionState from those inputs. The static create method works out whether live manifest
 * refresh is on and then calls the constructor. The constructor null-checks most inputs, seeds the
 * state with the start position and media quality, and takes heuristics state from the current
 * network history. It finally calls cacheConfigs, which stores the start and resume buffer
 * durations once; getDuration later reads these cached values, and getEffectiveSessionType reads
 * the state's player binding.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.QoeEvaluatorInterface;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Contains the context information for a {@link ContentSession}. This should be
 * set at the time of construction and should not be altered to avoid subtle side-effects and
 * threading issues, where possible.
 */
public class ContentSessionContext {
    public final BandwidthStats mBandwidthStats;
    public final PlayableContent mContent;
    public final VideoSpecification mVideoSpec;
    public final ContentSessionType mSessionType;
    public final Manifest mManifest;
    /*
     * Alternate URLs for the resources vended to this session.
     */
    public final AudioVideoUrls mAudioVideoUrls;
    public final StreamSelections mStreamSelections;
    /*
     * Resolutions available for this session, the highest one last.
     */
    public final VideoResolution[] mResolutions;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    /* Store some of state which compeletely dependant on ContentSessionContext config and behaviour. */
    public final ContentSessionState mState;
    public final Heuristics mHeuristics;
    @Nullable
    public final File mStoragePath;
    /**
     * Null when no NetworkHistoryManager was given or when the manager has no current network
     * history; otherwise it is the heuristics state saved in that history.
     */
    @Nullable
    public final ByteBuffer mHeuristicsState;
    public final ContentUrlSelector mContentUrlSelector;
    public final PlaybackEventReporter mPlaybackEventReporter;
    public final QualityLevelClamperFactory mClamperFactory;
    public final QualityLevelClamper mClamper;
    public final QoeEvaluatorInterface mQoeEvaluator;
    /**
     * Taken as given by the constructor; create derives it from the manifest's minimum update
     * period and the config threshold.
     */
    public final boolean mIsManifestRefreshEnabledForLive;
    public final ContentStoreType mContentStoreType;

    // Config values read once at construction to avoid repeated lookups on mConfig.
    public boolean mAreConfigsCached = false;
    /**
     * These four fields are assigned by cacheConfigs rather than declared final. Because the
     * constructor ends by calling cacheConfigs, they hold their values as soon as construction
     * finishes.
     */
    public TimeSpan mRequiredBufferDurationForPlaybackResume;
    public TimeSpan mRequiredBufferDurationForPlaybackStart;
    /**
     * Only set when heuristics with a playback config exist; otherwise it stays false, so
     * getDuration falls back to the specification's duration for CONTENT_CACHE sessions.
     */
    public boolean mShouldUseHeuristicsDurationForCache;
    public TimeSpan mRequiredCacheDurationFromHeuristics;

    public ContentSessionContext(
            @Nonnull final PlayableContent content,
            @Nonnull final VideoSpecification spec,
            @Nonnull final ContentSessionType sessionType,
            @Nonnull final Manifest manifest,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final StreamSelections streamSelections,
            @Nonnull final VideoResolution[] videoResolutions,
            @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            @Nullable final Heuristics heuristics,
            @Nonnull final Stopwatch manifestAcquiryStopwatch,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nullable final File storagePath,
            @Nullable final NetworkHistoryManager networkHistoryManager,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final BandwidthStats bandwidthStats,
            @Nonnull final ContentUrlSelector contentUrlSelector,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final QualityLevelClamperFactory clamperFactory,
            @Nonnull final QualityLevelClamper clamper,
            @Nonnull final PlayerBindState playerBindState,
            @Nonnull final QoeEvaluatorInterface qoeEvaluator,
            boolean isManifestRefreshEnabledForLive,
            @Nonnull final ContentStoreType contentStoreType) {
        // Each check throws NullPointerException with the given message before the field is
        // stored, so a bad argument fails construction early.
        checkNotNull(bandwidthStats, "bandwidthStats");
        mBandwidthStats = bandwidthStats;
        checkNotNull(content, "content");
        mContent = content;
        checkNotNull(spec, "spec cannot be null.");
        mVideoSpec = spec;
        checkNotNull(sessionType, "sessionType cannot be null.");
        mSessionType = sessionType;
        checkNotNull(manifest, "manifest cannot be null.");
        mManifest = manifest;
        checkNotNull(audioVideoUrls, "audioVideoUrls cannot be null.");
        mAudioVideoUrls = audioVideoUrls;
        checkNotNull(streamSelections, "streamSelections cannot be null.");
        mStreamSelections = streamSelections;
        checkNotNull(videoResolutions, "videoResolutions cannot be null.");
        mResolutions = videoResolutions;
        checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig cannot be null.");
        mConfig = smoothStreamingPlaybackConfig;
        // The stopwatch is only checked and handed to the session state; it is not kept as a field
        // here.
        checkNotNull(manifestAcquiryStopwatch, "manifestAcquiryStopwatch cannot be null.");

        checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;

        // The future buffer size is resolved from the heuristics argument, which may be null, so
        // LiveStreamingPlaybackConfig must accept a null Heuristics.
        mState = new ContentSessionState(
                spec,
                manifest,
                manifestAcquiryStopwatch,
                liveStreamingPlaybackConfig,
                liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics),
                liveWindowDuration,
                playerBindState);

        // Playback starts at the specification's start time, stored in nanoseconds.
        mState.mPlayPositionInNanoseconds = spec.mStartTime.mTimeNanoSeconds;
        final MediaQuality mediaQuality = spec.mMediaQuality;
        // A null media quality is rejected only after the state has been built, and the check
        // still makes the constructor fail.
        checkNotNull(mediaQuality, "mediaQuality");
        mState.mMediaQuality = mediaQuality;
        mHeuristics = heuristics;
        mStoragePath = storagePath;
        // Both the manager and its current history are optional, and either being null leaves
        // mHeuristicsState null.
        if (networkHistoryManager != null) {
            final NetworkHistory networkHistory = networkHistoryManager.getCurrentNetworkHistory();
            mHeuristicsState = networkHistory != null ? networkHistory.mHeuristicsState : null;
        } else {
            mHeuristicsState = null;
        }
        // Unlike most inputs, the URL selector is stored without a null check.
        mContentUrlSelector = contentUrlSelector;
        checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackEventReporter = playbackEventReporter;
        checkNotNull(clamperFactory, "clamperFactory");
        mClamperFactory = clamperFactory;
        checkNotNull(clamper, "clamper");
        mClamper = clamper;
        checkNotNull(qoeEvaluator, "qoeEvaluator");
        mQoeEvaluator = qoeEvaluator;
        mIsManifestRefreshEnabledForLive = isManifestRefreshEnabledForLive;
        checkNotNull(contentStoreType, "contentStoreType");
        mContentStoreType = contentStoreType;
        // Must stay last: cacheConfigs reads mConfig, mHeuristics, mAudioVideoUrls, mVideoSpec and
        // mSessionType, which are all assigned above it.
        cacheConfigs();
    }

    /**
     * Static factory method to create an instance of ContentSessionContext.
     */
    public static ContentSessionContext create(@Nonnull final PlayableContent content,
                                               @Nonnull final VideoSpecification spec,
                                               @Nonnull final ContentSessionType sessionType,
                                               @Nonnull final Manifest manifest,
                                               @Nonnull final AudioVideoUrls audioVideoUrls,
                                               @Nonnull final StreamSelections streamSelections,
                                               @Nonnull final VideoResolution[] videoResolutions,
                                               @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                               @Nullable final Heuristics heuristics,
                                               @Nonnull final Stopwatch manifestAcquiryStopwatch,
                                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                                               @Nullable final File storagePath,
                                               @Nullable final NetworkHistoryManager networkHistoryManager,
                                               @Nullable final LiveWindowDuration liveWindowDuration,
                                               @Nonnull final BandwidthStats bandwidthStats,
                                               @Nonnull final ContentUrlSelector contentUrlSelector,
                                               @Nonnull final PlaybackEventReporter playbackEventReporter,
                                               @Nonnull final QualityLevelClamperFactory clamperFactory,
                                               @Nonnull final QualityLevelClamper clamper,
                                               @Nonnull final PlayerBindState playerBindState,
                                               @Nonnull final QoeEvaluatorInterface qoeEvaluator,
                                               @Nonnull final ContentStoreType contentStoreType) {

        // Example: for a live stream whose manifest period is 2000 ms and whose threshold is 5000
        // ms, the flag is true. A period of 0 ms, a period at or above the threshold, or any
        // non-live stream gives false.
        final long minUpdatePeriodFromManifestMillis = manifest.getMinimumUpdatePeriod().getTotalMilliseconds();
        final long minUpdatePeriodToEnableManifestRefreshMillis = smoothStreamingPlaybackConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();
        // Manifest refresh is enabled for live streams whose minimumUpdatePeriod is positive
        // and below the configured threshold.
        final boolean isManifestRefreshEnabledForLive = spec.isLiveStream() && minUpdatePeriodFromManifestMillis > 0L && minUpdatePeriodFromManifestMillis < minUpdatePeriodToEnableManifestRefreshMillis;

        // Passes every argument through unchanged and adds only the derived refresh flag.
        return new ContentSessionContext(content, spec, sessionType, manifest, audioVideoUrls, streamSelections, videoResolutions,
                smoothStreamingPlaybackConfig, heuristics, manifestAcquiryStopwatch, liveStreamingPlaybackConfig, storagePath, networkHistoryManager, liveWindowDuration, bandwidthStats, contentUrlSelector, playbackEventReporter, clamperFactory, clamper, playerBindState, qoeEvaluator, isManifestRefreshEnabledForLive, contentStoreType);
    }

    /**
     * Runs its body once per instance, because mAreConfigsCached short-circuits later calls. It is
     * final, so a subclass cannot override this method, which the constructor calls.
     */
    public final void cacheConfigs() {
        if (!mAreConfigsCached) {
            mRequiredBufferDurationForPlaybackResume = mConfig.getRequiredCacheSizeForResume(mHeuristics);
            // Requires at least one content URL; get(0) on an empty list throws before any value
            // is cached.
            final boolean hasAdsTrackingEndpoint = mAudioVideoUrls.mContentUrls.get(0).adsTrackingEndpoint != null;
            final boolean isLiveStream = mVideoSpec.isLiveStream();
            final TimeSpan requiredCacheSizeForStart;
            // Session types are distinguished by their declaration order.
            switch (mSessionType.ordinal()) {
                // Ordinals 0, 1 and 3 prefer the heuristics start fullness when heuristics with a
                // playback config exist. Otherwise an ads tracking endpoint wins over live, and
                // live wins over the plain streaming default. Example: with no heuristics, an ads
                // endpoint and a live stream, the dynamic-ads live value is chosen.
                case 0:
                case 1:
                case 3:
                    if (mHeuristics != null && mHeuristics.getHeuristicsPlaybackConfig() != null) {
                        requiredCacheSizeForStart = TimeSpan.fromSeconds(mHeuristics.getHeuristicsPlaybackConfig()
                                .getBufferFullnessForPlaybackStartSeconds(hasAdsTrackingEndpoint, isLiveStream));
                    } else if (hasAdsTrackingEndpoint) {
                        requiredCacheSizeForStart = mConfig.mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds.getValue();
                    } else if (isLiveStream) {
                        requiredCacheSizeForStart = mConfig.mCacheRequiredForStreamingPlaybackForLive.getValue();
                    } else {
                        requiredCacheSizeForStart = mConfig.mCacheRequiredForStreamingPlayback.getValue();
                    }
                    break;
                // Ordinals 2 and 5 use the progressive-playback cache size, ignoring heuristics,
                // ads and whether the stream is live.
                case 2:
                case 5:
                    requiredCacheSizeForStart = mConfig.getRequiredCacheSizeForProgressivePlayback();
                    break;
                // Ordinal 4 lets the config derive the start size from the heuristics, which may
                // be null.
                case 4:
                    requiredCacheSizeForStart = mConfig.getRequiredCacheSizeForStreamingPlayback(mHeuristics);
                    break;
                // Any ordinal above 5 lands here, so a constant added to ContentSessionType makes
                // construction throw until it is given a case.
                default:
                    throw new IllegalArgumentException("Unrecognized sessionType!");
            }
            mRequiredBufferDurationForPlaybackStart = requiredCacheSizeForStart;
            // Same guard as the heuristics branch above; without heuristics, the two heuristics
            // cache fields keep their defaults of null and false.
            if (mHeuristics != null && mHeuristics.getHeuristicsPlaybackConfig() != null) {
                mRequiredCacheDurationFromHeuristics = mConfig.getRequiredCacheSizeForWhisperCache(mHeuristics);
                mShouldUseHeuristicsDurationForCache = mConfig.mShouldGetDurationToCacheFromHeuristics.getValue();
            }
            // Set only after every value has been computed, so if something throws above, the flag
            // stays false.
            mAreConfigsCached = true;
        }
    }

    /**
     * Returns the first {@code ContentUrl} from the list of {@code mContentUrls}.
     */
    @Nonnull
    @Deprecated
    public ContentUrl getContentUrl() {
        // Always the first entry; an empty URL list throws IndexOutOfBoundsException.
        return mAudioVideoUrls.mContentUrls.get(0);
    }

    /**
     * The duration for the {@link VideoSpecification} this {@link ContentSession} was constructed with.
     */
    public TimeSpan getDuration() {
        // Live streams report an unbounded duration whatever the session type, since this check
        // runs first.
        if (mVideoSpec.isLiveStream()) {
            return TimeSpan.MAX_VALUE;
        }

        // Every non-cache session type uses the manifest's duration.
        if (mSessionType != ContentSessionType.CONTENT_CACHE) {
            return mManifest.getDuration();
        } else {
            // For CONTENT_CACHE, the heuristics duration is used only when cacheConfigs enabled
            // it; otherwise the specification's own duration is used.
            return mShouldUseHeuristicsDurationForCache ? mRequiredCacheDurationFromHeuristics : mVideoSpec.mDuration;
        }
    }

    /**
     * Get the actual session type that content management should use or the original
     * {@link ContentSessionType} passed into it.
     *
     * LIVE_CACHE and STREAMING_CONTINUOUS sessions that are bound to a player are
     * treated as STREAMING.
     */
    public ContentSessionType getEffectiveSessionType() {
        // The binding is read from mState on each call, so the result can switch between the
        // original type and STREAMING during a session.
        if ((mSessionType == ContentSessionType.LIVE_CACHE
                || mSessionType == ContentSessionType.STREAMING_CONTINUOUS) && mState.isBoundToPlayer()) {
            return ContentSessionType.STREAMING;
        }
        return mSessionType;
    }

    /**
     * @return max video resolution
     */
    public VideoResolution getMaxResolution() {
        // Throws IllegalArgumentException when the array is empty; otherwise it returns the last
        // element, which is the highest resolution.
        Preconditions.checkArgument(mResolutions.length > 0, "No ABR streams in given video adaptation set");
        return mResolutions[mResolutions.length - 1];
    }

    /**
     * @return useful string description for debugging purposes.
     */
    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale; the session id is taken
        // from the first content URL.
        return String.format(Locale.US, "title: %s, sessionType: %s, sessionId: %s",
                mContent.mUniqueIdentifier,
                mSessionType,
                mAudioVideoUrls.mContentUrls.get(0).sessionId
        );
    }
}
