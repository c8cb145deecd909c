/*
 * Wraps one stream from a parsed Smooth Streaming manifest behind the StreamIndex interface,
 * turning its chunk list and quality levels into nanosecond times, quality choices and fragment
 * URLs. The constructor does the derived work once: it wraps each raw quality level in a
 * type-specific wrapper, keeps the wrappers in manifest order and in a second array sorted by
 * bitrate, records the largest frame rate, width and height, and builds a cached JSON summary.
 * Chunk time lookups convert timestamps with the containing manifest's timescale, while stream
 * duration uses the stream's own timescale. Bitrate queries scan the raw levels and return the
 * wrapper at the same index.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.smoothstream.AudioQualityLevel;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;
import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyChunk;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Provides access to Smooth Streaming specific metadata about a stream.
 */
public class SmoothStreamStreamIndex implements StreamIndex {

    /**
     * Containing manifest; its inner parsed manifest supplies the timescale for chunk lookups, and
     * it also answers isHdr.
     */
    public final SmoothStreamManifest mManifest;
    /**
     * Raw parsed stream that owns the chunk list, the URL template, the language and the quality
     * levels wrapped below.
     */
    public final com.amazon.avod.playback.smoothstream.StreamIndex mStream;
    public final int mIndex;
    public final StreamType mType;
    /**
     * Wrappers in manifest order, so position i wraps raw level i; every index-based lookup reads
     * this array.
     */
    public final SmoothStreamQualityLevel[] mQualityLevels;
    /**
     * The same wrappers, sorted ascending by bitrate in the constructor, so element 0 is the
     * lowest bitrate.
     */
    public final SmoothStreamQualityLevel[] mSortedQualityLevels;
    /**
     * Largest values across all quality levels, computed in the constructor; each stays 0 when the
     * stream has no quality levels.
     */
    public final float mMaxFrameRate;
    public final int mMaxWidth;
    public final int mMaxHeight;
    public final JSONObject mJsonRepresentation;

    /**
     * Shared instance; the comparator's constructor is private, so this is the only one.
     */
    public static final AdroitQualityLevelComparator ADROIT_QUALITY_LEVEL_COMPARATOR = new AdroitQualityLevelComparator();

    /**
     * Encapsulates an Adroit {@link com.amazon.avod.playback.smoothstream.StreamIndex}.
     *
     * @param manifest the containing manifest.
     * @param stream the stream index from Adroit.
     * @param index the index of this stream in the manifest.
     * @throws NullPointerException if either argument is {@code null}.
     */
    public SmoothStreamStreamIndex(@Nonnull final SmoothStreamManifest manifest, @Nonnull final com.amazon.avod.playback.smoothstream.StreamIndex stream,
                                   final int index) {
        mManifest = Preconditions.checkNotNull(manifest, "manifest");
        mStream = Preconditions.checkNotNull(stream, "stream");
        mIndex = index;
        // The type is resolved before the loop because isVideo and isAudio, which the loop calls,
        // read it.
        mType = StreamType.fromString(stream.getType());

        // Both arrays get one slot per raw quality level, so a stream with no levels leaves both
        // empty.
        mQualityLevels = new SmoothStreamQualityLevel[stream.getQualityLevels().length];
        mSortedQualityLevels = new SmoothStreamQualityLevel[stream.getQualityLevels().length];
        float maxFrameRate = 0;
        int maxWidth = 0;
        int maxHeight = 0;

        // Video levels get a video wrapper and audio levels an audio wrapper, each cast from the
        // raw level; any other type keeps the base wrapper. Each wrapper receives its manifest
        // position i and the stream timescale.
        for (int i = 0; i < mQualityLevels.length; i++) {
            final long timeScale = mStream.getTimeScale();
            //noinspection CastToConcreteClass
            mQualityLevels[i] = isVideo() ? new SmoothStreamVideoQualityLevel((VideoQualityLevel)mStream.getQualityLevels()[i], i, timeScale) :
                    isAudio() ? new SmoothStreamAudioQualityLevel((AudioQualityLevel)mStream.getQualityLevels()[i], i, timeScale) :
                    new SmoothStreamQualityLevel(mStream.getQualityLevels()[i], i, timeScale);
            // The sorted array starts as a copy of the same references and is only sorted after
            // the loop.
            mSortedQualityLevels[i] = mQualityLevels[i];
            maxFrameRate = Math.max(maxFrameRate, mQualityLevels[i].getFrameRate());
            maxWidth = Math.max(maxWidth, mQualityLevels[i].getMaxWidth());
            maxHeight = Math.max(maxHeight, mQualityLevels[i].getMaxHeight());
        }

        mMaxFrameRate = maxFrameRate;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;

        // Sorting reorders only mSortedQualityLevels, so mQualityLevels keeps manifest order.
        // Example: bitrates 1500, 300, 800 sort to 300, 800, 1500.
        Arrays.sort(mSortedQualityLevels, ADROIT_QUALITY_LEVEL_COMPARATOR);
        // Cache a JSON representation to save on some garbage by only creating it once
        final Map<String, String> jsonRepresentation = new HashMap<>();
        jsonRepresentation.put("Type", mType.name());
        jsonRepresentation.put("Language", getLanguage());
        // BaseQuality is the lowest-bitrate level because the array is now sorted ascending.
        jsonRepresentation.put("BaseQuality", mSortedQualityLevels.length > 0 ? mSortedQualityLevels[0].toString() : "no quality levels found");
        mJsonRepresentation = new JSONObject(jsonRepresentation);
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Streams that are not audio report STEREO as a default.
        if (!isAudio()) {
            return AudioFormat.STEREO;
        }
        // Only the first level in manifest order is read; an audio stream with no quality levels
        // would throw on this index.
        return ((com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel)mQualityLevels[0]).getAudioFormat();
    }

