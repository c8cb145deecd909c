package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Skip Offset of the ad for the customer if Skip is to be presented for the SDKs applicable
 */
public class VastExtensionSkipOffset {

    /**
     * The time after which to show skip button
     */
    public final VastTimeSpan mOffsetVal;

    /**
     * Whether the timer should be shown
     */
    public final boolean mShowTimer;

    /**
     * Constructor
     */
    public VastExtensionSkipOffset(@Nonnull final VastTimeSpan skipOffset, final boolean showTimer) {
        // The offset is required. showTimer only says whether a countdown is shown.
        checkNotNull(skipOffset, "skipOffset");
        mOffsetVal = skipOffset;
        mShowTimer = showTimer;
    }
}
