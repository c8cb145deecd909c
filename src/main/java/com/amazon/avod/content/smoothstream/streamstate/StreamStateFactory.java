package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.CheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.CheckpointPolicyFactory;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.LiveRefreshCheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.NoopCheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.StatFileCheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.CompositeRetentionPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.FixedWindowPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.InfiniteCachePolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicyFactory;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.SlidingWindowPolicy;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Creates a properly initialized StreamState for usage across downloaders/readers
 * based on current state in a ContentSessionContext and the type of stream involved.
 */
public class StreamStateFactory {

    public final RetentionPolicyFactory mRetentionPolicyFactory;
    public final CheckpointPolicyFactory mCheckpointPolicyFactory;
    public final SmoothStreamingContentStore mContentStore;
    public final DefaultQualityConfiguration mQualityDefaults;
    public final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Constructor for StreamStateFactory
     * @param qualityDefaults defaults for smoothstream qualities
     * @param downloadExecutor executor used by checkpoint policies
     * @param contentStore store used by checkpoint policies and stream states
     * @param playbackConfig playback configuration
     * @param config the configuration supplied to ContentSession on creation (used by retention policies)
     * @param downloadService download service used by retention policies
     */
    public StreamStateFactory(
        final DefaultQualityConfiguration qualityDefaults,
        final ExecutorService downloadExecutor,
        final SmoothStreamingContentStore contentStore,
        final SmoothStreamingPlaybackConfig playbackConfig,
        final ContentSessionConfiguration config,
        final DownloadService downloadService) {
        mCheckpointPolicyFactory = new CheckpointPolicyFactory(contentStore, downloadExecutor, playbackConfig, qualityDefaults);
        // A null downloadService fails here with a NullPointerException naming it.
        mRetentionPolicyFactory = new RetentionPolicyFactory(config, Preconditions.checkNotNull(downloadService, "downloadService"));

        mContentStore = contentStore;
        mQualityDefaults = qualityDefaults;
        mConfig = playbackConfig;
    }

    /**
     * Returns a new ContentSizeEstimator for the given parameters.
     * @param context Context for this ContentSession
     * @param streamIndex the index of the stream
     * @param downstreamStreamState state of the stream
     * @return properly initialized & configured ContentSizeEstimator based on the fed params
     */
    public ContentSizeEstimator newSizeEstimator(final ContentSessionContext context, final StreamIndex streamIndex, final StreamReaderState downstreamStreamState) {
        // Stream type ordinals 1, 2 and 3 use the audio, video and subtitle overheads
        final int fragmentOverhead;
        // The mapping depends on StreamType declaration order, so reordering that enum changes
        // which overhead applies. Any other ordinal gets no configured overhead, only the fixed
        // per-chunk bytes.
        switch (streamIndex.getType().ordinal()) {
            case 1:
                fragmentOverhead = mConfig.mAudioFragmentOverheadBytes.getValue().intValue();
                break;
            case 2:
                fragmentOverhead = mConfig.mVideoFragmentOverheadBytes.getValue().intValue();
                break;
            case 3:
                fragmentOverhead = mConfig.mSubtitleFragmentOverheadBytes.getValue().intValue();
                break;
            default:
                fragmentOverhead = 0;
                break;
        }
        // Subtitle estimates come only from per-chunk overhead, since their bitrate is 0.
        final int bitrate = streamIndex.getType() != StreamType.SUBTITLES
                ? mQualityDefaults.getDefaultQualityLevel(context, streamIndex).getBitrate()
                : 0;

        return new ContentSizeEstimator(downstreamStreamState,
                streamIndex.getStreamDurationInNanos(),
                bitrate,
                streamIndex.getNumChunks(),
                fragmentOverhead,
                context.mVideoSpec.isLiveStream());
    }

