/*
 * Holds the details of one stream switch. The constructor rejects null for each of its four
 * values, so none of the final fields is ever null, and toString renders them as one line of text.
 */
package com.amazon.avod.qos.model.internal;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Contains information about an audio or subtitle stream switch that was performed.
 */
public class StreamSwitchContext {

    public final String mLanguage;
    public final String mNewLanguage;
    public final String mOldAudioTrackId;
    public final String mNewAudioTrackId;

    /**
     * Create a new instance of {@link StreamSwitchContext}.
     */
    public StreamSwitchContext(final String currentLanguage, final String newLanguage, final String oldAudioTrackId, final String newAudioTrackId) {
        // checkNotNull throws a NullPointerException carrying the parameter's name, so a bad call
        // fails here rather than later in toString.
        mLanguage = Preconditions.checkNotNull(currentLanguage, "currentLanguage");
        mNewLanguage = Preconditions.checkNotNull(newLanguage, "newLanguage");
        mOldAudioTrackId = Preconditions.checkNotNull(oldAudioTrackId, "oldAudioTrackId");
        mNewAudioTrackId = Preconditions.checkNotNull(newAudioTrackId, "newAudioTrackId");
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatted text the same whatever the device's default locale is.
        return String.format(Locale.US,
                "ChangeAudioTrack from: %s to %s; Currently playing audio track id: %s, switching to track id: %s",
                mLanguage, mNewLanguage, mOldAudioTrackId, mNewAudioTrackId);
    }
}
