/*
 * Holds what one v2 playback-resources response yielded, built in two steps. Callers fill a
 * mutable Builder through its public fields, its five bound transformation functions or its two
 * licence setters, and build freezes that into this object. The constructor turns each single
 * resource into a Guava Optional and each null list or map into an empty one, so those fields are
 * never null. Live lookback is derived on demand from the playback data by chaining the Get
 * functions, PeriodToMillis and an enum lookup. All nested Functions are raw, and each apply casts
 * its Object argument.
 */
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
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joda.time.Period;

/**
 * The resources a v2 playback-resources (or licence) response gave for a title: playback URLs,
 * rapid-recap URLs and slates, live lookback, low-latency URLs, audit pings, X-Ray metadata,
 * licences, and the error of each resource the service could not give.
 */
public class PlaybackResourcesV2 implements PlaybackResourcesInterface {
    /**
     * Copied as is from the builder and may be null; it is the only resource field with no null
     * handling.
     */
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
    /**
     * One entry per resource the response failed to give; empty, not null, when the builder had
     * none.
     */
    public final ImmutableMap<ResourceV2, Prsv2Error> mErrorsByResource;
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;

    /**
     * Package-private, so objects are made through Builder.build; it reads the builder's fields at
     * this moment only.
     */
    PlaybackResourcesV2(@Nonnull final Builder builder) {
        mTitleId = builder.mTitleId;
        mAudioVideoUrls = Optional.fromNullable(builder.mAudioVideoUrls);
        mRapidRecapUrls = Optional.fromNullable(builder.mRapidRecapUrls);
        // Holds the builder's own list object, not a copy, so a later change to that list shows
        // here too; a null becomes an empty list.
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
        // Without playback data there is nothing to read lookback from, so the unavailable
        // constant is returned before any conversion.
        if (!mPlaybackData.isPresent()) {
            return LiveLookbackMetadata.LOOKBACK_UNAVAILABLE;
        }
        final Optional<Period> maxLookback = (Optional<Period>) GetMaxLiveLookback.INSTANCE.apply(mPlaybackData.get());
        // The raw Function returns Object, hence the cast above. An absent maximum becomes -1, and
        // PT1H becomes 3,600,000 ms through PeriodToMillis.
        final long maxLookbackMillis = maxLookback.isPresent() ? toMillis(maxLookback.get()) : -1;
        final Optional<LiveLookbackMetadataResponse> metadata =
                (Optional<LiveLookbackMetadataResponse>) GetLiveLookbackMetadata.INSTANCE.apply(mPlaybackData.get());
        // Without the metadata response only the maximum is known, so the one-argument constructor
        // is used.
        if (!metadata.isPresent()) {
            return new LiveLookbackMetadata(maxLookbackMillis);
        }
        final LiveLookbackMetadataResponse response = metadata.get();
        // Each enum is looked up by name and is null when the name is absent or unknown. A null
        // offset becomes 0 ms; a present one goes through the same Period conversion, so PT30S
        // becomes 30000.
        return new LiveLookbackMetadata(maxLookbackMillis,
                lookup(LiveLookbackControl.class, response.mLiveLookbackControl),
                lookup(LiveLookbackRootMode.class, response.mLiveLookbackRootMode),
                lookup(LiveLookbackRoot.class, response.mLiveLookbackRoot),
                response.mLiveLookbackOffset == null ? 0 : toMillis(response.mLiveLookbackOffset));
    }

    private static long toMillis(@Nonnull final Period period) {
        // Casts the Object result to Long and unboxes it; PeriodToMillis returns a boxed long, so
        // the cast holds.
        return (Long) PeriodToMillis.INSTANCE.apply(period);
    }

    private static <E extends Enum<E>> E lookup(final Class<E> type, final Optional<String> name) {
        // Upper-casing with Locale.US means a name "live" would find a constant LIVE on any device
        // locale. An absent name, or one with no such constant, gives null instead of throwing.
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
        /**
         * Public mutable fields that callers may set directly. The constructor turns a null in any
         * of them into an absent or empty value, except mTitleId.
         */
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

        /**
         * Created with this during builder construction, so each of the five functions is bound to
         * this builder for life and returns it from apply.
         */
        public final Function putPlaybackUrlsTransformation = new PutPlaybackUrls(this);
        public final Function putRapidRecapPlaybackUrlsTransformation = new PutRapidRecapUrls(this);
        public final Function putXRayMetadata = new PutXRayMetadata(this);
        public final Function putPlaybackData = new PutPlaybackData(this);
        public final Function putSyeUrlResponseTransformation = new PutSyeUrlResponse(this);

        /**
         * Makes a new PutPlayReadyLicense per call and casts its Object result back to Builder,
         * which allows chains such as setPlayReadyLicense(a).setWidevineLicense(b).build().
         */
        public Builder setPlayReadyLicense(final PlayReadyLicenseV2 playReadyLicense) {
            return (Builder) new PutPlayReadyLicense(this).apply(playReadyLicense);
        }

        public Builder setWidevineLicense(final WidevineLicenseV2 widevineLicense) {
            return (Builder) new PutWidevineLicense(this).apply(widevineLicense);
        }

        /**
         * Can be called more than once; each call makes a new object from the fields as they
         * stand, and the builder stays usable.
         */
        public PlaybackResourcesV2 build() {
            return new PlaybackResourcesV2(this);
        }
    }

