/*
 * Drives the player screen's controls from a small state machine. Callers pass Action values to
 * performActionOnPlayerState, the current state's consumeAction returns the next state, and
 * assigning that state fires an observer that sets views on the injected PlayerViewInterface.
 * States are immutable, so each change builds a new object, and the observer compares the old and
 * new state before touching the view. currentPlayerState is the only mutable data here. Every view
 * call runs synchronously on whichever thread calls performActionOnPlayerState.
 */
package com.amazon.imdb.tv.mobile.app.player.stateMachine

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.player.stateMachine.states.PlayerWaitingState
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.player.stateMachine.states.PlayerReadyState
import com.amazon.imdb.tv.mobile.app.player.stateMachine.states.PlayerUnloadedState
import com.amazon.imdb.tv.mobile.app.player.stateMachine.states.PlayerViewState
import kotlin.properties.Delegates

/**
 * Owns the single current player state and the view it drives. The view is called only from the
 * observer on currentPlayerState, never directly from performActionOnPlayerState.
 */
class PlayerStateMachine(private val playerView: PlayerViewInterface) {

    private val logger by piiAwareLogger()

    /**
     * The machine starts in the waiting state, and each consumed action replaces the current state
     * through this delegate.
     * The callback runs after every assignment but reapplies the view only when the new state
     * differs from the old one by equals(). Assigning an equal state does not refresh the view.
     */
    private var currentPlayerState: PlayerStateInterface by Delegates.observable<PlayerStateInterface>(PlayerWaitingState()) { _, oldState, newState ->
        if (oldState != newState) {
            // Notify logger about the new current player state:
            logger.debug("Current Player State: $newState")
            // Update the player view:
            when(newState) {
                is PlayerWaitingState -> {
                    // Waiting keeps the chrome overlay up with the loading spinner, exit button,
                    // title info and seek bar layout shown. It disables the seek buttons and hides
                    // the option menu and options layout. PlayerWaitingState does not override
                    // equals, so every fresh instance from consumeAction counts as a change and
                    // this block runs again.
                    playerView.togglePlayerChromeOverlayVisibility(true)
                    playerView.toggleLoadingSpinnerVisibility(true)
                    playerView.toggleSeekButtonsFunctionality(false)
                    playerView.toggleExitButtonVisibility(true)
                    playerView.toggleTitleInfoVisibility(true)
                    playerView.toggleSeekBarLayoutVisibility(true)
                    playerView.togglePlayerOptionMenuVisibility(false)
                    playerView.togglePlayerOptionsLayoutVisibility(false)
                }
                is PlayerReadyState -> {
                    // Ready matches waiting except that the spinner is hidden, the seek buttons
                    // are enabled and the option menu is shown. The options layout is not set
                    // here, so it keeps whatever the previous state left.
                    playerView.togglePlayerChromeOverlayVisibility(true)
                    playerView.toggleLoadingSpinnerVisibility(false)
                    playerView.toggleSeekButtonsFunctionality(true)
                    playerView.toggleExitButtonVisibility(true)
                    playerView.toggleTitleInfoVisibility(true)
                    playerView.toggleSeekBarLayoutVisibility(true)
                    playerView.togglePlayerOptionMenuVisibility(true)
                }
                is PlayerUnloadedState -> {
                    // Unloaded resets the next-up view and progress bar and hides every control
                    // listed. Only the loading spinner is left shown.
                    playerView.resetNextUpView()
                    playerView.resetProgressBar()
                    playerView.toggleAdsInfoVisibility(false)
                    playerView.togglePlayerChromeOverlayVisibility(false)
                    playerView.toggleLoadingSpinnerVisibility(true)
                    playerView.toggleSeekButtonsFunctionality(false)
                    playerView.toggleExitButtonVisibility(false)
                    playerView.toggleTitleInfoVisibility(false)
                    playerView.toggleSeekBarLayoutVisibility(false)
                    playerView.togglePlayerOptionMenuVisibility(false)
                    playerView.togglePlayerOptionsLayoutVisibility(false)
                }
                is PlayerViewState -> {
                    // State data related to the player content:
                    val vod = newState.playbackContentType == PlaybackContentType.VOD
                    // The content type, ads flag and chrome flag choose one of eight branches
                    // below; showNextUp only feeds the next-up toggle. Any content type other than
                    // VOD takes the non-VOD table.
                    val ads = newState.isAdsPlaying
                    val visible = newState.isPlayerChromeVisible
                    val nextUp = newState.showNextUp
                    // Example: PlayerViewState(VOD, isAdsPlaying = false, isPlayerChromeVisible =
                    // false, showNextUp = true) lands in the VOD, no ads, hidden branch and shows
                    // next up. A TapPlaybackScreen then flips the chrome flag to true, so the new
                    // state is unequal and is rendered. The visible branch then hides next up and
                    // shows the seek bar, FF/RW, play/pause and the option menu.
                    when(vod) {
                        /****************************************
                         * Truth Table for Visual Permutation 1 *
                         ****************************************/
                        true -> when(ads) {
                            true -> when(visible) {
                                // VOD playing, ads are playing, chrome is hidden
                                false -> {
                                    // VOD ad with chrome hidden shows only the ads info and, when
                                    // showNextUp is set, next up. Seeking is disabled while the ad
                                    // plays.
                                    playerView.togglePlayerChromeOverlayVisibility(false)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(false)
                                    playerView.toggleTitleInfoVisibility(false)
                                    // Ads info is shown only for VOD while ads play. Both non-VOD
                                    // ads branches set it to false.
                                    playerView.toggleAdsInfoVisibility(true)
                                    playerView.toggleSeekBarFunctionality(false)
                                    // Next up follows showNextUp only in the two VOD hidden-chrome
                                    // branches. Every other branch hides it, so showing chrome
                                    // always hides next up.
                                    playerView.toggleNextUpVisibility(nextUp)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                    playerView.togglePlayerOptionsLayoutVisibility(false)
                                }
                                // VOD playing, ads are playing, chrome is visible
                                true -> {
                                    // VOD ad with chrome visible shows the ads title, play/pause
                                    // and exit, but not the seek bar layout or FF/RW. Seek bar
                                    // functionality stays off.
                                    playerView.togglePlayerChromeOverlayVisibility(true)
                                    playerView.toggleAdsTitleInfoVisibility(true)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(true)
                                    playerView.toggleExitButtonVisibility(true)
                                    playerView.toggleTitleInfoVisibility(false)
                                    playerView.toggleAdsInfoVisibility(true)
                                    playerView.toggleSeekBarFunctionality(false)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                    playerView.togglePlayerOptionsLayoutVisibility(false)
                                }
                            }
                            false -> when(visible) {
                                // VOD playing, ads are not playing, chrome is hidden
                                false -> {
                                    // VOD content without ads and with chrome hidden hides every
                                    // visible control. The options layout is not set here, so it
                                    // keeps its earlier value.
                                    playerView.togglePlayerChromeOverlayVisibility(false)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(false)
                                    playerView.toggleTitleInfoVisibility(false)
                                    playerView.toggleAdsInfoVisibility(false)
                                    // Seek bar functionality stays enabled here even though its
                                    // layout is hidden. This is the only hidden-chrome branch that
                                    // enables it.
                                    playerView.toggleSeekBarFunctionality(true)
                                    playerView.toggleNextUpVisibility(nextUp)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                }
                                // VOD playing, ads are not playing, chrome is visible
                                true -> {
                                    playerView.togglePlayerChromeOverlayVisibility(true)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    // Of the eight branches, only this one sets the seek buttons
                                    // (enabling them). All other branches leave them as the
                                    // waiting, ready or unloaded blocks last set them.
                                    playerView.toggleSeekButtonsFunctionality(true)
                                    playerView.toggleSeekBarLayoutVisibility(true)
                                    playerView.toggleFfAndRwVisibility(true)
                                    playerView.togglePlayPauseButtonVisibility(true)
                                    playerView.toggleExitButtonVisibility(true)
                                    playerView.toggleTitleInfoVisibility(true)
                                    playerView.toggleAdsInfoVisibility(false)
                                    playerView.toggleSeekBarFunctionality(true)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(true)
                                }
                            }
                        }
                        /****************************************
                         * Truth Table for Visual Permutation 2 *
                         ****************************************/
                        false -> when(ads) {
                            true -> when(visible) {
                                // Non-VOD playing, ads are playing, chrome is hidden
                                false -> {
                                    // Non-VOD ad with chrome hidden hides everything, including
                                    // ads info and next up.
                                    playerView.togglePlayerChromeOverlayVisibility(false)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(false)
                                    playerView.toggleTitleInfoVisibility(false)
                                    playerView.toggleAdsInfoVisibility(false)
                                    playerView.toggleSeekBarFunctionality(false)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                    playerView.togglePlayerOptionsLayoutVisibility(false)
                                }
                                // Non-VOD playing, ads are playing, chrome is visible
                                true -> {
                                    // Non-VOD ad with chrome visible shows only the overlay, the
                                    // ads title and exit. Unlike the VOD counterpart, play/pause
                                    // stays hidden.
                                    playerView.togglePlayerChromeOverlayVisibility(true)
                                    playerView.toggleAdsTitleInfoVisibility(true)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(true)
                                    playerView.toggleTitleInfoVisibility(false)
                                    playerView.toggleAdsInfoVisibility(false)
                                    playerView.toggleSeekBarFunctionality(false)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                    playerView.togglePlayerOptionsLayoutVisibility(false)
                                }
                            }
                            false -> when(visible) {
                                // Non-VOD playing, ads are not playing, chrome is hidden
                                false -> {
                                    // Non-VOD content without ads and with chrome hidden mirrors
                                    // the VOD case but also disables seek bar functionality.
                                    playerView.togglePlayerChromeOverlayVisibility(false)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(false)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(false)
                                    playerView.toggleTitleInfoVisibility(false)
                                    playerView.toggleAdsInfoVisibility(false)
                                    playerView.toggleSeekBarFunctionality(false)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(false)
                                }
                                // Non-VOD playing, ads are not playing, chrome is visible
                                true -> {
                                    // Non-VOD content with chrome visible shows the seek bar
                                    // layout, title, exit and option menu. FF/RW, play/pause and
                                    // seek bar functionality stay off, so the bar is display-only.
                                    playerView.togglePlayerChromeOverlayVisibility(true)
                                    playerView.toggleAdsTitleInfoVisibility(false)
                                    playerView.toggleLoadingSpinnerVisibility(false)
                                    playerView.toggleSeekBarLayoutVisibility(true)
                                    playerView.toggleFfAndRwVisibility(false)
                                    playerView.togglePlayPauseButtonVisibility(false)
                                    playerView.toggleExitButtonVisibility(true)
                                    playerView.toggleTitleInfoVisibility(true)
                                    playerView.toggleAdsInfoVisibility(false)
                                    playerView.toggleSeekBarFunctionality(false)
                                    playerView.toggleNextUpVisibility(false)
                                    playerView.togglePlayerOptionMenuVisibility(true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * [performActionOnPlayerState] is responsible for consuming actions by the state machine and
     * reducing them to the next player state.
     */
    fun performActionOnPlayerState(action: Action) {
        // The assignment runs the observer, so any view update happens before this method returns.
        // When consumeAction returns the same instance, for example PlayerReady in a view state or
        // an unhandled action in other states, the view is not touched.
        this.currentPlayerState = currentPlayerState.consumeAction(action)
    }
}
