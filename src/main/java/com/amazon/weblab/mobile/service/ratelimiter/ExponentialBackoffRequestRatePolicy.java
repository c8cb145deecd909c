/*
 * Rate policy for server errors: it becomes the active policy when the latest recorded call ended
 * in an internal server error. While active, it rejects any request made within the wait period
 * plus a per-instance jitter since that call. Each request it allows doubles the wait, up to one
 * hour, and the wait drops back to 2 seconds whenever isPolicyApplicable sees a last call that was
 * not a server error. Both methods read only the newest history entry.
 */
package com.amazon.weblab.mobile.service.ratelimiter;

import android.os.SystemClock;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.service.ServiceCallStatus;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of RequestRatePolicy that allows request according to
 * exponential back-off strategy.
 */
public class ExponentialBackoffRequestRatePolicy implements RequestRatePolicy {
    public int mJitterTimeSeconds;
    public int mWaitPeriodSeconds;

    /**
     * Create a exponential backoff request rate policy.
     */
    public ExponentialBackoffRequestRatePolicy() {
        // The jitter is drawn once per instance, anywhere from 0 to 59 seconds, and never changes
        // afterwards.
        mJitterTimeSeconds = getJitterTimeInSeconds();
        mWaitPeriodSeconds = 2;
    }

    private static int getJitterTimeInSeconds() {
        Random random = new Random();
        return random.nextInt(60);
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowRequest(SessionInfo session, CustomerInfo customer,
            Collection<String> weblabs, RequestHistory history) {
        List<RequestEntry> entries = history.getHistoryEntries();
        int size = entries.size();
        // Relies on the history holding at least one entry; the limiter only asks after
        // isPolicyApplicable has found one.
        RequestEntry MostRecent = entries.get(size-1);
        long elapsedRealTimeMs = SystemClock.elapsedRealtime();
        boolean allowRequest = true;

       	long msSinceLastAttempt = elapsedRealTimeMs - MostRecent.mElapsedRealtime;
        ServiceCallStatus istatus = MostRecent.mServiceCallStatus;
        
        // Example: wait 2 and jitter 30 give a 32-second window, so a retry 20 s after a server
        // error is rejected, while one at 40 s is allowed and raises the wait to 4. Repeated
        // doubling runs 2, 4, … 2048, then stays at 3600.
        if (!(istatus == ServiceCallStatus.INTERNAL_SERVER_ERROR && msSinceLastAttempt <= 
            	TimeUnit.SECONDS.toMillis(mWaitPeriodSeconds+mJitterTimeSeconds))){
        
            // Double the wait period, capped at one hour.
            mWaitPeriodSeconds = Math.min(mWaitPeriodSeconds*2, 3600);

        } else {
            allowRequest = false;
        }
        return allowRequest;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPolicyApplicable(RequestHistory history) {
    	List<RequestEntry> entries = history.getHistoryEntries();
        if (entries == null || entries.size() < 1)
        {
            return false;
        }
        int historysize = entries.size();
        RequestEntry MostRecent = entries.get(historysize-1);
        ServiceCallStatus status = MostRecent.mServiceCallStatus;
        // The check also changes state: any last status other than a server error resets the
        // backoff here.
        boolean isUseful = false;
        if (status == ServiceCallStatus.INTERNAL_SERVER_ERROR){
            isUseful = true;
        }
        // Reset the wait period once the last call was not a server error.
        if (!isUseful) { mWaitPeriodSeconds = 2;}

        return isUseful;

    }

    /** {@inheritDoc} */
    public int historySizeRequired() {
        return 1;
    }
}
