package com.amazon.avod.media.events;

import android.content.Context;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.events.dao.MediaEventsDatabaseNoOpUpgradeManager;
import com.amazon.avod.media.events.dao.SQLiteMediaEventDAO;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusCrashEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusMinimalDiagnosticsReporter;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Builds the persistent Aloysius event queue and the diagnostic reporter used for REX events.
 * initialize() must run before any report call while REX is enabled, because
 * mAloysiusDiagnosticReporter stays null until then.
 */
public class AloysiusReportingExtensions extends ReentrantInitializer {

    /**
     * Prefix for string-valued reports: the reported event type becomes "REXT1 " followed by the
     * type name.
     */
    private static final String REX_TYPE_LABEL = "REXT1";
    /**
     * Prefix for numeric reports: the reported event type becomes "REXI1 " followed by the type
     * name.
     */
    private static final String REX_INTEGER_LABEL = "REXI1";

    // =============================================================================================
    // || EXTENSION TYPES THAT CAN BE REPORTED ||
    // =============================================================================================
    public enum REXType {
        // =========================================================================================
        // || HTTP MANIFEST TYPES ||
        // =========================================================================================
        LiveMetaDataManifestType,
        LiveMetaDataPatternTemplate,
        LiveMetaDataContentType,
        LiveMetaDataRefreshableAttribute,
        LiveMetaDataLookback,
        LiveMetaDataManifestFeature,

        // =========================================================================================
        // || RESTARTS ||
        // =========================================================================================
        RestartEventCause,
        RestartEventContentTypePivot,
        RestartEventCDN,
        RestartEventOrigin,
        RestartEventTitleId,
        RestartEventLanguageCode,
        RestartEventTimeBeforeRestart,
        RestartEventTime,
        RestartEventMessage,

        // =========================================================================================
        // || FAILOVER ||
        // =========================================================================================
        FailoverCDNOldContentUrl,
        FailoverCDNNewContentUrl,
        FailoverCDNFailureCause,
        FailoverCDNFailoverType,
        FailoverCDNFailoverMode,
        FailoverCDNFailoverRuleId,

        FailoverLiveOldConsumptionId,
        FailoverLiveNewConsumptionId,
        FailoverLiveType,
        FailoverLiveOverridePrevious,
        FailoverLiveRuleId,
        FailoverLiveContentSessionUUID,

        // =========================================================================================
        // || AUDIT PINGS ||
        // =========================================================================================
        AuditPingUrl,
        AuditPingEvent,
        AuditPingError,
        LiveTEVSUrl,
        AdBeacon,

        // =========================================================================================
        // || INVALID CURRENT RESOLUTIONS ||
        // =========================================================================================
        InvalidCurrentResolution,
        InvalidCurrentResolutionOptions,
        InvalidManifestRefresh,
        InvalidManifestRefreshDetails,

        // =========================================================================================
        // || SURFACE HANDLING MODES ||
        // =========================================================================================
        SurfaceHandlingMode,

        // =========================================================================================
        // || FORCE RELEASE DRM ||
        // =========================================================================================
        ForceReleaseDRM,

        // =========================================================================================
        // || PLAYBACK STACK FAILURE RECOVERY ||
        // =========================================================================================
        PlaybackStackFailureRecoveryTriggered,

        // =========================================================================================
        // || MEMORY REPORTING ||
        // =========================================================================================
        MemoryAvailableMB,
        MemoryTotalMB,

        // =========================================================================================
        // || AD INFORMATION ||
        // =========================================================================================
        AdClipPlaybackInfo,
        AdClipStatus,

        // =========================================================================================
        // || BUFFERING ||
        // =========================================================================================
        BufferingType,
        BufferingIsRendererStall,
        BufferingIsContentReady,
        BufferingPlayHead,
        BufferingAvailVideoBuffer,
        BufferingAvailAudioBuffer,
        BufferingLastVideoPlayerPosition,
        BufferingLastVideoContentPosition,
        BufferingLastAudioPlayerPosition,
        BufferingLastAudioContentPosition,

        // =========================================================================================
        // || TIME TO FIRST FRAME (MILLIS) ||
        // =========================================================================================
        TTFF_PLSM_PREPARE,
        TTFF_DAG_PREPARE,
        TTFF_CONTENT_SESSION_BEGIN,
        TTFF_FETCH_PLAYBACK_RESOURCES,
        TTFF_AVSM,
        TTFF_CRSM,
        TTFF_VDSM,
        TTFF_PARSE_MANIFEST,
        TTFF_ACQUIRE_MANIFEST,
        TTFF_LICENSING,
        TTFF_CONFIGURE_DECRYPTION,
        TTFF_CONFIGURE_CODECS,
        TTFF_QUEUEING_SAMPLES,

