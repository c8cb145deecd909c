/*
 * Listens on a playback event bus and turns each event into calls on a listener proxy and on the
 * owning player, so the player's listeners see starts, stops, buffering, seeks, quality changes,
 * errors and restarts. Most forwarding depends on a flag that a restart-begin event clears and the
 * next playback-start event sets again; while it is clear, restart-specific buffer or audio-track
 * events replace the normal ones. A restart request works out a start position and asks the owner
 * to restart, sometimes after a timer delay. Either a later playback start (success) or a fatal
 * error (failure) closes the restart through onRestartEnd, using the cause stored at restart
 * begin. Status, pause and seek events also feed or reset the two performance evaluators.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusStallEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.AutoEvalPlayerPerformanceEvaluator;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.config.LiveKeyRotationConfig;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.AdCompletedEvent;
import com.amazon.avod.playback.event.playback.AdStartEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.playback.smoothstream.RestartEndEvent;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/** Maps playback events to {@link PlaybackListenerProxy} calls. */
public class EventAdapter {
    /**
     * Used only on the fatal error path, to turn the raw exception into the one reported to
     * listeners.
     */
    public final BaseDrmSystem mDrmSystem;
    public final PlaybackListenerProxy mListenerProxy;
    public final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Player that receives completion, error, restart and termination calls; its seeking,
     * restarting, wifi lock and cached language state is also written here.
     */
    public final AmazonVideoPlayer mOwner;
    public final DeviceRebootErrorConfig mDeviceRebootErrorConfig;
    public final AloysiusStallEventReporter mAloysiusStallEventReporter;
    public final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    public final AutoEvalPlayerPerformanceEvaluator mAutoEvalPlayerPerformanceEvaluator;
    public final EventAdapterConfig mConfig;

    /**
     * Starts true, is set false by a restart-begin event and true again by every playback-start
     * event; pause, resume, seek, status, time-data, error and prepared handlers ignore it.
     */
    public boolean mForwardPlaybackEvents;
    /**
     * Cause of the latest restart-begin event, read by onRestartEnd; it is null until the first
     * restart begins, but forwarding is only off after it has been set, so both callers that wait
     * for the flag to be off see it set.
     */
    public PlaybackRestartEvent mPlaybackRestartEvent;

    /**
     * @param drmSystem used for error translation
     * @param listenerProxy the target of events intended for the {@link PlaybackListener}.
     * @param playbackEventTransport used to register this instance to receive events.
     * @param owner the owner to notify on state changes
     * @param highFrameRatePlayerPerformanceEvaluator Used to evaluate whether or not a piece of content is playing back properly.
     * @param autoEvalPlayerPerformanceEvaluator Used to evaluate the quality of a player.
     * @param eventAdapterConfig Config options for the event adapter.
     * @param playbackMediaEventReporters Containing the stall event reporter.
     */
    public EventAdapter(
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackListenerProxy listenerProxy,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final AmazonVideoPlayer owner,
            @Nonnull final DeviceRebootErrorConfig deviceRebootErrorConfig,
            @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
            @Nonnull final AutoEvalPlayerPerformanceEvaluator autoEvalPlayerPerformanceEvaluator,
            @Nonnull final EventAdapterConfig eventAdapterConfig,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        mDrmSystem = drmSystem;
        mListenerProxy = listenerProxy;
        mPlaybackEventTransport = playbackEventTransport;
        // From this call the transport can invoke the subscribe handlers, although the fields
        // assigned below still hold their defaults at this point.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mOwner = owner;
        mDeviceRebootErrorConfig = deviceRebootErrorConfig;
        // checkNotNull throws a NullPointerException carrying the given name if the argument is
        // null; the earlier collaborators rely on the @Nonnull annotations instead.
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        mAutoEvalPlayerPerformanceEvaluator = Preconditions.checkNotNull(autoEvalPlayerPerformanceEvaluator, "autoEvalPlayerPerformanceEvaluator");
        mForwardPlaybackEvents = true;
        mConfig = Preconditions.checkNotNull(eventAdapterConfig, "eventAdapterConfig");
        // Only the stall reporter is kept from the reporters bundle; it is used when a restart
        // begins.
        mAloysiusStallEventReporter = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters").getAloysiusStallEventReporter();
    }

