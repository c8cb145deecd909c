/*
 * Holds constant sets of playback event subtype names, grouped in nested holder classes per area.
 * Private constructors keep both the outer class and its holders from being instantiated, and
 * ImmutableSet keeps the sets from being changed.
 */
package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableSet;

/**
 * Subtypes of the playback events, by area.
 */
public final class EventSubtypes {

    /**
     * Audio subtypes.
     */
    public static final class Audio {
        /**
         * The restart types (as PlaybackRestartEvent names them) by which the audio track changes.
         */
        public static final ImmutableSet<String> PLAYBACK_AUDIO_TRACK_CHANGE_TYPES =
                ImmutableSet.of("AudioTrackChange", "AudioTrackAndFormatChange");

        private Audio() {}
    }

    private EventSubtypes() {}
}
