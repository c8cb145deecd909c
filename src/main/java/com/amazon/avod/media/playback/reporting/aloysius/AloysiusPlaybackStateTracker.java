/*
 * Keeps one process-wide playback state and moves it through a small state machine driven by
 * ActionType values. trigger applies an action, then maps the resulting state to the player the
 * playback is on. Both methods synchronize on the single instance, so reporters on different
 * threads see one ordered sequence of states. Pause and resume take effect only from the matching
 * state, while start, ad begin, stop and intent of play set the state whatever it was.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.google.common.base.Preconditions;

/**
 * Tracks whether the feature or an ad is playing or paused across the Aloysius reporters of a
 * playback, so that each reporter can tell which player an event moves the playback to.
 */
public class AloysiusPlaybackStateTracker {
    /**
     * Created eagerly; every reporter shares this one state.
     */
    private static final AloysiusPlaybackStateTracker INSTANCE = new AloysiusPlaybackStateTracker();

    /** Where the playback is. */
    public enum PlaybackState {
        Uninitialized,
        MainPlaying,
        MainPaused,
        AdPlaying,
        AdPaused
    }

    /** What happened to the playback. */
    public enum ActionType {
        IntentOfPlay,
        MainStart,
        MainPause,
        MainResume,
        MainStop,
        AdBegin,
        AdPause,
        AdResume
    }

    /** The player the playback is on after an action. */
    public enum TransitioningTo {
        MainPlayer,
        AdPlayer,
        None
    }

    /**
     * Starts Uninitialized and goes back to it on IntentOfPlay or MainStop.
     */
    private PlaybackState mState = PlaybackState.Uninitialized;

    public static AloysiusPlaybackStateTracker getInstance() {
        return INSTANCE;
    }

    public synchronized PlaybackState getPlayerCurrentState() {
        return mState;
    }

    /**
     * Applies an action. Pausing or resuming a player that is not the current one changes nothing.
     *
     * @param action what happened
     * @return the player the playback is on afterwards
     */
    public synchronized TransitioningTo trigger(final ActionType action) {
        Preconditions.checkNotNull(action, "action");
        // Taken from the state before the action; only AdResume uses it.
        final boolean onAd = mState == PlaybackState.AdPlaying || mState == PlaybackState.AdPaused;
        switch (action) {
            // Both reset the state, so the result is None until a start or an ad begins.
            case IntentOfPlay:
            case MainStop:
                mState = PlaybackState.Uninitialized;
                break;
            case MainStart:
                mState = PlaybackState.MainPlaying;
                break;
            case MainPause:
                // A pause that does not match the current player changes nothing; for example,
                // MainPause while AdPlaying keeps AdPlaying and returns AdPlayer.
                mState = mState == PlaybackState.MainPlaying ? PlaybackState.MainPaused : mState;
                break;
            case MainResume:
                mState = mState == PlaybackState.MainPaused ? PlaybackState.MainPlaying : mState;
                break;
            case AdBegin:
                mState = PlaybackState.AdPlaying;
                break;
            case AdPause:
                mState = mState == PlaybackState.AdPlaying ? PlaybackState.AdPaused : mState;
                break;
            case AdResume:
                // Resuming an ad from AdPlaying or AdPaused gives AdPlaying; from a feature state
                // or Uninitialized, nothing changes.
                mState = onAd ? PlaybackState.AdPlaying : mState;
                break;
            default:
                break;
        }
        // The result depends only on the new state; for example, MainPause from Uninitialized
        // stays Uninitialized and returns None.
        switch (mState) {
            case MainPlaying:
            case MainPaused:
                return TransitioningTo.MainPlayer;
            case AdPlaying:
            case AdPaused:
                return TransitioningTo.AdPlayer;
            default:
                return TransitioningTo.None;
        }
    }
}
