/*
 * Wraps a VideoPresentation held by a PresentationCache, tracks whether it is preparing, prepared
 * or errored, and relays its events to a listener proxy on the main thread. The constructor starts
 * a prepare timer and attaches a PlaybackMetadataFuture to both the presentation and its player.
 * onPrepared and onError change state under mMutex and notify the owning cache, if there is one.
 * onStarted and onTerminated are forwarded only in the PREPARED state. onCompletion is forwarded
 * in every state and without taking the lock.
 */
package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.events.proxy.HandlerBasedListenerProxyFactory;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.perf.PlaybackMarkers;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackclient.PlaybackMetadataFuture;
import com.amazon.avod.playbackclient.perf.PlaybackExtras;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class CachedVideoPresentation implements VideoPresentationEventListener {
    public final VideoPresentation mPresentation;
    /**
     * Null until onPrepared stores the source it receives; onStarted requires it to be set once
     * the state is PREPARED.
     */
    public PlaybackDataSource mPlaybackDataSource;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    @Nonnull
    public final PlaybackMetadataFuture mPlaybackMetadataFuture;
    public final VideoPresentationEventListener mQueuingEventListener;
    public final PresentationCache mPresentationCache;
    @Nonnull
    public final Stopwatch mPrepareTimer;
    @Nonnull
    public PresentationState mPresentationState;
    /**
     * When true, the prepare duration is also reported as a PREINIT cache-operation timer metric.
     */
    public final boolean mIsPreinit;
    /**
     * Guards mPresentationState, mPlaybackDataSource and the prepare timer across the event
     * callbacks.
     */
    public final Object mMutex;

    public enum PresentationState {
        PREPARING,
        PREPARED,
        ERRORED
    }

    public CachedVideoPresentation(@Nonnull VideoPresentation videoPresentation, PresentationCache presentationCache, boolean isPreinit) {
        HandlerBasedListenerProxyFactory handlerBasedListenerProxyFactory = new HandlerBasedListenerProxyFactory();
        PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        this.mMutex = new Object();
        this.mPlaybackMetadataFuture = new PlaybackMetadataFuture();
        this.mPresentationState = PresentationState.PREPARING;
        this.mPlaybackDataSource = null;
        Preconditions.checkNotNull(videoPresentation, "presentation");
        this.mPresentation = videoPresentation;
        videoPresentation.setListener(this.mPlaybackMetadataFuture);
        videoPresentation.getPlayer().addListener(this.mPlaybackMetadataFuture);
        this.mPrepareTimer = Stopwatch.createStarted();
        this.mPresentationCache = presentationCache;
        Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        this.mPlaybackPmetMetricReporter = playbackPmetMetricReporter;
        this.mIsPreinit = isPreinit;
        // Events are re-posted to the main thread
        this.mQueuingEventListener = HandlerBasedListenerProxyFactory.createProxy(VideoPresentationEventListener.class, handlerBasedListenerProxyFactory.mMainThreadHandler);
    }

    @Override
    public void onPrepared(@Nonnull VideoPresentation videoPresentation, @Nonnull PlaybackDataSource playbackDataSource) {
        synchronized (this.mMutex) {
            // Only the first onPrepared takes effect; later calls find the timer stopped and only
            // log.
            if (this.mPrepareTimer.isRunning()) {
                this.mPrepareTimer.stop();
                long elapsed = this.mPrepareTimer.elapsed(TimeUnit.MILLISECONDS);
                DLog.logf("CachedVideoPresentation %s took %s ms to prepare", videoPresentation.getSpecification(), Long.valueOf(elapsed));
                if (this.mIsPreinit) {
                    this.mPlaybackPmetMetricReporter.reportCacheOperationTimerMetric(WhisperCacheMetrics.CacheOperation.PREINIT, elapsed);
                }
                Profiler.trigger(PlaybackMarkers.PLAYBACK_ONPREPARED, new PlaybackExtras.PlaybackDataSourceExtra(playbackDataSource));
                this.mPlaybackDataSource = playbackDataSource;
                // The data source is stored before the state becomes PREPARED, which keeps the
                // non-null check in onStarted satisfied.
                this.mPresentationState = PresentationState.PREPARED;
                // The cache is optional; without one, the presentation only tracks its own state.
                if (this.mPresentationCache != null) {
                    this.mPresentationCache.onPresentationPreparedOrErrored(videoPresentation.getSpecification());
                }
            } else {
                DLog.logf("CachedVideoPresentation prepare timer is no longer running. Not executing onPrepared.");
            }
        }
    }

    @Override
    public void onStarted(@Nonnull VideoPresentation videoPresentation, @Nonnull PlaybackDataSource playbackDataSource) {
        synchronized (this.mMutex) {
            // Start events that arrive while preparing or after an error are dropped, not
            // forwarded.
            if (this.mPresentationState == PresentationState.PREPARED) {
                Preconditions.checkState(this.mPlaybackDataSource != null);
                this.mQueuingEventListener.onStarted(this.mPresentation, this.mPlaybackDataSource);
            }
        }
    }

    @Override
    public void onError(@Nonnull VideoPresentation videoPresentation, @Nonnull MediaErrorCode mediaErrorCode) {
        synchronized (this.mMutex) {
            // ERRORED is set even after PREPARED, and that stops later onStarted and onTerminated
            // forwarding; the error itself is forwarded in every state.
            this.mPresentationState = PresentationState.ERRORED;
            this.mQueuingEventListener.onError(videoPresentation, mediaErrorCode);
            if (this.mPresentationCache != null) {
                this.mPresentationCache.onPresentationPreparedOrErrored(videoPresentation.getSpecification());
            }
        }
    }

    @Override
    public void onCompletion(@Nonnull VideoPresentation videoPresentation) {
        this.mQueuingEventListener.onCompletion(videoPresentation);
    }

    @Override
    public void onTerminated() {
        synchronized (this.mMutex) {
            // A presentation that errored or never finished preparing forwards no termination.
            if (this.mPresentationState == PresentationState.PREPARED) {
                this.mQueuingEventListener.onTerminated();
            }
        }
    }
}
