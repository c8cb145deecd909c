/*
 * Gives concrete VideoPlayer implementations shared plumbing: listener registration, event
 * notification and termination ordering. Every add and remove call puts the listener into a typed
 * set held by one PlaybackListenerProxy, under that proxy's mMutex. The notify methods and
 * terminate pass events to the same proxy, which does the dispatch. terminate always runs the
 * subclass's terminatePlayback before reporting onTerminated. The inner BasicExperienceController
 * supplies the playback controls of a simple single-stream player. It stubs, warns about or
 * rejects failover, subtitles, audio-track choice and live-window features, and leaves only
 * setVolume for subclasses.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoPlayerBase is base class that implements
 * {@link VideoPlayer}.  It does not contain an actual
 * implementation of VideoPlayer, but it does provide some necessary features for any valid
 * implementation.
 */
public abstract class VideoPlayerBase implements VideoPlayer {

    /**
     * Shared by all add, remove and notify methods; its mMutex is the lock that guards the
     * listener sets.
     */
    @Nonnull
    public final PlaybackListenerProxy mEventListenerProxy;

    /**
     * Constructor.
     *
     * @param listenerProxy : used to proxy all events to the correct listeners
     */
    public VideoPlayerBase(@Nonnull final PlaybackListenerProxy listenerProxy) {
        // A null proxy throws NullPointerException here, before the field is set.
        Objects.requireNonNull(listenerProxy);
        mEventListenerProxy = listenerProxy;
    }