    @Nullable
    @Override
    public String getAudioTrackId() {
        return "unsupported";
    }

    @Override
    public long getChunkDurationInNanos(final int index) {
        final Manifest manifest = mManifest.mManifest;
        final RubyChunk[] chunks = mStream.getChunks();

        // Only indexes at or past the end are rejected here.
        if (chunks.length <= index) {
            throw new IllegalArgumentException(String.format(Locale.US, "toChunkIndex(%d length: %d) is OOB", index, chunks.length));
        }

        long sumDuration = 0;
        // The loop covers exactly one chunk, so the result is that chunk's duration converted from
        // manifest timescale units to nanoseconds.
        for (int i = index; i <= index; i++) {
            RubyChunk chunk = chunks[i];
            sumDuration += chunk.mDuration;
        }

        return TimeSpan.nanosecondsFromTimeScale(sumDuration, manifest.getTimeScale());
    }

    @Override
    public double getChunkQualityScore(@Nonnull final QualityLevel qualityLevel, final int chunkIndex) {
        // Not supported by Ruby
        return -1;
    }

    @Override
    public int getChunkIndexFromNanos(long nanos) {
        final Manifest manifest = mManifest.mManifest;
        final RubyChunk[] chunks = mStream.getChunks();
        final long timeScale = manifest.getTimeScale();
        int low = 0;
        // When no chunk holds the time, either before the first start or at or after the last end,
        // the search falls through and the last index is returned; with no chunks that is -1.
        int high = chunks.length - 1;

        // Conduct a binary search through the chunks array to find the chunk index within the range of nanos param
        while (low <= high) {
            // The search assumes chunks are ordered by timestamp and do not overlap; each chunk
            // covers the half-open range from its start to its start plus its duration.
            int mid = (low + high) >>> 1;
            RubyChunk midVal = chunks[mid];
            long time = TimeSpan.nanosecondsFromTimeScale(midVal.mTimeStamp, timeScale);
            // end time of the chunk
            long chunkTimeInNanos = TimeSpan.nanosecondsFromTimeScale(midVal.mDuration, timeScale) + time;

            // Example: chunks start at 0s, 2s and 4s, each 2s long, and nanos is 3s. Mid is 1, its
            // end of 4s is not at or before 3s, and 3s is at or after its 2s start, so 1 is
            // returned. A time exactly at a chunk's end moves on to the next chunk.
            if (chunkTimeInNanos <= nanos)
                low = mid + 1;
            else if (nanos >= time) {
                return mid;
            } else
                high = mid - 1;
        }

        // No chunk contains the time, so fall back to the last chunk
        return chunks.length - 1;
    }

