/*
 * Maps a fourCC string to one of four integer stream-type constants for the native layer. Audio
 * codes are compared case-insensitively with AudioStreamType fourCC values. Video codes are
 * upper-cased and looked up in fixed sets. Any other code throws a fatal PlaybackException, and a
 * null code fails at the first comparison.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * Maps fourCC codes to the stream type constants understood by the native layer.
 */
public class NativeCodecTypes {
    /** AUDIO_STREAM_TYPE constants */
    public static final int AUDIO_STREAM_AAC = 0xaac;
    public static final int AUDIO_STREAM_DDP = 0xdd8;

    /** VIDEO_STREAM_TYPE constants */
    public static final int VIDEO_STREAM_AVC = 0x264;
    public static final int VIDEO_STREAM_HEVC = 0x265;

    private static final Set<String> HEVC_FOUR_CCS = ImmutableSet.of("HVC1", "HEV1", "H265");
    private static final Set<String> AVC_FOUR_CCS = ImmutableSet.of("AVC1", "H264");
    public static int valueOf(final String fourCc) throws PlaybackException {
        if (fourCc.equalsIgnoreCase(AudioStreamType.AACL.fourCC)
                || fourCc.equalsIgnoreCase(AudioStreamType.AACH.fourCC)
                || fourCc.equalsIgnoreCase(AudioStreamType.AACHV2.fourCC)) {
            return AUDIO_STREAM_AAC;
        }
        // ATMOS shares the DDP constant, so the native layer sees both as the same stream type.
        if (fourCc.equalsIgnoreCase(AudioStreamType.DDP.fourCC)
                || fourCc.equalsIgnoreCase(AudioStreamType.ATMOS.fourCC)) {
            return AUDIO_STREAM_DDP;
        }
        // Locale.US keeps upper-casing the same under any device locale, so "hvc1" becomes "HVC1"
        // and matches the upper-case set entries.
        if (AVC_FOUR_CCS.contains(fourCc.toUpperCase(Locale.US))) {
            return VIDEO_STREAM_AVC;
        }
        if (HEVC_FOUR_CCS.contains(fourCc.toUpperCase(Locale.US))) {
            return VIDEO_STREAM_HEVC;
        }

        throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                "Unknown requested fourCC: " + fourCc);
    }
}
