/*
 * Adapts an Android MediaPlayer, held inside StatefulAndroidMediaPlayer, to the VideoPlayerBase
 * contract. prepareAsync sets the data source and moves the state tracker to PREPARING. Each state
 * change goes to mStateChangeListener through a delegate built with the one-thread callback
 * executor, and that listener turns old/current state pairs into playback and ad events on the
 * listener proxy. A one-permit semaphore connects setRenderingSettings, the surface creation
 * callback and the PREPARED handler, so "prepared" is reported only after the surface exists or a
 * five-second wait runs out. Size reports, zoom changes and parent layout changes all end in
 * updateSurfaceDimensions, which sizes the surface through the ZoomCalculator.
 */
package com.amazon.avod.media.playback.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playbackclient.displaymode.LayoutUpdater;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Android implementation of {@link VideoPlayerBase}.
 */
public class AndroidVideoPlayer extends VideoPlayerBase {
    /**
     * How long we should wait for the video surface to be created before just moving on.
     */
    private static final int SURFACE_WAIT_SECONDS = 5;

    /**
     * Data about the video surface that will be rendered on.
     */
    @Nonnull
    public final AndroidVideoSurface mSurface;

    /**
     * The Android MediaPlayer implementation.
     */
    @Nonnull
    public final StatefulAndroidMediaPlayer mMediaPlayer;

    /**
     * Used to calculate proper zoom dimensions for the MediaPlayer video.
     */
    @Nonnull
    public final ZoomCalculator mZoomCalculator;

    /**
     * Executor that will be used to notify playback state change listeners.
     */
    @Nonnull
    public final ExecutorService mCallbackExecutor;

    /**
     * Held while the video surface is being created.
     */
    @Nonnull
    public final Semaphore mSurfaceSemaphore;

    /**
     * The position we tried to seek to. Used for sending seek start event.
     */
    public TimeSpan mSeekToPosition;

