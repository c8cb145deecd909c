/*
 * Sets up QoS reporting for one playback session. initialize builds a client context and a simple
 * event reporter from the factory's shared config, executor, common metrics context and token key.
 * It wraps that reporter in an interpreter, sets the interpreter as the presentation's listener,
 * and seeds it with the starting bitrate, resolution and media player start time. Only then does
 * it build the reporter view. Call initialize before getPlaybackReporter or getUserWatchSessionId:
 * before it, the first returns null and the second throws NullPointerException.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.QoSVideoPlayerEventInterpreter;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.util.DLog;

/**
 * A simple {@link VideoPresentationEventReporter} that forwards all decorated events simply to a QoS event reporter.
 */
public class SimpleVideoPresentationEventReporter implements VideoPresentationEventReporter {

    public final QosEventReporterFactory mQosEventReporterFactory;

    public QoSVideoPlayerEventInterpreter mEventInterpreter;

    /**
     * Set only at the end of initialize; it holds the client context, the simple reporter and a
     * standalone reporter for the same session id.
     */
    public DefaultPlaybackEventReporter mReporterView;

    public SimpleVideoPresentationEventReporter(final QosEventReporterFactory qosEventReporterFactory) {
        mQosEventReporterFactory = qosEventReporterFactory;
    }

    @Override
    public PlaybackEventReporter getPlaybackReporter() {
        return mReporterView;
    }

    @Override
    public String getUserWatchSessionId() {
        return mReporterView.mClientContext.mUserWatchSessionId;
    }

    @Override
    public void initialize(final VideoPresentation videoPresentation, final String sessionId) {
        DLog.logf("Initializing reporting for session ID=%s", sessionId);

        final QosClientContext clientContext = QosClientContext.forPlayback(sessionId,
                                                                            videoPresentation.getSpecification(),
                                                                            videoPresentation.getVideoOptions().mSessionContext);

        // The token key is looked up from the session context of the client context just built, so
        // it belongs to this session.
        final com.amazon.avod.qos.reporter.PlaybackEventReporter eventReporter =
                mQosEventReporterFactory.newSimpleQosEventReporter(
                        new ReporterContext(mQosEventReporterFactory.mConfig,
                                mQosEventReporterFactory.mExecutor,
                                mQosEventReporterFactory.mCommonMetricsContext,
                                clientContext,
                                mQosEventReporterFactory.getTokenKey(clientContext.mSessionContext)),
                        new QoSMetricEventSender(mQosEventReporterFactory.mEventManager, mQosEventReporterFactory.mConfig));


        mEventInterpreter = new QoSVideoPlayerEventInterpreter(eventReporter);

        // Registering the interpreter as the listener routes the presentation's player events into
        // eventReporter.
        videoPresentation.setListener(mEventInterpreter);

        // Prime the current attributes
        mEventInterpreter.mVideoSpec = videoPresentation.getSpecification();
        // Seeds from the specification assigned just above, so the bitrate and dimensions are
        // known before the first player event.
        final VideoAttributes attributes = mEventInterpreter.mVideoSpec.mAttributes;
        mEventInterpreter.mReporter.onBitrateChange(attributes.mBitrate);
        final EventReporterBase interpreterReporter = mEventInterpreter.mReporter;
        final VideoResolution resolution = attributes.mResolution;
        // A null resolution leaves the width and height in the reporter context as they were.
        if (resolution != null) {
            final ReporterContext reporterContext = interpreterReporter.mReporterContext;
            final int width = resolution.getWidth();
            final int height = resolution.getHeight();
            // Both dimensions are written under the context's mutex, so a thread that also locks
            // it never sees a width from one resolution paired with a height from another.
            synchronized (reporterContext.mMutex) {
                reporterContext.mVideoWidth = width;
                reporterContext.mVideoHeight = height;
            }
        }

        // Report the media player start from the specification's start time
        mEventInterpreter.mReporter.onMediaPlayerStart(videoPresentation.getSpecification().mStartTime, TimeSpan.now());


        // A separate standalone reporter for the same session id, which the view holds alongside
        // the simple reporter.
        final StandaloneEventReporter standaloneEventReporter = mQosEventReporterFactory.newStandaloneEventReporter(sessionId);
        mReporterView = new DefaultPlaybackEventReporter(clientContext, eventReporter, standaloneEventReporter);
    }
}
