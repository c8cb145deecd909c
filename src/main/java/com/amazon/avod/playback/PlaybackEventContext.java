package com.amazon.avod.playback;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

/**
 * Represents the context in which a playback event occurred.
 */
public class PlaybackEventContext {
    /**
     * Represents the different types of players that may be active
     */
    public enum PlayerType {
        MAIN_PLAYER, ANDROID_PLAYER, IMAGE_PLAYER;
    }

    public final long mPlayHeadPositionInMillis;
    public final PlayerType mPlayerType;

    public PlaybackEventContext(final long playHeadPositionInMillis,
                                final PlayerType playerType) {
        // The playhead position is checked before anything is stored, so a rejected context is
        // never partly built.
        Preconditions2.checkNonNegative(playHeadPositionInMillis,
                "playHeadPositionInMillis");
        mPlayHeadPositionInMillis = playHeadPositionInMillis;
        // Guava throws NullPointerException for a null player type.
        mPlayerType = Preconditions.checkNotNull(playerType, "playerType");
    }
}
