/*
 * Opens the player options menu. It first copies the presenter's selected audio stream and
 * subtitle into the menu's summary labels. It then shows the options layout with its main list and
 * swaps the menu button for the exit button.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class PlayerOptionsMenuClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // A null audio selection clears the label and hides the interrupt dot, so text from an
        // earlier opening does not remain.
        fragment.playerPresenter.selectedAudioStream?.let {
            fragment.selectedAudioText.text = it
            fragment.selectedAudioText.contentDescription = it
            fragment.audioInterruptDot.visibility = View.VISIBLE
        } ?: run {
            fragment.selectedAudioText.text = null
            fragment.selectedAudioText.contentDescription = null
            fragment.audioInterruptDot.visibility = View.GONE
        }
        // With no subtitle selected, the label and its content description both fall back to the
        // translated subtitles-unavailable text.
        fragment.playerPresenter.selectedSubtitle?.let {
            fragment.selectedSubtitleText.text = it
            fragment.selectedSubtitleText.contentDescription = it
        } ?: run {
            fragment.selectedSubtitleText.text =
                fragment.translationManager.getString(IMDbTVStrings.SUBTITLES_UNAVAILABLE)
            fragment.selectedSubtitleText.contentDescription =
                fragment.translationManager.getString(IMDbTVStrings.SUBTITLES_UNAVAILABLE)
        }
        fragment.playerOptionsLayout.visibility = View.VISIBLE
        fragment.playerOptionsMenuButton.visibility = View.GONE
        fragment.playerOptionsExitButton.visibility = View.VISIBLE
        fragment.playerOptionsList.visibility = View.VISIBLE
        fragment.optionSeletionsList.visibility = View.GONE
    }
}
