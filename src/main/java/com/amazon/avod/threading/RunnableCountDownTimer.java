/*
 * Runs its task when the countdown expires, after resetting the owning timer; ticks do nothing.
 */
package com.amazon.avod.threading;

import android.os.CountDownTimer;

/**
 * {@link CountDownTimer} which cancels its owner and runs a task when the timer
 * expires!
 */
class RunnableCountDownTimer extends CountDownTimer {

        private final Runnable mThreadTask;
        private final PausableCountDownTimer mOwner;
        
        public RunnableCountDownTimer(final PausableCountDownTimer owner, final long millisInFuture,
                                      final long countDownInterval, final Runnable task) {
            super(millisInFuture, countDownInterval);
            mOwner = owner;
            mThreadTask = task;
        }

        @Override
        public void onTick(final long millisUntilFinished) { }

        @Override
        public void onFinish() {
            // Cancelling first clears the owner's pending task and returns it to UNINITIALIZED, so
            // the task runs with the owner already idle.
            mOwner.cancel();
            mThreadTask.run();
        }
    }