    @Override
    public long getChunkTimeInNanos(int index) {
        final Manifest manifest = mManifest.mManifest;
        final RubyChunk[] chunks = mStream.getChunks();

        if (index < 0 || index >= chunks.length) {
            throw new IndexOutOfBoundsException();
        }
        // Converts the chunk's start timestamp from manifest timescale units to nanoseconds.
        return TimeSpan.nanosecondsFromTimeScale(chunks[index].mTimeStamp, manifest.getTimeScale());
    }

    @Nonnull
    @Override
    public QualityLevel getClosestQualityLevel(final int index, final int requestedBps) {
        // The chunk index is ignored because quality levels are the same for every chunk.
        return getClosestQualityLevel(requestedBps);
    }

    @Nullable
    @Override
    public com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int index, final int requestedBps,
            @Nonnull final VideoResolution maxResolution) {
        Preconditions.checkNotNull(maxResolution, "maxResolution");
        // Throws IllegalStateException for audio or other stream types, since the casts below need
        // video wrappers.
        Preconditions.checkState(mType.equals(StreamType.VIDEO), "getClosestQualityLevelWithResolutionCap called on non-video stream");

        final int maxWidth = maxResolution.getWidth();
        final int maxHeight = maxResolution.getHeight();

        // Starts from the level closest to the requested bitrate, chosen among the raw levels;
        // that index also addresses the manifest-order wrapper array.
        int bestMatchingQualityLevelIndex = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), requestedBps);
        com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel selectedQualityLevel =
                (com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel) getQualityLevel(bestMatchingQualityLevelIndex);

        int selectedQualityLevelWidth = selectedQualityLevel.getMaxWidth();
        int selectedQualityLevelHeight = selectedQualityLevel.getMaxHeight();

        // Steps toward index 0 in manifest order until a level fits within both the width and the
        // height cap. Example: with a 1280x720 cap, a start at index 3 sized 1920x1080 and index 2
        // sized 1280x720, one step is taken and index 2 is returned. If index 0 still exceeds the
        // cap, index 0 is returned anyway.
        while ((selectedQualityLevelWidth > maxWidth || selectedQualityLevelHeight > maxHeight) && bestMatchingQualityLevelIndex > 0) {
            bestMatchingQualityLevelIndex--;
            selectedQualityLevel = (com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel) getQualityLevel(bestMatchingQualityLevelIndex);
            selectedQualityLevelWidth = selectedQualityLevel.getMaxWidth();
            selectedQualityLevelHeight = selectedQualityLevel.getMaxHeight();
        }

        return selectedQualityLevel;
    }

    @Override
    public double getDisplayAspectRatio() {
        return mStream.getDisplayAspectRatio();
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        // Not implemented
        return null;
    }

    @Override
    public long getExpectedChunkSizeInBytes(@Nonnull final QualityLevel qualityLevel, final int chunkIndex) {
        // Unknown.
        return -1;
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(@Nonnull QualityLevel qualityLevel) {
        // Unknown.
        return -1;
    }

    @Nonnull
    @Override
    public String getFourCC() {
        // Only the first quality level in manifest order is consulted, and string concatenation
        // turns its value into a String.
        if (mQualityLevels.length > 0) {
            // Only the FourCC of the first quality level is reported
            return "" + mQualityLevels[0].getFourCC();
        }
        // A stream with no quality levels reports an empty FourCC.
        return "";
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull QualityLevel level, int chunkIndex) {
        // No extra request headers are supplied for any fragment.
        return Collections.emptyMap();
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        // requiresInitFragments returns false, so both init methods throw if they are called.
        throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
    }

    @Override
    public String getInitUrl(@Nonnull String manifestUrl, @Nonnull QualityLevel qualityLevel, int chunkIndex) {
        throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
    }

    @Nonnull
    @Override
    public String getLanguage() {
        return mStream.getLanguage();
    }

    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is unsupported for smooth manifests");
    }

    @Override
    public int getNumChunks() {
        return mStream.getChunks().length;
    }

    @Nonnull
    @Override
    public QualityLevel getQualityLevel(final int index, final int qualityLevelIndex) {
        return getQualityLevel(qualityLevelIndex);
    }

    @Nonnull
    @Override
    public com.amazon.avod.content.smoothstream.manifest.QualityLevel getQualityLevel(final int chunkIndex,
            @Nonnull QualityLevel adaptationReference) {
        // Quality reference has no effect in this class so return the same one provided
        return adaptationReference;
    }

    @Nullable
    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int index, final int requestedBps) {
        return getQualityLevelGreaterThanEqual(requestedBps);
    }

    @Nonnull
    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int index, final int requestedBps) {
        // A single pass tracks both the lowest bitrate overall and the highest bitrate not above
        // requestedBps. Example: with bitrates 300, 800 and 1500, a request of 1000 gives 800;
        // with 200 nothing qualifies and the 300 level is returned. On ties the first index wins
        // because the comparisons are strict.
        final com.amazon.avod.playback.smoothstream.QualityLevel[] qualityLevels = mStream.getQualityLevels();
        int minBitrateIndex = -1;
        int minBitrate = Integer.MAX_VALUE;

        int maxLTEMinBitrateIndex = -1;
        int maxLTEMinBitrate = Integer.MIN_VALUE;

        for (int i = 0; i < qualityLevels.length; ++i) {
            final int bitrate = qualityLevels[i].getBitrate();
            if (bitrate < minBitrate) {
                minBitrateIndex = i;
                minBitrate = bitrate;
            }
            if (bitrate <= requestedBps && bitrate > maxLTEMinBitrate) {
                maxLTEMinBitrateIndex = i;
                maxLTEMinBitrate = bitrate;
            }
        }

        if (maxLTEMinBitrateIndex < 0) {
            maxLTEMinBitrateIndex = minBitrateIndex;
        }

        // With no quality levels both indexes stay -1 and this lookup throws.
        return getQualityLevel(maxLTEMinBitrateIndex);
    }

    @Nonnull
    @Override
    public QualityLevel[] getSortedQualityLevels(final int index) {
        return getSortedQualityLevels();
    }

    @Override
    public long getStreamDurationInNanos() {
        // The duration is the end of the last chunk, its timestamp plus its duration, converted
        // with the stream's own timescale; with no chunks the access at index -1 throws.
        final RubyChunk[] chunkList = mStream.getChunks();

        final RubyChunk lastChunk = chunkList[chunkList.length - 1];
        final long endTimestamp = lastChunk.mTimeStamp + lastChunk.mDuration;
        return TimeSpan.nanosecondsFromTimeScale(endTimestamp, mStream.getTimeScale());
    }

    @Override
    public long getStreamEndTimestampNanos() {
        // Timestamps here start at 0, so the end timestamp equals the duration.
        return getStreamDurationInNanos();
    }

    @Override
    public long getStreamHandle() {
        return 0;
    }

    @Override
    public long getStreamStartTimestampNanos() {
        return 0;
    }

    @Nonnull
    @Override
    public StreamType getType() {
        return mType;
    }

    @Override
    public long getChunkTimeOffsetInNanos(int chunkIndex) {
        // Smooth stream timestamps all start 0 so zero offset is correct.
        return 0;
    }

    @Override
    public String getUrl(@Nonnull String url, @Nonnull QualityLevel qualityLevel, int chunkIndex) {
        // The query string is dropped before the Manifest suffix is checked and stripped,
        // case-insensitively.
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            url = url.substring(0, queryStart);
        }
        if (!url.toLowerCase(Locale.US).endsWith("Manifest".toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("Manifest URL does not end with 'Manifest");
        }
        // Strip off the base component.
        String base = url.substring(0, url.length() - "Manifest".length());

        // Substitute the bitrate and start time into the stream's url template
        int bitrate = qualityLevel.getBitrate();
        // Placeholders take the level's bitrate and the chunk's raw timestamp in timescale units,
        // not nanoseconds. Example: base "a/b/" plus template
        // "QualityLevels({bitrate})/Fragments(video={start time})" with bitrate 800000 and
        // timestamp 20000000 gives "a/b/QualityLevels(800000)/Fragments(video=20000000)". A
        // chunkIndex out of range throws from the array access.
        long startTime = mStream.getChunks()[chunkIndex].mTimeStamp;
        String streamComponent = mStream.getUrl()
                                     .replace("{bitrate}", Integer.toString(bitrate))

                                     .replace("{start time}", Long.toString(startTime));

        return base + streamComponent;
    }

    @Override
    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    @Override
    public boolean isHdr() {
        return mManifest.isHdr();
    }

    @Override
    public boolean isLastDownloadableChunk(int chunkIndex) {
        // Every chunk is both downloadable and playable, so the last downloadable chunk is simply
        // the last chunk.
        return isLastPlayableChunk(chunkIndex);
    }

    @Override
    public boolean isLastPlayableChunk(int chunkIndex) {
        return mStream.getChunks().length - 1 == chunkIndex;
    }

    @Override
    public boolean isOutOfWindow(int chunkIndex) {
        // No chunk ever falls outside the window.
        return false;
    }

    @Override
    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean requiresInitFragments() {
        return false;
    }

    @Nonnull
    @Override
    public JSONObject toJson() {
        // Returns the object built once in the constructor, so every caller shares it.
        return mJsonRepresentation;
    }

    @Override
    public String toString() {
        return mJsonRepresentation.toString();
    }

    @Nullable
    public SmoothStreamQualityLevel getClosestQualityLevel(int requestedBps) {
        // Selection runs on the raw levels; the returned wrapper is the one at the same manifest
        // index.
        int index = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), requestedBps);
        return getQualityLevel(index);
    }

    @Nonnull
    public SmoothStreamQualityLevel getQualityLevel(int qualityLevelIndex) {
        // Only Java's array bounds check guards the index.
        return mQualityLevels[qualityLevelIndex];
    }

    @Nullable
    public SmoothStreamQualityLevel getQualityLevelGreaterThanEqual(int requestedBps) {
        // Mirrors getQualityLevelLessThanEqual: tracks the highest bitrate overall and the lowest
        // bitrate at or above requestedBps. Example: with bitrates 300, 800 and 1500, a request of
        // 1000 gives 1500; with 2000 nothing qualifies and 1500, the highest, is returned.
        final com.amazon.avod.playback.smoothstream.QualityLevel[] qualityLevels = mStream.getQualityLevels();
        int minGTEBitrateIndex = -1;
        int minGTEBitrate = Integer.MAX_VALUE;

        int maxBitrateIndex = -1;
        int maxBitrate = Integer.MIN_VALUE;

        for (int i = 0; i < qualityLevels.length; ++i) {
            final int bitrate = qualityLevels[i].getBitrate();
            if (bitrate > maxBitrate) {
                maxBitrateIndex = i;
                maxBitrate = bitrate;
            }
            if (bitrate >= requestedBps && bitrate < minGTEBitrate) {
                minGTEBitrateIndex = i;
                minGTEBitrate = bitrate;
            }
        }

        if (minGTEBitrateIndex < 0) {
            minGTEBitrateIndex = maxBitrateIndex;
        }

        // With no quality levels this looks up index -1 and throws.
        return getQualityLevel(minGTEBitrateIndex);
    }

    @Nonnull
    public SmoothStreamQualityLevel[] getSortedQualityLevels() {
        // Returns the internal array itself rather than a copy, so callers share it.
        return mSortedQualityLevels;
    }

    /**
     * Orders quality level wrappers ascending by bitrate; as a raw Comparator that casts, it
     * throws ClassCastException for arguments that are not wrappers.
     */
    public static class AdroitQualityLevelComparator implements Comparator, Serializable {
        private AdroitQualityLevelComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            int lhsBitrate = ((SmoothStreamQualityLevel)lhs).getBitrate();
            int rhsBitrate = ((SmoothStreamQualityLevel)rhs).getBitrate();
            // Integer.compare avoids the overflow that subtracting two bitrates could cause.
            return Integer.compare(lhsBitrate, rhsBitrate);
        }
    }
}
