/*
 * Fires the player's onPrepared callback early when playback starts at the very beginning of the
 * title and a non-empty ad break also starts at zero, so the pre-roll can begin without waiting on
 * the main player path. It selects the next break from the session's ad plan at the video's start
 * time and checks all conditions together, and it does nothing when SSAI is enabled.
 * MainPlayerTriggeredOnPrepared makes its own onPrepared call unless the ad manager reports the ad
 * player as prepared.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * If an Ad break is specified as a pre-roll that is also the content start.
 * When the ad player gets instantiated check the start time and if it is the content start then call onPrepared()
 */
public class AdPlayerTriggeredOnPrepared extends SimpleTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    public final AdBreakSelector mBreakSelector;
    /**
     * Read once at construction, so a later change to the SSAI setting does not affect a task that
     * is already built.
     */
    public final boolean mIsSSAIEnabled;

    public AdPlayerTriggeredOnPrepared(@Nonnull final EventBus eventBus,
                                       @Nonnull final ExceptionCallback exceptionCallback,
                                       @Nonnull final PlaybackSessionResources playbackSessionResources,
                                       @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        mBreakSelector = new AdBreakSelector();
        mIsSSAIEnabled = AdsConfig.getInstance().isSSAIEnabled();

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    public void execute() throws MediaException {
        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        Preconditions.checkNotNull(videoSpec, "VideoSpec");
        final TimeSpan startTime = videoSpec.mStartTime;
        // The break is chosen relative to the requested start time, so a resume point past zero
        // generally yields a later break that fails the zero-start test below.
        AdBreak adBreak = mBreakSelector.selectNextBreak(mPlaybackSessionContext.getAdPlan(), startTime);
        // All four conditions must hold. For example, start 0, a break at 0 with one clip and SSAI
        // off calls onPrepared; the same break with zero clips, a 30-second start time or SSAI on
        // skips the call.
        if (startTime.isZero()
                && (adBreak != null
                    && adBreak.getStartTime().equals(TimeSpan.ZERO)
                    && !adBreak.getClips().isEmpty())
                && (!mIsSSAIEnabled)) {
            DLog.logf("AdPlayerTriggeredOnPrepared, pre-roll is present and ready - calling onPrepared");
            mPlaybackSessionResources.getVideoPlayerLifecyleEventHandler().onPrepared(mPlaybackSessionContext.getDataSource());
        }
    }
}
