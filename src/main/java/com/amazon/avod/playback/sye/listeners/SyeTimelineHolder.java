/*
 * Keeps the most recent SYE timeline delivered to onTimelineUpdate and answers timeline queries
 * from it, returning fixed defaults (0, Live, false, 0.0) before any update has arrived. Player
 * state changes set a stopped flag. Together with the time of the last update, that flag lets
 * getLivePosUtcMillis extrapolate the live head while stopped, when the config allows it. Each
 * timeline update also forwards the current position to the playback listener proxy and clears any
 * seek position.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.sye.SystemTimeProvider;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener;
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Holds the latest SYE timeline and exposes it, with defaults until the first update arrives. */
public class SyeTimelineHolder implements ITimelineListener, ISyeTimelineInfo, IStateChangeListener {
    public final PlaybackListenerProxy mPlaybackListenerProxy;
    public final SystemTimeProvider mSystemTimeProvider = new SystemTimeProvider();
    public final SyeConfig mConfig;
    public @Nullable ISyeTimelineInfo mTimeline;
    /**
     * -1 means no seek position. When it is set, getCurrentPosUtcMillis reports it instead of the
     * timeline until the next timeline update resets it.
     */
    public long mSeekingPosUtcMillis = -1L;
    /**
     * Wall-clock millis of the last timeline update, or -1 before the first one.
     */
    public long mLastTimelineUpdated = -1L;
    public boolean mPlaybackHasStopped = false;

    public SyeTimelineHolder(@Nonnull final PlaybackListenerProxy playbackListenerProxy, @Nonnull final SyeConfig config) {
        mPlaybackListenerProxy = Preconditions.checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public long getCurrentPosUtcMillis() {
        // A pending seek position takes precedence over both the timeline and the 0 default.
        if (mSeekingPosUtcMillis != -1L) {
            return mSeekingPosUtcMillis;
        } else if (mTimeline == null) {
            return 0L;
        } else {
            return mTimeline.getCurrentPosUtcMillis();
        }
    }

    /**
     * Get the timestamp (epoch time in millis) of the live head.
     *
     * @return timestamp of live head if known, otherwise 0.
     */
    @Override
    public long getLivePosUtcMillis() {
        if (mTimeline == null) {
            return 0L;
        } else if (mConfig.mUpdateLiveHeadWhilePausing.getValue().booleanValue()) {
            boolean isUpdatedByTimeline = mLastTimelineUpdated != -1L;
            if (!mPlaybackHasStopped || !isUpdatedByTimeline) {
                // playbackState is not Stopped or timeline is not updated.
                return mTimeline.getLivePosUtcMillis();
            }
            // While playback is stopped SYE no longer updates the live head, so it is extrapolated
            // from the time elapsed since the last timeline update.
            long lagLivePosUtcMillis = mTimeline.getLivePosUtcMillis() + System.currentTimeMillis() -
                                       mLastTimelineUpdated;
            // For example, a stored live head of 1,000,000 read 5,000 ms after the last update
            // returns 1,005,000.
            return lagLivePosUtcMillis;
        } else {
            return mTimeline.getLivePosUtcMillis();
        }
    }

    @Override
    @Nonnull public PlaybackType getPlaybackType() {
        if (mTimeline == null) {
            return PlaybackType.Live;
        }
        return mTimeline.getPlaybackType();
    }

    @Override
    public boolean getShowTimeline() {
        if (mTimeline == null) {
            return false;
        }
        return mTimeline.getShowTimeline();
    }

    @Override
    public double getThumbnailFillrate() {
        if (mTimeline == null) {
            return 0.0D;
        }
        return mTimeline.getThumbnailFillrate();
    }

    @Override
    public void onStateChange(final SyePlayerState oldState, final SyePlayerState newState) {
        // Any state other than Stopped clears the flag, so extrapolation applies only while the
        // player stays stopped.
        mPlaybackHasStopped = newState == SyePlayerState.Stopped;
    }

    @Override
    public void onTimelineUpdate(final ISyeTimelineInfo timeline) {
        // The proxy is notified before the fields change, so any getter called from within that
        // notification still sees the previous timeline and seek position.
        mPlaybackListenerProxy.onTimeDataChange(timeline.getCurrentPosUtcMillis());
        mTimeline = timeline;
        mSeekingPosUtcMillis = -1L;
        mLastTimelineUpdated = System.currentTimeMillis();
    }
}
