/*
 * Wraps a DASH manifest that lives behind a native bridge object and a long handle, and exposes it
 * through the Manifest interface. The constructor does nearly all the work at once. It reads
 * manifest-wide values through the bridge and decides whether multi-period stream indices are
 * needed. It then picks the period with the most streams, builds one StreamIndex per stream slot
 * from it, and derives start and end times, availability start, encryption, HDR and the protection
 * header. Most later methods only search mStreams or return stored fields; a few per-period
 * queries call the bridge again. release frees every stream index and the native manifest, then
 * zeroes the handle so a second call only logs a warning.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.MultiPeriodStreamIndexSynchronizer;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.validation.ImagePeriodView;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing the DASH manifest. Contains a set of alternative encodings, stored in Stream Indices.
 *
 */
public class DashManifest implements Manifest {

    /**
     * Decided only by the first stream of the first period. When true, getManifestHandle reports 0
     * and the manifest start time is taken from segment template chunk timestamps.
     */
    public final boolean mIsSegmentTemplateBased;
    public final boolean mIsPatternTemplateManifest;
    public final boolean mIsHdr;
    public final boolean mIsEncrypted;
    public final boolean mIsDynamic;
    public final boolean mShouldValidateMinimalStreamCountPerPeriod;
    /**
     * Stays -1 when the manifest gives no availability start time; otherwise it holds epoch
     * milliseconds parsed as UTC in the constructor.
     */
    public final long mAvailabilityStartTimeMillis;
    public final TimeSpan mSuggestedFrontMargin;
    /**
     * Highest first-chunk timestamp among audio and video streams, and only for segment template
     * manifests; for any other manifest it is built from 0.
     */
    public final TimeSpan mManifestStartTime;
    /**
     * Built from the smallest stream end timestamp over audio and video streams; if there is no
     * such stream, the Long.MAX_VALUE starting value is kept.
     */
    public final TimeSpan mManifestEndTime;
    public final TimeSpan mDuration;
    public final TimeSpan mTimeshiftBufferDuration;
    public final TimeSpan mMinimumUpdatePeriod;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    /**
     * Null when the bridge returns a null or empty protection header for the chosen DRM scheme.
     */
    public final DashProtectionHeader mProtectionHeader;

    public final DashManifestJni mManifestJni;
    /**
     * Not final because release sets it to 0, and release uses 0 to mean the manifest is already
     * released.
     */
    public long mManifestHandle;
    /**
     * The pattern has no zone or fraction. DateFormat.parse(String) stops once the pattern is
     * matched, so trailing text such as a zone suffix is ignored. The UTC time zone is set only
     * just before parsing in the constructor.
     */
    public final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The flag indicating if multi period manifest should be used for the manifest.
     */
    public final boolean mShouldBeMultiPeriod;
    /**
     * Raw period count from the bridge; it drives the validation and duration loop and is handed
     * to single-period image indices.
     */
    public final int mNumPeriods;
    /**
     * Only periods with a positive duration are added, so this list can be shorter than
     * mNumPeriods and its indices need not match period indices.
     */
    public final List<Long> mPeriodDurationsInMs = new ArrayList<>();

    /**
     * Stream indices of the manifest, one per available stream.
     */
    public StreamIndex[] mStreams;

    /**
     * This flag is set to true if manifest has stitched ads
     */
    public boolean mHasStitchedAds;

