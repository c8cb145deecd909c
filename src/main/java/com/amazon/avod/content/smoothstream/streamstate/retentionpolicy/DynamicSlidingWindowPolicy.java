/*
 * Decides whether a cached fragment stays by checking whether its time span overlaps a window
 * drawn around the playhead. The window reaches back by the configured past buffer and forward by
 * the configured future buffer. The forward reach is cut short so that it stays a front margin
 * behind the live threshold taken from the session state. Expired fragments, and any index error
 * during the check, give false. Both configs come from process-wide singletons, so each call uses
 * whatever values those hold at that moment.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Retains only fragments that overlap a window around the current playhead position.
 */
public class DynamicSlidingWindowPolicy implements RetentionPolicy {
    public final ContentSessionState mContentSessionState;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    public final Heuristics mHeuristics;

    /**
     * The two configs are not parameters but are read from their singletons here. Every reference
     * is null-checked, so a missing one fails at construction rather than later in shouldRetain.
     */
    public DynamicSlidingWindowPolicy(final ContentSessionState contentSessionState,
                                      final Heuristics heuristics) {
        final SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig = LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE;
        mContentSessionState = Preconditions.checkNotNull(contentSessionState, "contentSessionState");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig,
                                                                  "liveStreamingPlaybackConfig");
        mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment,
                                final long playHeadInNanoseconds,
                                final ContentSessionContext context) {
        try {
            // Expired fragments are never retained.
            if (targetFragment.isExpired()) {
                DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s is expired, playheadInNanos: %d ", targetFragment, playHeadInNanoseconds);
                return false;
            }

            // Current threshold for the latest known live position
            final long currentLiveThresholdInNanoseconds = mContentSessionState.getMediaTimeWindowEndNanos()
                    + TimeUnit.SECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mHeuristics));
            // The look-ahead is the smaller of the future buffer and the room left before the live
            // threshold minus the current front margin. Example: a window end of 100 s, a live
            // future buffer of 5 s, a playhead of 90 s and a margin of 3 s give 105 − 90 − 3 = 12
            // s, so a 20 s future buffer is cut to 12 s. Once the playhead passes the threshold
            // minus the margin, this value goes negative and the window end falls before the
            // playhead.
            final long requestFragmentDurationInNanoseconds = Math.min(
                    TimeUnit.SECONDS.toNanos(mConfig.getStreamingFutureBufferSizeSeconds(mHeuristics)),
                    // Keep the look-ahead below the live threshold minus the front margin
                    currentLiveThresholdInNanoseconds - playHeadInNanoseconds - mContentSessionState.mLiveDynamicFrontMargin.mCurrentFrontMarginNanos);
            // Clamped at zero so that early playheads never give a negative start. With a 10 s
            // past buffer and a 90 s playhead, the start is 80 s.
            final long windowStartInNanoseconds = Math.max(
                    playHeadInNanoseconds - TimeUnit.SECONDS.toNanos(mConfig.getStreamingPastBufferSizeSeconds(mHeuristics)), 0L);
            final long windowEndInNanoseconds = playHeadInNanoseconds + requestFragmentDurationInNanoseconds;

            final long targetStartInNanoseconds = targetFragment.getPresentationTimeInNanos();
            final long targetEndInNanoseconds = targetStartInNanoseconds + targetFragment.getDurationInNanos();

            // Both bounds are inclusive: a fragment spanning 78–80 s still overlaps a window
            // starting at 80 s and is kept. Only a fragment lying wholly before the start or
            // wholly after the end is dropped.
            if (windowStartInNanoseconds > targetEndInNanoseconds || targetStartInNanoseconds > windowEndInNanoseconds) {
                DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s should be deleted, "
                                  + "playHeadInNanoseconds %d, "
                                  + "currentLiveThresholdInNanoseconds %d, "
                                  + "lookAheadInNanoseconds %d, "
                                  + "windowStartInNanoseconds %d, "
                                  + "windowEndInNanoseconds %d, "
                                  + "fragmentRange %s",
                          targetFragment,
                          playHeadInNanoseconds,
                          currentLiveThresholdInNanoseconds,
                          requestFragmentDurationInNanoseconds,
                          windowStartInNanoseconds,
                          windowEndInNanoseconds,
                          String.format(Locale.US, "[%s-%s]",
                                        Long.toString(targetStartInNanoseconds),
                                        Long.toString(targetEndInNanoseconds)));
                return false;
            }

            return true;
        } catch (final IndexOutOfBoundsException e) {
            // Any IndexOutOfBoundsException raised while reading state or configs is logged and
            // treated as not retaining the fragment.
            DLog.exceptionf(e, "DynamicSlidingWindowPolicy throwing IOOBE: ");
            return false;
        }
    }
}
