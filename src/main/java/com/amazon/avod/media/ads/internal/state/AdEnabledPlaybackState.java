/*
 * Base state for the ad-enabled state machine: it records its PlayerStateType, registers with the
 * context's state machine and gives subclasses empty enter and exit hooks. Helper methods reach
 * the content session through the context's playback session context. From it they derive the
 * manifest, the timeline manager, the consumption id, and the content id and description type of
 * the period the primary player is in. Each helper returns null when the session, or the part it
 * needs, is absent.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackTimelineManager;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Common base class for ad-enabled state machine states.
 */
public class AdEnabledPlaybackState extends StateBase<PlayerStateType, PlayerTriggerType> {

    public final PlayerStateType mStateType;
    public final AdPlaybackStateMachineContext mContext;

    /**
     * Instantiates a new {@link AdEnabledPlaybackState} instance with the given context.
     */
    public AdEnabledPlaybackState(final PlayerStateType type, final AdPlaybackStateMachineContext context) {
        // context.mStateMachine is read here, so the context must have its state machine assigned
        // before any state is constructed.
        super(context.mStateMachine);
        // A null type fails here with NullPointerException; the context is not checked, but it is
        // dereferenced on the line above.
        mStateType = Objects.requireNonNull(type);
        mContext = context;
    }

    @Override
    public PlayerStateType getType() {
        return mStateType;
    }

    @Override
    public void enter(final @Nullable Trigger<PlayerTriggerType> trigger) {}

    @Override
    public void exit(final @Nullable Trigger<PlayerTriggerType> trigger) {}

    public @Nullable String getConsumptionId() {
        final ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        return contentSession != null ? contentSession.getConsumptionId() : null;
    }

    public @Nullable String getContentDescriptionTypeForCurrentPeriod() {
        if (getPlaybackTimelineManager() != null && getManifest() != null) {
            // The primary player's current position is mapped to a period index by the timeline
            // manager, and that index selects the manifest entry. Each getter call looks the
            // content session up again.
            int periodIndex = getPlaybackTimelineManager().getPeriodIndex(mContext.mPrimaryVideoPlayer.getCurrentPosition());
            return getManifest().getContentDescriptionTypeForCurrentPeriod(periodIndex);
        }
        return null;
    }

    public @Nullable String getContentIdForCurrentPeriod() {
        if (getPlaybackTimelineManager() != null && getManifest() != null) {
            // Same position-to-period lookup as above, but it returns the period's content id.
            int periodIndex = getPlaybackTimelineManager().getPeriodIndex(mContext.mPrimaryVideoPlayer.getCurrentPosition());
            return getManifest().getContentIdForCurrentPeriod(periodIndex);
        }
        return null;
    }

    public final @Nullable Manifest getManifest() {
        final ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        // Both the session and its context must be non-null before the manifest is read.
        return contentSession != null && contentSession.getContext() != null ? contentSession.getContext().mManifest : null;
    }

    public final @Nullable PlaybackTimelineManager getPlaybackTimelineManager() {
        final ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        return contentSession != null ? contentSession.getPlaybackTimelineManager() : null;
    }
}
