/*
 * Holds the identity of one piece of playable content: title id, trailer and recap flags, and an
 * optional audio track id, all fixed in the constructor. Equality compares all four values, and
 * the hash code is computed once from the same four. toString returns a shorter identifier that
 * leaves out the audio track.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Represents the metadata of a single content.
 */
public class PlayableContent {
    public final String mTitleId;
    public final boolean mIsTrailer;
    public final boolean mIsRapidRecap;
    public final Optional<String> mAudioTrackId;
    public final String mUniqueIdentifier;
    public final int mHashCode;

    public PlayableContent(final String titleId,
                           final boolean isTrailer,
                           final boolean isRapidRecap,
                           final Optional<String> requestedAudioTrackId) {
        mTitleId = titleId;
        mIsTrailer = isTrailer;
        mIsRapidRecap = isRapidRecap;
        // A null Optional throws NullPointerException at construction; the other fields are stored
        // as given.
        mAudioTrackId = Objects.requireNonNull(requestedAudioTrackId);

        // Example: title "X" with trailer and recap both true gives "X-T-RR"; with both false it
        // is just "X". Contents that differ only in audio track share this string but are not
        // equal.
        mUniqueIdentifier = String.format(Locale.US, "%s%s%s", mTitleId, mIsTrailer ? "-T" : "", mIsRapidRecap ? "-RR" : "");

        // Cached because every input is final, and it uses the same four values that equals
        // compares, so equal objects hash alike.
        mHashCode = Arrays.hashCode(new Object[]{mIsTrailer, mTitleId, mIsRapidRecap, mAudioTrackId});
    }

    /**
     * Creates a new {@link PlayableContent} based upon the given {@link VideoSpecification}.
     */
    public static PlayableContent newPlayableContent(final VideoSpecification videoSpecification) {
        // Only the first requested audio track is kept; an empty list gives an absent track.
        final Optional<String> requestedAudioTrackId =
                videoSpecification.mAudioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.of(videoSpecification.mAudioTrackIds.get(0));
        return new PlayableContent(videoSpecification.mTitleId,
                videoSpecification.isTrailer(),
                videoSpecification.isRapidRecapRequest(),
                requestedAudioTrackId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PlayableContent)) {
            return false;
        }

        final PlayableContent otherContent = (PlayableContent) obj;

        if (mIsTrailer != otherContent.mIsTrailer) {
            return false;
        }

        if (mIsRapidRecap != otherContent.mIsRapidRecap) {
            return false;
        }

        // Dereferences mTitleId, so equals expects a non-null title id.
        if (!mTitleId.equals(otherContent.mTitleId)) {
            return false;
        }

        if (!mAudioTrackId.equals(otherContent.mAudioTrackId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public String toString() {
        return mUniqueIdentifier;
    }
}
