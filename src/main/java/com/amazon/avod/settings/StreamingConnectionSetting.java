/*
 * Maps each streaming quality option to a MediaQuality and an integer value. The constants run
 * from highest to lowest quality with values 0 to 3, matching their declaration order. The
 * constructor rejects a null quality, so mMediaQuality is set on every constant.
 */
package com.amazon.avod.settings;

import com.amazon.avod.media.MediaQuality;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents the streaming quality options, with their internal values
 * and media qualities.
 */
public enum StreamingConnectionSetting {

    BEST(MediaQuality.HIGH, 0),
    BETTER(MediaQuality.MEDIUM, 1),
    GOOD(MediaQuality.LOW, 2),
    DATA_SAVER(MediaQuality.LOWEST, 3);

    @Nonnull
    public final MediaQuality mMediaQuality;

    public final int mValue;

    StreamingConnectionSetting(@Nonnull final MediaQuality mediaQuality,
                               final int value) {
        this.mMediaQuality = Preconditions.checkNotNull(mediaQuality, "mediaQuality");

        this.mValue = value;
    }

    public int getValue(){
        return this.mValue;
    }
}
