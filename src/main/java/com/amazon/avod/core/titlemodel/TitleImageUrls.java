/*
 * Holds a title's image URLs keyed by image type, built from JSON through the nested builder and
 * passed between Android components as a Parcelable. The builder drops unknown type names and null
 * or empty URLs, so get returns absent for those types. Equality and hashing both rest on the map
 * alone.
 */
package com.amazon.avod.core.titlemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;

@JsonDeserialize(builder = TitleImageUrls.Builder.class)
public class TitleImageUrls implements Parcelable, Serializable {
    public static final Parcelable.Creator<TitleImageUrls> CREATOR = new ParcelableCreator();

    /**
     * Image types.
     */
    public enum ImageUrlType {
        TITLE,
        LEGACY,
        LEGACY_PRIME,
        WIDE,
        WIDE_PRIME,
        HERO,
        SEASON_HERO,
        BACKGROUND
    }

    public final ImmutableMap<ImageUrlType, String> mImageUrls;

    public TitleImageUrls(final ImmutableMap<ImageUrlType, String> imageUrls) {
        mImageUrls = Preconditions.checkNotNull(imageUrls, "imageUrls");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TitleImageUrls)) {
            return false;
        }

        final TitleImageUrls rhs = (TitleImageUrls) o;
        return Objects.equal(mImageUrls, rhs.mImageUrls);
    }

    public Optional<String> get(final ImageUrlType imageUrlType) {
        // A null type throws NullPointerException. A type with no URL gives an absent Optional
        // rather than null.
        return Optional.fromNullable(mImageUrls.get(Preconditions.checkNotNull(imageUrlType, "imageUrlType")));
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the map, which keeps it consistent with equals since
        // both depend only on mImageUrls.
        return Arrays.hashCode(new Object[]{mImageUrls});
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeMap(mImageUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonPOJOBuilder
    public static class Builder {
        /**
         * Guava's builder rejects duplicate keys when built, so adding the same type twice makes
         * build throw IllegalArgumentException.
         */
        public final ImmutableMap.Builder<ImageUrlType, String> mImageUrls =
                new ImmutableMap.Builder<>();

        /**
         * Jackson routes each JSON property the builder has no setter for to this method. The name
         * must match a constant exactly, so "HERO" is kept and "hero" is ignored.
         */
        @JsonAnySetter
        public Builder addImageUrl(final String imageUrlType, final String imageUrl) {

            ImageUrlType validImageUrlType = null;

            // Scan through the list of accepted values and use the one if there is match.
            for (final ImageUrlType type : ImageUrlType.values()) {
                if (type.name().equals(imageUrlType)) {
                    validImageUrlType = type;
                    break;
                }
            }

            if (null == validImageUrlType) {
                // Unknown image types are ignored.
                return this;
            }

            return addImageUrl(validImageUrlType, imageUrl);
        }

        public TitleImageUrls build() {
            return new TitleImageUrls(mImageUrls.build());
        }

        public Builder addImageUrl(final ImageUrlType imageUrlType, final String imageUrl) {
            Preconditions.checkNotNull(imageUrlType, "imageUrlType");

            // Null or empty URLs are skipped without error, leaving the type absent.
            if (!Strings.isNullOrEmpty(imageUrl)) {
                mImageUrls.put(imageUrlType, imageUrl);
            }

            return this;
        }
    }

    public static class ParcelableCreator implements Parcelable.Creator<TitleImageUrls> {
        @Override
        public TitleImageUrls createFromParcel(final Parcel source) {
            // Rebuilds an immutable map from the map written by writeToParcel, using this class's
            // loader to restore the values.
            return new TitleImageUrls(ImmutableMap.copyOf(
                    source.readHashMap(TitleImageUrls.class.getClassLoader())));
        }

        @Override
        public TitleImageUrls[] newArray(final int size) {
            return new TitleImageUrls[size];
        }
    }
}
