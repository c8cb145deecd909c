package com.amazon.avod.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches a {@link RequestSyncService} with an intent configured with the specified parameters.
 */
public class RequestSyncServiceLauncher {

    private static final long DEFAULT_SYNC_DELAY_IN_SECS
            = SyncServiceConfig.SingletonHolder.INSTANCE.mDownloadSyncDelayAfterPlaybackSecs.getValue();
    public final Context mContext;
    /**
     * Collects extras from the with* methods. On O and above only these extras are used, copied
     * into the job's extras.
     */
    public final Intent mIntent;
    /**
     * Always 0, because the constructor is the only place it is set, so launch() always starts
     * immediately.
     */
    public final long mDelayInSecs;

    public RequestSyncServiceLauncher(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIntent = new Intent(mContext, RequestSyncService.class);
        Preconditions2.checkAtLeast(0L, 0L, "delayInSecs");
        mDelayInSecs = 0;
    }

    /**
     * Gets a new launcher for the given context.
     * @param context The application context for which to launch the intent.
     * @return the launcher.
     */
    public static RequestSyncServiceLauncher newLauncher(final Context context) {
        Preconditions.checkNotNull(context, "context");
        return new RequestSyncServiceLauncher(context);
    }

    /**
     * Launches the intent, delayed by {@code mDelayInSecs} when that is positive.
     */
    public void launch() {
        // A positive delay would post to a new Handler, which needs a Looper on the calling
        // thread.
        if (mDelayInSecs <= 0) {
            startService();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService();
                }
            }, TimeUnit.SECONDS.toMillis(mDelayInSecs));
        }
    }

    public final void startService() {
        // Starting background services is restricted from O on, so the request is scheduled as a
        // job instead of being started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final Bundle extras = mIntent.getExtras();
            Preconditions.checkNotNull(RequestSyncJobService.class, "jobService");
            Preconditions.checkNotNull(mContext, "context");
            // Intent.getExtras() is null until some extra has been put, so at least one with*
            // method must be called before launching on O and above.
            Preconditions.checkNotNull(extras, "bundle");

            // Job extras must be persistable, so the intent extras are carried as a JSON string
            final JSONObject bundleJsonObject = new JSONObject();
            for (final String key : extras.keySet()) {
                try {
                    // JSONObject.wrap converts each value. Only string and boolean values survive
                    // the round trip in RequestSyncJobService.
                    bundleJsonObject.put(key, JSONObject.wrap(extras.get(key)));
                } catch (final JSONException e) {
                    Preconditions2.failWeakly("Faced a JSONException while creating a JSONObject from bundle %s", extras);
                }
            }
            final PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("bundle", bundleJsonObject.toString());
            // The id is derived from a fixed class name, so every launch uses the same id.
            // Scheduling with an existing id replaces the pending job instead of queueing a second
            // one.
            final int jobId = Arrays.hashCode(new Object[] {RequestSyncJobService.class.getSimpleName()});
            final ComponentName jobServiceName = new ComponentName(mContext, RequestSyncJobService.class);
            // NETWORK_TYPE_ANY holds the job until some network connection is available.
            jobScheduler.schedule(new JobInfo.Builder(jobId, jobServiceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(persistableBundle)
                    .build());
            DLog.logf("RequestSyncJobService has been scheduled with extras: %s", mIntent.getExtras());
        } else {
            mContext.startService(mIntent);
        }
    }

    /**
     * Sets the expedited flag which implies that an expedited sync should be performed.
     *
     * @return the launcher
     */
    public RequestSyncServiceLauncher withExpeditedFlag() {
        // "expedited" is the value of ContentResolver.SYNC_EXTRAS_EXPEDITED.
        mIntent.putExtra("expedited", true);
        return this;
    }

    /**
     * Applies the manual flag.
     *
     * @return the launcher
     */
    public RequestSyncServiceLauncher withManualFlag() {
        // "force" is the value of ContentResolver.SYNC_EXTRAS_MANUAL.
        mIntent.putExtra("force", true);
        return this;
    }


    /**
     * Sets the {@link SyncTrigger} for the sync.
     *
     * @param syncTrigger the trigger for sync
     * @return the launcher
     */
    public RequestSyncServiceLauncher withTrigger(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // Stores the trigger's name string under the same key that scheduleNextPeriodicSync uses
        // for periodic syncs.
        mIntent.putExtra("sync_trigger", syncTrigger.mName);
        return this;
    }
}