    /**
     * Stateless, so one shared INSTANCE serves every call; apply casts to PlaybackData and returns
     * the field unchanged.
     */
    public static final class GetMaxLiveLookback implements Function {
        public static final GetMaxLiveLookback INSTANCE = new GetMaxLiveLookback();

        @Override
        public final Object apply(Object obj) {
            // Reads mMaxLiveLookback. A null PlaybackData throws NullPointerException.
            return ((PlaybackData) obj).mMaxLiveLookback;
        }
    }

    /**
     * Same shape as GetMaxLiveLookback but reads the lookback metadata field; the caller casts the
     * result to an Optional.
     */
    public static final class GetLiveLookbackMetadata implements Function {
        public static final GetLiveLookbackMetadata INSTANCE = new GetLiveLookbackMetadata();

        @Override
        public final Object apply(Object obj) {
            // Reads mLiveLookbackMetadata. A null PlaybackData throws NullPointerException.
            return ((PlaybackData) obj).mLiveLookbackMetadata;
        }
    }

    /**
     * Stateless and shared; the input must be a Joda-Time Period, and the result is a boxed long.
     */
    public static final class PeriodToMillis implements Function {
        public static final PeriodToMillis INSTANCE = new PeriodToMillis();

        // Converts a period to milliseconds
        @Override
        public final Object apply(Object obj) {
            Period period = (Period) obj;
            // Weeks, days and hours count as fixed lengths, and months or years make toStandardSeconds
            // throw. For example, PT2M30S gives 150 s, which is 150000 ms.
            return TimeUnit.SECONDS.toMillis(period.toStandardSeconds().getSeconds());
        }
    }

    /**
     * Bound at construction to one builder; Builder makes one of these in its field initialisers
     * and exposes it as putPlaybackUrlsTransformation.
     */
    public static final class PutPlaybackUrls implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutPlaybackUrls(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // Returns the captured builder itself, so every call changes one shared builder. A null
            // input sets mAudioVideoUrls to null.
            this.mBuilder.mAudioVideoUrls = (AudioVideoUrls) obj;
            return this.mBuilder;
        }
    }

    /**
     * Built once per builder as putRapidRecapPlaybackUrlsTransformation; an input that is not
     * AudioVideoUrls fails the cast with ClassCastException.
     */
    public static final class PutRapidRecapUrls implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutRapidRecapUrls(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // Fills mRapidRecapUrls, not mAudioVideoUrls, although both hold AudioVideoUrls. Returns
            // the same captured builder.
            this.mBuilder.mRapidRecapUrls = (AudioVideoUrls) obj;
            return this.mBuilder;
        }
    }

    /**
     * Exposed by the builder as putXRayMetadata; the input must be an XRayFragmentBaseV2.
     */
    public static final class PutXRayMetadata implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutXRayMetadata(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            PlaybackResourcesV2.Builder builder = this.mBuilder;
            XRayFragmentBaseV2 xRayFragmentBaseV2 = (XRayFragmentBaseV2) obj;
            // Unlike the other builder setters, a null input throws NullPointerException here. The
            // check runs before the assignment, so mXrayMetadata stays unchanged.
            Objects.requireNonNull(builder);
            Objects.requireNonNull(xRayFragmentBaseV2);
            builder.mXrayMetadata = xRayFragmentBaseV2;
            return builder;
        }
    }

    /**
     * Exposed as putPlaybackData. The field it sets is what getLiveLookbackMetadata reads, so
     * leaving it null makes lookback unavailable.
     */
    public static final class PutPlaybackData implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutPlaybackData(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // Sets mPlaybackData on the captured builder and returns that same builder. A null input
            // is stored as is.
            this.mBuilder.mPlaybackData = (PlaybackData) obj;
            return this.mBuilder;
        }
    }

    /**
     * Exposed as putSyeUrlResponseTransformation; the stored value comes back from getSyeUrls
     * wrapped in an Optional.
     */
    public static final class PutSyeUrlResponse implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutSyeUrlResponse(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // Writes onto the captured builder and hands back that same instance. A null response is
            // stored as null.
            this.mBuilder.mSyeUrlResponse = (SyeUrlResponse) obj;
            return this.mBuilder;
        }
    }

    /**
     * Unlike the five transformation fields, one of these is made for each setPlayReadyLicense
     * call and then dropped.
     */
    public static final class PutPlayReadyLicense implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutPlayReadyLicense(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // Stores the license on the captured builder and returns that same builder. A null input
            // is stored as null.
            this.mBuilder.mPlayReadyLicense = (PlayReadyLicenseV2) obj;
            return this.mBuilder;
        }
    }

    /**
     * Created fresh by each setWidevineLicense call, like its licence sibling.
     */
    public static final class PutWidevineLicense implements Function {
        public final PlaybackResourcesV2.Builder mBuilder;

        public PutWidevineLicense(PlaybackResourcesV2.Builder builder) {
            this.mBuilder = builder;
        }

        @Override
        public final Object apply(Object obj) {
            // A null licence is stored as is and later becomes an absent mWidevineLicenseResource;
            // the same builder comes back for chaining.
            this.mBuilder.mWidevineLicenseResource = (WidevineLicenseV2) obj;
            return this.mBuilder;
        }
    }
}