    /**
     * Creates and returns a properly initialized {@link com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl } based on the provided parameters.
     * @return properly setup {@link com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl } value based on the provided parameters.
     */
    public StreamStateImpl newStreamState(final ContentSessionContext context, final StreamIndex streamIndex, final ContentViewPersistence contentViewPersistence) {
        // Policies, context and restored state are assigned below, so the instance is not usable
        // until this method returns.
        final StreamStateImpl streamState = new StreamStateImpl(mContentStore, mConfig);

        // Create appropriate RetentionPolicy for context, chosen by session type ordinal
        final RetentionPolicy retentionPolicy;
        // This switches on the ContentSessionType ordinal, so reordering that enum changes the
        // policy chosen. Ordinals 2 and 5 keep everything, and any ordinal outside 0 to 5 throws
        // IllegalStateException.
        switch (context.mSessionType.ordinal()) {
            case 0:
            case 1:
                retentionPolicy = mRetentionPolicyFactory.createRetentionPolicyForStreaming(context);
                break;
            case 2:
            case 5:
                retentionPolicy = new InfiniteCachePolicy();
                break;
            case 3:
                // The sliding window bounds the streaming policy using the live look-behind and
                // look-ahead seconds, converted to nanoseconds.
                retentionPolicy = new CompositeRetentionPolicy(
                        new SlidingWindowPolicy(
                                TimeUnit.SECONDS.toNanos(mRetentionPolicyFactory.mPlaybackConfig.getLiveCacheBufferLookBehindSeconds()),
                                TimeUnit.SECONDS.toNanos(mRetentionPolicyFactory.mPlaybackConfig.getLiveCacheBufferLookAheadSeconds())),
                        mRetentionPolicyFactory.createRetentionPolicyForStreaming(context));
                break;
            case 4:
                retentionPolicy = new FixedWindowPolicy(context);
                break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "Unrecognized ContentSessionType %s!",
                        context.mSessionType));
        }

        // Create appropriate CheckpointPolicy for context, chosen by session type ordinal
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(streamIndex, "streamIndex");
        Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");
        final CheckpointPolicy checkpointPolicy;
        switch (context.mSessionType.ordinal()) {
            case 0:
            case 1:
            case 3:
                // Only live streams refresh checkpoints through the persistence. Other streams
                // keep no checkpoint.
                checkpointPolicy = context.mVideoSpec.isLiveStream()
                        ? new LiveRefreshCheckpointPolicy(contentViewPersistence)
                        : new NoopCheckpointPolicy();
                break;
            case 2:
            case 5: {
                // These are the same ordinals that get InfiniteCachePolicy, so content kept
                // indefinitely is also saved to a stat file.
                final StatFileCheckpointPolicy statFilePolicy = new StatFileCheckpointPolicy(
                        mCheckpointPolicyFactory.mContentStore,
                        mCheckpointPolicyFactory.mExecutor,
                        mCheckpointPolicyFactory.mDefaultQualityConfiguration);
                // The checkpoint modulus comes from the save-status interval configuration.
                statFilePolicy.setCheckpointModulus(mCheckpointPolicyFactory.mConfig.getSaveStatusInterval());
                statFilePolicy.mContext = context;
                statFilePolicy.mStreamIndex = streamIndex;
                checkpointPolicy = statFilePolicy;
                break;
            }
            case 4:
                checkpointPolicy = new NoopCheckpointPolicy();
                break;
            default:
                throw new IllegalArgumentException("Invalid sessionType!");
        }

        // These must be set before the block below, which reads mCheckpointPolicy, mStreamIndex
        // and mContext.
        streamState.mContext = context;
        streamState.mStreamIndex = streamIndex;
        streamState.mCachePolicy = retentionPolicy;
        streamState.mCheckpointPolicy = checkpointPolicy;
        // The exact-audio-fragment setting differs for live and non-live streams.
        streamState.mShouldConsumeExactAudioFragment =
                streamState.mConfig.shouldConsumeExactAudioFragment(context.mVideoSpec.isLiveStream());

        // Restore downloaded state from the checkpoint and request the chunk at the play position
        synchronized (streamState.mMutex) {
            // Runs under mMutex so the restored chunks, init fragments and requested URI appear
            // together to other threads.
            streamState.mDownloadedChunks = streamState.mCheckpointPolicy.rebuildFromCheckpoint(streamState.mStreamIndex.getType());
            streamState.mInitFragments = streamState.mCheckpointPolicy.rebuildInitFragmentsFromCheckpoint(streamState.mStreamIndex.getType());
            // Called after both rebuilds so it sees the restored state.
            streamState.updatedUrisOnStateChanged();
            final long playPositionInNanoseconds = streamState.mContext.mState.mPlayPositionInNanoseconds;
            // Starts requesting at the chunk that covers the saved play position.
            streamState.mRequestedUri = streamState.createUriForChunk(streamState.mStreamIndex.getChunkIndexFromNanos(playPositionInNanoseconds));
            return streamState;
        }
    }
}
