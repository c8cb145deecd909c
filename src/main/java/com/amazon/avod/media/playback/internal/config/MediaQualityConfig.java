/*
 * Holds one shared, immutable set of media quality settings. It registers every tunable through
 * the MediaConfigBase factory methods and keeps the returned ConfigurationValue handles, so values
 * are read when a getter runs rather than when the object is built. Video bitrate caps are grouped
 * three ways: by use (streaming, download, caching), then by codec family (AVC, HEVC, AV1), then
 * by resolution band, and each group maps the LOWEST, LOW, MEDIUM and HIGH qualities to a cap. The
 * two public cap methods pick a value in three steps: getVideoStreamType turns a format string
 * into a stream type, which selects the codec map; getResolutionBitrateMap then picks the band
 * entry; getBitrate finally picks the quality entry. The file also holds audio caps, a data
 * overhead factor, settings for capping quality before the player binds, and per-manifest
 * resolution band caps.
 */
package com.amazon.avod.media.playback.internal.config;

import static com.amazon.avod.media.MediaQuality.HIGH;
import static com.amazon.avod.media.MediaQuality.HIGHEST;
import static com.amazon.avod.media.MediaQuality.LOW;
import static com.amazon.avod.media.MediaQuality.LOWEST;
import static com.amazon.avod.media.MediaQuality.MEDIUM;
import static com.amazon.avod.media.VideoResolution.ResolutionBand.HD;
import static com.amazon.avod.media.VideoResolution.ResolutionBand.HD_1080P;
import static com.amazon.avod.media.VideoResolution.ResolutionBand.SD;
import static com.amazon.avod.media.VideoResolution.ResolutionBand.SUB_SD;
import static com.amazon.avod.media.VideoResolution.ResolutionBand.ULTRA_HD;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Media quality and related data consumption configuration. */
public class MediaQualityConfig extends MediaConfigBase {
    /**
     * The constructor is private, so this eager singleton is the only instance. Every config key
     * is therefore registered once, when the class is first loaded.
     */
    public static final MediaQualityConfig INSTANCE = new MediaQualityConfig();

    /**
     * Used only by getVideoStreamType to map a codec or format string to a VideoStreamType.
     */
    public final ExternalFourCCMapper mExternalFourCCMapper;

    /**
     * Default 0.1. getDataConsumptionOverheadFactor reads it fresh on each call.
     */
    public final ConfigurationValue<Float> mDataConsumptionOverheadFactor;

    // ===quality caps===
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcSDVideoBitrates;
    /**
     * Each of these per-codec, per-band maps has exactly four keys: LOWEST, LOW, MEDIUM and HIGH.
     * HIGHEST never has an entry, and getBitrate depends on that when it falls back to LOW.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAvcUHDVideoBitrates;

    /**
     * The HEVC maps hold the same four keys. Their defaults differ from the AVC ones, for example
     * 120_000 at LOWEST instead of 100_000.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcSDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingHevcUHDVideoBitrates;

    /**
     * The AV1 maps hold the same four quality keys. In the UHD streaming map, every default except
     * LOW's 400_000 matches the HD map.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAv1SDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAv1HDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mStreamingAv1UHDVideoBitrates;

    /**
     * The download maps start from the same defaults as the matching streaming maps, but under
     * separate config keys, so each can be tuned on its own.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcSDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAvcUHDVideoBitrates;

    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcSDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadHevcUHDVideoBitrates;

    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAv1SDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAv1HDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mDownloadAv1UHDVideoBitrates;

    /**
     * The caching maps have lower HIGH defaults than streaming. In each caching map HIGH equals
     * MEDIUM, so choosing HIGH for caching does not raise the cap by default.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcSDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAvcUHDVideoBitrates;

    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcSDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcHDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingHevcUHDVideoBitrates;

    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAv1SDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAv1HDVideoBitrates;
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mCachingAv1UHDVideoBitrates;

    // Audio bitrate caps
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mAudioBitrateCaps;
    /**
     * Same four quality keys as mAudioBitrateCaps. The defaults are 64_000 for LOWEST through
     * MEDIUM and 448_000 for HIGH.
     */
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mSecondaryAudioBitrateCaps;