    /**
     * Stores the handle before any bridge call, because every later query passes it. Null
     * arguments fail through checkNotNull. A ContentException is thrown when a period lacks audio
     * or video (with validation on), when an image index finds fewer than one period, or when the
     * availability start time can't be parsed.
     */
    public DashManifest(final DashManifestJni manifestJni, final long manifestHandle, final DrmScheme drmScheme,
             final SmoothStreamingPlaybackConfig configuration) throws ContentException {
        mManifestHandle = manifestHandle;
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        final DrmScheme checkedDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(configuration, "config");
        mShouldValidateMinimalStreamCountPerPeriod = mSmoothStreamingPlaybackConfig.mShouldValidateMinimalStreamCountPerPeriod.getValue()
                .booleanValue();

        // Starts at Long.MAX_VALUE so the first audio or video stream end always replaces it in
        // the minimum search below.
        long streamEndTime = Long.MAX_VALUE;

        mMinimumUpdatePeriod = new TimeSpan(mManifestJni.getMinimumUpdatePeriod(mManifestHandle), 10000000L);
        mIsDynamic = mManifestJni.isDynamic(mManifestHandle);
        mIsPatternTemplateManifest = mManifestJni.isPattermTemplateManifest(mManifestHandle);
        final long minUpdatePeriodThresholdMillis = mSmoothStreamingPlaybackConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();
        final boolean multiPeriodManifestSupportForLegacyLiveStreamsEnabled = configuration.getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled();
        final long manifestMinUpdatePeriodMillis = mMinimumUpdatePeriod.getTotalMilliseconds();
        // Whether the manifest is segment template based is decided by the first stream of the first period.
        mIsSegmentTemplateBased = mManifestJni.isSegmentTemplateBased(mManifestJni.getAvailableStream(mManifestHandle, 0, 0));
        // Live manifests use multi-period indices when the configuration flag says so, or when the
        // minimum update period is positive and below the configured threshold. Example: threshold
        // 5000 ms and period 2000 ms gives true; a period of 0 leaves only the flag.
        final boolean shouldEnableMultiPeriodSupportBasedOnLegacyLiveStreams =
                mIsDynamic && ((manifestMinUpdatePeriodMillis > 0 && manifestMinUpdatePeriodMillis < minUpdatePeriodThresholdMillis)
                               || multiPeriodManifestSupportForLegacyLiveStreamsEnabled);

        mNumPeriods = mManifestJni.getPeriodCount(mManifestHandle);
        // Static manifests use multi-period indices only when segment template based and either
        // the config flag is on or there is more than one period.
        final boolean shouldEnableMultiPeriodForSegmentTemplateBasedManifestVod = !mIsDynamic
                && (mSmoothStreamingPlaybackConfig.mUseMultiPeriodForSegmentTemplateBasedManifest.getValue().booleanValue()
                    || mNumPeriods > 1)
                && mIsSegmentTemplateBased;

        mShouldBeMultiPeriod = shouldEnableMultiPeriodSupportBasedOnLegacyLiveStreams || shouldEnableMultiPeriodForSegmentTemplateBasedManifestVod;
        // Seeded with period 0's count, so streamCountPeriodIndex only moves when a later period
        // has strictly more streams. Example: counts [3, 5, 5] give index 1 and max 5. With zero
        // periods the loop is skipped and period 0's count is used.
        int maxStreamCount = mManifestJni.getAvailableStreamCount(mManifestHandle, 0);
        int streamCountPeriodIndex = 0;

        for (int periodIndex = 0; periodIndex < mNumPeriods; ++periodIndex) {
            final int currentCount = mManifestJni.getAvailableStreamCount(mManifestHandle, periodIndex);
            if (currentCount > maxStreamCount) {
                streamCountPeriodIndex = periodIndex;
            }
            maxStreamCount = Math.max(maxStreamCount, currentCount);

            // Every period must contain at least one video and one audio stream. When both are
            // missing, the message names only Video, because video is tested first in the ternary.
            if (mShouldValidateMinimalStreamCountPerPeriod) {

                final String periodId = mManifestJni.getPeriodIdString(mManifestJni.getPeriodHandle(mManifestHandle, periodIndex));

                boolean missingVideoStream = true;
                boolean missingAudioStream = true;
                for (int streamNumber = 0; streamNumber < currentCount; ++streamNumber) {
                    final StreamType type = mManifestJni.getStreamIndexType(
                            mManifestJni.getAvailableStream(mManifestHandle, periodIndex, streamNumber));
                    if (type == StreamType.VIDEO) {
                        missingVideoStream = false;
                    } else if (type == StreamType.AUDIO) {
                        missingAudioStream = false;
                    }
                }
                if (missingVideoStream || missingAudioStream) {
                    throw new ContentException(ContentException.ContentError.MANIFEST_TIMELINE_GAP,
                            String.format(Locale.US, "Period %s: missing %s track", periodId, missingVideoStream ? "Video" : "Audio"),
                            null, null);
                }
            }
            // Period durations come back in the manifest timescale and are stored in milliseconds;
            // non-positive durations are dropped.
            final long getDuration = mManifestJni.getCurrentPeriodDuration(mManifestHandle, periodIndex);
            if (getDuration > 0) {
                mPeriodDurationsInMs.add(new TimeSpan(getDuration,
                    10000000L).getTotalMilliseconds());
            }
        }

        // Sized by the largest period, and each slot is later filled from that period's stream
        // handles, so periods with fewer streams still fit.
        mStreams = new StreamIndex[maxStreamCount];

        ImageStreamIndex imageStreamIndex = null;
        long maxChunkTimestamp = 0;
        for (int streamNumber = 0; streamNumber < mStreams.length; ++streamNumber) {
            final long streamHandle = mManifestJni.getAvailableStream(manifestHandle, streamCountPeriodIndex, streamNumber);
            final StreamType type = mManifestJni.getStreamIndexType(streamHandle);

            // Single-period indices are always tied to period 0's handle, even when their stream
            // handle came from streamCountPeriodIndex.
            final long periodHandle = mManifestJni.getPeriodHandle(manifestHandle, 0);
            if (mShouldBeMultiPeriod) {
                switch (type) {
                    case SUBTITLES:
                        // Subtitle and default multi-period indices start from an empty PeriodView
                        // with a fresh synchronizer; their per-period content is filled in
                        // elsewhere.
                        final SubtitlesMultiPeriodStreamIndex subtitlesMultiPeriodStreamIndex = new SubtitlesMultiPeriodStreamIndex(mManifestJni,
                                mManifestHandle, streamNumber, 10000000L, checkedDrmScheme,
                                RefreshableManifestValidator.RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE);
                        subtitlesMultiPeriodStreamIndex.initialize(new PeriodView(Collections.emptyList(), new MultiPeriodStreamIndexSynchronizer()));
                        mStreams[streamNumber] = subtitlesMultiPeriodStreamIndex;
                        break;
                    case IMAGE:
                        // The image multi-period index is filled field by field here: the period
                        // count, a map from period id to a per-period image index, and a view from
                        // period start time to period id.
                        final ImageMultiPeriodStreamIndex imageMultiPeriodStreamIndex = new ImageMultiPeriodStreamIndex(mManifestJni, mManifestHandle,
                                streamNumber, 10000000L, checkedDrmScheme);
                        imageMultiPeriodStreamIndex.mNumPeriods =
                                imageMultiPeriodStreamIndex.mManifestJni.getPeriodCount(imageMultiPeriodStreamIndex.mManifestHandle);
                        // Guards against a zero or negative count before the per-period loop,
                        // which would otherwise leave the map and view empty.
                        if (imageMultiPeriodStreamIndex.mNumPeriods < 1) {
                            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                                    String.format(Locale.US, "period count is %d : can't be zero or negative",
                                            imageMultiPeriodStreamIndex.mNumPeriods), null, null);
                        }
                        imageMultiPeriodStreamIndex.mImageStreamIndexMap = new HashMap<>();
                        imageMultiPeriodStreamIndex.mImagePeriodView = new ImagePeriodView();
                        for (int periodIndex = 0; periodIndex < imageMultiPeriodStreamIndex.mNumPeriods; ++periodIndex) {
                            final int periodStreamCount = imageMultiPeriodStreamIndex.mManifestJni.getAvailableStreamCount(
                                    imageMultiPeriodStreamIndex.mManifestHandle, periodIndex);
                            final long imagePeriodHandle = imageMultiPeriodStreamIndex.mManifestJni.getPeriodHandle(
                                    imageMultiPeriodStreamIndex.mManifestHandle, periodIndex);
                            // The last period has no following period handle.
                            final long nextPeriodHandle = periodIndex == imageMultiPeriodStreamIndex.mNumPeriods - 1
                                    ? -1L
                                    : imageMultiPeriodStreamIndex.mManifestJni.getPeriodHandle(imageMultiPeriodStreamIndex.mManifestHandle,
                                            periodIndex + 1);
                            final String periodId = imageMultiPeriodStreamIndex.mManifestJni.getPeriodIdString(imagePeriodHandle);
                            // Periods without an id can't be keyed in the map or the view, so they
                            // are skipped with a log entry.
                            if (periodId == null) {
                                DLog.logf("periodId for periodHandle: %d is null", imagePeriodHandle);
                                continue;
                            }

                            int imageStreamNumber = 0;
                            boolean foundImageStream = false;
                            // Finds the first IMAGE stream in this period. If none is found,
                            // imageStreamNumber ends equal to periodStreamCount, which is the
                            // number the log line shows.
                            for (; imageStreamNumber < periodStreamCount; ++imageStreamNumber) {
                                final long candidateStreamHandle = imageMultiPeriodStreamIndex.mManifestJni.getAvailableStream(
                                        imageMultiPeriodStreamIndex.mManifestHandle, periodIndex, imageStreamNumber);
                                if (imageMultiPeriodStreamIndex.mManifestJni.getStreamIndexType(candidateStreamHandle) == StreamType.IMAGE) {
                                    foundImageStream = true;
                                    break;
                                }
                            }
                            if (!foundImageStream) {
                                DLog.logf("cant find the image streamNumber : %d for periodid : %s", imageStreamNumber, periodId);
                                continue;
                            }

                            DLog.logf("found the image streamNumber : %d for periodid : %s", imageStreamNumber, periodId);
                            final long imageStreamHandle = imageMultiPeriodStreamIndex.mManifestJni.getAvailableStream(
                                    imageMultiPeriodStreamIndex.mManifestHandle, periodIndex, imageStreamNumber);
                            // A zero stream handle means the bridge has no adaptation set at that
                            // position, and the period is skipped.
                            if (imageStreamHandle == 0) {
                                DLog.logf("cant find image adaptation set periodIndex : %d, mIndex : %d, periodid: %s",
                                        periodIndex, imageMultiPeriodStreamIndex.mIndex, periodId);
                                continue;
                            }
                            final ImageStreamIndex periodImageStreamIndex = ImageStreamIndex.createImageStreamIndex(
                                    imageMultiPeriodStreamIndex.mManifestJni, imageMultiPeriodStreamIndex.mManifestHandle, imagePeriodHandle,
                                    nextPeriodHandle, imageStreamHandle, imageStreamNumber, true,
                                    imageMultiPeriodStreamIndex.mManifestTimescale, imageMultiPeriodStreamIndex.mDrmScheme,
                                    imageMultiPeriodStreamIndex.mNumPeriods);
                            // Each per-period image index is initialized at once, unlike the
                            // single-period image index, whose initialization waits until all
                            // streams are built.
                            periodImageStreamIndex.initializeIndex();
                            imageMultiPeriodStreamIndex.mImageStreamIndexMap.put(periodId, periodImageStreamIndex);
                            // The period start is converted to nanoseconds with the index's own
                            // timescale; it keys the start-time-to-id map in the image period
                            // view.
                            final long periodStartTimeNanos = TimeSpan.nanosecondsFromTimeScale(
                                    imageMultiPeriodStreamIndex.mManifestJni.getPeriodStartTime(imagePeriodHandle),
                                    imageMultiPeriodStreamIndex.mManifestTimescale);
                            Preconditions.checkNotNull(periodId, "periodId");
                            imageMultiPeriodStreamIndex.mImagePeriodView.mPeriodStartTimeToPeriodIdMap.put(periodStartTimeNanos, periodId);
                        }
                        // The JSON form lists the per-period indices in HashMap value order, which
                        // is not period order.
                        final JSONArray streamIndicesJson = new JSONArray();
                        for (final StreamIndex periodImageStreamIndex : imageMultiPeriodStreamIndex.mImageStreamIndexMap.values()) {
                            streamIndicesJson.put(periodImageStreamIndex.toJson());
                        }
                        imageMultiPeriodStreamIndex.mJsonRepresentation =
                                new JSONObject(Collections.singletonMap("StreamIndices", streamIndicesJson));
                        mStreams[streamNumber] = imageMultiPeriodStreamIndex;
                        break;
                    default:
                        final MultiPeriodStreamIndex multiPeriodStreamIndex = new MultiPeriodStreamIndex(mManifestJni, mManifestHandle,
                                streamNumber, mIsDynamic, 10000000L, checkedDrmScheme);
                        multiPeriodStreamIndex.initialize(new PeriodView(Collections.emptyList(), new MultiPeriodStreamIndexSynchronizer()));
                        mStreams[streamNumber] = multiPeriodStreamIndex;
                        break;
                    }
            } else if (type == StreamType.IMAGE) {
                // Single-period image index. Only the last image stream seen is remembered in
                // imageStreamIndex, and its initializeIndex call is deferred until after the loop.
                mStreams[streamNumber] = ImageStreamIndex.createImageStreamIndex(mManifestJni, mManifestHandle, periodHandle,
                    -1L, streamHandle, streamNumber, true,
                    10000000L, checkedDrmScheme, mNumPeriods);
                imageStreamIndex = (ImageStreamIndex) mStreams[streamNumber];
            } else {
                // Every non-image stream in a single-period manifest becomes a plain DASH stream
                // index bound to period 0.
                mStreams[streamNumber] = DashStreamIndex.createDashIndex(
                    mManifestJni, mManifestHandle, periodHandle, streamHandle, streamNumber, mIsDynamic,
                    10000000L, checkedDrmScheme);
            }

            // Uses the type reported by the built index rather than the raw bridge type to decide
            // which streams bound the start and end times.
            final StreamType streamType = mStreams[streamNumber].getType();
            if (streamType == StreamType.VIDEO || streamType == StreamType.AUDIO) {
                final long streamEndTimestamp = mStreams[streamNumber].getStreamEndTimestampNanos();
                // Keeps the earliest end among audio and video streams, so the manifest ends when
                // its shortest main stream ends. Example: video ending at 600 and audio at 598
                // give 598.
                if (streamEndTimestamp < streamEndTime) {
                    streamEndTime = streamEndTimestamp;
                }
                if (mIsSegmentTemplateBased) {
                    // The manifest start time is the highest first chunk timestamp among audio and video streams.
                    final long chunkTimestamp = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(streamHandle, 0);
                    if (chunkTimestamp > maxChunkTimestamp) {
                        maxChunkTimestamp = chunkTimestamp;
                    }
                }
            }
        }

