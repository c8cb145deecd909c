/*
 * Captures the details of one downloaded smooth-streaming fragment in an immutable value object.
 * extractFragmentData reads the fragment's URI descriptor, its quality level and stream index, the
 * optional content URL and the optional download statistics. It fills the pieces it cannot find
 * with -1 or null and passes everything to the public constructor. The constructor stores each
 * value in a public final field and throws NullPointerException for a null fragment type or stream
 * type. The getters only return stored fields.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/** A data class that holds information about a particular fragment that has been downloaded.
 * This mostly acts as copy of information in {@link com.amazon.avod.content.smoothstream.SmoothStreamingURI}.
 */
public class FragmentInformationHolder {
    public final long mDownloadChunkSize;
    public final String mAbsoluteUrl;
    public final boolean mIsInitFragment;
    public final int mChunkIndex;
    public final boolean mIsVideo;
    public final boolean mIsAudio;
    /**
     * Length of the fragment's media in nanoseconds, copied as-is from the URI descriptor.
     */
    public final long mDurationInNanos;
    public final ContentUrl mContentUrl;
    public final boolean mLastInStream;
    /** Presentation time within the fragment within a given stream track.
     */
    public final long mPresentationTimeInNanos;
    /**
     * Chunk count of the fragment's stream, or -1 when the descriptor had no stream index.
     */
    public final int mNumChunks;
    /**
     * Bitrate of the fragment's quality level, or -1 when the descriptor had no quality level.
     */
    public final int mBitrate;
    public final FragmentType mFragmentType;
    public final StreamType mStreamType;
    /**
     * Raw response headers from the download statistics, or null when no statistics were supplied.
     */
    public final Map<String, List<String>> mUnformattedHeaders;
    /**
     * Maximum width of the video quality level; it stays -1 for non-video fragments and when the
     * quality level is absent, and mHeight follows the same rule.
     */
    public final int mWidth;
    public final int mHeight;
    public final double mDisplayAspectRatio;
    public final double mQualityScore;
    
    /**
     * sSURI is required, but contentUrl and stat may be null; each optional input only affects the
     * fields derived from it.
     */
    public static FragmentInformationHolder extractFragmentData(final SmoothStreamingURI sSURI,
                                                                final ContentUrl contentUrl,
                                                                final DownloadStatistics stat) {
        Preconditions.checkNotNull(sSURI, "sSURI");
        
        // The absolute URL is built from the content URL's base only when a content URL is
        // present; otherwise the holder records null.
        final String absoluteUrl = (contentUrl != null) ? sSURI.getAbsoluteUrl(contentUrl.url) : null;
        final QualityLevel quality = sSURI.mQuality;
        // -1 marks an unknown bitrate, so consumers must treat negative values as absent rather
        // than as a real rate.
        final int bitrate = (quality != null) ? quality.getBitrate() : -1;
        final StreamIndex stream = sSURI.mStream;
        final int numChunks = (stream != null) ? stream.getNumChunks() : -1;
        // These keep -1 unless the branch below finds video dimensions, so an audio fragment
        // reports width = -1 and height = -1.
        int width = -1;
        int height = -1;
        // For a video fragment the quality level is cast to VideoQualityLevel; any other subclass
        // here would throw ClassCastException.
        if (sSURI.mQuality != null && sSURI.isVideo()) {
            width = ((VideoQualityLevel)(sSURI.mQuality)).getMaxWidth();
            height = ((VideoQualityLevel)(sSURI.mQuality)).getMaxHeight();
        }

        // The positional arguments must match the constructor's parameter order exactly, because
        // several adjacent parameters share a type, such as the three booleans and the trailing
        // ints and doubles.
        return new FragmentInformationHolder(contentUrl,
                                             sSURI.mDownloadChunkSize,
                                             absoluteUrl,
                                             sSURI.isInitFragment(),
                                             sSURI.getChunkIndex(),
                                             sSURI.isVideo(),
                                             sSURI.isAudio(),
                                             sSURI.getDurationInNanos(),
                                             sSURI.isLastInStream(),
                                             sSURI.getPresentationTimeInNanos(),
                                             numChunks,
                                             bitrate,
                                             sSURI.mFragmentType,
                                             sSURI.mStream.getType(),
                                             (stat != null) ? stat.mUnformattedHeaders : null,
                                             width,
                                             height,
                                             sSURI.mStream.getDisplayAspectRatio(),
                                             sSURI.getQualityScore());
    }
    
    /**
     * Apart from fragmentType and streamType, the constructor stores every argument unchecked, so
     * -1 sentinels and null URLs or headers pass straight through.
     */
    public FragmentInformationHolder(final ContentUrl url,
                                     final long downloadChunkSize,
                                     final String absoluteUrl,
                                     final boolean isInitFragment,
                                     final int chunkIndex,
                                     final boolean isVideo,
                                     final boolean isAudio,
                                     final long durationInNanos,
                                     final boolean lastInStream,
                                     final long presentationTimeInNanos,
                                     final int numChunks,
                                     final int bitrate,
                                     final FragmentType fragmentType,
                                     final StreamType streamType,
                                     final Map<String, List<String>> unformattedHeaders,
                                     final int width,
                                     final int height,
                                     final double displayAspectRatio,
                                     final double qualityScore) {
        mContentUrl = url;
        mDownloadChunkSize = downloadChunkSize;
        mAbsoluteUrl = absoluteUrl;
        mIsInitFragment = isInitFragment;
        mChunkIndex = chunkIndex;
        mIsVideo = isVideo;
        mIsAudio = isAudio;
        mDurationInNanos = durationInNanos;
        mLastInStream = lastInStream;
        mPresentationTimeInNanos = presentationTimeInNanos;
        mNumChunks = numChunks;
        mBitrate = bitrate;
        // checkNotNull returns its argument, so the null check and the assignment happen in one
        // step and neither field can ever hold null.
        mFragmentType = Preconditions.checkNotNull(fragmentType, "fragmentType");
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mUnformattedHeaders = unformattedHeaders;
        mWidth = width;
        mHeight = height;
        mDisplayAspectRatio = displayAspectRatio;
        mQualityScore = qualityScore;
    }
    
    public int getBitrate() {
        return mBitrate;
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getNumChunks() {
        return mNumChunks;
    }

    public double getQualityScore() {
        return mQualityScore;
    }

    public int getWidth() {
        return mWidth;
    }
}
