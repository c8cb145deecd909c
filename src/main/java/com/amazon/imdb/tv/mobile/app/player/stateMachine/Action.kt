package com.amazon.imdb.tv.mobile.app.player.stateMachine

import com.amazon.imdb.tv.PlaybackContentType

/**
 * [Action]s are player related business logic for user and player behavior which is to be referenced
 * in player state machine to infer current state of player.
 */
sealed class Action {
    /**
     * [TapPlaybackScreen] captures user tap on playback screen while playback is in progress.
     */
    object TapPlaybackScreen : Action()

    /**
     * [ShowPlayerChrome] captures the explicit request from the player host to show player chrome.
     */
    object ShowPlayerChrome : Action()

    /**
     * [DismissPlayerChrome] captures the explicit request from player to dismiss player chrome.
     */
    object DismissPlayerChrome : Action()

    /**
     * [TransitionTo] refers to a content transition action. The [TransitionTo.ads] flag indicates the presence
     * of the ads next to the content being played subsequently. The [TransitionTo.playbackContentType]
     * field indicates the new content type which now the Player is waiting to play.
     */
    class TransitionTo(val ads: Boolean, val playbackContentType: PlaybackContentType) : Action()

    /**
     * [NextUp] refers to a transition action which indicates that system is ready to transition
     * to the corresponding content next, with [NextUp.show] telling whether next up is shown.
     */
    class NextUp(val ads: Boolean, val playbackContentType: PlaybackContentType, val show: Boolean) : Action()

    /**
     * [NoUserInteraction] can be fired whenever player host finds that there has been no user interaction.
     */
    object NoUserInteraction : Action()

    /**
     * [PlayerWaiting] is an indication that player host has stopped content player temporarily for a
     * subsequent [TransitionTo] action which is to follow.
     */
    object PlayerWaiting : Action()

    /**
     * [PlayerReady] captures the explicit request from player being ready to take either [TransitionTo],
     * [PlayerWaiting], [PlayerUnloaded] or [NextUp] actions.
     */
    object PlayerReady : Action()

    /**
     * [PlayerUnloaded] corresponds to the end of all playback corresponding to active video.
     */
    object PlayerUnloaded : Action()
}
