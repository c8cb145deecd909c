/*
 * A single shared instance holds this display state. Writers assign the public fields directly and
 * readers use the getters, with no lock between them.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.view.View;

import com.amazon.avod.media.VideoResolution;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Where the current playback is shown: its activity, its view and the video resolution, held
 * weakly so the display reporter never keeps a closed player screen alive. Each is null until
 * the player screen sets it.
 */
public class PlaybackDisplayContext {
    private static final PlaybackDisplayContext INSTANCE = new PlaybackDisplayContext();

    /**
     * Volatile makes each new reference visible to other threads at once, but the three fields are
     * set separately, so a reader may see a new activity alongside an old view or resolution.
     */
    @Nullable
    public volatile WeakReference<Activity> mActivity;
    @Nullable
    public volatile WeakReference<View> mPlaybackView;
    @Nullable
    public volatile VideoResolution mVideoResolution;

    public static PlaybackDisplayContext getInstance() {
        return INSTANCE;
    }

    @Nullable
    public WeakReference<Activity> getActivity() {
        // Callers must null-check both the returned reference and its get(), since the activity
        // can be collected once its screen is gone.
        return mActivity;
    }

    @Nullable
    public WeakReference<View> getPlaybackView() {
        return mPlaybackView;
    }

    @Nullable
    public VideoResolution getVideoResolution() {
        return mVideoResolution;
    }
}
