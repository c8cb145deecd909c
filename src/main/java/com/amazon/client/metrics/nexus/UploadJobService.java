package com.amazon.client.metrics.nexus;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.client.metrics.nexus.utils.TestUtils;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * JobService which runs the Metrics SDK's periodic upload job.
 */

@TargetApi(Build.VERSION_CODES.N)
public class UploadJobService extends JobService {

    public Executor mExecutorService;

    @Inject
    public EventsUploader mEventsUploader;

    public UploadJobService () {
        // No core threads, at most one thread, and an unbounded queue. Uploads run one at a time,
        // and the idle thread exits after 30 s.
        mExecutorService = new ThreadPoolExecutor(0 /* core pool size */, 1 /* max pool size */, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void cancelCurrentJob(int jobId) {
        // "jobscheduler" is the JobScheduler system service name.
        JobScheduler jobScheduler = (JobScheduler)getApplicationContext().getSystemService("jobscheduler");
        jobScheduler.cancel(jobId);
    }

    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public JobUploadScheduler getUploadScheduler(final String jobServiceConfigString){
        return new JobUploadScheduler(jobServiceConfigString);
    }

    /**
     * Synchronized so concurrent calls inject only once. Skipped when the uploader is already set.
     */
    public synchronized void initDependency() {
        if(mEventsUploader == null) {
            ComponentSingleton.getInstance(getApplicationContext()).inject(this);
        }
    }

    /**
     * Lifecycle callback. Invoked when the job is about to start.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i(Constants.TAG, "UploadJobService: onStartJob");
        // Retrieve event configuration so that producer id(s) can be retrieved and run the upload tasks
        long schedulingTime = jobParameters.getExtras().getLong("SCHEDULING_TIME");
        final JobUploadScheduler jobUploadScheduler = getUploadScheduler(jobParameters.getExtras().getString("EXTRA_CONFIG"));
        final JobUploadSchedulerConfig config = jobUploadScheduler.getSchedulerConfig();
        if (config == null) {
            // no usable scheduler configuration, so just finish the task and cancel the current job.
            jobFinished(jobParameters, false);
            cancelCurrentJob(jobParameters.getJobId());
            return false;
        }

        TestUtils testUtils = new TestUtils(getApplicationContext());
        // Milliseconds; for example, 1800 s becomes 1,800,000 ms.
        long configInterval = (testUtils.isUnderTest()) ? testUtils.getJobInfoPeriodMillis() : (1000 * config.getIntervalSeconds());

        // SCHEDULING_TIME must come from the same since-boot clock. A missing extra reads as 0, so
        // the check passes once uptime exceeds the interval.
        long elapsedSchedule = getElapsedRealtime() - schedulingTime;
        if (elapsedSchedule < configInterval) {
            // the configured interval has not yet passed since scheduling
            jobFinished(jobParameters, false);
            return false;
        }
        else {
            // Read before handing off, so the set the worker uses is fixed at this point.
            final Set<String> producerIds = jobUploadScheduler.getAllProducerIds(getApplicationContext());
            // trigger uploading events for all the producer ids
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        initDependency();
                        for (String producerId : producerIds) {
                            mEventsUploader.sendEvents(producerId, config.isRequireWifiOnlyUpload(), EventsUploader.UploadType.SCHEDULED_UPLOAD, jobUploadScheduler);
                        }
                    } finally {
                        // In finally, so the system is told the job ended even if injection or an
                        // upload throws.
                        jobFinished(jobParameters, false);
                    }
                }
            };
            mExecutorService.execute(runnable);
        }
        // True means work continues on the executor until jobFinished is called.
        return true;
    }

    /**
     * Invoked when the job is stopped before it finished; the job is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(Constants.TAG, "UploadJobService: onStopJob");
        // False means the job is not rescheduled. Any upload already running is not interrupted
        // here.
        return false;
    }
}
