// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service.ratelimiter;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;

import java.util.Collection;

/** Decides from the call history whether a call may go to the service now. */
public interface RequestRatePolicy {
    boolean allowRequest(SessionInfo session, CustomerInfo customer, Collection<String> weblabs, RequestHistory history);

    boolean isPolicyApplicable(RequestHistory history);

    int historySizeRequired();
}
