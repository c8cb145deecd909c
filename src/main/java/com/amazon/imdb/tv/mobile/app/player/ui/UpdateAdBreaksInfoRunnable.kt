/*
 * Writes the watched and total ad counts into the ad-breaks info text through a translated format
 * pattern.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class UpdateAdBreaksInfoRunnable(
    private val fragment: PlaybackFragment,
    private val watchedAds: Int,
    private val totalAds: Int
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            // The pattern's first slot receives watchedAds and its second receives totalAds.
            val infoText = String.format(
                translationManager.getString(IMDbTVStrings.AD_INFO),
                watchedAds, totalAds
            )
            adBreaksInfoText.text = infoText
        }
    }
}