    @Override
    public void addListener(@Nonnull final  AudioTrackChangeListener listener) {
        // The proxy's own mutex is taken so that registration is serialized with other code that
        // locks the same object.
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mAudioTrackChangeListenerSet.addListener(listener);
        }
    }

    @Override
    public void clearAllListeners() {
        // Clears eleven listener sets in turn, including the performance, live-time-window and
        // live-event-state sets, which this class has no add method for.
        mEventListenerProxy.mAudioTrackChangeListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackContentEventListenerSet.mListeners.clear();
        mEventListenerProxy.mStateEventListenerSet.mListeners.clear();
        mEventListenerProxy.mQualityEventListenerSet.mListeners.clear();
        mEventListenerProxy.mBufferEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPerformanceEventListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackAdStateChangeListenerSet.mListeners.clear();
        mEventListenerProxy.mLiveTimeWindowEventListenerSet.mListeners.clear();
        mEventListenerProxy.mLiveEventStateListenerSet.mListeners.clear();
        mEventListenerProxy.mPlaybackTimeDataChangeEventListenerSet.mListeners.clear();
    }

    /**
     * Internal API that returns the percentage of data that the player has buffered beyond the current playback position. 0 - 100.
     */
    @Override
    @Deprecated
    public abstract int getBufferPercentage();

    @Nullable
    @Override
    public ContentSession getContentSession() {
        // No content session by default; players that have one must override this.
        return null;
    }

    /**
     * No-op unless a subclass overrides it.
     */
    @Override
    public void notifyUserLaunchedPlayback() {
    }

    /**
     * Notifies listeners of completion.
     */
    public void notifyCompleted() {
        DLog.logf("Notifying completion.");
        // Which listeners receive the completion event is decided by the proxy.
        mEventListenerProxy.onCompletion();
    }

    /**
     * If the current player has an error to notify listeners of.
     * @param errorCode the error code.
     */
    public void notifyError(MediaErrorCode errorCode) {
        DLog.logf("Notifying error %s.", errorCode);
        // The error code is passed to the proxy unchanged.
        mEventListenerProxy.onError(errorCode);
    }

    /**
     * Notify listeners that the player is ready and what type of data is being used.
     * @param playbackDataSource by which data decides to play item
     */
    public void notifyPrepared(@Nonnull  PlaybackDataSource playbackDataSource) {
        DLog.logf("Notifying prepared.");
        // The data source is passed through so listeners can tell how the media was obtained, for
        // example STREAMING versus DOWNLOADED.
        mEventListenerProxy.onPrepared(playbackDataSource);
    }

    @Override
    public void removeListener(@Nonnull final AudioTrackChangeListener listener) {
        // Takes the same lock as addListener, so a concurrent add and remove of one listener
        // cannot interleave.
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mAudioTrackChangeListenerSet.removeListener(listener);
        }
    }

    @Override
    public final void terminate(final boolean fromActivityOnDestroy, @Nullable MediaException mediaException) {
        // Playback is torn down first; if terminatePlayback throws, onTerminated is never sent.
        terminatePlayback(fromActivityOnDestroy, mediaException);
        DLog.logf("Notifying terminated.");
        // Listeners hear about termination only after the subclass has released its resources.
        mEventListenerProxy.onTerminated();
    }

    /**
     * Helper method to terminate playback.
     *
     * @param fromActivityOnDestroy is whether this terminate was triggered by Activity OnDestroy.
     * @param mediaException the {@link MediaException} that caused the termination, or {@code null}.
     */
    public abstract void terminatePlayback(boolean fromActivityOnDestroy, @Nullable MediaException mediaException);

    @Override
    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        // Ad-state listeners go into their own set and can be removed one at a time through the
        // matching removeListener.
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackAdStateChangeListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackAdStateChangeListenerSet.removeListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackQualityChangedEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mQualityEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackContentEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackContentEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackSessionBufferEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mBufferEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void removeListener(@Nonnull final PlaybackTimeDataEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackTimeDataChangeEventListenerSet.removeListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackQualityChangedEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mQualityEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackSessionBufferEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mBufferEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackStateEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mStateEventListenerSet.addListener(listener);
        }
    }

    @Override
    public void addListener(@Nonnull final PlaybackTimeDataEventListener listener) {
        synchronized (mEventListenerProxy.mMutex) {
            mEventListenerProxy.mPlaybackTimeDataChangeEventListenerSet.addListener(listener);
        }
    }

    @Override
    public long getCurrentAbsolutePosition() {
        // Players without another time system report the regular position.
        return getCurrentPosition();
    }

    @Override
    public PlayerStatistics getPlayerStatistics() {
        // No statistics are collected unless a subclass does, so an empty set is returned.
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public long getCurrentPositionUTC() {
        // UTC positions are unsupported by default; a player with wall-clock time must override
        // this and seekToUTC.
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in " + getClass().getSimpleName());
    }

    @Override
    public void seekToUTC(final long utcPositionMillis) {
        // Throws instead of ignoring the call, so callers find out that the seek did not happen.
        throw new UnsupportedOperationException("seekToUTC is not supported in " + getClass().getSimpleName());
    }

    /**
     * Limited-functionality {@link PlaybackExperienceController} of players that play one progressive
     * stream: no failover, subtitles, audio track choice or live window. The player sets the video
     * config and sets the volume.
     */
    public abstract class BasicExperienceController implements PlaybackExperienceController {
        /**
         * Requested zoom level.
         */
        @Nonnull
        public PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NATIVE;

        /**
         * Dimensions of the video.
         */
        @Nullable
        public VideoConfig mVideoConfig = null;

        /**
         * Inner, not static, class: it reports the enclosing player's class name, so messages name
         * the concrete player.
         */
        private String playerName() {
            return VideoPlayerBase.this.getClass().getSimpleName();
        }

        @Override
        public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType,
                                            @Nonnull final FailoverMode failoverMode) {
            // Any failover request fails at once, because there is no alternative stream to switch
            // to.
            throw new UnsupportedOperationException(playerName() + ": manuallyTriggerFailover() not implemented.");
        }

        @Override
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            // Fails until the player has reported a video size and set mVideoConfig.
            Preconditions.checkState(mVideoConfig != null, "This method must be called after preparation");
            return mVideoConfig;
        }

        @Override
        public void setZoomLevel(final PlaybackZoomLevel zoomLevel) {
            // A null level is rejected; the value is only stored here, and applying it to the
            // display is left to subclasses.
            mZoomLevel = Preconditions.checkNotNull(zoomLevel, "zoomLevel");
        }

        @Override
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public void setPlaybackSpeed(final float speed) {
            // The requested speed is ignored and playback continues at its current speed.
            DLog.warnf("setPlaybackSpeed not implemented in %s", playerName());
        }

        @Override
        public void setFailoverZigZagSpeed(int speed) { }

        @Override
        public void setRestrictPlaybackToBufferedContent(boolean enable) {
            // Logs a warning and leaves playback behavior unchanged.
            DLog.warnf("setRestrictPlaybackToBufferedContent not implemented for %s", playerName());
        }

        @Override
        public void setVideoPlayerInBackground(boolean playerInBackground) {
            // Always throws; the message directs callers to another component for background
            // changes.
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported on the " + playerName()
                    + ". do so through the AdPlaybackStateMachine");
        }

        @Override
        public boolean isVideoTrackRecreationSupported() {
            // Returns true without checking any player state.
            return true;
        }

        @Override
        public void startSubtitleDownload(@Nonnull final String subtitleUrl) {
        }

        @Override
        public void stopSubtitleDownload() {
        }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
            // Empty, which matches isStreamingSubtitlesSupported() returning false.
            return Collections.emptySet();
        }

        @Override
        public boolean isStreamingSubtitlesSupported() {
            return false;
        }

        @Override
        public void registerSubtitleListener(SubtitlesListener listener) {
            // Subtitles are not supported
        }

        @Override
        public void deregisterSubtitleListener(SubtitlesListener listener) {
            // Subtitles are not supported
        }

        @Override
        public void onSubtitlesCallbackComplete() {
            // Stub, not implemented
        }

        @Override
        public void changeAudio(final String audioLanguageId, final AudioFormat audioFormat, final String dialect, final boolean isDubbed) {
            // The change is never attempted; only the listener callbacks below are produced.
            DLog.warnf("changeAudio is unimplemented.");

            // Reports the start with an absent previous track id; a null requested language
            // becomes absent through fromNullable.
            mEventListenerProxy.onAudioTrackChangeStarted(Optional.absent(), Optional.fromNullable(audioLanguageId));
            // Sends FAILURE straight after the start, so listeners waiting on a track change get
            // an outcome and are not left hanging.
            mEventListenerProxy.onAudioTrackChangeCompleted(AudioTrackChangeListener.Status.FAILURE);
        }

        @Override
        public Optional<String> getAudioTrackId() {
            DLog.warnf("getAudioTrackId is unimplemented.");

            // Absent because no audio track is tracked by this controller.
            return Optional.absent();
        }

        @Override
        public Optional<String> getCurrentAudioLanguage() {
            // Absent, matching the empty language set from getAvailableAudioLanguages.
            return Optional.absent();
        }

        @Override
        public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() {
            return Optional.absent();
        }

        @Override
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
            // An empty immutable list, so callers can iterate without null checks.
            return ImmutableList.of();
        }

        @Override
        public Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(String audioStreamId) {
            // Absent for any stream id, including null.
            return Optional.absent();
        }

        @Override
        public void scaleVolume(final float volume) {
            // Clamped to the player's 0.0 to 1.0 range; for example 1.5 becomes 1.0 and -0.2
            // becomes 0.0.
            float scaledVolumeLevel = Math.max(0.0f, Math.min(1.0f, volume));
            DLog.logf("Scaling volume to %s", scaledVolumeLevel);
            // setVolume receives a value in 0.0 to 1.0 only when it is called through this method.
            setVolume(scaledVolumeLevel);
        }

        /**
         * Sets the player's volume, from 0.0 to 1.0.
         */
        public abstract void setVolume(float volume);

        @Override
        public Set<String> getAvailableAudioLanguages() {
            return Collections.emptySet();
        }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            // Absent because this controller has no live event data.
            return Optional.absent();
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            // Live windows do not exist for these players, so both window bounds throw instead of
            // returning a made-up value.
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Nullable
        @Override
        public PlaybackMediaEventReporters getAloysiusReporter() {
            // No reporter is provided; callers must handle null.
            return null;
        }
    }
}
