/*
 * Bundles the listener proxies that a playback session uses. The constructor null-checks all seven
 * proxies it receives but keeps only the state, progress and audio track proxies as fields, and
 * callers add their own listeners to those fields. Delivery is started through initialize, which
 * the factory's subclass overrides.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.video.sdk.avod.playbackclient.listeners.AudioTrackChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackAdStateChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackQualityChangedEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackSessionBufferEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackStateEventListenerProxy;
import com.google.common.base.Preconditions;

/**
 * Holds the listener proxies through which player state, progress and audio track events reach their listeners.
 */
public class PlaybackEventDispatch {
    /**
     * Callers register playback state listeners here, as the trickplay plugin runnable does with
     * its playback start listener.
     */
    public final PlaybackStateEventListenerProxy mStateEventListenerProxy;

    /**
     * Progress listeners are registered here, such as the trickplay controller's listener.
     */
    public final PlaybackProgressEventListenerProxy mProgressEventListenerProxy;

    public final AudioTrackChangeListenerProxy mAudioTrackChangeListenerProxy;

    public PlaybackEventDispatch(final PlaybackSessionBufferEventListenerProxy playbackSessionBufferEventListenerProxy,
                                 final PlaybackStateEventListenerProxy playbackStateEventListenerProxy,
                                 final PlaybackQualityChangedEventListenerProxy playbackQualityChangedEventListenerProxy,
                                 final PlaybackProgressEventListenerProxy playbackProgressEventListenerProxy,
                                 final AudioTrackChangeListenerProxy audioTrackChangeListenerProxy,
                                 final PlaybackSpeedScrubResultListenerProxy playbackSpeedScrubResultListenerProxy,
                                 final PlaybackAdStateChangeListenerProxy playbackAdStateChangeListenerProxy) {

        // Proxies that are not stored must still be non-null; a null argument throws
        // NullPointerException with the parameter name as its message.
        Preconditions.checkNotNull(playbackSessionBufferEventListenerProxy, "playbackSessionBufferEventListenerProxy");
        mStateEventListenerProxy = Preconditions.checkNotNull(playbackStateEventListenerProxy, "playbackStateEventListenerProxy");
        Preconditions.checkNotNull(playbackQualityChangedEventListenerProxy, "playbackQualityChangedEventListenerProxy");
        mProgressEventListenerProxy = Preconditions.checkNotNull(playbackProgressEventListenerProxy,
                "playbackProgressEventListenerProxy");
        mAudioTrackChangeListenerProxy = Preconditions.checkNotNull(audioTrackChangeListenerProxy,
                "audioTrackChangeListenerProxy");
        Preconditions.checkNotNull(playbackSpeedScrubResultListenerProxy, "playbackSpeedScrubResultListenerProxy");
        Preconditions.checkNotNull(playbackAdStateChangeListenerProxy, "playbackAdStateChangeListenerProxy");
    }

    /**
     * Starts event dispatching; only dispatches created by {@link PlaybackEventDispatchFactory} support this.
     */
    public void initialize() {
        // This base body always throws, so calling initialize on an instance not made by the
        // factory fails with NullPointerException.
        throw new NullPointerException();
    }
}
