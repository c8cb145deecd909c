/*
 * Describes one piece of work that a timeline monitor runs when playback reaches a given video
 * time: the runnable, the target time, whether strict mode applies, whether the task is dropped
 * after it runs, and the strict-mode trust interval. The shorter constructors chain to the
 * five-argument one. They fill in non-strict mode, keep the task after it runs, and read the trust
 * interval from configuration.
 */
package com.amazon.avod.media.playback.monitoring;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;

import java.util.Objects;

/**
 * This object carries more details of a monitoring task which need to be
 * executed at certain video time.
 *
 */
public class TimelineMonitoringTask {

    public final Runnable mTask;

    public final TimeSpan mVideoTime;

    public final boolean mIsStrictMode;

    public final boolean mShouldRemoveAfterExecutingTask;

    /**
     * Only read in strict mode: TimelineMonitor runs a strict task when current minus interval <=
     * t < current, so with 200 ms and a position of 10000, task times 9800 through 9999 qualify.
     */
    public final long mStrictModeTrustIntervalInMillis;

    public TimelineMonitoringTask(final Runnable task,
                                  final TimeSpan videoTimeToExecuteTask,
                                  final boolean isStrictMode,
                                  final boolean shouldRemoveAfterExecutingTask) {
        // A null video time throws here; the five-argument constructor does no such check.
        this(task, Objects.requireNonNull(videoTimeToExecuteTask), isStrictMode, shouldRemoveAfterExecutingTask,
                TimelineMonitoringTaskConfigs.InstanceHolder.mInstance.getStrictModeTrustIntervalInMillis());
    }

    public TimelineMonitoringTask(final Runnable task,
                                  final TimeSpan videoTimeToExecuteTask,
                                  final boolean isStrictMode,
                                  final boolean shouldRemoveAfterExecutingTask,
                                  final long strictModeTrustIntervalInMillis) {
        mTask = task;
        mVideoTime = videoTimeToExecuteTask;
        mIsStrictMode = isStrictMode;
        mShouldRemoveAfterExecutingTask = shouldRemoveAfterExecutingTask;
        mStrictModeTrustIntervalInMillis = strictModeTrustIntervalInMillis;
    }

    public TimelineMonitoringTask(final Runnable task,
                                  final TimeSpan videoTimeToExecuteTask) {
        // Non-strict and kept after running, so the task fires each time a poll moves the position
        // from at or before its time to past it.
        this(task, videoTimeToExecuteTask, false, false);
    }

    public static class TimelineMonitoringTaskConfigs extends MediaConfigBase {

        /**
         * 200 ms is given as the default value for this key.
         */
        public final ConfigurationValue<Integer> mStrictModeTrustIntervalInMillis =
                newIntConfigValue("playback.timelinemonitor.strictmode_trustIntervalInMillis", 200);

        public int getStrictModeTrustIntervalInMillis() {
            return mStrictModeTrustIntervalInMillis.getValue();
        }

        /**
         * Holder idiom: the single config instance is created when InstanceHolder is first used,
         * and the private constructors stop other code from making more.
         */
        public static class InstanceHolder {
            public static final TimelineMonitoringTaskConfigs mInstance = new TimelineMonitoringTaskConfigs();

            private InstanceHolder() {
            }
        }

        private TimelineMonitoringTaskConfigs() {
        }
    }
}
