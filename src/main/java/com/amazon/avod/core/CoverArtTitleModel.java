/*
 * Holds an immutable description of one title for a cover art view, plus metadata used by actions
 * on that title, and moves it between JSON and Android parcels. Values are first gathered in the
 * public, self-typed Builder. Jackson fills it through the JSON-annotated setters, and CREATOR
 * fills it by writing the builder's fields directly. The constructor then validates those values
 * and derives the image URL set. Once built, every field is final and read through getters.
 * writeToParcel and CREATOR.createFromParcel must handle fields in exactly the same order, because
 * a Parcel stores values by position, not by name.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.core.util.ParcelableUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ParcelUtils;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A data structure to hold a model for a title with the information needed to display on a cover art view, and additional information to facilitate
 * the various actions that can be taken from the cover art view
 *
 */
@JsonDeserialize(builder = CoverArtTitleModel.Builder.class)
public class CoverArtTitleModel implements Parcelable, Serializable {
    /**
     * Always non-null and non-empty: the constructor rejects a null or empty builder title id
     * before copying it here.
     */
    public final String mAsin;
    /**
     * Either null or a non-empty string; the last check in the constructor throws
     * IllegalArgumentException for "".
     */
    public final String mRawImageUrl;
    /**
     * Never null: it is taken from the builder, built from mRawImageUrl, or built empty, in that
     * order of preference.
     */
    public final TitleImageUrls mTitleImageUrls;
    public final String mTitle;
    public final Optional<String> mSeriesTitle;
    public final Optional<Integer> mEpisodeNumber;
    public final Optional<Integer> mSeasonNumber;
    public final Optional<String> mSeasonTitleId;
    public final String mDescription;
    public final Optional<String> mSynopsis;
    /**
     * Kept as a CharSequence rather than a String so that parceling through TextUtils can carry
     * styled text along with the characters.
     */
    public final Optional<CharSequence> mOffersString;
    public final ContentType mContentType;
    public final Optional<String> mRegulatoryRating;
    /**
     * Filled from the builder's mPublicReleaseDate, which JSON sets through the
     * "publicReleaseDate" property.
     */
    public final Optional<Long> mReleaseDateEpochMillis;
    /**
     * Filled from the JSON property "runtimeMillis" through setTitleLengthMillis.
     */
    public final Optional<Long> mTitleLengthMillis;
    public final Optional<String> mAmazonMaturityRating;
    public final boolean mIsAdultContent;
    /**
     * Holds -1 when no rating was set, because the builder defaults it to -1 and the setter takes
     * only non-negative values.
     */
    public final double mAmazonAverageRating;
    /**
     * Holds -1 when no count was set, following the same default rule as mAmazonAverageRating.
     */
    public final int mAmazonRatingsCount;
    /**
     * Defaults to -1 in the builder and has no setter, so JSON input never changes it.
     */
    public final double mImdbRating;
    public final ImmutableList<String> mStarringCast;
    public final boolean mShowHdEmblem;
    public final boolean mShowPrimeEmblem;
    public final boolean mHasSubtitles;
    public final boolean mHasXray;
    public final boolean mHasServerSideDescription;
    public final ImmutableMap<String, String> mAnalytics;

    // Additional fields for performing actions on this title
    public final String mHeroImageUrl;
    public final Optional<String> mSeasonHeroImageUrl;
    public final Optional<String> mSeasonTitle;
    /**
     * Never written to a parcel, so a model rebuilt by CREATOR always has this absent.
     */
    public final Optional<Object> mPlaybackMetadata;
    public final boolean mIsPlayable;
    public final Optional<Object> mUserEntitlementMetadata;
    public final Optional<String> mMaturityRatingColor;
    public final Optional<String> mEntityType;
    public final Optional<Object> mRemoveAction;
    public final ImmutableMap<String, String> mCascadeAnalytics;

    /**
     * Indicates that a rating is unknown. A negative number is used because 0 is a valid number.
     */
    public static final int UNKNOWN_RATING = -1;

