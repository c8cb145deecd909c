package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveDynamicFrontMargin;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class designed to represent snapshots of the state of the stream at different points in its
 * playback within a current quality.
 */
public class ContentSessionState {
    public final VideoSpecification mVideoSpecification;
    public final Manifest mManifest;
    /**
     * Mutable without synchronization, unlike the atomic and volatile fields here.
     */
    public QualityLevel mQualityLevel;
    /**
     * Set at most once, through the compareAndSet in setProtectionHeaderIfUnset.
     */
    public final AtomicReference<ProtectionHeader> mProtectionHeader = new AtomicReference<>(null);
    public final KeyRotationState mKeyRotationState = new KeyRotationState();

    public final Stopwatch mTimeWindowStopwatch;
    @Nonnull
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    public final int mLiveStreamingFutureBufferSeconds;
    public final LiveWindowDuration mLiveWindowDuration;
    public final LiveDynamicFrontMargin mLiveDynamicFrontMargin;
    /**
     * Converted from milliseconds once at construction, e.g. 500 ms becomes 500,000,000 ns. Later
     * config changes are not seen.
     */
    public final long mLiveFrontMarginForRefreshNanos;

    /**
     * The media quality at which content should be acquired.
     */
    public MediaQuality mMediaQuality = MediaQuality.HIGHEST;
    public VideoResolution.ResolutionBand mMaxResolution = VideoResolution.ResolutionBand.UNKNOWN;

    /**
     * Volatile so that a bind state written on one thread is seen by isBoundToPlayer and
     * shouldUseQualityCap on another.
     */
    public volatile PlayerBindState mPlayerBindState;

    public long mPlayPositionInNanoseconds = 0;

    /*
     * Whether playback is restricted to content that has already been written.
     */
    public boolean mIsPlaybackRestrictedToBufferedContent = false;

    public QualityLevel mSustainableQualityLevel = null;

    /** Count of concurrent fragment repairs. */
    public final AtomicInteger mConcurrentFragmentRepairCount = new AtomicInteger();

    /**
     * While a stream is playing back, it will record the index of the last fragment re-buffered.
     * This map maps a stream id to a consumption head.
     */
    public final Map<Integer, Integer> mConsumptionHeads = new ConcurrentHashMap<>();

    /** Whether start times given as offsets from the epoch are translated to manifest time. */
    public final boolean mIsUtcTranslationEnabled;

    /**
     * Default constructor.
     * @param videoSpecification The video specification.
     * @param manifest the current {@link Manifest} for this ContentSessionState.
     * @param timeWindowStopwatch The {@link Stopwatch} to track program time
     * @param liveStreamingPlaybackConfig The live streaming playback configurations.
     * @param liveStreamingFutureBufferSeconds The future buffer in seconds from the current
     *            clock time that is allowed to retrieve for live streaming
     * @param liveWindowDuration The live window duration.
     */
    public ContentSessionState(@Nonnull final VideoSpecification videoSpecification,
                               @Nonnull final Manifest manifest,
                               @Nonnull final Stopwatch timeWindowStopwatch,
                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                               final int liveStreamingFutureBufferSeconds,
                               @Nullable final LiveWindowDuration liveWindowDuration,
                               @Nonnull final PlayerBindState playerBindState) {
        // liveWindowDuration is the one reference argument left unchecked. Dynamic live sessions
        // still need it, because getMediaTimeWindowStartNanos fails with IllegalStateException
        // when it is null.
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mVideoSpecification = videoSpecification;

        Preconditions.checkNotNull(manifest, "manifest");
        mManifest = manifest;

        Preconditions.checkNotNull(timeWindowStopwatch, "timeWindowStopWatch");
        mTimeWindowStopwatch = timeWindowStopwatch;

        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;

        mLiveStreamingFutureBufferSeconds = liveStreamingFutureBufferSeconds;
        mLiveWindowDuration = liveWindowDuration;

        // Margin values and the UTC flag below are read from config once, so this state keeps the
        // values current at construction.
        mLiveDynamicFrontMargin = new LiveDynamicFrontMargin(
                liveStreamingPlaybackConfig.mMaxDynamicFrontMargin.getValue().mTimeNanoSeconds,
                liveStreamingPlaybackConfig.mDynamicFrontMarginStep.getValue().mTimeNanoSeconds);
        mLiveFrontMarginForRefreshNanos = TimeUnit.MILLISECONDS.toNanos(
                liveStreamingPlaybackConfig.getLiveFrontMarginForRefreshDurationMillis());

        Preconditions.checkNotNull(playerBindState, "playerBindState");
        mPlayerBindState = playerBindState;
        mIsUtcTranslationEnabled = liveStreamingPlaybackConfig.mIsUtcTranslationEnabled.getValue();
    }

