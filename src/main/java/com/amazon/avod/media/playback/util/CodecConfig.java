/*
 * Holds the FourCC code that every codec configuration must have. The constructor rejects a null
 * code, any code whose length is not four, and any code with a non-ASCII character.
 */
package com.amazon.avod.media.playback.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stores codec configuration.
 */
public class CodecConfig {
    public final String mFourCC;

    public CodecConfig(final String fourCC) {
        Objects.requireNonNull(fourCC);
        Preconditions.checkArgument(fourCC.length() == 4, "fourCC is not 4 characters long.");
        Preconditions.checkArgument(CharMatcher.ascii().matchesAllOf(fourCC),
                "fourCC is not in the ASCII range.");
        mFourCC = fourCC;
    }
}
