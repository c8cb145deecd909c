package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A representation of an individual SmoothStreaming fragment from a specific quality.
 */
public class SmoothStreamingURI {
    public final StreamIndex mStream;
    public final QualityLevel mQuality;
    // The chunk index as locally stored in the stream view. This index will be -1
    // for an initialization fragment.
    public final int mChunkIndex;
    // The chunk index an initialization fragment is requested for.
    public final int mRelatedChunkIndex;
    /**
     * This is -1 when no quality is set.
     */
    public final long mDownloadChunkSize;
    public final boolean mIsPsshFragment;
    public final FragmentType mFragmentType;
    /**
     * This is 0 when no quality is set and for init fragments.
     */
    public final double mQualityScore;

    // Cached data. The mIs...Cached flags tell whether the accompanying
    // field's value is meaningful or uninitialized.
    public SmoothStreamingURI mCachedInitFragmentURI;
    /**
     * Cached values are filled on first use and never cleared, so they keep whatever the stream
     * returned at that time. The flags let a computed 0 be told apart from "not yet computed".
     */
    public boolean mIsDurationNanosCached;
    public long mCachedDurationNanos;
    @CheckForNull
    public SmoothStreamingURI mCachedNextURI;
    public boolean mIsPresentationTimeNanosCached;
    public long mCachedPresentationTimeNanos;
    public long mCachedPresentationTimeOffsetNanos;
    public boolean mIsPresentationTimeOffsetNanosCached;
    public boolean mIsHashCodeCached;
    public int mCachedHashCode;
    public String mCachedAbsoluteUrl;
    public String mCachedToString;
    public Map<String, String> mCachedDownloadHeaders;

