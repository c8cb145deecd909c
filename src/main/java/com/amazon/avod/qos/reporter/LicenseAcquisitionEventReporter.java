package com.amazon.avod.qos.reporter;

import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;

/**
 * Reporter responsible for reporting license acquisition related QoS events
 */
public class LicenseAcquisitionEventReporter extends EventReporterBase {
    /**
     * Records the duration of acquisition time in ms. when enabled
     */
    public final DurationTimer mAcquisitionTimer = new DurationTimer();
    
    /**
     * mReporterContext is not set here. QosEventReporterFactory assigns it right after
     * construction.
     */
    public LicenseAcquisitionEventReporter(final QoSMetricEventSender eventSender) {
        super(eventSender);
    }
}
