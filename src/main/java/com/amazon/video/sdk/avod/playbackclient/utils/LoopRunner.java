/*
 * Runs a task over and over on the main thread's looper, with a fixed delay after each run. start
 * posts the self-rescheduling tick once. Each tick runs the task and then posts itself again for
 * as long as the ticking flag is set. stop clears the flag and removes the pending tick.
 */
package com.amazon.video.sdk.avod.playbackclient.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoopRunner {
    public final long mHeartBeatIntervalMillis;
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final Runnable mTask;
    /**
     * getAndSet on this flag makes a repeated start or stop a no-op, so at most one tick chain is
     * queued at a time.
     */
    public AtomicBoolean mIsTicking = new AtomicBoolean(false);
    // Runs the task and reschedules itself while ticking is enabled
    public final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            // A tick posted just after stop removed the callbacks still finds the flag false here,
            // so it neither runs nor reposts.
            if (LoopRunner.this.mIsTicking.get()) {
                LoopRunner.this.mTask.run();
                // The delay starts after the task returns, so the period is the task's run time
                // plus the interval.
                LoopRunner.this.mHandler.postDelayed(LoopRunner.this.mProgressTick, LoopRunner.this.mHeartBeatIntervalMillis);
            }
        }
    };

    public LoopRunner(long heartBeatIntervalMillis, Runnable task) {
        Preconditions.checkArgument(heartBeatIntervalMillis > 0, "The interval value between each update should be possitive.");
        this.mTask = Preconditions.checkNotNull(task, "The task to be run periodically cannot be NULL");
        this.mHeartBeatIntervalMillis = heartBeatIntervalMillis;
    }

    public void start() {
        if (!this.mIsTicking.getAndSet(true)) {
            this.mHandler.post(this.mProgressTick);
        }
    }

    public void stop() {
        if (this.mIsTicking.getAndSet(false)) {
            this.mHandler.removeCallbacks(this.mProgressTick);
        }
    }

    public static class Factory {
    }
}
