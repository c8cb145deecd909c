package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a single stream, which can be one of: video, audio or sub.
 * 
 * <p>A stream has an unique index and can have a list of available quality levels which
 * indicates bit rate and resolution and will also translates to the fragment url and headers.
 */
public interface StreamIndex {

    /**
     * @return the stream index.
     */
    int getIndex();
    
    /**
     * @return the stream type.
     */
    StreamType getType();
    
    
    /**
     * @return <code>true</code> if this is a video stream, <code>false</code> otherwise.
     */
    boolean isVideo();
    
    /**
     * @return <code>true</code> if this is a audio stream, <code>false</code> otherwise.
     */
    boolean isAudio();
    
    /**
     * @return the audio track id, if available.
     */
    String getAudioTrackId();
    
    /**
     * Returns a map of custom header for a msf request for the specified quality level and chunk
     * index.
     * 
     * @param qualityLevel is the quality level for the fragment.
     * @param chunkIndex is the chunk index for the fragment.
     * 
     * @return a map of custom headers.
     */
    Map<String, String> getHeaders(QualityLevel qualityLevel, int chunkIndex);
    
    /**
     * @return the language of the stream, if available.
     */
    String getLanguage();
    
    /**
     * @return the sorted quality levels associated with this stream.
     */
    QualityLevel[] getSortedQualityLevels(int chunkIndex);
    
    /**
     * Returns the fourCC code of the format for this stream.
     */
    String getFourCC();
    
    /**
     * @return the total stream duration in nanos.
     */
    long getStreamDurationInNanos();
    
    /**
     * @return the total number of chunks in this stream.
     */
    int getNumChunks();
    
    /**
     * @return the chunk duration in nanos.
     */
    long getChunkDurationInNanos(int chunkIndex);
    
    /**
     * @return the chunk time (in nanos).
     */
    long getChunkTimeInNanos(int chunkIndex);
    
    /**
     * Converts nanosecond time to a chunk index.
     * 
     * @param nanoTime is the nanosecond timestamp to convert to a chunk index
     * @return chunk index corresponding to the nanosecond time
     */
    int getChunkIndexFromNanos(long nanoTime);
    
    /**
     * @return the chunk time offset (stream time).
     */
    long getChunkTimeOffsetInNanos(int chunkIndex);
    
    /**
     * Gets the media time for a given encode time.
     * 
     * @param encodeTimeMillis
     * @return Media time in milliseconds.
     */
    long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis);

    /**
     * @return the url for this stream chunk using the passed in quality level.
     */
    String getUrl(String baseUrl, QualityLevel qualityLevel, int chunkIndex);
    
    /**
     * @return the boolean indicates whether the chunk index is the last downloadable index.
     */
    boolean isLastDownloadableChunk(int chunkIndex);
    
    /**
     * @return the boolean indicates whether the chunk index is the last playable index. A chunk could be downloadable, but not
     * playable.
     */
    boolean isLastPlayableChunk(int chunkIndex);
    
    /**
     *  @return the boolean indicates whether the chunk index is outside of the start point of the buffer
     */
    boolean isOutOfWindow(int chunkIndex);
    
    /**
     * @return the expected chunk size in bytes
     */
    long getExpectedChunkSizeInBytes(QualityLevel qualityLevel, int chunkIndex);
    
    /**
     * @return the expected init chunk size in bytes
     */
    long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel);
    
    /**
     * @return the initialization url for this stream.
     */
    String getInitUrl(String baseUrl, QualityLevel qualityLevel, int chunkIndex);

    /**
     * @return a map of custom header for a msf request for the specified quality level and init chunk.
     */
    Map<String, String> getInitHeaders(QualityLevel qualityLevel);
    
    /**
     * @return whether this stream requires initialization fragments.
     */
    boolean requiresInitFragments();
    
    /**
     * @return Returns the default key Id if it exist, else null
     */
    byte[] getDefaultKeyId();
    
    /**
     * @return a JSONObject describing this StreamIndex.
     */
    JSONObject toJson();

    /**
     * @param qualityLevel
     * 
     * @return the currently available quality level that matches the passed in quality level ignoring the bit rate, may return the passed in quality level if available ignoring the bitrate.
     */
    QualityLevel getQualityLevel(int chunkIndex, QualityLevel qualityLevel);
    
    /**
     * @param bitrate
     * 
     * @return the currently available quality level that matches the passed in bit rate.
     */
    QualityLevel getQualityLevel(int chunkIndex, int bitrate);
    
    /**
     * @param bitrate
     * @param resolutionCap
     * 
     * @return the currently available quality level whose bit rate is less than or equal with the
     * passed in bit rate.
     */
    VideoQualityLevel getClosestQualityLevelWithResolutionCap(int chunkIndex, int bitrate, VideoResolution resolutionCap);

    /**
     * @return the currently available quality level whose bit rate is less than or equal with the
     * passed in bit rate, or the lowest bit rate quality level.
     */
    QualityLevel getClosestQualityLevel(int chunkIndex, int bitrate);
    
    /**
     * @param bitrate
     * 
     * @return the currently available quality level whose bit rate is greater than or equal with the
     * passed in bit rate, or the highest bit rate quality level.
     */
    QualityLevel getQualityLevelGreaterThanEqual(int chunkIndex, int bitrate);
    
    /**
     * @param bitrate
     * 
     * @return the currently available quality level whose bit rate is less than equal with the
     * passed in bit rate, or the lowest bit rate quality level.
     */
    QualityLevel getQualityLevelLessThanEqual(int chunkIndex, int bitrate);
    
    /**
     * 
     * @return the boolean indicates whether this stream is a HDR stream
     */
    boolean isHdr();

    /**
     * Returns the maximum frame rate this StreamIndex has. 
     */
    float getMaxFrameRate();

    /**
     * @param chunkIndex the index of the chunk to retrieve the estimated quality score for
     * @param qualityLevel the quality level to retrieve the estimated quality score for
     * @return estimated quality score
     */
    double getChunkQualityScore(QualityLevel qualityLevel, int chunkIndex);

    /**
     * @return the width of the stream
     */
    int getMaxWidth();

    /**
     * @return the height of the stream
     */
    int getMaxHeight();

    /**
     * Nanosecond timestamp at which this stream starts; read together with
     * getStreamEndTimestampNanos for the stream's time span.
     */
    long getStreamStartTimestampNanos();

    /**
     * Nanosecond timestamp at which this stream ends, on the same scale as
     * getStreamStartTimestampNanos.
     */
    long getStreamEndTimestampNanos();

    /**
     * Defaults to null for every timestamp, so implementations that do not override it report no
     * period id at all. Callers must handle a null result.
     */
    default String getPeriodIdWithTimestampNanos(final long timestampNanos) {
        return null;
    }

    /**
     * @return the aspect ratio which should be used for displaying the media on a screen.
     */
    double getDisplayAspectRatio();

    /**
     * @return the corresponding {@link AudioFormat} of this audio stream
     */
    AudioFormat getAudioFormat();

    /**
     * Releases native data structures.
     */
    void release();

    /**
     * Handle for this stream. Implementations define what it refers to.
     */
    long getStreamHandle();
}
