/*
 * Plays one progressive stream on an ExoPlayer bound to the main looper and turns its behaviour
 * into the VideoPlayerBase event contract. Public calls (prepareAsync, start, pause, seekTo) and
 * ExoPlayer callbacks both move a GenericVideoPlayerStateTracker. onStateChange then turns each
 * transition into listener and ad events through mEventListenerProxy. start refuses any state that
 * is not a playback state, so prepareAsync must come first. terminatePlayback releases the
 * ExoPlayer, so the instance cannot be played again afterwards.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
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
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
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
import com.google.common.base.Preconditions;
import java.io.File;
import java.util.Locale;
import javax.annotation.Nonnull;

/**
 * Progressive (mp4) player on ExoPlayer, chosen over {@link AndroidVideoPlayer} when
 * {@link AndroidVideoPlayerV2Config#isAndroidVideoPlayerV2Enabled()} holds. Media is read through
 * the ad media disk cache when that cache is ready.
 */
public class AndroidVideoPlayerV2 extends VideoPlayerBase {
    /**
     * Application context, used for the default data source factory and for any SurfaceView
     * created in CREATE mode.
     */
    public final Context mContext;
    public final QOSCommunicationService mQOSCommunicationService;
    public final AndroidVideoPlayerV2Cache mCache;
    public final SimpleExoPlayer mPlayer;
    /**
     * The one record of the player's generic state. ExoPlayer callbacks and public calls both
     * change it, and its listener is onStateChange.
     */
    public final GenericVideoPlayerStateTracker mStateTracker = new GenericVideoPlayerStateTracker();
    /**
     * Passed to notifyPrepared and onStarted.
     */
    public PlaybackDataSource mDataSource = PlaybackDataSource.STREAMING;
    /**
     * Target of the latest seekTo. It is passed to onSeekStart when SEEKING is entered.
     */
    public TimeSpan mSeekToPosition;
    /**
     * Records whether the current run of seeks began from PAUSED. onStateChange uses it to decide
     * whether a seek that ends paused also reports a pause.
     */
    public boolean mSeekFromPaused;
    /**
     * The SurfaceView created in CREATE mode and its parent. Both are kept so that
     * terminatePlayback can detach the view.
     */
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
            // Every dependency is checked when the factory is built, so a missing one fails there
            // rather than later in create.
            mContext = Preconditions.checkNotNull(context, "context");
            mConfig = Preconditions.checkNotNull(config, "config");
            mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
            mCache = Preconditions.checkNotNull(cache, "cache");
        }

        public AndroidVideoPlayerV2 create() {
            // Each call builds a new player with its own ExoPlayer, on the shared context's
            // application context.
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
        // mPlayerListener is declared further down, but field initialisers run right after super()
        // and before this body, so it already exists here. The same holds for
        // mExperienceController.
        mPlayer.addListener(mPlayerListener);
        // onStateChange becomes the tracker's listener and turns each transition into events.
        mStateTracker.mListener = this::onStateChange;
    }

    /**
     * Turns ExoPlayer's playback states into the generic player states.
     */
    public final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(final int playbackState) {
            // Only some pairs of ExoPlayer state and tracker state move the tracker. READY turns
            // PREPARING into PREPARED, and ends BUFFERING or SEEKING as PLAYING or PAUSED
            // depending on playWhenReady. READY in any other state, and IDLE, change nothing.
            final GenericVideoPlayerState state = mStateTracker.mState;
            if (playbackState == Player.STATE_READY) {
                if (state == GenericVideoPlayerState.PREPARING) {
                    mStateTracker.changeState(GenericVideoPlayerState.PREPARED);
                } else if (state == GenericVideoPlayerState.BUFFERING || state == GenericVideoPlayerState.SEEKING) {
                    // For example, a seek made while paused leaves playWhenReady false, so the
                    // READY that follows ends it as PAUSED.
                    mStateTracker.changeState(mPlayer.getPlayWhenReady() ? GenericVideoPlayerState.PLAYING : GenericVideoPlayerState.PAUSED);
                }
            } else if (playbackState == Player.STATE_BUFFERING && state == GenericVideoPlayerState.PLAYING) {
                // Buffering counts only while PLAYING, so a stall while preparing, seeking or
                // paused keeps the tracker in that state.
                mStateTracker.changeState(GenericVideoPlayerState.BUFFERING);
            } else if (playbackState == Player.STATE_ENDED) {
                // ENDED completes playback from whatever state the tracker is in.
                mStateTracker.changeState(GenericVideoPlayerState.COMPLETED);
            }
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            // Every ExoPlayer error is logged and ends in ERRORED, which onStateChange reports as
            // ANDROID_MEDIAPLAYER_ERROR.
            DLog.exceptionf(error, "AndroidVideoPlayerV2 playback error");
            mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
        }

        @Override
        public void onVideoSizeChanged(final VideoSize videoSize) {
            // A height of zero would divide by zero, so the ratio becomes -1.0 instead. 1920x1080
            // gives about 1.778.
            final double aspectRatio = videoSize.height > 0 ? ((double) videoSize.width) / videoSize.height : -1.0;
            final VideoResolution resolution = new VideoResolution(videoSize.width, videoSize.height, aspectRatio);
            // The experience controller's video config is replaced on every size change, with the
            // same resolution passed for both of its resolution arguments.
            mExperienceController.mVideoConfig = new VideoConfig("unkn", resolution, resolution, null, false, false, aspectRatio);
        }
    };

    public final void onStateChange(final GenericVideoPlayerState old, final GenericVideoPlayerState current) {
        // The position is read at the moment of the transition and shared by every event sent for
        // it.
        final PlaybackEventContext eventContext = new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);
        switch (current) {
            case PREPARED:
                mEventListenerProxy.onAdPlaybackLoaded();
                notifyPrepared(mDataSource);
                break;
            case PLAYING:
                // Every entry to PLAYING reports ad playback. The listener event then depends on
                // the previous state: start events from PREPARED, resume from PAUSED, seek end
                // from SEEKING, and nothing more from BUFFERING.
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
                // A seek that ends paused always reports its end. If the seek began from PAUSED,
                // the pause was already reported, so the pause events are skipped. A seek from
                // playing that ends paused also reports a pause.
                if (old == GenericVideoPlayerState.SEEKING) {
                    mEventListenerProxy.onSeekEnd(eventContext);
                    if (mSeekFromPaused) {
                        break;
                    }
                }
                mEventListenerProxy.onAdPlaybackPaused();
                mEventListenerProxy.onPause(eventContext);
                break;
            case SEEKING:
                // seekTo sets mSeekToPosition before changing the state, so it holds this seek's
                // target.
                mEventListenerProxy.onSeekStart(mSeekToPosition, eventContext);
                break;
            case COMPLETED:
                mEventListenerProxy.onAdPlaybackCompleted();
                notifyCompleted();
                break;
            case ERRORED:
                // An error also reports ad playback as paused before the error itself goes out.
                mEventListenerProxy.onAdPlaybackPaused();
                notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
                break;
            case TERMINATED:
                // terminatePlayback enters this state before it releases ExoPlayer, so the
                // position above was read from the live player.
                mEventListenerProxy.onStop(eventContext);
                break;
            // States without a case, such as PREPARING and BUFFERING, send nothing.
            default:
        }
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // The duration comes straight from ExoPlayer, which may report an unknown time before
        // preparation.
        return mPlayer.getDuration();
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Override
    public void pause() {
        // playWhenReady is cleared first, so the READY that ends a later seek resolves to PAUSED.
        mPlayer.setPlayWhenReady(false);
        mStateTracker.changeState(GenericVideoPlayerState.PAUSED);
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, final File appDataDirectory) throws MediaException {
        // The state must be PREPARING before prepare(), because only a READY that arrives while
        // PREPARING becomes PREPARED.
        mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext);
        final SimpleCache cache = mCache.getSimpleCache();
        // Without a ready SimpleCache, media is read straight from the default source. With one,
        // reads go through the disk cache, which goes to that source on a miss.
        if (cache != null) {
            dataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(dataSourceFactory);
        }
        mPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoSpecification.mUrl)));
        // prepare() returns at once. The READY that finishes preparation arrives later through
        // mPlayerListener on the main looper.
        mPlayer.prepare();
    }

    @Override
    public void seekTo(final long milliseconds) {
        mSeekToPosition = TimeSpan.fromMilliseconds(milliseconds);
        // The paused flag is recorded only on the first seek of a run, and a second seekTo while
        // still SEEKING keeps it. For example, pausing, then seeking to 5 s and then 8 s, leaves
        // it true.
        if (mStateTracker.mState != GenericVideoPlayerState.SEEKING) {
            mSeekFromPaused = mStateTracker.mState == GenericVideoPlayerState.PAUSED;
        }
        // The state changes before ExoPlayer seeks, so the READY that follows finds SEEKING.
        mStateTracker.changeState(GenericVideoPlayerState.SEEKING);
        mPlayer.seekTo(milliseconds);
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        // ATTACH renders to the caller's surface. CREATE adds a new SurfaceView to the given
        // parent and remembers both for later removal. AUDIO_ONLY plays without any surface. Any
        // other mode throws.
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
        // From any state whose isPlayback() is false, start only logs a warning and leaves
        // ExoPlayer alone.
        if (!state.isPlayback()) {
            DLog.warnf("AndroidVideoPlayerV2: not able to start from state %s", state);
            return;
        }
        // The tracker moves to PLAYING at once. If ExoPlayer then buffers, its BUFFERING callback
        // moves the tracker to BUFFERING, and READY brings it back.
        mPlayer.setPlayWhenReady(true);
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @Override
    public void terminatePlayback(final boolean async, final MediaException mediaException) {
        // TERMINATED is entered before release, so onStop reads the position from the live player.
        mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);
        mPlayer.release();
        // Only a SurfaceView created in CREATE mode is removed from its parent.
        if (mParentViewGroup != null && mSurfaceView != null) {
            mParentViewGroup.removeView(mSurfaceView);
            mParentViewGroup = null;
        }
    }

    /**
     * Volume changes go straight to ExoPlayer. mVideoConfig on this controller is filled in by
     * onVideoSizeChanged.
     */
    public final BasicExperienceController mExperienceController = new BasicExperienceController() {
        @Override
        public void setVolume(final float volume) {
            mPlayer.setVolume(volume);
        }
    };
}
