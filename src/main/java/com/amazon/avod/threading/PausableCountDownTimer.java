package com.amazon.avod.threading;

import android.os.CountDownTimer;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Class which allows users to pause a countdown scheduled to expire in the future!
 */
public class PausableCountDownTimer {

    public enum TimerState {
        UNINITIALIZED,
        RUNNING,
        PAUSED,
    }

    public final Object mLock = new Object();
    public final Stopwatch mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    public Runnable mLatestTask;
    public TimerState mState = TimerState.UNINITIALIZED;

    public long mDuration;
    public CountDownTimer mTimer;

    /*
        Cancels the running timer, if any, drops the pending task and resets the state.
     */
    public void cancel() {
        synchronized (mLock) {
            // Only a RUNNING state has a live mTimer. In the other states mTimer may be null or
            // already finished, so it is left alone.
            if (TimerState.RUNNING == mState) {
                mTimer.cancel();
            }

            mLatestTask = null;
            mState = TimerState.UNINITIALIZED;
        }
    }

    /**
     * @return Returns the remaining time that until the countdown expires.
     */
    public long getRemainingTime() {
        synchronized (mLock) {
            final long remaining;

            switch (mState) {
                case RUNNING:
                    // For example, a duration of 5000 ms with 1200 ms elapsed gives 3800. Overruns
                    // go negative and are clamped to 0 below.
                    remaining = mDuration - mStopwatch.elapsed(TimeUnit.MILLISECONDS);
                    break;

                case PAUSED:
                    // While paused, mDuration holds the whole remaining time, because nothing is
                    // counting down.
                    remaining = mDuration;
                    break;

                default:
                    remaining = 0;
                    break;
            }

            return (remaining > 0) ? remaining : 0;
        }
    }

    /**
     * Cancels any previous timer and sets a new countdown duration, leaving the timer paused.
     *
     * @param targetTimeToExpire duration of the countdown in milliseconds
     */
    public void set(final long targetTimeToExpire) {
        synchronized (mLock) {
            // A non-positive duration throws before cancel() runs, so a bad argument leaves the
            // previous timer untouched.
            Preconditions.checkArgument(targetTimeToExpire > 0);
            // cancel() takes mLock again. Java monitors are reentrant, so this does not deadlock.
            cancel();

            mDuration = targetTimeToExpire;
            // The countdown is armed but not started. The state stays PAUSED until something
            // starts it.
            mState = TimerState.PAUSED;
        }
    }

    /**
     * One run of the countdown. When it finishes, it runs its task if that is still the timer's
     * latest task; a cancel() or a newer run in between drops it.
     */
    public static class CountDown extends CountDownTimer {
        public final PausableCountDownTimer mOwner;
        public final Runnable mTask;

        public CountDown(final PausableCountDownTimer owner, final long millisInFuture,
                final long countDownInterval, final Runnable task) {
            super(millisInFuture, countDownInterval);
            mOwner = Preconditions.checkNotNull(owner, "owner");
            mTask = Preconditions.checkNotNull(task, "task");
        }

        @Override
        public void onTick(final long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            synchronized (mOwner.mLock) {
                if (mOwner.mLatestTask != mTask) {
                    return;
                }
                mOwner.mLatestTask = null;
                mOwner.mState = TimerState.UNINITIALIZED;
            }
            mTask.run();
        }
    }
}