    // Caps for streaming
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAvcStreamingResolutionBitrateMap;
    /**
     * Each band-to-quality map has the keys SD, HD, HD_1080P and ULTRA_HD. SUB_SD is absent, so
     * getResolutionBitrateMap serves SUB_SD from the SD entry.
     */
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mHevcStreamingResolutionBitrateMap;
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAv1StreamingResolutionBitrateMap;

    // Caps for caching
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAvcCachingResolutionBitrateMap;
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mHevcCachingResolutionBitrateMap;
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAv1CachingResolutionBitrateMap;

    // Caps for downloads
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAvcDownloadResolutionBitrateMap;
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mHevcDownloadResolutionBitrateMap;
    public final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
            mAv1DownloadResolutionBitrateMap;

    //Following configs applied only when secondary audio translation localization feature is on
    public final ConfigurationValue<Boolean> mSecondaryAudioTrackQualityConfigEnabled;

    // Caps for video quality spikes at beginning of playback.
    public final ConfigurationValue<MediaQuality> mQualityCapPrePlayerBind;
    /**
     * A set of session type names read from one semicolon-delimited config string. The defaults
     * come from ContentSessionType constant names.
     */
    public final ConfigurationValue<Set<String>> mSessionTypesToCapQualityPrePlayerBind;

    // Caps for video quality based on resolution band
    public final ConfigurationValue<Boolean> mIsResolutionBandBasedCappingEnabled;
    /**
     * Each manifest band has its own cap setting. The defaults map SUB_SD to SD, SD to SD, and HD,
     * HD_1080P and ULTRA_HD each to HD.
     */
    public final ConfigurationValue<ResolutionBand> mSubSdManifestResolutionBandCap;
    public final ConfigurationValue<ResolutionBand> mSdManifestResolutionBandCap;
    public final ConfigurationValue<ResolutionBand> mHdManifestResolutionBandCap;
    public final ConfigurationValue<ResolutionBand> mHd1080pManifestResolutionBandCap;
    public final ConfigurationValue<ResolutionBand> mUltraHdManifestResolutionBandCap;
    /**
     * Declared as a Map, but it is built as an ImmutableMap keyed by all five manifest bands,
     * including SUB_SD.
     */
    public final Map<ResolutionBand, ConfigurationValue<ResolutionBand>> mManifestTypeToResolutionBandCapMap;

