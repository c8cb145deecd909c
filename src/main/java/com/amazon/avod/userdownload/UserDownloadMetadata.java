/*
 * Holds immutable descriptive data for a downloaded title, with an optional nested season record.
 * Builder and SeasonMetadataBuilder expose public mutable fields that callers fill in directly
 * before calling build(), which passes them to the constructors. The constructors null-check each
 * reference argument, so any required field left unset makes build() throw. Null MPAA and maturity
 * ratings become empty strings, an absent season synopsis becomes an empty string, and the
 * directors list is copied into an ImmutableList.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

public class UserDownloadMetadata {

    /**
     * Only mSeasonMetadata has a default (absent); every other reference field starts null,
     * including the three Optional image URL fields. A fresh Builder's build() therefore throws a
     * NullPointerException with message "imageUrl", because seasonMetadata passes its check and
     * imageUrl is checked next. mTitle, mContentType, mSynopsis, mDirectors and the three image
     * Optionals must all be set, while the int, long and boolean fields default to 0 and false and
     * the two ratings may stay null.
     */
    public static class Builder {
        public Optional<SeasonMetadata> mSeasonMetadata = Optional.absent();

        public String mTitle;
        public long mRuntime;
        public long mCreditsStartTimeMillis;
        public long mReleaseDateEpochMicros;
        public String mSynopsis;

        public int mAmazonRating;
        public int mAmazonRatingCount;

        public String mAmazonMaturityRating;
        public String mMPAARating;

        public List<String> mDirectors;

        public boolean mHasCaptions;
        public int mEpisodeNumber;

        /**
         * Set this to Optional.absent() rather than leaving it null when there is no hero image,
         * or build() fails.
         */
        public Optional<String> mHeroImageUrl;

        public ContentType mContentType;

        public Optional<String> mImageUrl16x9;

        public Optional<String> mImageUrl;

        public boolean mIsAdultContent;

        public Builder() { }

        /**
         * Arguments follow the constructor's parameter order, which differs from the field
         * declaration order, so a new field has to go in the matching position in both places.
         */
        public UserDownloadMetadata build() {
            return new UserDownloadMetadata(mSeasonMetadata,
                    mImageUrl,
                    mImageUrl16x9,
                    mHeroImageUrl,
                    mIsAdultContent,
                    mEpisodeNumber,
                    mTitle,
                    mContentType,
                    mRuntime,
                    mCreditsStartTimeMillis,
                    mReleaseDateEpochMicros,
                    mSynopsis,
                    mAmazonRating,
                    mAmazonRatingCount,
                    mMPAARating,
                    mAmazonMaturityRating,
                    mDirectors,
                    mHasCaptions);
        }

        /**
         * Rejects null, so a missing season has to be given as Optional.absent().
         */
        public Builder setSeasonMetadata(@Nonnull final Optional<SeasonMetadata> seasonMetadata) {
            mSeasonMetadata = Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
            return this;
        }
    }

    /** Builder for {@link SeasonMetadata}. */
    public static class SeasonMetadataBuilder {
        /**
         * Passed to SeasonMetadata as its season ASIN; this and the other String fields without
         * defaults have to be set, because the SeasonMetadata constructor rejects null.
         */
        public String mSeasonTitleId;
        public String mSeasonTitle;
        public int mSeasonNumber;
        public Optional<String> mSeasonSynopsis = Optional.absent();
        public Optional<String> mSeasonImageUrl = Optional.absent();
        public Optional<String> mSeasonImageUrl16x9 = Optional.absent();
        public Optional<String> mSeasonHeroImageUrl = Optional.absent();

        public String mSeriesTitleId;
        public String mSeriesTitle;

        public SeasonMetadataBuilder() {
        }

        public SeasonMetadata build() {
            return new SeasonMetadata(mSeasonTitleId,
                    mSeasonTitle,
                    mSeasonNumber,
                    Strings.nullToEmpty(mSeasonSynopsis.orNull()),
                    mSeasonImageUrl,
                    mSeasonImageUrl16x9,
                    mSeasonHeroImageUrl,
                    mSeriesTitleId,
                    mSeriesTitle);
        }
    }

    /** The metadata for a season. */
    @Immutable
    public static class SeasonMetadata {
        public final String mSeasonAsin;
        public final String mSeasonTitle;
        public final int mSeasonNumber;
        /**
         * Never null; an absent synopsis from SeasonMetadataBuilder arrives here as an empty
         * string.
         */
        public final String mSeasonSynopsis;
        public final Optional<String> mSeasonImageUrl;
        public final Optional<String> mSeasonImageUrl16x9;
        public final Optional<String> mSeasonHeroImageUrl;
        public final String mSeriesAsin;
        public final String mSeriesTitle;

        /** Constructs a {@link SeasonMetadata}. */
        public SeasonMetadata(@Nonnull final String seasonAsin,
                       @Nonnull final String seasonTitle,
                       final int seasonNumber,
                       @Nonnull final String seasonSynopsis,
                       @Nonnull final Optional<String> seasonImageUrl,
                       @Nonnull final Optional<String> seasonImageUrl16x9,
                       @Nonnull final Optional<String> seasonHeroImageUrl,
                       @Nonnull final String seriesAsin,
                       @Nonnull final String seriesTitle) {
            mSeasonAsin = Preconditions.checkNotNull(seasonAsin, "seasonAsin");
            mSeasonTitle = Preconditions.checkNotNull(seasonTitle, "seasonTitle");
            // The season number is not range-checked; a builder that never sets it yields 0.
            mSeasonNumber = seasonNumber;
            mSeasonImageUrl = Preconditions.checkNotNull(seasonImageUrl, "seasonImageUrl");
            mSeasonImageUrl16x9 = Preconditions.checkNotNull(seasonImageUrl16x9, "seasonImageUrl16x9");
            mSeasonHeroImageUrl = Preconditions.checkNotNull(seasonHeroImageUrl, "seasonHeroImageUrl");
            mSeasonSynopsis = Preconditions.checkNotNull(seasonSynopsis, "seasonSynopsis");
            mSeriesAsin = Preconditions.checkNotNull(seriesAsin, "seriesAsin");
            mSeriesTitle = Preconditions.checkNotNull(seriesTitle, "seriesTitle");
        }

        public int getSeasonNumber() {
            return mSeasonNumber;
        }
    }

    @Nonnull
    public final Optional<SeasonMetadata> mSeasonMetadata;

    public final long mReleaseDateEpochMicros;

    @Nonnull
    public final String mTitle;

    @Nonnull
    public final String mSynopsis;

    @Nonnull
    public final ContentType mContentType;

    public final boolean mIsAdultContent;

    public final int mEpisodeNumber;

    public final long mRuntime;

    public final long mCreditsStartTimeMillis;

    public final String mMPAARating;

    public final String mAmazonMaturityRating;

    public final int mAmazonRating;

    public final int mAmazonRatingCount;

    public int getAmazonRating() {
        return mAmazonRating;
    }

    public int getAmazonRatingCount() {
        return mAmazonRatingCount;
    }

    /**
     * Immutable copy made in the constructor.
     */
    public final ImmutableList<String> mDirectors;

    public final boolean mHasCaptions;

    @Nonnull
    public final Optional<String> mHeroImageUrl;

    @Nonnull
    public final Optional<String> mImageUrl16x9;

    @Nonnull
    public final Optional<String> mImageUrl;

    /**
     * Constructs the {@link UserDownloadMetadata}.
     */
    public UserDownloadMetadata(@Nonnull final Optional<SeasonMetadata> seasonMetadata,
                                 @Nonnull final Optional<String> imageUrl,
                                 @Nonnull final Optional<String> imageUrl16x9,
                                 @Nonnull final Optional<String> heroImageUrl,
                                 final boolean isAdultContent,
                                 final int episodeNumber,
                                 @Nonnull final String title,
                                 @Nonnull final ContentType contentType,
                                 final long runtime,
                                 final long creditsStartTimeMillis,
                                 final long releaseDateEpochMicros,
                                 @Nonnull final String synopsis,
                                 final int amazonRating,
                                 final int amazonRatingCount,
                                 @Nullable final String mpaaRating,
                                 @Nullable final String amazonMaturityRating,
                                 @Nonnull final List<String> directors,
                                 final boolean hasCaptions) {

        mSeasonMetadata = Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        mImageUrl = Preconditions.checkNotNull(imageUrl, "imageUrl");
        mImageUrl16x9 = Preconditions.checkNotNull(imageUrl16x9, "imageUrl16x9");
        mHeroImageUrl = Preconditions.checkNotNull(heroImageUrl, "heroImageUrl");
        mIsAdultContent = isAdultContent;
        mEpisodeNumber = episodeNumber;
        mTitle = Preconditions.checkNotNull(title, "title");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mRuntime = runtime;
        mCreditsStartTimeMillis = creditsStartTimeMillis;
        mReleaseDateEpochMicros = releaseDateEpochMicros;
        TimeUnit.MICROSECONDS.toMillis(releaseDateEpochMicros);
        mSynopsis = Preconditions.checkNotNull(synopsis, "synopsis");
        mAmazonRating = amazonRating;
        mAmazonRatingCount = amazonRatingCount;
        // Null ratings are stored as empty strings, so readers of these two fields never see null.
        mMPAARating = mpaaRating == null ? "" : mpaaRating;
        mAmazonMaturityRating = amazonMaturityRating == null ? "" : amazonMaturityRating;
        // Copies the list, so later changes to the caller's list do not reach this metadata;
        // Guava's copyOf also throws if any director is null.
        mDirectors = ImmutableList.copyOf(Preconditions.checkNotNull(directors, "directors"));
        mHasCaptions = hasCaptions;
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }
}
