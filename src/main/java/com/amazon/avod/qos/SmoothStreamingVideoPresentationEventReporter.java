package com.amazon.avod.qos;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.qos.listeners.ContentManagementEventListener;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.listeners.LicenseAcquisitionEventListener;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An implementation of VideoPresentationEventReporter, this woven together different listeners and reporters, along with exposing internal
 * reporters to the client who needs access to them.
 */
public class SmoothStreamingVideoPresentationEventReporter implements VideoPresentationEventReporter {

    /**
     * Only reporterFactory can be null here; the four listeners and reporters are built by
     * constructor calls just above, and a constructor call never yields null.
     */
    @Nonnull
    public final QosEventReporterFactory mReporterFactory;
    @Nonnull
    public final ContentManagementEventListener mContentEventListener;
    @Nonnull
    public final LicenseAcquisitionEventListener mLicensingEventListener;
    @Nonnull
    public final PlaybackEventListener mPlaybackEventListener;
    @Nonnull
    public final PMETEventReporter mPMETEventReporter;

    /**
     * These four fields stay null until initialize() runs. The bind methods, releaseAll(),
     * getPlaybackReporter() and getUserWatchSessionId() all read them, so initialize() has to come
     * first.
     */
    public CompositeSmoothStreamingEventReporter mQosReporter;
    public StandaloneEventReporter mStandaloneEventReporter;
    public DefaultPlaybackEventReporter mPlaybackReporterView;
    public List<ResolutionRampUpTimeReporter> mResolutionRampUpTimeReporters;

    /**
     * Creates a new event reporter.
     *
     * @param reporterFactory For creating event reporters.
     * @param context The system context.
     * @param playerEventQueue The event queue through which to pass player events.
     */
    public SmoothStreamingVideoPresentationEventReporter(@Nonnull final QosEventReporterFactory reporterFactory,
                                   @Nonnull final MediaSystemSharedContext context,
                                   @Nonnull final MediaEventQueue playerEventQueue) {
        final ContentManagementEventListener contentListener = new ContentManagementEventListener(context.getAppContext());
        final LicenseAcquisitionEventListener licensingListener = new LicenseAcquisitionEventListener();
        final PlaybackEventListener playbackListener = new PlaybackEventListener(context.getExecutorService(), context.getAppContext(), new AloysiusPlayerReporter(playerEventQueue));
        final PMETEventReporter pmetEventReporter = new PMETEventReporter();
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
        mContentEventListener = Preconditions.checkNotNull(contentListener, "contentListener");
        mLicensingEventListener = Preconditions.checkNotNull(licensingListener, "licensingListener");
        mPlaybackEventListener = Preconditions.checkNotNull(playbackListener, "playbackListener");
        mPMETEventReporter = Preconditions.checkNotNull(pmetEventReporter, "pmetEventReporter");
    }

    /**
     * Binds the content management and license acquisition listeners to the given event dispatcher.
     *
     * @param eventDispatcher Top level event dispatcher
     */
    public void bindForContentSession(@Nonnull final EventDispatcher eventDispatcher) {
        // Bind the ContentManagementEventListener to an EventDispatcher
        mContentEventListener.bind(eventDispatcher,
                mQosReporter.mContentEventReporter, mQosReporter.mSmoothStreamingReporter);

        // Point the LicenseAcquisitionEventListener towards the LicenseAcquisitionEventReporter and register it only once
        mLicensingEventListener.mReporter = mQosReporter.mLicensingEventReporter;
        // compareAndSet from null registers the listener only with the first dispatcher. A later
        // call with a different dispatcher still repoints mReporter, but the listener stays
        // registered with the original dispatcher.
        if (mLicensingEventListener.mEventDispatcher.compareAndSet(null, eventDispatcher)) {
            eventDispatcher.registerEventBusHandler(mLicensingEventListener);
        }
    }