        // An empty stream array means no stitched ads. Otherwise the flag is true only when the
        // base URL of quality level (0, 0) of the first stream begins with the literal prefix
        // "2@". This step casts that level to DashQualityLevel.
        if (this.mStreams.length == 0) {
            mHasStitchedAds = false;
        } else {
            final String baseUrl = ((DashQualityLevel)this.mStreams[0].getQualityLevel(0, 0)).mBaseUrl;
            mHasStitchedAds = baseUrl != null && baseUrl.startsWith("2@");
        }

        mManifestStartTime = new TimeSpan(maxChunkTimestamp, 10000000L);
        mManifestEndTime = new TimeSpan(streamEndTime);
        // Deferred initialization of the single-period image index, done after the start and end
        // times are computed.
        if (imageStreamIndex != null) {
            imageStreamIndex.initializeIndex();
        }

        mDuration = new TimeSpan(mManifestJni.getManifestDuration(mManifestHandle), 10000000L);
        mTimeshiftBufferDuration = new TimeSpan(mManifestJni.getTimeShiftBufferDepth(mManifestHandle), 10000000L);

        // -1 marks a missing availability start time; a present but unparsable value throws
        // instead of keeping -1.
        long millisecondsFromEpoch = -1L;

        final String availabilityStartTimeUTC = mManifestJni.getAvailabilityStartTimeUTC(mManifestHandle);

