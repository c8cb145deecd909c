package com.amazon.avod.sync;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.amazon.avod.framework.R;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates a {@link JobService} which is required to launch sync jobs using {@code JobScheduler} framework and is supported on Android versions O and
 * above. The job service is responsible for translating a {@link JobParameters} object to a {@link Bundle} that is consumable by the Sync Adapter Framework.
 */
@TargetApi(Build.VERSION_CODES.O)
public class RequestSyncJobService extends JobService {

    /**
     * One executor per service instance. onStartJob runs on the main thread, so the JSON parsing
     * and the sync request are handed off to this executor.
     */
    public final ExecutorService mExecutorService;

    public RequestSyncJobService() {
        mExecutorService = ExecutorBuilder.newBuilderFor(this).build();
    }

    /**
     * Called by the Android system to notify the job that it has been scheduled and run.
     */
    @Override
    public boolean onStartJob(@Nonnull final JobParameters params) {
        // Returning true below keeps the job open until the runnable calls jobFinished.
        mExecutorService.execute(new RequestSyncJobServiceRunnable(params, getString(R.string.sync_authority)));

        // Returning true means there is more processing to take place, otherwise false can be returned if a job has been
        // completed as part of calling this method.
        return true;
    }

    /**
     * Called by the Android system if this job is scheduled to be stopped prematurely, likely due to the system needing resources for other functions.
     */
    @Override
    public boolean onStopJob(@Nonnull final JobParameters params) {
        // Returning true asks the system to reschedule the job.
        return true;
    }

    /**
     * An inner class rather than a static one, so run() can call jobFinished and
     * getApplicationContext on the enclosing service.
     */
    public class RequestSyncJobServiceRunnable implements Runnable {

        public final JobParameters mParams;
        public final String mSyncAuthority;

        public RequestSyncJobServiceRunnable(@Nonnull final JobParameters params,
                                             @Nonnull final String syncAuthority) {
            Preconditions.checkNotNull(params, "params");
            mParams = params;

            Preconditions.checkNotNull(syncAuthority, "syncAuthority");
            mSyncAuthority = syncAuthority;
        }

        @Override
        public void run() {
            final PersistableBundle extras = Preconditions.checkNotNull(mParams, "params").getExtras();
            // RequestSyncServiceLauncher.startService stores the intent extras as one JSON string
            // under the key "bundle".
            final String bundleJson = extras.getString("bundle");
            final Bundle bundle;
            // With no JSON string there is no sync request, but the job is still marked finished
            // below.
            if (bundleJson == null) {
                bundle = null;
            } else {
                bundle = new Bundle();
                try {
                    final JSONObject bundleJsonObject = new JSONObject(bundleJson);
                    final Iterator<String> keys = bundleJsonObject.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        final Object value = bundleJsonObject.get(key);
                        // Only String and Boolean values are restored, and other JSON types are
                        // dropped. For example, {"force":true,"sync_trigger":"x"} restores one
                        // boolean and one string.
                        if (value instanceof String) {
                            bundle.putString(key, bundleJsonObject.getString(key));
                        } else if (value instanceof Boolean) {
                            bundle.putBoolean(key, bundleJsonObject.getBoolean(key));
                        }
                    }
                } catch (final JSONException e) {
                    // If this returns, the bundle keeps the keys copied before the parse error and
                    // is still passed to requestSync.
                    Preconditions2.failWeakly("Faced a JSONException while creating a Bundle from PersistableBundle %s", extras);
                }
            }
            if (bundle != null) {
                RequestSyncDelegate.requestSync(getApplicationContext(), mSyncAuthority, bundle);
            }
            // Signal to the Android system that we are finished with the work associated with this job
            DLog.logf("RequestSyncJobService has been completed with extras: %s", bundle);
            // Passing false tells the system not to reschedule. This runs whether or not a sync
            // was requested.
            jobFinished(mParams, false);
        }
    }
}