    /**
     * @param builder the builder holding the values of this title
     */
    public CoverArtTitleModel(@Nonnull final Builder<?> builder) {
        // required fields
        checkArgument(!Strings.isNullOrEmpty(builder.mTitleId), "titleId cannot be null or empty");
        // The checkArgument just above guarantees a non-empty id at this point, so mAsin never
        // needs a null check.
        mAsin = builder.mTitleId;
        // The title has no builder default, so a builder whose setTitle was never called fails
        // here with a NullPointerException.
        mTitle = checkNotNull(builder.mTitle, "builder.mTitle");
        mSeriesTitle = checkNotNull(builder.mSeriesTitle, "builder.mSeriesTitle");
        mEpisodeNumber = builder.mEpisodeNumber;
        mSeasonNumber = builder.mSeasonNumber;
        mSeasonTitleId = checkNotNull(builder.mSeasonTitleId, "builder.mSeasonTitleId");
        mSeasonTitle = checkNotNull(builder.mSeasonTitle, "builder.mSeasonTitle");
        mDescription = checkNotNull(builder.mDescription, "builder.mDescription");
        mSynopsis = checkNotNull(builder.mSynopsis, "builder.mSynopsis");
        mOffersString = checkNotNull(builder.mOffersString, "builder.mOffersString");
        mContentType = checkNotNull(builder.mContentType, "builder.mContentType");
        mRegulatoryRating = checkNotNull(builder.mRegulatoryRating, "builder.mRegulatoryRating");
        // The builder field name differs from this one, but it holds the same epoch-millisecond
        // value.
        mReleaseDateEpochMillis = checkNotNull(builder.mPublicReleaseDate, "builder.mPublicReleaseDate");
        mTitleLengthMillis = checkNotNull(builder.mTitleLengthMillis, "builder.mTitleLengthMillis");
        mAmazonMaturityRating = checkNotNull(builder.mAmazonMaturityRating, "builder.mAmazonMaturityRating");

        /*
         * Merge mRawImageUrl from builder with the mTitleImageUrls data structure
         */
        mRawImageUrl = builder.mRawImageUrl;
        // The builder's explicit TitleImageUrls wins even when a raw URL is also set. In that case
        // the raw URL is kept in mRawImageUrl but not added to the set.
        if (builder.mTitleImageUrls != null) {
            mTitleImageUrls = builder.mTitleImageUrls;
        } else if (mRawImageUrl != null) {
            // With only a raw URL, for example "img", the set is built with one TITLE entry mapped
            // to "img".
            mTitleImageUrls = new TitleImageUrls.Builder()
                    .addImageUrl(TitleImageUrls.ImageUrlType.TITLE, mRawImageUrl)
                    .build();
        } else {
            // With neither source, an empty set is built, so getTitleImageUrls never returns null.
            mTitleImageUrls = new TitleImageUrls.Builder().build();
        }
        // Sanity check
        checkNotNull(mTitleImageUrls, "mTitleImageUrls");

        // Unlike most fields, the hero image is neither null-checked nor wrapped in an Optional,
        // so null passes through.
        mHeroImageUrl = builder.mHeroImageUrl;
        mSeasonHeroImageUrl = checkNotNull(builder.mSeasonHeroImageUrl, "builder.mSeasonHeroImageUrl");
        mIsAdultContent = builder.mIsAdultContent;
        // The value is copied as-is, so a value written straight into the builder field, as
        // CREATOR does, skips the setter's non-negative check.
        mAmazonAverageRating = builder.mAmazonAverageRating;
        mAmazonRatingsCount = builder.mAmazonRatingsCount;
        mImdbRating = builder.mImdbRating;
        // The builder defaults this to an empty list, so it is null only if a caller assigned null
        // to the public field.
        mStarringCast = checkNotNull(builder.mStarringCast, "builder.mStarringCast");
        mShowHdEmblem = builder.mShowHdEmblem;
        mShowPrimeEmblem = builder.mShowPrimeEmblem;
        mHasSubtitles = builder.mHasSubtitles;
        mHasXray = builder.mHasXray;
        mHasServerSideDescription = builder.mHasServerSideDescription;
        // The two analytics maps default to empty in the builder and are only null if assigned
        // directly.
        mAnalytics = checkNotNull(builder.mAnalytics, "builder.mAnalytics");
        mCascadeAnalytics = checkNotNull(builder.mCascadeAnalytics, "builder.mCascadeAnalytics");
        mEntityType = checkNotNull(builder.mEntityType, "builder.mEntityType");
        mPlaybackMetadata = checkNotNull(builder.mPlaybackMetadata, "builder.mPlaybackMetadata");
        mIsPlayable = builder.mIsPlayable;
        mUserEntitlementMetadata = checkNotNull(builder.mUserEntitlementMetadata, "builder.mUserEntitlementMetadata");
        mRemoveAction = checkNotNull(builder.mRemoveAction, "builder.mRemoveAction");
        mMaturityRatingColor = checkNotNull(builder.mMaturityRatingColor, "builder.mMaturityRatingColor");
        // Checked last, after the image set has already been derived. An empty raw URL therefore
        // still fails construction, for example with setRawImageUrl("").
        checkArgument(mRawImageUrl == null || !mRawImageUrl.isEmpty(), "RawImageUrl cannot be an empty string");
    }

