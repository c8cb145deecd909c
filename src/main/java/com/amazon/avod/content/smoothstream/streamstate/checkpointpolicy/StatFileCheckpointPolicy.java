package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.progressive.SerializableStreamStatus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;
import com.amazon.avod.media.framework.memory.ByteBufferInputStream;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * {@link CheckpointPolicy} implementation which asynchronously persists the
 * contentView in a stat file.
 *
 * It requires the executor service, the fragment store and the default quality
 * configuration to work. Any errors during the checkpoint operations are simply
 * logged and skipped. To checkpoint or rebuild state - The fragment store should
 * provide the stat file as bytes and accept bytes for storage.
 *
 */
public class StatFileCheckpointPolicy implements CheckpointPolicy {

    // Required injected state
    public final SmoothStreamingContentStore mContentStore;
    public final ExecutorService mExecutor;
    public final DefaultQualityConfiguration mDefaultQualityConfiguration;

    // State to be set after construction
    public ContentSessionContext mContext;
    /**
     * mContext and mStreamIndex must be set before checkpoint or rebuild is called, because both
     * methods dereference them. The streamType parameters are ignored; the stream is always taken
     * from mStreamIndex.
     */
    public StreamIndex mStreamIndex;

    // State which can be configurable
    public int mCheckpointModulus = 1;
    /**
     * Counts checkpoint calls since the last scheduled write. It is reset to 0 whenever a write is
     * scheduled.
     */
    public int mCheckpointCounter = 0;

    public StatFileCheckpointPolicy(
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final ExecutorService executor,
            @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration) {
        mContentStore = contentStore;
        mExecutor = executor;
        mDefaultQualityConfiguration = defaultQualityConfiguration;
    }

    @Override
    public void checkpoint(@Nonnull final StreamType streamType, @Nonnull final CachedContentView cachedContentView) {
        Objects.requireNonNull(cachedContentView);

        if (cachedContentView.isEmpty()) {
            DLog.warnf("(non-fatal) StreamState for stream %s is empty; skipping checkpoint", mStreamIndex.getType());
            return;
        }

        // Get the range from the contiguous view, which should specify 0 as the start chunk
        Range<Integer> rangeContainingStart = cachedContentView.getContainingRangeIgnoringQuality(mStreamIndex.getChunkIndexFromNanos(0L));
        if (rangeContainingStart == null) {
            DLog.warnf("(non-fatal) StreamState for stream %s does not contain a range with a chunk at timecode 0; skipping checkpoint", mStreamIndex.getType());
            return;
        }

        // Only the range's upper end is stored. For example, a range [0, 41] in a 100-chunk stream
        // is stored as lastDownloaded 41 with total 100.
        final SerializableStreamStatus streamStatus = new SerializableStreamStatus(mStreamIndex.getNumChunks(), rangeContainingStart.upperEndpoint());

        // Perform an async checkpoint only if:
        // 1. Number of calls since the last checkpoint reaches the modulus
        // 2. The range enters/extends into the final chunk
        mCheckpointCounter++;
        // With modulus 4, a write happens on every 4th call. Reaching the final chunk forces a
        // write regardless of the counter: lastDownloaded 99 of 100 gives 99 + 1 >= 100.
        if (mCheckpointCounter >= mCheckpointModulus ||
                streamStatus.getLastDownloaded() + 1 >= streamStatus.getTotalChunks()) {
            mCheckpointCounter = 0;
            // The write runs on mExecutor. streamStatus is captured from this call, so the task
            // stores this call's state. A ContentException is only logged and the checkpoint is
            // lost.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ByteArrayInputStream inputStream = null;
                    try {
                        byte[] serializedStatus = streamStatus.serialize();
                        inputStream = new ByteArrayInputStream(serializedStatus);
                        mContentStore.storeStatFile(mContext, mStreamIndex, inputStream, serializedStatus.length);
                    } catch (ContentException e) {
                        DLog.warnf("(non-fatal) Failed to checkpoint streamState for stream %s...", mStreamIndex.getType());
                    } finally {
                        Closeables.closeQuietly(inputStream);
                    }
                }
            });
        }
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(@Nonnull StreamType streamType) {
        // This checkpoint policy is not caching init fragments. If the caching logic calls it an empty set will be returned
        return new HashSet<>();
    }

    @Override
    public void checkpointInitFragments(@Nonnull StreamType streamType, @Nonnull Set<SmoothStreamingURI> initFragments) {
        // This checkpoint policy is not caching init fragments.
    }

    @Override
    public CachedContentView rebuildFromCheckpoint(@Nonnull final StreamType streamType) {
        CachedContentView view = new CachedContentView();

        // No stat file, or a failed read, leaves the view empty.
        if (mContentStore.isStatFileAvailable(mContext, mStreamIndex)) {
            ByteBuffer byteBuffer = null;
            InputStream inputStream = null;
            try {
                byteBuffer = mContentStore.loadStatFile(mContext, mStreamIndex);
                inputStream = new ByteBufferInputStream(byteBuffer);

                // The stat file holds the last contiguously downloaded chunk; the range
                // up to it is rebuilt with the default quality level.
                int chunkIndex = SerializableStreamStatus.deserialize(inputStream).getLastDownloaded();
                // The range is closed, so lastDownloaded 41 rebuilds chunks 0 through 41
                // inclusive. This mirrors the upper endpoint stored by checkpoint.
                Range<Integer> completedSegment = Range.closed(0, chunkIndex);
                DLog.logf("Rebuilding stream %s from checkpointed state %s", mStreamIndex.getType(), completedSegment);
                QualityLevel defaultQualityLevel = mDefaultQualityConfiguration
                        .getDefaultQualityLevel(mContext, mStreamIndex);

                // Stat file does not store the quality level of the fragments.
                view.mRanges.clear();
                view.mRanges.add(new CachedContentView.EntryTuple(defaultQualityLevel, completedSegment));
            } catch (ContentException ex) {
                DLog.warnf("(non-fatal) Failed to read checkpointed streamState for stream %s...", mStreamIndex
                        .getType());
            } finally {
                // This also runs when loadStatFile threw, in which case byteBuffer is still null.
                mContentStore.releaseBuffer(mContext.mSessionType, byteBuffer);
                Closeables.closeQuietly(inputStream);
            }
        }

        return view;
    }

    /**
     * A modulus to skip checkpointing for. If the modulus is 4, the data will be
     * checkpointed every 4th time and skipped otherwise. A call to rebuild will
     * return the last internally checkpointed value.
     */
    public void setCheckpointModulus(final int checkpointModulus) {
        // checkState throws IllegalStateException for zero or negative values. The default of 1
        // writes on every call.
        Preconditions.checkState(checkpointModulus > 0, "Invalid checkpoint modulus!");
        mCheckpointModulus = checkpointModulus;
    }

}
