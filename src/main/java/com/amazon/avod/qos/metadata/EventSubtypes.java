package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableSet;

/**
 * Subtypes of the events reported for playback, grouped by what they concern.
 */
public final class EventSubtypes {
    private EventSubtypes() {
    }

    /**
     * Audio event subtypes.
     */
    public static final class Audio {
        /**
         * The playback restart types (as named by PlaybackRestartEvent.getTypeString) that a change
         * of the audio track causes.
         */
        public static final ImmutableSet<String> PLAYBACK_AUDIO_TRACK_CHANGE_TYPES =
                ImmutableSet.of("AudioTrackChange", "AudioTrackAndFormatChange");

        private Audio() {
        }
    }
}
