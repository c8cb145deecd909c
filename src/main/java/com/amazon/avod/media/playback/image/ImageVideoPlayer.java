/*
 * Plays a still image as if it were timed video. prepareAsync parses the spec's URL and hands an
 * ImageDownloadRunnable to the shared executor. That task decodes the image into the mDrawables
 * cache and moves the state tracker to PREPARED. start posts UI work that installs the cached
 * drawable in mImageView, sizes and attaches the view, and arms a PausableCountDownTimer whose
 * expiry marks playback COMPLETED. pause, seekTo and getCurrentPosition all work from that timer's
 * remaining time against mDuration, and every state change goes through mStateTracker, whose
 * listener turns transitions into the player's notifications and callbacks.
 */
package com.amazon.avod.media.playback.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.threading.PausableCountDownTimer;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Video player that presents a still image (e.g. promotional images) as if it were video content.
 */
public class ImageVideoPlayer extends VideoPlayerBase {
    /**
     * Turns the drawable's intrinsic size into a view size for zoom levels other than NO_ZOOM; it
     * is built from the device configuration.
     */
    public final ZoomCalculator mZoomCalculator;
    /** Single element cache for downloaded images. */
    public final ArrayDeque<Drawable> mDrawables;
    /**
     * Shared executor that runs the image download and is also handed to the state tracker's
     * listener delegate.
     */
    public final ExecutorService mExecutorService;
    public final GenericVideoPlayerStateTracker mStateTracker;
    public final ImageView mImageView;
    /**
     * Measures the image's display time: its remaining time is the source of the playback
     * position, and its expiry completes playback.
     */
    public final PausableCountDownTimer mCountdownTimer;
    /**
     * Runs the part of start that touches mImageView and the parent view.
     */
    public final Handler mUiHandler;
    
    public VideoRenderingSettings mRenderingSettings;
    /**
     * Read by applyVideoDimensions; NO_ZOOM makes the view fill its parent.
     */
    public PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NO_ZOOM;

    /**
     * Set by the download task before it enters ERRORED, because the listener's ERRORED branch
     * requires it to be non-null.
     */
    public MediaErrorCode mLastError = null;
    /**
     * Total display time from the video specification, set in prepareAsync; the position and
     * duration getters need it set first.
     */
    public TimeSpan mDuration;
    /**
     * Target of the latest seek, reported with onSeekStart.
     */
    public TimeSpan mSeekToPosition;
    /**
     * Whether the image URL was local or remote, set in prepareAsync and passed to notifyPrepared.
     */
    public PlaybackDataSource mInitialDataSource;

    public ImageVideoPlayer(final MediaSystemSharedContext sharedContext) {
        super(new PlaybackListenerProxy());
        this.mUiHandler = Handlers.UIHandlerHolder.INSTANCE;
        this.mCountdownTimer = new PausableCountDownTimer();
        this.mImageView = new ImageView(sharedContext.getAppContext());

        this.mExecutorService = sharedContext.getExecutorService();
        this.mZoomCalculator = new ZoomCalculator(sharedContext.getDeviceConfiguration());
        this.mDrawables = new ArrayDeque<>();
        this.mStateTracker = new GenericVideoPlayerStateTracker();
        // Field initializers run before the constructor body, so mStateChangeListener is already
        // set here; it is wrapped in a delegate built with the executor service.
        this.mStateTracker.mListener = new GenericVideoPlayerStateTracker.AsynchronousStateChangeListenerDelegate(mExecutorService, mStateChangeListener);

        // Scaling is fixed here; only the view's layout size changes with zoom.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Maps each tracker transition to the matching callback; for PREPARED and PLAYING, the state
     * being left decides which callback fires.
     */
    public final GenericVideoPlayerStateTracker.StateChangeListener mStateChangeListener = new GenericVideoPlayerStateTracker.StateChangeListener() {
        @Override
        public void onStateChange(final GenericVideoPlayerState oldState, final GenericVideoPlayerState newState) {
            // The position is read from the countdown timer once per transition, so mDuration must
            // already be set.
            final PlaybackEventContext context = new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.IMAGE_PLAYER);

            switch (newState) {
                case UNINITIALIZED:
                    // No-Op
                    break;

                case PREPARING:
                    break;

                case PREPARED:
                    // Only the PREPARING to PREPARED step reports preparation, passing the data
                    // source chosen in prepareAsync.
                    if (oldState == GenericVideoPlayerState.PREPARING) {
                        notifyPrepared(mInitialDataSource);
                    }
                    break;

                case ERRORED:
                    // The download task assigns mLastError before entering ERRORED; without it
                    // this check throws.
                    Preconditions.checkState(mLastError != null);
                    notifyError(mLastError);
                    break;

                case PLAYING:
                    // One PLAYING state covers start, seek end and resume, and the previous state
                    // tells them apart.
                    if (oldState == GenericVideoPlayerState.PREPARED) {
                        mEventListenerProxy.onStart(context);
                    } else if (oldState == GenericVideoPlayerState.SEEKING) {
                        mEventListenerProxy.onSeekEnd(context);
                    } else if (oldState == GenericVideoPlayerState.PAUSED) {
                        mEventListenerProxy.onResume(context);
                    }
                    break;

                case PAUSED:
                    mEventListenerProxy.onPause(context);
                    break;

                case BUFFERING:
                    // The image is held whole in memory, so entering the buffering state is
                    // treated as an error.
                    throw new IllegalStateException("ImageVideoPlayer should never buffer.");

                case COMPLETED:
                    notifyCompleted();
                    break;

                case SEEKING:
                    // seekTo sets mSeekToPosition before it enters SEEKING.
                    mEventListenerProxy.onSeekStart(mSeekToPosition, context);
                    break;

                case TERMINATED:
                    mEventListenerProxy.onStop(context);
                    break;

                default:
                    throw new IllegalStateException("ImageVideoPlayer transitioned to an unknown state.");
            }
        }
    };

