/*
 * Hands the chosen subtitle option to the fragment's presenter, then dismisses the options menu,
 * so the subtitle is set before the menu closes.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import com.amazon.imdb.tv.mobile.app.player.ui.playerOptions.PlayerOptionsListAdapter
import com.amazon.imdb.tv.player.model.SubtitleOption

/**
 * Turns on the picked subtitles and closes the options.
 */
class SubtitleOptionSelectedListener(private val fragment: PlaybackFragment) :
    PlayerOptionsListAdapter.OnClickPlayerOptionItemListener<SubtitleOption> {
    override fun onClick(item: SubtitleOption) {
        fragment.playerPresenter.setSubtitle(item)
        fragment.dismissPlayerOptions()
    }
}
