/*
 * Holds one stream index behind a read-write lock so refresh can replace it while other threads
 * query it. refresh takes the write lock, carries the period view over when old and new are both
 * PeriodAwareStreamIndex, and then replaces mLatestStreamIndex. Every query takes the read lock
 * and delegates to the index current at that moment. The lock spans one call at a time, so a
 * caller making several calls can see different indices across a refresh. RefreshableManifest
 * keeps one wrapper per stream and passes it the stream at the same position in each new manifest.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Wraps a {@link StreamIndex} to allow it to be refreshed so that callers always see
 * the latest index.
 */
public class RefreshableStreamIndex implements StreamIndex {

    /**
     * Assigned only in the constructor and in refresh under the write lock; each query reads it
     * between readLock and unlock.
     */
    public StreamIndex mLatestStreamIndex;

    /**
     * Separate from the manifest's lock: RefreshableManifest.refresh calls refresh here while
     * holding its own write lock, so on that path the manifest lock is taken first.
     */
    public final ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * @param originalStreamIndex initial stream index
     */
    public RefreshableStreamIndex(final StreamIndex originalStreamIndex) {
        // Both the constructor and refresh reject null before assigning the wrapped index.
        mLatestStreamIndex = Preconditions.checkNotNull(originalStreamIndex, "originalStreamIndex");
    }

