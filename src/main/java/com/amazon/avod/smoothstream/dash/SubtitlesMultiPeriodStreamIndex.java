/*
 * Presents the subtitle adaptation sets spread over a DASH manifest's periods as one stream that
 * is addressed by virtual chunk index. initialize walks the periods through the native manifest
 * bridge and takes the first subtitle adaptation set in each period. It wraps that set in a
 * DashStreamIndex and registers the set's segment range with a PeriodView builder. Most chunk
 * queries then ask the resulting PeriodView to turn a virtual index into a per-period index and
 * stream, and delegate to that stream. Quality queries fall back to the first collected stream
 * when the index lies outside the view. initialize, reached through applyPeriodView, must run
 * before any call that reads mPeriodView or mJsonRepresentation, because both stay null until
 * then.
 */
package com.amazon.avod.smoothstream.dash;

import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A PeriodAwareStreamIndex for subtitles spread over multiple periods. Subtitle streams can be sparse,
 * so the stream duration is reported as unbounded.
 */
public class SubtitlesMultiPeriodStreamIndex implements PeriodAwareStreamIndex {

    /**
     * Shared empty result that getSortedQualityLevels returns when no period has a subtitle
     * stream.
     */
    public static final QualityLevel[] BLANK_QUALITIES = {};

    /**
     * Native manifest bridge used to read the period count, period handles, adaptation sets and
     * the dynamic flag.
     */
    public final DashManifestJni mManifestJni;
    public final long mManifestHandle;
    public final int mIndex;
    /**
     * Passed unchanged to every DashStreamIndex that initialize creates.
     */
    public final long mManifestTimescale;
    public final DrmScheme mDrmScheme;
    /**
     * Holds one stream per period that has a usable subtitle set, in period order. Element 0 is
     * the fallback for init sizes, init headers, FourCC, language and out-of-range quality
     * lookups.
     */
    public final List<DashStreamIndex> mDashStreamIndices = new LinkedList<>();

    /**
     * Read once from the manifest in the constructor, so a later change to the manifest type is
     * not reflected in the end-of-stream checks.
     */
    public final boolean mIsDynamic;
    /**
     * Null until initialize builds it from the manifest's periods.
     */
    public PeriodView mPeriodView;
    public JSONObject mJsonRepresentation;

    public final RefreshableManifestValidator.RefreshableManifestValidatorConfig mRefreshableManifestValidatorConfig;

    /**
     * Stores the arguments and reads the dynamic flag only. The period view and stream list stay
     * empty until applyPeriodView is called.
     */
    public SubtitlesMultiPeriodStreamIndex(@Nonnull final DashManifestJni manifestJni,
                                 final long manifestHandle,
                                 final int index,
                                 final long manifestTimescale,
                                 @Nonnull final DrmScheme drmScheme,
                                 @Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig) {
        mManifestJni = checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mIndex = index;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = checkNotNull(drmScheme, "drmScheme");
        mIsDynamic = manifestJni.isDynamic(manifestHandle);
        mRefreshableManifestValidatorConfig = checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
    }

    @Override
    public void  applyPeriodView(@Nonnull final PeriodView periodView) throws ContentException {
        checkNotNull(periodView, "periodView");
        // Rebuilds the view from the manifest, and hands the given view to the builder as the
        // previous one.
        initialize(periodView);
    }