    /**
     * Wraps the event's timestamp in milliseconds with the main-player tag; for example, an event
     * stamped at 90 seconds yields a context with time 90000.
     */
    public final PlaybackEventContext getEventContext(final PlaybackEvent event) {
        return new PlaybackEventContext(event.mEventTimeStamp.getTotalMilliseconds(), PlaybackEventContext.PlayerType.MAIN_PLAYER);
    }

    @VisibleForTesting
    @Subscribe
    public void handleAdCompletedEvent(@Nonnull final AdCompletedEvent ignored) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAdPlaybackCompleted();
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleAdStartEvent(@Nonnull final AdStartEvent ignored) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAdPlaybackPlaying();
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleAudioQualityChangeEvent(@Nonnull final AudioQualityChangeEvent audioQualityChangeEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAudioQualityChanged(audioQualityChangeEvent.getBitrate(), audioQualityChangeEvent.getAudioFormat(), getEventContext(audioQualityChangeEvent));
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleBufferStartEvent(@Nonnull final BufferStartEvent event) {
        if (mForwardPlaybackEvents) {
            // Buffering that starts inside the already cached region is not reported, so listeners
            // see only buffering that needs new data.
            if (!event.isInCachedRegion()) {
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, this.getEventContext(event), event.getBufferingAnalysis());
            }
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleBufferStatusEvent(@Nonnull final BufferStatusEvent bufferStatusEvent) {
        if (mForwardPlaybackEvents) {
            // Progress is reported on every status event, whatever the cache state.
            mListenerProxy.onBufferProgress(bufferStatusEvent.getProgressPercent());

            // Only a change in cache state produces a buffer event: leaving the cache starts one
            // with no analysis, entering it ends one, and staying in the same state sends nothing
            // more.
            if (!bufferStatusEvent.wasInCachedRegion() && bufferStatusEvent.isInCachedRegion()) {
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, this.getEventContext(bufferStatusEvent));
            } else if (bufferStatusEvent.wasInCachedRegion() && !bufferStatusEvent.isInCachedRegion()) {
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, this.getEventContext(bufferStatusEvent), null);
            }
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleBufferStopEvent(@Nonnull final BufferStopEvent event) {
        if (mForwardPlaybackEvents) {
            // Uses the same cached-region test as the start handler, so start and end events
            // arrive in pairs.
            if (!event.isInCachedRegion()) {
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, this.getEventContext(event));
            }
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleCompletedEvent(@Nonnull final PlaybackCompletedEvent playbackCompletedEvent) {
        if (mForwardPlaybackEvents) {
            // End the event instead of completing playback when the close player signal drove completion.
            if (mConfig.shouldJitterClosePlayerSignal() && playbackCompletedEvent.isPlayerCloseDriven()) {
                DLog.errorf("Jittering playback completed based on close player signal");
                mListenerProxy.onEventEnd();
                return;
            }
            // End the event instead of completing playback at the last frame of a static live manifest.
            if (mConfig.shouldJitterStaticManifestEnd() && !playbackCompletedEvent.mContentSessionContext.mManifest.isDynamic()
                    && playbackCompletedEvent.mContentSessionContext.mVideoSpec.isLiveStream()) {
                DLog.errorf("Jittering playback completed based on last frame in static live manifest");
                mListenerProxy.onEventEnd();
                return;
            }
            mOwner.notifyCompleted();
        }
    }

    @Subscribe
    public void handleErrorEvent(@Nonnull final FatalPlaybackErrorEvent playbackErrorEvent) {
        @SuppressWarnings("deprecation")
        final MediaException initialException = playbackErrorEvent.getPlaybackException();
        // The translated exception is only used for the listener report and the log; termination
        // below uses the initial one.
        final MediaException finalException = mDrmSystem.handlePossibleAutoResetException(initialException);

        DLog.errorf("MediaException caught!  initial exception: %s, translated to: %s", initialException, finalException);

        // If onward propagation was disabled due to an ongoing restart, close out the ongoing restart.
        if (!mForwardPlaybackEvents) {
            // A restart was in progress and is closed as a failure, which posts
            // RestartEndEvent(false) and sends the closing buffer or audio-track events for its
            // cause; the forwarding flag stays false afterwards.
            onRestartEnd(false);
        }

        // Notify the listener of the error
        mOwner.notifyError(mDeviceRebootErrorConfig.getPlaybackError(finalException));

        // Terminate, passing in the original exception rather than the translated one
        @SuppressWarnings("deprecation")
        final MediaException exception = initialException;
        // Termination comes after the error notification, so listeners learn the error before the
        // player shuts down.
        mOwner.terminate(false, exception);
    }

    @VisibleForTesting
    @Subscribe
    public void handleInitialLoadingEvent(@Nonnull final InitialLoadingEvent ignored) {
        if (mForwardPlaybackEvents) {
            // Opens the initial-loading buffer period that handlePlaybackStartEvent closes.
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, this.getEventContext(ignored), null);
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleLiveTimeWindowRestrictedEvent(@Nonnull final LiveTimeWindowRestrictedEvent ignored) {
        if (mForwardPlaybackEvents) {
            throw null;
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handlePauseEvent(@Nonnull final PauseEvent ignored) {
        // Pause is forwarded even while a restart is in progress.
        this.mListenerProxy.onPause(this.getEventContext(ignored));

        // reset the previous timestamp when the player is being paused
        this.mAutoEvalPlayerPerformanceEvaluator.mLastEventTimeStamp = null;
        this.mAutoEvalPlayerPerformanceEvaluator.mLastTotalFrameDropCount = 0;
    }

    @VisibleForTesting
    @Subscribe
    public void handlePlaybackMetadataAvailableEvent(@Nonnull final PlaybackMetadataAvailableEvent playbackMetadataAvailableEvent) {
        // A config value lets content metadata through even while forwarding is off during a
        // restart.
        if (mDeviceRebootErrorConfig.mForwardPlaybackMetadataAvailableEventDuringRestart.getValue() || mForwardPlaybackEvents) {
            mListenerProxy.onContentMetadataAvailable(playbackMetadataAvailableEvent.mAvailableResolutions, playbackMetadataAvailableEvent.getVideoFramerateFps());
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handlePlaybackRightsValidatedEvent(@Nonnull final PlaybackRightsValidatedEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onPlaybackRightsValidated(event.getPlaybackAuthorityId(), event.getSessionToken());
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent ignored) {
        if (mForwardPlaybackEvents) {
            final PlaybackEventContext eventContext = this.getEventContext(ignored);
            // The initial-loading buffer is closed before onStart, so listeners see loading end
            // before playback starts.
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, eventContext);
            mListenerProxy.onStart(eventContext);
            mListenerProxy.onDynamicRangeChange(ignored.isHdr());

            // The owner's own listener proxy gets onStarted with the session's data source,
            // separate from mListenerProxy.
            final PlaybackDataSource dataSource = mOwner.mPlaybackSession.getDataSource();
            DLog.logf("Notifying started.");
            mOwner.mEventListenerProxy.onStarted(dataSource);
        }

        // A start that arrives while forwarding is off is the first start after a restart; the
        // block above was skipped, so listeners get the restart-success path instead of onStart.
        // onRestartEnd runs before the flag is set back to true.
        if (!mForwardPlaybackEvents) {
            onRestartEnd(true);
        }

        // re-enable forwarding of playback events
        mForwardPlaybackEvents = true;
    }

    @VisibleForTesting
    @Subscribe
    public void handlePlaybackStopEvent(@Nonnull final PlaybackStopEvent ignored) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onStop(this.getEventContext(ignored));
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handlePreparedEvent(@Nonnull final PlaybackLoadedEvent ignored) {
        // A loaded event that arrives after termination is dropped before any owner state is
        // touched.
        if (mOwner.mIsTerminated) {
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s", mOwner);
            return;
        }

        mOwner.mIsSeeking = false;
        // The wifi lock is only taken when the content is not fully downloaded from position zero,
        // so local playback of complete downloads runs without it.
        if (!mOwner.mPlaybackSession.getContentSession().isFullyDownloadedFromNanos(0L)) {
            mOwner.mWifiLock.set(mOwner.mPowerLockFactory.newWifiLock("VideoPlayerWifiLock"));
        }

        final ContentSession contentSession = mOwner.mPlaybackSession.getContentSession();
        // The language is only cached outside a restart and when a content session exists; if the
        // session throws IllegalStateException while being rebuilt, the earlier cached value is
        // kept.
        if (!mOwner.isRestarting() && contentSession != null) {
            try {
                final String language = contentSession.getContext().mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex
                        .getLanguage();
                mOwner.mCachedLanguage.set(Optional.fromNullable(language));
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached language.");
            }
        }
    }

    @Subscribe
    public void handleRequestRestartEvent(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        // Start-time choice, worked by case: key rotation always uses the event's restart time;
        // origin failover with a positive restart time uses the current position for non-live
        // content, the current UTC position for live content when UTC restarts are enabled, and
        // the event time otherwise; every other case, including failover with restart time 0, uses
        // UTC for live content with UTC restarts enabled and the current position otherwise.
        final int restartType = playbackRestartEvent.getType();
        final TimeSpan startTime;
        if (restartType == PlaybackRestartEvent.LIVE_KEY_ROTATION) {
            startTime = TimeSpan.fromMilliseconds(playbackRestartEvent.mRestartTimeMillis);
        } else if (restartType == PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER && playbackRestartEvent.mRestartTimeMillis > 0L) {
            if (!mOwner.mVideoSpecification.get().isLiveStream()) {
                startTime = mOwner.getCurrentPositionAsTimeSpan();
            } else if (mOwner.mPlayerRestartConfig.isUTCBasedRestartEnabled()) {
                startTime = TimeSpan.fromMilliseconds(mOwner.getCurrentPositionUTC());
            } else {
                startTime = TimeSpan.fromMilliseconds(playbackRestartEvent.mRestartTimeMillis);
            }
        } else if (mOwner.mPlayerRestartConfig.isUTCBasedRestartEnabled() && mOwner.mVideoSpecification.get() != null
                && mOwner.mVideoSpecification.get().isLiveStream()) {
            startTime = TimeSpan.fromMilliseconds(mOwner.getCurrentPositionUTC());
        } else {
            startTime = mOwner.getCurrentPositionAsTimeSpan();
        }

        // The restart specification copies the current one and overrides only the start time and
        // the video region.
        final VideoSpecification.Builder builder = new VideoSpecification.Builder(mOwner.mVideoSpecification.get());
        builder.mStartTime = startTime;
        builder.mVideoRegion = mOwner.mVideoRegion;
        final VideoSpecification restartSpecification = builder.build();

        if (playbackRestartEvent.getType() == PlaybackRestartEvent.LIVE_KEY_ROTATION) {
            // Delay the restart until the restart time, capped by the configured maximum delay
            final long currentPosition = mOwner.getCurrentPosition();
            // Example: with a restart time of 125000 ms, a current position of 120000 ms and a
            // configured cap of 10000 ms, the delay is min(max(0, 5000), 10000) = 5000 ms; a
            // position already past the restart time gives 0, and a gap of 30000 ms is capped to
            // 10000.
            final long delayMillis = Math.min(Math.max(0L, playbackRestartEvent.mRestartTimeMillis - currentPosition),
                    LiveKeyRotationConfig.SingletonHolder.INSTANCE.mMaxLiveKeyRotationRestartDelayMillis.getValue());
            final Timer timer = new Timer();
            // The restart runs on the Timer's own background thread, not on the thread that
            // delivered this event; cancelling the timer after the run lets that thread end.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mOwner.restart(restartSpecification, playbackRestartEvent);
                    timer.cancel();
                }
            }, delayMillis);
        } else {
            // Every other restart type restarts right away, inside this handler.
            mOwner.restart(restartSpecification, playbackRestartEvent);
        }
    }

    @Subscribe
    public void handleRestartBeginEvent(@Nonnull final RestartBeginEvent restartBeginEvent) {
        final PlaybackEventContext.PlayerType playerType = PlaybackEventContext.PlayerType.MAIN_PLAYER;
        DLog.logf("Event adapter received RestartBeginEvent of type " + restartBeginEvent.mCause.getTypeString());
        // Forwarding stops, the owner is marked as restarting and the cause is stored, in that
        // order, before any listener call; onRestartEnd later relies on the stored cause.
        mForwardPlaybackEvents = false;
        mOwner.mIsRestarting.set(true);
        mPlaybackRestartEvent = restartBeginEvent.mCause;
        switch (mPlaybackRestartEvent.getType()) {
            case PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER:
                // Restart buffer events carry the owner's current position, not the event
                // timestamp.
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), playerType), null);
            break;
            case PlaybackRestartEvent.LIVE_KEY_ROTATION:
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), playerType), null);
            break;
            case PlaybackRestartEvent.AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.AUDIO_TRACK_AND_FORMAT_CHANGE:
                final List<String> oldSpecAudioTrackIds = restartBeginEvent.mOldSpec.mAudioTrackIds;
                final List<String> newSpecAudioTrackIds = restartBeginEvent.mNewSpec.mAudioTrackIds;
                // Only the first track id of each specification is reported; an empty list becomes
                // an absent value.
                final Optional<String> oldAudioTrack = oldSpecAudioTrackIds.size() == 0 ?
                    Optional.<String>absent() : Optional.of(oldSpecAudioTrackIds.get(0));
                final Optional<String> newAudioTrack = newSpecAudioTrackIds.size() == 0 ?
                    Optional.<String>absent() : Optional.of(newSpecAudioTrackIds.get(0));

