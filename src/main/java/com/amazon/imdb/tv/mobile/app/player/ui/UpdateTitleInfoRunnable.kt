/*
 * Fills the title and optional episode views and sets their accessibility descriptions.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class UpdateTitleInfoRunnable(
    private val fragment: PlaybackFragment,
    private val title: String,
    private val subTitle: String,
    private val episodeContentDescription: String?
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            titleInfoNameView.text = title
            // The content description has the translated TITLE label in front, for example "<TITLE
            // label> Pilot".
            titleInfoNameView.contentDescription =
                "${translationManager.getString(IMDbTVStrings.TITLE)} $title"
            // A blank subtitle hides the episode view instead of showing empty text.
            if (subTitle.isNotBlank()) {
                titleInfoEpisodeView.text = subTitle
                titleInfoEpisodeView.visibility = View.VISIBLE
            } else {
                titleInfoEpisodeView.visibility = View.GONE
            }
            // A null description leaves the episode view's existing content description in place.
            episodeContentDescription?.let {
                titleInfoEpisodeView.contentDescription = it
            }
        }
    }
}
