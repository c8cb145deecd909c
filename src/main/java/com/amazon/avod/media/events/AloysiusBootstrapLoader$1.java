package com.amazon.avod.media.events;

import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.events.clientapi.BootstrapConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.util.DLog;

import java.util.concurrent.Callable;

/**
 * Bootstrap task that fetches the Aloysius configuration and loads it into the
 * {@link AloysiusBootstrapLoader}, rescheduling itself on failure.
 */
public class AloysiusBootstrapLoader$1 implements Callable<String> {

    public final AloysiusBootstrapLoader mLoader;

    public AloysiusBootstrapLoader$1(final AloysiusBootstrapLoader loader) {
        mLoader = loader;
    }

    @Override
    public String call() {
        // Returns without rescheduling, so bootstrapping stays stopped until scheduleTask() is
        // called again.
        if (!mLoader.mAloysiusConfig.isAloysiusEnabled()) {
            DLog.logf("aloysius bootstrap: cancelling retry task, aloysius is disabled");
            
            return null;
        }

        // With the defaults, an attempt runs only while mInitAttempts < 20. If the flag is false,
        // every run attempts.
        boolean neededRetry = !mLoader.mConfig.mDisableRetriesAfterReachMax.getValue()
                 || mLoader.mInitAttempts < mLoader.mConfig.getMaxRetries();

        if (!neededRetry) {
            DLog.logf("aloysius bootstrap: cancelling retry task, max attempts was achieved, attempts: %d",
                    mLoader.mInitAttempts);
            
            return null;
        }

        try {
            // Missing network access is treated as a failure and goes through the same retry path
            // as a service error.
            if (!mLoader.mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess()) {
                throw new NoDataConnectionException("Data connection unavailable");
            }
            DLog.logf("aloysius bootstrap: calling endpoint");
            BootstrapConfig bootstrapConfig = mLoader.mMediaReportClient.bootstrap();
            mLoader.loadConfig(bootstrapConfig);
            DLog.logf("aloysius bootstrap: done!");
            return bootstrapConfig.getAppInstanceId();
        } catch (ServerResponseException | InvalidRequestException | RuntimeException | NoDataConnectionException e) {
            DLog.errorf("aloysius bootstrap: %s - %s", e.getMessage(), e.getCause());
            // The delay is computed first, which counts this failure. Force is required because
            // this task's own future is not done yet.
            mLoader.scheduleTask(mLoader.getNextRetryDelayInSeconds(), true);
            return null;
        }
    }
}
