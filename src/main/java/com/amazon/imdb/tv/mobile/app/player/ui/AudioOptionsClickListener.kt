/*
 * Switches the options panel from the main options list to the selection list and titles it with
 * the translated audio label. It then fills the options recycler view with the presenter's audio
 * streams. A new adapter is built on each click and stored on the fragment before it is attached,
 * so the fragment's audioStreamsAdapter field holds the adapter most recently put on screen.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.ui.playerOptions.PlayerOptionsListAdapter
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class AudioOptionsClickListener(
    private val fragment: PlaybackFragment,
    private val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.playerOptionsList.visibility = View.GONE
        fragment.optionSeletionsList.visibility = View.VISIBLE
        fragment.selectedListHeader.text =
            fragment.translationManager.getString(IMDbTVStrings.AUDIO)
        rootView.requireViewById<RecyclerView>(R.id.player_options_recyclerview).apply {
            layoutManager = LinearLayoutManager(fragment.activity, RecyclerView.VERTICAL, false)
            // The adapter is rebuilt on every click, so the list shows the presenter's audio
            // streams as they are at that moment.
            fragment.audioStreamsAdapter =
                PlayerOptionsListAdapter(
                    fragment.playerPresenter.audioStreams,
                    fragment.onAudioOptionsItemClickListener,
                    fragment.translationManager
                )
            adapter = fragment.audioStreamsAdapter
        }
    }
}