    /**
     * Use this builder to create an instance
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        /**
         * All fields are public so that CREATOR can assign them directly. The constructor's checks
         * are then the only validation that runs on parcel data.
         */
        public String mTitleId;
        public String mRawImageUrl;
        public TitleImageUrls mTitleImageUrls;
        public String mTitle;
        /**
         * Optional fields default to absent, so callers only set what they know, and the
         * constructor's null checks pass unless null is assigned directly.
         */
        public Optional<String> mSeriesTitle = Optional.absent();
        public Optional<String> mSeasonTitle = Optional.absent();
        public Optional<Integer> mEpisodeNumber = Optional.absent();
        public Optional<Integer> mSeasonNumber = Optional.absent();
        public String mDescription;
        public Optional<String> mSeasonTitleId = Optional.absent();
        public Optional<String> mSynopsis = Optional.absent();
        public Optional<CharSequence> mOffersString = Optional.absent();
        public Optional<String> mRegulatoryRating = Optional.absent();
        public Optional<Long> mPublicReleaseDate = Optional.absent();
        public Optional<Long> mTitleLengthMillis = Optional.absent();
        public Optional<String> mAmazonMaturityRating = Optional.absent();
        /**
         * This is the only Optional setter input that is wrapped from a nullable String rather
         * than passed in as an Optional.
         */
        public Optional<String> mSeasonHeroImageUrl = Optional.absent(); // Deprecated field
        public boolean mIsAdultContent;
        public String mHeroImageUrl;
        /**
         * The -1 defaults for the three ratings equal UNKNOWN_RATING and mark a value as never
         * set.
         */
        public double mAmazonAverageRating = -1;
        public int mAmazonRatingsCount = -1;
        public double mImdbRating = -1;
        public ImmutableList<String> mStarringCast = ImmutableList.of();
        public boolean mShowHdEmblem;
        public boolean mShowPrimeEmblem;
        public boolean mHasSubtitles;
        public boolean mHasXray;
        public boolean mHasServerSideDescription;
        /**
         * This has no default, so a builder without a content type fails in the constructor.
         */
        public ContentType mContentType;
        public ImmutableMap<String, String> mAnalytics = ImmutableMap.of();
        public ImmutableMap<String, String> mCascadeAnalytics = ImmutableMap.of();
        public Optional<String> mEntityType = Optional.absent();
        public Optional<Object> mPlaybackMetadata = Optional.absent();
        public boolean mIsPlayable;
        public Optional<Object> mUserEntitlementMetadata = Optional.absent();
        public Optional<Object> mRemoveAction = Optional.absent();
        public Optional<String> mMaturityRatingColor = Optional.absent();

        /**
         * A public no-argument constructor lets Jackson create the builder before calling the
         * annotated setters.
         */
        public Builder() {
            // Empty
        }

        /**
         * @param averageRating must be non-negative
         */
        @Nonnull
        @JsonProperty("amazonAverageRating")
        public T setAmazonAverageRating(double averageRating) {
            Preconditions2.checkNonNegative(averageRating, "averageRating");
            mAmazonAverageRating = averageRating;
            // The unchecked cast returns the concrete builder subtype T, so a subclass builder can
            // chain its own setters after these inherited ones.
            return (T) this;
        }

        @Nonnull
        @JsonProperty("amazonMaturityRating")
        public T setAmazonMaturityRating(@Nonnull final Optional<String> amazonMaturityRating) {
            mAmazonMaturityRating = checkNotNull(amazonMaturityRating, "amazonMaturityRating");
            return (T) this;
        }

        /**
         * @param ratingsCount must be non-negative
         */
        @Nonnull
        @JsonProperty("amazonRatingsCount")
        public T setAmazonRatingsCount(int ratingsCount) {
            // The minimum passed is 0, so a count of 0 is allowed and means "rated by no one", not
            // unknown.
            Preconditions2.checkAtLeast(ratingsCount, 0, "ratingsCount");
            mAmazonRatingsCount = ratingsCount;
            return (T)this;
        }

