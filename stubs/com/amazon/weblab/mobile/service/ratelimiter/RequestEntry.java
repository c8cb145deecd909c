// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service.ratelimiter;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.service.ServiceCallStatus;

import java.util.Collection;

/** One past service call: for whom, which weblabs, how it ended and when (elapsed realtime). */
public class RequestEntry {
    public final SessionInfo mSessionInfo;
    public final CustomerInfo mCustomerInfo;
    public final Collection<String> mWeblabs;
    public final ServiceCallStatus mServiceCallStatus;
    public final long mElapsedRealtime;

    public RequestEntry(SessionInfo session, CustomerInfo customer, Collection<String> weblabs, ServiceCallStatus status,
            long elapsedRealtime) {
        mSessionInfo = session;
        mCustomerInfo = customer;
        mWeblabs = weblabs;
        mServiceCallStatus = status;
        mElapsedRealtime = elapsedRealtime;
    }
}
