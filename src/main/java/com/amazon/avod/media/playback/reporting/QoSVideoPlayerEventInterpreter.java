/*
 * Translates video player callbacks into calls on a PlaybackEventReporter, covering buffering,
 * pauses, seeks, errors, playback start and playback stop. The flow begins in onPrepared. It
 * records the delivery type, the duration and the stream URL, then registers this object with the
 * player as a state and buffer listener, so those later callbacks reach it only after preparation.
 * Each playhead-based handler turns the event context's millisecond playhead into a TimeSpan and
 * stamps the event with TimeSpan.now(). Pause and seek start open timed events in the reporter's
 * shared ReporterContext. Resume closes the pause, while seek end goes through the reporter
 * itself. onStart reads mVideoSpec, so that field must hold a specification before playback
 * starts.
 */
package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Interprets video player events and informs qosReporter
 */
public class QoSVideoPlayerEventInterpreter implements
        PlaybackStateEventListener,
        VideoPresentationEventListener,
        PlaybackSessionBufferEventListener {

    /**
     * Shared with the rest of the reporting code; handlers reach into its mReporterContext and
     * mDeviceResources directly rather than going through reporter methods only.
     */
    public final PlaybackEventReporter mReporter;
    /**
     * Nothing in this class assigns this field; the owner sets it, and onStart reads its reporting
     * tag.
     */
    public VideoSpecification mVideoSpec;

    public QoSVideoPlayerEventInterpreter(@Nonnull PlaybackEventReporter reporter) {
        mReporter = reporter;
    }

    @Override
    public void onBufferEnd(@Nonnull PlaybackBufferEventType bufferEventType,
                            @Nonnull PlaybackEventContext eventContext) {
        // The context carries the playhead as raw milliseconds; wrapping it gives the TimeSpan the
        // reporter expects.
        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        mReporter.reportBufferEnd(playHeadPositionInMillis, TimeSpan.now());
    }

    @Override
    public void onBufferStart(@Nonnull PlaybackBufferEventType bufferEventType,
                              @Nonnull PlaybackEventContext eventContext,
                              @Nonnull BufferingAnalysis bufferingAnalysis) {

        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // The buffering analysis is passed through unchanged; this class adds only the playhead
        // and the wall-clock time.
        mReporter.reportBufferStart(playHeadPositionInMillis, TimeSpan.now(), bufferingAnalysis);
    }

    /**
     * Progress percentages are not reported.
     */
    @Override
    public void onBufferProgress(float percentBufferProgress) {

    }

    @Override
    public void onCompletion(@Nonnull VideoPresentation videoPresentation) {
    }

    @Override
    public void onError(@Nonnull VideoPresentation videoPresentation,
                        @Nonnull MediaErrorCode errorCodes) {
        // Produces "Error " followed by the error code's string form; Locale.US keeps the
        // formatting independent of the device locale.
        final String errorMessage = String.format(Locale.US, "Error %s", errorCodes);
        final TimeSpan now = TimeSpan.now();
        // The constant 3 and the "MediaPlayerError" label are passed as given, and a JSON snapshot
        // of current memory usage is attached to the error.
        mReporter.processErrorEvent(now, 3, "MediaPlayerError", errorMessage, null,
                mReporter.mDeviceResources.getMemoryUsageAsJsonString(), null);
    }

    @Override
    public void onPause(@Nonnull PlaybackEventContext eventContext) {
        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // Opens a PAUSE timed event; onResume closes the same event type, so each pause should be
        // followed by a resume for the interval to end.
        mReporter.mReporterContext.timedEventStart(ReporterContext.TimedEventType.PAUSE, playHeadPositionInMillis, TimeSpan.now());
    }

    @Override
    public void onPrepared(@Nonnull VideoPresentation videoPresentation,
                           @Nonnull PlaybackDataSource playbackDataSource) {

        final TimeSpan duration = TimeSpan.fromMilliseconds(videoPresentation.getPlayer().getDuration());
        final VideoSpecification videoSpec = videoPresentation.getSpecification();

        // Only DOWNLOADED maps to DOWNLOAD; every other data source is reported as STREAMING.
        final DeliveryType deliveryType =
                playbackDataSource == PlaybackDataSource.DOWNLOADED ?
                        DeliveryType.DOWNLOAD : DeliveryType.STREAMING;

        mReporter.setDeliveryType(deliveryType);
        final ReporterContext reporterContext = mReporter.mReporterContext;
        // The duration is written while holding the context's own mMutex, so it is guarded by the
        // same lock as other users of that mutex.
        synchronized (reporterContext.mMutex) {
            reporterContext.mVideoDuration = duration;
        }

        // Only the URL from the video specification is known here; the other CDN fields are passed
        // as null.
        mReporter.mReporterContext.setCdnInfo(null, null, videoSpec.mUrl, null);

        final VideoPlayer videoPlayer = videoPresentation.getPlayer();
        // The casts select the addListener overload for each listener interface, because this
        // class implements both of them.
        videoPlayer.addListener((PlaybackStateEventListener) this);
        videoPlayer.addListener((PlaybackSessionBufferEventListener) this);
    }

    @Override
    public void onResume(@Nonnull PlaybackEventContext eventContext) {
        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // Closes the PAUSE timed event opened in onPause, using the playhead at resume time.
        mReporter.mReporterContext.timedEventEnd(ReporterContext.TimedEventType.PAUSE, playHeadPositionInMillis, TimeSpan.now());
    }

    @Override
    public void onSeekEnd(@Nonnull PlaybackEventContext eventContext) {
        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // Seek end is reported through the reporter, while seek start only opens a SEEK timed
        // event in the context.
        mReporter.reportSeekEnd(playHeadPositionInMillis, TimeSpan.now(), null);
    }

    /**
     * A restart is reported by the restart events themselves, so nothing is added here.
     */
    @Override
    public void onRestartSuccess() {
    }

    @Override
    public void onSeekStart(@Nonnull TimeSpan destPlayHeadPositionInMillis,
                            @Nonnull PlaybackEventContext eventContext) {

        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // Records the playhead at which the seek began, not the destination passed in.
        mReporter.mReporterContext.timedEventStart(ReporterContext.TimedEventType.SEEK, playHeadPositionInMillis, TimeSpan.now());
    }

    @Override
    public void onStart(@Nonnull PlaybackEventContext eventContext) {
        final TimeSpan playHeadPositionInMillis = TimeSpan.fromMilliseconds(eventContext.mPlayHeadPositionInMillis);
        // The initial playback index is given in whole seconds, taken from the same millisecond
        // playhead.
        mReporter.onInitialPlaybackIndex(playHeadPositionInMillis.getTotalSeconds());
        final String playerType = eventContext.mPlayerType.name();
        // Sends the reporting tag and the player type name; the audio adaptation switch context is
        // a placeholder of empty strings and zero, and the remaining optional values are null or
        // false.
        mReporter.onPlaybackStart(playHeadPositionInMillis, TimeSpan.now(), mVideoSpec.mReportingTag, null, playerType, null, new AudioAdaptationSetSwitchContext("", 0, "", ""), null, null, null, false, false);
    }

    @Override
    public void onStarted(@Nonnull VideoPresentation videoPresentation,
                          @Nonnull PlaybackDataSource playbackDataSource) {
    }

    @Override
    public void onStop(@Nonnull PlaybackEventContext eventContext) {
        final TimeSpan now = TimeSpan.now();
        // Stop is reported with the NONE DRM scheme name, and the session is then reported with
        // the same timestamp, so both share one end time.
        mReporter.onPlaybackStop(now, eventContext.mPlayerType.name(), DrmScheme.NONE.name(), null, null);
        mReporter.reportSession(now);
    }

    @Override
    public void onTerminated() {
    }
}