    @Override
    public PeriodView getPeriodView() {
        // Throws NullPointerException if no period view has been applied yet.
        return checkNotNull(mPeriodView, "mPeriodView");
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long timeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is not supported for subtitle streams");
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public double getDisplayAspectRatio() {
        // Subtitles carry no picture, so this and the next video properties report 0.
        return 0;
    }

    @Override
    public int getMaxHeight() {
        return 0;
    }

    @Override
    public int getMaxWidth() {
        return 0;
    }

    @Override
    public float getMaxFrameRate() {
        return 0;
    }

    @Override
    public long getExpectedChunkSizeInBytes(@Nonnull final QualityLevel quality, final int index) {
        // lookupManifestIndexAndStream maps a virtual chunk index to a pair of the period's own
        // segment index and that period's stream; both halves must be non-null. The same
        // translate-then-delegate pattern repeats in the chunk methods below.
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getExpectedChunkSizeInBytes(quality, streamIndexPair.first);
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(@Nonnull final QualityLevel quality) {
        // Uses the first period's stream whatever period is playing. On an empty stream list,
        // LinkedList.get(0) throws IndexOutOfBoundsException.
        return mDashStreamIndices.get(0).getExpectedInitChunkSizeInBytes(quality);
    }

    @Override
    public long getChunkDurationInNanos(final int index) {
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getChunkDurationInNanos(streamIndexPair.first);
    }

    @Override
    public long getChunkTimeInNanos(final int index) {
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getChunkTimeInNanos(streamIndexPair.first);
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int index) {
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getChunkTimeOffsetInNanos(streamIndexPair.first);
    }

    @Override
    public long getStreamHandle() {
        return 0;
    }

    @Nullable
    public QualityLevel getQualityLevel(final int index, final int bitrate) {
        try {
            // An index the view cannot map throws IndexOutOfBoundsException, and the catch then
            // answers from the first stream by bitrate alone, ignoring the index.
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getQualityLevel(streamIndexPair.first, bitrate);
        } catch (final IndexOutOfBoundsException e) {
            return mDashStreamIndices.get(0).getQualityLevel(bitrate);
        }
    }

    @Nullable
    public QualityLevel getQualityLevel(final int index, @Nonnull final QualityLevel proposedQuality) {
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getQualityLevel(streamIndexPair.first, proposedQuality);
        } catch (final IndexOutOfBoundsException e) {
            // The fallback passes the virtual index straight to the first stream rather than a
            // translated one.
            return mDashStreamIndices.get(0).getQualityLevel(index, proposedQuality);
        }
    }

    @Nullable
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(int chunkIndex, int targetBitRate, @Nonnull final VideoResolution maxVideoResolution) {
        // Throws UnsupportedOperationException when no period has subtitles, so the get(0)
        // fallback below never meets an empty list.
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getClosestQualityLevelWithResolutionCap(streamIndexPair.first, targetBitRate, maxVideoResolution);
        } catch (final IndexOutOfBoundsException e) {
            // The out-of-range fallback passes the untranslated chunkIndex to the first stream.
            return mDashStreamIndices.get(0).getClosestQualityLevelWithResolutionCap(chunkIndex, targetBitRate, maxVideoResolution);
        }
    }

