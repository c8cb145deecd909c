/*
 * A stateless singleton that turns each licence acquisition report into a log line. Starts,
 * successes and QoS summaries are logged at the normal level, and errors are logged as warnings.
 */
package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.util.DLog;

import java.net.URL;

/**
 * The {@link LicenseAcquisitionEventReporter} of licence work done outside a playback session
 * (downloads, renewals): with no session event bus to post to, it logs the events.
 */
public class DefaultLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    /**
     * The private constructor makes this the only instance. It has no fields, so one instance can
     * serve every caller.
     */
    public static final DefaultLicenseAcquisitionEventReporter INSTANCE = new DefaultLicenseAcquisitionEventReporter();

    private DefaultLicenseAcquisitionEventReporter() {
    }

    @Override
    public void reportLicensingStart(final boolean isRenewal, final String notes) {
        // For example, reportLicensingStart(true, "x") logs "License acquisition start: renewal
        // true, x".
        DLog.logf("License acquisition start: renewal %s, %s", isRenewal, notes);
    }

    @Override
    public void reportLicensingSuccess(final String notes) {
        DLog.logf("License acquisition success: %s", notes);
    }

    @Override
    public void reportLicensingError(final String notes, final String errorMessage) {
        DLog.warnf("License acquisition error: %s, %s", notes, errorMessage);
    }

    @Override
    public void reportLicensingError(final String notes, final String errorMessage, final URL url) {
        // The same message as the two-argument overload, with the URL's text appended in
        // parentheses.
        DLog.warnf("License acquisition error: %s, %s (%s)", notes, errorMessage, url);
    }

    @Override
    public void reportQOS2LicenseAcquisition(final boolean success, final DownloadStatistics stats, final int attempts,
            final boolean isRenewal, final String notes, final String errorMsg) {
        // The boolean picks the word. For example, false with 3 attempts logs "License acquisition
        // failed after 3 attempts: renewal ..." followed by the notes and error message.
        DLog.logf("License acquisition %s after %s attempts: renewal %s, %s %s", success ? "succeeded" : "failed",
                attempts, isRenewal, notes, errorMsg);
    }
}
