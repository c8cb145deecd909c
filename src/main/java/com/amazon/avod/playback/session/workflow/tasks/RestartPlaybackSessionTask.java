/*
 * Teardown task for a playback restart; it reports the restart while the current content session
 * is still set in the context. Before termination it reads the primary audio stream from that
 * session's stream selections. It then posts a RestartBeginEvent carrying the old and new video
 * specs, the audio language, the stream's FourCC, the audio bitrate, the selection params and the
 * restart cause. The post-termination hook does nothing.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

/**
 * Perform necessary teardown as a certain restart event occurs.
 */
public class RestartPlaybackSessionTask extends BasicTeardownTask {
    public final VideoSpecification mNewVideoSpecification;
    public final PlaybackRestartEvent mCause;

    public RestartPlaybackSessionTask(final EventBus eventBus,
            final ExceptionCallback exceptionCallback, final PlaybackSessionResources playbackSessionResources,
            final PlaybackSessionContext playbackSessionContext,
            final VideoSpecification newVideoSpecification, final PlaybackRestartEvent cause) {
        // Passes false and null in the slots where ShutdownPlaybackSessionTask passes its
        // triggeredByParentClosing flag and its termination cause.
        super(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, false, null);

        Preconditions.checkNotNull(newVideoSpecification, "newVideoSpecification");
        mNewVideoSpecification = newVideoSpecification;

        Preconditions.checkNotNull(cause, "cause");
        mCause = cause;
    }

    @Override
    public void executePostContentSessionTerminationTasks() throws MediaException {
    }

    @Override
    public void executePreContentSessionTerminationTasks() throws MediaException {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // Both the content session and the current spec must still be set in the context; if
        // either is null, checkNotNull throws NullPointerException before any event is posted.
        Preconditions.checkNotNull(contentSession, "contentSession");

        final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        final StreamSelections streamSelections = contentSession.getContext().mStreamSelections;
        final StreamIndex streamIndex = streamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;

        // A stream without a language is reported as "unknown".
        final String lang = MoreObjects.firstNonNull(streamIndex.getLanguage(), "unknown");
        final String streamingTechnology = streamIndex.getFourCC();

        final RestartBeginEvent event = new RestartBeginEvent(videoSpecification,
                mNewVideoSpecification, lang, streamingTechnology,
                streamSelections.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel.getBitrate(),
                streamSelections.mSelectionParams, mCause);
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
    }
}