        /**
         * @param titleId unique id of the title
         */
        @Nonnull
        @JsonProperty("id")
        public T setAsin(String titleId) {
            // Only null is rejected here. An empty id is accepted but makes the constructor throw
            // later. JSON maps "id" to this setter.
            mTitleId = checkNotNull(titleId, "asin");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("contentType")
        public T setContentType(@Nonnull final ContentType contentType) {
            mContentType = checkNotNull(contentType, "contentType");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("accessibilityDescription")
        public T setDescription(final String description) {
            // JSON supplies this value under the property "accessibilityDescription", not
            // "description".
            mDescription = checkNotNull(description, "description");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("entityType")
        public T setEntityType(@Nonnull final Optional<String> entityType) {
            mEntityType = checkNotNull(entityType, "entityType");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("episodeNumber")
        public T setEpisodeNumber(@Nonnull final Optional<Integer> episodeNumber) {
            mEpisodeNumber = checkNotNull(episodeNumber, "episodeNumber");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("hasServerSideDescription")
        public T setHasServerSideDescription(final boolean hasServerSideDescription) {
            mHasServerSideDescription = hasServerSideDescription;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("hasSubtitles")
        public T setHasSubtitles(final boolean hasSubtitles) {
            mHasSubtitles = hasSubtitles;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("hasXray")
        public T setHasXray(final boolean hasXray) {
            mHasXray = hasXray;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("heroImageUrl")
        public T setHeroImageUrl(final String heroImageUrl) {
            // Null is accepted, matching the unchecked copy in the constructor.
            mHeroImageUrl = heroImageUrl;
            return (T) this;

        }

        @Nonnull
        @JsonProperty("isAdultContent")
        public T setIsAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("maturityRatingColor")
        public T setMaturityRatingColor(@Nonnull final Optional<String> maturityRatingColor) {
            mMaturityRatingColor = checkNotNull(maturityRatingColor, "maturityRatingColor");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("publicReleaseDate")
        public T setPublicReleaseDate(final Optional<Long> releaseDateEpochMillis) {
            // The value is stored under the builder's mPublicReleaseDate name and ends up in
            // mReleaseDateEpochMillis.
            mPublicReleaseDate = checkNotNull(releaseDateEpochMillis, "publicReleaseDate");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("rawImageUrl")
        public T setRawImageUrl(final String mRawImageUrl) {
            // There is no check here. Null means "no raw URL", while "" is accepted now and
            // rejected when the model is built.
            this.mRawImageUrl = mRawImageUrl;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("regulatoryRating")
        public T setRegulatoryRating(@Nonnull final Optional<String> regulatoryRating) {
            mRegulatoryRating = checkNotNull(regulatoryRating, "regulatoryRating");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("removeAction")
        public T setRemoveAction(@Nonnull final Optional<Object> removeActionAction) {
            mRemoveAction = checkNotNull(removeActionAction, "removeAction");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("seasonHeroImageUrl")
        public T setSeasonHeroImageUrl(final String heroImageUrl) {
            // Null becomes absent, so JSON that omits this property or sends null yields the same
            // result.
            mSeasonHeroImageUrl = Optional.fromNullable(heroImageUrl);
            return (T) this;

        }

        @Nonnull
        @JsonProperty("seasonNumber")
        public T setSeasonNumber(@Nonnull final Optional<Integer> seasonNumber) {
            mSeasonNumber = checkNotNull(seasonNumber, "seasonNumber");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("seasonTitle")
        public T setSeasonTitle(@Nonnull final Optional<String> seasonTitle) {
            mSeasonTitle = checkNotNull(seasonTitle, "seasonTitle");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("seasonTitleId")
        public T setSeasonTitleId(@Nonnull final Optional<String> seasonTitleId) {
            mSeasonTitleId = checkNotNull(seasonTitleId, "seasonTitleId");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("seriesTitle")
        public T setSeriesTitle(@Nonnull final Optional<String> seriesTitle) {
            mSeriesTitle = checkNotNull(seriesTitle, "seriesTitle");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("showPrimeEmblem")
        public T setShowPrimeEmblem(final boolean showPrimeEmblem) {
            mShowPrimeEmblem = showPrimeEmblem;
            return (T) this;
        }

        @Nonnull
        @JsonProperty("starringCast")
        public T setStarringCast(@Nonnull final ImmutableList<String> starringCast) {
            mStarringCast = checkNotNull(starringCast, "starringCast");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("synopsis")
        public T setSynopsis(@Nonnull final Optional<String> synopsis) {
            mSynopsis = checkNotNull(synopsis, "synopsis");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("title")
        public T setTitle(final String title) {
            // Rejecting null here reports the bad input at the setter instead of at construction.
            mTitle = checkNotNull(title, "title");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("titleImageUrls")
        public T setTitleImageUrls(final TitleImageUrls titleImageUrls) {
            // Setting this makes the constructor ignore the raw URL when it builds the image set.
            mTitleImageUrls = checkNotNull(titleImageUrls, "titleImageUrls");
            return (T) this;
        }

        @Nonnull
        @JsonProperty("runtimeMillis")
        public T setTitleLengthMillis(@Nonnull final Optional<Long> titleLengthMillis) {
            // JSON calls this setter with the "runtimeMillis" value.
            mTitleLengthMillis = checkNotNull(titleLengthMillis, "titleLengthMillis");
            return (T) this;
        }
    }

    /**
     * Returns a new Builder
     *
     * @return A new {@link CoverArtTitleModel.Builder} object.
     */
    @Nonnull
    public static Builder<?> newBuilder() {
        // A raw Builder is created and returned as Builder<?>, so the setters return the builder
        // itself.
        return new Builder();
    }

    /**
     * Retrieves the amazon average rating for the given asin
     *
     * @return The amazon rating or -1 if the rating is unknown
     */
    public double getAmazonAverageRating() {
        // The value is -1 unless a non-negative rating was set or one was read from a parcel.
        return mAmazonAverageRating;
    }

    @Nonnull
    public Optional<String> getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    /**
     * Retrieves the total amount of amazon ratings for the given asin
     * @return The total amount of ratings in amazon or -1 if the amount is unknown
     */
    public int getAmazonRatingsCount() {
        return mAmazonRatingsCount;
    }

    /**
     * @return any sort of key-value pairs enable Analytics Interaction Events to be reported for this title.
     */
    public ImmutableMap<String, String> getAnalytics() {
        return mAnalytics;
    }

    /**
     * @return title identifier for this title.  If the title is episodic, this will be the title id of the episode.
     */
    public String getAsin() {
        // Always non-empty, because construction fails otherwise.
        return mAsin;
    }

    /**
     * Get the cascade analytics associated with this title model.
     * @return The cascade analytics
     */
    public ImmutableMap<String, String> getCascadeAnalytics() {
        return mCascadeAnalytics;
    }

    /**
     * @return the content type of this title
     */
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return a short one sentence description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get the entitytype associated with this title model.
     *
     * @return entity type
     */
    public Optional<String> getEntityType() {
        return mEntityType;
    }

    /**
     * Returns the episode number for this model, if present.
     * @return The episode number
     */
    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /**
     * @deprecated please use {@link #getTitleImageUrls()}
     *
     * @return the HeroImageUrl of this title
     */
    @Deprecated
    public String getHeroImageUrl() {
        // May be null, because the builder value is copied unchecked.
        return mHeroImageUrl;
    }

    /**
     * @return imdb rating for this title
     */
    public double getImdbRating() {
        // The value is -1 unless it was assigned directly to the builder field, for example by
        // CREATOR.
        return mImdbRating;
    }

    /**
     * Determines if this cover art model represents a playable item.
     *
     * @return true if the model represents a playable item, false otherwise
     */
    public boolean getIsPlayable() {
        return mIsPlayable;
    }

    /**
     * Returns the maturity rating color for this model.
     *
     * @return A string of the maturity rating color, if present
     */
    @Nonnull
    public Optional<String> getMaturityRatingColor() {
       return mMaturityRatingColor;
    }

    /**
     * @return the current purchase offering information for the title
     */
    public Optional<CharSequence> getOffersString() {
        return mOffersString;
    }

    /**
     * @return the playback metadata of this title model, if present
     */
    public Optional<Object> getPlaybackMetadata() {
        return mPlaybackMetadata;
    }

    /**
     * @deprecated please use {@link #getTitleImageUrls()}
     *
     * @return the RawImageUrl of this title
     */
    @Deprecated
    public String getRawImageUrl() {
        // Either null or non-empty; this is only the raw source, and getTitleImageUrls may hold an
        // explicitly supplied set instead.
        return mRawImageUrl;
    }

    /**
     * @return the regulatory rating for a title
     */
    public Optional<String> getRegulatoryRating() {
        return mRegulatoryRating;
    }

    /**
     * @return the release date of this title
     */
    public Optional<Long> getReleaseDateEpochMillis() {
        return mReleaseDateEpochMillis;
    }

    /**
     * @return the remove action
     */
    @Nonnull
    public Optional<Object> getRemoveAction() {
        return mRemoveAction;
    }

    /**
     * @deprecated Please use getTitleImageUrls().
     * @return the SeasonHeroImageUrl of this title
     */
    @Nonnull
    @Deprecated
    public Optional<String> getSeasonHeroImageUrl() {
        // Absent when the builder setter received null or was never called.
        return mSeasonHeroImageUrl;
    }

    /**
     * Returns the season number for this model, if present.
     * @return The season number
     */
    public Optional<Integer> getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Returns the season title for this model, if present.
     *
     * @return The season title
     */
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    /**
     * Returns the season title id for this model, if present.
     *
     * @return the season titleId
     */
    @Nonnull
    public Optional<String> getSeasonTitleId() {
        return mSeasonTitleId;
    }

    /**
     * @return the series title, if present
     */
    public Optional<String> getSeriesTitle() {
        return mSeriesTitle;
    }

    /**
     * @return the primary cast of this title
     */
    public ImmutableList<String> getStarringCast() {
        return mStarringCast;
    }

    /**
     * @return a synposis for this title
     */
    public Optional<String> getSynopsis() {
        return mSynopsis;
    }

    /**
     * @return A String representing the title's name for displaying.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the image urls of this title
     */
    @Nonnull
    public TitleImageUrls getTitleImageUrls() {
        // Never null, because of the constructor's fallback to an empty set.
        return mTitleImageUrls;
    }

    /**
     * @return the title's length, in milliseconds
     */
    @Nonnull
    public Optional<Long> getTitleLengthMillis() {
        return mTitleLengthMillis;
    }

    /**
     * @return the user entitlement metadata of this title, if present
     */
    public Optional<Object> getUserEntitlementMetadata() {
        return mUserEntitlementMetadata;
    }

    public boolean hasServerSideDescription() {
        return mHasServerSideDescription;
    }

    public boolean hasSubtitles() {
        return mHasSubtitles;
    }

    public boolean hasXray() {
        return mHasXray;
    }


    /**
     * @return if this title is an adult content
     */
    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    /**
     * @return Should we show HD emblem?
     */
    public boolean showHdEmblem() {
        return mShowHdEmblem;
    }

    /**
     * @return Should we show Prime emblem?
     */
    public boolean showPrimeEmblem() {
        return mShowPrimeEmblem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object thatObject) {
        // Check for reference equality
        if (thatObject == this) {
            // Same-instance shortcut; the field comparisons below would also return true.
            return true;
        }
        // instanceof makes a null argument return false. It also lets an instance of a subclass
        // compare equal when the listed fields match.
        if (!(thatObject instanceof CoverArtTitleModel)) {
            return false;
        }

        // The negated chain of ORs returns true only if every listed field matches. Primitives are
        // boxed, so the doubles compare through Double.equals: two NaN ratings are equal, while
        // 0.0 and -0.0 are not.
        CoverArtTitleModel that = (CoverArtTitleModel) thatObject;

        // Compare the data members
        return !(!Objects.equal(that.mAsin, mAsin)
                || !Objects.equal(that.mRawImageUrl, mRawImageUrl)
                || !Objects.equal(that.mTitleImageUrls, mTitleImageUrls)
                || !Objects.equal(that.mTitle, mTitle)
                || !Objects.equal(that.mSeriesTitle, mSeriesTitle)
                || !Objects.equal(that.mEpisodeNumber, mEpisodeNumber)
                || !Objects.equal(that.mSeasonNumber, mSeasonNumber)
                || !Objects.equal(that.mSeasonTitleId, mSeasonTitleId)
                || !Objects.equal(that.mDescription, mDescription)
                || !Objects.equal(that.mSynopsis, mSynopsis)
                || !Objects.equal(that.mOffersString, mOffersString)
                || !Objects.equal(that.mContentType, mContentType)
                || !Objects.equal(that.mRegulatoryRating, mRegulatoryRating)
                || !Objects.equal(that.mReleaseDateEpochMillis, mReleaseDateEpochMillis)
                || !Objects.equal(that.mTitleLengthMillis, mTitleLengthMillis)
                || !Objects.equal(that.mAmazonMaturityRating, mAmazonMaturityRating)
                || !Objects.equal(that.mIsAdultContent, mIsAdultContent)
                || !Objects.equal(that.mAmazonAverageRating, mAmazonAverageRating)
                || !Objects.equal(that.mAmazonRatingsCount, mAmazonRatingsCount)
                || !Objects.equal(that.mImdbRating, mImdbRating)
                || !Objects.equal(that.mStarringCast, mStarringCast)
                || !Objects.equal(that.mShowHdEmblem, mShowHdEmblem)
                || !Objects.equal(that.mShowPrimeEmblem, mShowPrimeEmblem)
                || !Objects.equal(that.mHasSubtitles, mHasSubtitles)
                || !Objects.equal(that.mHasXray, mHasXray)
                || !Objects.equal(that.mHasServerSideDescription, mHasServerSideDescription)
                || !Objects.equal(that.mAnalytics, mAnalytics)
                || !Objects.equal(that.mPlaybackMetadata, mPlaybackMetadata)
                || !Objects.equal(that.mIsPlayable, mIsPlayable)
                || !Objects.equal(that.mUserEntitlementMetadata, mUserEntitlementMetadata)
                || !Objects.equal(that.mMaturityRatingColor, mMaturityRatingColor));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // This hashes the same 31 fields that equals compares, in the same order. Adding a field
        // to one method without the other breaks the rule that equal models hash alike.
        return Arrays.hashCode(new Object[]{
                mAsin,
                mRawImageUrl,
                mTitleImageUrls,
                mTitle,
                mSeriesTitle,
                mEpisodeNumber,
                mSeasonNumber,
                mSeasonTitleId,
                mDescription,
                mSynopsis,
                mOffersString,
                mContentType,
                mRegulatoryRating,
                mReleaseDateEpochMillis,
                mTitleLengthMillis,
                mAmazonMaturityRating,
                mIsAdultContent,
                mAmazonAverageRating,
                mAmazonRatingsCount,
                mImdbRating,
                mStarringCast,
                mShowHdEmblem,
                mShowPrimeEmblem,
                mHasSubtitles,
                mHasXray,
                mHasServerSideDescription,
                mAnalytics,
                mPlaybackMetadata,
                mIsPlayable,
                mUserEntitlementMetadata,
                mMaturityRatingColor
        });
    }


    @Override
    public String toString() {
        // The simple class name gives output such as "CoverArtTitleModel{asin=..., title=...}".
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(CoverArtTitleModel.class.getSimpleName());
        helper.add("asin", mAsin);
        // Only the asin and the title are printed, and the title passes through DLog.maskString
        // first.
        helper.add("title", DLog.maskString(mTitle));
        return helper.toString();
    }

    /**
     * Android finds this static CREATOR to rebuild the model from a Parcel. Every read below must
     * match the type and position of the corresponding write in writeToParcel.
     */
    public static final Parcelable.Creator<CoverArtTitleModel> CREATOR = new Parcelable.Creator<CoverArtTitleModel>() {
        @Override
        public CoverArtTitleModel createFromParcel(final Parcel source) {
            // Rebuilding through the builder runs the constructor's checks on parcel data. A
            // parcel with an empty id, for example, fails with IllegalArgumentException.
            final CoverArtTitleModel.Builder<?> builder = CoverArtTitleModel.newBuilder();
            builder.mTitleId = source.readString();
            builder.mTitle = source.readString();
            builder.mSeriesTitle = fromNullable(source.readString());
            // This must stay paired with writeOptionalNonnegativeInt in writeToParcel so that the
            // presence marker and the value line up.
            builder.mEpisodeNumber = ParcelableUtils.readOptionalNonnegativeInt(source);
            builder.mSeasonNumber = ParcelableUtils.readOptionalNonnegativeInt(source);
            builder.mSeasonTitleId = fromNullable(source.readString());
            builder.mDescription = source.readString();
            builder.mSynopsis = fromNullable(source.readString());
            // This pairs with TextUtils.writeToParcel. A null written there reads back as null,
            // and fromNullable turns that into absent.
            builder.mOffersString = fromNullable(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source));
            // The enum is written with name(), so the string passed to lookup here is the
            // constant's name.
            builder.mContentType = ContentType.lookup(source.readString());
            builder.mRegulatoryRating = fromNullable(source.readString());
            builder.mAmazonMaturityRating = fromNullable(source.readString());
            builder.mRawImageUrl = source.readString();
            // The TitleImageUrls class loader lets the Parcel find that class's CREATOR.
            builder.mTitleImageUrls = source.readParcelable(TitleImageUrls.class.getClassLoader());
            builder.mHeroImageUrl = source.readString();
            // Booleans travel as ints, and only 1 reads back as true.
            builder.mIsAdultContent = source.readInt() == 1;
            // Ratings are assigned directly, so a -1 written for an unknown rating is restored
            // without hitting the setter's non-negative check.
            builder.mAmazonAverageRating = source.readDouble();
            builder.mAmazonRatingsCount = source.readInt();
            builder.mImdbRating = source.readDouble();
            // Read into a mutable list, the builder's default list is immutable
            final List<String> starringCast = new ArrayList<>();
            // readStringList fills the given list in place, which is why a fresh ArrayList is
            // used.
            source.readStringList(starringCast);
            builder.mStarringCast = ImmutableList.copyOf(starringCast);
            builder.mShowHdEmblem = source.readInt() == 1;
            builder.mShowPrimeEmblem = source.readInt() == 1;
            builder.mHasSubtitles = source.readInt() == 1;
            builder.mHasXray = source.readInt() == 1;
            builder.mHasServerSideDescription = source.readInt() == 1;
            // This must follow the same order as the two writeMap calls: the analytics map first,
            // then the cascade map.
            builder.mAnalytics = ParcelUtils.readImmutableMap(source, String.class, String.class);
            builder.mCascadeAnalytics = ParcelUtils.readImmutableMap(source, String.class, String.class);
            // Do not read the playback metadata as we don't need it
            builder.mIsPlayable = source.readInt() == 1;
            // These three strings were appended after mIsPlayable in the write order, so they must
            // also be read last here.
            builder.mSeasonTitle = fromNullable(source.readString());
            builder.mSeasonHeroImageUrl = fromNullable(source.readString());
            builder.mMaturityRatingColor = fromNullable(source.readString());
            // The constructor derives the image set again. Because the parceled mTitleImageUrls is
            // non-null, it is used as-is.
            return new CoverArtTitleModel(builder);
        }

        @Override
        public CoverArtTitleModel[] newArray(final int size) {
            // Android calls this to allocate a typed array when it reads an array of models from a
            // Parcel.
            return new CoverArtTitleModel[size];
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here is the read order in CREATOR. Inserting, removing or moving a write
        // needs the same change there.
        dest.writeString(mAsin);
        dest.writeString(mTitle);
        // orNull writes absent Optionals as null strings, and CREATOR maps them back with
        // fromNullable.
        dest.writeString(mSeriesTitle.orNull());
        // Episode and season numbers go through a helper that records presence, not through plain
        // writeString.
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mEpisodeNumber);
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mSeasonNumber);
        dest.writeString(mSeasonTitleId.orNull());
        dest.writeString(mDescription);
        dest.writeString(mSynopsis.orNull());
        // TextUtils.writeToParcel is used instead of writeString so that text styling in the
        // offers string is kept.
        TextUtils.writeToParcel(mOffersString.orNull(), dest, flags);
        // mContentType is non-null after construction, so name() cannot throw here.
        dest.writeString(mContentType.name());
        dest.writeString(mRegulatoryRating.orNull());
        dest.writeString(mAmazonMaturityRating.orNull());
        dest.writeString(mRawImageUrl);
        // Flag value 0 writes the image set with no special Parcelable handling.
        dest.writeParcelable(mTitleImageUrls, 0);
        dest.writeString(mHeroImageUrl);
        // Each boolean is written as 1 or 0 to match the "== 1" reads in CREATOR.
        dest.writeInt(mIsAdultContent ? 1 : 0);
        dest.writeDouble(mAmazonAverageRating);
        dest.writeInt(mAmazonRatingsCount);
        dest.writeDouble(mImdbRating);
        // The immutable cast list is written as a plain string list and copied back into an
        // ImmutableList on read.
        dest.writeStringList(mStarringCast);
        dest.writeInt(mShowHdEmblem ? 1 : 0);
        dest.writeInt(mShowPrimeEmblem ? 1 : 0);
        dest.writeInt(mHasSubtitles ? 1 : 0);
        dest.writeInt(mHasXray ? 1 : 0);
        dest.writeInt(mHasServerSideDescription ? 1 : 0);
        // Both maps are written with writeMap and read back by ParcelUtils.readImmutableMap in the
        // same order.
        dest.writeMap(mAnalytics);
        dest.writeMap(mCascadeAnalytics);
        // The playback metadata is not written to the parcel
        dest.writeInt(mIsPlayable ? 1 : 0);
        // These are the last three writes, matching the last three reads in CREATOR.
        dest.writeString(mSeasonTitle.orNull());
        dest.writeString(mSeasonHeroImageUrl.orNull());
        dest.writeString(mMaturityRatingColor.orNull());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returning 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

}