    /**
     * Listener that changes video dimensions when the MediaPlayer reports them.
     */
    @Nonnull
    public final MediaPlayer.OnVideoSizeChangedListener mSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
            DLog.logf("onVideoSizeChanged invoked: w:%d, h:%d", width, height);
            // Width over height, so 1920x1080 gives about 1.778. A height of 0 gives -1.0 instead
            // of dividing by zero.
            double fixedPointAspectRatio = height > 0 ? ((double) width) / height : -1.0;
            final VideoResolution resolution = new VideoResolution(width, height, fixedPointAspectRatio);
            // Replaces the experience controller's video config on every size report, passing the
            // reported resolution for both resolution arguments.
            mExperienceController.mVideoConfig = new VideoConfig("unkn", resolution, resolution, null, false, false, fixedPointAspectRatio);
            // Has no effect unless the tracker is in a playback state, because
            // updateSurfaceDimensions checks that first.
            updateSurfaceDimensions();
        }
    };

    /**
     * Handles some MediaPlayer state changes.
     */
    @Nonnull
    public final GenericVideoPlayerStateTracker.StateChangeListener mStateChangeListener = new GenericVideoPlayerStateTracker.StateChangeListener() {
        @Override
        public void onStateChange(final GenericVideoPlayerState old, final GenericVideoPlayerState current) {
            final GenericVideoPlayerState PAUSED = GenericVideoPlayerState.PAUSED;
            final GenericVideoPlayerState BUFFERING = GenericVideoPlayerState.BUFFERING;
            final GenericVideoPlayerState SEEKING = GenericVideoPlayerState.SEEKING;
            final GenericVideoPlayerState PREPARED = GenericVideoPlayerState.PREPARED;

            final PlaybackBufferEventType initialLoadEvent = PlaybackBufferEventType.INITIAL_LOADING;
            final PlaybackBufferEventType unexpectedEvent = PlaybackBufferEventType.UNEXPECTED;

            // The position is read once, so every event fired for this one transition carries the
            // same position.
            final PlaybackEventContext eventContext = new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);

            // The ad-playback callbacks here are separate from the chain below, so one transition
            // can fire both. For example, entering PAUSED calls onAdPlaybackPaused and then either
            // onPause or a buffer-end event. ERRORED is reported to ad listeners as a pause.
            switch (current) {
                case PREPARED:
                    mEventListenerProxy.onAdPlaybackLoaded();
                    break;
                case PLAYING:
                    mEventListenerProxy.onAdPlaybackPlaying();
                    break;
                case PAUSED_DURING_BUFFERING:
                case PAUSED:
                    mEventListenerProxy.onAdPlaybackPaused();
                    break;
                case COMPLETED:
                    mEventListenerProxy.onAdPlaybackCompleted();
                    break;
                case ERRORED:
                    mEventListenerProxy.onAdPlaybackPaused();
                    break;
                default:
            }

            // The second dispatch also uses the old state for PLAYING, PAUSED and BUFFERING, so
            // the same target state can produce different events depending on where it came from.
            if (current == GenericVideoPlayerState.COMPLETED) {
                notifyCompleted();
            } else if (current == GenericVideoPlayerState.PREPARING) {
                // Opens the INITIAL_LOADING buffer event. It is closed when the first PREPARED to
                // PLAYING transition happens.
                mEventListenerProxy.sendBufferStartEvent(initialLoadEvent, eventContext, null);
            } else if (current == PREPARED) {
                // Wait until the surface is created before notifying anyone this player is prepared
                try {
                    // Acquires and at once releases the one permit, only to wait for it.
                    // setRenderingSettings in CREATE mode takes the permit, and the surface
                    // onCreated callback gives it back. If no surface was requested, the permit is
                    // free and this returns at once. After SURFACE_WAIT_SECONDS the code goes on
                    // without a surface.
                    if (mSurfaceSemaphore.tryAcquire(SURFACE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                        mSurfaceSemaphore.release();
                    } else {
                        DLog.warnf("Timed out while waiting for surface (%s seconds)", SURFACE_WAIT_SECONDS);
                    }
                } catch (final InterruptedException e) {
                    // An interrupt is only logged, and preparation is still reported below.
                    DLog.warnf("Interrupted while waiting for surface");
                }
                // Sizes the surface before listeners hear of preparation, so they see the video at
                // its zoomed dimensions.
                updateSurfaceDimensions();
                notifyPrepared(mMediaPlayer.mInitialDataSource);
            } else if (current == GenericVideoPlayerState.PLAYING) {
                // Leaving PREPARED marks the first start. It sends onStart, closes the
                // initial-loading buffer event, and then calls onStarted with the data source
                // chosen in prepareAsync. Old states that have no branch here send nothing.
                if (old == PREPARED) {
                    mEventListenerProxy.onStart(eventContext);
                    mEventListenerProxy.sendBufferEndEvent(initialLoadEvent, eventContext);
                    mEventListenerProxy.onStarted(mMediaPlayer.mInitialDataSource);
                } else if (old == PAUSED) {
                    mEventListenerProxy.onResume(eventContext);
                } else if (old == BUFFERING) {
                    // Coming from BUFFERING closes the UNEXPECTED buffer event that was opened
                    // when buffering began.
                    mEventListenerProxy.sendBufferEndEvent(unexpectedEvent, eventContext);
                } else if (old == SEEKING) {
                    mEventListenerProxy.onSeekEnd(eventContext);
                }
            } else if (current == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                // Pausing while buffering reports a pause but leaves the UNEXPECTED buffer event
                // open. The PAUSED and BUFFERING branches below handle what follows.
                mEventListenerProxy.onPause(eventContext);
            } else if (current == PAUSED) {
                // If the pause started during buffering, only the open buffer event is closed,
                // because onPause was already sent on entering PAUSED_DURING_BUFFERING.
                if (old == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    mEventListenerProxy.sendBufferEndEvent(unexpectedEvent, eventContext);
                } else {
                    mEventListenerProxy.onPause(eventContext);
                }
            } else if (current == SEEKING) {
                // seekTo stores mSeekToPosition before it changes state, so this reports the
                // requested target, not the current position.
                mEventListenerProxy.onSeekStart(mSeekToPosition, eventContext);
            } else if (current == BUFFERING) {
                // Resuming from PAUSED_DURING_BUFFERING sends onStart first, and then opens a new
                // UNEXPECTED buffer event.
                if (old == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    mEventListenerProxy.onStart(eventContext);
                }
                mEventListenerProxy.sendBufferStartEvent(unexpectedEvent, eventContext, null);
            } else if (current == GenericVideoPlayerState.TERMINATED) {
                mEventListenerProxy.onStop(eventContext);
            } else if (current == GenericVideoPlayerState.ERRORED) {
                // Besides the ad pause sent above, an error is reported with the generic
                // MediaPlayer error code.
                notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
            }
        }
    };

    /**
     * Posts status about the video download.
     */
    @Nonnull
    public final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Only an exact 100 percent counts. Lower values are ignored, and each report of 100
            // fires onContentDownloaded again.
            if (percent == 100) {
                // The listener set is read while holding the proxy's mutex.
                synchronized (mEventListenerProxy.mMutex) {
                    mEventListenerProxy.mPlaybackContentEventListenerSet.onContentDownloaded();
                }
            }
        }
    };

    /**
     * Hands the surface to the MediaPlayer when it is created, and clears it when it is destroyed.
     */
    @Nonnull
    public final AndroidVideoSurface.CreationListener mSurfaceCreationListener = new AndroidVideoSurface.CreationListener() {
        @Override
        public void onCreated(final SurfaceHolder holder) {
            // The permit is released before setDisplay, so a PREPARED handler waiting on it is
            // freed even if setDisplay throws.
            mSurfaceSemaphore.release();
            try {
                // An IllegalStateException from the player, for example after release, is dropped,
                // so surface creation never fails because of the player state.
                mMediaPlayer.mMediaPlayer.setDisplay(holder);
            } catch (final IllegalStateException e) {
                // Ignored
            }
        }

        @Override
        public void onDestroyed(final SurfaceHolder holder) {
            try {
                // Detaches the player from a surface that is going away. Player state errors are
                // dropped here as well.
                mMediaPlayer.mMediaPlayer.setDisplay(null);
            } catch (final IllegalStateException e) {
                // Ignored
            }
        }
    };

    /**
     * Listens to layout changes on the parent view and propagates them to the player.
     */
    public ViewGroup mParentViewGroup;
    /**
     * Created only when dynamic resizing is enabled and CREATE mode is used. Otherwise it stays
     * null, which terminatePlayback checks before unregistering.
     */
    public VideoSurfaceUpdater mVideoSurfaceUpdater;

    /**
     * If set to {@code false}, dynamic resizing of surface per layout changes won't be performed during playback.
     */
    public final boolean mIsDynamicVideoSurfaceResizeEnabled;

    /**
     * Constructor.
     *
     * @param systemSharedContext Context container.
     * @param qosCommunicationService Communication service for sending QOS messages.
     */
    public AndroidVideoPlayer(
            @Nonnull final MediaSystemSharedContext systemSharedContext,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        super(new PlaybackListenerProxy());
        final DeviceConfiguration deviceConfiguration = systemSharedContext.getDeviceConfiguration();
        final StatefulAndroidMediaPlayer mediaPlayer = new StatefulAndroidMediaPlayer(systemSharedContext.getAppContext(), qosCommunicationService);
        final AndroidVideoSurface surface = new AndroidVideoSurface(systemSharedContext.getAppContext());
        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(AndroidVideoPlayer.class);
        // One thread runs state-change notifications one at a time, in the order they were
        // submitted.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ThreadPoolExecutor callbackExecutor = executorBuilder.build();
        final ZoomCalculator zoomCalculator = new ZoomCalculator(deviceConfiguration);
        // Starts with its single permit free, and stays that way until CREATE surface handling
        // takes it.
        final Semaphore surfaceSemaphore = new Semaphore(1);

        final MediaDefaultConfiguration mediaDefaultConfiguration = MediaDefaultConfiguration.INSTANCE;

        this.mSurface = surface;
        this.mMediaPlayer = mediaPlayer;
        this.mZoomCalculator = zoomCalculator;
        this.mCallbackExecutor = callbackExecutor;
        this.mSurfaceSemaphore = surfaceSemaphore;

        // Listeners are wired after every final field is assigned, because their bodies read those
        // fields.
        mMediaPlayer.mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangeListener);
        mMediaPlayer.mStateTracker.mListener = new GenericVideoPlayerStateTracker.AsynchronousStateChangeListenerDelegate(
                mCallbackExecutor, mStateChangeListener);
        mMediaPlayer.mOnBufferingUpdateListener = mOnBufferingUpdateListener;
        Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // Read once, so a later change to the default configuration does not affect this player.
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
    }

    @Override
    public int getBufferPercentage() {
        return mMediaPlayer.getBufferPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, final File appDataDirectory) throws MediaException {
        final Uri videoUri = Uri.parse(videoSpecification.mUrl);
        FileInputStream stream = null;
        try {
            // Entering PREPARING makes the state listener open the INITIAL_LOADING buffer event
            // before any data source is set.
            mMediaPlayer.mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
            mMediaPlayer.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.mMediaPlayer.setScreenOnWhilePlaying(true);
            // A non-local URI is passed to the player with the app context. A local one is opened
            // as a file and passed by its descriptor. Either way, the chosen PlaybackDataSource is
            // later reported by onStarted.
            if (!UrlUtils.isLocal(videoUri)) {
                mMediaPlayer.mInitialDataSource = PlaybackDataSource.STREAMING;
                mMediaPlayer.mMediaPlayer.setDataSource(mMediaPlayer.mContext, videoUri);
            } else {
                mMediaPlayer.mInitialDataSource = PlaybackDataSource.DOWNLOADED;
                // The stream is closed in the finally block right after prepareAsync.
                // MediaPlayer.setDataSource(FileDescriptor) allows the caller to close the
                // descriptor once the call returns.
                stream = new FileInputStream(new File(videoUri.getPath()));
                final FileDescriptor fileDescriptor = stream.getFD();
                mMediaPlayer.mMediaPlayer.setDataSource(fileDescriptor);
            }
            mMediaPlayer.mMediaPlayer.prepareAsync();
        } catch (final Exception e) {
            DLog.exceptionf(e, "Exception calling prepareAsync on android MediaPlayer");
            mMediaPlayer.mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
            final MediaException mediaException = GenericMediaException.wrapIfNeeded(e, StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
            final RetriablePlaybackErrorEvent errorEvent = new RetriablePlaybackErrorEvent(TimeSpan.ZERO, mediaException);
            final QOSCommunicationService qosCommunicationService = mMediaPlayer.mQOSCommunicationService;
            if (qosCommunicationService != null) {
                qosCommunicationService.getEventTransport().postEvent(errorEvent);
            }
            throw mediaException;
        } finally {
            try {
                // Closeables.close accepts a null stream, and with true it logs and swallows an
                // IOException rather than throwing it.
                Closeables.close(stream, true);
            } catch (final IOException e) {
                // Swallowed by Closeables
            }
        }
    }

    @Override
    public void seekTo(final long milliseconds) {
        // MediaPlayer.seekTo takes int milliseconds, so the largest allowed target is
        // Integer.MAX_VALUE, which is about 24.8 days. Larger values throw
        // IllegalArgumentException before anything changes.
        Preconditions.checkArgument(milliseconds <= Integer.MAX_VALUE, "seek time for AndroidVideoPlayer is out of range");
        // Stored before the state change so the SEEKING handler can report it.
        mSeekToPosition = TimeSpan.fromMilliseconds(milliseconds);
        final int position = (int) milliseconds;
        final GenericVideoPlayerStateTracker stateTracker = mMediaPlayer.mStateTracker;
        // Saved so that, if the player rejects the seek, the tracker can be put back into the
        // state it had.
        final GenericVideoPlayerState previousState = stateTracker.mState;
        try {
            stateTracker.changeState(GenericVideoPlayerState.SEEKING);
            // The cached position is set before the seek call, so getCurrentPosition can reflect
            // the target while the seek is running.
            mMediaPlayer.mCachedPosition = position;
            mMediaPlayer.mMediaPlayer.seekTo(position);
        } catch (final IllegalStateException e) {
            DLog.exceptionf(e);
            mMediaPlayer.mStateTracker.changeState(previousState);
        }
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        // ATTACH uses a surface supplied by the caller. CREATE builds one inside the parent view.
        // AUDIO_ONLY sets no surface at all.
        switch(settings.mSurfaceHandlingMode) {
            case ATTACH:
                mMediaPlayer.mMediaPlayer.setSurface(settings.mSurface);
                break;
            case CREATE:
                try {
                    // Takes the permit that onCreated later releases, so a PREPARED transition
                    // waits for the surface. If interrupted, it logs and carries on without the
                    // permit.
                    mSurfaceSemaphore.acquire();
                } catch (InterruptedException e) {
                    DLog.exceptionf(e);
                }
                mParentViewGroup = settings.getParentView();
                // When enabled, the zoom calculator measures against the parent layout, and every
                // layout change of the parent resizes the surface.
                if (mIsDynamicVideoSurfaceResizeEnabled) {
                    mZoomCalculator.setParentLayoutOverride(mParentViewGroup);
                    mVideoSurfaceUpdater = new VideoSurfaceUpdater();
                    mParentViewGroup.addOnLayoutChangeListener(mVideoSurfaceUpdater);
                }
                mSurface.createAsync(mParentViewGroup, mSurfaceCreationListener, settings.mIsMediaOverlay, settings.getSystemUIFlags());
                break;
            case AUDIO_ONLY:
                DLog.warnf("AndroidVideoPlayer: Audio only surface handling mode, starting without a playback surface");
                break;
            default:
                // Any mode not handled above fails at once instead of playing without a defined
                // surface.
                throw new IllegalStateException(String.format(
                        Locale.US, "Please handle new surface handling mode %s", settings.mSurfaceHandlingMode.name()));
        }
    }

    @Override
    public void start() {
        try {
            final GenericVideoPlayerStateTracker stateTracker = mMediaPlayer.mStateTracker;
            final GenericVideoPlayerState state = stateTracker.mState;
            // Starting from PAUSED_DURING_BUFFERING does not call MediaPlayer.start. It only
            // returns to BUFFERING, which the listener reports as onStart plus a new buffer-start
            // event.
            if (state == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                stateTracker.changeState(GenericVideoPlayerState.BUFFERING);
            } else {
                // Only playback states may start. This exception, and any IllegalStateException
                // from the player, is caught and logged below, so start never throws to its
                // caller.
                if (!state.isPlayback()) {
                    throw new IllegalStateException("Not able to start from state: " + state);
                }
                mMediaPlayer.mMediaPlayer.start();
                mMediaPlayer.mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
            }
        } catch (final IllegalStateException e) {
            DLog.exceptionf(e);
        }
    }

    @Override
    public void terminatePlayback(final boolean async, final MediaException mediaException) {
        try {
            // stop is called only while the player is playing. Any state error is logged, and the
            // teardown below always runs.
            if (mMediaPlayer.mMediaPlayer.isPlaying()) {
                mMediaPlayer.mMediaPlayer.stop();
            }
        } catch (final IllegalStateException e) {
            DLog.exceptionf(e);
        }
        // TERMINATED is queued to the callback executor before shutdown. ExecutorService.shutdown
        // still runs tasks already submitted, so onStop is delivered.
        mMediaPlayer.mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);
        mMediaPlayer.mMediaPlayer.release();
        // Both fields must be set, because the updater exists only when dynamic resizing was
        // enabled in CREATE mode.
        if (mParentViewGroup != null && mVideoSurfaceUpdater != null) {
            mParentViewGroup.removeOnLayoutChangeListener(mVideoSurfaceUpdater);
            mParentViewGroup = null;
        }
        mSurface.destroy();
        mCallbackExecutor.shutdown();
    }

    /**
     * Reacts to layout changes by updating video surface size.
     */
    public class VideoSurfaceUpdater extends LayoutUpdater {

        public VideoSurfaceUpdater() {
        }

        @Override
        public void update() {
            // Called on each parent layout change, and resizes only while in a playback state.
            updateSurfaceDimensions();
        }
    }

    /**
     * Apply new surface dimensions based on video source width/height and the requested zoom level.
     */
    private void updateSurfaceDimensions() {
        // Outside playback states, size reports, zoom changes and layout changes leave the surface
        // unchanged.
        if (mMediaPlayer.mStateTracker.mState.isPlayback()) {
            int contentWidth;
            int contentHeight;
            try {
                // Dimensions are read fresh from the player, not from the last size report.
                contentWidth = mMediaPlayer.getVideoWidth();
                contentHeight = mMediaPlayer.getVideoHeight();
            } catch (final IllegalStateException e) {
                // MediaPlayer can throw here unexpectedly
                DLog.warnf("MediaPlayer threw unexpected IllegalStateException reading video dimensions: %s, unable to apply video dimensions to video surface", e);
                // If the dimensions cannot be read, the surface keeps its previous size.
                return;
            }

            DLog.logf("MediaPlayer content width=%d height=%d", contentWidth, contentHeight);
            // The aspect ratio is passed as -1.0, unlike the ratio computed in the size listener.
            mZoomCalculator.setVideoResolution(new VideoResolution(contentWidth, contentHeight, -1.0));
            // The region comes from the current zoom level of the experience controller, so a zoom
            // change and a size change go through the same calculation.
            final VideoRegion region = mZoomCalculator.getVideoRegion(mExperienceController.mZoomLevel);

            int zoomWidth = region.getWidth();
            int zoomHeight = region.getHeight();

            DLog.logf("MediaPlayer zoomed to width=%d height=%d", zoomWidth, zoomHeight);
            mSurface.setDimensions(zoomWidth, zoomHeight);
        }
    }

    /**
     * Implementation of PlaybackExperienceController for AndroidVideoPlayer.
     *
     * This is a limited-functionality implementation.
     */
    public final BasicExperienceController mExperienceController = new BasicExperienceController() {
        @Override
        public void setZoomLevel(final PlaybackZoomLevel zoomLevel) {
            // The new level is stored first, so the resize that follows uses it.
            super.setZoomLevel(zoomLevel);
            updateSurfaceDimensions();
        }

        @Override
        public void setVolume(final float volume) {
            // The same level is used for both channels.
            mMediaPlayer.mMediaPlayer.setVolume(volume, volume);
        }
    };
}
