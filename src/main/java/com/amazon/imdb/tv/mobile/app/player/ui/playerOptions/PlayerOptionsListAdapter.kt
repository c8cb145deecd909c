/*
 * Binds a list of audio-track or subtitle choices to player_option_item rows, one row per dataSet
 * entry. Each inflated row gets a ViewHolder that caches its views, translated labels and colours.
 * onBindViewHolder then chooses the row text and highlight from the entry's type and active flag,
 * and a tap hands that dataSet entry back through OnClickPlayerOptionItemListener.
 */
package com.amazon.imdb.tv.mobile.app.player.ui.playerOptions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.player.model.AudioStreamOption
import com.amazon.imdb.tv.player.model.SubtitleOption

class PlayerOptionsListAdapter<T>(
    val dataSet: List<T>,
    val itemClickListener: OnClickPlayerOptionItemListener<T>,
    val translationManager: TranslationManager
) : RecyclerView.Adapter<PlayerOptionsListAdapter.ViewHolder>() {
    /**
     * Looks up the views, the translated unavailable labels and both colours once per inflated
     * row, so each rebind only reads fields.
     */
    class ViewHolder(view: View, translationManager: TranslationManager) : RecyclerView.ViewHolder(view) {
        val itemText: TextView
        val selectedCheck: ImageView
        val subtitlesUnavailable: String
        val audioUnavailable: String
        val defaultOptionColor: Int
        val selectedOptionColor: Int

        init {
            selectedCheck = view.requireViewById(R.id.option_item_selected_check)
            itemText = view.requireViewById(R.id.option_item_text)
            subtitlesUnavailable = translationManager.getString(IMDbTVStrings.SUBTITLES_UNAVAILABLE)
            audioUnavailable = translationManager.getString(IMDbTVStrings.AUDIO_UNAVAILABLE)
            defaultOptionColor = ContextCompat.getColor(view.context, R.color.white)
            selectedOptionColor = ContextCompat.getColor(view.context, R.color.selected_option_yellow)
        }
    }

    /** Told which option the user picked. */
    interface OnClickPlayerOptionItemListener<T> {
        fun onClick(item: T)
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only AudioStreamOption and SubtitleOption entries are bound; an entry of any other type
        // leaves the recycled row as it was.
        when (val item = dataSet[position]) {
            is AudioStreamOption -> {
                // A click listener is set only when the option has an audio stream; without one
                // the row shows the translated audio-unavailable text instead.
                item.audioStream?.let {
                    holder.apply {
                        itemText.text = it.label ?: it.id
                        itemView.setOnClickListener {
                            // Reads the entry at the position captured when the row was bound, so
                            // the listener receives the option shown in this row.
                            itemClickListener.onClick(dataSet[position])
                        }
                    }
                } ?: run {
                    holder.itemText.text = holder.audioUnavailable
                }

                // The active option gets the check mark and the selected colour; every other
                // option hides the check (GONE, taking no space) and uses the default colour.
                holder.selectedCheck.visibility = if (item.isActive) View.VISIBLE else View.GONE
                holder.itemText.setTextColor(
                    if (item.isActive) {
                        holder.selectedOptionColor
                    } else {
                        holder.defaultOptionColor
                    }
                )
            }
            is SubtitleOption -> {
                // Subtitle rows show the stream id, or the translated subtitles-unavailable text
                // when there is no stream; unlike audio rows, the click listener below is set in
                // both cases.
                item.timedTextStream?.let {
                    holder.itemText.text = it.id
                } ?: run {
                    holder.itemText.text = holder.subtitlesUnavailable
                }
                holder.itemView.setOnClickListener {
                    itemClickListener.onClick(dataSet[position])
                }
                holder.selectedCheck.visibility = if (item.isActive) View.VISIBLE else View.GONE
                holder.itemText.setTextColor(
                    if (item.isActive) {
                        holder.selectedOptionColor
                    } else {
                        holder.defaultOptionColor
                    }
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent still lets the root's layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.player_option_item, parent, false)

        return ViewHolder(view, translationManager)
    }
}
