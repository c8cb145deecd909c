/*
 * On entry, preloads at most one ad break, the first one starting at zero, when playback itself
 * starts at zero and preloading is enabled. It then reports preparation to the presentation's
 * lifecycle handler with the primary playback status.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The state entered when the playback player has been prepared.
 */
@Deprecated
public class PreparedState extends AdEnabledPlaybackState {

    /**
     * Fixed at construction; when false, entering only reports onPrepared and preloads nothing.
     */
    public final boolean mPreloadingEnabled;

    public PreparedState(final PlayerStateType stateType, final AdPlaybackStateMachineContext context, final boolean preloadingEnabled) {
        super(stateType, context);
        mPreloadingEnabled = preloadingEnabled;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final VideoPlayerLifecyleEventHandler eventHandler = mContext.getPresentationEventListener();

        TimeSpan targetStart = mContext.mVideoSpecification.mStartTime;

        // A start time of, say, 90 seconds skips the loop entirely, so no break is preloaded on a
        // resume.
        if (mPreloadingEnabled && targetStart.isZero()) {
            // Only the first break at the very start is preloaded
            for (final AdBreak adBreak : mContext.getPlan().getBreaks()) {
                if (adBreak.getStartTime().isZero()) {
                    adBreak.preload(targetStart, mContext.shouldStoreInPersistentCache(adBreak.getAdPositionType()), getConsumptionId());
                    // Stops at the first zero-start break in plan order, so any later breaks that
                    // also start at zero are not preloaded.
                    break;
                }
            }
        }

        // Reached on every entry, whether or not a preload ran.
        eventHandler.onPrepared(mContext.getPrimaryPresentationPlaybackStatus());
    }
}
