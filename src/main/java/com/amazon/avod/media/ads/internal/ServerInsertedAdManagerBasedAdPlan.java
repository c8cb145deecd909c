/*
 * Ad plan for streams whose ads are inserted by the server. It keeps everything its parent plan
 * does and changes only how the absolute duration is computed.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.QOSCommunicationService;

import java.util.concurrent.ExecutorService;

/**
 * Ad plan of a stream with server-inserted ads: the ads are part of the stream, so its timeline
 * is the primary content plus the ads placed so far.
 */
public class ServerInsertedAdManagerBasedAdPlan extends AdManagerBasedAdPlan {
    public ServerInsertedAdManagerBasedAdPlan(final AdManagerBasedFactory factory,
            final ExecutorService reportingExecutorService,
            final String offerType, final boolean showCountdownTimer,
            final QOSCommunicationService qosCommunicationService) {
        // All arguments go unchanged to the parent plan.
        super(factory, reportingExecutorService, offerType, showCountdownTimer, qosCommunicationService);
    }

    /**
     * @param videoDuration the duration of the ads placed so far
     * @return the movie duration plus those ads
     */
    @Override
    public TimeSpan getAbsoluteVideoDuration(final TimeSpan movieDuration, final TimeSpan videoDuration) {
        // The ads take up stream time, so both spans add up: a 60-minute movie with 2 minutes of
        // ads placed gives 62 minutes.
        return TimeSpan.add(movieDuration, videoDuration);
    }
}
