// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/** Told the treatments the service returned when it rejected a trigger. */
public interface ITriggerRequestListener {
    void notifyTriggerResponse(SessionInfo sessionInfo, CustomerInfo customerInfo,
            Map<String, TreatmentAssignment> treatments);
}
