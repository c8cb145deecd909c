/*
 * Immutable record of one audio adaptation-set switch: its name, bitrate, cause and stream
 * selection parameters. The constructor rejects null for every string argument, so callers can
 * read these fields without null checks.
 */
package com.amazon.avod.qos.model.internal;

import com.google.common.base.Preconditions;

/**
 * State for audio adaptation switch events. Only reflects one adaptation set.
 */
public class AudioAdaptationSetSwitchContext {

    public final String mAdaptationSetName;
    public final int mBitrate;
    public final String mCause;
    public final String mStreamSelectionParams;

    public AudioAdaptationSetSwitchContext(final String adaptationSetName, final int bitrate, final String cause,
                                           final String streamSelectionParams) {
        this.mAdaptationSetName = Preconditions.checkNotNull(adaptationSetName, "adaptationSetName");
        // The bitrate is not range-checked, so zero or negative values pass through unchanged.
        this.mBitrate = bitrate;
        this.mCause = Preconditions.checkNotNull(cause, "cause");
        this.mStreamSelectionParams = Preconditions.checkNotNull(streamSelectionParams, "streamSelectionParams");
    }

    public int getBitrate() {
        return mBitrate;
    }
}
