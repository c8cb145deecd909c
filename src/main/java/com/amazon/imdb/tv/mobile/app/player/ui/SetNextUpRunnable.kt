/*
 * Fills the Next Up card on the UI thread with title, rating, artwork and click handlers, caches
 * the upcoming title with the presenter, then starts the cancellable countdown.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import com.bumptech.glide.Glide

/**
 * Sets the Next Up movie details and the timer in the UI thread.
 */
class SetNextUpRunnable(private val fragment: PlaybackFragment,
    private val props: StartPlaybackProps,
    private val contentName: String,
    private val regulatoryRating: String?,
    private val images: LinkedHashMap<String, Any>?) : Runnable {

  override fun run() {
    // Skipped entirely if the fragment is detached, so none of its views are touched then.
    if(fragment.isAdded) {
      // A missing position caches the title starting at 0.
      fragment.playerPresenter.cacheNextUpContent(ImmutableTitleIdImpl(props.contentId), props.position ?: 0)
      fragment.nextUpContentText.text = contentName

      // One listener instance serves both the image and the play button.
      with(fragment.NextUpOnClickListener(props)) {
        fragment.nextUpImageView.setOnClickListener(this)
        fragment.nextUpPlayButton.setOnClickListener(this)
      }

      if (regulatoryRating != null) {
        fragment.nextUpRegulatoryRating.text = regulatoryRating
        fragment.nextUpRegulatoryRating.visibility = View.VISIBLE
      }

      if (images != null && images.isNotEmpty()) {
        // Takes the first present key in the order COVER, BOXART, FALLBACK_BOXART.
        val imageUri =
            (images["COVER"] ?: images["BOXART"] ?: images["FALLBACK_BOXART"])

        if (imageUri != null) {
          // Stays 0 without a context, giving an _SX0_ size token.
          var effectiveWidth = 0f
          fragment.context?.applicationContext?.let {
            effectiveWidth = it.resources.getDimension(R.dimen.next_up_max_width)
          }

          // Inserts the width token before the last dot, so .../a.jpg at width 300 becomes
          // .../a._SX300_.jpg.
          val resizedImageURI =
              StringBuilder(imageUri as String).insert(imageUri.lastIndexOf('.'),
                  "._SX${effectiveWidth.toInt()}_").toString()
          fragment.logger.info("The resized image uri: $resizedImageURI")

          Glide.with(fragment.imageCacheManager.context)
              .load(resizedImageURI)
              .placeholder(R.drawable.ic_placeholder_image_16x9)
              .into(fragment.nextUpImageView)
        }
      }

      // Replaces the fragment's timer with a freshly started one, which NextUpTouchListener and
      // NextUpHideClickListener cancel through this field.
      fragment.nextUpCountDownTimer = NextUpCountDownTimer(fragment, props).apply { start() }
      fragment.nextUpView.setOnTouchListener(NextUpTouchListener(fragment))
    }
  }

}
