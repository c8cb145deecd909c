/*
 * Schedules periodic uploads through Android's JobScheduler, one job per config, with the config's
 * hashCode as the job id. startSchedule builds a JobInfo that targets UploadJobService. It stores
 * the serialized config and the elapsed-realtime scheduling time in the job's extras, and sets the
 * period from the config interval plus up to an hour of random jitter. isSchedulerActive finds the
 * job among the pending jobs and counts it only if its extras hold EXTRA_CONFIG. cancelScheduler
 * cancels only when that check passes. Below API 24, startSchedule logs a warning and returns
 * without scheduling.
 */
package com.amazon.client.metrics.nexus;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.client.metrics.nexus.utils.TestUtils;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * An UploadScheduler which schedules the upload JobService through the JobScheduler API.
 *
 * The JobScheduler is retrieved through
 * Context.getSystemService(Context.JOB_SCHEDULER_SERVICE).
 */

@TargetApi(Build.VERSION_CODES.N)
public class JobUploadScheduler extends SharedMultipleProducerIdScheduler<JobUploadSchedulerConfig> {


    public JobUploadScheduler(JobUploadSchedulerConfig schedulerConfig) {
        super(schedulerConfig, JobUploadSchedulerConfig.class);
        this.mConfig = schedulerConfig;
    }

    public JobUploadScheduler(String jsonConfig) {
        super(jsonConfig, JobUploadSchedulerConfig.class);
    }

    /**
     * Scans every pending job of the app in order and returns the first with a matching id, or
     * null if none matches.
     */
    public JobInfo getJobInfo(JobScheduler scheduler, int jobId) {
        List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
          if (jobId == jobInfo.getId()) {
              return jobInfo;
          }

        }
        return null;
    }

    public boolean isScheduled(JobScheduler scheduler, int jobId) {
        JobInfo jobInfo = getJobInfo(scheduler, jobId);
        if (jobInfo==null) {
            return false;
        }

        PersistableBundle extras = jobInfo.getExtras();
        // A pending job with the right id but no EXTRA_CONFIG extra is reported as not scheduled.
        if (!extras.containsKey("EXTRA_CONFIG")) {
            // make sure we are only checking for our own job
            return false;
        }
        return true;
    }

    @Override
    public void cancelScheduler(Context context, JobUploadSchedulerConfig schedulerConfig) {
        JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // The id cancelled is the same hashCode that startSchedule uses. If no pending job with
        // that id carries EXTRA_CONFIG, nothing is cancelled.
        if (this.isSchedulerActive(context, schedulerConfig)) {
            jobScheduler.cancel(schedulerConfig.hashCode());
        }

    }

    @Override
    public boolean isSchedulerActive(Context context, JobUploadSchedulerConfig schedulerConfig) {
        JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return isScheduled(jobScheduler, schedulerConfig.hashCode());
    }

    @Override
    public void startSchedule(Context context, JobUploadSchedulerConfig schedulerConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // not working on previous API levels
            Log.w(Constants.TAG, String.format(Locale.US,
                    "Tried to configure JobSchedulerUploadScheduler on unsupported API level (%d). Level 24 required.",
                    Build.VERSION.SDK_INT));
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName componentName = new ComponentName(context.getApplicationContext(),
                UploadJobService.class);

        // Keep the scheduling config with the job
        PersistableBundle extras = new PersistableBundle();
        extras.putString("EXTRA_CONFIG", this.getSchedulerConfigAsString());
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so the stored
        // value can only be compared with readings taken during the same boot.
        extras.putLong("SCHEDULING_TIME", SystemClock.elapsedRealtime());

        // Example: an interval of 86400 seconds gives 86,400,000 ms. The jitter below adds 0 to
        // 3,599,999 ms, so the period falls between 24 hours and just under 25 hours.
        long uploadPeriodMillis = TimeUnit.MILLISECONDS.convert(
                schedulerConfig.getIntervalSeconds(), TimeUnit.SECONDS);

        // Randomize the upload schedule by Up to 60 minutes:
        uploadPeriodMillis += new Random().nextInt(3600000);

        // Under test, the whole computed period, jitter included, is replaced by the TestUtils
        // value.
        TestUtils testUtils = new TestUtils(context);
        if (testUtils.isUnderTest()) {
            uploadPeriodMillis = testUtils.getJobInfoPeriodMillis();
        }
        // Because the job id is the config's hashCode, scheduling an equal config again replaces
        // the pending job with that id instead of adding a second one.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(schedulerConfig.hashCode(), componentName)
                .setRequiredNetworkType(schedulerConfig.getJobInfoNetworkType())
                .setPeriodic(uploadPeriodMillis)
                .setRequiresDeviceIdle(schedulerConfig.getRequireDeviceIdle())
                .setRequiresCharging(schedulerConfig.getRequireDeviceCharging())
                .setExtras(extras);

        JobInfo jobInfo = jobBuilder
                .build();

        // schedule returns RESULT_SUCCESS or RESULT_FAILURE. A failure is only logged: it is
        // neither retried nor thrown.
        int schedulingSuccessful = jobScheduler.schedule(jobInfo);
        if (schedulingSuccessful == JobScheduler.RESULT_SUCCESS) {
            Log.i(Constants.TAG, "Successfully scheduled upload job for producerId ");
        } else {
            Log.e(Constants.TAG, "Failed to schedule upload job, events may not be uploaded");
        }

    }
}
