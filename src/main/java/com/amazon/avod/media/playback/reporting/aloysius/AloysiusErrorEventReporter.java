/*
 * Turns playback and content-service error events into AloysiusErrorEvent objects and adds them to
 * a required MediaEventQueue. initialize registers this object as a @Subscribe handler on
 * whichever of the playback transport, ad transport and content event bus were supplied, and
 * terminate unregisters it from the same ones, so handlers only fire between those two calls.
 * Retriable service errors go through reportError as non-fatal and take the consumption id from
 * the provider. Playback errors get their fatality from isFatal, which asks the
 * ErrorReportingConfiguration for a severity, and are built in handleMediaException with the
 * event's own consumption id. Both paths classify the error with getErrorType and copy the
 * exception's stack trace.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableServiceErrorEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;

import java.util.Map;

/**
 * AloysiusErrorEventReporter class. This generates the AloysiusErrorEvents
 * and adds them to the media event queue.
 */
public class AloysiusErrorEventReporter implements MediaEventReporter {
    /**
     * May be null; initialize and terminate then skip it, and no playback error events reach this
     * reporter through it.
     */
    private final PlaybackEventTransport mEventTransport;
    private final ErrorReportingConfiguration mErrorReportingConfiguration;
    private final ConsumptionIdProvider mConsumptionIdProvider;
    private final ContentManagementEventBus mEventBus;
    /**
     * May be null, in which case no handler is registered on the ad transport.
     */
    private AdEventTransport mAdEventTransport;
    /**
     * Required and non-null; every event built by this class is added here.
     */
    public final MediaEventQueue mMediaEventQueue;

    /**
     * Constructor, assumes a playback context with access to ContentManagementEventBus.
     */
    public AloysiusErrorEventReporter(final MediaEventQueue mediaEventQueue,
            final PlaybackEventTransport playbackTransport,
            final AdEventTransport adEventTransport,
            final ContentManagementEventBus eventBus,
            final ConsumptionIdProvider consumptionIdProvider) {
        // Supplies a default ErrorReportingConfiguration so that isFatal always has a
        // configuration to ask for a severity.
        this(mediaEventQueue, playbackTransport, adEventTransport, new ErrorReportingConfiguration(),
                eventBus, consumptionIdProvider);
    }

    /**
     * Full constructor, may omit ContentManagementEventBus if not available.
     */
    @SuppressWarnings("checkstyle:parametername")
    public AloysiusErrorEventReporter(final MediaEventQueue mediaEventQueue,
            final PlaybackEventTransport playbackTransport,
            final AdEventTransport adEventTransport,
            final ErrorReportingConfiguration errorReportingConfiguration,
            final ContentManagementEventBus eventBus,
            final ConsumptionIdProvider consumptionIdProvider) {
        // Only the queue and the configuration are null-checked; the transports, the bus and the
        // consumption id provider may be null and are guarded wherever they are used.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mEventTransport = playbackTransport;
        mAdEventTransport = adEventTransport;
        mErrorReportingConfiguration = Preconditions.checkNotNull(errorReportingConfiguration,
                "errorReportingConfiguration");
        mEventBus = eventBus;
        mConsumptionIdProvider = consumptionIdProvider;
    }