    /** Helper that contains the default state and behavior tied to rendering an image in the full bleed Now Playing view. */
    public void applyVideoDimensions() {
        // The drawable is installed by start's UI runnable; before then there is nothing to
        // measure.
        final Drawable drawable = mImageView.getDrawable();

        if (drawable == null) {
            // skip any sizing actions until we have a drawable set
            return;
        }

        // Without zoom the view fills the parent, and FIT_XY stretches the image to fill it.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (mZoomLevel != PlaybackZoomLevel.NO_ZOOM) {
            // The image's intrinsic pixel size is passed as the video resolution the calculator
            // zooms from.
            mZoomCalculator.setVideoResolution(new VideoResolution(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), -1.0));
            final VideoRegion region = mZoomCalculator.getVideoRegion(mZoomLevel);
            width = region.getWidth();
            height = region.getHeight();
        }

        // The view is centred in its parent whether it fills the parent or takes the zoom region's
        // size.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageView.setLayoutParams(params);
    }

    @Override
    public long getCurrentAbsolutePosition() {
        // There is no separate timeline, so the absolute position equals the relative one.
        return getCurrentPosition();
    }

    @Override
    public long getCurrentPosition() {
        // Elapsed time is the total display time minus what the countdown has left. For example, a
        // 10000 ms duration with 4000 ms remaining reports 6000 ms.
        return mDuration.getTotalMilliseconds() - mCountdownTimer.getRemainingTime();
    }

    @Override
    public long getCurrentPositionUTC() {
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in ImageVideoPlayer");
    }

    @Override
    public long getDuration() {
        return mDuration.getTotalMilliseconds();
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
    public int getBufferPercentage() {
        // The image is downloaded whole before PREPARED, so it is always reported as fully
        // buffered.
        return 100;
    }

    @Override
    public void pause() {
        // Pause the countdown, keeping the remaining time for the next start
        synchronized (mCountdownTimer.mLock) {
            // Only a running timer is frozen; a second pause leaves the stored remaining time
            // alone, though the PAUSED state change below still happens.
            if (mCountdownTimer.mState == PausableCountDownTimer.TimerState.RUNNING) {
                mCountdownTimer.mStopwatch.stop();
                mCountdownTimer.mTimer.cancel();
                // The remaining time, read after the stopwatch stops, becomes the duration that
                // start uses for the next CountDown.
                mCountdownTimer.mDuration = mCountdownTimer.getRemainingTime();
                mCountdownTimer.mState = PausableCountDownTimer.TimerState.PAUSED;
            }
        }
        mStateTracker.changeState(GenericVideoPlayerState.PAUSED);
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpec, final File videoFile) throws MediaException {
        // A missing duration fails here, before any state change.
        mDuration = Preconditions.checkNotNull(videoSpec.mDuration);
        mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
        // The timer starts loaded with the full duration, so the first start counts all of it
        // down.
        mCountdownTimer.set(mDuration.getTotalMilliseconds());
        final URL targetUrl;

        try {
            targetUrl = new URL(videoSpec.mUrl);
            // A local URL means the image is already on the device; any other URL counts as
            // streaming.
            mInitialDataSource = (UrlUtils.isLocal(targetUrl))
                    ? PlaybackDataSource.DOWNLOADED
                    : PlaybackDataSource.STREAMING;
        } catch (final MalformedURLException e) {
            // A malformed URL reaches the caller as a media exception, and no download is started.
            throw new GenericMediaException(e, StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR);
        }

        // Download and decode run off the calling thread; the task itself moves the tracker to
        // PREPARED or ERRORED.
        mExecutorService.execute(new ImageDownloadRunnable(targetUrl));
    }

    @Override
    public void seekTo(final long offset) {
        // Offsets past the end are rejected; an offset equal to the duration leaves zero time
        // remaining.
        Preconditions.checkArgument(mDuration.getTotalMilliseconds() >= offset);
        mSeekToPosition = TimeSpan.fromMilliseconds(offset);
        mStateTracker.changeState(GenericVideoPlayerState.SEEKING);

        final boolean wasRunning;
        synchronized (mCountdownTimer.mLock) {
            // Whether the timer was counting is read under its lock before cancel and set, so it
            // reflects the state before the seek.
            wasRunning = mCountdownTimer.mState == PausableCountDownTimer.TimerState.RUNNING;
        }
        mCountdownTimer.cancel();
        // The timer is set to the time left after the offset. For example, a 30000 ms duration
        // sought to 10000 ms leaves 20000 ms.
        mCountdownTimer.set(mDuration.getTotalMilliseconds() - offset);

        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
        // Only a seek made during running playback restarts the countdown, through start.
        if (wasRunning) {
            start();
        }
    }

    @Override
    public void seekToUTC(final long utcOffset) {
        throw new UnsupportedOperationException("seekToUTC is not supported in ImageVideoPlayer");
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        // Required before start, which reads the parent view from these settings.
        mRenderingSettings = Preconditions.checkNotNull(settings, "settings");
    }

    @Override
    public void start() {
        Preconditions.checkNotNull(mRenderingSettings, "setRenderingSettings must be called before starting playback.");
        // The parent view is resolved on the calling thread and captured for the UI runnable.
        final ViewGroup viewGroup = mRenderingSettings.getParentView();

        // View work is posted to the UI handler, while the PLAYING state change below is made
        // right away on the calling thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable;
                synchronized (mDrawables) {
                    // Taking and clearing the cache under its lock installs a downloaded image
                    // only once; later starts keep the drawable already on the view.
                    drawable = mDrawables.peek();
                    mDrawables.clear();
                }

                if (drawable != null) {
                    mImageView.setImageDrawable(drawable);
                }

                applyVideoDimensions();

                // The view is added only when it has no parent, so repeated starts after a pause
                // or seek do not add it twice.
                if (mImageView.getParent() == null) {
                    viewGroup.addView(mImageView);
                }

                // Start the countdown from its remaining time, completing playback when it runs out
                final TimerCompletionCallback callback = new TimerCompletionCallback();
                synchronized (mCountdownTimer.mLock) {
                    // Only a paused timer is armed, so a start while already running does not
                    // launch a second countdown.
                    if (mCountdownTimer.mState == PausableCountDownTimer.TimerState.PAUSED) {
                        mCountdownTimer.mStopwatch.reset();
                        mCountdownTimer.mState = PausableCountDownTimer.TimerState.RUNNING;
                        mCountdownTimer.mLatestTask = callback;
                        final long duration = mCountdownTimer.mDuration;
                        // The CountDown runs for the stored remaining time and invokes the
                        // completion callback when it ends.
                        mCountdownTimer.mTimer = new PausableCountDownTimer.CountDown(mCountdownTimer, duration, duration, callback);
                        mCountdownTimer.mStopwatch.start();
                        mCountdownTimer.mTimer.start();
                    }
                }
            }
        });

        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @Override
    public void terminatePlayback(final boolean error, final MediaException exception) {
        // The display countdown is cancelled before TERMINATED is reported.
        mCountdownTimer.cancel();
        mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);

        // start throws without rendering settings, so in that case no view was attached by it.
        if (mRenderingSettings != null) {
            final ViewGroup viewGroup = mRenderingSettings.getParentView();

            // Removal is posted to the parent view rather than done directly on the calling
            // thread.
            viewGroup.post(new Runnable() {
                @Override
                public void run() {
                    viewGroup.removeView(mImageView);
                }
            });
        }
    }

    /**
     * Helper to detect the end of the configured playback time.
     */
    public class TimerCompletionCallback implements Runnable {

        @Override
        public void run() {
            // Reached when the countdown runs out; the listener then calls notifyCompleted.
            mStateTracker.changeState(GenericVideoPlayerState.COMPLETED);
        }

    }

    /**
     * Executed in a background thread to download the image at the given {@link URL} to cache.
     */
    public class ImageDownloadRunnable implements Runnable {
        public final URL mURL;

        public ImageDownloadRunnable(final URL url) {
            this.mURL = url;
        }

        @Override
        public void run() {
            InputStream is = null;

            try {
                final URLConnection conn = mURL.openConnection();
                conn.connect();
                is = conn.getInputStream();

                final Drawable drawable = Drawable.createFromStream(is, null);

                if (drawable == null) {
                    // The downloaded data could not be decoded as an image
                    throw new IOException("Unable to decode image");
                }

                synchronized (mDrawables) {
                    // start takes the front element, which is the newest, and clears the rest.
                    mDrawables.addFirst(drawable);
                }

                // The image is cached before PREPARED is reported.
                mStateTracker.changeState(GenericVideoPlayerState.PREPARED);
            } catch (final IOException e) {
                // Connection failures and undecodable data both end here and are reported as a
                // network error. The code is set before ERRORED because the listener checks for
                // it.
                mLastError = StandardErrorCode.NETWORK_ERROR;
                mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
            } finally {
                // The stream is closed whether or not the download succeeded.
                Closeables.closeQuietly(is);
            }
        }
    }

    /**
     * Operations that do not fit a still image either throw or return empty values. Callers must
     * expect UnsupportedOperationException from audio track switching, failover, live window and
     * background calls.
     */
    public final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {
        @Override
        public void setRestrictPlaybackToBufferedContent(final boolean restrictToBufferedContent) {
            throw new UnsupportedOperationException("setRestrictPlaybackToBufferedContent not implemented for ImageVideoPlayer");
        }

        @Override
        public void setPlaybackSpeed(final float speed) {
            // Speed changes are only logged, so setting a speed does not fail.
            DLog.warnf("setPlaybackSpeed not implemented in ImageVideoPlayer");
        }

        @Override
        public void changeAudio(final String audioTrackId, final AudioFormat requestedAudioFormat, final String audioReason, final boolean continuePlayback) {
            throw new UnsupportedOperationException("ImageVideoPlayer: changeAudio not implemented.");
        }

        @Override
        public Optional<String> getAudioTrackId() {
            throw new UnsupportedOperationException("ImageVideoPlayer: getAudioTrackId not implemented.");
        }

        @Override
        public Set<String> getAvailableAudioLanguages() {
          return Collections.emptySet();
        }

        @Override
          public void startSubtitleDownload(String language) {}

        @Override
          public void onSubtitlesCallbackComplete() {}

        @Override
          public void stopSubtitleDownload() {}

        @Override
        public boolean isStreamingSubtitlesSupported() { return false; }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
          return Collections.emptySet();
        }

        @Override
          public void registerSubtitleListener(SubtitlesListener subtitlesListener) {}

        @Override
          public void deregisterSubtitleListener(SubtitlesListener subtitlesListener) {}

        @Override
        public Optional<String> getCurrentAudioLanguage() {
          return Optional.absent();
        }

        @Override
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            throw new UnsupportedOperationException("getVideoConfig() not supported for ImageVideoPlayer!");
        }

        @Override
        public void scaleVolume(final float scalingFactor) { }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            return Optional.absent();
        }

        @Override
        public void setZoomLevel(final PlaybackZoomLevel zoomLevel) {
            // The level is stored at once so getZoomLevel reflects it; the re-layout is posted
            // through the image view because it changes the view's layout params.
            mZoomLevel = zoomLevel;
            mImageView.post(new Runnable() {
                @Override
                public void run() {
                    applyVideoDimensions();
                }
            });
        }

        @Override
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Override
        public PlaybackMediaEventReporters getAloysiusReporter() {
            // This player has no reporter, so callers receive null.
            return null;
        }

        @Override
        public void setVideoPlayerInBackground(final boolean inBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported");
        }

        @Override
        public void setFailoverZigZagSpeed(int speed) {}
        
        @Override
        public void manuallyTriggerFailover(final FailoverType failoverType, final FailoverMode failoverMode) {
            throw new UnsupportedOperationException("ImageVideoPlayer: manuallyTriggerFailover() not implemented.");
        }

        @Override
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
            // Unlike the other unsupported calls, this one throws the checked
            // IllegalPlayerStateException declared by the interface.
            throw new IllegalPlayerStateException("getAudioTrackMetadataList not supported in ImageVideoPlayer");
        }

        @Override
        public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() {
            return Optional.absent();
        }

        @Override
        public Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(final String audioStreamID) {
            return Optional.absent();
        }
    };
}
