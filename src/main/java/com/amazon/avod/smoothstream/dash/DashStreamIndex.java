/*
 * Presents one DASH adaptation set as a StreamIndex for the player, reading every value through
 * native handles on DashManifestJni. Building happens in two steps, both run by createDashIndex.
 * First, the constructor reads stream-wide values: aspect ratio, fourCC, encryption, period start
 * and config flags. Then initializeIndex loads the quality levels, chunk count, start number,
 * segment durations, default key ID and a JSON summary; chunk, URL and quality queries read what
 * it sets. Time queries convert manifest timescale ticks to nanoseconds and branch between
 * segment-template and segment-list layouts; list-based streams also need a durations handle and
 * byte-range headers. release() clears the volatile mManifestAvailable flag, after which many
 * chunk queries fail their precondition checks.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.AuxiliaryCardsConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * {@link StreamIndex} implementation for Dash manifests, backed by Dash Manifest JNI.
 */
public class DashStreamIndex implements StreamIndex {

    /**
     * Read from the manifest handle, not the adaptation set. Together with mDrmScheme,
     * checkIfInitFragmentsAreRequired uses it to decide whether a missing protection header forces
     * init fragments.
     */
    public final boolean mIsContentEncrypted;
    public final DrmScheme mDrmScheme;
    public final boolean mIsDynamic;
    /**
     * The three handles are opaque native values passed back into DashManifestJni calls.
     * Manifest-level calls use mManifestHandle, period-level calls use mPeriodHandle, and
     * per-stream calls use mAdaptationSetHandle, which getStreamHandle also exposes.
     */
    public final long mManifestHandle;
    public final long mPeriodHandle;
    public final long mAdaptationSetHandle;
    /**
     * Position of this stream among all streams of the session, as described on getIndex; it is
     * also written into the JSON summary.
     */
    public final int mIndex;
    /**
     * Ticks per second for every timestamp and duration read from the JNI. The chunk queries
     * reject zero or negative values with checkArgument before converting through
     * TimeSpan.nanosecondsFromTimeScale.
     */
    public final long mManifestTimescale;
    /**
     * Converted once in the constructor. getEncodeTimeMillis and getMediaTimeFromEncodeTimeMillis
     * use it, truncated to milliseconds, to map between media time and wall-clock encode time.
     */
    public final long mPeriodStartTimeNanos;
    public final DashManifestJni mManifestJni;
    /**
     * Both flags are read once at construction into final booleans, so later config changes do not
     * reach this instance.
     */
    public final boolean mShouldUseURIBasedBaseURLResolution;
    /**
     * True only when both auxiliary-cards flags are on. In that case getUrl's URI-based branch
     * resolves the base URL a second time, against the init segment source URL.
     */
    public final boolean mShouldUseSourceUrl;
    public final PlaybackPmetMetricReporter mPmetMetricReporter;

    /**
     * Volatile so that release() on one thread is seen by readers on others. Once it is false, the
     * checkArgument guards in the chunk queries throw IllegalArgumentException.
     */
    public volatile boolean mManifestAvailable = true;

    public final double mDisplayAspectRatio;
    public final boolean mShouldUseHierarchicalBaseURLResolver;

    /**
     * The fields from here on are filled by initializeIndex, except mFourCC and
     * mIsSegmentListBased, which the constructor sets. Before initializeIndex runs, mType and both
     * quality-level arrays are null.
     */
    public StreamType mType;
    public String mFourCC;
    /**
     * Start number of quality level 0. Absolute segment indexes run from it up to
     * getLastSegmentIndex; for example, a start of 1 and 100 chunks give segments 1 to 100.
     */
    public int mStartSegmentIndex;
    public int mChunkCount;
    /**
     * Native handle to the segment durations. List-based streams need it to be nonzero, and
     * initializeIndex enforces this by throwing ContentException.
     */
    public long mDurationsHandle;
    /**
     * Decoded bytes of the adaptation set's default key ID, or null when getDefaultKeyId returns
     * null.
     */
    public byte[] mDefaultKeyId;
    /**
     * mQualityLevels keeps manifest order, and every quality-level index taken or returned by this
     * class refers to it. mSortedQualityLevels holds the same objects ordered by ascending
     * bitrate.
     */
    public DashQualityLevel[] mQualityLevels;
    public DashQualityLevel[] mSortedQualityLevels;
    /**
     * Maximums over all quality levels, starting from the default zero, so a stream with no levels
     * reports 0.
     */
    public float mMaxFrameRate;
    public int mMaxWidth;
    public int mMaxHeight;
    public String mLanguage;
    public String mAudioTrackId;
    public boolean mIsSegmentListBased;
    /**
     * Base URL from the manifest, period and adaptation set. getUrl falls back to it when a
     * quality level has no base URL of its own.
     */
    public String mBaseUrlOverride;
    public boolean mRequiresInitFragments;
    /**
     * Wall-clock epoch milliseconds of the period's encoding. A value of -1 makes
     * getEncodeTimeMillis return -1.
     */
    public long mPeriodEncodeTimeEpochMillis;
    /**
     * Set at the end of initializeIndex. Until then toString returns a placeholder text and toJson
     * returns null.
     */
    public JSONObject mJsonRepresentation;

    /**
     * Builds an index with the singleton playback config and metric reporter, then runs
     * initializeIndex, so the returned object is fully loaded. A ContentException from
     * initialization propagates and no index is returned; one example is a list-based stream with
     * no durations handle.
     */
    public static DashStreamIndex createDashIndex(final DashManifestJni manifestJni,
                                                  final long manifestHandle,
                                                  final long periodHandle,
                                                  final long adaptationSetHandle,
                                                  final int index,
                                                  final boolean isDynamic,
                                                  final long manifestTimescale,
                                                  final DrmScheme drmScheme)
            throws ContentException {
        final DashStreamIndex streamIndex = new DashStreamIndex(manifestJni, manifestHandle,
                periodHandle, adaptationSetHandle, index, isDynamic, manifestTimescale, drmScheme,
                SmoothStreamingPlaybackConfig.INSTANCE,
                PlaybackPmetMetricReporter.SingletonHolder.INSTANCE);
        streamIndex.initializeIndex();
        return streamIndex;
    }

