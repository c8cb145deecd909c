/*
 * Wires QoS reporting for one playback. The constructor creates a client context with a fresh
 * random user watch session id. From that context the factory builds a composite reporter and a
 * standalone reporter, both keyed to the same watch session. bindListeners then attaches the
 * content and licensing listeners to a content session's dispatcher, skipping cache sessions when
 * configuration disables them. Separately, the manager reports failures to fetch content URLs and
 * updates the audio language under the reporter context lock.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

/**
 * {@link QoSEventManager} bridges the content session's event dispatcher and the
 * {@link CompositeSmoothStreamingEventReporter}.
 */
public class QoSEventManager {
    public final ErrorReportingConfiguration mErrorConfig;
    public final QoSConfig mConfig;
    public final PlaybackEventReporter mReporter;
    public final ContentManagementEventListener mContentListener;
    public final LicenseAcquisitionEventListener mLicensingListener;
    public final CompositeSmoothStreamingEventReporter mCompositeReporter;
    /**
     * Only bindListeners sets this, so it stays null before binding and when a cache session is
     * skipped.
     */
    public QosEventListenerBase[] mQosEventListeners;

    public QoSEventManager(final QosEventReporterFactory qosEventReporterFactory,
                            final VideoSpecification videoSpecification,
                            final ErrorReportingConfiguration errorConfig,
                            final QoSConfig qosConfig,
                            final ContentManagementEventListener contentListener,
                            final LicenseAcquisitionEventListener licensingListener,
                            final Map<String, String> contentMetadataProviderData) {
        // A new UUID per manager serves as the user watch session id. The third argument is true
        // only for non-trailer videos.
        final QosClientContext clientContext =
                new QosClientContext(UUID.randomUUID().toString(), videoSpecification,
                        !videoSpecification.isTrailer(), false, contentMetadataProviderData);
        mCompositeReporter = qosEventReporterFactory.newQosEventReporter(clientContext);
        mReporter = qosEventReporterFactory.newStandaloneEventReporter(clientContext.mUserWatchSessionId);
        mErrorConfig = errorConfig;
        mConfig = qosConfig;
        mContentListener = contentListener;
        mLicensingListener = licensingListener;
    }

    public void bindListeners(final ContentSession contentSession, final ContentSessionType type) {
        // Content or live cache sessions are bound only when the caching-metrics flag is on;
        // otherwise nothing is attached.
        if ((type == ContentSessionType.CONTENT_CACHE || type == ContentSessionType.LIVE_CACHE) &&
                !mConfig.mShouldReportMetricsForCaching.getValue().booleanValue()) {
            DLog.logf("DWNLD Not reporting qos for content cache events because server config is off");
            return;
        }
        mContentListener.bind(contentSession.getEventDispatcher(),
                            mCompositeReporter.mContentEventReporter,
                            mCompositeReporter.mSmoothStreamingReporter);
        final EventDispatcher licensingDispatcher = contentSession.getEventDispatcher();
        // Set before registration so that any event delivered once the handler is on the bus finds
        // a reporter.
        mLicensingListener.mReporter = mCompositeReporter.mLicensingEventReporter;
        // Register the licensing listener only if it is not already bound to a dispatcher
        if (mLicensingListener.mEventDispatcher.compareAndSet(null, licensingDispatcher)) {
            licensingDispatcher.registerEventBusHandler(mLicensingListener);
        }
        // Rebuilt on each bind that gets past the cache check, listing both listeners.
        mQosEventListeners = new QosEventListenerBase[] { mContentListener, mLicensingListener };
    }

    public void reportErrorFetchingContentUrls(final ContentException e, final boolean isWarning) {
        final String errorMessage = e.toString();
        final ImmutableMap<ContentException.ContentError, String> subtypeMap = ContentManagementEventListener.ERROR_SUBTYPE_MAP;
        final String mappedSubtype = subtypeMap.get(e.getErrorCode());
        // An error code missing from the map falls back to the UNKNOWN_ERROR subtype.
        final String errorSubtype = mappedSubtype == null
                ? subtypeMap.get(ContentException.ContentError.UNKNOWN_ERROR) : mappedSubtype;
        // Warnings get a fixed severity of 3. Otherwise the error configuration derives severity
        // from the exception and its status code.
        final int severity = isWarning ? 3 : mErrorConfig.getSeverityFor(e, false, e.getStatusCode());
        // The URL is passed as null when the exception carries none.
        final String url = e.getUrl() != null ? e.getUrl().toString() : null;
        mCompositeReporter.mContentEventReporter.onError(errorSubtype, errorMessage, severity, e.getErrorCode().name(), url);
    }

    public void setAudioLanguage(final String language) {
        final ReporterContext reporterContext = mContentListener.mReporter.mReporterContext;
        // Written under the context mutex, the same lock readers such as getPrimitiveSessionId
        // take on their reporter context.
        synchronized (reporterContext.mMutex) {
            reporterContext.mAudioLanguage = language;
        }
    }
}