    /**
     * Return the current content consumption head of the stream.
     * @param streamId The ID of the stream to acquire the consumption head
     */
    public int getConsumptionHead(final int streamId) {
        // A stream with no recorded head reports 0.
        return (mConsumptionHeads.containsKey(streamId)) ? mConsumptionHeads.get(streamId) : 0;
    }

    /**
     * @return availability start time in manifest in millis.
     * @throws ContentException if the manifest is missing availability start time.
     */
    public long getManifestAvailabilityStartTimeMillis() throws ContentException {
        // -1 marks a missing availability start and is turned into a MALFORMED_MANIFEST exception.
        final long availabilityStartTimeMillis = mManifest.getAvailabilityStartTimeMillis();
        if (availabilityStartTimeMillis == -1) {
            throw new ContentException(
                    ContentException.ContentError.MALFORMED_MANIFEST,
                    "Manifest does not have an availability start time",
                    null,
                    null);
        }
        return availabilityStartTimeMillis;
    }

    /**
     * Example for a dynamic live manifest ending at 100 s, with 10 s elapsed, a 6 s suggested
     * margin and a 2 s future buffer: 100+10-6-2 = 102 s, capped at 100-6 = 94 s. Elapsed time can
     * never move the end past manifest end minus margin.
     */
    public long getMediaTimeWindowEndNanos() {
        if (!mVideoSpecification.isLiveStream()) {
            return mManifest.getManifestEndTime().mTimeNanoSeconds;
        } else {
            final long manifestEndNs = mManifest.getManifestEndTime().mTimeNanoSeconds;

            if (mManifest.isDynamic()) {
                final long suggestedFrontMarginNs = mManifest.getSuggestedFrontMargin().mTimeNanoSeconds;
                /* Only stream up to the manifest end time less the suggested front margin,
                 * advancing with the stopwatch and held back by the future buffer. */
                long allowableFront = manifestEndNs
                        + mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS)
                        - suggestedFrontMarginNs
                        - TimeUnit.SECONDS.toNanos(mLiveStreamingFutureBufferSeconds);
                allowableFront = Math.min(allowableFront, manifestEndNs - suggestedFrontMarginNs);
                // Clamped so a large margin or future buffer never yields a negative time.
                return Math.max(0, allowableFront);
            } else {
                /*
                 * For CBR live streams, we subtract a negligible one nanosecond for end time from
                 * the manifest in order to prevent accidental overflow with fragments that
                 * end at an ending boundary.
                 */
                return Math.max(0, manifestEndNs - 1);
            }
        }
    }

    /**
     * Static manifests and on-demand content use the manifest start as is. Only dynamic live uses
     * the window math below.
     */
    public long getMediaTimeWindowStartNanos() {
        if (!mVideoSpecification.isLiveStream() || !mManifest.isDynamic()) {
            return mManifest.getManifestStartTime().mTimeNanoSeconds;
        }

        Preconditions.checkState(mLiveWindowDuration != null,
                "Live streaming content session should have a live window controller");
        final long manifestStartNs = mManifest.getManifestStartTime().mTimeNanoSeconds;
        long availableTimeWindowStartNs = manifestStartNs;

        if (mManifest.isDynamic()) {
            final long manifestEndNs = mManifest.getManifestEndTime().mTimeNanoSeconds;
            final long timeshiftBufferDurationNs = mManifest.getTimeshiftBufferDuration().mTimeNanoSeconds;
            final long timeWindowEndNs = mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS);

            // Video available time window start time is calculated by subtracting timeshift buffer duration
            // from manifest end time (but not before the manifest start) and adding the stopwatch
            availableTimeWindowStartNs = Math.max(manifestEndNs - timeshiftBufferDurationNs, manifestStartNs);

            // The refresh front margin is only added while it keeps the start before the manifest end
            final long manifestRefreshFrontMarginNs = mLiveFrontMarginForRefreshNanos;
            if (availableTimeWindowStartNs + manifestRefreshFrontMarginNs < manifestEndNs) {
                availableTimeWindowStartNs += manifestRefreshFrontMarginNs + timeWindowEndNs;
            } else {
                availableTimeWindowStartNs += timeWindowEndNs;
            }
        }

        // Example: end 94 s, restricted duration 60 s gives a cut-off of 34 s. A 20 s minimum
        // window gives an edge of 74 s. The earlier value, 34 s, wins, then the available start is
        // used if it is later.
        final long mediaTimeWindowEndNanos = getMediaTimeWindowEndNanos();
        // max of (available time window start time) and the nearer of the live window cut-off and the minimum window edge
        final long windowDurationCutOff =
                mediaTimeWindowEndNanos - TimeUnit.MILLISECONDS.toNanos(mLiveWindowDuration.mRestrictedDurationMillisAtomic.get());
        final long windowCurrentEdge =
                mediaTimeWindowEndNanos - TimeUnit.SECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingMinTimeWindowDurationSeconds());
        final long currentWindowEdge = Math.min(windowDurationCutOff, windowCurrentEdge);
        final long mediaTimeWindowStartNanos = Math.max(availableTimeWindowStartNs, currentWindowEdge);
        return mediaTimeWindowStartNanos;
    }

    /**
     * A {@link Nullable} because the {@link ProtectionHeader} is only provided a the time
     * of the first successful Protection Header acquisition. It is not required that a
     * {@link ProtectionHeader} is available during construction time.
     */
    @Nullable
    public ProtectionHeader getVideoProtectionHeader() {
        return mProtectionHeader.get();
    }

    /**
     * Returns if a player has been bound to a session.
     * @return true unless the player bind state is unattached.
     */
    public boolean isBoundToPlayer() {
        return mPlayerBindState != PlayerBindState.UNATTACHED;
    }

    /**
     * Epoch translation happens only when both the config flag and the argument are set. It then
     * throws ContentException if the manifest has no availability start. The start bound is
     * checked first, so when start exceeds end the start is returned.
     */
    public long resolveToMediaTimeWindowBoundary(final long startTimeNanoSeconds, final boolean isOffsetFromEpoch)
            throws ContentException {
        final long epochAdjustedNanoSeconds;
        if (mIsUtcTranslationEnabled && isOffsetFromEpoch) {
            epochAdjustedNanoSeconds = startTimeNanoSeconds
                    - TimeUnit.MILLISECONDS.toNanos(getManifestAvailabilityStartTimeMillis());
        } else {
            epochAdjustedNanoSeconds = startTimeNanoSeconds;
        }

        final long startTimeWindow = getMediaTimeWindowStartNanos();
        if (epochAdjustedNanoSeconds < startTimeWindow) {
            DLog.logf("Resolving %d to beginning of time window: %d", epochAdjustedNanoSeconds, startTimeWindow);
            return startTimeWindow;
        }

        final long endTimeWindow = getMediaTimeWindowEndNanos();
        if (epochAdjustedNanoSeconds > endTimeWindow) {
            DLog.logf("Resolving %d to live: %d", epochAdjustedNanoSeconds, endTimeWindow);
            return endTimeWindow;
        }
        return epochAdjustedNanoSeconds;
    }

    public void setProtectionHeaderIfUnset(@Nullable final ProtectionHeader videoProtectionHeader,
                                           @Nullable final ProtectionHeader audioProtectionHeader)
            throws IOException {
        // Only the first call records the PSSH identifiers. Later calls leave key rotation state
        // untouched.
        if (!mKeyRotationState.mIsInitialized && mProtectionHeader.compareAndSet(null, videoProtectionHeader)) {
            Preconditions.checkState(!mKeyRotationState.mIsInitialized,
                    "initialize has already been invoked previously.");
            mKeyRotationState.mVideoPsshIdentifier = videoProtectionHeader == null ? null
                    : mKeyRotationState.getIdentifierFromPSSH(videoProtectionHeader);
            mKeyRotationState.mAudioPsshIdentifier = audioProtectionHeader == null ? null
                    : mKeyRotationState.getIdentifierFromPSSH(audioProtectionHeader);
            mKeyRotationState.mIsInitialized = true;
        }
    }

    /**
     * @return true unless the player has attached and loaded this session.
     */
    public boolean shouldUseQualityCap() {
        // True for every bind state other than ATTACHED_LOADED, including UNATTACHED.
        return mPlayerBindState != PlayerBindState.ATTACHED_LOADED;
    }

    /**
     * Overwrites unconditionally, so a smaller index moves the head backwards.
     */
    public void updateConsumptionHead(final int streamId, final int fragmentIndex) {
        mConsumptionHeads.put(streamId, fragmentIndex);
    }
}
