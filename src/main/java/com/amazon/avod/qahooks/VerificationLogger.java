/*
 * Writes a QA log entry when buffering of one video presentation starts and when it ends.
 * initialize must run first: it stores the presentation's video specification and registers this
 * listener with the player. Both buffer callbacks read the title id from that stored
 * specification. Every entry is built through QALog.newQALog, so nothing reaches logcat unless the
 * app mode supports QA.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class logs data around buffering start and end for QA automation.
 */
public class VerificationLogger implements PlaybackSessionBufferEventListener {
    /**
     * Null until initialize succeeds, and a buffer callback arriving before then would dereference
     * it.
     */
    public VideoSpecification mVideoSpec;

    /**
     * Both null checks run before any field is set, so a missing presentation or specification
     * throws NullPointerException and leaves the logger unregistered.
     */
    public void initialize(@Nonnull final VideoPresentation videoPresentation) {
        Preconditions.checkNotNull(videoPresentation, "presentation parameter cannot be null.");

        final VideoSpecification videoSpec = videoPresentation.getSpecification();
        Preconditions.checkNotNull(videoSpec, "video specification in presentation cannot be null.");

        // Set before addListener, so any callback made after registration already finds the
        // specification.
        mVideoSpec = videoSpec;

        videoPresentation.getPlayer().addListener(this);
    }

    /**
     * eventType.name() gives the enum constant's name as the value of the buffer event type
     * metric.
     */
    @Override
    public void onBufferStart(@Nonnull final PlaybackBufferEventType eventType,
        @Nonnull final PlaybackEventContext context, @Nullable final BufferingAnalysis analysis) {
        // Logged only when the app mode supports QA. ASIN and TITLE_ID both carry mTitleId.
        QALog.newQALog(PlaybackQAEvent.BUFFERING_STARTED).addMetric(PlaybackQAMetric.ASIN, mVideoSpec.mTitleId)
                .addMetric(PlaybackQAMetric.TITLE_ID, mVideoSpec.mTitleId)
                .addMetric(PlaybackQAMetric.BUFFER_EVENT_TYPE, eventType.name())
                .send();
    }

    @Override
    public void onBufferEnd(@Nonnull final PlaybackBufferEventType eventType, @Nonnull final PlaybackEventContext context) {
        // Same metrics as onBufferStart, under the buffering end event.
        QALog.newQALog(PlaybackQAEvent.BUFFERING_ENDED).addMetric(PlaybackQAMetric.ASIN, mVideoSpec.mTitleId)
                .addMetric(PlaybackQAMetric.TITLE_ID, mVideoSpec.mTitleId)
                .addMetric(PlaybackQAMetric.BUFFER_EVENT_TYPE, eventType.name())
                .send();
    }

    @Override
    public void onBufferProgress(final float progress) {
        // No op
    }
}
