package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.internal.AndroidVideoPlayerV2Cache;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.util.DLog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Progressive (mp4) player on ExoPlayer, chosen over {@link AndroidVideoPlayer} when
 * {@link AndroidVideoPlayerV2Config#isAndroidVideoPlayerV2Enabled()} holds. Media is read through
 * the ad media disk cache when that cache is ready.
 */
public class AndroidVideoPlayerV2 extends VideoPlayerBase {
    public final Context mContext;
    public final QOSCommunicationService mQOSCommunicationService;
    public final AndroidVideoPlayerV2Cache mCache;
    public final SimpleExoPlayer mPlayer;
    public final GenericVideoPlayerStateTracker mStateTracker = new GenericVideoPlayerStateTracker();
    public PlaybackDataSource mDataSource = PlaybackDataSource.STREAMING;
    public PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NATIVE;
    public TimeSpan mSeekToPosition;
    public VideoConfig mVideoConfig = null;
    public SurfaceView mSurfaceView;
    public ViewGroup mParentViewGroup;

    /**
     * Builds {@link AndroidVideoPlayerV2} instances.
     */
    public static class Factory {
        public final MediaSystemSharedContext mContext;
        public final AndroidVideoPlayerV2Config mConfig;
        public final QOSCommunicationService mQOSCommunicationService;
        public final AndroidVideoPlayerV2Cache mCache;

        public Factory(@Nonnull final MediaSystemSharedContext context, @Nonnull final AndroidVideoPlayerV2Config config,
                       @Nonnull final QOSCommunicationService qosCommunicationService, @Nonnull final AndroidVideoPlayerV2Cache cache) {
            mContext = Preconditions.checkNotNull(context, "context");
            mConfig = Preconditions.checkNotNull(config, "config");
            mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
            mCache = Preconditions.checkNotNull(cache, "cache");
        }

        public AndroidVideoPlayerV2 create() {
            return new AndroidVideoPlayerV2(mContext.getAppContext(), mQOSCommunicationService, mCache);
        }
    }

    public AndroidVideoPlayerV2(@Nonnull final Context context, @Nonnull final QOSCommunicationService qosCommunicationService,
                                @Nonnull final AndroidVideoPlayerV2Cache cache) {
        super(new PlaybackListenerProxy());
        mContext = Preconditions.checkNotNull(context, "context");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mCache = Preconditions.checkNotNull(cache, "cache");
        // The player answers on the main looper, so every state change below arrives there.
        mPlayer = new SimpleExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build();
        mPlayer.addListener(mPlayerListener);
        mStateTracker.mListener = this::onStateChange;
    }

    /**
     * Turns ExoPlayer's playback states into the generic player states.
     */
    public final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(final int playbackState) {
            final GenericVideoPlayerState state = mStateTracker.mState;
            if (playbackState == Player.STATE_READY) {
                if (state == GenericVideoPlayerState.PREPARING) {
                    mStateTracker.changeState(GenericVideoPlayerState.PREPARED);
                } else if (state == GenericVideoPlayerState.BUFFERING || state == GenericVideoPlayerState.SEEKING) {
                    mStateTracker.changeState(mPlayer.getPlayWhenReady() ? GenericVideoPlayerState.PLAYING : GenericVideoPlayerState.PAUSED);
                }
            } else if (playbackState == Player.STATE_BUFFERING && state == GenericVideoPlayerState.PLAYING) {
                mStateTracker.changeState(GenericVideoPlayerState.BUFFERING);
            } else if (playbackState == Player.STATE_ENDED) {
                mStateTracker.changeState(GenericVideoPlayerState.COMPLETED);
            }
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            DLog.exceptionf(error, "AndroidVideoPlayerV2 playback error");
            mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
        }

        @Override
        public void onVideoSizeChanged(final VideoSize videoSize) {
            final double aspectRatio = videoSize.height > 0 ? ((double) videoSize.width) / videoSize.height : -1.0;
            final VideoResolution resolution = new VideoResolution(videoSize.width, videoSize.height, aspectRatio);
            mVideoConfig = new VideoConfig("unkn", resolution, resolution, null, false, false, aspectRatio);
        }
    };

    public final void onStateChange(final GenericVideoPlayerState old, final GenericVideoPlayerState current) {
        final PlaybackEventContext eventContext = new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);
        switch (current) {
            case PREPARED:
                mEventListenerProxy.onAdPlaybackLoaded();
                notifyPrepared(mDataSource);
                break;
            case PLAYING:
                mEventListenerProxy.onAdPlaybackPlaying();
                if (old == GenericVideoPlayerState.PREPARED) {
                    mEventListenerProxy.onStart(eventContext);
                    mEventListenerProxy.onStarted(mDataSource);
                } else if (old == GenericVideoPlayerState.PAUSED) {
                    mEventListenerProxy.onResume(eventContext);
                } else if (old == GenericVideoPlayerState.SEEKING) {
                    mEventListenerProxy.onSeekEnd(eventContext);
                }
                break;
            case PAUSED:
                mEventListenerProxy.onAdPlaybackPaused();
                mEventListenerProxy.onPause(eventContext);
                break;
            case SEEKING:
                mEventListenerProxy.onSeekStart(mSeekToPosition, eventContext);
                break;
            case COMPLETED:
                mEventListenerProxy.onAdPlaybackCompleted();
                notifyCompleted();
                break;
            case ERRORED:
                mEventListenerProxy.onAdPlaybackPaused();
                notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
                break;
            case TERMINATED:
                mEventListenerProxy.onStop(eventContext);
                break;
            default:
        }
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public long getCurrentAbsolutePosition() {
        return getCurrentPosition();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Override
    public PlayerStatistics getPlayerStatistics() {
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
        mStateTracker.changeState(GenericVideoPlayerState.PAUSED);
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, final File appDataDirectory) throws MediaException {
        mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext);
        final SimpleCache cache = mCache.getSimpleCache();
        if (cache != null) {
            dataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(dataSourceFactory);
        }
        mPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoSpecification.mUrl)));
        mPlayer.prepare();
    }

    @Override
    public void seekTo(final long milliseconds) {
        mSeekToPosition = TimeSpan.fromMilliseconds(milliseconds);
        mStateTracker.changeState(GenericVideoPlayerState.SEEKING);
        mPlayer.seekTo(milliseconds);
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        switch (settings.mSurfaceHandlingMode) {
            case ATTACH:
                mPlayer.setVideoSurface(settings.mSurface);
                break;
            case CREATE:
                mParentViewGroup = settings.getParentView();
                mSurfaceView = new SurfaceView(mContext);
                mParentViewGroup.addView(mSurfaceView);
                mPlayer.setVideoSurfaceView(mSurfaceView);
                break;
            case AUDIO_ONLY:
                DLog.warnf("AndroidVideoPlayerV2: Audio only surface handling mode, starting without a playback surface");
                break;
            default:
                throw new IllegalStateException(String.format(
                        Locale.US, "Please handle new surface handling mode %s", settings.mSurfaceHandlingMode.name()));
        }
    }

    @Override
    public void start() {
        final GenericVideoPlayerState state = mStateTracker.mState;
        if (!state.isPlayback()) {
            DLog.warnf("AndroidVideoPlayerV2: not able to start from state %s", state);
            return;
        }
        mPlayer.setPlayWhenReady(true);
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @Override
    public void terminatePlayback(final boolean async, final MediaException mediaException) {
        mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);
        mPlayer.release();
        if (mParentViewGroup != null && mSurfaceView != null) {
            mParentViewGroup.removeView(mSurfaceView);
            mParentViewGroup = null;
        }
    }

    @Override
    public long getCurrentPositionUTC() {
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in AndroidVideoPlayerV2");
    }

    @Override
    public void seekToUTC(final long utcPositionMillis) {
        throw new UnsupportedOperationException("seekToUTC is not supported in AndroidVideoPlayerV2");
    }

    public final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {
        @Override
        public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType,
                                            @Nonnull final FailoverMode failoverMode) {
            throw new UnsupportedOperationException("AndroidVideoPlayerV2V2: manuallyTriggerFailover() not implemented.");
        }

        @Override
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            // Fails until the first video size is known.
            Preconditions.checkState(mVideoConfig != null, "This method must be called after preparation");
            return mVideoConfig;
        }

        @Override
        public void setZoomLevel(final PlaybackZoomLevel zoomLevel) {
            mZoomLevel = Preconditions.checkNotNull(zoomLevel, "zoomLevel");
        }

        @Override
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public void setPlaybackSpeed(final float speed) {
            DLog.warnf("setPlaybackSpeed not implemented in AndroidVideoPlayerV2");
        }

        @Override
        public void setFailoverZigZagSpeed(int speed) { }

        @Override
        public void setRestrictPlaybackToBufferedContent(boolean enable) {
            DLog.warnf("setRestrictPlaybackToBufferedContent not implemented for AndroidVideoPlayerV2");
        }

        @Override
        public void setVideoPlayerInBackground(boolean playerInBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported on the AndroidVideoPlayerV2. do so through the AdPlaybackStateMachine");
        }

        @Override
        public boolean isVideoTrackRecreationSupported() {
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
            return Collections.emptySet();
        }

        @Override
        public boolean isStreamingSubtitlesSupported() {
            return false;
        }

        @Override
        public void registerSubtitleListener(SubtitlesListener listener) {
            // AndroidVideoPlayerV2 does not support subtitles
        }

        @Override
        public void deregisterSubtitleListener(SubtitlesListener listener) {
            // AndroidVideoPlayerV2 does not support subtitles
        }

        @Override
        public void onSubtitlesCallbackComplete() {
            // Stub, not implemented
        }

        @Override
        public void changeAudio(final String audioLanguageId, final AudioFormat audioFormat, final String dialect, final boolean isDubbed) {
            DLog.warnf("changeAudio is unimplemented.");

            // Audio change is not supported, so a start is reported and a FAILURE follows at once,
            // and listeners never wait for a result.
            mEventListenerProxy.onAudioTrackChangeStarted(Optional.absent(), Optional.fromNullable(audioLanguageId));
            mEventListenerProxy.onAudioTrackChangeCompleted(AudioTrackChangeListener.Status.FAILURE);
        }

        @Override
        public Optional<String> getAudioTrackId() {
            DLog.warnf("getAudioTrackId is unimplemented.");

            return Optional.absent();
        }

        @Override
        public Optional<String> getCurrentAudioLanguage() {
            return Optional.absent();
        }

        @Override
        public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() {
            return Optional.absent();
        }

        @Override
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
            return ImmutableList.of();
        }

        @Override
        public Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(String audioStreamId) {
            return Optional.absent();
        }

        @Override
        public void scaleVolume(final float volume) {
            // Clamped to the player's 0.0 to 1.0 range.
            float scaledVolumeLevel = Math.max(0.0f, Math.min(1.0f, volume));
            DLog.logf("Scaling volume to %s", scaledVolumeLevel);
            mPlayer.setVolume(scaledVolumeLevel);
        }

        @Override
        public Set<String> getAvailableAudioLanguages() {
            return Collections.emptySet();
        }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            return Optional.absent();
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Nullable
        @Override
        public PlaybackMediaEventReporters getAloysiusReporter() {
            return null;
        }
    };
}