    /**
     * Points the PlaybackEventListener towards the PlaybackEventReporter, binds the resolution ramp-up reporters and
     * creates a peak bitrate reporter for the given transport.
     *
     * @param playbackEventTransport Playback Event transport to bind to the listeners.
     */
    public void bindForPlayback(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        // Point the PlaybackEventListener towards the PlaybackEventReporter and register it only once.
        mPlaybackEventListener.mReporter = mQosReporter.mPlaybackEventReporter;
        // The playback listener follows the same one-time registration rule.
        if (mPlaybackEventListener.mEventDispatcher.compareAndSet(null, playbackEventTransport)) {
            playbackEventTransport.registerEventBusHandler(mPlaybackEventListener);
        }
        // These two register() calls run on every bindForPlayback call. They must come after the
        // mReporter assignment above so that HDMI and low-memory broadcasts reach the current
        // playback reporter.
        mPlaybackEventListener.mHdmiReceiver.register(mPlaybackEventListener.mReporter);
        mPlaybackEventListener.mLowMemReceiver.register(mPlaybackEventListener.mReporter);

        // Unlike the playback listener, each ramp-up reporter is registered on every call, and its
        // transport field is overwritten with the latest transport.
        for (final ResolutionRampUpTimeReporter resolutionRampUpTimeReporter : mResolutionRampUpTimeReporters) {
            playbackEventTransport.registerEventBusHandler(resolutionRampUpTimeReporter);
            resolutionRampUpTimeReporter.mPlaybackEventTransport = playbackEventTransport;
        }

        // Create a PeakBitrateReachedEventReporter for this transport.
        new PeakBitrateReachedEventReporter(playbackEventTransport, mStandaloneEventReporter, mPlaybackReporterView.getPrimitiveSessionId());
    }

    /**
     * @return PlaybackEventReporter to pass to client.
     */
    @Override
    public PlaybackEventReporter getPlaybackReporter() {
        // Null until initialize() runs.
        return mPlaybackReporterView;
    }

    /**
     * All reporters are separated into a separate construction method so that the clients of this class can initialize event reporters when needed.
     * This does not bind the reporters to any event dispatchers/transports.
     */
    @Override
    public void initialize(final VideoPresentation videoPresentation, final String playbackSessionId) {
        // The playback view and the QoS reporter both use this one client context, so they report
        // under the same playback session.
        final QosClientContext clientContext = QosClientContext.forPlayback(playbackSessionId, videoPresentation.getSpecification(), videoPresentation.getVideoOptions().mSessionContext);
        mQosReporter = mReporterFactory.newQosEventReporter(clientContext);
        mStandaloneEventReporter = mReporterFactory.newStandaloneEventReporter(playbackSessionId);
        mPlaybackReporterView = new DefaultPlaybackEventReporter(clientContext, mQosReporter.mPlaybackEventReporter, mStandaloneEventReporter);
        final String primitiveSessionId = mPlaybackReporterView.getPrimitiveSessionId();

        // There is one reporter per band (HD, 1080p, Ultra HD), and all three share the standalone
        // reporter and the primitive session id. Calling initialize() again replaces this list,
        // and releaseAll() releases only the current list.
        mResolutionRampUpTimeReporters = Lists.newArrayList(
                new ResolutionRampUpTimeReporter(VideoResolution.ResolutionBand.HD, mStandaloneEventReporter, primitiveSessionId),
                new ResolutionRampUpTimeReporter(VideoResolution.ResolutionBand.HD_1080P, mStandaloneEventReporter, primitiveSessionId),
                new ResolutionRampUpTimeReporter(VideoResolution.ResolutionBand.ULTRA_HD, mStandaloneEventReporter, primitiveSessionId)
        );
    }

    /**
     * Release all the event listeners.
     */
    public void releaseAll() {
        // The listeners are released first and the ramp-up reporters after them.
        mContentEventListener.release();
        mLicensingEventListener.release();
        mPlaybackEventListener.release();

        for (final ResolutionRampUpTimeReporter resolutionRampUpTimeReporter : mResolutionRampUpTimeReporters) {
            resolutionRampUpTimeReporter.release();
        }
    }

    /**
     * This reads the reporter that bindForPlayback() assigned to the playback listener, so it
     * needs that call first. The write happens under the context's mutex so it is ordered with
     * other code holding the same lock.
     */
    public void setAudioLanguage(final String audioLanguage) {
        final ReporterContext reporterContext = mPlaybackEventListener.mReporter.mReporterContext;
        synchronized (reporterContext.mMutex) {
            reporterContext.mAudioLanguage = audioLanguage;
        }
    }

    @Override
    public String getUserWatchSessionId() {
        // The watch session id comes from the client context built in initialize().
        return mPlaybackReporterView.mClientContext.mUserWatchSessionId;
    }
}