        // =========================================================================================
        // || PRS INFO ||
        // =========================================================================================
        PrsRequest,
        PrsError,

        // =========================================================================================
        // || IVAS LOGGING ||
        // =========================================================================================
        IVA_DEVICE_BLOCKED, // (Optional) Prepend any prefix if this is a blacklisted device.
        IVA_CREATIVE, // Unique trackingEventID.
        IVA_CREATIVE_PRELOAD_TIME, // How long it takes to accept and preload a creative.
        IVA_PLAYER_FATAL_ERROR, // Stack trace from fatal error caught in IvaPlayer.
        IVA_VAST, // VAST XML Document response for this request.
        IVA_WEBVIEW_CLIENT, // Any additional info we can provide per client request {Content Type, Date posted}.
        IVA_CONTAINER, // Any additional info on container, ie version, etc.
        IVA_ERROR_TRACKER, // Any additional info or error information from the error tracker.
        IVA_EVENT_TRACKER, // Any additional info or error information from the event tracker.
        IVA_WEBVIEW_CLIENT_LOAD_TIME, // Latency info on time to load the webView client with handshake.
        IVA_CONTAINER_LOAD_TIME, // Latency info time to for container to respond.
        IVA_CREATIVE_IMPRESSION_LATENCY, // Differentiate between creative prerendering and impression latency.

        // =========================================================================================
        // || UPSCALER INFO ||
        // =========================================================================================
        UPSCALER_ENABLED,
        UPSCALER_TOGGLED_ENABLED,
    }

    public AloysiusReportingExtensions() {
        // The latch is named after this class's simple name and watched by the shared Watchdog.
        // initialize() starts it with a 30 second limit.
        mInitializationLatch = new InitializationLatch(getClass().getSimpleName(), Watchdog.SingletonHolder.INSTANCE);
    }

    // =============================================================================================
    // || REXType = { TYPE = message } (STANDARD REPORTING) ||
    // =============================================================================================

    /**
     * Report an extension of type string.
     * @param rexType The {@link AloysiusReportingExtensions.REXType} to be reported.
     * @param message The corresponding message to be reported.
     */
    public void report(final REXType rexType, final String message) {
        // A null rexType throws NullPointerException, while a null message is reported as an empty
        // string.
        Preconditions.checkNotNull(rexType, "rexType");
        reportREXTruncatedEvent(rexType.name(), Strings.nullToEmpty(message));
    }
    
    /**
     * Report REX Events Type = 'long key value' pairs.
     * @param rexType The {@link AloysiusReportingExtensions.REXType} to be reported.
     * @param messageLongValue The corresponding message to be reported.
     */
    public void report(final REXType rexType, final long messageLongValue) {
        Preconditions.checkNotNull(rexType, "rexType");
        // The constant's name() becomes the reported type, so renaming an enum constant changes
        // the event type that gets sent.
        final String rexIntegerType = rexType.name();
        final String messageValue = String.valueOf(messageLongValue);
        // For example, report(MemoryAvailableMB, 512) sends event type "REXI1 MemoryAvailableMB"
        // with message "512".
        reportDiagnostic(String.format(Locale.US, "%s %s", REX_INTEGER_LABEL, rexIntegerType), messageValue);
    }

    // =============================================================================================
    // || Other uses ||
    // =============================================================================================

    /**
     * Report Diagnostic Event for Truncated Type.
     * @param type The EventType that needs to be reported.
     * @param message The message that corresponds to the reporting.
     */
    public final void reportREXTruncatedEvent(final String type, final String message) {
        // For example, ("Foo", "bar") becomes event type "REXT1 Foo" with message "bar". A null
        // type yields "REXT1 " with a trailing space. Nothing is shortened here.
        final String diagnosticPrefix = String.format(Locale.US, "%s %s", REX_TYPE_LABEL, Strings.nullToEmpty(type));
        final String diagnosticMessage = Strings.nullToEmpty(message);
        reportDiagnostic(diagnosticPrefix, diagnosticMessage);
    }

