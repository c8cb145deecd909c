/*
 * Each constant holds the fixed string that stands for one Sonar component call or outcome in a
 * metric name. Both accessors return that same string, so the reported text comes from the
 * constructor argument, not from the constant's name.
 */
package com.amazon.avod.sonarclientsdk.platform.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Represents the various methods in the Sonar component which are called. PMet metrics for each component method will
 * use this as the method name dimension.
 */
public enum ComponentMethod implements MetricParameter {

    CREATE("create"),
    INITIALIZE("initialize"),
    PROCESS("process"),
    UPDATE_PREFERENCES("updatePreferences"),
    /**
     * Reported strings need not match constant names: MITIGATE_NOTIFICATION reports as
     * receiveNotification, and REMOVE, LOAD and SAVE likewise report their own strings.
     */
    MITIGATE_NOTIFICATION("receiveNotification"),
    MITIGATE_ACTION("receiveAction"),
    REMOVE("removeInstance"),
    LOAD("loadState"),
    SAVE("saveState"),
    PROCESS_SUCCESSFUL("processSuccessful"),
    PROCESS_FAILURE("processFailure"),
    PROCESS_SAVED_REPORTS_SUCCESSFUL("processSavedReportsSuccessful"),
    PROCESS_SAVED_REPORTS_FAILURE("processSavedReportsFailure"),
    FEEDBACK_SUCCESSFUL("feedbackSuccessful"),
    FEEDBACK_FAILURE("feedbackFailure"),
    GET_CURRENT_FREQUENCY_FILE("getCurrentFrequencyFile"),
    GET_CURRENT_FREQUENCY_FILE_ERROR("getCurrentFrequencyFileError"),
    GET_MINIMUM_FREQUENCY_FILE("getMinimumFrequencyFile"),
    GET_MINIMUM_FREQUENCY_FILE_ERROR("getMinimumFrequencyFileError"),
    GET_MAXIMUM_FREQUENCY_FILE("getMaximumFrequencyFile"),
    GET_MAXIMUM_FREQUENCY_FILE_ERROR("getMaximumFrequencyFileError");

    private final String methodName;

    private ComponentMethod(final String methodName) {
        this.methodName = methodName;
    }

    public final String getMethodName() {
        return methodName;
    }

    /**
     * Returns the same value as getMethodName, so changing a constructor argument changes the
     * reported metric name.
     */
    @Override
    public String toReportableString() {
        return methodName;
    }
}