    @Nullable
    public QualityLevel getClosestQualityLevel(final int chunkIndex, final int suggestedBitrate) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(chunkIndex);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getClosestQualityLevel(streamIndexPair.first, suggestedBitrate);
        } catch (final IndexOutOfBoundsException e) {
            return mDashStreamIndices.get(0).getClosestQualityLevel(suggestedBitrate);
        }
    }

    @Nullable
    public QualityLevel getQualityLevelLessThanEqual(final int index, final int bitrate) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getQualityLevelLessThanEqual(streamIndexPair.first, bitrate);
        } catch (final IndexOutOfBoundsException e) {
            return mDashStreamIndices.get(0).getQualityLevelLessThanEqual(bitrate);
        }
    }

    @Nullable
    public QualityLevel getQualityLevelGreaterThanEqual(final int index, final int bitrate) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getQualityLevelGreaterThanEqual(streamIndexPair.first, bitrate);
        } catch (final IndexOutOfBoundsException e) {
            // Unlike getQualityLevelLessThanEqual, this fallback also passes the raw index to the
            // first stream.
            return mDashStreamIndices.get(0).getQualityLevelGreaterThanEqual(index, bitrate);
        }
    }

    @Nonnull
    public QualityLevel[] getSortedQualityLevels(final int index) {
        // Returns the shared empty array here instead of throwing, unlike the closest-quality
        // methods.
        if (mDashStreamIndices.size() == 0) {
            return BLANK_QUALITIES;
        }

        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.getSortedQualityLevels(streamIndexPair.first);
        } catch (final IndexOutOfBoundsException e) {
            return mDashStreamIndices.get(0).getSortedQualityLevels();
        }
    }

    @Override
    public long getStreamDurationInNanos() {
        // Subtitles can be sparse, so the total duration is not known.
        return TimeSpan.MAX_VALUE.mTimeNanoSeconds;
    }

    @Override
    public long getStreamStartTimestampNanos() {
        return 0;
    }

    @Override
    public long getStreamEndTimestampNanos() {
        return 0;
    }

    @Override
    public double getChunkQualityScore(@Nonnull final QualityLevel quality, final int index) {
        // Validates quality before the lookup, so a null quality fails even for an index the view
        // cannot map.
        checkNotNull(quality, "quality");
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getChunkQualityScore(quality, streamIndexPair.first);
    }

    @Nonnull
    public Map<String, String> getHeaders(@Nonnull final QualityLevel quality, final int chunkIndex) {
        // Returns an empty map for every chunk; only the init request takes headers from a stream.
        return Collections.emptyMap();
    }

    @Nonnull
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel quality) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        // Init headers come from the first period's stream regardless of which period is playing.
        return mDashStreamIndices.get(0).getInitHeaders(quality);
    }

    @Nonnull
    public String getUrl(@Nonnull final String baseUrl, @Nonnull final QualityLevel quality, final int index) {
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getUrl(baseUrl, quality, streamIndexPair.first);
    }

    @Nonnull
    public String getInitUrl(@Nonnull final String baseUrl, @Nonnull final QualityLevel quality, final int index) {
        // Resolves the init URL through the chunk's own period, whereas the init size comes from
        // the first stream.
        final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
        checkNotNull(streamIndexPair.first, "manifestIndex");
        checkNotNull(streamIndexPair.second, "streamIndex");
        return streamIndexPair.second.getInitUrl(baseUrl, quality, streamIndexPair.first);
    }

    @Override
    @Nonnull
    public String getFourCC() {
        // Not every period has a subtitle stream; the first stream found supplies the FourCC.
        return ((mDashStreamIndices.size() > 0) ? mDashStreamIndices.get(0).mFourCC : "sstp");
    }

    @Override
    @Nonnull
    public String getLanguage() {
        // Falls back to a fixed language code when no period has subtitles, as getFourCC does for
        // the FourCC.
        return (mDashStreamIndices.size() > 0) ? mDashStreamIndices.get(0).mLanguage : "eng";
    }

    @Override
    public byte[] getDefaultKeyId() {
        // No key id is reported for subtitle streams.
        return null;
    }

    @Override
    @Nonnull
    public String getAudioTrackId() {
        return "";
    }

    @Override
    @Nonnull
    public AudioFormat getAudioFormat() {
        return AudioFormat.STEREO;
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean requiresInitFragments() {
        // Reports that no separate init fragment has to be fetched before chunks.
        return false;
    }

    @Override
    public boolean isHdr() {
        return false;
    }

    @Override
    public int getChunkIndexFromNanos(final long timeNano) {
        try {
            // A time past the last mapped chunk yields one past the latest index; for example, a
            // latest virtual index of 41 returns 42.
            return mPeriodView.lookupVirtualIndex(timeNano);
        } catch (final IndexOutOfBoundsException e) {
            //We don't have any content after the last VI so we need to extend it by 1.
            return mPeriodView.getLatestVirtualIndex() + 1;
        }
    }

    @Override
    public boolean isOutOfWindow(final int index) {
        try {
            final Pair<Integer, StreamIndex> streamIndexPair = mPeriodView.lookupManifestIndexAndStream(index);
            checkNotNull(streamIndexPair.first, "manifestIndex");
            checkNotNull(streamIndexPair.second, "streamIndex");
            return streamIndexPair.second.isOutOfWindow(streamIndexPair.first);
        } catch (final IndexOutOfBoundsException ioobe) {
            // if we're out of the manifest, then we're definitely out of window
            return true;
        }
    }

    @Override
    public boolean isLastDownloadableChunk(final int index) {
        // For a live manifest, a chunk counts as last when the next index has no mapping yet. For
        // example, index 10 with no mapping for 11 returns true. A static manifest defers to
        // isLastPlayableChunk.
        if (mIsDynamic) {
            try {
                mPeriodView.lookupManifestIndexAndStream(index + 1);
                return false;
            } catch (final IndexOutOfBoundsException ioobe) {
                // No next chunk is known yet.
                return true;
            }
        } else {
            return isLastPlayableChunk(index);
        }
    }

    @Override
    public boolean isLastPlayableChunk(final int index) {
        // Always false for dynamic manifests, because their end can still move. For static ones it
        // is true only at the latest virtual index.
        return !mIsDynamic && mPeriodView.getLatestVirtualIndex() == index;
    }

    @Override
    public void release() {
        // Only flags each stream's manifest as unavailable; the stream list and period view stay
        // in place.
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            dashStreamIndex.mManifestAvailable = false;
        }
    }

    @Override
    public int getNumChunks() {
        // The number of subtitle chunks across all periods is not known.
        return Integer.MAX_VALUE;
    }

    @Override
    @Nonnull
    public StreamType getType() {
        return StreamType.SUBTITLES;
    }

    @Nonnull
    @Override
    public JSONObject toJson() {
        // Null if initialize has not run yet.
        return mJsonRepresentation;
    }

    @Override
    public String toString() {
        // Throws NullPointerException before initialize, because toJson still returns null then.
        return toJson().toString();
    }


    /**
     * Guard that throws UnsupportedOperationException when no period contributed a subtitle
     * stream.
     */
    public final void checkIfAtLeastOnePeriodHasSubtitleStream() {
        if (mDashStreamIndices.size() == 0) {
            throw new UnsupportedOperationException("There is no subtitle stream in any period!");
        }
    }

    public final void initialize(final PeriodView previousPeriodView) throws ContentException {
        final int periodCount = mManifestJni.getPeriodCount(mManifestHandle);
        // Zero or negative counts are rejected before any builder or view is made, so the existing
        // view and JSON stay unchanged.
        if (periodCount < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "period count can't be zero or negative", null, null);
        }

        // The previous view goes into the builder, and the builder's previous synchronizer is
        // carried into the new PeriodView.
        final PeriodView.Builder builder = new PeriodView.Builder(mRefreshableManifestValidatorConfig, previousPeriodView);
        for (int periodCounter = 0; periodCounter < periodCount; periodCounter++) {
            int streamNo;
            final boolean hasSubtitleStream;
            // Becomes true only when a SUBTITLES set is found; streamNo then holds that set's
            // position. If none is found, streamNo ends equal to adaptationSetCount, and that
            // value appears in the log below.
            boolean canUseIndexForSubtitles = false;

            final int adaptationSetCount = mManifestJni.getAvailableStreamCount(mManifestHandle, periodCounter);

            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodCounter);
            final String periodIdString = mManifestJni.getPeriodIdString(periodHandle);
            // Find the first subtitle adaptation set in this period.
            for (streamNo = 0; streamNo<adaptationSetCount; streamNo++) {
                // Only the first subtitle set in each period is used; the loop stops at the first
                // match.
                final long stream = mManifestJni.getAvailableStream(mManifestHandle, periodCounter, streamNo);
                final StreamType streamType = mManifestJni.getStreamIndexType(stream);
                if (streamType == StreamType.SUBTITLES) {
                    canUseIndexForSubtitles = true;
                    break;
                }
            }

            hasSubtitleStream = canUseIndexForSubtitles;

            if (hasSubtitleStream == false) {
                DLog.logf("cant find subtitle the streamNo : %d for periodid : %s", streamNo, periodIdString);
            } else {
                DLog.logf("found the subtitle streamNo : %d for periodid : %s", streamNo, periodIdString);

                // Fetches the handle again for the chosen position. A zero handle skips the period
                // without adding a stream or a builder range.
                final long stream = mManifestJni.getAvailableStream(mManifestHandle, periodCounter, streamNo);

                if (stream == 0) {
                    DLog.logf("cant find subtitle adaptations set periodIndex : %d, mIndex : %d, periodid: %s", periodCounter, mIndex, periodIdString);
                    continue;
                }

                final DashStreamIndex dashStreamIndex = DashStreamIndex.createDashIndex(mManifestJni, mManifestHandle, periodHandle, stream, streamNo, true, mManifestTimescale, mDrmScheme);
                mDashStreamIndices.add(dashStreamIndex);
                // The stream's first and last segment indices give the range that the builder
                // registers for this period.
                final int start = dashStreamIndex.getFirstSegmentIndex();
                final int end = dashStreamIndex.getLastSegmentIndex();

                // Fall back to an empty period id when none is set.
                final String validPeriodId = (periodIdString != null) ? periodIdString : "";

                builder.withPeriod(validPeriodId, start, end, dashStreamIndex);
            }
        }

        // Built straight from the builder's collected periods and previous synchronizer.
        mPeriodView = new PeriodView(builder.mPeriods, builder.mPreviousSynchronizer);
        JSONArray streamArray = new JSONArray();
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            streamArray.put(dashStreamIndex.mJsonRepresentation);
        }
        // Produces {"StreamIndices": [...]} with one entry per collected stream, in period order.
        mJsonRepresentation = new JSONObject(Collections.singletonMap("StreamIndices", streamArray));
    }

}
