package com.amazon.avod.smoothstream.dash;

import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.MultiPeriodStreamIndexSynchronizer;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamIndexIdentity;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-Period DASH manifest implementation of StreamIndex interface.
 */
public class MultiPeriodStreamIndex implements PeriodAwareStreamIndex {
    /**
     * Native manifest handle passed to every mManifestJni call.
     */
    public final long mManifestHandle;

    //Will be supplied by PeriodView
    public PeriodView mPeriodView ;

    /* One DashStreamIndex per Period for the matching stream.
       Order of DashStreamIndex will match Period order.
       Each Period will supply a DashStreamIndex capable of running with the specified Representation
    */
    public final List<DashStreamIndex> mDashStreamIndices = new LinkedList<>();

    public final String mDefaultAudioLanguage;
    public final int mRequestedStreamIndex;
    public long mFirstPeriodHandle;
    public final boolean mIsDynamic;
    public String mFourCC;

    /**
     * Position in the first period used to build the identity; -1 when the fallback finds no
     * default-language audio.
     */
    public int mAdjustedStreamIndex;

    // TODO-refactoring: can we make this solely rely on the builder? Same for other static fields.
    public final DashManifestJni mManifestJni;
    public final long mManifestTimescale;
    public final DrmScheme mDrmScheme;

    /**
     * Overwritten per period, so it ends up holding the last processed period's value.
     */
    public double mDisplayAspectRatio;

    public float mMaxFrameRate;
    public int mMaxWidth;
    public int mMaxHeight;

    public JSONObject mJsonRepresentation;

    /**
     * Per-period indices are built only by applyPeriodView; until then mPeriodView is null and
     * mDashStreamIndices is empty, so lookups and get(0) calls fail.
     */
    public MultiPeriodStreamIndex(final DashManifestJni manifestJni,
                           final long manifestHandle,
                           final int streamIndex,
                           final boolean isDynamic,
                           final long manifestTimescale,
                           final DrmScheme drmScheme) {
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mRequestedStreamIndex = streamIndex;
        mIsDynamic = isDynamic;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // The default language is read once here and used by initialize for the fallback audio
        // choice.
        mDefaultAudioLanguage = SmoothStreamingPlaybackConfig.INSTANCE.mDefaultAudioLanguageMultiPeriod.getValue();
    }

    @Override
    public void applyPeriodView(final PeriodView periodView)
            throws ContentException {
        Preconditions.checkNotNull(periodView, "periodView");

        // Each call adds one DashStreamIndex per accepted period to mDashStreamIndices and
        // replaces mPeriodView.
        initialize(periodView);
    }

    @Override
    public AudioFormat getAudioFormat() {
        // For MultiPeriod, use first period to get audio values.
        return mDashStreamIndices.get(0).getAudioFormat();
    }
    /**
     * Returns the currently selected audio track ID.
     */
    @Override
    public String getAudioTrackId() {
        // mFirstPeriodHandle is set at the end of initialize; before that it is 0.
        return mManifestJni.getStreamAudioTrackId(mFirstPeriodHandle);
    }

