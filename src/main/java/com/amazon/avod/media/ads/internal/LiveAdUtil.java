/*
 * Returns the player's current position in milliseconds minus the A/V sync offset from the active
 * content session's sample stream state. If there is no active session, protocol or stream state,
 * or an IllegalStateException occurs while fetching them, the raw position is returned. Example: a
 * position of 10000 ms with an offset of 250,000,000 ns gives 10000 − 250 = 9750.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.SampleStreamState;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

public class LiveAdUtil {
    private LiveAdUtil() {}

    public static long getRawVideoPositionInMillisecond(VideoPlayer aPlayer) {
        final long videoPositionMillisecond = aPlayer.getCurrentPosition();
        long avSyncOffsetInMillisecond = 0;

        try {
            Preconditions.checkNotNull(aPlayer, "videoPlayer can't be null");
            final ContentSession contentSession = aPlayer.getContentSession();

            if (contentSession == null || !contentSession.isActive()) {
                return videoPositionMillisecond - 0;
            }

            final PlaybackSessionProtocol protocol = contentSession.getProtocol();

            if (protocol == null) {
                return videoPositionMillisecond - 0;
            }

            final SampleStreamState sampleStreamState = protocol.getSampleStreamState();

            if (sampleStreamState == null) {
                return videoPositionMillisecond - 0;
            }

            // The conversion truncates toward zero; for example, 1,999,999 ns becomes 1 ms.
            avSyncOffsetInMillisecond = TimeUnit.MILLISECONDS.convert(
                    sampleStreamState.mAvSyncOffsetInNanoseconds,
                    TimeUnit.NANOSECONDS);
        } catch (IllegalStateException e) {
            // Fall back to the unadjusted position
        }

        // If the exception fires before the offset is assigned, the offset stays 0 and the raw
        // position is returned.
        return videoPositionMillisecond - avSyncOffsetInMillisecond;
    }
}
