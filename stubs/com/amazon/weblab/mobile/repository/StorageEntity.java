// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/** What is stored: the app version, the session and the treatments. */
public class StorageEntity {
    public final String mApplicationVersion;
    public final SessionInfo mSessionInfo;
    public final Map<String, TreatmentAssignment> mTreatments;

    public StorageEntity(String applicationVersion, SessionInfo sessionInfo, Map<String, TreatmentAssignment> treatments) {
        mApplicationVersion = applicationVersion;
        mSessionInfo = sessionInfo;
        mTreatments = treatments;
    }
}
