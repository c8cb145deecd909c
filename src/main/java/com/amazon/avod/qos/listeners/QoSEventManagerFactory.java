/*
 * Builds one QoSEventManager per video. The injected shared context and reporter factory are
 * paired with a new error configuration and new listeners on each call.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import java.util.Map;

/**
 * A {@link QoSEventManagerFactory} allows for the creation of {@link QoSEventManager} instances.
 */
public class QoSEventManagerFactory {
    public final MediaSystemSharedContext mSharedContext;
    public final QosEventReporterFactory mQosEventReporterFactory;

    /**
     * Creates a new {@link QoSEventManagerFactory}
     */
    public QoSEventManagerFactory(final MediaSystemSharedContext sharedContext,
            final QosEventReporterFactory qosEventReporterFactory) {
        mSharedContext = sharedContext;
        mQosEventReporterFactory = qosEventReporterFactory;
    }

    /**
     * Creates a new {@link QoSEventManager}.
     */
    public QoSEventManager newQoSEventManager(final VideoSpecification videoSpecification, final Map<String, String> contentMetadataProviderData) {
        // Each manager gets its own listeners, so dispatcher bindings and the licensing reporter
        // field are never shared between managers. QoSConfig.INSTANCE is the one configuration
        // they all share.
        return new QoSEventManager(mQosEventReporterFactory,
                videoSpecification,
                new ErrorReportingConfiguration(),
                QoSConfig.INSTANCE,
                new ContentManagementEventListener(mSharedContext.getAppContext()),
                new LicenseAcquisitionEventListener(),
                contentMetadataProviderData);
    }
}
