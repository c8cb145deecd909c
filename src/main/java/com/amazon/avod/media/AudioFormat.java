package com.amazon.avod.media;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

public enum AudioFormat {
    /** Stereo audio format. */
    STEREO,
    /** Format is Dolby AC-3 5.1. */
    AC_3_5_1,
    /** Format is Dolby AC-3 7.1. */
    AC_3_7_1;

    /** The lowest quality AudioFormat. */
    public static final AudioFormat DEFAULT = STEREO;

    /** The highest quality AudioFormat. */
    public static final AudioFormat MAX = AC_3_7_1;

    /**
     * Maps each AudioFormat to the set of formats that are less than or equal to it.
     */
    public static final ImmutableMap<AudioFormat, ImmutableSet<AudioFormat>> LESS_THAN_OR_EQUAL_AUDIO_FORMATS =
            ImmutableMap.of(
                    MAX,
                    ImmutableSet.of(
                            DEFAULT,
                            AC_3_5_1,
                            MAX),
                    AC_3_5_1,
                    ImmutableSet.of(DEFAULT, AC_3_5_1),
                    DEFAULT, ImmutableSet.of(DEFAULT));

    /**
     * @return the format with the given name, as stored by {@link #name()}, or {@link #DEFAULT}
     * for a null or unknown name.
     */
    public static AudioFormat fromString(final String name) {
        for (final AudioFormat format : values()) {
            if (format.name().equals(name)) {
                return format;
            }
        }
        return DEFAULT;
    }
}
