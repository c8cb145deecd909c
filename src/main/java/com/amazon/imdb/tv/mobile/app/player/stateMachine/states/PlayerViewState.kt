/*
 * Playing state that carries the content type, ads flag, chrome visibility and next-up flag; each
 * action yields a new copy with some fields changed. Because consumeAction lists every Action
 * subclass without an else, adding an Action needs a branch here. equals and hashCode cover all
 * four fields, which lets the machine skip the view update when an action changes nothing, such as
 * DismissPlayerChrome while chrome is already hidden.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine.states

import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.player.stateMachine.PlayerStateInterface

class PlayerViewState(val playbackContentType: PlaybackContentType,
                      val isAdsPlaying: Boolean,
                      val isPlayerChromeVisible: Boolean,
                      val showNextUp: Boolean) : PlayerStateInterface {

    /**
     * TransitionTo keeps the current chrome and next-up flags, while NextUp forces chrome hidden.
     * TapPlaybackScreen flips chrome, so two taps return an equal state.
     */
    override fun consumeAction(action: Action): PlayerStateInterface = when (action) {
        is Action.TapPlaybackScreen -> PlayerViewState(playbackContentType, isAdsPlaying, !isPlayerChromeVisible, showNextUp)
        is Action.ShowPlayerChrome -> PlayerViewState(playbackContentType, isAdsPlaying, true, showNextUp)
        is Action.DismissPlayerChrome -> PlayerViewState(playbackContentType, isAdsPlaying, false, showNextUp)
        is Action.TransitionTo -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible, showNextUp)
        is Action.NextUp -> PlayerViewState(action.playbackContentType, action.ads, isPlayerChromeVisible = false, showNextUp = action.show)
        is Action.NoUserInteraction -> PlayerViewState(playbackContentType, isAdsPlaying, false, showNextUp)
        is Action.PlayerWaiting -> PlayerWaitingState()
        is Action.PlayerReady -> this
        is Action.PlayerUnloaded -> PlayerUnloadedState()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is PlayerViewState) {
            return super.equals(other)
        }

        // Content type is compared by reference with ===. Any argument that is not a
        // PlayerViewState falls back to identity equality and so never matches.
        return other.playbackContentType === playbackContentType &&
                other.isAdsPlaying == isAdsPlaying &&
                other.isPlayerChromeVisible == isPlayerChromeVisible &&
                other.showNextUp == showNextUp
    }

    override fun hashCode(): Int {
        // Folds the same four fields as equals with multiplier 31, so states that are equal hash
        // alike.
        var result = playbackContentType.hashCode()
        result = 31 * result + isAdsPlaying.hashCode()
        result = 31 * result + isPlayerChromeVisible.hashCode()
        result = 31 * result + showNextUp.hashCode()

        return result
    }

    override fun toString(): String {
        return "PlayerViewState: { " +
                "videoType: $playbackContentType, " +
                "isAdsPlaying: $isAdsPlaying, " +
                "isPlayerChromeVisible: $isPlayerChromeVisible, " +
                "showNextUp: $showNextUp}"
    }
}
