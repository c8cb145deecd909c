/*
 * Immutable description of a selectable subtitle track: language code, type, subtype, track group
 * id, forced flag and display name. It can be built field by field or copied from a Subtitle, and
 * both paths run through the same null checks on language code, type and display name. Equality
 * and hashing use the same five fields and leave out the subtype, so two tracks that differ only
 * in subtype count as the same entry in sets and maps.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Represents an available subtitle (subtitle or narrative) language.
 *
 *     @param languageCode Locale string for subtitle
 *     @param type Type of subtitle
 *     @param trackGroupId ID of the subtitle
 *     @param isForced True, if this subtitle is a forced narrative. False otherwise
 *     @param displayName Display name of the subtitle
 */
public class SubtitleLanguage {
    public final String mLanguageCode;
    public final SubtitleType mType;
    public final SubtitleSubtype mSubtitleSubtype;
    public final String mTrackGroupId;
    public final boolean mIsForced;
    public final String mDisplayName;

    public SubtitleLanguage(
            @Nonnull final String languageCode,
            @Nonnull final SubtitleType type,
            final SubtitleSubtype subtitleSubtype,
            final String trackGroupId,
            final boolean isForced,
            @Nonnull final String displayName) {
        Preconditions.checkNotNull(languageCode, "languageCode");
        mLanguageCode = languageCode;
        Preconditions.checkNotNull(type, "type");
        mType = type;
        mSubtitleSubtype = subtitleSubtype;
        mTrackGroupId = trackGroupId;
        mIsForced = isForced;
        Preconditions.checkNotNull(displayName, "displayName");
        mDisplayName = displayName;
    }

    /**
     * Copies the matching fields from a Subtitle; a Subtitle with a null language code, type or
     * display name fails here with NullPointerException.
     */
    public SubtitleLanguage(@Nonnull final Subtitle subtitle) {
        this(
            subtitle.mLanguageCode,
            subtitle.mType,
            subtitle.mSubType,
            subtitle.mTrackGroupId,
            subtitle.mIsForcedNarrative,
            subtitle.mDisplayName);
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public SubtitleType getType() {
        return mType;
    }

    public SubtitleSubtype getSubtitleSubtype() {
        return mSubtitleSubtype;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubtitleLanguage)) {
            return false;
        }

        final SubtitleLanguage that = (SubtitleLanguage) obj;

        // Track group id may be null and is compared null-safely; subtype takes no part in
        // equality.
        return Objects.equal(this.mLanguageCode, that.mLanguageCode)
                && Objects.equal(this.mTrackGroupId, that.mTrackGroupId)
                && this.mType == that.mType
                && Objects.equal(this.mDisplayName, that.mDisplayName)
                && this.mIsForced == that.mIsForced;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal languages always produce
        // equal hashes; the field order only changes the hash value.
        return Arrays.hashCode(new Object[]{mTrackGroupId, mLanguageCode, mType, mIsForced, mDisplayName});
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting the same whatever the device locale; the forced flag
        // picks the leading word, Narrative or Subtitle.
        return String.format(Locale.US, "%s trackGroupId(%s) language (%s) type (%s) DisplayName (%s) SampleText(%s)",
                mIsForced ? "Narrative" : "Subtitle",
                mTrackGroupId,
                mLanguageCode,
                mType.name(),
                mDisplayName,
                null);
    }
}