    /**
     * Reads the per-stream values needed up front; the quality levels and chunk layout are
     * loaded in {@code initializeIndex}.
     */
    public DashStreamIndex(final DashManifestJni manifestJni,
                           final long manifestHandle,
                           final long periodHandle,
                           final long adaptationSetHandle,
                           final int index,
                           final boolean isDynamic,
                           final long manifestTimescale,
                           final DrmScheme drmScheme,
                           final SmoothStreamingPlaybackConfig config,
                           final PlaybackPmetMetricReporter pmetMetricReporter) {
        mManifestJni = checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mPeriodHandle = periodHandle;
        mAdaptationSetHandle = adaptationSetHandle;
        mIndex = index;
        mIsDynamic = isDynamic;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = checkNotNull(drmScheme, "drmScheme");
        mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(adaptationSetHandle);

        // Cache fourCC for the general stream, assuming all the quality levels share the same fourCC
        final long firstQualityHandle = mManifestJni.getStreamQualityLevel(adaptationSetHandle, 0);
        mFourCC = mManifestJni.getQualityLevelFourCC(firstQualityHandle);

        mIsSegmentListBased = mManifestJni.isSegmentListBased(adaptationSetHandle);

        // Atmos is reported with the DDP fourCC.
        if (AudioStreamType.ATMOS.fourCC.equals(mFourCC)) {
            // Only mFourCC is remapped. doesSegmentContainCodecPrivateData reads the raw fourCC of
            // quality level 0 again for its codec check.
            mFourCC = AudioStreamType.DDP.fourCC;
        }

        mIsContentEncrypted = mManifestJni.isEncrypted(manifestHandle);
        final long startTime = mManifestJni.getPeriodStartTime(periodHandle);
        // Converts the period start from ticks to nanoseconds with the manifest timescale given to
        // this constructor.
        mPeriodStartTimeNanos = TimeSpan.nanosecondsFromTimeScale(startTime, mManifestTimescale);

        // Configs
        checkNotNull(config, "SmoothStreamingPlaybackConfig");
        mShouldUseURIBasedBaseURLResolution = config.mShouldUseURIBasedBaseURLResolution.getValue().booleanValue();
        mShouldUseHierarchicalBaseURLResolver = config.mShouldUseHierarchicalBaseURLResolver.getValue().booleanValue();
        mPmetMetricReporter = checkNotNull(pmetMetricReporter, "PlaybackPmetMetricReporter");
        final AuxiliaryCardsConfig auxiliaryCardsConfig = AuxiliaryCardsConfig.getInstance();
        mShouldUseSourceUrl = auxiliaryCardsConfig.mShouldRequestMultiPeriodStitchType.getValue().booleanValue() &&
                auxiliaryCardsConfig.mShouldUseInitSegmentSourceUrl.getValue().booleanValue();
    }

    /**
     * Second half of construction; chunk, URL and quality queries read the arrays and counts it
     * sets. It reads the base URL and encode time, builds a typed quality level per index while
     * tracking the maxima, and sorts the references. Next come the chunk count, start number,
     * durations handle and key ID. Last it builds the JSON summary, which itself calls
     * getStreamDurationInNanos and, for audio or video, getAudioFormat or isHdr.
     */
    public void initializeIndex() throws ContentException {
        mBaseUrlOverride = mManifestJni.getBaseUrl(mManifestHandle, mPeriodHandle, mAdaptationSetHandle);
        mPeriodEncodeTimeEpochMillis = mManifestJni.getPeriodEncodeTimeEpochMillis(mPeriodHandle);
        // Must be set before the loop below, because newTypedQualityLevel picks the audio or video
        // class from mType.
        mType = mManifestJni.getStreamIndexType(mAdaptationSetHandle);
        final int qualityLevelCount = mManifestJni.getStreamQualityLevelCount(mAdaptationSetHandle);
        mQualityLevels = new DashQualityLevel[qualityLevelCount];
        mSortedQualityLevels = new DashQualityLevel[qualityLevelCount];

        for (int i = 0; i < qualityLevelCount; i++) {
            mQualityLevels[i] = this.newTypedQualityLevel(i);
            mSortedQualityLevels[i] = mQualityLevels[i];
            // Each maximum is taken on its own, so mMaxWidth and mMaxHeight can come from
            // different levels. For example, levels of 1280x720 and 960x1080 give 1280 and 1080.
            mMaxFrameRate = Math.max(mMaxFrameRate, mQualityLevels[i].getFrameRate());
            mMaxWidth = Math.max(mMaxWidth, mQualityLevels[i].getMaxWidth());
            mMaxHeight = Math.max(mMaxHeight, mQualityLevels[i].getMaxHeight());
        }

        // Sort quality levels by ascending bitrate.
        Arrays.sort(mSortedQualityLevels, new Comparator<DashQualityLevel>() {
            @Override
            public int compare(final DashQualityLevel qualityLevel1, final DashQualityLevel qualityLevel2) {
                // Arrays.sort on objects is stable, so levels with equal bitrates keep their
                // manifest order in mSortedQualityLevels.
                return Ints.compare(qualityLevel1.getBitrate(), qualityLevel2.getBitrate());
            }
        });
        // The count comes from the segment list or the segment template, following
        // mIsSegmentListBased as read in the constructor.
        mChunkCount = mIsSegmentListBased
                ? mManifestJni.getStreamChunkCountFromSegmentList(mAdaptationSetHandle)
                : mManifestJni.getStreamChunkCountFromSegmentTemplate(mAdaptationSetHandle);
        final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, 0);
        // Only quality level 0's start number is read. It is the offset between relative chunk
        // positions and absolute segment numbers.
        mStartSegmentIndex = mManifestJni.getQualityLevelChunkStartNumber(qualityLevelHandle);
        mDurationsHandle = mManifestJni.getSegmentDurationsHandle(mAdaptationSetHandle);

        String defaultKeyIdHex = mManifestJni.getDefaultKeyId(mAdaptationSetHandle);
        // Dashes are removed and letters upper-cased because Guava's base16 decoding accepts only
        // upper-case hex digits. A 36-character UUID becomes 32 hex digits, which decode to 16
        // bytes. Text that is still not valid hex makes decode throw IllegalArgumentException.
        mDefaultKeyId = defaultKeyIdHex == null ? null : BaseEncoding.base16().decode(defaultKeyIdHex.replace("-", "").toUpperCase(Locale.ROOT));

        // The check runs after the fields above are assigned, so the exception leaves a partly
        // filled object. createDashIndex propagates the exception and returns nothing.
        if (mIsSegmentListBased && mDurationsHandle == 0) {
            throw new ContentException("Bad Dash Manifest - Invalid segment durations handle.");
        }

