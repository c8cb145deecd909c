/*
 * Wraps a VideoPlayer so that start, pause and seeks go through AdEnabledPlaybackManager, while
 * position and duration are read from the wrapped player. When SSAI is on, position and duration
 * are converted through TimelineManager instead. Set-up takes two steps: the no-argument
 * constructor leaves every field empty, and initialize must run before use. Most methods enforce
 * this with checkState, which throws IllegalStateException.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.playback.TimelineManager;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.google.common.base.Preconditions;

/**
 * {@link VideoPlayer} wrapper that delegates playing, pausing and seeking to the wrapped
 * {@link AdEnabledPlaybackManager}, so that they are done in a way that is compatible with
 * ad breaks.
 */
public class AdEnabledVideoPlayer extends VideoPlayerProxy {
    public boolean mIsSSAIEnabled;
    public AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    public VideoPlayer mPlayer;
    public TimelineManager mTimelineManager;

    /**
     * @deprecated don't construct directly.
     */
    @Deprecated
    public AdEnabledVideoPlayer() { }

    /**
     * Sets the wrapped player, playback manager and timeline manager; must be called before use.
     *
     * @deprecated
     */
    @Deprecated
    public void initialize(final VideoPlayer player,
                           final AdEnabledPlaybackManager adEnabledPlaybackManager,
                           final TimelineManager timelineManager) {
        mPlayer = player;
        mAdEnabledPlaybackManager = adEnabledPlaybackManager;
        mTimelineManager = timelineManager;
        // The SSAI state is fixed at initialize time; calling initialize again re-reads it.
        mIsSSAIEnabled = AdsConfig.getInstance().isSSAIEnabled();
    }

    @Override
    public VideoPlayer getDelegate() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before the delegate can be retrieved.");
        return mPlayer;
    }

    @Override
    public long getCurrentPosition() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before getCurrentPosition.");
        if (mIsSSAIEnabled) {
            // The player's millisecond position is turned into nanoseconds, mapped by the timeline
            // manager to a normalised relative position, and returned in milliseconds. Unlike
            // getDuration, this path requires mTimelineManager to be non-null.
            return mTimelineManager.getNormalisedRelativePosition(TimeSpan.fromMilliseconds(mPlayer.getCurrentPosition()).mTimeNanoSeconds)
                    .getTotalMilliseconds();
        } else {
            return mPlayer.getCurrentPosition();
        }
    }

    @Override
    public long getCurrentAbsolutePosition() {
        // This method has no initialize check, so before initialize the call on a null mPlayer
        // throws NullPointerException instead of IllegalStateException.
        return mPlayer.getCurrentAbsolutePosition();
    }

    @Override
    public long getDuration() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before getDuration.");
        // With no timeline manager, the player's own duration is used even when SSAI is on.
        if (mIsSSAIEnabled && mTimelineManager != null) {
            return mTimelineManager.getPlaybackDuration().getTotalMilliseconds();
        } else {
            return mPlayer.getDuration();
        }
    }

    @Override
    public void start() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before start.");
        mAdEnabledPlaybackManager.play();
    }

    @Override
    public void pause() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before pause.");
        mAdEnabledPlaybackManager.pause();
    }

    @Override
    public void seekTo(final long position) {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before seekTo.");
        // The millisecond position is wrapped as a TimeSpan; the playback manager decides how the
        // seek interacts with ad breaks.
        mAdEnabledPlaybackManager.seekTo(TimeSpan.fromMilliseconds(position));
    }

    @Override
    public void seekToManifestPosition(final long position, final SeekAction.SeekCause cause) {
        // The seek cause is not passed on, and there is no initialize check; otherwise this takes
        // the same path as seekTo.
        mAdEnabledPlaybackManager.seekTo(TimeSpan.fromMilliseconds(position));
    }
}