    /**
     * Determines the duration for a given chunk.
     *
     * @param chunk The chunk number.
     * @return The duration for a given chunk.
     */
    @Override
    public long getChunkDurationInNanos(final int chunk) {
        // Maps a virtual chunk index spanning all periods to the chunk index inside one period and
        // that period's StreamIndex; a null part throws NullPointerException.
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getChunkDurationInNanos(manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Determines the chunk number for a given timestamp.
     *
     * @param ns The timestamp to check.
     * @return The chunk number for a given timestamp.
     */
    @Override
    public int getChunkIndexFromNanos(final long ns) {
        // Returns a virtual index that counts chunks across all periods.
        return mPeriodView.lookupVirtualIndex(ns);
    }

    /**
     * Returns the quality score at the given chunk index and quality level
     */
    @Override
    public double getChunkQualityScore(final QualityLevel level, final int atChunkIndex) {
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(atChunkIndex);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getChunkQualityScore(level, manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Determines the timestamp for a given chunk.
     *
     * @param chunk The chunk number.
     * @return The timestamp for a given chunk.
     */
    @Override
    public long getChunkTimeInNanos(final int chunk) {
         //TODO This method may need to be changed for MultiPeriod
        // to return time starting from joint stream (shifted back to 0).  For now, just return actual time stamps
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getChunkTimeInNanos(manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Timestamp offset associated with a given chunk.
     *
     * @param chunk The chunk number.
     * @return The timestamp of the given chunk.
     */
    @Override
    public long getChunkTimeOffsetInNanos(final int chunk) {
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getChunkTimeOffsetInNanos(manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Provides a QualityLevel that is close to the given targetQuality given a virtual index
     * (joint stream index).
     */
    @Override
    public QualityLevel getClosestQualityLevel(final int virtualIndex, final int targetQuality) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getClosestQualityLevel(manifestPathIndexAndStreamIndex.first, targetQuality);
        } catch (final IndexOutOfBoundsException e) {
            // A virtual index outside the period view falls back to the first period, queried
            // without a chunk index.
            return mDashStreamIndices.get(0).getClosestQualityLevel(targetQuality);
        }
    }

    /**
     * Provides a QualityLevel that is close to the targetQuality without going over the maximum
     * resolution given by {@code maxResolution} for the given index.
     */
    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int virtualIndex, final int targetQuality, VideoResolution maxResolution) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getClosestQualityLevelWithResolutionCap(manifestPathIndexAndStreamIndex.first, targetQuality, maxResolution);
        } catch (final IndexOutOfBoundsException e) {
            return mDashStreamIndices.get(0).getClosestQualityLevelWithResolutionCap(virtualIndex, targetQuality, maxResolution);
        }
    }

    @Override
    public byte[] getDefaultKeyId() {
        // Use the first default key id found, in period order.
        byte[] defaultKeyId = null;
        // Returns the first non-null key id in period order, or null when no period has one.
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            defaultKeyId = dashStreamIndex.mDefaultKeyId;
            if (defaultKeyId != null) {
                break;
            }
        }

        return defaultKeyId;
    }

    @Override
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel level, final int chunk) {
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getExpectedChunkSizeInBytes(level, manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Provides an approximation of the expected size of the init chunk on the
     * disk/wire.
     *
     * @return init chunk size in bytes.
     */
    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel level) {
        return mDashStreamIndices.get(0).getExpectedInitChunkSizeInBytes(level);
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    /**
     * Returns the headers for the chunk specified at the given quality level.
     */
    @Override
    public Map<String, String> getHeaders(final QualityLevel level, final int chunk) {
        // Dynamic manifests return no headers, without a period lookup.
        if (mIsDynamic) {
            return Collections.emptyMap();
        }

        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getHeaders(level, manifestPathIndexAndStreamIndex.first);
    }


    /**
     * Provides the unique identifier for the stream this stream index represents.
     *
     * @return The stream index number assigned to this stream.
     */
    @Override
    public int getIndex() {
        return mRequestedStreamIndex;
    }

    /**
     * Returns the headers for fetching a request for the init chunk at the given quality level.
     */
    @Override
    public Map<String, String> getInitHeaders(final QualityLevel level) {
        // Get the data from the first period
        return mDashStreamIndices.get(0).getInitHeaders(level);
    }

    /**
     * Builds an init chunk URL
     *
     * @param urlPrefix   An absolute URL prefix.
     * @param level The desired quality level.
     * @param chunk The desired chunk.
     * @return The URL for the desired chunk.
     */
    @Override
    public String getInitUrl(final String urlPrefix, final QualityLevel level, final int chunk) {
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getInitUrl(urlPrefix, level, manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Returns the language code associated with this stream.
     */
    @Override
    public String getLanguage() {
        // There's a given StreamIndex for every period, so grab the first for the request Stream Index
        long adaptationSetHandle = 0;
        // Searches periods in order for the first one containing the requested index, which may
        // differ from the adjusted index; throws IllegalArgumentException if none does.
        for (int manifestIndex = 0; manifestIndex < mManifestJni.getPeriodCount(mManifestHandle); ++manifestIndex) {
            adaptationSetHandle = mManifestJni.getAvailableStream(mManifestHandle, manifestIndex, mRequestedStreamIndex);
            if (adaptationSetHandle != 0) {
                break;
            }
        }
        Preconditions.checkArgument(adaptationSetHandle != 0, "no language found");
        return mManifestJni.getStreamLanguage(adaptationSetHandle);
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
    public long getMediaTimeFromEncodeTimeMillis(final long timestampMillis) {
        final PeriodView periodView = mPeriodView;
        Objects.requireNonNull(periodView);
        // -1 marks an unknown time, both as input and as result
        if (timestampMillis == -1) {
            return -1;
        }
        StreamIndex streamIndex = null;
        // The first period in mReversedPeriods whose encode time range contains the timestamp
        // supplies the conversion; none gives -1.
        for (final PeriodView.Period period : periodView.mReversedPeriods) {
            if (period.mEncodeTimeRangeInMillis.contains(timestampMillis)) {
                streamIndex = period.mStreamIndex;
                break;
            }
        }
        if (streamIndex == null) {
            return -1;
        }
        return streamIndex.getMediaTimeFromEncodeTimeMillis(timestampMillis);
    }


    /**
     * Returns the total number of chunks where each chunk represents a specific time period.
     */
    @Override
    public int getNumChunks() {
        // Note: should we check if NumChunks is as expected and that there are now "holes" in
        // between the Representations/DashStreamIndex?
        if (mIsDynamic) {
            // Dynamic streams report no finite chunk count.
            return Integer.MAX_VALUE;
        } else {
            // Sums chunks over all periods, e.g. periods of 100 and 50 chunks give 150.
            int totalNumberOfPeriods = 0;
            for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
                totalNumberOfPeriods += dashStreamIndex.getNumChunks();
            }
            return totalNumberOfPeriods;
        }
    }

    @Override
    public String getPeriodIdWithTimestampNanos(final long mediaTimeInNanos) {
        final PeriodView periodView = mPeriodView;
        // Returns the id of the first period in mReversedPeriods whose range contains the time, or
        // null when none does.
        for (final PeriodView.Period period : periodView.mReversedPeriods) {
            if (period.mTimeRangeInNanos.contains(mediaTimeInNanos)) {
                return period.mId;
            }
        }
        // No period covers the given time; the period ranges are still read here
        for (final PeriodView.Period period : periodView.mReversedPeriods) {
            period.mStreamIndex.getType();
            period.mTimeRangeInNanos.lowerEndpoint();
            period.mTimeRangeInNanos.upperEndpoint();
        }
        return null;
    }

    @Override
    public PeriodView getPeriodView() {
        Preconditions.checkNotNull(mPeriodView, "mPeriodView");
        return mPeriodView;
    }

    /**
     * Gets the quality level for a chunk at the given quality ranking.
     */
    @Override
    public QualityLevel getQualityLevel(final int chunk, final int quality) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            // Index lookups outside the period view throw IndexOutOfBoundsException, handled by
            // the fallback to the first period.
            return manifestPathIndexAndStreamIndex.second.getQualityLevel(manifestPathIndexAndStreamIndex.first, quality);
        } catch (final IndexOutOfBoundsException e) {
            //TODO support non-joint restriction less timeslot lookup
            return mDashStreamIndices.get(0).getQualityLevel(quality);
        }
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel level) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getQualityLevel(manifestPathIndexAndStreamIndex.first, level);
        } catch (final IndexOutOfBoundsException e) {
            //TODO support non-joint restriction less timeslot lookup
            return mDashStreamIndices.get(0).getQualityLevel(chunkIndex, level);
        }
    }

    /**
     * Returns the next available quality level handle starting at the given level.
     */
    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int virtualIndex, final int quality) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getQualityLevelGreaterThanEqual(manifestPathIndexAndStreamIndex.first, quality);
        } catch (final IndexOutOfBoundsException e) {
            //TODO support non-joint restriction less timeslot lookup
            return mDashStreamIndices.get(0).getQualityLevelGreaterThanEqual(virtualIndex, quality);
        }
    }

    /**
     * Returns the next lowest or equal quality level than the given one.
     */
    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int virtualIndex, final int quality) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getQualityLevelLessThanEqual(manifestPathIndexAndStreamIndex.first, quality);
        } catch (final IndexOutOfBoundsException e) {
            //TODO support non-joint restriction less timeslot lookup
            return mDashStreamIndices.get(0).getQualityLevelLessThanEqual(quality);
        }
    }

    /**
     * Provides a sorting of quality levels for a given chunk index.
     *
     * @return Sorted QualityLevels
     */
    @Override
    public QualityLevel[] getSortedQualityLevels(final int chunk) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.getSortedQualityLevels(manifestPathIndexAndStreamIndex.first);
        } catch (final IndexOutOfBoundsException e) {
            //TODO support non-joint restriction less timeslot lookup
            return mDashStreamIndices.get(0).getSortedQualityLevels();
        }
    }

    /**
     * Provides time span of the entire stream.
     *
     * @return The entire stream time span.
     */
    @Override
    public long getStreamDurationInNanos() {
        // Dynamic streams report the largest TimeSpan as their duration.
        if (mIsDynamic) {
            return TimeSpan.MAX_VALUE.mTimeNanoSeconds;
        } else {
            // The duration is the span from the stream start to the stream end.
            return getStreamEndTimestampNanos() - getStreamStartTimestampNanos();
        }
    }

    /**
     * Provides the stream end timestamp in nanoseconds.
     *
     * @return The stream end timestamp in nanoseconds.
     */
    @Override
    public long getStreamEndTimestampNanos() {
        // End is the start of the latest virtual chunk plus its duration, e.g. a chunk at 590 s
        // lasting 2 s ends at 592 s; with a first-period start of 10 s the stream duration is 582
        // s.
        int chunkIndex = mPeriodView.getLatestVirtualIndex();
        return getChunkTimeInNanos(chunkIndex) + getChunkDurationInNanos(chunkIndex);
    }

    /**
     * Returns the manifest stream handle for the given stream.
     */
    @Override
    public long getStreamHandle() {
        return mFirstPeriodHandle;
    }

    /**
     * Provides the stream start timestamp in nanoseconds.
     *
     * @return The stream start timestamp in nanoseconds.
     */
    @Override
    public long getStreamStartTimestampNanos() {
        // TODO: Update this - should take into account earlier Periods - not only First one or we should define this value to make sense
        return mDashStreamIndices.get(0).getStreamStartTimestampNanos();
    }

    /**
     * Returns the media format type enum (Audio|Video|Text|Invalid).
     */
    @Override
    public StreamType getType() {
        // TODO: Not sure about the implications of this return for all use cases
        // Returning the first DashIndex type
        return mDashStreamIndices.get(0).mType;
    }

    /**
     * Builds a chunk URL for this stream.
     *
     * @param urlPrefix   An absolute URL prefix.
     * @param level The desired quality level.
     * @param chunk The desired chunk.
     * @return The URL for the desired chunk.
     */
    @Override
    public String getUrl(final String urlPrefix, final QualityLevel level, final int chunk) {
        Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunk);
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
        Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
        return manifestPathIndexAndStreamIndex.second.getUrl(urlPrefix, level, manifestPathIndexAndStreamIndex.first);
    }

    /**
     * Returns true if this stream is for audio.
     */
    @Override
    public boolean isAudio() {
        return mDashStreamIndices.get(0).isAudio();
    }

    @Override
    public boolean isHdr() {
        return mDashStreamIndices.get(0).isHdr();
    }

    /**
     * Returns true if no further chunk can be downloaded after the given one.
     * For dynamic manifests this is the case when the next chunk is not in the period view.
     */
    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        if (mIsDynamic) {
            try {
                // In a dynamic manifest the chunk is the last downloadable one when the next
                // virtual index is not yet in the period view.
                mPeriodView.lookupManifestIndexAndStream(chunkIndex + 1);
            } catch (IndexOutOfBoundsException e) {
                return true;
            }
            return false;
        } else {
            return isLastPlayableChunk(chunkIndex);
        }
    }

    /**
     * Checks if the given chunk index is the last chunk index relative to the presentation duration
     */
    @Override
    public boolean isLastPlayableChunk(final int chunkIndex) {
        // Never true for dynamic manifests; static ones compare with the latest virtual index.
        return !mIsDynamic && mPeriodView.getLatestVirtualIndex() == chunkIndex;
    }

    /**
     * For live streams, checks whether the chunk index is out of the manifest window.
     */
    @Override
    public boolean isOutOfWindow(final int chunkIndex) {
        try {
            Pair<Integer, StreamIndex> manifestPathIndexAndStreamIndex = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.first, "manifestIndex");
            Preconditions.checkNotNull(manifestPathIndexAndStreamIndex.second, "streamIndex");
            return manifestPathIndexAndStreamIndex.second.isOutOfWindow(manifestPathIndexAndStreamIndex.first);
        } catch (final IndexOutOfBoundsException e) {
            // An index the period view cannot resolve counts as out of window.
            return true;
        }
    }

    /**
     * Returns true if this stream is for video.
     */
    @Override
    public boolean isVideo() {
        return mDashStreamIndices.get(0).isVideo();
    }

    /**
     * Release StreamIndexes created for this MultiPeriodStreamIndex
     */
    @Override
    public void release() {
        //Release DashStreamIndex that were created for each Representative StreamIndex
        for(final DashStreamIndex dashStreamIndex: mDashStreamIndices){
            // Only marks each period index as unavailable; nothing is removed from the list.
            dashStreamIndex.mManifestAvailable = false;
        }
    }

    /**
     * Returns if this StreamIndex requires init fragments upfront.
     */
    @Override
    public boolean requiresInitFragments() {
        // True when any period needs init fragments.
        for(final DashStreamIndex dashStreamIndex: mDashStreamIndices){
            if (dashStreamIndex.mRequiresInitFragments){
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject toJson() {
        // Null until initialize has run.
        return mJsonRepresentation;
    }

    @Override
    public String toString() {
        // Throws NullPointerException before initialize has run.
        return mJsonRepresentation.toString();
    }

    /**
     * Must match a Period with StreamType, Language etc. Not each an every Representation will be accepted.  Only one (the last) match.
     * Adjust RequestedStreamIndex if needed
     **/
    public final void initialize(final PeriodView previousPeriodView)
            throws ContentException {

        final MultiPeriodStreamIndexSynchronizer previousStreamIndexSync = previousPeriodView.mSynchronizer;
        int requestedStreamIndexToUse = mRequestedStreamIndex;

        // if the requested stream is not in the first period, fall back to the audio stream in the default language
        if (0 == mManifestJni.getAvailableStream(mManifestHandle, 0, mRequestedStreamIndex)) {
            final int numAvailableStreamsInFirstPeriod = mManifestJni.getAvailableStreamCount(mManifestHandle, 0);
            requestedStreamIndexToUse = -1;
            // Keeps the last audio stream whose language equals mDefaultAudioLanguage ignoring
            // case; stays -1 if none does. String.valueOf turns a null type or language into
            // "null" rather than throwing.
            for (int j = 0; j < numAvailableStreamsInFirstPeriod; ++j) {
                final long streamHandle = mManifestJni.getAvailableStream(mManifestHandle, 0, j);
                final StreamType streamType = mManifestJni.getStreamIndexType(streamHandle);
                final String streamLanguage = mManifestJni.getStreamLanguage(streamHandle);
                if ("AUDIO".equalsIgnoreCase(String.valueOf(streamType))) {
                    if (mDefaultAudioLanguage.equalsIgnoreCase(String.valueOf(streamLanguage))){
                        requestedStreamIndexToUse = j;
                    }
                }
            }
        }
        // May be -1; it is only read below when no identity is cached for the requested index.
        mAdjustedStreamIndex = requestedStreamIndexToUse;

        final int originalRequestedStreamIndex = mRequestedStreamIndex;
        boolean foundRequestedStreamIndexToUse = false;
        // Identities are keyed by the originally requested index and held in the synchronizer
        // shared across period views, so a refreshed manifest is matched on the same type,
        // language and FourCC even if stream positions shift between periods.
        for (int i = 0; i < previousStreamIndexSync.mStreamIndexIdentities.size(); i++) {
            int requestedStreamIdx = previousStreamIndexSync.mStreamIndexIdentities.keyAt(i);
            if (requestedStreamIdx == originalRequestedStreamIndex) {
                foundRequestedStreamIndexToUse = true;
                break;
            }
        }

        StreamIndexIdentity id;
        if (foundRequestedStreamIndexToUse) {
            id = previousStreamIndexSync.mStreamIndexIdentities.get(mRequestedStreamIndex, null);
            mFourCC = id.mFourCC;
        } else {
            if (mAdjustedStreamIndex < 0) {
                throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                        "requested stream and default language audio not found in first period", null, null);
            }
            // Build the identity from the stream in the first period
            final long firstPeriodHandle = mManifestJni.getAvailableStream(mManifestHandle, 0, mAdjustedStreamIndex);
            // FourCC is taken from quality level 0 only; per-period matching below also compares
            // quality level 0.
            final long firstStreamHandle = mManifestJni.getStreamQualityLevel(firstPeriodHandle, 0);
            mFourCC = mManifestJni.getQualityLevelFourCC(firstStreamHandle);

            final StreamType type = mManifestJni.getStreamIndexType(firstPeriodHandle);
            final String language = mManifestJni.getStreamLanguage(firstPeriodHandle);
            id = new StreamIndexIdentity(type, language, mFourCC);
            // Stored under mRequestedStreamIndex, not the adjusted index, so later views find it
            // with the original key.
            previousStreamIndexSync.mStreamIndexIdentities.put(mRequestedStreamIndex, Preconditions.checkNotNull(id, "id"));
        }

        final int manifestPeriodCount = mManifestJni.getPeriodCount(mManifestHandle);
        // Zero periods is rejected before any period view is built.
        if (manifestPeriodCount < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                    "period count can't be zero or negative", null, null);
        }
        // create a new period view with the same synchronizer
        final PeriodView.Builder builderForMultiPeriodStreamIndex = new PeriodView.Builder(
                RefreshableManifestValidator.RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE,
                previousPeriodView);

        String currentPeriodId;
        int streamIndexSearchResult;

        for (int manifestPeriodIndex = 0; manifestPeriodIndex < manifestPeriodCount; ++manifestPeriodIndex) {
            // Get Period manifest handle
            final long manifestPeriodHandle = mManifestJni.getPeriodHandle(mManifestHandle, manifestPeriodIndex);
            currentPeriodId = mManifestJni.getPeriodIdString(manifestPeriodHandle);

            // Look up the stream in this period that matches the identity
            final int streamCountInPeriod = mManifestJni.getAvailableStreamCount(mManifestHandle, manifestPeriodIndex);
            streamIndexSearchResult = -1;
            // A stream matches only when type, language and FourCC all equal the identity; if
            // several match, the last one in the period wins, as the loop does not break.
            for (int newStreamIndex = 0; newStreamIndex < streamCountInPeriod; newStreamIndex++) {
                //Retrieve Representative Period metadata to see if matches
                final long mpdStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, manifestPeriodIndex, newStreamIndex);
                final long newQuality = mManifestJni.getStreamQualityLevel(mpdStreamHandle, 0);
                final StreamType currentStreamType = mManifestJni.getStreamIndexType(mpdStreamHandle);
                final String language = mManifestJni.getStreamLanguage(mpdStreamHandle);
                final String fourCC = mManifestJni.getQualityLevelFourCC(newQuality);
                if (currentStreamType == id.mStreamType
                        && Objects.equals(language, id.mLanguage)
                        && Objects.equals(fourCC, id.mFourCC)) {
                    streamIndexSearchResult = newStreamIndex;
                }
            }
            // Every period must hold a matching stream; one miss fails the whole call, after
            // earlier periods have already been appended to mDashStreamIndices.
            if (streamIndexSearchResult < 0) {
                throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                        String.format(Locale.US, "Period: %s stream index not found for %s", currentPeriodId, id),
                        null, null);
            }

            // getAvailableStream requires PeriodIndex and StreamIndex
            final long manifestStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, manifestPeriodIndex, streamIndexSearchResult);

            // Use last available Video ARatio
            mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(manifestStreamHandle);

            // A zero handle skips the period, so mDashStreamIndices and the period view can hold
            // fewer entries than the manifest has periods.
            if (0 != manifestStreamHandle) {
                final DashStreamIndex dashStreamIndex = DashStreamIndex.createDashIndex(mManifestJni, mManifestHandle,
                        manifestPeriodHandle,
                        manifestStreamHandle,
                        streamIndexSearchResult,
                        mIsDynamic,
                        mManifestTimescale,
                        mDrmScheme);
                // Max values across Periods
                mMaxFrameRate = Math.max(mMaxFrameRate, dashStreamIndex.getMaxFrameRate());
                // Maxima start at the field defaults of 0 and grow across periods, e.g. 1280x720
                // then 1920x1080 gives 1920 and 1080.
                mMaxWidth = Math.max(mMaxWidth, dashStreamIndex.getMaxWidth());
                mMaxHeight = Math.max(mMaxHeight, dashStreamIndex.getMaxHeight());

                // Keep track of DashStreamIndexes
                mDashStreamIndices.add(dashStreamIndex);

                final int firstSegmentIndex = dashStreamIndex.getFirstSegmentIndex();
                final int lastSegmentIntex = dashStreamIndex.getLastSegmentIndex();

                // A null period id is stored as an empty string; the period covers segment indices
                // first through last of its DashStreamIndex.
                builderForMultiPeriodStreamIndex.withPeriod(
                        currentPeriodId == null ? "" : currentPeriodId,
                        firstSegmentIndex,
                        lastSegmentIntex,
                        dashStreamIndex);
            }
        }
        // The new view replaces mPeriodView only after every period has been processed, and keeps
        // the previous view's synchronizer.
        mPeriodView = new PeriodView(builderForMultiPeriodStreamIndex.mPeriods,
                builderForMultiPeriodStreamIndex.mPreviousSynchronizer);


        // Needs at least one period to have been added; otherwise get(0) throws
        // IndexOutOfBoundsException.
        mFirstPeriodHandle = mDashStreamIndices.get(0).mAdaptationSetHandle;

        final JSONArray jsonSnippets = new JSONArray();
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            jsonSnippets.put(dashStreamIndex.mJsonRepresentation);
        }
        // Produces {"StreamIndices": [...]} with one entry per accepted period, in period order.
        mJsonRepresentation = new JSONObject(Collections.singletonMap("StreamIndices", jsonSnippets));
    }
}