        mLanguage = mManifestJni.getStreamLanguage(mAdaptationSetHandle);
        mAudioTrackId = mManifestJni.getStreamAudioTrackId(mAdaptationSetHandle);
        // Reads mType, mIsContentEncrypted and the handles, so it must run after all of them are
        // set.
        mRequiresInitFragments = checkIfInitFragmentsAreRequired();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("Type", mType.name());
        parameters.put("Index", mIndex);
        // Calls getStreamDurationInNanos during initialization. It gives TimeSpan.MAX_VALUE for a
        // dynamic manifest; otherwise it needs mChunkCount, which is already set at this point.
        parameters.put("StreamDurationInNanos", getStreamDurationInNanos());
        parameters.put("FourCC", mFourCC);
        parameters.put("IsContentEncrypted", mIsContentEncrypted);
        parameters.put("DefaultKeyId", mDefaultKeyId);
        parameters.put("NumFragments", mChunkCount);
        parameters.put("PeriodStartTimeNanos", mPeriodStartTimeNanos);
        parameters.put("StartSegmentIndex", mStartSegmentIndex);
        parameters.put("IsSegmentListBased", mIsSegmentListBased);

        if (this.isAudio()) {
            parameters.put("Language", mLanguage);
            parameters.put("AudioTrackId", mAudioTrackId);
            // getAudioFormat reads quality level 0 and throws IllegalStateException through
            // checkState if the stream has no quality levels.
            parameters.put("AudioFormat", getAudioFormat().name());
        }

        if (this.isVideo()) {
            parameters.put("DisplayAspectRatio", mDisplayAspectRatio);
            parameters.put("MaxFrameRate", mMaxFrameRate);
            // isHdr reads only quality level 0 and is evaluated before the count check below.
            parameters.put("IsHdr", isHdr());
            // Include the bounds of the quality ladder
            final int numQualityLevels = mQualityLevels.length;
            if (numQualityLevels > 0) {
                parameters.put("NumQualityLevels", numQualityLevels);
                // Both come from the sorted array, so they are the lowest- and highest-bitrate
                // levels, not the first and last in manifest order.
                parameters.put("MinQualityLevel", mSortedQualityLevels[0].toString());
                parameters.put("MaxQualityLevel", mSortedQualityLevels[numQualityLevels - 1].toString());
            }
        }

