package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.playback.util.LiveLookbackControl;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.media.playback.util.LiveLookbackRoot;
import com.amazon.avod.media.playback.util.LiveLookbackRootMode;
import com.amazon.avod.playbackresource.PlaybackResourcesInterface;
import com.google.common.base.Enums;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.joda.time.Period;

/**
 * The resources a v2 playback-resources (or licence) response gave for a title: playback URLs,
 * rapid-recap URLs and slates, live lookback, low-latency URLs, audit pings, X-Ray metadata,
 * licences, and the error of each resource the service could not give.
 */
public class PlaybackResourcesV2 implements PlaybackResourcesInterface {
    public final String mTitleId;
    public final Optional<AudioVideoUrls> mAudioVideoUrls;
    public final Optional<AudioVideoUrls> mRapidRecapUrls;
    public final List<SlateModel> mSlates;
    public final Optional<XRayFragmentBaseV2> mXrayMetadata;
    public final Optional<PlaybackData> mPlaybackData;
    public final Optional<SyeUrlResponse> mSyeUrlResponse;
    public final ImmutableList<AuditPing> mAuditPings;
    public final Optional<PlayReadyLicenseV2> mPlayReadyLicense;
    public final Optional<WidevineLicenseV2> mWidevineLicenseResource;
    public final ImmutableMap<ResourceV2, Prsv2Error> mErrorsByResource;
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;

    PlaybackResourcesV2(@Nonnull final Builder builder) {
        mTitleId = builder.mTitleId;
        mAudioVideoUrls = Optional.fromNullable(builder.mAudioVideoUrls);
        mRapidRecapUrls = Optional.fromNullable(builder.mRapidRecapUrls);
        mSlates = builder.mSlates == null ? ImmutableList.<SlateModel>of() : builder.mSlates;
        mXrayMetadata = Optional.fromNullable(builder.mXrayMetadata);
        mPlaybackData = Optional.fromNullable(builder.mPlaybackData);
        mSyeUrlResponse = Optional.fromNullable(builder.mSyeUrlResponse);
        mAuditPings = builder.mAuditPings == null ? ImmutableList.<AuditPing>of() : builder.mAuditPings;
        mPlayReadyLicense = Optional.fromNullable(builder.mPlayReadyLicense);
        mWidevineLicenseResource = Optional.fromNullable(builder.mWidevineLicenseResource);
        mErrorsByResource = builder.mErrorsByResource == null ? ImmutableMap.<ResourceV2, Prsv2Error>of() : builder.mErrorsByResource;
    }

    @Override
    public Optional<AudioVideoUrls> getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * Lookback of a live title from its playback data: the maximum lookback, and the lookback
     * control, root and offset when the response has them. LOOKBACK_UNAVAILABLE without playback data.
     */
    @Override
    public LiveLookbackMetadata getLiveLookbackMetadata() {
        if (!mPlaybackData.isPresent()) {
            return LiveLookbackMetadata.LOOKBACK_UNAVAILABLE;
        }
        final Optional<Period> maxLookback = (Optional<Period>) _$$Lambda$FVOcxAZ5mD1I7c0HF2fGu6om0PY.INSTANCE.apply(mPlaybackData.get());
        final long maxLookbackMillis = maxLookback.isPresent() ? toMillis(maxLookback.get()) : -1;
        final Optional<LiveLookbackMetadataResponse> metadata =
                (Optional<LiveLookbackMetadataResponse>) _$$Lambda$vFozrWowkzNRxfajfYGRRF1OrHI.INSTANCE.apply(mPlaybackData.get());
        if (!metadata.isPresent()) {
            return new LiveLookbackMetadata(maxLookbackMillis);
        }
        final LiveLookbackMetadataResponse response = metadata.get();
        return new LiveLookbackMetadata(maxLookbackMillis,
                lookup(LiveLookbackControl.class, response.mLiveLookbackControl),
                lookup(LiveLookbackRootMode.class, response.mLiveLookbackRootMode),
                lookup(LiveLookbackRoot.class, response.mLiveLookbackRoot),
                response.mLiveLookbackOffset == null ? 0 : toMillis(response.mLiveLookbackOffset));
    }

    private static long toMillis(@Nonnull final Period period) {
        return (Long) _$$Lambda$PlaybackResourcesV2$lKFVnwxvmWeXHMnWDxaGzxkCOus.INSTANCE.apply(period);
    }

    private static <E extends Enum<E>> E lookup(final Class<E> type, final Optional<String> name) {
        return name.isPresent() ? Enums.getIfPresent(type, name.get().toUpperCase(Locale.US)).orNull() : null;
    }

    /**
     * The v2 service gives no title rendition; that is a v1 resource.
     */
    @Override
    public Optional<ResponseTitleRendition> getResponseTitleRendition() {
        return Optional.absent();
    }

    @Override
    public Optional<SyeUrlResponse> getSyeUrls() {
        return mSyeUrlResponse;
    }

    /**
     * Collects the parsed resources; the transformations set one resource each from an optional
     * parse result.
     */
    public static class Builder {
        public String mTitleId;
        public AudioVideoUrls mAudioVideoUrls;
        public AudioVideoUrls mRapidRecapUrls;
        public List<SlateModel> mSlates;
        public XRayFragmentBaseV2 mXrayMetadata;
        public PlaybackData mPlaybackData;
        public SyeUrlResponse mSyeUrlResponse;
        public ImmutableList<AuditPing> mAuditPings;
        public PlayReadyLicenseV2 mPlayReadyLicense;
        public WidevineLicenseV2 mWidevineLicenseResource;
        public ImmutableMap<ResourceV2, Prsv2Error> mErrorsByResource;

        public final Function putPlaybackUrlsTransformation = new _$$Lambda$Agzuw88ZiGsLM3ex8DwdxKKo9Ug(this);
        public final Function putRapidRecapPlaybackUrlsTransformation = new _$$Lambda$n_7KP6Ov1avzyZYBdgLz7R0_rTc(this);
        public final Function putXRayMetadata = new _$$Lambda$ww02h4zN96ZcJx2pmS9D_f4OXFY(this);
        public final Function putPlaybackData = new _$$Lambda$kVEpRckjozseNXYxU1vqZF920bc(this);
        public final Function putSyeUrlResponseTransformation = new _$$Lambda$J6JIS2asgmoPYXwmsuiGf0MjP1U(this);

        public Builder setPlayReadyLicense(final PlayReadyLicenseV2 playReadyLicense) {
            return (Builder) new _$$Lambda$My91_HI9D8GkPnRJ1_KCSkIZ3Vw(this).apply(playReadyLicense);
        }

        public Builder setWidevineLicense(final WidevineLicenseV2 widevineLicense) {
            return (Builder) new _$$Lambda$0B0E1aUYlV9tCKTKBzcnIU1mUVc(this).apply(widevineLicense);
        }

        public PlaybackResourcesV2 build() {
            return new PlaybackResourcesV2(this);
        }
    }
}
