/*
 * Builds the QoS reporters for each client session, as well as standalone reporters. The
 * constructor gathers process-wide singletons and one common metrics context. Each
 * newQosEventReporter call then creates a fresh ReporterContext and QoSMetricEventSender that are
 * shared by every reporter it makes. It assigns that context into each reporter's mReporterContext
 * field and returns the set bundled in a CompositeSmoothStreamingEventReporter.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.battery.BatteryInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingNoOpReporter;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * 
 * Implementation of the {@link EventReporterFactory} which produces QoS enabled
 * implementations of {@link PlaybackEventReporter}.
 */
public class QosEventReporterFactory implements EventReporterFactory {
    public final MediaSystemSharedContext mContext;
    /**
     * The config is the process-wide QoSConfig instance rather than a constructor argument.
     */
    public final QoSConfig mConfig = QoSConfig.INSTANCE;
    public final ExecutorService mExecutor;
    public final Provider<BatteryInfo> mBatteryInfoProvider;

    public final EventManager mEventManager;
    public final DeviceResources mDeviceResources;
    public final QosCommonMetricsContext mCommonMetricsContext;
    
    public QosEventReporterFactory(final MediaSystemSharedContext context, final BatteryInfoProvider batteryProvider) {
        mContext = context;
        // This executor is handed to every ReporterContext the factory creates.
        mExecutor = mContext.getExecutorService();
        mBatteryInfoProvider = batteryProvider;
        mEventManager = EventManager.Holder.sInstance;
        mDeviceResources = DeviceResources.Holder.INSTANCE;
        // Fails with IllegalStateException if the shared context's device identity is not yet set,
        // so the factory can only be created once that identity exists.
        Preconditions.checkState(context.mDeviceIdentity != null,
                "Cannot get DeviceIdentity until initialize() completes.");
        // A single common metrics context is shared by every session reporter and standalone
        // reporter this factory makes.
        mCommonMetricsContext = new QosCommonMetricsContext(
                context.getAppContext(), 
                context.getDeviceConfiguration(), 
                context.mDeviceIdentity, 
                NetworkConnectionManager.SingletonHolder.sInstance, 
                ServiceSessionManager.SingletonHolder.sInstance);
    }

    /**
     * Returns null when the session context has no account id. A missing profile id alone still
     * yields a key whose profile is null. A null map throws NullPointerException.
     */
    public final TokenKey getTokenKey(final Map<String, String> sessionContext) {
        final String directedId = sessionContext.get("accountDirectedId");
        final String profileId = sessionContext.get("profileDirectedId");
        return directedId != null ? new TokenKey(directedId, profileId) : null;
    }
    
    /**
     * @param clientContext the client information to be passed to each of the
     *   returned reporter subclasses.
     */
    public CompositeSmoothStreamingEventReporter newQosEventReporter(final QosClientContext clientContext) {
        final TokenKey tokenKey = this.getTokenKey(clientContext.mSessionContext);
        // A new context is made on each call, so sessions do not share state, and every reporter
        // built below writes to this same context.
        final ReporterContext context = new ReporterContext(mConfig, mExecutor, mCommonMetricsContext, clientContext, tokenKey);
        
        // One sender is shared by the content, licensing, playback and smooth streaming reporters
        // of this session; standalone reporters get their own sender.
        final QoSMetricEventSender eventSender = new QoSMetricEventSender(mEventManager, mConfig);
        final ContentManagementEventReporter contentReporter = new ContentManagementEventReporter(mConfig, eventSender);
        // The context is set by field assignment after construction. Each reporter built here
        // needs this step, because methods such as onError dereference mReporterContext.
        contentReporter.mReporterContext = context;
        final LicenseAcquisitionEventReporter licensingEventReporter = new LicenseAcquisitionEventReporter(eventSender);
        licensingEventReporter.mReporterContext = context;
        
        // Non-playback clients get no playback reporter, so the composite holds null in that slot.
        final PlaybackEventReporter playbackEventReporter = clientContext.mIsPlayback ? newSimpleQosEventReporter(context, eventSender) : null;
        final SmoothStreamingReporter smoothStreamingReporter;
        
        // Per-fragment metrics are only processed for playback or when enabled for downloads
        boolean shouldProcessDownloadDataForQoS = clientContext.mIsPlayback || mConfig.mReportPerFragmentMetricsOnDownload.getValue();
        // For example, a download session with mReportPerFragmentMetricsOnDownload set to false
        // gets the no-op reporter.
        if (shouldProcessDownloadDataForQoS) {
            final SmoothStreamingEventReporter eventReporter = new SmoothStreamingEventReporter(mConfig, eventSender, mContext);
            eventReporter.mReporterContext = context;
            smoothStreamingReporter = eventReporter;
        } else {
            smoothStreamingReporter = new SmoothStreamingNoOpReporter();
        }
        //Logging the session identifiers for debugging
        String primitiveSessionId;
        // The primitive session id is read under the context mutex, matching how the other shared
        // context fields are read.
        synchronized (context.mMutex) {
            primitiveSessionId = context.mPrimitiveSessionContext.mPrimitiveSessionId;
        }
        String userWatchSessionId = clientContext.mUserWatchSessionId;
        DLog.logf("Primitive Session ID: %s, User Watch Session ID: %s",
                primitiveSessionId, userWatchSessionId);
        
        return new CompositeSmoothStreamingEventReporter(playbackEventReporter, contentReporter, licensingEventReporter, smoothStreamingReporter);
    }

    /**
     * Shares the given context and QoS sender, but creates a new platform metrics sender on each
     * call.
     */
    public final PlaybackEventReporter newSimpleQosEventReporter(final ReporterContext context, final QoSMetricEventSender qoSMetricEventSender) {
        final PlatformMetricsEventSender platformMetricsEventSender = new PlatformMetricsEventSender(mContext.getAppContext());
        final PlaybackEventReporter reporter = new PlaybackEventReporter(
                mConfig,
                qoSMetricEventSender,
                platformMetricsEventSender,
                mBatteryInfoProvider,
                mDeviceResources, mContext);
        reporter.mReporterContext = context;
        return reporter;
    }
    
    @Override
    public StandaloneEventReporter newStandaloneEventReporter(final String reporterId) {
        // Each standalone reporter gets its own sender and only the common metrics context plus
        // its id, with no ReporterContext.
        final QoSMetricEventSender eventSender = new QoSMetricEventSender(mEventManager, mConfig);
        return new StandaloneEventReporter(mCommonMetricsContext, reporterId, eventSender);
    }
}
