package com.amazon.firecard.utility;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * Utility for getting JobScheduler.
 */
public final class JobSchedulerUtil {
    private static JobScheduler jobSchedulerOverride;

    /**
     * Gets the {@link JobScheduler}.
     *
     * @param context
     * @return {@link JobScheduler} object.
     */
    public static JobScheduler getJobScheduler(final Context context) {
        // A non-null override always wins. Passing null to setJobScheduler restores the system
        // service.
        return jobSchedulerOverride == null ? (JobScheduler)
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) : jobSchedulerOverride;
    }

    /**
     * Sets the {@link JobScheduler}.
     *
     * @param jobScheduler {@link JobScheduler}
     */
    public static void setJobScheduler(final JobScheduler jobScheduler) {
        jobSchedulerOverride = jobScheduler;
    }
}