    /**
     * The replaced index is not released by this method.
     */
    public void refresh(final StreamIndex streamIndex) throws ContentException {
        mLock.writeLock().lock();
        try {
            // Checked inside the lock, so a null argument throws NullPointerException, the finally
            // releases the write lock, and the old index stays current.
            Preconditions.checkNotNull(streamIndex, "streamIndex");
            // Copied only when both indices are PeriodAwareStreamIndex; otherwise the new index
            // keeps its own view. It is applied before the assignment, so no reader sees the new
            // index without it.
            if (streamIndex instanceof PeriodAwareStreamIndex && mLatestStreamIndex instanceof PeriodAwareStreamIndex) {
                // carry over the period view of the previous index
                ((PeriodAwareStreamIndex) streamIndex).applyPeriodView(((PeriodAwareStreamIndex) mLatestStreamIndex).getPeriodView());
            }
            mLatestStreamIndex = streamIndex;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public AudioFormat getAudioFormat() {
        readLock();
        try {
            return mLatestStreamIndex.getAudioFormat();
        } finally {
            unlock();
        }
    }

    @Override
    public String getAudioTrackId() {
        readLock();
        try {
            return mLatestStreamIndex.getAudioTrackId();
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkDurationInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    /**
     * Chunk indices and times resolve against whichever index is current, so an index computed
     * before a refresh is read by the new index after it.
     */
    @Override
    public int getChunkIndexFromNanos(final long ns) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkIndexFromNanos(ns);
        } finally {
            unlock();
        }
    }

    @Override
    public double getChunkQualityScore(final QualityLevel qualityLevel, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkQualityScore(qualityLevel, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getChunkTimeOffsetInNanos(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int widthPixels, final int heightPixels) {
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevel(widthPixels, heightPixels);
        } finally {
            unlock();
        }
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int displayVideoResolutionWidth,
                                                                     final int displayVideoResolutionHeight,
                                                                     final VideoResolution videoResolutionCap) {
        readLock();
        try {
            return mLatestStreamIndex.getClosestQualityLevelWithResolutionCap(displayVideoResolutionWidth,
                    displayVideoResolutionHeight,
                    videoResolutionCap);
        } finally {
            unlock();
        }
    }

    @Override
    public byte[] getDefaultKeyId() {
        readLock();
        try {
            return mLatestStreamIndex.getDefaultKeyId();
        } finally {
            unlock();
        }
    }

    @Override
    public double getDisplayAspectRatio() {
        readLock();
        try {
            return mLatestStreamIndex.getDisplayAspectRatio();
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel q, final int chunk) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedChunkSizeInBytes(q, chunk);
        } finally {
            unlock();
        }
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel q) {
        readLock();
        try {
            return mLatestStreamIndex.getExpectedInitChunkSizeInBytes(q);
        } finally {
            unlock();
        }
    }

    @Override
    public String getFourCC() {
        readLock();
        try {
            return mLatestStreamIndex.getFourCC();
        } finally {
            unlock();
        }
    }

    @Override
    public Map<String, String> getHeaders(final QualityLevel q, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getHeaders(q, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public int getIndex() {
        readLock();
        try {
            return mLatestStreamIndex.getIndex();
        } finally {
            unlock();
        }
    }

    @Override
    public Map<String, String> getInitHeaders(final QualityLevel q) {
        readLock();
        try {
            return mLatestStreamIndex.getInitHeaders(q);
        } finally {
            unlock();
        }
    }

    @Override
    public String getInitUrl(final String mediaPresentationUrl, final QualityLevel q, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getInitUrl(mediaPresentationUrl, q, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public String getLanguage() {
        readLock();
        try {
            return mLatestStreamIndex.getLanguage();
        } finally {
            unlock();
        }
    }

    @Override
    public float getMaxFrameRate() {
        readLock();
        try {
            return mLatestStreamIndex.getMaxFrameRate();
        } finally {
            unlock();
        }
    }

    @Override
    public int getMaxHeight() {
        readLock();
        try {
            return mLatestStreamIndex.getMaxHeight();
        } finally {
            unlock();
        }
    }

    @Override
    public int getMaxWidth() {
        readLock();
        try {
            return mLatestStreamIndex.getMaxWidth();
        } finally {
            unlock();
        }
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTime) {
        readLock();
        try {
            return mLatestStreamIndex.getMediaTimeFromEncodeTimeMillis(encodeTime);
        } finally {
            unlock();
        }
    }

    @Override
    public int getNumChunks() {
        readLock();
        try {
            return mLatestStreamIndex.getNumChunks();
        } finally {
            unlock();
        }
    }

    /**
     * Period ids come from the current index, whose period view refresh carried over from the
     * previous one when both were period-aware.
     */
    @Override
    public String getPeriodIdWithTimestampNanos(final long timestampNanos) {
        readLock();
        try {
            return mLatestStreamIndex.getPeriodIdWithTimestampNanos(timestampNanos);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int trackIndex, final int bitRate) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(trackIndex, bitRate);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int trackIndex, final int currentBitRate) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelGreaterThanEqual(trackIndex, currentBitRate);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int trackIndex, final int currentBitRate) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevelLessThanEqual(trackIndex, currentBitRate);
        } finally {
            unlock();
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int trackIndex, final QualityLevel curQ) {
        readLock();
        try {
            return mLatestStreamIndex.getQualityLevel(trackIndex, curQ);
        } finally {
            unlock();
        }
    }

    /**
     * RefreshableManifest's audio selection reads element 0 and the last element of this array as
     * the lowest and highest bitrates.
     */
    @Override
    public QualityLevel[] getSortedQualityLevels(final int trackIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getSortedQualityLevels(trackIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamDurationInNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamDurationInNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamEndTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamEndTimestampNanos();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamHandle() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamHandle();
        } finally {
            unlock();
        }
    }

    @Override
    public long getStreamStartTimestampNanos() {
        readLock();
        try {
            return mLatestStreamIndex.getStreamStartTimestampNanos();
        } finally {
            unlock();
        }
    }

    /**
     * RefreshableManifest's stream lookups call this on each wrapper, so the reported type follows
     * whatever stream a refresh placed at this position.
     */
    @Override
    public StreamType getType() {
        readLock();
        try {
            return mLatestStreamIndex.getType();
        } finally {
            unlock();
        }
    }

    @Override
    public String getUrl(final String mediaPresentationUrl, final QualityLevel q, final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.getUrl(mediaPresentationUrl, q, chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isAudio() {
        readLock();
        try {
            return mLatestStreamIndex.isAudio();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isHdr() {
        readLock();
        try {
            return mLatestStreamIndex.isHdr();
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isLastDownloadableChunk(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isLastPlayableChunk(chunkIndex);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isOutOfWindow(final int chunkIndex) {
        readLock();
        try {
            return mLatestStreamIndex.isOutOfWindow(chunkIndex);
        } finally {
            unlock();
        }
    }

    /**
     * RefreshableManifest.getVideoStream picks its stream by this flag rather than by getType.
     */
    @Override
    public boolean isVideo() {
        readLock();
        try {
            return mLatestStreamIndex.isVideo();
        } finally {
            unlock();
        }
    }

    /**
     * Takes the write lock, so it waits for running queries and refreshes. It releases the current
     * index but leaves the field pointing at it, so later queries still delegate to that index.
     */
    @Override
    public void release() {
        mLock.writeLock().lock();
        try {
            mLatestStreamIndex.release();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public boolean requiresInitFragments() {
        readLock();
        try {
            return mLatestStreamIndex.requiresInitFragments();
        } finally {
            unlock();
        }
    }

    @Override
    public JSONObject toJson() {
        readLock();
        try {
            return mLatestStreamIndex.toJson();
        } finally {
            unlock();
        }
    }

    /**
     * Takes no lock itself; toJson holds the read lock only while building the JSON.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Must be balanced by unlock, which releases only the read lock. Calling refresh on this
     * object while holding it blocks, because the read lock cannot be upgraded to the write lock.
     */
    public void readLock() {
        mLock.readLock().lock();
    }

    public void unlock() {
        mLock.readLock().unlock();
    }

}
