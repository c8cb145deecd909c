/*
 * Wires a loaded trickplay index into the feature's controller. It stores the index, builds an
 * image loader for it, subscribes the controller's progress listener to the progress proxy of the
 * controller's event dispatch, passes the index to any seek thumb handler, and then fires that
 * listener once.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayController;
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayImageLoader;
import com.google.common.base.Preconditions;

import java.util.Objects;

/** Hands the feature's trickplay index to its controller and starts following playback progress. */
public final class TrickplayIndexRunnable implements Runnable {
    public final PlaybackTrickplayFeature feature;

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackTrickplayFeature playbackTrickplayFeature = this.feature;
        TrickplayController trickplayController = playbackTrickplayFeature.mTrickplayController;
        // With no controller set, the run does nothing and the index is left unused.
        if (trickplayController != null) {
            TrickplayIndex trickplayIndex = playbackTrickplayFeature.mTrickplayIndex;
            // Throws NullPointerException if the feature's index has not been set before this
            // runs, before any controller field is touched.
            Objects.requireNonNull(trickplayIndex);
            trickplayController.mTrickplayIndex = trickplayIndex;
            trickplayController.mTrickplayImageLoader = new TrickplayImageLoader(trickplayIndex, trickplayController.mTrickplayImageLoaderListener);
            // The controller's event dispatch must already be set; if it is null, a
            // NullPointerException is thrown here after the index and loader were assigned.
            trickplayController.mPlaybackEventDispatch.mProgressEventListenerProxy.addListener(trickplayController.mProgressListener);
            PlaybackTrickplayFeature.TrickplaySeekThumbHandler trickplaySeekThumbHandler = trickplayController.mSeekThumbHandler;
            if (trickplaySeekThumbHandler != null) {
                TrickplayIndex controllerTrickplayIndex = trickplayController.mTrickplayIndex;
                Preconditions.checkNotNull(controllerTrickplayIndex, "Must supply a way to navigate the trickplay manifest.");
                trickplaySeekThumbHandler.mTrickplayIndex = controllerTrickplayIndex;
            }
            // Called directly so that the controller acts on the current position at once instead
            // of waiting for the next progress event from the proxy.
            trickplayController.mProgressListener.onProgressChanged();
        }
    }

    public TrickplayIndexRunnable(PlaybackTrickplayFeature feature) {
        this.feature = feature;
    }
}