    /**
     * Order matters here. Every per-band quality map must be assigned before the band-keyed maps
     * further down, because those maps store the same map instances. Moving a band-keyed block
     * above its inputs would fail to compile, since it would read a final field that is not yet
     * assigned.
     */
    private MediaQualityConfig() {
        mExternalFourCCMapper = ExternalFourCCMapper.INSTANCE;

        // The 0.1f value is the default if the config store supplies nothing.
        mDataConsumptionOverheadFactor = newFloatConfigValue("DataConsumptionOverheadFactor", 0.1f);

        // ===quality caps===
        final ImmutableMap<MediaQuality, ConfigurationValue<Float>> qualityConfigurations = ImmutableMap.of(
                LOWEST, newFloatConfigValue("LowestQualityOverheadFactor", 0.2f),
                LOW, newFloatConfigValue("LowQualityOverheadFactor", 0.15f),
                MEDIUM, newFloatConfigValue("MediumQualityOverheadFactor", 0.1f),
                HIGH, newFloatConfigValue("HighQualityOverheadFactor", 0.05f)
        );

        // The overhead map is built and passed to Preconditions2 with a blacklist holding only
        // HIGHEST. After this call the local map is not stored or read again.
        Preconditions2.checkFullKeyMappingWithBlacklist(MediaQuality.class, qualityConfigurations, ImmutableSet.of(HIGHEST));

        //when adding new quality settings, don't forget to add overhead percentages to qualityConfigurations

        {
            // Each bare block limits its builder variable to that block, so every group can reuse
            // the name builder without a clash.
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_SDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_SDStreamingLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_SDStreamingMediumVideoBitrate", 800_000));
            builder.put(HIGH, newIntConfigValue("playback_SDStreamingHighVideoBitrate", 2_400_000));

            // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key.
            // Putting the same quality twice in any block would therefore make the class fail to
            // initialise.
            mStreamingAvcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_HDStreamingLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HDStreamingMediumVideoBitrate", 3_000_000));
            // A HIGH default of Integer.MAX_VALUE makes HIGH uncapped for AVC HD streaming. In the
            // SD map HIGH stops at 2_400_000.
            builder.put(HIGH, newIntConfigValue("playback_HDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingAvcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_UHDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_UHDStreamingLowVideoBitrate", 3_000_000));
            builder.put(MEDIUM, newIntConfigValue("playback_UHDStreamingMediumVideoBitrate", 8_000_000));
            builder.put(HIGH, newIntConfigValue("playback_UHDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingAvcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcSDStreamingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcSDStreamingLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcSDStreamingMediumVideoBitrate", 650_000));
            // Unlike the HD and UHD HEVC maps, HIGH in HEVC SD has a finite default of 1_000_000.
            builder.put(HIGH, newIntConfigValue("playback_HevcSDStreamingHighVideoBitrate", 1_000_000));

            mStreamingHevcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcHDStreamingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcHDStreamingLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcHDStreamingMediumVideoBitrate", 1_950_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcHDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingHevcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcUHDStreamingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcUHDStreamingLowVideoBitrate", 1_950_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcUHDStreamingMediumVideoBitrate", 5_000_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcUHDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingHevcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1SDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1SDStreamingLowVideoBitrate", 180_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1SDStreamingMediumVideoBitrate", 400_000));
            // In AV1 SD, HIGH is capped at 800_000. The AV1 HD and UHD maps leave HIGH at
            // Integer.MAX_VALUE.
            builder.put(HIGH, newIntConfigValue("playback_Av1SDStreamingHighVideoBitrate", 800_000));

            mStreamingAv1SDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1HDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1HDStreamingLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1HDStreamingMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1HDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingAv1HDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1UHDStreamingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1UHDStreamingLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1UHDStreamingMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1UHDStreamingHighVideoBitrate", Integer.MAX_VALUE));

            mStreamingAv1UHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_SDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_SDDownloadLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_SDDownloadMediumVideoBitrate", 800_000));
            // This download key is separate from playback_SDStreamingHighVideoBitrate even though
            // both default to 2_400_000. Changing one does not change the other.
            builder.put(HIGH, newIntConfigValue("playback_SDDownloadHighVideoBitrate", 2_400_000));

            mDownloadAvcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_HDDownloadLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HDDownloadMediumVideoBitrate", 3_000_000));
            builder.put(HIGH, newIntConfigValue("playback_HDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadAvcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_UHDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_UHDDownloadLowVideoBitrate", 3_000_000));
            builder.put(MEDIUM, newIntConfigValue("playback_UHDDownloadMediumVideoBitrate", 8_000_000));
            builder.put(HIGH, newIntConfigValue("playback_UHDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadAvcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcSDDownloadLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcSDDownloadLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcSDDownloadMediumVideoBitrate", 650_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcSDDownloadHighVideoBitrate", 1_000_000));

            mDownloadHevcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcHDDownloadLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcHDDownloadLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcHDDownloadMediumVideoBitrate", 1_950_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcHDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadHevcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcUHDDownloadLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcUHDDownloadLowVideoBitrate", 1_950_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcUHDDownloadMediumVideoBitrate", 5_000_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcUHDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadHevcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>>
                    builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1SDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1SDDownloadLowVideoBitrate", 180_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1SDDownloadMediumVideoBitrate", 400_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1SDDownloadHighVideoBitrate", 800_000));

            mDownloadAv1SDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>>
                    builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1HDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1HDDownloadLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1HDDownloadMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1HDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadAv1HDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>>
                    builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1UHDDownloadLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1UHDDownloadLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1UHDDownloadMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1UHDDownloadHighVideoBitrate", Integer.MAX_VALUE));

            mDownloadAv1UHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_SDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_SDCachingLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_SDCachingMediumVideoBitrate", 800_000));
            // HIGH repeats MEDIUM's 800_000. For caching, HIGH and MEDIUM give the same SD cap
            // unless the config is overridden.
            builder.put(HIGH, newIntConfigValue("playback_SDCachingHighVideoBitrate", 800_000));

            mCachingAvcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_HDCachingLowVideoBitrate", 500_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HDCachingMediumVideoBitrate", 3_000_000));
            builder.put(HIGH, newIntConfigValue("playback_HDCachingHighVideoBitrate", 3_000_000));

            mCachingAvcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_UHDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_UHDCachingLowVideoBitrate", 3_000_000));
            builder.put(MEDIUM, newIntConfigValue("playback_UHDCachingMediumVideoBitrate", 3_000_000));
            // In UHD caching, LOW, MEDIUM and HIGH all default to 3_000_000, which matches the HD
            // caching MEDIUM and HIGH values.
            builder.put(HIGH, newIntConfigValue("playback_UHDCachingHighVideoBitrate", 3_000_000));

            mCachingAvcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcSDCachingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcSDCachingLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcSDCachingMediumVideoBitrate", 650_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcSDCachingHighVideoBitrate", 650_000));

            mCachingHevcSDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcHDCachingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcHDCachingLowVideoBitrate", 450_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcHDCachingMediumVideoBitrate", 1_950_000));
            builder.put(HIGH, newIntConfigValue("playback_HevcHDCachingHighVideoBitrate", 1_950_000));

            mCachingHevcHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_HevcUHDCachingLowestVideoBitrate", 120_000));
            builder.put(LOW, newIntConfigValue("playback_HevcUHDCachingLowVideoBitrate", 1_950_000));
            builder.put(MEDIUM, newIntConfigValue("playback_HevcUHDCachingMediumVideoBitrate", 1_950_000));
            // In HEVC UHD caching, every quality above LOWEST defaults to 1_950_000.
            builder.put(HIGH, newIntConfigValue("playback_HevcUHDCachingHighVideoBitrate", 1_950_000));

            mCachingHevcUHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1SDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1SDCachingLowVideoBitrate", 180_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1SDCachingMediumVideoBitrate", 400_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1SDCachingHighVideoBitrate", 400_000));

            mCachingAv1SDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1HDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1HDCachingLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1HDCachingMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1HDCachingHighVideoBitrate", 1_000_000));

            mCachingAv1HDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_Av1UHDCachingLowestVideoBitrate", 100_000));
            builder.put(LOW, newIntConfigValue("playback_Av1UHDCachingLowVideoBitrate", 400_000));
            builder.put(MEDIUM, newIntConfigValue("playback_Av1UHDCachingMediumVideoBitrate", 1_000_000));
            builder.put(HIGH, newIntConfigValue("playback_Av1UHDCachingHighVideoBitrate", 1_000_000));

            mCachingAv1UHDVideoBitrates = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_LowestAudioBitrateCap", 256_000));
            builder.put(LOW, newIntConfigValue("playback_LowAudioBitrateCap", 256_000));
            builder.put(MEDIUM, newIntConfigValue("playback_MediumAudioBitrateCap", 256_000));
            // Primary audio stays at 256_000 for LOWEST through MEDIUM, and only HIGH rises to
            // 448_000.
            builder.put(HIGH, newIntConfigValue("playback_HighAudioBitrateCap", 448_000));

            mAudioBitrateCaps = builder.build();
        }

        {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> builder = ImmutableMap.builder();
            builder.put(LOWEST, newIntConfigValue("playback_LowestSecondaryAudioBitrateCap", 64_000));
            builder.put(LOW, newIntConfigValue("playback_LowSecondaryAudioBitrateCap", 64_000));
            builder.put(MEDIUM, newIntConfigValue("playback_MediumSecondaryAudioBitrateCap", 64_000));
            builder.put(HIGH, newIntConfigValue("playback_HighSecondaryAudioBitrateCap", 448_000));

            mSecondaryAudioBitrateCaps = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mStreamingAvcSDVideoBitrates);
            builder.put(HD, mStreamingAvcHDVideoBitrates);
            // HD_1080P stores the same map instance as HD. Overriding an HD streaming key
            // therefore changes the cap for both bands.
            builder.put(HD_1080P, mStreamingAvcHDVideoBitrates);
            builder.put(ULTRA_HD, mStreamingAvcUHDVideoBitrates);

            // No SUB_SD key is added. A SUB_SD lookup returns null, and getResolutionBitrateMap
            // replaces that null with the SD entry.
            mAvcStreamingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mStreamingHevcSDVideoBitrates);
            builder.put(HD, mStreamingHevcHDVideoBitrates);
            builder.put(HD_1080P, mStreamingHevcHDVideoBitrates);
            builder.put(ULTRA_HD, mStreamingHevcUHDVideoBitrates);

            mHevcStreamingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mStreamingAv1SDVideoBitrates);
            builder.put(HD, mStreamingAv1HDVideoBitrates);
            builder.put(HD_1080P, mStreamingAv1HDVideoBitrates);
            builder.put(ULTRA_HD, mStreamingAv1UHDVideoBitrates);

            mAv1StreamingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mCachingAvcSDVideoBitrates);
            builder.put(HD, mCachingAvcHDVideoBitrates);
            builder.put(HD_1080P, mCachingAvcHDVideoBitrates);
            builder.put(ULTRA_HD, mCachingAvcUHDVideoBitrates);

            // The caching maps follow the same band layout as streaming, and HD_1080P shares the
            // HD caching map.
            mAvcCachingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mCachingHevcSDVideoBitrates);
            builder.put(HD, mCachingHevcHDVideoBitrates);
            builder.put(HD_1080P, mCachingHevcHDVideoBitrates);
            builder.put(ULTRA_HD, mCachingHevcUHDVideoBitrates);

            mHevcCachingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
                    builder = ImmutableMap.builder();
            builder.put(SD, mCachingAv1SDVideoBitrates);
            builder.put(HD, mCachingAv1HDVideoBitrates);
            builder.put(HD_1080P, mCachingAv1HDVideoBitrates);
            builder.put(ULTRA_HD, mCachingAv1UHDVideoBitrates);

            mAv1CachingResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mDownloadAvcSDVideoBitrates);
            builder.put(HD, mDownloadAvcHDVideoBitrates);
            builder.put(HD_1080P, mDownloadAvcHDVideoBitrates);
            builder.put(ULTRA_HD, mDownloadAvcUHDVideoBitrates);

            // The download maps also share the HD map with HD_1080P and leave out SUB_SD.
            mAvcDownloadResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mDownloadHevcSDVideoBitrates);
            builder.put(HD, mDownloadHevcHDVideoBitrates);
            builder.put(HD_1080P, mDownloadHevcHDVideoBitrates);
            builder.put(ULTRA_HD, mDownloadHevcUHDVideoBitrates);

            mHevcDownloadResolutionBitrateMap = builder.build();
        }

        {
            final ImmutableMap.Builder<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> builder =
                    ImmutableMap.builder();
            builder.put(SD, mDownloadAv1SDVideoBitrates);
            builder.put(HD, mDownloadAv1HDVideoBitrates);
            builder.put(HD_1080P, mDownloadAv1HDVideoBitrates);
            builder.put(ULTRA_HD, mDownloadAv1UHDVideoBitrates);

            mAv1DownloadResolutionBitrateMap = builder.build();
        }

        // Registered without keeping a reference
        newIntConfigValue("playback_audioStereoBitrate", 128_000);
        // The returned handle is discarded, so no method here reads this value.
        newIntConfigValue("playback_audioDolbyBitrate", 256_000);

        // Flag for Atmos Selection menu feature
        newBooleanConfigValue("playback_atmosSelectionMenuEnabled", true);

        // Following configs applied only when secondary audio translation localization feature is on
        mSecondaryAudioTrackQualityConfigEnabled = newBooleanConfigValue("playback_secondaryAudioTrackQualityConfigEnabled", true);

        // Configs for video quality spikes at beginning of playback.
        mQualityCapPrePlayerBind = newEnumConfigValue("playback_qualityCapPrePlayerBind", MEDIUM, MediaQuality.class);
        // Default entries are built with name() on the enum constants. Renaming a
        // ContentSessionType constant changes the default set without any other edit.
        mSessionTypesToCapQualityPrePlayerBind = newSemicolonDelimitedStringSetConfigurationValue(
            "playback_sessionTypesToCapQualityPrePlayerBind",
            new String[] {
                ContentSessionType.STREAMING.name(),
                ContentSessionType.STREAMING_CONTINUOUS.name(),
                ContentSessionType.LIVE_CACHE.name()});

        // Defaults to true. The per-band caps below are stored here, but no method in this class
        // reads this flag or those caps.
        mIsResolutionBandBasedCappingEnabled = newBooleanConfigValue("playback_isResolutionBandBasedCappingEnabled",
                true);
        mSubSdManifestResolutionBandCap = newEnumConfigValue("playback_subSdManifestResolutionBandCap", SD,
                ResolutionBand.class);
        mSdManifestResolutionBandCap = newEnumConfigValue("playback_sdManifestResolutionBandCap", SD,
                ResolutionBand.class);
        mHdManifestResolutionBandCap = newEnumConfigValue("playback_hdManifestResolutionBandCap", HD,
                ResolutionBand.class);
        mHd1080pManifestResolutionBandCap = newEnumConfigValue("playback_hd1080pManifestResolutionBandCap", HD,
                ResolutionBand.class);
        // ULTRA_HD manifests default to an HD cap, the same as HD and HD_1080P manifests.
        mUltraHdManifestResolutionBandCap = newEnumConfigValue("playback_ultraHdManifestResolutionBandCap", HD,
                ResolutionBand.class);

        // This builder is declared at constructor scope, outside the bare blocks, so its name
        // stays in scope until the constructor ends.
        final ImmutableMap.Builder<ResolutionBand, ConfigurationValue<ResolutionBand>> builder = ImmutableMap.builder();
        builder.put(SUB_SD, mSubSdManifestResolutionBandCap);
        builder.put(SD, mSdManifestResolutionBandCap);
        builder.put(HD, mHdManifestResolutionBandCap);
        builder.put(HD_1080P, mHd1080pManifestResolutionBandCap);
        builder.put(ULTRA_HD, mUltraHdManifestResolutionBandCap);
        // All five bands are keyed, so a lookup for any of these constants finds an entry.
        mManifestTypeToResolutionBandCapMap = builder.build();
    }

    /**
     * Looks up mediaQuality in bitrateMap and reads the config value. If the quality has no entry,
     * it uses LOW's value instead. HIGHEST is never a key, so getBitrate(HIGHEST, streaming AVC HD
     * map) returns LOW's default of 500_000. The map must contain LOW, or the fallback
     * dereferences null.
     */
    public final int getBitrate(@Nonnull final MediaQuality mediaQuality,
            @Nonnull final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> bitrateMap) {
        final ConfigurationValue<Integer> bitrate = bitrateMap.get(mediaQuality);
        if (bitrate != null) {
            // getValue returns an Integer, which is unboxed to the int result.
            return bitrate.getValue();
        }
        // Fall back to the LOW quality bitrate
        return bitrateMap.get(MediaQuality.LOW).getValue();
    }

    /**
     * @return The percentage of data consumption above the average bitrate made by the video player.
     */
    public float getDataConsumptionOverheadFactor() {
        // Returns the live config value, so a later config update shows up on the next call.
        return mDataConsumptionOverheadFactor.getValue();
    }

    /** Returns the preference configuration corresponding to this ResolutionBand. If no configuration is mapped,
     * it defaults to the SD configuration.
     */
    @Nonnull
    public final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> getResolutionBitrateMap(
        @Nullable final ResolutionBand resolutionBand,
        @Nonnull final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
                resolutionBitrateMap) {

        // A band with no entry, such as SUB_SD, or a null band gives null here.
        final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> preferenceMap =
                resolutionBitrateMap.get(resolutionBand);
        // For example, SUB_SD with mAvcStreamingResolutionBitrateMap returns
        // mStreamingAvcSDVideoBitrates. The SD fallback itself is null only if the caller's map
        // has no SD key; every band map built in this class has one.
        return preferenceMap == null ? resolutionBitrateMap.get(SD) : preferenceMap;
    }

    /**
     * Picks the download cap. Example: MEDIUM quality, an HD-band resolution and an unmapped
     * format give H264, which takes the default AVC branch and lands in
     * mDownloadAvcHDVideoBitrates, so the result is 3_000_000 by default.
     */
    public int getVideoDownloadBitrateCap(@Nullable final MediaQuality mediaQuality,
            @Nullable final VideoResolution videoResolution,
            @Nullable final String mediaFormat) {
        // Integer.MAX_VALUE means no cap. It is returned for a null quality, for HIGHEST, or when
        // no resolution is known, and none of those cases reaches the bitrate maps.
        if (mediaQuality == null || mediaQuality == HIGHEST || videoResolution == null) {
            return Integer.MAX_VALUE;
        } else {
            // Never null, because getVideoStreamType replaces unmapped or rejected formats with
            // H264.
            final VideoStreamType videoStreamType = getVideoStreamType(mediaFormat);
            final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
                    streamTypeToBitrateMap;
            // The switch uses ordinal(), so it depends on the declaration order of
            // VideoStreamType. Reordering or inserting constants changes which codec map is used.
            // Any ordinal other than 1, 2 or 3 takes the AVC maps.
            switch (videoStreamType.ordinal()) {
                // HEVC stream types
                case 1:
                case 2:
                    streamTypeToBitrateMap = mHevcDownloadResolutionBitrateMap;
                    break;
                // AV1 stream type
                case 3:
                    streamTypeToBitrateMap = mAv1DownloadResolutionBitrateMap;
                    break;
                default:
                    streamTypeToBitrateMap = mAvcDownloadResolutionBitrateMap;
            }
            // Chains band selection into quality selection. getResolutionBitrateMap applies the SD
            // fallback first, then getBitrate applies the LOW fallback.
            return getBitrate(mediaQuality, getResolutionBitrateMap(videoResolution.getResolutionBand(),
                    streamTypeToBitrateMap));
        }
    }

    /**
     * Always returns a non-null VideoStreamType, so callers can switch on it directly.
     */
    public final VideoStreamType getVideoStreamType(@Nullable final String mediaFormat) {
        try {
            // mediaFormat is passed unchanged, even when null. Whether the mapper returns null or
            // throws for such input, both outcomes end in H264.
            final VideoStreamType videoStreamType = mExternalFourCCMapper.mapVideoCodecToStreamType(mediaFormat);
            if (videoStreamType != null) {
                return videoStreamType;
            } else {
                // default to H264 when the codec isn't mapped
                return VideoStreamType.H264;
            }
        } catch (final IllegalArgumentException ex) {
            // An IllegalArgumentException from the mapper is treated the same as an unmapped
            // codec, so a bad format string never escapes as an exception.
            return VideoStreamType.H264;
        }
    }

    /**
     * The streaming counterpart of getVideoDownloadBitrateCap, reading the streaming maps.
     * Example: HIGH quality, SD band and AVC give 2_400_000 by default, while HIGH on an HD or
     * HD_1080P band gives Integer.MAX_VALUE, which means uncapped.
     */
    public int getVideoStreamingBitrateCap(@Nullable final MediaQuality mediaQuality,
            @Nullable final VideoResolution videoResolution, @Nullable final String mediaFormat) {
        if (mediaQuality == null || mediaQuality == MediaQuality.HIGHEST || videoResolution == null) {
            return Integer.MAX_VALUE;
        } else {
            final VideoStreamType videoStreamType = getVideoStreamType(mediaFormat);
            final ImmutableMap<ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>>
                    streamTypeToBitrateMap;
            // This switch mirrors the one in getVideoDownloadBitrateCap case for case. Both must
            // change together, or streaming and download would route the same format to different
            // codec maps.
            switch (videoStreamType.ordinal()) {
                // HEVC stream types
                case 1:
                case 2:
                    streamTypeToBitrateMap = mHevcStreamingResolutionBitrateMap;
                    break;
                // AV1 stream type
                case 3:
                    streamTypeToBitrateMap = mAv1StreamingResolutionBitrateMap;
                    break;
                default:
                    streamTypeToBitrateMap = mAvcStreamingResolutionBitrateMap;
            }
            // A SUB_SD resolution is served from the SD streaming map of the selected codec, for
            // example 800_000 for MEDIUM with AVC.
            return getBitrate(mediaQuality, getResolutionBitrateMap(videoResolution.getResolutionBand(),
                    streamTypeToBitrateMap));
        }
    }
}
