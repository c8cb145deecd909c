/*
 * Fans playback callbacks out to twelve listener sets, one per event family, each created by the
 * constructor and kept for the proxy's lifetime. Every forwarding method takes the shared mMutex
 * before it calls into its set, so a listener that blocks holds up every other callback on every
 * other thread until it returns. Buffer start and end events reach their set through
 * sendBufferStartEvent and sendBufferEndEvent, which outside code can also call directly. Buffer
 * progress locks and forwards on its own. No method checks player state, filters events or changes
 * arguments, so listeners see events in exactly the order and form the caller delivers them.
 */
package com.amazon.avod.media.playback.internal;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.listener.AudioTrackChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveEventStateListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveTimeWindowEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackAdStateChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackContentEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackPerformanceEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackQualityChangedEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackRightsValidatedListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackSessionBufferEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackStateEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackTimeDataChangeEventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackRightsValidatedListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.google.common.base.Optional;

/**
 * This class serves as a proxy for the playback listener interfaces. It
 * forwards each callback to the matching listener set. All the callbacks are
 * synchronized on a single mutex, which ensures they are never entered by
 * multiple threads at once.
 */
public class PlaybackListenerProxy implements
          PlaybackContentEventListener
        , PlaybackStateEventListener
        , PlaybackSessionBufferEventListener
        , PlaybackQualityChangedEventListener
        , PlaybackEventListener
        , PlaybackAdStateChangeListener
        , PlaybackTimeDataEventListener
        , AudioTrackChangeListener
        , LiveEventStateListener
        , PlaybackRightsValidatedListener
{
    /**
     * This is the only lock in the class. Java monitors are reentrant, so a listener that calls
     * back into this proxy on the same thread proceeds, while calls from other threads wait.
     */
    public final Object mMutex;
    /**
     * Each set field is final, so the reference never changes after construction. Every forwarding
     * call into a set happens while mMutex is held.
     */
    public final AudioTrackChangeListenerSet mAudioTrackChangeListenerSet;
    public final PlaybackContentEventListenerSet mPlaybackContentEventListenerSet;
    public final PlaybackStateEventListenerSet mStateEventListenerSet;
    public final PlaybackQualityChangedEventListenerSet mQualityEventListenerSet;
    public final PlaybackSessionBufferEventListenerSet mBufferEventListenerSet;
    public final PlaybackEventListenerSet mPlaybackEventListenerSet;
    public final PlaybackPerformanceEventListenerSet mPerformanceEventListenerSet;
    public final PlaybackAdStateChangeListenerSet mPlaybackAdStateChangeListenerSet;
    public final LiveTimeWindowEventListenerSet mLiveTimeWindowEventListenerSet;
    public final PlaybackTimeDataChangeEventListenerSet mPlaybackTimeDataChangeEventListenerSet;
    public final LiveEventStateListenerSet mLiveEventStateListenerSet;
    public final PlaybackRightsValidatedListenerSet mPlaybackRightsValidatedListenerSet;

    /**
     * Constructs a new PlaybackListenerProxy.
     */
    public PlaybackListenerProxy() {
        // Every proxy builds its own sets, so listeners registered on one proxy are never notified
        // by another.
        mAudioTrackChangeListenerSet = new AudioTrackChangeListenerSet();
        mPlaybackContentEventListenerSet = new PlaybackContentEventListenerSet();
        mStateEventListenerSet = new PlaybackStateEventListenerSet();
        mBufferEventListenerSet = new PlaybackSessionBufferEventListenerSet();
        mQualityEventListenerSet = new PlaybackQualityChangedEventListenerSet();
        mPlaybackEventListenerSet = new PlaybackEventListenerSet();
        mPerformanceEventListenerSet = new PlaybackPerformanceEventListenerSet();
        mPlaybackAdStateChangeListenerSet = new PlaybackAdStateChangeListenerSet();
        mLiveTimeWindowEventListenerSet = new LiveTimeWindowEventListenerSet();
        mPlaybackTimeDataChangeEventListenerSet = new PlaybackTimeDataChangeEventListenerSet();
        mLiveEventStateListenerSet = new LiveEventStateListenerSet();
        mPlaybackRightsValidatedListenerSet = new PlaybackRightsValidatedListenerSet();
        // Assigned after the sets. As a final field it is already set when the constructor
        // returns, before any forwarding method can run on the finished proxy.
        mMutex = new Object();
    }

    /**
     * Shared path for buffer-end events: onBufferEnd delegates here, so direct calls and listener
     * callbacks both go through the same lock and set.
     */
    public void sendBufferEndEvent(
            final PlaybackBufferEventType eventType,
            final PlaybackEventContext context) {
        synchronized (mMutex) {
            mBufferEventListenerSet.onBufferEnd(eventType, context);
        }
    }

    /**
     * The BufferingAnalysis is passed through as given, null included, and is not inspected here.
     */
    public void sendBufferStartEvent(
            final PlaybackBufferEventType eventType,
            final PlaybackEventContext context,
            final BufferingAnalysis analysis) {
        synchronized (mMutex) {
            mBufferEventListenerSet.onBufferStart(eventType, context, analysis);
        }
    }

    /**
     * onPrepared, onStarted, onCompletion, onError and onTerminated all feed
     * mPlaybackEventListenerSet, so their relative order is the order the player calls them.
     */
    @Override
    public void onPrepared(final PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onPrepared(playbackDataSource);
        }
    }

    /**
     * The array reference is forwarded, not copied, so a listener that keeps it sees any later
     * changes the caller makes to its elements.
     */
    @Override
    public void onContentMetadataAvailable(final VideoResolution[] resNeeded, final double totalTimeSec) {
        synchronized (mMutex) {
            mPlaybackContentEventListenerSet.onContentMetadataAvailable(resNeeded, totalTimeSec);
        }
    }

    @Override
    public void onContentDownloaded() {
        synchronized (mMutex) {
            mPlaybackContentEventListenerSet.onContentDownloaded();
        }
    }

    /**
     * Pause, resume, seek, start, stop and restart events all share mStateEventListenerSet, so one
     * slow state listener delays the others.
     */
    @Override
    public void onPause(final PlaybackEventContext pauseEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onPause(pauseEventContext);
        }
    }

    @Override
    public void onResume(final PlaybackEventContext resumeEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onResume(resumeEventContext);
        }
    }

    /**
     * Only seek start carries a target position; onSeekEnd forwards a context alone, so listeners
     * must remember the start to pair the two.
     */
    @Override
    public void onSeekStart(final TimeSpan seekPosImpressionTimeSpan, final PlaybackEventContext startSeekEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onSeekStart(seekPosImpressionTimeSpan, startSeekEventContext);
        }
    }

    @Override
    public void onSeekEnd(final PlaybackEventContext endSeekEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onSeekEnd(endSeekEventContext);
        }
    }

    @Override
    public void onStop(final PlaybackEventContext stopEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onStop(stopEventContext);
        }
    }

    @Override
    public void onStart(final PlaybackEventContext startEventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onStart(startEventContext);
        }
    }

    /**
     * Carries no event context, unlike the other state callbacks.
     */
    @Override
    public void onRestartSuccess() {
        synchronized (mMutex) {
            mStateEventListenerSet.onRestartSuccess();
        }
    }

    /**
     * Audio quality, video quality and dynamic range changes share mQualityEventListenerSet under
     * the common lock.
     */
    @Override
    public void onAudioQualityChanged(final int bitRateBps,
            final AudioFormat audioFormat,
            final PlaybackEventContext audioQualityEventContext) {
        synchronized (mMutex) {
            mQualityEventListenerSet.onAudioQualityChanged(bitRateBps, audioFormat, audioQualityEventContext);
        }
    }

    @Override
    public void onVideoQualityChanged(final int bitRateBps,
            final VideoResolution videoResolution,
            final VideoResolution[] availableResolutions,
            final PlaybackEventContext videoQualityEventContext) {
        synchronized (mMutex) {
            mQualityEventListenerSet.onVideoQualityChanged(
                    bitRateBps, videoResolution, availableResolutions, videoQualityEventContext);
        }
    }

    @Override
    public void onDynamicRangeChange(final boolean isHdr) {
        synchronized (mMutex) {
            mQualityEventListenerSet.onDynamicRangeChange(isHdr);
        }
    }

    /**
     * Delegates instead of locking here, because sendBufferStartEvent already takes mMutex;
     * locking here as well would only re-enter the same monitor.
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType eventType,
            final PlaybackEventContext playbackEventContext,
            final BufferingAnalysis bufferingAnalysis) {
        sendBufferStartEvent(eventType, playbackEventContext, bufferingAnalysis);
    }

    /**
     * Unlike start and end, progress has no send helper. percentageComplete is forwarded without
     * any range check or clamping.
     */
    @Override
    public void onBufferProgress(final float percentageComplete) {
            synchronized (mMutex) {
                mBufferEventListenerSet.onBufferProgress(percentageComplete);
            }
    }

    /**
     * Delegates to sendBufferEndEvent, which does the locking, keeping both buffer-end paths
     * identical.
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType eventType,
            final PlaybackEventContext playbackEventContext) {
        sendBufferEndEvent(eventType, playbackEventContext);
    }

    @Override
    public void onCompletion() {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onCompletion();
        }
    }

    /**
     * The error code is forwarded unchanged. The proxy tracks no state, so callbacks after an
     * error still reach listeners.
     */
    @Override
    public void onError(final MediaErrorCode errorCode) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onError(errorCode);
        }
    }

    @Override
    public void onStarted(final PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onStarted(playbackDataSource);
        }
    }

    /**
     * Termination does not clear or detach any listener set, so the proxy still forwards events
     * that arrive afterwards.
     */
    @Override
    public void onTerminated() {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onTerminated();
        }
    }

    /**
     * The four ad playback callbacks take no arguments and go to
     * mPlaybackAdStateChangeListenerSet.
     */
    @Override
    public void onAdPlaybackPlaying() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackPlaying();
        }
    }

    @Override
    public void onAdPlaybackPaused() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackPaused();
        }
    }

    @Override
    public void onAdPlaybackLoaded() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackLoaded();
        }
    }

    @Override
    public void onAdPlaybackCompleted() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackCompleted();
        }
    }

    /**
     * Position updates contend for the same mutex as every other event, so a frequent caller here
     * can delay state and error callbacks.
     */
    @Override
    public void onTimeDataChange(final long currentPositionMs) {
        synchronized (mMutex) {
            mPlaybackTimeDataChangeEventListenerSet.onTimeDataChange(currentPositionMs);
        }
    }

    /**
     * Absent Optional values pass through as they are; whether a missing language is allowed is
     * left to the listeners.
     */
    @Override
    public void onAudioTrackChangeStarted(final Optional<String> fromLanguage,
            final Optional<String> toLanguage) {
        synchronized (mMutex) {
            mAudioTrackChangeListenerSet.onAudioTrackChangeStarted(fromLanguage, toLanguage);
        }
    }

    @Override
    public void onAudioTrackChangeCompleted(final Status status) {
        synchronized (mMutex) {
            mAudioTrackChangeListenerSet.onAudioTrackChangeCompleted(status);
        }
    }

    /**
     * Live event end goes to mLiveEventStateListenerSet with no arguments.
     */
    @Override
    public void onEventEnd() {
        synchronized (mMutex) {
            mLiveEventStateListenerSet.onEventEnd();
        }
    }

    /**
     * titleId and offerId are forwarded unchecked, null or empty included.
     */
    @Override
    public void onPlaybackRightsValidated(final String titleId, final String offerId) {
        synchronized (mMutex) {
            mPlaybackRightsValidatedListenerSet.onPlaybackRightsValidated(titleId, offerId);
        }
    }
}
