/*
 * Presents a multi-period image stream as a single StreamIndex by routing period-aware calls to
 * the ImageStreamIndex stored for each period id. The constructor stores only the JNI wrapper, the
 * manifest handle, the index, the timescale and the DRM scheme. The period map, period count,
 * period view and JSON form are public fields that must be assigned afterwards, because the
 * working methods dereference them. Chunk, timing, bitrate-selection, DRM and header queries throw
 * UnsupportedOperationException, while the type checks and format getters return fixed values.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.image.ImageQualityLevelInterface;
import com.amazon.avod.content.image.ImageStreamIndexInterface;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.validation.ImagePeriodView;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Represent a multi-period image stream
 */
public class ImageMultiPeriodStreamIndex implements ImageStreamIndexInterface {
    public final DashManifestJni mManifestJni;
    public final long mManifestHandle;
    public final int mIndex;
    public final DrmScheme mDrmScheme;

    /**
     * Set independently of mImageStreamIndexMap; nothing in this class keeps the count and the map
     * in step.
     */
    public int mNumPeriods;

    /**
     * Maps period id to its ImageStreamIndex
     */
    public Map<String, ImageStreamIndex> mImageStreamIndexMap;
    /**
     * JSON form returned by toJson and used by toString; toString throws NullPointerException
     * while this is unset.
     */
    public JSONObject mJsonRepresentation;
    public final long mManifestTimescale;
    /**
     * Source of the period-start-time to period-id lookup used by getPeriodIdWithTimestampNanos.
     */
    public ImagePeriodView mImagePeriodView;

    public ImageMultiPeriodStreamIndex(final DashManifestJni manifestJni,
                                final long manifestHandle,
                                final int index,
                                final long manifestTimeScale,
                                final DrmScheme drmScheme) {
        // Only the JNI wrapper and the DRM scheme are null-checked; the handle, index and
        // timescale are stored as given.
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mIndex = index;
        mManifestTimescale = manifestTimeScale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }
    @Override
    public Set<String> getAllPeriodIds() {
        // Returns the map's key-set view rather than a copy, so later changes to
        // mImageStreamIndexMap show through.
        return mImageStreamIndexMap.keySet();
    }

    @Override
    public AudioFormat getAudioFormat() {
        // Fixed value for image streams; getFourCC likewise always reports jpeg, whatever
        // representations the periods hold.
        return AudioFormat.STEREO;
    }

