/*
 * Click handler that swaps the player options menu for a selection list headed with a translated
 * title. It fills that list with the presenter's subtitle tracks, and picking a track goes to
 * SubtitleOptionSelectedListener.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.ui.playerOptions.PlayerOptionsListAdapter
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class SubtitlesOptionClickListener(
    private val fragment: PlaybackFragment,
    private val anchorView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.playerOptionsList.visibility = View.GONE
        fragment.optionSeletionsList.visibility = View.VISIBLE

        fragment.selectedListHeader.text = fragment.translationManager.getString(IMDbTVStrings.SUBTITLES)
        // The list is looked up under anchorView, not the clicked view; requireViewById throws if
        // it is absent.
        val recyclerView: RecyclerView = anchorView.requireViewById(R.id.player_options_recyclerview)

        recyclerView.layoutManager = LinearLayoutManager(fragment.activity, LinearLayoutManager.VERTICAL, false)
        val adapter = PlayerOptionsListAdapter(
            fragment.playerPresenter.subtitles,
            SubtitleOptionSelectedListener(fragment),
            fragment.translationManager
        )
        // A new adapter is built from the presenter's current subtitles on every click and kept on
        // the fragment.
        fragment.subtitleStreamAdapter = adapter
        recyclerView.adapter = adapter
    }
}