                mListenerProxy.onAudioTrackChangeStarted(oldAudioTrack, newAudioTrack);
                break;
            default:
                // SUPPRESS CHECKSTYLE No Default
                break;
        }

        final String restartTypeString = mPlaybackRestartEvent.getTypeString();
        // Whether a restart counts as a stall is decided per restart type string by the reporting
        // config.
        if (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldBeReportedToAloysius(restartTypeString)) {
            mAloysiusStallEventReporter.reportStallEvent(mPlaybackRestartEvent);
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleResumeEvent(@Nonnull final ResumeEvent ignored) {
        // Resume is forwarded even while a restart is in progress.
        this.mListenerProxy.onResume(this.getEventContext(ignored));
    }

    @VisibleForTesting
    @Subscribe
    public void handleSeekEndEvent(@Nonnull final SeekEndEvent ignored) {
        // The seeking flag is cleared before anything is reported.
        mOwner.mIsSeeking = false;

        final PlaybackEventContext eventContext = this.getEventContext(ignored);
        // The seek buffer period is only closed when the seek did not land in the cache, matching
        // the test in handleSeekStartEvent.
        if (!ignored.isInCachedRegion()) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, eventContext);
        }

        mListenerProxy.onSeekEnd(eventContext);
    }

    @VisibleForTesting
    @Subscribe
    public void handleSeekStartEvent(@Nonnull final SeekStartEvent seekStartEvent) {
        final PlaybackEventContext eventContext = this.getEventContext(seekStartEvent);
        if (!seekStartEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, eventContext, null);
        }

        // onSeekStart gets the seek's target timestamp, while the event context holds the time the
        // event was stamped.
        mListenerProxy.onSeekStart(seekStartEvent.getTargetTimestamp(), eventContext);

        // reset the previous timestamp when player is seeking
        this.mAutoEvalPlayerPerformanceEvaluator.mLastEventTimeStamp = null;
        this.mAutoEvalPlayerPerformanceEvaluator.mLastTotalFrameDropCount = 0;
    }

    @VisibleForTesting
    @Subscribe
    public void handleSeekUpdateEvent(@Nonnull final SeekUpdateEvent seekUpdateEvent) {
        final PlaybackBufferEventType bufferEventType = PlaybackBufferEventType.SEEK;
        final PlaybackEventContext eventContext = this.getEventContext(seekUpdateEvent);
        // Only a change in cache state during a seek opens or closes a seek buffer period; moving
        // within the cache or outside it sends nothing.
        if (seekUpdateEvent.wasInCachedRegion() && !seekUpdateEvent.isInCachedRegion()) {
            // seek performed "out of" cache
            mListenerProxy.sendBufferStartEvent(bufferEventType, eventContext, null);
        } else if (!seekUpdateEvent.wasInCachedRegion() && seekUpdateEvent.isInCachedRegion()) {
            // seek performed "into" cache
            mListenerProxy.sendBufferEndEvent(bufferEventType, eventContext);
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleStatusEvent(@Nonnull final StatusEvent statusEvent) {
        Preconditions.checkNotNull(statusEvent, "StatusEvent");
        // Both evaluators are fed before the time update; the nanosecond render time is truncated
        // to milliseconds, so 1,500,999,999 ns is reported as 1500 ms.
        mHighFrameRatePlayerPerformanceEvaluator.processPerformanceData(statusEvent.mEventTimeStamp, statusEvent.getRendererPerformanceData());
        mAutoEvalPlayerPerformanceEvaluator.processPerformanceData(statusEvent);
        mListenerProxy.onTimeDataChange(TimeUnit.MILLISECONDS.convert(statusEvent.getLastRenderedTimestampNS(), TimeUnit.NANOSECONDS));
    }

    @VisibleForTesting
    @Subscribe
    public void handleTimeDataChangeEvent(@Nonnull final TimeDataChangeEvent timeDataChangeEvent) {
        Preconditions.checkNotNull(timeDataChangeEvent, "timeDataChangeEvent");
        // Unlike status events, this passes the playback position in milliseconds straight through
        // without feeding the evaluators.
        mListenerProxy.onTimeDataChange(timeDataChangeEvent.getPlaybackCurrentPositionInMs());
    }

    @VisibleForTesting
    @Subscribe
    public void handleVideoQualityChangeEvent(@Nonnull final VideoQualityChangeEvent videoQualityChangeEvent) {
        // Quality changes are dropped while a restart is in progress.
        if (mForwardPlaybackEvents) {
            mListenerProxy.onVideoQualityChanged(
                    videoQualityChangeEvent.getBitrate(),
                    videoQualityChangeEvent.getCurrentResolution(),
                    videoQualityChangeEvent.getAvailableResolutions(),
                    getEventContext(videoQualityChangeEvent));
        }
    }

    /**
     * Closes the current restart; handlePlaybackStartEvent passes true and the fatal error handler
     * passes false. Only success clears the owner's restarting flag and reports onRestartSuccess,
     * and this method never changes mForwardPlaybackEvents. It needs mPlaybackRestartEvent to be
     * set, which a prior restart-begin event ensures.
     */
    public final void onRestartEnd(final boolean isRestartCompleted) {
        final PlaybackEventContext.PlayerType playerType = PlaybackEventContext.PlayerType.MAIN_PLAYER;

        if (isRestartCompleted) {
            mOwner.mIsRestarting.set(false);
            mOwner.mEventListenerProxy.onRestartSuccess();
        }

        // Post restart end event to the transport
        mPlaybackEventTransport.postEvent(new RestartEndEvent(isRestartCompleted));

        switch (mPlaybackRestartEvent.getType()) {
            case PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER:
                // Closes the buffer period that handleRestartBeginEvent opened for the same cause,
                // at the current position.
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                    new PlaybackEventContext(mOwner.getCurrentPosition(), playerType));
            break;
            case PlaybackRestartEvent.LIVE_KEY_ROTATION:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION,
                    new PlaybackEventContext(mOwner.getCurrentPosition(), playerType));
            break;
            case PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_BUFFER:
               // For an audio adaptation set change, a BufferStopEvent at the current position is
               // posted to the transport, not sent straight to the listener, so it goes through
               // the same subscribers as any other buffer stop.
               mPlaybackEventTransport.postEvent(new BufferStopEvent(
                   TimeSpan.fromMilliseconds(this.mOwner.getCurrentPosition()), false));
               break;
            case PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_SEEK:
               // The synthetic seek runs from the position before the restart to the current one,
               // and carries the audio track recreation cause name.
               mPlaybackEventTransport.postEvent(new SeekEndEvent(
                   TimeSpan.fromMilliseconds(mPlaybackRestartEvent.getTimeBeforeRestartMillis()),
                   TimeSpan.fromMilliseconds(this.mOwner.getCurrentPosition()),
                   false,
                   SeekAction.SeekCause.AUDIO_TRACK_RECREATION.name()));
               break;
            case PlaybackRestartEvent.AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.AUDIO_TRACK_AND_FORMAT_CHANGE:
                // The status follows the argument, so a restart closed by a fatal error reports
                // FAILURE to audio-track listeners.
                mListenerProxy.onAudioTrackChangeCompleted(
                    isRestartCompleted ? AudioTrackChangeListener.Status.SUCCESS : AudioTrackChangeListener.Status.FAILURE
                );
                break;
            default:
                // SUPPRESS CHECKSTYLE No Default
            break;
        }
    }

    @VisibleForTesting
    @Subscribe
    public void handleErrorEvent(@Nonnull final RetriablePlaybackErrorEvent errorEvent) {
        // Only the three buffering-restriction codes are handled; any other retriable error is
        // ignored here.
        final MediaException initialException = errorEvent.getPlaybackException();
        final MediaInternalErrorCode errorCode = initialException.getErrorCode();

        // Certain buffering errors are reported as data connection or buffered-content restriction errors
        if (errorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION
            || errorCode == PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED
            || errorCode == PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED) {
            Preconditions.checkNotNull(initialException, "initialException");
            Preconditions.checkNotNull(errorCode, "errorCode");

            final PVDownloadPlayerShim download = mOwner.mPlaybackSession.getDownload();
            // A download marked DOWNLOADED should never need to buffer, so buffering here means
            // files are missing on disk; it is escalated as a fatal FILE_MISSING error at the
            // current position, with no consumption id when there is no content session.
            if (download != null && download.getState() == UserDownloadState.DOWNLOADED) {
                final ContentException contentException = new ContentException(ContentException.ContentError.FILE_MISSING,
                        "Download info indicated fully downloaded content, but not all content is present on disk (encountered buffering before end of content).",
                        null, null);
                final ContentSession contentSession = mOwner.mPlaybackSession.getContentSession();
                mOwner.mPlaybackEventTransport.postEvent(new FatalPlaybackErrorEvent(mOwner.getCurrentPositionAsTimeSpan(),
                        contentException, initialException.getMessage(),
                        contentSession != null ? contentSession.getConsumptionId() : null));
            } else if (errorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
                mOwner.notifyError(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
            } else if (download != null) {
                mOwner.notifyError(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            } else {
                mOwner.notifyError(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            }
        }
    }

    @Subscribe
    public void handleErrorEvent(@Nonnull final PlaybackNeedsTerminationEvent playbackNeedsTerminationEvent) {
        Preconditions.checkNotNull(playbackNeedsTerminationEvent, "event");
        DLog.logf("terminating playback based on PlaybackNeedsTerminationEvent with cause %s", playbackNeedsTerminationEvent.getMediaException());
        // This path terminates with the event's exception directly, without the DRM translation or
        // the listener error notification used for fatal errors.
        mOwner.terminate(false, playbackNeedsTerminationEvent.getMediaException());
    }
}
