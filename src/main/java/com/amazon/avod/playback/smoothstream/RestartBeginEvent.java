package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.Preconditions;

/**
 * Representation of the restart of a rendering session. Holds information
 * from the old rendering session along with the specification for the new one.
 */
public class RestartBeginEvent {
    /**
     * All fields are final, so an event is fixed once constructed.
     */
    public final VideoSpecification mOldSpec;
    public final VideoSpecification mNewSpec;
    public final String mOldLanguage;
    public final String mAudioAdaptationSetName;
    public final int mAudioAdaptationSetBitrate;
    public final String mStreamSelectionParams;
    public final PlaybackRestartEvent mCause;

    /**
     * Constructs an instance of a {@link RestartBeginEvent}.
     * @param oldSpec : {@link VideoSpecification} of the session being restarted.
     * @param newSpec : {@link VideoSpecification} to use for the new session.
     * @param oldLanguage : Previously enabled audio language.
     * @param audioAdaptationSetName : Currently playing audio adaptation set name.
     * @param audioAdaptationSetBitrate : Currently playing audio adaptation set bitrate.
     * @param streamSelectionParams : Stream selection parameters of the restart.
     * @param cause : Restart reason (for tracking/debugging).
     */
    public RestartBeginEvent(final VideoSpecification oldSpec, final VideoSpecification newSpec,
            final String oldLanguage, final String audioAdaptationSetName,
            final int audioAdaptationSetBitrate, final String streamSelectionParams,
            final PlaybackRestartEvent cause) {
        // Every reference argument must be non-null or a NullPointerException is thrown. For the
        // old language the failure reports the name "language", not "oldLanguage".
        this.mOldSpec =
                Preconditions.checkNotNull(oldSpec, "oldSpec");
        this.mNewSpec =
                Preconditions.checkNotNull(newSpec, "newSpec");
        this.mOldLanguage =
                Preconditions.checkNotNull(oldLanguage, "language");
        this.mAudioAdaptationSetName =
                Preconditions.checkNotNull(audioAdaptationSetName, "audioAdaptationSetName");
        // The bitrate is a primitive stored without any range check, so zero or negative values
        // pass through unchanged.
        this.mAudioAdaptationSetBitrate = audioAdaptationSetBitrate;
        this.mStreamSelectionParams =
                Preconditions.checkNotNull(streamSelectionParams, "streamSelectionParams");
        this.mCause =
                Preconditions.checkNotNull(cause, "cause");
    }

    public final int getAudioAdaptationSetBitrate() {
        return mAudioAdaptationSetBitrate;
    }
}
