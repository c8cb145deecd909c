/*
 * Builds a PlaybackEventDispatch for one video player. It creates seven listener proxies, wraps
 * the buffer, state, quality, audio track and ad state proxies in UI proxies, registers those five
 * wrappers as listeners on the player, and returns an anonymous dispatch subclass whose initialize
 * starts the wrappers dispatching. Player events therefore travel from the player to a UI proxy,
 * then to a listener proxy, and then to the listeners that callers add on the dispatch. Attaching
 * happens at creation time, but delivery is started only by a later initialize call.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.events.proxy.EventListenerProxy;
import com.amazon.avod.events.proxy.HandlerBasedListenerProxyFactory;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.video.sdk.avod.playbackclient.control.states.PlaybackControllerContext;
import com.amazon.video.sdk.avod.playbackclient.listeners.AudioTrackChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackAdStateChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackQualityChangedEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackSessionBufferEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackStateEventListenerProxy;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates {@link PlaybackEventDispatch} instances whose player events are delivered through UI thread proxies.
 */
public class PlaybackEventDispatchFactory {
    /**
     * Each dispatch factory has its own proxy factory; the trickplay plugin runnable makes a new
     * dispatch factory for every dispatch it creates.
     */
    public final HandlerBasedListenerProxyFactory mProxyFactory;

    public PlaybackEventDispatchFactory() {
        mProxyFactory = new HandlerBasedListenerProxyFactory();
    }

    /**
     * Creates a {@link PlaybackEventDispatch} and registers UI thread proxies for its buffer, state, quality,
     * audio track and ad state events on the given {@link VideoPlayer}. Events start flowing once
     * {@link PlaybackEventDispatch#initialize()} is called.
     */
    public PlaybackEventDispatch createAndAttachDispatch(final VideoPlayer videoPlayer, final PlaybackControllerContext context) {
        // Both arguments are required, and a null throws NullPointerException; the context is only
        // null-checked and is not otherwise used here.
        Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        Preconditions.checkNotNull(context, "context");

        // Create listener proxies
        PlaybackSessionBufferEventListenerProxy eventListenerBufferProxy = new PlaybackSessionBufferEventListenerProxy();
        PlaybackStateEventListenerProxy eventStateListenerProxy = new PlaybackStateEventListenerProxy();
        PlaybackQualityChangedEventListenerProxy qualityChangedEventListenerProxy = new PlaybackQualityChangedEventListenerProxy();
        PlaybackProgressEventListenerProxy progressEventListenerProxy = new PlaybackProgressEventListenerProxy();
        AudioTrackChangeListenerProxy audioTrackChangeListenerProxy = new AudioTrackChangeListenerProxy();
        // The progress and speed scrub proxies are not wrapped or added to the player here; they
        // are only passed into the returned dispatch.
        PlaybackSpeedScrubResultListenerProxy playbackSpeedScrubResultListenerProxy = new PlaybackSpeedScrubResultListenerProxy();
        PlaybackAdStateChangeListenerProxy playbackAdStateChangeListenerProxy = new PlaybackAdStateChangeListenerProxy();

        // UI thread proxies for dispatching UI events
        final PlaybackSessionBufferEventListener eventBufferListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackSessionBufferEventListener.class, eventListenerBufferProxy);
        final PlaybackStateEventListener playbackStateEventListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackStateEventListener.class, eventStateListenerProxy);
        final PlaybackQualityChangedEventListener playbackQualityChangedEventListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackQualityChangedEventListener.class, qualityChangedEventListenerProxy);
        final AudioTrackChangeListener audioTrackChangeListenerUiProxy =
                mProxyFactory.createUiProxy(AudioTrackChangeListener.class, audioTrackChangeListenerProxy);
        final PlaybackAdStateChangeListener playbackAdStateChangeListenerUiProxy =
                mProxyFactory.createUiProxy(PlaybackAdStateChangeListener.class, playbackAdStateChangeListenerProxy);

        // Captures the five UI proxies so that the returned dispatch can start them later without
        // holding them as fields.
        final Runnable startDispatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        EventListenerProxy.startDispatchingEvents(new Object[] {
                                eventBufferListenerUiProxy,
                                playbackStateEventListenerUiProxy,
                                playbackQualityChangedEventListenerUiProxy,
                                audioTrackChangeListenerUiProxy,
                                playbackAdStateChangeListenerUiProxy});
                    }
                };

        // Route player events through the UI thread proxies
        videoPlayer.addListener(eventBufferListenerUiProxy);
        videoPlayer.addListener(playbackStateEventListenerUiProxy);
        videoPlayer.addListener(playbackQualityChangedEventListenerUiProxy);
        videoPlayer.addListener(audioTrackChangeListenerUiProxy);
        videoPlayer.addListener(playbackAdStateChangeListenerUiProxy);

        // Create PlaybackEventDispatch for listener proxies
        return new PlaybackEventDispatch(eventListenerBufferProxy,
                                         eventStateListenerProxy,
                                         qualityChangedEventListenerProxy,
                                         progressEventListenerProxy,
                                         audioTrackChangeListenerProxy,
                                         playbackSpeedScrubResultListenerProxy,
                                         playbackAdStateChangeListenerProxy) {
            // A flag for each dispatch; it starts false, so only the first initialize call starts
            // dispatching.
            public final AtomicBoolean mInitialized = new AtomicBoolean(false);

            @Override
            public void initialize() {
                // getAndSet does the check and the set in one atomic step. The first call sees
                // false and runs the start runnable, while later calls, concurrent ones included,
                // see true and return without starting the proxies again.
                if (!mInitialized.getAndSet(true)) {
                    startDispatchRunnable.run();
                }
            }
        };
    }
}