        if (!Strings.isNullOrEmpty(availabilityStartTimeUTC)) {
            // Parsing in UTC makes the result independent of the device's default time zone.
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                final Date date = mDateFormat.parse(availabilityStartTimeUTC);
                millisecondsFromEpoch = date.getTime();
            } catch (final ParseException ex) {
                // The failing string and the parse exception are put into the message of the
                // ContentException.
                throw new ContentException(String.format(Locale.US, "Error parsing availabilityStartTime" + " %s : %s", availabilityStartTimeUTC, ex));
            }
        }

        mAvailabilityStartTimeMillis = millisecondsFromEpoch;
        mSuggestedFrontMargin = new TimeSpan(mManifestJni.getFrontMargin(mManifestHandle), 10000000L);

        // Publishes the minimum update period, in seconds, to the shared device resources
        // singleton as a side effect of each construction.
        DeviceResources.Holder.INSTANCE.setMinimumUpdatePeriodInSeconds(mMinimumUpdatePeriod.getTotalSeconds());

        mIsEncrypted = mManifestJni.isEncrypted(mManifestHandle);

        // Must run after mStreams is filled, because getVideoStream searches it; HDR is false when
        // there is no video stream.
        final StreamIndex videoStream = this.getVideoStream();
        mIsHdr = videoStream != null && videoStream.isHdr();

        final String protectionHeader = mManifestJni.getProtectionHeader(mManifestHandle, checkedDrmScheme);
        mProtectionHeader = !Strings.isNullOrEmpty(protectionHeader) ? new DashProtectionHeader(protectionHeader, checkedDrmScheme) : null;
    }

    @Override
    public StreamIndex getAudioStream(final String audioFourCC, final String language) {
        Preconditions.checkNotNull(audioFourCC, "fourCC");

        StreamIndex representativeStreamIndex = null;

        final int buckets = this.getNumStreams();
        int streamWithMinBitrate = -1;
        int streamWithMaxBitrate = -1;
        int minBitrate = Integer.MAX_VALUE;
        int maxBitrate = Integer.MIN_VALUE;

        for (int i = 0; i < buckets; ++i) {
            final StreamIndex streamIndex = mStreams[i];

            if (streamIndex.getType() != StreamType.AUDIO) {
                continue;
            }

            // Treats the first sorted quality level as the lowest bitrate and the last as the
            // highest.
            final QualityLevel[] sortedQualityLevels = streamIndex.getSortedQualityLevels(0);

            if (!audioFourCC.equalsIgnoreCase(sortedQualityLevels[0].getFourCC())) {
                continue;
            }

            if (language != null && !language.equalsIgnoreCase(streamIndex.getLanguage())) {
                continue;
            }

            final QualityLevel minQualityLevel = sortedQualityLevels[0];
            final QualityLevel maxQualityLevel = sortedQualityLevels[sortedQualityLevels.length - 1];

            // Strict comparisons keep the earliest stream when bitrates tie.
            if (minQualityLevel.getBitrate() < minBitrate) {
                streamWithMinBitrate = i;
                minBitrate = minQualityLevel.getBitrate();
            }

            if (maxQualityLevel.getBitrate() > maxBitrate) {
                streamWithMaxBitrate = i;
                maxBitrate = maxQualityLevel.getBitrate();
            }

        }

        int selectedStream = SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()
                             ? streamWithMinBitrate
                             : streamWithMaxBitrate;

        // With no match for the requested language, the method recurses once with a null language;
        // with no match even then, it returns null.
        if (selectedStream < 0 && language != null) {
            // Fall back to any language
            representativeStreamIndex = getAudioStream(audioFourCC, null);
        } else if (selectedStream >= 0) {
            representativeStreamIndex = mStreams[selectedStream];
        }
        return representativeStreamIndex;
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    @Override
    public Set<String> getAvailableAudioLanguages(final String audioFourCc) {
        Preconditions.checkNotNull(audioFourCc, "fourCC");
        final Set<String> audioLanguages = new HashSet<>();

        for (final StreamIndex streamIndex : mStreams) {
            // Process only audio tracks
            if (streamIndex.getType() == StreamType.AUDIO) {
                final QualityLevel[] qualityLevels = streamIndex.getSortedQualityLevels(0);
                if (audioFourCc.equalsIgnoreCase(qualityLevels[0].getFourCC())) {
                    audioLanguages.add(streamIndex.getLanguage().toLowerCase(Locale.US));
                }
            }
        }
        return audioLanguages;
    }

    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        final Set<String> streamlanguages = new HashSet<>();
        for (final StreamIndex streamIndex : mStreams) {
            if (streamIndex.getType() == StreamType.AUDIO) {
                streamlanguages.add(streamIndex.getLanguage().toLowerCase(Locale.US));
            }
        }
        return streamlanguages;
    }

    @Override
    public String getContentDescriptionTypeForCurrentPeriod(final int periodIndex) {
        String contentDescriptionType = null;
        if (periodIndex >= 0) {
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndex);
            contentDescriptionType = mManifestJni.getSupplementalProperty(periodHandle, "urn:amazon:primevideo:contentDescriptionType");
        }

        return contentDescriptionType;
    }

    @Override
    public String getContentIdForCurrentPeriod(final int periodIndex) {
        String contentId = null;
        if (periodIndex >= 0) {
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndex);
            contentId = mManifestJni.getSupplementalProperty(periodHandle, "urn:amazon:primevideo:contentId");
        }

        return contentId;
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        final StreamIndex videoStream = getVideoStream();
        if (videoStream == null) {
            return null;
        }
        final QualityLevel[] qualityLevels = videoStream.getSortedQualityLevels(0);
        return qualityLevels[qualityLevels.length - 1];
    }

    @Override
    public StreamIndex getImageStream() {
        for (final StreamIndex streamIndex : mStreams) {
            if (streamIndex.getType() == StreamType.IMAGE) {
                return streamIndex;
            }
        }
        return null;
    }

    @Override
    public TimeSpan getManifestEndTime() {
        return mManifestEndTime;
    }

    @Override
    public long getManifestHandle() {
        // Segment template based manifests report no handle.
        return mIsSegmentTemplateBased ? 0 : mManifestHandle;
    }

    @Override
    public TimeSpan getManifestStartTime() {
        return mManifestStartTime;
    }

    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinimumUpdatePeriod;
    }

    @Override
    public int getNumPeriods() {
        return mNumPeriods;
    }

    @Override
    public int getNumStreams() {
        return mStreams.length;
    }

    @Override
    public List<Long> getPeriodDurationsInMs() {
        return mPeriodDurationsInMs;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        return mProtectionHeader;
    }

    @Override
    public List<StreamIndex> getStreams() {
        return new ImmutableList.Builder<StreamIndex>().add(mStreams).build();
    }

    @Override
    public StreamIndex getSubtitleStream() {
        for (final StreamIndex streamIndex : mStreams) {
            if (streamIndex.getType() == StreamType.SUBTITLES) {
                return streamIndex;
            }
        }
        return null;
    }

    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFrontMargin;
    }

    @Override
    public List<StreamIndex> getSupportedAudioStreams(final String language, final List<String> supportedAudioCodecs) {
         final ImmutableList.Builder<StreamIndex> audioStreams = new ImmutableList.Builder<StreamIndex>();

        for (final StreamIndex streamIndex : mStreams) {

            // Process only audio tracks
            if (null == streamIndex || streamIndex.getType() != StreamType.AUDIO) {
                continue;
            }

            final QualityLevel[] qualityLevels = streamIndex.getSortedQualityLevels(0);
            if (qualityLevels.length <= 0 || !supportedAudioCodecs.contains(qualityLevels[0].getFourCC())) {
                continue;
            }
            if (language != null && !language.equalsIgnoreCase(streamIndex.getLanguage())) {
                continue;
            }

            audioStreams.add(streamIndex);
        }

        final ImmutableList<StreamIndex> supportedAudio = audioStreams.build();
        // Fall back to supported streams of any language
        if (supportedAudio.isEmpty() && language != null) {
            return getSupportedAudioStreams(null, supportedAudioCodecs);
        }
        return supportedAudio;
    }

    @Override
    public TimeSpan getTimeshiftBufferDuration() {
        return mTimeshiftBufferDuration;
    }

    @Override
    public StreamIndex getVideoStream() {
        for (final StreamIndex streamIndex : mStreams) {
            if (streamIndex.isVideo()) {
                return streamIndex;
            }
        }
        return null;
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        return mShouldBeMultiPeriod;
    }

    @Override
    public boolean hasStitchedAds() {
        return mHasStitchedAds;
    }

    @Override
    public boolean isDynamic() {
        return mIsDynamic;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    @Override
    public boolean isHD() {
        final StreamIndex videoStream = this.getVideoStream();
        if (videoStream == null) {
            return false;
        }
        final QualityLevel[] qualityLevels = videoStream.getSortedQualityLevels(0);
        for (final QualityLevel qualityLevel: qualityLevels) {
            if (((VideoQualityLevel)qualityLevel).isHD()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public Boolean isPatternTemplateManifest() {
        return mIsPatternTemplateManifest;
    }

    @Override
    public void release() {
        if (mManifestHandle != 0) {
            for (final StreamIndex stream : mStreams) {
                stream.release();
            }
            mManifestJni.releaseManifest(mManifestHandle);
            mManifestHandle = 0;
        } else {
            DLog.warnf("Manifest was released before!");
        }
    }
}