    /**
     * Constructor used to create a new SmoothStreamingURI by specifying the stream and quality
     * index to make reference to.
     *
     * @param stream source stream
     * @param quality the quality of the stream
     * @param chunkIndex the index of the chunk in the stream
     * @param isPsshFragment indicates if this fragment is a pssh fragment
     */
    public SmoothStreamingURI(@Nonnull final StreamIndex stream,
                              @Nullable final QualityLevel quality,
                              final int chunkIndex,
                              final boolean isPsshFragment) {
        // For an ordinary fragment, the related chunk index is the chunk index itself.
        this(stream, quality, chunkIndex, chunkIndex, isPsshFragment, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(@Nonnull final StreamIndex stream,
                              @Nullable final QualityLevel quality,
                              final int chunkIndex,
                              final int relatedChunkIndex,
                              final boolean isPsshFragment,
                              @Nonnull final FragmentType fragmentType) {
        mStream = stream;
        mChunkIndex = chunkIndex;
        mRelatedChunkIndex = relatedChunkIndex;
        mIsPsshFragment = isPsshFragment;
        mFragmentType = fragmentType;

        // An init fragment or a missing quality keeps the given quality. Otherwise the stream may
        // resolve a different quality level for this particular chunk.
        if (mChunkIndex == -1 || quality == null) {
            mQuality = quality;
        } else {
            mQuality = stream.getQualityLevel(mChunkIndex, quality);
        }
        mDownloadChunkSize = mQuality == null ? -1
                : isInitFragment() ? stream.getExpectedInitChunkSizeInBytes(mQuality)
                : stream.getExpectedChunkSizeInBytes(mQuality, chunkIndex);
        mQualityScore = mQuality == null || isInitFragment() ? 0
                : stream.getChunkQualityScore(mQuality, chunkIndex);
    }

    /**
     * Constructor used to create a new SmoothStreamingURI by specifying only the stream and
     * the index of the chunk the Uri should reference. No quality is set.
     *
     * @param stream source stream
     * @param chunkIndex the index of the chunk in the stream
     */
    public SmoothStreamingURI(@Nonnull final StreamIndex stream, final int chunkIndex) {
        // Without a quality, the download size is -1, the quality score is 0, the absolute URL is
        // null and the download headers are an empty map.
        this(stream, null, chunkIndex, false);
    }

    private int getBitrate() {
        return mQuality == null ? 0 : mQuality.getBitrate();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Classes are compared exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (!(getClass() == o.getClass())) {
            return false;
        }
        SmoothStreamingURI uri = (SmoothStreamingURI) o;
        // Streams are compared only by getIndex(), and mRelatedChunkIndex is not compared. Init
        // URIs of the same stream and quality are therefore equal whichever chunk they were made
        // for.
        if (uri.getChunkIndex() == this.getChunkIndex() &&
                uri.mStream.getIndex() == this.mStream.getIndex() &&
                uri.getBitrate() == this.getBitrate()) {
            return mQuality == null ? mQuality == uri.mQuality :  mQuality.equals(uri.mQuality);
        }
        return false;
    }

    public StreamIndex getStream() {
        return mStream;
    }

    /**
     * Get the full url for this fragment for the given host.
     *
     * @param host Originating host server for the stream that this fragment is presented by.
     * @return the url, or null if it is unavailable
     */
    public String getAbsoluteUrl(@Nonnull final String host) {
        // The cache ignores the host. A later call with a different host still gets the URL built
        // for the first host that succeeded. A null result is not cached and is retried on the
        // next call.
        if (mCachedAbsoluteUrl == null) {
            if (mQuality == null) {
                return null;
            }
            try {
                if (isInitFragment()) {
                    // An init fragment's own chunk index is -1, so the URL is resolved with the
                    // chunk it was requested for.
                    mCachedAbsoluteUrl = mStream.getInitUrl(host, mQuality, mRelatedChunkIndex);
                } else {
                    mCachedAbsoluteUrl = mStream.getUrl(host, mQuality, mChunkIndex);
                }
            } catch (final IndexOutOfBoundsException e) {
                // Return whatever is cached instead of failing.
                DLog.exceptionf(e, "Got IOO while retrieving absolute url. falling back to cached url");
            }
        }
        return mCachedAbsoluteUrl;
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    /**
     * @return the headers to issue with a download request for this chunk at this quality level.
     */
    @Nonnull
    public Map<String, String> getDownloadHeaders() {
        if (mCachedDownloadHeaders == null) {
            if (mQuality == null) {
                // The map is cached and returned as the same instance, so changes a caller makes
                // to it show up in later calls.
                mCachedDownloadHeaders = new HashMap<>();
            } else if (isInitFragment()) {
                mCachedDownloadHeaders = mStream.getInitHeaders(mQuality);
            } else {
                mCachedDownloadHeaders = mStream.getHeaders(mQuality, mChunkIndex);
            }
        }
        return mCachedDownloadHeaders;
    }

    /**
     * @return the duration of the stream encoded by this Uri, or 0 if this is an init fragment
     */
    public long getDurationInNanos() {
        if (isInitFragment()) {
            return 0L;
        }
        if (!mIsDurationNanosCached) {
            mIsDurationNanosCached = true;
            mCachedDurationNanos = mStream.getChunkDurationInNanos(getChunkIndex());
        }
        return mCachedDurationNanos;
    }

    /**
     * @return the URI for the init fragment associated with this SmoothStreamingURI's chunk
     */
    @Nonnull
    public SmoothStreamingURI getInitFragmentUri() {
        if (mCachedInitFragmentURI == null) {
            // The init URI records this chunk as its related chunk, so its URL and headers are
            // resolved for this chunk. It is built once and then reused.
            mCachedInitFragmentURI = new SmoothStreamingURI(mStream, mQuality, -1,
                    this.getChunkIndex(), false, FragmentType.DEFAULT);
        }
        return mCachedInitFragmentURI;
    }

    /**
     * @return null if this uri is the last in the stream, or a SmoothStreamingURI
     * for the next chunk in sequence at this URIs Quality level
     */
    public SmoothStreamingURI getNextURI() {
        // A last-in-stream result is stored as null, so isLastInStream is checked again on every
        // call.
        if (mCachedNextURI == null) {
            if (isLastInStream()) {
                mCachedNextURI = null;
            } else {
                // The resolved mQuality is passed on, and the stream may resolve it again for the
                // next chunk.
                mCachedNextURI = new SmoothStreamingURI(mStream, mQuality, getChunkIndex() + 1,
                        false);
            }
        }
        return mCachedNextURI;
    }

    /**
     * @return the presentation time for this chunk measured in nanoseconds or 0 if
     * this is a init fragment
     */
    public long getPresentationTimeInNanos() {
        if (isInitFragment()) {
            return 0L;
        }

        if (!mIsPresentationTimeNanosCached) {
            mIsPresentationTimeNanosCached = true;
            mCachedPresentationTimeNanos = mStream.getChunkTimeInNanos(getChunkIndex());
        }
        return mCachedPresentationTimeNanos;
    }

    public double getQualityScore() {
        return mQualityScore;
    }

    public SmoothStreamingURI getSmoothStreamingUriForQuality(@Nonnull final QualityLevel quality) {
        // A new URI is built on each call; nothing is cached.
        return new SmoothStreamingURI(mStream, quality, this.getChunkIndex(), false);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, and all of them are final, so caching it is
        // stable. For example, chunk 0, stream 1, bitrate 0 and no quality give 31 * (31 * 31 + 1)
        // = 29822.
        if (!mIsHashCodeCached) {
            mIsHashCodeCached = true;
            final Integer chunkIndex = getChunkIndex();
            final Integer streamIndex = mStream.getIndex();

            final Integer bitrate = getBitrate();

            final int hash = 31 * (31 * (chunkIndex.hashCode() + 31)
                                        + streamIndex.hashCode()) + bitrate.hashCode();
            mCachedHashCode = mQuality == null ? hash : 31 * hash + mQuality.hashCode();
        }
        return mCachedHashCode;
    }

    public boolean isAudio() {
        return mStream.isAudio();
    }

    public boolean isExpired() {
        // An init fragment passes -1 here.
        return mStream.isOutOfWindow(mChunkIndex);
    }

    public boolean isInitFragment() {
        return mChunkIndex == -1;
    }

    public boolean isLastInStream() {
        if (isInitFragment()) {
            return false;
        }
        return mStream.isLastPlayableChunk(getChunkIndex());
    }

    public boolean isVideo() {
        return mStream.isVideo();
    }

    @Override
    public String toString() {
        if (mCachedToString == null) {
            // Locale.US keeps the output independent of the device locale. The text reflects
            // mStream and mQuality as they were at the first call.
            mCachedToString = String.format(Locale.US, "(%s - %s - %s)",
                    isInitFragment() ? "INIT" : this.mChunkIndex,
                    this.mStream, this.mQuality);
        }
        return mCachedToString;
    }
}
