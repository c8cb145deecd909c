package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.util.DLog;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoPlayerBase is base class that implements
 * {@link VideoPlayer}.  It does not contain an actual
 * implementation of VideoPlayer, but it does provide some necessary features for any valid
 * implementation.
 */
public abstract class VideoPlayerBase implements VideoPlayer {

    /**
     * All listener registration goes through this proxy. Add and remove hold the proxy's mMutex,
     * so they serialize with any other code locking on it.
     */
    @Nonnull
    public final PlaybackListenerProxy mEventListenerProxy;

    /**
     * Constructor.
     *
     * @param listenerProxy : used to proxy all events to the correct listeners
     */
    public VideoPlayerBase(@Nonnull final PlaybackListenerProxy listenerProxy) {
        // A null proxy fails here with NullPointerException rather than at the first listener
        // call.
        Objects.requireNonNull(listenerProxy);
        mEventListenerProxy = listenerProxy;
    }

    @Override
    public void addListener(@Nonnull final  AudioTrackChangeListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mAudioTrackChangeListenerSet.addListener(listener);
        }
    }

    @Override
    public void clearAllListeners() {
        // Each set's mListeners is emptied in place, so any code holding a reference to one of
        // these sets sees it empty afterwards.
        mEventListenerProxy.mAudioTrackChangeListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackContentEventListenerSet.mListeners.clear();
        mEventListenerProxy.mStateEventListenerSet.mListeners.clear();
        mEventListenerProxy.mQualityEventListenerSet.mListeners.clear();
        mEventListenerProxy.mBufferEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPerformanceEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackAdStateChangeListenerSet.mListeners.clear();
        mEventListenerProxy.mLiveTimeWindowEventListenerSet.mListeners.clear();
        mEventListenerProxy.mLiveEventStateListenerSet.mListeners.clear();
    }

    /**
     * Internal API that returns the percentage of data that the player has buffered beyond the current playback position. 0 - 100.
     */
    @Override
    @Deprecated
    public abstract int getBufferPercentage();

    @Nullable
    @Override
    public ContentSession getContentSession() {
        // Default for subclasses without a content session. Callers must handle null, as
        // VideoPlayer allows.
        return null;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    @Override
    public void notifyUserLaunchedPlayback() {
    }

    /**
     * Notifies listeners of completion.
     */
    public void notifyCompleted() {
        DLog.logf("Notifying completion.");
        mEventListenerProxy.onCompletion();
    }

    /**
     * If the current player has an error to notify listeners of.
     * @param errorCode the error code.
     */
    public void notifyError(MediaErrorCode errorCode) {
        DLog.logf("Notifying error %s.", errorCode);
        mEventListenerProxy.onError(errorCode);
    }

    /**
     * Notify listeners that the player is ready and what type of data is being used.
     * @param playbackDataSource by which data decides to play item
     */
    public void notifyPrepared(@Nonnull  PlaybackDataSource playbackDataSource) {
        DLog.logf("Notifying prepared.");
        // The data source tells listeners how the media is supplied, for example STREAMING or
        // DOWNLOADED.
        mEventListenerProxy.onPrepared(playbackDataSource);
    }

    @Override
    public void removeListener(@Nonnull final AudioTrackChangeListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mAudioTrackChangeListenerSet.removeListener(listener);
        }
    }

    /**
     * Final, so every termination ends with onTerminated; subclasses put their teardown in
     * terminatePlayback. If terminatePlayback throws, onTerminated is not sent.
     */
    @Override
    public final void terminate(final boolean fromActivityOnDestroy, @Nullable MediaException mediaException) {
        // Teardown runs first, so listeners hear onTerminated only after terminatePlayback has
        // returned.
        terminatePlayback(fromActivityOnDestroy, mediaException);
        DLog.logf("Notifying terminated.");
        mEventListenerProxy.onTerminated();
    }

    /**
     * Helper method to terminate playback.
     *
     * @param fromActivityOnDestroy is whether this terminate was triggered by Activity OnDestroy.
     * @param mediaException the {@link MediaException} that caused the termination, or {@code null}.
     */
    public abstract void terminatePlayback(boolean fromActivityOnDestroy, @Nullable MediaException mediaException);

    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackAdStateChangeListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackAdStateChangeListenerSet.removeListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackQualityChangedEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mQualityEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackContentEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackContentEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackSessionBufferEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mBufferEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackTimeDataEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            // Uses mPlaybackTimeDataChangeEventListenerSet, the same set that addListener uses for
            // this type.
            mEventListenerProxy.mPlaybackTimeDataChangeEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackQualityChangedEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mQualityEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackSessionBufferEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mBufferEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackStateEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mStateEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackTimeDataEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackTimeDataChangeEventListenerSet.addListener(listener);
        }
    }
}
