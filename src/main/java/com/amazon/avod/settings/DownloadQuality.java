package com.amazon.avod.settings;

import com.amazon.avod.media.MediaQuality;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Represents the download quality options, with their internal values.
 * ALWAYS_ASK has no associated media quality.
 */
public enum DownloadQuality {
    BEST(0, Optional.of(MediaQuality.HIGH)),
    BETTER(1, Optional.of(MediaQuality.MEDIUM)),
    GOOD(2, Optional.of(MediaQuality.LOW)),
    /**
     * The values are not in declaration order: DATA_SAVER is 4 and ALWAYS_ASK is 3. Use
     * getValue(), not ordinal(), for stored values.
     */
    DATA_SAVER(4, Optional.of(MediaQuality.LOWEST)),
    ALWAYS_ASK(3, Optional.<MediaQuality>absent());

    public final int mValue;

    DownloadQuality(final int value, @Nonnull final Optional<MediaQuality> mediaQuality) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
