/*
 * Describes one subtitle track, built either from JSON through the Jackson creator or from an
 * Android Parcel. The public constructor rejects null strings (except the track group id) and
 * normalizes them: the language code is lowercased, and the type, subtype and format strings
 * become enum values with fallbacks. writeToParcel and the private Parcel constructor must keep
 * the same field order. equals and hashCode cover the same eight fields.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

public class Subtitle implements Parcelable {

    public final String mDisplayName;
    public final String mLanguageCode;
    public final String mURL;
    public final SubtitleType mType;
    public final SubtitleSubtype mSubType;
    public final SubtitleFormat mFormat;
    public final String mTrackGroupId;
    public final boolean mIsForcedNarrative;

    @JsonCreator
    public Subtitle(@JsonProperty("displayName") final String displayName, @JsonProperty("languageCode") final String languageCode, @JsonProperty("url")
                            final String URL, @JsonProperty("type") final String type, @JsonProperty("subType") final String subType,
                    @JsonProperty("format") final String format, @JsonProperty("trackGroupId") final String trackGroupId,
                    @JsonProperty("forcedNarrative") final boolean isForcedNarrative) {
        Preconditions.checkNotNull(displayName, "displayName");
        mDisplayName = displayName;
        Preconditions.checkNotNull(languageCode, "languageCode");
        // Lowercasing with Locale.US makes "EN-US" become "en-us" whatever the device locale is,
        // so equals sees differently cased codes as the same.
        mLanguageCode = languageCode.toLowerCase(Locale.US);
        Preconditions.checkNotNull(URL, "URL");
        mURL = URL;
        Preconditions.checkNotNull(type, "type");
        SubtitleType subtitleType;
        try {
            // valueOf is case-sensitive, so the text is uppercased first; "subtitle" maps to
            // SUBTITLE, while an unrecognized value throws IllegalArgumentException and falls back
            // to SUBTITLE below.
            subtitleType = SubtitleType.valueOf(type.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException e) {
            subtitleType = SubtitleType.SUBTITLE;
        }
        mType = subtitleType;
        Preconditions.checkNotNull(subType, "subtype");
        SubtitleSubtype subtitleSubtype;
        try {
            // Same approach as the type: the string is uppercased before lookup, and any name with
            // no matching constant becomes DIALOG instead of failing construction.
            subtitleSubtype = SubtitleSubtype.valueOf(subType.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException e) {
            subtitleSubtype = SubtitleSubtype.DIALOG;
        }
        mSubType = subtitleSubtype;
        Preconditions.checkNotNull(format, "format");
        // Unknown formats fall back to DFXP
        SubtitleFormat subtitleFormat = SubtitleFormat.DFXP;
        // A case-insensitive name match makes "dfxp" select DFXP without uppercasing; the loop
        // stops at the first match.
        for (final SubtitleFormat currentFormat : SubtitleFormat.values()) {
            if (currentFormat.name().equalsIgnoreCase(format)) {
                subtitleFormat = currentFormat;
                break;
            }
        }
        mFormat = subtitleFormat;
        // Unlike the other strings, the track group id is not null-checked; a null value still
        // works in equals, hashCode and writeString.
        mTrackGroupId = trackGroupId;
        mIsForcedNarrative = isForcedNarrative;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getURI() {
        return mURL;
    }

    public SubtitleType getType() {
        return mType;
    }

    public boolean isForcedNarrative() {
        return mIsForcedNarrative;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Subtitle)) {
            return false;
        }

        final Subtitle that = (Subtitle)obj;
        return Objects.equal(this.mDisplayName, that.mDisplayName)
                && Objects.equal(this.mLanguageCode, that.mLanguageCode)
                && Objects.equal(this.mURL, that.mURL)
                && Objects.equal(this.mType, that.mType)
                && Objects.equal(this.mSubType, that.mSubType)
                && Objects.equal(this.mFormat, that.mFormat)
                && Objects.equal(this.mTrackGroupId, that.mTrackGroupId)
                && mIsForcedNarrative == that.mIsForcedNarrative;
    }

    @Override
    public int hashCode() {
        // The boolean is autoboxed into the array, and the array holds exactly the fields equals
        // compares, so equal subtitles always hash alike.
        return Arrays.hashCode(new Object[]{mDisplayName, mLanguageCode, mURL, mType, mSubType, mFormat, mTrackGroupId, mIsForcedNarrative});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("displayName", mDisplayName);
        helper.add("languageCode", mLanguageCode);
        helper.add("URL", mURL);
        helper.add("type", mType);
        helper.add("subtype", mSubType);
        helper.add("format", mFormat);
        helper.add("trackGroupId", mTrackGroupId);
        helper.add("isForced", mIsForcedNarrative);
        return helper.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no special content flags apply to these fields.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here must match the read order in the Parcel constructor; swapping two
        // writes would silently put values in the wrong fields.
        out.writeString(mDisplayName);
        out.writeString(mLanguageCode);
        out.writeString(mURL);
        // Enums are written by name() so that valueOf can restore them on read.
        out.writeString(mType.name());
        out.writeString(mSubType.name());
        out.writeString(mFormat.name());
        out.writeString(mTrackGroupId);
        // The boolean is written as 1 or 0, and the reader treats only 1 as true.
        out.writeInt(mIsForcedNarrative ? 1 : 0);
    }

    public static final Parcelable.Creator<Subtitle> CREATOR = new Parcelable.Creator() {
        @Override
        public Subtitle createFromParcel(final Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(final int size) {
            return new Subtitle[size];
        }
    };

    /**
     * Skips the public constructor's null checks and fallbacks; values are trusted to be in
     * exactly the layout writeToParcel produces.
     */
    private Subtitle(final Parcel in) {
        mDisplayName = in.readString();
        mLanguageCode = in.readString();
        mURL = in.readString();
        // valueOf throws if a name has no matching constant, but names written from the same enums
        // map back exactly.
        mType = SubtitleType.valueOf(in.readString());
        mSubType = SubtitleSubtype.valueOf(in.readString());
        mFormat = SubtitleFormat.valueOf(in.readString());
        mTrackGroupId = in.readString();
        mIsForcedNarrative = in.readInt() == 1;
    }
}