    /**
     * Initialize the event reporter. This will subscribe the
     * reporter for events from the transport layer.
     */
    @Override
    public void initialize() {
        // Each source is optional, so each registration is null-guarded independently; any subset
        // of the three may deliver events.
        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this);
        }

        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this);
        }

        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    /**
     * Terminates the event reporter. This unsubscribe the
     * reporter from all events.
     */
    @Override
    public void terminate() {
        // Unregisters from the same non-null sources that initialize registered with, so the two
        // calls should be paired.
        if (mEventTransport != null) {
            mEventTransport.unregisterEventBusHandler(this);
        }

        if (mAdEventTransport != null) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }

        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
    }

    /**
     * Handler for retriable content manager (service) errors. Events of this
     * type are reported as non-fatal.
     *
     * {@link com.amazon.avod.content.event} to view all content manager event types.
     */
    @Subscribe
    public void handleErrorEvent(final RetriableServiceErrorEvent event) {
        // A null event fails fast with NullPointerException and nothing is queued.
        Preconditions.checkNotNull(event, "event");

        final ContentException contentException = event.mContentException;

        final String genericMessage;
        if (Strings.isNullOrEmpty(event.mGenericMessage)) {
            // When the event carries no generic message, the external error code's reportable
            // string is used instead, so the generic message is never taken from an empty field.
            genericMessage = ((MediaException) contentException).getErrorCode().getExternalCode().toReportableString();
        } else {
            genericMessage = event.mGenericMessage;
        }

        final String specificMessage;
        // Precedence is the event's specific message, then the exception's message, then the
        // generic message; for example, an empty event message and a null exception message give
        // specificMessage equal to genericMessage.
        if (Strings.isNullOrEmpty(event.mSpecificMessage)) {
            if (Strings.isNullOrEmpty(contentException.getMessage())) {
                specificMessage = genericMessage;
            } else {
                specificMessage = contentException.getMessage();
            }
        } else {
            specificMessage = event.mSpecificMessage;
        }

        // Reported as non-fatal
        reportError(genericMessage, specificMessage, false, contentException);
    }

    /**
     * Fatal and retriable playback events share one path; fatality comes from the configured
     * severity in isFatal rather than from the event class.
     */
    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent event) {
        final boolean isFatal = isFatal(event);
        this.handleMediaException(event.mPlaybackException, isFatal, event.mConsumptionId);
    }

    /**
     * Same handling as the fatal variant; the retriable flag reaches the configuration through
     * event.isRetriable().
     */
    @Subscribe
    public void handleErrorEvent(final RetriablePlaybackErrorEvent event) {
        final boolean isFatal = isFatal(event);
        this.handleMediaException(event.mPlaybackException, isFatal, event.mConsumptionId);
    }

    /**
     * Passes the exception, the event's retriable flag and its HTTP error code to getSeverityFor,
     * so the same exception can be fatal or not depending on those inputs; for example, severity 2
     * returns true and severity 3 returns false.
     */
    private boolean isFatal(final PlaybackErrorEvent event) {
        final MediaException mediaException = event.mPlaybackException;
        final int httpResponseCode = event.getHttpErrorCode();
        final int severity = mErrorReportingConfiguration.
                getSeverityFor(mediaException, event.isRetriable(), httpResponseCode);
        // Severity levels of 2 and below are treated as fatal
        return severity <= 2;
    }

    /**
     * Unlike reportError, this does not null-check the messages and uses the consumption id passed
     * in from the event, not the provider's.
     */
    private void handleMediaException(final MediaException mediaException, final boolean isFatal, final String consumptionId) {
        final AloysiusErrorEvent.Builder aloysiusEventBuilder = new AloysiusErrorEvent.Builder();
        final String genericMessage = mediaException.getErrorCode().getExternalCode().toReportableString();
        aloysiusEventBuilder.genericMessage(genericMessage);

        // An empty or null exception message falls back to the generic message, so the specific
        // message is never blank while the generic one is not.
        final String specificMessage = !Strings.isNullOrEmpty(mediaException.getMessage()) ? mediaException.getMessage() : genericMessage;
        aloysiusEventBuilder.specificMessage(specificMessage);

        aloysiusEventBuilder.type(getErrorType(mediaException));
        aloysiusEventBuilder.fatal(isFatal);
        aloysiusEventBuilder.stackTrace(mediaException.getStackTrace());
        aloysiusEventBuilder.consumptionId(consumptionId);

        // The event is queued synchronously on the thread that delivered the bus event.
        mMediaEventQueue.add(aloysiusEventBuilder.build());
    }

    // {@link ContentException.ContentError}
    // Mapping of media event content error to Aloysius error event type
    private final Map<Object, AloysiusErrorEvent.Type> errorTypeMapping = new ImmutableMap.Builder<Object, AloysiusErrorEvent.Type>()
            .put(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE, AloysiusErrorEvent.Type.FragmentParse)
            .put(ContentException.ContentError.CDN_ERROR, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.DISK_ERROR, AloysiusErrorEvent.Type.DiskIO)
            .put(ContentException.ContentError.DISK_FULL, AloysiusErrorEvent.Type.DiskIO)
            .put(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST, AloysiusErrorEvent.Type.ManifestParse)
            .put(ContentException.ContentError.INVALID_BASE64_DATA, AloysiusErrorEvent.Type.FragmentParse)
            .put(ContentException.ContentError.INVALID_CONTENT_LENGTH, AloysiusErrorEvent.Type.FragmentParse)
            .put(ContentException.ContentError.LICENSE_MISSING, AloysiusErrorEvent.Type.DRM)
            .put(ContentException.ContentError.LOW_MEMORY_ERROR, AloysiusErrorEvent.Type.LowMemory)
            .put(ContentException.ContentError.MALFORMED_MANIFEST, AloysiusErrorEvent.Type.ManifestParse)
            .put(ContentException.ContentError.NETWORK_ERROR, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.FILE_MISSING, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.SAMPLE_TOO_LARGE, AloysiusErrorEvent.Type.FragmentParse)
            .put(ContentException.ContentError.SERVICE_CALL_LOAD_SHED, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.SERVICE_ERROR, AloysiusErrorEvent.Type.Error)
            .put(ContentException.ContentError.LIVE_STALE_MANIFEST, AloysiusErrorEvent.Type.Error)
            .put(ContentException.ContentError.LIVE_SLOW_MANIFEST, AloysiusErrorEvent.Type.Error)
            .put(ContentException.ContentError.TEMPORARILY_UNAVAILABLE, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, AloysiusErrorEvent.Type.Unreachable)
            .put(ContentException.ContentError.UNKNOWN_ERROR, AloysiusErrorEvent.Type.Unknown)
            .build();

    /**
     * Determine what category MediaException's error code falls into (Aloysius error event type).
     * If the error code can't be mapped to a valid type,
     * a default type of <code>Unknown</code> is returned instead of null value.
     *
     * @param mediaException which encapsulates the error code
     * @return the Aloysius error event type
     */
    private AloysiusErrorEvent.Type getErrorType(final MediaException mediaException) {
        // Checks the class of the external code first: any DrmErrorCode returns DRM and any
        // DownloadErrorCode returns DiskIO before the map is consulted, so those two checks
        // override any map entry.
        final MediaErrorCode mediaErrorCode = mediaException.getErrorCode().getExternalCode();
        if (mediaErrorCode instanceof DrmErrorCode) {
            return AloysiusErrorEvent.Type.DRM;
        }
        if (mediaErrorCode instanceof DownloadErrorCode) {
            return AloysiusErrorEvent.Type.DiskIO;
        }
        // The map is keyed by the error code returned by getErrorCode, not by its external code,
        // so only codes equal to one of the listed ContentError values find an entry; for example,
        // DISK_FULL gives DiskIO.
        final AloysiusErrorEvent.Type eventType = errorTypeMapping.get(mediaException.getErrorCode());
        // Any code without an entry becomes Unknown, so the builder never receives a null type.
        return eventType == null ? AloysiusErrorEvent.Type.Unknown : eventType;
    }

    /**
     * Builds an Aloysius error event and adds it to the media event queue.
     *
     * @param genericMessage message common to a type of error
     * @param specificMessage unique information about the error
     * @param isFatal is the error fatal
     * @param exception the exception underlying the error
     */
    public void reportError(final String genericMessage,
                            final String specificMessage,
                            final boolean isFatal,
                            final MediaException exception) {

        // Public entry point that handleErrorEvent for service errors uses with isFatal false;
        // other callers can report errors the same way.
        final AloysiusErrorEvent.Builder aloysiusEventBuilder = new AloysiusErrorEvent.Builder();

        // A null message throws NullPointerException before anything is queued; the exception must
        // also be non-null, since getErrorType and getStackTrace dereference it.
        aloysiusEventBuilder.genericMessage(Preconditions.checkNotNull(genericMessage, "genericMessage"));
        aloysiusEventBuilder.specificMessage(Preconditions.checkNotNull(specificMessage, "specificMessage"));
        aloysiusEventBuilder.type(getErrorType(exception));
        aloysiusEventBuilder.fatal(isFatal);
        aloysiusEventBuilder.stackTrace(exception.getStackTrace());

        final String consumptionId;
        // Without a provider the event carries a null consumption id; with one, the provider's
        // current value is read at the moment of reporting.
        if (mConsumptionIdProvider == null) {
            consumptionId = null;
        } else {
            consumptionId = mConsumptionIdProvider._consumptionId;
        }
        aloysiusEventBuilder.consumptionId(consumptionId);

        // Each call adds exactly one event; calling it twice for the same failure queues two
        // events.
        mMediaEventQueue.add(aloysiusEventBuilder.build());
    }

    /**
     * String values used for front buffer status messages.
     */
    public static class FrontBufferStatusMessage {
        public static final String Low = "FrontBufferLow";
        public static final String Critical = "FrontBufferCritical";
        public static final String Normal = "FrontBufferNormal";
    }
}
