package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.TimerTask;

/**
 * Listens for buffering start and end events and monitors them to determine if a
 * previously set timeout should be cancelled or not.  When buffering starts, this
 * class starts a watchdog countdown.  If buffering completes before the timer expires,
 * then the timer is cancelled, otherwise, a clip error trigger is sent to the state machine.
 */
public class AdBreakBufferEventListener implements PlaybackSessionBufferEventListener {

    /**
     * Guards mTimer and the buffer stopwatch, which are touched by buffer callbacks, stopTimers
     * and the timer task running on the timer's own thread.
     */
    public final Object mMutex = new Object();
    public final AdsConfig mAdsConfig;
    public final AdPlaybackStateMachine mStateMachine;
    public final AdPlaybackStateMachineContext mContext;

    /**
     * Null while no countdown is pending; each counted buffer start replaces it.
     */
    public AdEnabledPlaybackTimer mTimer;
    // buffer events are ignored while this flag is not set.
    public boolean mIsActive = false;

    public AdBreakBufferEventListener(final AdPlaybackStateMachineContext context, 
                                      final AdsConfig adsConfig, 
                                      final AdPlaybackStateMachine stateMachine) {
        mContext = context;
        mAdsConfig = adsConfig;
        mStateMachine = stateMachine;
    }
    
    /**
     * Uses the configured factor to produce the timeout value needed by the timer to determine
     * if buffering is taking too long.
     * @return the timeout that can be used for the timer
     */
    public final TimeSpan calculateTimeout() {

        final AdManagerBasedAdClip currentAdClip = mContext.mCurrentAdClip;
        final AdBreak currentAdBreak = mContext.mCurrentBreak;
        final AdBreakBufferContext adBreakBufferContext = mContext.mAdBreakBufferContext;

        // Total buffering allowed for the whole break scales with break length, e.g. a 60 s break
        // with a factor of 0.25 allows 15 s.
        final TimeSpan maxAllowedBufferTime = TimeSpan.fromSeconds(
                (currentAdBreak.getDuration().getTotalSeconds() * mAdsConfig.getAdBreakBufferMillisFactor()));

        TimeSpan timeInBreak = TimeSpan.ZERO;
        // Sums full durations of the clips before the current one, then adds the current clip's
        // playhead. Clips are matched by identity; if none matches, every clip's duration is
        // summed.
        for (final AdClip clip : currentAdBreak.getClips()) {
            if (clip == currentAdClip) {
                // Add the currentAdClip's current position to the time we've spent in the ad break.
                timeInBreak = TimeSpan.add(timeInBreak, 
                                TimeSpan.fromMilliseconds(currentAdClip.getPlayer().getCurrentPosition()));
                break;
            }
            timeInBreak = TimeSpan.add(timeInBreak, clip.getDuration());
        }
        
        // Time already spent buffering in this break plus time played so far; what is left of the
        // allowance is the budget for this buffer.
        final TimeSpan bufferTimeInBreak =
                TimeSpan.add(new TimeSpan(adBreakBufferContext.mBufferStopwatch), timeInBreak);

        final TimeSpan remainingTimeBeforeBufferingTimeoutAborted =
                TimeSpan.difference(maxAllowedBufferTime, bufferTimeInBreak);

        final TimeSpan clipBufferingTimeout = mAdsConfig.mAdClipBufferingTimeout.getValue();

        // Returns the smaller of the per-clip timeout and the remaining break budget, e.g. a 10 s
        // clip timeout with 4 s left gives 4 s.
        return remainingTimeBeforeBufferingTimeoutAborted.compareTo(clipBufferingTimeout) >= 0 ?
               clipBufferingTimeout : 
               remainingTimeBeforeBufferingTimeoutAborted;
    }

    /**
     * Cancel the AdEnabledPlaybackTimer upon completion of the buffer. 
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType eventType, final PlaybackEventContext context) {
        if (!mIsActive) {
            return;
        }
        stopTimers();
    }

    @Override
    public void onBufferProgress(final float buffersAhead) {
        // nothing needed here at this point but must implement for the PlaybackSessionBufferEventListener contract
    }

    /**
     * Potentially start the AdEnabledPlaybackTimer upon the start of a buffer
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType eventType, final PlaybackEventContext context,
                              final BufferingAnalysis analysis) {
        if (!mIsActive) {
            return;
        }

        mContext.mBufferType = eventType;
        final AdBreakBufferContext adBreakBufferContext = mContext.mAdBreakBufferContext;
        /* Don't account for the initial buffering state */
        if (!PlaybackBufferEventType.INITIAL_LOADING.equals(eventType)) {
            // Initial loading is not counted, so a clip's first load never uses up the allowed
            // buffer count.
            adBreakBufferContext.mCurrentBreakBuffers++;
        }

        /* Check if max number of buffering events has been exceeded for this ad break */
        if (adBreakBufferContext.getCurrentBreakBuffersCount() > mAdsConfig.getAdBreakNumBuffersThreshold()) {
            final String message = String.format(Locale.US, "Ad buffer count of %d exceeds allowed %d",
                            adBreakBufferContext.getCurrentBreakBuffersCount(),
                            mAdsConfig.getAdBreakNumBuffersThreshold());
            mStateMachine.doTrigger(new ClipErrorTrigger(mContext.mCurrentAdClip, 
                    AdError.EXCESSIVE_BUFFERING, message));
        } else {
            synchronized (mMutex) {
                // The stopwatch spans clips, so it is only started if idle; stopTimers stops it
                // without resetting, letting buffer time accumulate across the break.
                if (!adBreakBufferContext.mBufferStopwatch.isRunning()) {
                    adBreakBufferContext.mBufferStopwatch.start();
                }

                /*
                 * stop and null any previously started timer so that it does not expire
                 */
                if (null != mTimer) {
                    // Stopping the earlier countdown keeps two timers from both firing an error
                    // for one buffering episode.
                    mTimer.stop();
                    mTimer = null;
                }

                final TimeSpan timeout = calculateTimeout();

                mTimer = new AdEnabledPlaybackTimer(timeout);

                mTimer.start(new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on another thread, so mIsActive is re-read under the
                        // mutex; a listener deactivated before the task runs sends no trigger.
                        synchronized (mMutex) {
                            /*
                             * if still active then the timer was NOT cancelled in time and we should
                             * trigger down the proper path, otherwise, we should exit gracefully
                             */
                            if (mIsActive) {
                                final String message = String.format(Locale.US, "Ad buffering exceeded allowed factor of %s",
                                                mAdsConfig.getAdBreakBufferMillisFactor());
                                mStateMachine.doTrigger(new ClipErrorTrigger(mContext.mCurrentAdClip, 
                                        AdError.EXCESSIVE_BUFFERING, message));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Stops the buffer stopwatch and the timeout timer, and unsets mTimer.
     */
    public final void stopTimers() {
        synchronized (mMutex) {
            final Stopwatch bufferStopwatch = mContext.mAdBreakBufferContext.mBufferStopwatch;
            if (bufferStopwatch.isRunning()) {
                bufferStopwatch.stop();
            }
            if (null != mTimer) {
                mTimer.stop();
                mTimer = null;
            }
        }
    }
}
