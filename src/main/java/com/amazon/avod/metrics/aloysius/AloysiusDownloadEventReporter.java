/*
 * Abstract reporter whose subclasses implement initialize, reportDownloadEvent for Update or
 * Complete events with a percent acquired and a session id, and terminate.
 */
package com.amazon.avod.metrics.aloysius;

/**
 * Reports the progress of downloads to the playback telemetry service.
 */
public abstract class AloysiusDownloadEventReporter {
    /**
     * What happened to a download.
     */
    public enum Action {
        Update,
        Complete
    }

    public abstract void initialize();

    /**
     * @param acquired percent of the download acquired
     * @param consumptionId the download's session id, "" if none
     */
    public abstract void reportDownloadEvent(Action action, int acquired, String consumptionId);

    public abstract void terminate();
}
