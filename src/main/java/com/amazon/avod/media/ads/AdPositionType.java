package com.amazon.avod.media.ads;

/**
 * An enum for types of Ad scheduling: pre-roll, mid-roll and post-roll.
 */
public enum AdPositionType {
    /**
     * Declared in playback order, so ordinal() and compareTo rank pre-roll before mid-roll before
     * post-roll.
     */
    PRE_ROLL,
    MID_ROLL,
    POST_ROLL
}