    @Override
    public String getAudioTrackId() {
        // This method and the other chunk, timing, bitrate-selection, DRM and header queries
        // throw. Images are reached per period through getImageUrl and
        // getSortedImageQualityLevels, not by chunk index.
        throw new UnsupportedOperationException("getAudioTrackId is not supported for image streams");
    }

    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        throw new UnsupportedOperationException("getChunkDurationInNanos is not supported for image streams");
    }

    @Override
    public int getChunkIndexFromNanos(final long timePositionNanos) {
        throw new UnsupportedOperationException("getChunkIndexFromNanos is not supported for image streams");
    }

    @Override
    public double getChunkQualityScore(final QualityLevel qualityLevel, final int chunkIndex) {
        throw new UnsupportedOperationException("getChunkQualityScore is not supported for image streams");
    }

    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        throw new UnsupportedOperationException("getChunkTimeInNanos is not supported for image streams");
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        throw new UnsupportedOperationException("getChunkTimeOffsetInNanos is not supported for image streams");
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int chunkIndex, final int bitrate) {
        throw new UnsupportedOperationException("getClosestQualityLevel is not supported for image streams");
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkIndex, final int bitrate, final VideoResolution maxResolution) {
        throw new UnsupportedOperationException("getClosestQualityLevelWithResolutionCap is not supported for image streams");
    }

    @Override
    public byte[] getDefaultKeyId() {
        throw new UnsupportedOperationException("getDefaultKeyId is not supported for image streams");
    }

    @Override
    public String getFourCC() {
        return "jpeg";
    }

    @Override
    public double getDisplayAspectRatio() {
        throw new UnsupportedOperationException("getDisplayAspectRatio is not supported for image streams");
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel quality, final int chunkIndex) {
        throw new UnsupportedOperationException("getExpectedChunkSizeInBytes is not supported for image streams");
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel quality) {
        throw new UnsupportedOperationException("getExpectedInitChunkSizeInBytes is not supported for image streams");
    }

    @Override
    public Map<String, String> getHeaders(final QualityLevel quality, final int chunkIndex) {
        throw new UnsupportedOperationException("getHeaders is not supported for image streams");
    }

    @Override
    public String getImageUrl(final String baseUrl, final QualityLevel quality, final int chunkNumber, final String periodId) {
        Preconditions.checkNotNull(quality, "quality");
        Preconditions.checkNotNull(periodId, "periodId");

        // An unknown period id makes checkNotNull throw NullPointerException with the id filled
        // into the message, for example "no matching period with id p3". Otherwise every argument,
        // including periodId, is passed through to that period's index.
        final ImageStreamIndex imageStreamIndex = mImageStreamIndexMap.get(periodId);
        Preconditions.checkNotNull(imageStreamIndex, "no matching period with id %s", periodId);
        return imageStreamIndex.getImageUrl(baseUrl, quality, chunkNumber, periodId);
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public Map<String, String> getInitHeaders(final QualityLevel quality) {
        throw new UnsupportedOperationException("getInitHeaders is not supported for image streams");
    }

    @Override
    public String getInitUrl(final String baseUrl, final QualityLevel quality, final int chunkStartTime) {
        throw new UnsupportedOperationException("getInitUrl is not supported for image streams");
    }

    @Override
    public String getLanguage() {
        throw new UnsupportedOperationException("getLanguage is not supported for image streams");
    }

    @Override
    public float getMaxFrameRate() {
        throw new UnsupportedOperationException("getMaxFrameRate is not supported for image streams");
    }

    @Override
    public int getMaxHeight() {
        throw new UnsupportedOperationException("getMaxHeight is not supported for image streams");
    }

    @Override
    public int getMaxWidth() {
        throw new UnsupportedOperationException("getMaxWidth is not supported for image streams");
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is not supported for image streams");
    }

    @Override
    public int getNumChunks() {
        throw new UnsupportedOperationException("getNumChunks is not supported for image streams");
    }

    @Override
    public int getNumPeriods() {
        return mNumPeriods;
    }

    @Override
    public String getPeriodIdWithTimestampNanos(long timestampNanos) {
        // floorEntry picks the period with the latest start that is not after the timestamp. With
        // starts 0 -> p0 and 60000000000 -> p1, a timestamp of 75000000000 gives p1 and
        // 30000000000 gives p0. Any timestamp below the first start gives null.
        final Map.Entry<Long, String> entry = mImagePeriodView.mPeriodStartTimeToPeriodIdMap.floorEntry(timestampNanos);
        return entry == null ? null : entry.getValue();
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final int streamHandle) {
        throw new UnsupportedOperationException("getQualityLevel is not supported for image streams");
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel initQuality) {
        throw new UnsupportedOperationException("getQualityLevel is not supported for image streams");
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int chunkIndex, final int rate) {
        throw new UnsupportedOperationException("getQualityLevelGreaterThanEqual is not supported for image streams");
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int chunkIndex, final int rate) {
        throw new UnsupportedOperationException("getQualityLevelLessThanEqual is not supported for image streams");
    }

    @Override
    public ImageQualityLevelInterface[] getSortedImageQualityLevels(final String periodId) {
        Preconditions.checkNotNull(periodId, "periodId");
        final ImageStreamIndex imageStreamIndex = mImageStreamIndexMap.get(periodId);
        Preconditions.checkNotNull(imageStreamIndex, "no matching period with id %s", periodId);
        // Same lookup and failure as getImageUrl, after which the period's own sorted list is
        // returned as that index produces it.
        return imageStreamIndex.getSortedImageQualityLevels(periodId);
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(final int chunkIndex) {
        // Ignores chunkIndex and uses the first period in the map's iteration order, so the result
        // depends on the map implementation. An empty map makes next() throw
        // NoSuchElementException.
        final ImageStreamIndex imageStreamIndex = mImageStreamIndexMap.values().iterator().next();
        return imageStreamIndex.getSortedQualityLevels();
    }

    @Override
    public long getStreamDurationInNanos() {
        throw new UnsupportedOperationException("getStreamDurationInNanos is not supported for image streams");
    }

    @Override
    public long getStreamEndTimestampNanos() {
        throw new UnsupportedOperationException("getStreamEndTimestampNanos is not supported for image streams");
    }

    @Override
    public long getStreamHandle() {
        throw new UnsupportedOperationException("getStreamHandle is not supported for image streams");
    }

    @Override
    public long getStreamStartTimestampNanos() {
        throw new UnsupportedOperationException("getStreamStartTimestampNanos is not supported for image streams");
    }

    @Override
    public StreamType getType() {
        return StreamType.IMAGE;
    }

    @Override
    public String getUrl(final String baseUrl, final QualityLevel qualityLevel, final int chunkIndex) {
        throw new UnsupportedOperationException("getUrl without periodId is not supported for multiperiod image streams");
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isHdr() {
        throw new UnsupportedOperationException("isHdr is not supported for image streams");
    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        throw new UnsupportedOperationException("isLastDownloadableChunk is not supported for image streams");
    }

    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        throw new UnsupportedOperationException("isLastPlayableChunk is not supported for image streams");
    }

    @Override
    public boolean isOutOfWindow(final int chunkIndex) {
        throw new UnsupportedOperationException("isOutOfWindow is not supported for image streams");
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public void release() {
        // Releases every per-period index in turn; calling this before mImageStreamIndexMap is
        // assigned throws NullPointerException.
        for (final StreamIndex imageStreamIndex : mImageStreamIndexMap.values()) {
            imageStreamIndex.release();
        }
    }

    @Override
    public boolean requiresInitFragments() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        return mJsonRepresentation;
    }

    @Override
    public String toString() {
        return mJsonRepresentation.toString();
    }
}
