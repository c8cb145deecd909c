/*
 * Rate policy for throttling: it becomes the active policy when the latest recorded call was
 * throttled, and it rejects requests until a cool-down measured from that call has passed. The
 * cool-down is picked once per instance, between 60 and 119 minutes. Both checks read only the
 * newest history entry, so one entry of history is enough.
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
 * THROTTLE policy.
 * Once a throttled call is detected, further calls are rejected for a random
 * cool-down period of 60 to 119 minutes.
 */
public class ThrottledRequestRatePolicy implements RequestRatePolicy {
    public final int mCoolDownPeriodInMinutes;

    private static int getCoolDownPeriodInMinutes() {
        Random random = new Random();
        return 60+random.nextInt(60);
    }

    /**
     * Create a throttled request rate policy.
     */
    public ThrottledRequestRatePolicy() {
        mCoolDownPeriodInMinutes = getCoolDownPeriodInMinutes();
    }

    @Override
    public boolean allowRequest(SessionInfo session, CustomerInfo customer,
            Collection<String> weblabs, RequestHistory history) {
        List<RequestEntry> entries = history.getHistoryEntries();
        int size = entries.size();
        RequestEntry MostRecent = entries.get(size-1);
        // The timer starts from the throttled call itself, not from the latest rejected attempt,
        // because rejected attempts are only recorded if they reach the service.
        long elapsedRealTimeMs = MostRecent.mElapsedRealtime;
        boolean allowRequest = false;
        if (MostRecent.mServiceCallStatus != ServiceCallStatus.THROTTLED)
            allowRequest = true;
        else {
            long msSinceLastCall = SystemClock.elapsedRealtime() - elapsedRealTimeMs;
            // The comparison is strict: with a 90-minute cool-down (5,400,000 ms), a request at
            // exactly 5,400,000 ms is still rejected, and one a millisecond later is allowed.
            allowRequest = (TimeUnit.MINUTES.toMillis(mCoolDownPeriodInMinutes) < msSinceLastCall);
        }
        return allowRequest;
    }

    @Override
    public boolean isPolicyApplicable(RequestHistory history) {
        List<RequestEntry> entries = history.getHistoryEntries();
        int historysize = entries.size();
        // With no history yet there is nothing to react to, so the limiter moves on to the next
        // policy.
        if (historysize < 1)
        {
            return false;
        }
        RequestEntry MostRecent = entries.get(entries.size()-1);
        ServiceCallStatus status = MostRecent.mServiceCallStatus;
        boolean weblabThrottle = (status == ServiceCallStatus.THROTTLED) ? true : false;
        
        return weblabThrottle;

    }
    
    public int historySizeRequired() {
           return 1;
    }
}
