/*
 * Immutable value describing one audio track, built by Jackson from JSON properties such as
 * audioTrackId and isDefaultAudioTrack. The constructor turns every null string into an empty
 * string, so the string fields are never null and equals, hashCode and toString read them without
 * null checks. equals and hashCode use the same seven fields, so equal instances always have equal
 * hashes.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Arrays;

/**
 * Represents the metadata of an audio track.
 */
public class AudioTrackMetadata {
    public final String mLanguageCode;
    public final String mDisplayName;
    public final String mAudioTrackId;
    public final boolean mIsDefaultTrack;
    public final String mSubtype;
    public final String mIndex;
    public final String mTrackGroupId;

    /**
     * Null strings are stored as empty strings.
     *
     * @param audioTrackId the ID of the audio track.
     * @param displayName the name of the track for display to the user.
     * @param languageCode a string identifying the human language of the track.
     * @param trackGroupId the track group ID of the track.
     */
    @JsonCreator
    public AudioTrackMetadata(
            @JsonProperty("audioTrackId") final String audioTrackId,
            @JsonProperty("trackGroupId") final String trackGroupId,
            @JsonProperty("displayName") final String displayName,
            @JsonProperty("languageCode") final String languageCode,
            @JsonProperty("isDefaultAudioTrack") final boolean isDefaultTrack,
            @JsonProperty("subtype") final String subtype,
            @JsonProperty("index") final String index) {
        // An audioTrackId that is missing or null in the JSON is stored as "", so code that
        // matches track IDs compares against an empty string, never null.
        mAudioTrackId = Strings.nullToEmpty(audioTrackId);
        mTrackGroupId = Strings.nullToEmpty(trackGroupId);
        mDisplayName = Strings.nullToEmpty(displayName);
        mLanguageCode = Strings.nullToEmpty(languageCode);
        // This is a primitive, so Jackson supplies false when isDefaultAudioTrack is absent from
        // the JSON.
        mIsDefaultTrack = isDefaultTrack;
        mSubtype = Strings.nullToEmpty(subtype);
        mIndex = Strings.nullToEmpty(index);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so no separate null check is needed; an instance of a
        // subclass can still compare equal.
        if (!(o instanceof AudioTrackMetadata)) {
            return false;
        }
        final AudioTrackMetadata that = (AudioTrackMetadata) o;
        // The constructor already rules out null strings, and the boolean is autoboxed for
        // Objects.equal; every field must match for equality.
        return Objects.equal(mAudioTrackId, that.mAudioTrackId)
            && Objects.equal(mTrackGroupId, that.mTrackGroupId)
            && Objects.equal(mDisplayName, that.mDisplayName)
            && Objects.equal(mLanguageCode, that.mLanguageCode)
            && Objects.equal(mIsDefaultTrack, that.mIsDefaultTrack)
            && Objects.equal(mSubtype, that.mSubtype)
            && Objects.equal(mIndex, that.mIndex);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, in a fixed order; the boolean is boxed to
        // Boolean, which hashes to 1231 for true and 1237 for false.
        return Arrays.hashCode(
                new Object[] {mAudioTrackId, mTrackGroupId, mDisplayName, mLanguageCode,
                    mIsDefaultTrack, mSubtype, mIndex});
    }

    @Override
    public String toString() {
        // Labels are the JSON-style names without the m prefix, and every field appears in the
        // output.
        return MoreObjects.toStringHelper(this)
                .add("audioTrackId", mAudioTrackId)
                .add("displayName", mDisplayName)
                .add("isDefaultTrack", mIsDefaultTrack)
                .add("trackGroupId", mTrackGroupId)
                .add("languageCode", mLanguageCode)
                .add("subtype", mSubtype)
                .add("index", mIndex)
                .toString();
    }
}
