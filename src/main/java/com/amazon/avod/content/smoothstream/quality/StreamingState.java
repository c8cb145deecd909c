package com.amazon.avod.content.smoothstream.quality;

/**
 * Indicates the states which the playback can be in during the
 * streaming of the content.
 */
public enum StreamingState {

    /**
     * Set on each selection through StreamingBitrateSelectionState.set.
     */
    STARTING, SEEKING, NORMAL

}
