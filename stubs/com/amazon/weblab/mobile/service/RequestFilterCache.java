// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** When each trigger was last sent, so a repeat within the expiration is not sent again. */
public class RequestFilterCache {
    public final Map<String, Long> requestsMap = new ConcurrentHashMap<>();
    public final long triggerExpirationDate = TimeUnit.HOURS.toMillis(1);

    public RequestFilterCache(String clientIdentifier) {
    }

    public String createKey(SessionInfo session, CustomerInfo customer, TreatmentAssignment treatment) {
        return session.mSessionId + "|" + session.mMarketplaceId + "|" + (customer == null ? null : customer.mDirectedId)
                + "|" + treatment.mWeblab + "|" + treatment.getTreatment() + "|" + treatment.getVersion();
    }
}
