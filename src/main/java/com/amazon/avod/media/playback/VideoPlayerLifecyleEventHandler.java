package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.internal.listener.VideoPresentationEventListenerSet;
import com.amazon.avod.playback.PlaybackEventListener;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Handles Playback-specific events triggered by the VideoPresentation.
 */
public class VideoPlayerLifecyleEventHandler implements PlaybackEventListener {

    @Nonnull
    public final VideoPresentationEventListenerSet mListenerSet;
    @Nonnull
    public final Object mMutex;

    /**
     * Set by the SinglePlayerVideoPresentation constructor. Until then, callbacks pass null as the
     * presentation.
     */
    public VideoPresentation mPresentation;

    /**
     * Initializes a new instance.
     */
    public VideoPlayerLifecyleEventHandler() {
        mListenerSet = new VideoPresentationEventListenerSet();
        mMutex = new Object();
    }

    /**
     * Adds a concrete {@link VideoPresentationEventListener}.
     * This is the implementation of
     * {@link SinglePlayerVideoPresentation#setListener(VideoPresentationEventListener)}.
     *
     * @param listener the listener to add
     *
     * @see SinglePlayerVideoPresentation#setListener(VideoPresentationEventListener)
     */
    public void addConcreteListener(@Nonnull final VideoPresentationEventListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        synchronized (mMutex) {
            mListenerSet.addListener(listener);
        }
    }

    @Override
    public void onCompletion() {
        // Listeners run while mMutex is held, so a slow callback blocks other threads' events and
        // addConcreteListener until it returns. Reentry on the same thread is allowed.
        synchronized (mMutex) {
            mListenerSet.onCompletion(mPresentation);
        }
    }

    @Override
    public void onError(@Nonnull final MediaErrorCode errorCode) {
        synchronized (mMutex) {
            mListenerSet.onError(mPresentation, errorCode);
        }
    }

    @Override
    public void onPrepared(@Nonnull PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mListenerSet.onPrepared(mPresentation, playbackDataSource);
        }
    }

    /**
     * Relays the {@link #onStarted(PlaybackDataSource)} event to the currently registered listener set.
     * @param playbackDataSource is the indicator of whether playback was downloaded or streamed
     */
    @Override
    public void onStarted(@Nonnull PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mListenerSet.onStarted(mPresentation, playbackDataSource);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTerminated() {
        synchronized(mMutex) {
            // Unlike the other events, termination is relayed without the presentation.
            mListenerSet.onTerminated();
        }
    }
}