    /**
     * Sample report to Diagnostic for examining.
     * @param eventType The event type that needs to be reported.
     * @param message The message that needs to be reported as payload.
     */
    public final void reportDiagnostic(final String eventType, final String message) {
        // The flag is read on every call. When it is off, nothing is logged or queued.
        if (!AloysiusReportingExtensionsConfig.InstanceHolder.INSTANCE.mREXEnabled.getValue()) {
            return;
        }
        // Send Diagnostic event to Aloysius for examination.
        DLog.errorf("Reporting Diagnostic Event: %s", eventType);
        // Each REX report is sent as a Discrete diagnostic through the queue-backed reporter built
        // in initialize().
        mAloysiusDiagnosticReporter.reportDiagnosticEvent(new AloysiusDiagnosticEvent(eventType, message, AloysiusDiagnosticsState.Discrete));
    }
    
    /**
     * Whether the type or the message is contained in the legacy reporting lists.
     * @param type The EventType that needs to be reported.
     * @param message The message that corresponds to the reporting.
     */
    public final boolean shouldReportLegacyEvent(final String type, final String message) {
        final AloysiusReportingExtensionsConfig rexConfig = AloysiusReportingExtensionsConfig.InstanceHolder.INSTANCE;
        // A null type or message is never looked up. The result is true if either one matches its
        // list, and false when both are null.
        boolean typeFound = type != null && rexConfig.mLegacyReportingWrappedEventTypeList.getValue().contains(type);
        boolean messageFound = message != null && rexConfig.mLegacyReportingEventWrappedSubtypeList.getValue().contains(message);
        return typeFound || messageFound;
    }

    /**
     * Same rule as shouldReportLegacyEvent, but against the truncated-reporting lists.
     */
    public final boolean shouldReportTruncatedEvent(final String type, final String message) {
        final AloysiusReportingExtensionsConfig rexConfig = AloysiusReportingExtensionsConfig.InstanceHolder.INSTANCE;
        boolean typeFound = type != null && rexConfig.mTruncatedReportingTruncatedEventTypeList.getValue().contains(type);
        boolean messageFound = message != null && rexConfig.mTruncatedReportingTruncatedEventSubtypeList.getValue().contains(message);
        return typeFound || messageFound;
    }
    
    public final String buildValue(final String key1, final String key2, final String key3, final long longValue) {
        // For example, ("a", "b", "c", 7) gives "a@@b@@c@@7". A null key appears as the text
        // "null", from string concatenation.
        return key1 + "@@" + key2 + "@@" + key3 + "@@" + longValue;
    }

    // =============================================================================================
    // || INITIALIZATION ||
    // =============================================================================================

    public final InitializationLatch mInitializationLatch;
    /**
     * This field and the three DB and queue fields below are assigned only in initialize(), so
     * they are null until it finishes.
     */
    public AloysiusMinimalDiagnosticsReporter mAloysiusDiagnosticReporter;
    /**
     * Must be assigned before initialize() runs; nothing in this class sets it.
     */
    public Context mContext;
    public DBOpenHelperSupplier mDBOpenHelperSupplier;
    public MediaEventDAO mMediaEventDAO;
    public MediaEventQueue mMediaEventQueue;

    @Override
    public void initialize() throws InitializationException {
        // If any step below throws, complete() is never reached and the latch stays started.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        // The application context is used so the database helper does not hold a reference to a
        // shorter-lived context.
        final Context appContext = mContext.getApplicationContext();
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(appContext,
                new MediaEventsDatabaseNoOpUpgradeManager(),
                MediaEventsDatabase.SingletonHolder.INSTANCE);
        final SQLiteMediaEventDAO mediaEventDAO = new SQLiteMediaEventDAO(mDBOpenHelperSupplier);
        mMediaEventDAO = mediaEventDAO;
        // With field visibility NONE, Jackson ignores fields that are not annotated, so events are
        // serialized through their getters and annotated properties only.
        final ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
        // The DAO kept in mMediaEventDAO is the same instance the queue writes through.
        final PersistentMediaEventQueue mediaEventQueue = new PersistentMediaEventQueue(mediaEventDAO, objectMapper);
        mMediaEventQueue = mediaEventQueue;
        // Diagnostic events go into the same persistent queue as all other media events.
        mAloysiusDiagnosticReporter = new AloysiusMinimalDiagnosticsReporter(mediaEventQueue);
        // Only the constructor's side effects matter here, because the instance is not stored.
        new AloysiusCrashEventReporter(mMediaEventQueue);
        mInitializationLatch.complete();
    }

    /**
     * Holder idiom: INSTANCE is created once, on first use of this class, and JVM class
     * initialization makes that thread-safe.
     */
    public static final class SingletonHolder {
        public static final AloysiusReportingExtensions INSTANCE = new AloysiusReportingExtensions();

        private SingletonHolder() { }
    }
}
