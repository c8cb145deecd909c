/*
 * Attaches the subtitle feature's views to a given parent ViewGroup through its text controller.
 */
package com.amazon.video.sdk.stream

import android.view.ViewGroup
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.google.common.base.Preconditions
import java.util.Objects

internal class InitializeSubtitleViewsTask @JvmOverloads constructor(private val impl: TimedTextStreamGroupImpl, private val group: ViewGroup) : Runnable {
    override fun run() {
        val subtitleFeature: PlaybackSubtitleFeature = impl.playbackSubtitleFeature
        Objects.requireNonNull<PlaybackSubtitleFeature>(subtitleFeature)
        Preconditions.checkNotNull<ViewGroup>(group, "parentView")
        // A missing text controller only logs a warning and does not throw, so running this task
        // before the feature is prepared does nothing.
        if (subtitleFeature.mSubtitleTextController == null) {
            DLog.warnf("SubtitleTextController is null, indicating PlaybackSubtitleFeature has not been prepared")
        } else {
            subtitleFeature.mSubtitleTextController.initializeViews(group)
        }
    }
}
