/*
 * Looks up the feature's current subtitle presenter and asks its renderer to draw, doing nothing
 * when either of them is not yet set.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitlePresenter;

/** Renders subtitles through the feature's {@link SubtitlePresenter}, if one and its renderer are present. */
public final class SubtitleRenderRunnable implements Runnable {
    public final PlaybackSubtitleFeature feature;

    public SubtitleRenderRunnable(PlaybackSubtitleFeature playbackSubtitleFeature) {
        this.feature = playbackSubtitleFeature;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The presenter is read when the runnable runs, not in the constructor, so a presenter
        // assigned after this runnable was built is still used.
        SubtitlePresenter subtitlePresenter = this.feature.mSubtitlePresenter;
        if (subtitlePresenter != null) {
            SubtitleRenderer subtitleRenderer = subtitlePresenter.mSubtitleRenderer;
            if (subtitleRenderer != null) {
                subtitleRenderer.render();
            }
        }
    }
}