        // The summary is built once, so later changes to the public fields do not show in toString
        // or toJson.
        mJsonRepresentation = new JSONObject(parameters);
    }

    /**
     * Subtitle and image streams never need init fragments. Other streams need them in two cases:
     * the content is encrypted but the manifest has no protection header for mDrmScheme, or
     * quality level 0's codec needs private data that the manifest lacks. For example, an
     * unencrypted stream whose fourCC is in the optional set needs none.
     */
    private boolean checkIfInitFragmentsAreRequired() {
        return (mType != StreamType.SUBTITLES && mType != StreamType.IMAGE) &&
                ((mIsContentEncrypted && Strings.isNullOrEmpty(mManifestJni.getProtectionHeader(mManifestHandle, mDrmScheme))) ||
                        doesSegmentContainCodecPrivateData(mAdaptationSetHandle) == false);
    }

    /**
     * Returns true without reading codec data when quality level 0's fourCC is in
     * DashManifestUtil.CODEC_PRIVATE_DATA_OPTIONAL_FOURCC. Otherwise it returns true only when
     * that level's codec data string is non-empty. Only level 0 is checked.
     */
    private boolean doesSegmentContainCodecPrivateData(final long adaptationSetHandle) {
        final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(adaptationSetHandle, 0);
        final String qualityLevelFourCC = mManifestJni.getQualityLevelFourCC(qualityLevelHandle);
        return !doesCodecRequiresPrivateData(qualityLevelFourCC) ?
                true : !Strings.isNullOrEmpty(mManifestJni.getQualityLevelCodecData(qualityLevelHandle));
    }

    /**
     * A null fourCC fails checkNotNull with a NullPointerException; it is not treated as missing
     * from the set.
     */
    private static boolean doesCodecRequiresPrivateData(final String codecFourCC) {
        return !DashManifestUtil.CODEC_PRIVATE_DATA_OPTIONAL_FOURCC.contains(checkNotNull(codecFourCC, "codecFourCC"));
    }

    /**
     * Maps a time in nanoseconds to the chunk that covers it. Template streams return an absolute
     * segment number, which is the relative position plus quality level 0's start number;
     * list-based streams return the relative position. The manifest must still be available, the
     * timescale and chunk count must be positive, and the time must not be negative.
     */
    @Override
    public int getChunkIndexFromNanos(final long targetTimeNanos) {
        // Failures surface as IllegalArgumentException, because checkArgument is used even for the
        // availability state.
        checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");
        final boolean isSegmentTemplate = !mIsSegmentListBased;
        checkArgument(mManifestTimescale > 0, "timeScale");
        checkArgument(mChunkCount > 0, "chunkCount");
        checkArgument(targetTimeNanos >= 0, "targetTimeNanos");
        checkNotNull(mManifestJni, "manifestDashJni");

        final int lastChunkIndex = mChunkCount - 1;
        // The list/template choice is read again from the JNI for the lookups, while the
        // extrapolation and the final offset use mIsSegmentListBased.
        final boolean useSegmentTemplate = !mManifestJni.isSegmentListBased(mAdaptationSetHandle);
        final long lastChunkStartNanos = TimeSpan.nanosecondsFromTimeScale(useSegmentTemplate
                ? mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, lastChunkIndex)
                : mManifestJni.getStreamChunkTimestamp(mDurationsHandle, lastChunkIndex), mManifestTimescale);
        final long lastChunkDurationNanos = TimeSpan.nanosecondsFromTimeScale(useSegmentTemplate
                ? mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, lastChunkIndex)
                : mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, lastChunkIndex),
                mManifestTimescale);
        // Targets at or past the last chunk's end take the extrapolation branch, so the search
        // below only sees times before that end.
        final long lastChunkEndNanos = lastChunkStartNanos + lastChunkDurationNanos;

        int chunkIndex;
        // Past the end of the last chunk, template streams extrapolate whole chunks of the last
        // chunk's length, while list-based streams stay on the last chunk. For example, with 2 s
        // chunks, a last chunk ending at 100 s and a target of 105 s, this gives lastChunkIndex +
        // 3: one for the chunk starting at 100 s, plus 2, since 5 s / 2 s rounds down to 2.
        if (targetTimeNanos >= lastChunkEndNanos) {
            // Beyond the last chunk: template streams extrapolate using the last chunk's duration.
            chunkIndex = lastChunkIndex + (isSegmentTemplate
                    ? 1 + (int) ((targetTimeNanos - lastChunkEndNanos) / lastChunkDurationNanos)
                    : 0);
        } else {
            // Binary search for the chunk covering the target time.
            chunkIndex = 0;
            // The bounds are relative positions from 0 to lastChunkIndex. Each step reads the
            // middle chunk's start and end through the JNI and converts them to nanoseconds.
            int highIndex = lastChunkIndex;
            while (chunkIndex < highIndex) {
                final int middleIndex = (highIndex - chunkIndex) / 2 + chunkIndex;
                final long middleStartNanos = TimeSpan.nanosecondsFromTimeScale(useSegmentTemplate
                        ? mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, middleIndex)
                        : mManifestJni.getStreamChunkTimestamp(mDurationsHandle, middleIndex), mManifestTimescale);
                final long middleEndNanos = TimeSpan.nanosecondsFromTimeScale(useSegmentTemplate
                        ? mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, middleIndex)
                        : mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, middleIndex),
                        mManifestTimescale) + middleStartNanos;
                // Worked example with five 2 s chunks from 0 s and a target of 5 s. The first
                // middle is 2, covering 4 s to 6 s; its end is past 5 s and 5 s is not before its
                // start, so the search stops at chunk 2. A target of 7 s instead raises the low
                // bound to 3, and then stops at chunk 3.
                if (middleEndNanos <= targetTimeNanos) {
                    chunkIndex = middleIndex + 1;
                } else {
                    if (targetTimeNanos >= middleStartNanos) {
                        chunkIndex = middleIndex;
                        break;
                    }
                    // The target lies before the middle chunk, so the upper bound drops below it.
                    // If the bounds meet without a break, the low bound is returned as it stands.
                    highIndex = middleIndex - 1;
                }
            }
        }
        // For example, a start number of 1 and relative position 49 give segment 50.
        return isSegmentTemplate
                ? chunkIndex + mManifestJni.getQualityLevelChunkStartNumber(
                        mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, 0))
                : chunkIndex;
    }

    @Override
    public long getStreamDurationInNanos() {
        // Dynamic manifests report TimeSpan.MAX_VALUE whatever their chunks are.
        if (mIsDynamic) {
            return TimeSpan.MAX_VALUE.mTimeNanoSeconds;
        }
        // Template streams measure from the first chunk's start to the last chunk's end. For
        // example, a first chunk at 10 s and a 2 s last chunk at 98 s give 90 s. List-based
        // streams below use the last chunk's end alone and subtract no start.
        if (!mIsSegmentListBased) {
            // mManifestJni returns per segment timestamp and duration in time scale
            return TimeSpan.nanosecondsFromTimeScale(
                    mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, mChunkCount - 1)
                    + mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, mChunkCount - 1)
                    - mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, 0),
                    mManifestTimescale);
        }
        // Only the list-based path checks availability; the dynamic and template paths above
        // return without it.
        checkArgument(mManifestAvailable, "Calling getStreamDurationInNanos when the manifest isn't available.");
        final long lastChunkTimeStamp = mManifestJni.getStreamChunkTimestamp(mDurationsHandle, mChunkCount - 1);
        final long lastChunkDuration = mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, mChunkCount - 1);
        return TimeSpan.nanosecondsFromTimeScale(lastChunkTimeStamp + lastChunkDuration, mManifestTimescale);
    }

    /**
     * @return start timestamp of the first chunk, nanoseconds
     */
    @Override
    public long getStreamStartTimestampNanos() {
        // Start of the segment numbered mStartSegmentIndex, resolved through getChunkTimeInNanos.
        return getChunkTimeInNanos(getFirstSegmentIndex());
    }

    /**
     * @return end timestamp of the last chunk, nanoseconds
     */
    @Override
    public long getStreamEndTimestampNanos() {
        // Start plus duration of the last segment; for example, a start number of 1 and 100 chunks
        // query segment 100.
        int lastChunkIndex = getLastSegmentIndex();
        return getChunkTimeInNanos(lastChunkIndex) + getChunkDurationInNanos(lastChunkIndex);
    }

    /**
     * Absolute index of current stream among all other streams(e.g. audio, video, subtitle) in given playback
     * session.
     *
     * @return index of {@link StreamIndex}.
     */
    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public StreamType getType() {
        return mType;
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Override
    public AudioFormat getAudioFormat() {
        // Non-audio streams report STEREO instead of failing the checks below.
        if (!isAudio()) {
            return AudioFormat.STEREO;
        }

        // For audio streams, the format of quality level 0 stands for the whole stream.
        checkState(mQualityLevels.length > 0, "Surround cannot be determined as number of quality levels is not bigger than 0");
        final AudioQualityLevel audioQualityLevel = (AudioQualityLevel) mQualityLevels[0];

        return audioQualityLevel.getAudioFormat();
    }

    @Override
    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    @Override
    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    @Override
    public boolean isHdr() {
        checkState(mQualityLevels.length > 0, "Hdr cannot be determined as number of quality levels is not bigger than 0");
        return mQualityLevels[0].mIsHdr;
    }

    @Override
    public boolean requiresInitFragments() {
        return mRequiresInitFragments;
    }

    /**
     * Returns {@link Integer#MAX_VALUE} for dynamic manifests.
     */
    @Override
    public int getNumChunks() {
        return mIsDynamic ? Integer.MAX_VALUE : mChunkCount;
    }

    @Override
    public long getStreamHandle() {
        return mAdaptationSetHandle;
    }

    /**
     * The chunk index is ignored; the same sorted array is returned for any chunk.
     */
    @Override
    public QualityLevel[] getSortedQualityLevels(final int chunkIndex) {
        return getSortedQualityLevels();
    }

    @Override
    public byte[] getDefaultKeyId() {
        return mDefaultKeyId;
    }

    /**
     * Starts at the level that DashManifestUtil.findClosestQualityIndex picks for the bitrate,
     * then moves down the manifest-order array until both width and height fit the cap. If index 0
     * still exceeds the cap, it is returned anyway. Non-video streams fail checkState with
     * IllegalStateException.
     */
    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkIndex, final int maxBitrateBps, final VideoResolution maxResolution) {
        checkNotNull(maxResolution, "maxResolution");
        checkState(mType.equals(StreamType.VIDEO), "getClosestQualityLevelWithResolutionCap called on non-video stream");

        final int maxWidth = maxResolution.getWidth();
        final int maxHeight = maxResolution.getHeight();

        int startIndex = DashManifestUtil.findClosestQualityIndex(mQualityLevels, maxBitrateBps);
        VideoQualityLevel closestQuality = (VideoQualityLevel) getQualityLevel(startIndex);
        int closestWidth = closestQuality.getMaxWidth();
        int closestHeight = closestQuality.getMaxHeight();

        // Steps by manifest index, not by bitrate order. For example, with a 1280x720 cap and a
        // start at a 1920x1080 level, it moves down one index at a time until it reaches a level
        // at most 1280 wide and 720 high.
        while ((closestWidth > maxWidth || closestHeight > maxHeight) && startIndex > 0) {
            startIndex--;
            closestQuality = (VideoQualityLevel) getQualityLevel(startIndex);
            closestWidth = closestQuality.getMaxWidth();
            closestHeight = closestQuality.getMaxHeight();
        }

        return closestQuality;
    }

    /**
     * The quality level builds the fragment path from its media template and the chunk index. No
     * init source URL is passed, so the extra source-URL resolution in getUrl leaves the base
     * unchanged for media chunks.
     */
    @Override
    public String getUrl(final String manifestUrl, final QualityLevel qualityLevel, final int chunkIndex) {
        checkNotNull(qualityLevel, "quality");
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;
        return getUrl(manifestUrl,
                dashQualityLevel.mBaseUrl,
                dashQualityLevel.buildUri(dashQualityLevel.mFragmentMedia, chunkIndex),
                null);
    }

    /**
     * Uses the same resolution as media chunks, but with the initialization path and the level's
     * initialization source URL for the mShouldUseSourceUrl step. The chunk index is ignored.
     */
    @Override
    public String getInitUrl(final String manifestUrl, final QualityLevel qualityLevel, final int unusedChunkIndex) {
        checkNotNull(qualityLevel, "quality");
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;
        return getUrl(manifestUrl,
                dashQualityLevel.mBaseUrl,
                dashQualityLevel.mFragmentInitialization,
                dashQualityLevel.mInitializationSegmentSourceUrl);
    }

    /**
     * Tries these in order: an absolute fragment path is returned as is; the hierarchical resolver
     * is used when enabled; otherwise a base URL is resolved against the manifest URL, and then
     * the fragment against that base. The base is the quality level's URL or, when empty,
     * mBaseUrlOverride. A fragment path that is not valid URI syntax makes URI.create throw
     * IllegalArgumentException out of this method.
     */
    public String getUrl(final String manifestUrl, final String qualityLevelBaseUrl, final String fragmentPath, final String qualityLevelMSLBaseUrl) {
        // If the fragment path is already an absolute URL, use it as is.
        if (!Strings.isNullOrEmpty(fragmentPath) && URI.create(fragmentPath).isAbsolute()) {
            return fragmentPath;
        }

        // This branch uses neither qualityLevelMSLBaseUrl nor mBaseUrlOverride. The period-level
        // base comes from the JNI overload that also takes the manifest URL.
        if (mShouldUseHierarchicalBaseURLResolver) {
            // The quality level's base URL is then passed to getUrl1 as its adaptation-set level.
            final String periodBaseUrl = mManifestJni.getBaseUrl(manifestUrl, mManifestHandle, mPeriodHandle, mAdaptationSetHandle);
            return getUrl1(manifestUrl, periodBaseUrl, qualityLevelBaseUrl, fragmentPath);
        }

        String fragmentBaseUrl = Strings.isNullOrEmpty(qualityLevelBaseUrl) ?
                mBaseUrlOverride : qualityLevelBaseUrl;
        // With no base URL at either level, the manifest URL itself is the base, so the fragment
        // replaces the manifest's file name.
        String resolvedBaseUrl = manifestUrl;

        if (!Strings.isNullOrEmpty(fragmentBaseUrl)) {
            // URI.create throws IllegalArgumentException for a base that is not valid URI syntax,
            // and nothing here catches it.
            if (URI.create(fragmentBaseUrl).isAbsolute()) {
                // base already absolute, no processing required
                resolvedBaseUrl = fragmentBaseUrl;
            } else if (mShouldUseURIBasedBaseURLResolution) {
                // Resolve URL using the URI class
                resolvedBaseUrl = resolveFragmentUrl(manifestUrl, fragmentBaseUrl);
                // Runs only in the URI-based branch. resolveFragmentUrl returns the base unchanged
                // when the init source URL is null or empty, which is the case for media chunks.
                if (mShouldUseSourceUrl) {
                    resolvedBaseUrl = resolveFragmentUrl(resolvedBaseUrl, qualityLevelMSLBaseUrl);
                }
            } else if (fragmentBaseUrl.startsWith("..")) {
                // The base URL points to a parent directory of the manifest: drop one path segment per "..".
                StringBuilder resolvedUrl = new StringBuilder(manifestUrl.substring(0, manifestUrl.lastIndexOf("/")));
                // Worked example: a manifest URL ending in /a/b/m.mpd with a base of ../c/ starts
                // from .../a/b. String.split drops the trailing empty part, giving .. and c. Then
                // .. trims the URL to .../a, and c appends to .../a/c. A .. with no slash left to
                // remove is skipped.
                for (final String urlPart : fragmentBaseUrl.split("/")) {
                    if ("..".equals(urlPart)) {
                        final int previousSlashIndex = resolvedUrl.lastIndexOf("/");
                        if (previousSlashIndex >= 0) {
                            resolvedUrl.delete(previousSlashIndex, resolvedUrl.length());
                        }
                    } else {
                        resolvedUrl.append("/");
                        resolvedUrl.append(urlPart);
                    }
                }
                // The trailing slash keeps the last directory in the final step, because
                // constructFragmentUrl cuts at the last slash; without it, .../a/c would lose c.
                resolvedUrl.append("/");
                resolvedBaseUrl = resolvedUrl.toString();
            } else {
                // A relative base that does not start with .. replaces the manifest's file name;
                // for example, .../a/b/m.mpd with video/ gives .../a/b/video/.
                resolvedBaseUrl = constructFragmentUrl(manifestUrl, fragmentBaseUrl);
            }
        }
        // The final step follows the same flag. URI resolution drops the last segment of a base
        // without a trailing slash, so .../a/b with seg.mp4 gives .../a/seg.mp4. String
        // construction also cuts at the last slash.
        return mShouldUseURIBasedBaseURLResolution ?
                resolveFragmentUrl(resolvedBaseUrl, fragmentPath) :
                    constructFragmentUrl(resolvedBaseUrl, fragmentPath);
    }

    @Override
    public Map<String, String> getInitHeaders(final QualityLevel qualityLevel) {
        // Only list-based streams address the init segment by byte range; template streams get an
        // empty map.
        if (!mIsSegmentListBased) {
            return Collections.emptyMap();
        }
        DashQualityLevel dashQualityLevel = (DashQualityLevel) qualityLevel;
        return getFragmentHeaders(dashQualityLevel.mInitRange);
    }

    @Override
    public Map<String, String> getHeaders(final QualityLevel qualityLevel, final int chunkIndex) {
        if (!mIsSegmentListBased) {
            return Collections.emptyMap();
        }
        checkArgument(mManifestAvailable, "Calling getHeaders when the manifest isn't available.");
        // The range is fetched with the chunk index as given and the quality level's bitrate.
        final String chunkRange = mManifestJni.getStreamChunkRange(mAdaptationSetHandle, chunkIndex, qualityLevel.getBitrate());
        return getFragmentHeaders(chunkRange);
    }

    /**
     * Produces a single Range header; for example, a range of 0-999 gives bytes=0-999.
     */
    public final Map<String, String> getFragmentHeaders(String range) {
        return ImmutableMap.<String,String>of("Range", "bytes=" + range);
    }

    /**
     * @return duration of the chunk at the given chunkIndex, in nanoseconds.
     */
    @Override
    public long getChunkDurationInNanos(final int chunkIndex) {
        checkArgument(mManifestAvailable, "Calling getChunkDurationInNanos when the manifest isn't available.");
        final boolean isSegmentTemplate = !mIsSegmentListBased;
        final int fromChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, chunkIndex, isSegmentTemplate);
        // Both indexes come from identical conversions of chunkIndex, so the loop normally adds up
        // one chunk. The checks below reject a negative converted index and, for list-based
        // streams, one at or past mChunkCount.
        final int toChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, chunkIndex, isSegmentTemplate);
        checkNotNull(mManifestJni, "manifestDashJni");
        checkArgument(mManifestTimescale > 0, "timeScale");
        checkArgument(mChunkCount > 0, "chunkCount");
        checkArgument(fromChunkIndex >= 0, "fromChunkIndex");
        checkArgument(toChunkIndex >= 0, "toChunkIndex");
        checkArgument(toChunkIndex >= fromChunkIndex);
        if (mManifestJni.isSegmentListBased(mAdaptationSetHandle)) {
            checkArgument(mChunkCount > toChunkIndex, "toChunkIndex is OOB");
        }

        final boolean useSegmentTemplate = !mManifestJni.isSegmentListBased(mAdaptationSetHandle);
        long totalDuration = 0;
        for (int index = fromChunkIndex; index <= toChunkIndex; index++) {
            totalDuration += useSegmentTemplate
                    ? mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, index)
                    : mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, index);
        }
        // The tick sum is converted to nanoseconds once, after the loop.
        return TimeSpan.nanosecondsFromTimeScale(totalDuration, mManifestTimescale);
    }

    /**
     * @return start time of the chunk at the given chunkIndex, in nanoseconds.
     */
    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        checkArgument(mManifestAvailable, "Calling getChunkTimeInNanos when the manifest isn't available.");
        // List-based streams pass chunkIndex to the durations handle without conversion. Template
        // streams first convert it through DashManifestUtil.convertAbsoluteToRelativeIndex with
        // the template flag set.
        if (mIsSegmentListBased) {
            return TimeSpan.nanosecondsFromTimeScale(mManifestJni
                    .getStreamChunkTimestamp(mDurationsHandle, chunkIndex), mManifestTimescale);
        } else {

            final int chunkIndexToQuery = DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, chunkIndex, true);

            return TimeSpan.nanosecondsFromTimeScale(mManifestJni
                    .getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, chunkIndexToQuery), mManifestTimescale);
        }
    }

    @Override
    public long getChunkTimeOffsetInNanos(final int chunkIndex) {
        checkArgument(mManifestAvailable, "Calling getChunkTimeOffsetInNanos when the manifest isn't available.");
        // List-based chunks report an offset of zero; template streams ask the JNI for the
        // converted chunk's offset.
        if (mIsSegmentListBased) {
            return 0;
        } else {

            final int chunkIndexToQuery = DashManifestUtil.convertAbsoluteToRelativeIndex(
                    mManifestJni, mAdaptationSetHandle, chunkIndex, true);

            return TimeSpan.nanosecondsFromTimeScale(mManifestJni
                    .getStreamChunkTimeOffsetFromSegmentTemplate(mAdaptationSetHandle, chunkIndexToQuery), mManifestTimescale);
        }
    }

    /**
     * Gets last downloadable/playable chunk index.
     */
    public int getLastSegmentIndex() {
        // For example, start number 5 and 10 chunks give 14; with no chunks, the result is one
        // below the start number.
        return mStartSegmentIndex + mChunkCount - 1;
    }

    /**
     * Gets first downloadable/playable chunk index.
     */
    public int getFirstSegmentIndex() {
        return mStartSegmentIndex;
    }

    @Override
    public boolean isOutOfWindow(final int currentChunkIndex) {
        // Here the fourth conversion argument is mIsDynamic, not the template flag used by the
        // time and duration queries. A negative result marks the chunk as outside the window.
        final int index = DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, currentChunkIndex, mIsDynamic);

        return index < 0;
    }

    /**
     * @param currentChunkIndex currentChunkIndex to check if representation has any more downloadable chunks.
     * @return true if current chunk index is last downloadable chunk for this representation.
     */
    @Override
    public boolean isLastDownloadableChunk(final int currentChunkIndex) {
        return isLastPlayableChunk(currentChunkIndex);
    }

    /**
     * @return true if current chunk index is last playable chunk for this representation.
     */
    @Override
    public boolean isLastPlayableChunk(final int currentChunkIndex) {
        // Dynamic streams never report a last chunk, which matches getNumChunks returning
        // Integer.MAX_VALUE for them.
        if (mIsDynamic) {
            return false;
        }
        if (!mIsSegmentListBased) {
            final int chunkIndexToQuery = DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, currentChunkIndex, !mIsSegmentListBased);

            // Template streams compare the converted position; for example, with 10 chunks,
            // position 9 is the last.
            final boolean result = chunkIndexToQuery + 1 == mChunkCount;

            return result;
        }
        // List-based streams treat the index as a position and reject anything outside 0 to
        // mChunkCount - 1 with IllegalArgumentException.
        checkArgument(mChunkCount > 0, "chunkCount");
        checkArgument(currentChunkIndex >= 0, "chunkIndex");
        checkArgument(currentChunkIndex < mChunkCount, "Chunk index should be less than the number of chunks.");
        return mChunkCount - 1 == currentChunkIndex;
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int chunkIndex) {
        // The JNI size lookup takes the converted index and the level's bitrate.
        // getRelativeChunkIndex checks availability and, for static list-based streams, an upper
        // bound.
        final int chunkIndexToQuery = getRelativeChunkIndex(chunkIndex);
        return mManifestJni.getStreamChunkSize(mAdaptationSetHandle, chunkIndexToQuery, qualityLevel.getBitrate());
    }

    @Override
    public double getChunkQualityScore(final QualityLevel qualityLevel, final int chunkIndex) {
        final int chunkIndexToQuery = getRelativeChunkIndex(chunkIndex);
        return mManifestJni.getChunkQualityScore(mAdaptationSetHandle, chunkIndexToQuery, qualityLevel.getBitrate());
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        checkArgument(mManifestAvailable, "Calling getExpectedInitChunkSizeInBytes when the manifest isn't available.");
        // The init size comes from the quality level object, not from a per-chunk JNI call.
        final DashQualityLevel dashQualityLevel = (DashQualityLevel)qualityLevel;
        return dashQualityLevel.getInitSize();
    }

    @Override
    public QualityLevel getClosestQualityLevel(final int unusedChunkIndex, final int expectedThroughputBps) {
        return getClosestQualityLevel(expectedThroughputBps);
    }

    /**
     * @return a real chunk index based on whether the {@link StreamIndex} is segment or segment list. It assumes that
     * the chunk index does make sense for dynamic DASH manifests.
     */
    public final int getRelativeChunkIndex(final int chunkIndex) {
        checkArgument(mManifestAvailable, "Manifest isn't available.");
        // The upper bound applies only to static list-based streams; dynamic and template streams
        // accept any index here.
        checkArgument(mIsDynamic || !mIsSegmentListBased || chunkIndex < mChunkCount, "chunkIndex must be less than mChunkCount except for livestreaming");
        return DashManifestUtil.convertAbsoluteToRelativeIndex(
                mManifestJni, mAdaptationSetHandle, chunkIndex, mIsDynamic);
    }

    /**
     * The index comes from DashManifestUtil.findClosestQualityIndex over the manifest-order array,
     * not the sorted one.
     */
    public DashQualityLevel getClosestQualityLevel(final int expectedThroughputBps) {
        return getQualityLevel(DashManifestUtil.findClosestQualityIndex(mQualityLevels, expectedThroughputBps));
    }

    /**
     * There is no range check; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public DashQualityLevel getQualityLevel(final int qualityLevelIndex) {
        return mQualityLevels[qualityLevelIndex];
    }

    public DashQualityLevel[] getSortedQualityLevels() {
        return mSortedQualityLevels;
    }

    @Override
    public QualityLevel getQualityLevel(final int unusedChunkIndex, final int qualityLevelIndex) {
        return getQualityLevel(qualityLevelIndex);
    }

    @Override
    public QualityLevel getQualityLevel(final int unusedChunkIndex, final QualityLevel qualityLevelHint) {
        // The hint is matched only by its bitrate, through getClosestQualityLevel.
        return getClosestQualityLevel(qualityLevelHint.getBitrate());
    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int unusedChunkIndex, final int bitrateBitsPerSecond) {
        return getQualityLevelLessThanEqual(bitrateBitsPerSecond);
    }

    /**
     * @return the highest quality level at or below the given bitrate, or the lowest quality level if none is.
     */
    public DashQualityLevel getQualityLevelLessThanEqual(final int bitrateBitsPerSecond) {
        checkNotNull(mQualityLevels, "qualityLevels");
        checkArgument(mQualityLevels.length > 0, "qualityLevels should have at least 1 element");
        checkArgument(bitrateBitsPerSecond >= 0, "bitrateBitsPerSecondToFind");
        // One pass tracks two candidates: the lowest bitrate seen, and the highest bitrate at or
        // below the target. With bitrates 300k, 1M and 3M, a target of 2M picks 1M, and a target
        // of 100k falls back to 300k. Because the comparisons are strict, equal bitrates keep the
        // earliest index.
        int lowestBitrate = Integer.MAX_VALUE;
        int bestBitrate = Integer.MIN_VALUE;
        int bestIndex = -1;
        int lowestIndex = -1;
        for (int index = 0; index < mQualityLevels.length; index++) {
            final int bitrate = mQualityLevels[index].getBitrate();
            if (bitrate < lowestBitrate) {
                lowestIndex = index;
                lowestBitrate = bitrate;
            }
            if (bitrate <= bitrateBitsPerSecond && bitrate > bestBitrate) {
                bestIndex = index;
                bestBitrate = bitrate;
            }
        }
        return getQualityLevel(bestIndex < 0 ? lowestIndex : bestIndex);
    }

    /**
     * @return the lowest quality level at or above the given bitrate, or the highest quality level if none is.
     */
    @Override
    public DashQualityLevel getQualityLevelGreaterThanEqual(final int unusedChunkIndex, final int bitrateBitsPerSecond) {
        checkNotNull(mQualityLevels, "qualityLevels");
        checkArgument(mQualityLevels.length > 0, "qualityLevels should have at least 1 element");
        checkArgument(bitrateBitsPerSecond >= 0, "bitrateBitsPerSecondToFind");
        // Mirror of the less-or-equal search. With 300k, 1M and 3M, a target of 2M picks 3M, and a
        // target of 5M falls back to the highest level, 3M. Equal bitrates keep the earliest
        // index.
        int highestBitrate = Integer.MIN_VALUE;
        int bestBitrate = Integer.MAX_VALUE;
        int bestIndex = -1;
        int highestIndex = -1;
        for (int index = 0; index < mQualityLevels.length; index++) {
            final int bitrate = mQualityLevels[index].getBitrate();
            if (bitrate > highestBitrate) {
                highestIndex = index;
                highestBitrate = bitrate;
            }
            if (bitrate >= bitrateBitsPerSecond && bitrate < bestBitrate) {
                bestIndex = index;
                bestBitrate = bitrate;
            }
        }
        return getQualityLevel(bestIndex < 0 ? highestIndex : bestIndex);
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * @return aspect ratio of the display window specified in the manifest
     */
    @Override
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    /**
     * Audio streams get DashAudioQualityLevel. Every other type, including subtitles, images and
     * an unset type, gets DashVideoQualityLevel. The flag passed is true for template-based
     * streams.
     */
    public DashQualityLevel newTypedQualityLevel(final int index) {
        final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, index);
        // mType is null when this runs before initializeIndex sets it, or when the JNI reports no
        // type. A switch on null would throw NullPointerException, so that case is handled first.
        if (mType == null) {
            return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        }

        switch (mType) {
            case AUDIO:
                return new DashAudioQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
            case VIDEO:
            case SUBTITLES: // DashVideoQualityLevel is also used for subtitle quality levels
            default:
                return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        }
    }

    @Override
    public void release() {
        // Only clears the flag; no handle is touched here.
        mManifestAvailable = false;
    }

    /**
     * Convert a Media Time representation to CLOCK TIME (a wall clock timestamp describing the time at which the chunk was generated)
     */
    public long getEncodeTimeMillis(final long mediaTimeMillis) {
        if (mPeriodEncodeTimeEpochMillis == -1) {
            return -1;
        }
        // For example, with a period starting at 10 s and an encode epoch of E, a media time of
        // 12,000 ms becomes E + 2,000.
        final long MediaTimeRelativeToCurrentPeriod = mediaTimeMillis - TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos);
        return MediaTimeRelativeToCurrentPeriod + mPeriodEncodeTimeEpochMillis;
    }

    /**
     * Convert a Clock Time representation to Media Time (the time from the start of the Period)
     */
    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        // An input of -1 is passed through unchanged. Otherwise this inverts getEncodeTimeMillis:
        // E + 2,000 maps back to 12,000 ms for a period starting at 10 s. A stored period encode
        // time of -1 is not checked here.
        if (encodeTimeMillis == -1) {
            return -1;
        }
        final long RelativeEncodeTimeMillis = encodeTimeMillis - mPeriodEncodeTimeEpochMillis;
        return RelativeEncodeTimeMillis + TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos);
    }

    /**
     * Replaces everything after the base's last slash with the fragment; for example,
     * .../a/b/m.mpd with seg.mp4 gives .../a/b/seg.mp4. A base without any slash just gets
     * /fragment appended, and an empty fragment returns the base unchanged.
     */
    public final String constructFragmentUrl(final String baseUrl, final String fragment) {
        checkNotNull(baseUrl, "baseUrl");
        if (Strings.isNullOrEmpty(fragment)) {
            return baseUrl;
        }
        int index = baseUrl.lastIndexOf('/');
        return (index >= 0 ? baseUrl.substring(0, index) : baseUrl) + '/' + fragment;
    }

    /**
     * Resolves by RFC 3986 rules through java.net.URI, so an absolute fragment replaces the base
     * entirely. On a syntax error it logs, reports a fragment-URL-resolution error metric and
     * returns the base, instead of throwing.
     */
    public String resolveFragmentUrl(final String baseUrl, final String fragment) {
        checkNotNull(baseUrl, "baseUrl");
            if (Strings.isNullOrEmpty(fragment)) {
                return baseUrl;
            }
            try {
                return (new URI(baseUrl)).resolve(fragment).toString();
            } catch (URISyntaxException | IllegalArgumentException e) {
                DLog.errorf("Encountered exception while resolving fragmentUrl: %s from baseUrl: %s, exception: %s",
                        fragment,
                        baseUrl,
                        e.getMessage());
                mPmetMetricReporter.reportFragmentURLResolutionErrorMetrics(FragmentURLResolutionPmetMetrics
                        .toReportableString(FragmentURLResolutionPmetMetrics.FRAGMENT_URL_RESOLUTION_ERROR));
                return baseUrl;
            }
        }

    /**
     * Resolves three levels, each against the previous one: the period base URL, then the level
     * passed as adaptationSetBaseUrl, then the fragment. Empty levels are skipped. On a syntax
     * error it logs, reports the same metric as resolveFragmentUrl and returns the period base
     * URL.
     */
    public String getUrl1(final String manifestUrl, final String periodBaseUrl, final String adaptationSetBaseUrl, final String fragmentPath) {
        try {
            URI baseUri = new URI(periodBaseUrl);
            // Adaptation set base URL resolves against period base URL.
            if (!Strings.isNullOrEmpty(adaptationSetBaseUrl)) {
                // For example, a period base ending in /p/ and an adaptation base of v/ give
                // /p/v/, and the fragment seg.mp4 then gives /p/v/seg.mp4.
                baseUri = baseUri.resolve(adaptationSetBaseUrl);
            }

            // Fragment path resolves against the adaptation set base URL.
            if (!Strings.isNullOrEmpty(fragmentPath)) {
                baseUri = baseUri.resolve(fragmentPath);
            }
            return baseUri.toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            DLog.errorf("Encountered exception while resolving fragmentUrl, Manifest: %s, representationBaseUrl: %s, fragmentFile: %s",
                    manifestUrl, adaptationSetBaseUrl, fragmentPath);
            mPmetMetricReporter.reportFragmentURLResolutionErrorMetrics(FragmentURLResolutionPmetMetrics
                    .toReportableString(FragmentURLResolutionPmetMetrics.FRAGMENT_URL_RESOLUTION_ERROR));
            return periodBaseUrl;
        }
    }

    @Override
    public String toString() {
        return mJsonRepresentation != null ? mJsonRepresentation.toString() : "Not yet initialized";
    }

    /**
     * Returns the same object on each call, or null before initializeIndex has run.
     */
    @Override
    public JSONObject toJson() {
        return mJsonRepresentation;
    }
}
