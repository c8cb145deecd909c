package com.amazon.weblab.mobile.experimental;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide static state shared by every client in the process. lastTriggeredTime stays 0 until
 * something sets it.
 */
public class PlatformWeblabsGlobalState {
    /**
     * Internal map of weblabs
     */
    public static final ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment> mInternalWeblabs =
            new ConcurrentHashMap<>();
    /**
     * Internal map of weblabs that should be updated when the application has relaunched.
     */
    public static final ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment>
            mUpdatedOnlyOnStartupWeblabs = new ConcurrentHashMap<>();
    /**
     * Time when platform weblabs were last triggered.
     */
    public static long lastTriggeredTime = 0;
}
