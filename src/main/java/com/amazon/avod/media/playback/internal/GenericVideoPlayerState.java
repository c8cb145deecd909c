package com.amazon.avod.media.playback.internal;

/**
 * Represents the states of a generic video player.
 */
public enum GenericVideoPlayerState {

    /**
     * The player has been constructed, but has not started preparing yet.
     */
    UNINITIALIZED(true, false),

    /**
     * The player is being prepared for playback, but the prepare operation is not yet complete.
     */
    PREPARING(true, false),

    /**
     * The player is ready, but not playing back just yet.
     */
    PREPARED(false, false),

    /**
     * The player is currently playing back the requested representation.
     */
    PLAYING(false, false),

    /**
     * The player is currently paused.
     */
    PAUSED(false, false),

    /**
     * The player is currently in the buffering process.
     */
    BUFFERING(false, false),

    /**
     * The player is seeking to a position on its timeline.
     */
    SEEKING(false, false),

    /**
     * The player is in an errored state.
     */
    ERRORED(false, true),

    /**
     * Playback has completed.
     */
    COMPLETED(false, true),


    /**
     * Playback has been paused during buffering.
     */
    PAUSED_DURING_BUFFERING(false, false),

    /**
     * The player is now defunct and will not be able to transition back into any of its other states.
     */
    TERMINATED(false, true)

    ;

    /**
     * Only UNINITIALIZED and PREPARING are pre-playback. Only ERRORED, COMPLETED and TERMINATED
     * are post-playback. No state sets both flags.
     */
    public final boolean mIsPrePlayback;
    public final boolean mIsPostPlayback;

    GenericVideoPlayerState(final boolean isPrePlayback, final boolean isPostPlayback) {
        mIsPrePlayback = isPrePlayback;
        mIsPostPlayback = isPostPlayback;
    }

    /**
     * Returns true if the state is not considered pre- or post-playback (e.g. BUFFERING, PLAYING, etc).
     */
    public boolean isPlayback() {
        // PREPARED, PAUSED, SEEKING, BUFFERING and PAUSED_DURING_BUFFERING count as playback here,
        // not only PLAYING.
        return !mIsPrePlayback && !mIsPostPlayback;
    }
}
