/*
 * Turns playback events posted on a transport into calls on a listener proxy and on the owning
 * SmoothStreamingVideoPlayer, whose fields several handlers read and write directly. Each
 * @Subscribe method handles one event type. The mForwardPlaybackEvents flag ties them together:
 * handleRestartBeginEvent clears it and stores the restart cause. The restart then ends in
 * onRestartEnd, reached either as a success from handlePlaybackStartEvent, which turns forwarding
 * back on, or as a failure from the fatal error handler. handleRequestRestartEvent works out a new
 * start time and restarts the owner, either at once or through a timer for key rotation. One-shot
 * flags keep the initial loading, prepared and started notifications to a single report each.
 */
package com.amazon.avod.playback.smoothstream;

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
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
public class EventAdapter {
    /**
     * Player that owns this adapter; handlers update its restarting, prepared, seeking and
     * language state, and read its session and position.
     */
    private final SmoothStreamingVideoPlayer mOwner;
    private final BaseDrmSystem mDrmSystem;
    private final PlaybackListenerProxy mListenerProxy;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final DeviceRebootErrorConfig mDeviceRebootErrorConfig;
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    private final AutoEvalPlayerPerformanceEvaluator mAutoEvalPlayerPerformanceEvaluator;
    /**
     * Supplies the two jitter switches checked when playback completes.
     */
    private final EventAdapterConfig mConfig;
    private final AloysiusStallEventReporter mAloysiusStallEventReporter;

    /**
     * What follows is a series of variables that are mutable by event handlers
     * inside this class. They should be set to reasonable values initially and
     * only modified by the appropriate event handler.
     */

    /**
     * Boolean flag used to determine whether the Video Player should forward
     * events to the {@link PlaybackListenerProxy}. This is set to false when
     * a {@link RestartBeginEvent} is received, and is set back to true when
     * a {@link com.amazon.avod.playback.event.playback.PlaybackStartEvent} is generated.
     */
    private boolean mForwardPlaybackEvents;

    /**
     * Each of these three flags becomes true the first time its event is reported, and nothing in
     * this class clears them. So initial loading, prepared and started reach listeners at most
     * once per adapter, even across restarts.
     */
    private boolean mHasSentPlaybackLoadedEvent;
    private boolean mHasSentPlaybackStartEvent;
    private boolean mHasSentInitialLoadingEvent;

    /**
     * Cause of the restart in progress, set by handleRestartBeginEvent and read by onRestartEnd.
     * It is null until the first RestartBeginEvent. onRestartEnd is only called while forwarding
     * is off, which only that handler causes, so the field is set by then.
     */
    @Nullable
    private PlaybackRestartEvent mPlaybackRestartEvent;

    public EventAdapter(@Nonnull final BaseDrmSystem drmSystem,
                        @Nonnull final PlaybackListenerProxy listenerProxy,
                        @Nonnull final PlaybackEventTransport eventTransport,
                        @Nonnull final SmoothStreamingVideoPlayer owner,
                        @Nonnull final DeviceRebootErrorConfig deviceRebootErrorConfig,
                        @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
                        @Nonnull final AutoEvalPlayerPerformanceEvaluator autoEvalPlayerPerformanceEvaluator,
                        @Nonnull final EventAdapterConfig eventAdapterConfig,
                        @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) {
        mDrmSystem = drmSystem;
        mListenerProxy = listenerProxy;
        mPlaybackEventTransport = eventTransport;
        // Hands this object to the transport so its @Subscribe methods receive posted events. With
        // Guava's @Subscribe, dispatch is chosen by parameter type, which is why the three
        // handleErrorEvent overloads can coexist.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mOwner = owner;

        mDeviceRebootErrorConfig = deviceRebootErrorConfig;
        mHighFrameRatePlayerPerformanceEvaluator =
                Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        mAutoEvalPlayerPerformanceEvaluator =
                Preconditions.checkNotNull(autoEvalPlayerPerformanceEvaluator, "autoEvalPlayerPerformanceEvaluator");

        // Outside a restart, events are forwarded. Only handleRestartBeginEvent turns this off,
        // and only handlePlaybackStartEvent turns it back on.
        mForwardPlaybackEvents = true;

        this.mConfig = Preconditions.checkNotNull(eventAdapterConfig, "eventAdapterConfig");
        this.mAloysiusStallEventReporter = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters")
                .getAloysiusStallEventReporter();
    }

    /**
     * Convenience method to fill the <code>PlaybackEventContext</code> object with current timestamp.
     * The player type is hard coded as the main player.
     */
    private PlaybackEventContext getEventContext(@Nonnull final PlaybackEvent playbackEvent) {
        // Listeners get the event's own timestamp in milliseconds, not the player's current
        // position. onRestartEnd differs: it builds its contexts from mOwner.getCurrentPosition().
        return new PlaybackEventContext(playbackEvent.mEventTimeStamp.getTotalMilliseconds(), PlaybackEventContext.PlayerType.MAIN_PLAYER);
    }

    /**
     * Helper method to send the PlaybackRestartEnd-related events at the end
     * of the restart process.
     *
     * @param newSpecSeekSuccess Indicates whether the restart with the new specifications succeeded.
     */
    private void onRestartEnd(final boolean newSpecSeekSuccess) {
        // The restart type decides which notification below closes what handleRestartBeginEvent
        // opened for the same type.
        final int type = this.mPlaybackRestartEvent.getType();
        // On success, clear the restarting flag and notify the owner's listener
        if (newSpecSeekSuccess) {
            // Only success clears the owner's restarting flag. On failure the flag stays set, and
            // the fatal error handler goes on to terminate the player.
            mOwner.mIsRestarting.set(false);
            mOwner.mEventListenerProxy.onRestartSuccess();
        }

        // RestartEndEvent is posted for both outcomes, before the type-specific notifications.
        mPlaybackEventTransport.postEvent(new RestartEndEvent(newSpecSeekSuccess));

        // Propagate restart end cause information to event listeners, keyed by the restart type code
        switch (type) {
            case PlaybackRestartEvent.AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.AUDIO_TRACK_AND_FORMAT_CHANGE:
                // Pairs with onAudioTrackChangeStarted sent at restart begin. For example, a
                // failed AUDIO_TRACK_CHANGE restart reports FAILURE.
                mListenerProxy.onAudioTrackChangeCompleted(
                        newSpecSeekSuccess ? AudioTrackChangeListener.Status.SUCCESS : AudioTrackChangeListener.Status.FAILURE);
                break;
            case PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER:
                // Closes the LIVE_ORIGIN_FAILOVER buffering that handleRestartBeginEvent started,
                // stamped with the owner's current position.
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), PlaybackEventContext.PlayerType.MAIN_PLAYER));
                break;
            case PlaybackRestartEvent.LIVE_KEY_ROTATION:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), PlaybackEventContext.PlayerType.MAIN_PLAYER));
                break;
            case PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_BUFFER:
                // Posted through the transport, so subscribers such as handleBufferStopEvent see
                // it, rather than going to the listener directly.
                mPlaybackEventTransport.postEvent(new BufferStopEvent(
                        TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()), false /* isInCachedRegion */));
                break;
            case PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_SEEK:
                // Reports a seek from the position saved before the restart to the current
                // position, tagged with the audio track recreation cause.
                mPlaybackEventTransport.postEvent(new SeekEndEvent(TimeSpan.fromMilliseconds(mPlaybackRestartEvent.mTimeBeforeRestartMillis),
                        TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()), false, /* isInCachedRegion */
                        SeekAction.SeekCause.AUDIO_TRACK_RECREATION.name()));
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void handleAdCompletedEvent(final AdCompletedEvent event) {
        // Like most handlers here, this drops the event while a restart is in progress.
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAdPlaybackCompleted();
        }
    }

    @Subscribe
    public void handleAdStartEvent(final AdStartEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAdPlaybackPlaying();
        }
    }

    @Subscribe
    public void handleAudioQualityChangeEvent(final AudioQualityChangeEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAudioQualityChanged(event.getBitrate(), event.mAudioFormat, getEventContext(event));
        }
    }

    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent event) {
        if (mForwardPlaybackEvents) {
            // Buffering that starts inside the cached region isn't reported here; cached-region
            // transitions are reported by handleBufferStatusEvent.
            if (!event.mIsInCachedRegion) {
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(event),
                        event.mBufferingAnalysis);
            }
        }
    }

    @Subscribe
    public void handleBufferStatusEvent(final BufferStatusEvent event) {
        if (mForwardPlaybackEvents) {
            // Progress is always sent while forwarding. A buffer start or end follows only when
            // the cached-region state changed: leaving the region starts buffering, entering it
            // ends buffering, and no change sends progress alone.
            mListenerProxy.onBufferProgress(event.getProgressPercent());

            if (!event.mOldInCachedRegion && event.mNewInCachedRegion) {
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(event));
            } else if (event.mOldInCachedRegion && !event.mNewInCachedRegion) {
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(event),
                        null /*bufferingAnalysis*/);
            }
        }
    }

    @Subscribe
    public void handleBufferStopEvent(final BufferStopEvent event) {
        if (mForwardPlaybackEvents) {
            if (!event.mIsInCachedRegion) {
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(event));
            }
        }
    }

    @Subscribe
    public void handleCompletedEvent(final PlaybackCompletedEvent event) {
        if (mForwardPlaybackEvents) {
            // Two jittered paths end the event with onEventEnd instead of notifyCompleted. One is
            // a completion driven by a player close signal; the other is a live stream whose
            // manifest is static. Either one returns before notifyCompleted.
            if (mConfig.shouldJitterClosePlayerSignal() && event.mIsPlayerCloseDriven) {
                DLog.errorf("Jittering playback completed based on close player signal");
                mListenerProxy.onEventEnd();
                return;
            }

            if (mConfig.shouldJitterStaticManifestEnd()
                    && !event.mContentSessionContext.mManifest.isDynamic()
                    && event.mContentSessionContext.mVideoSpec.isLiveStream()) {
                DLog.errorf("Jittering playback completed based on last frame in static live manifest");
                mListenerProxy.onEventEnd();
                return;
            }

            mOwner.notifyCompleted();
        }
    }

    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent event) {
        // Try to get the auto reset error
        MediaException initialException = event.mPlaybackException;
        // The DRM system may translate the exception. The translated one decides the error
        // reported to listeners, while the original one is passed to terminate.
        final MediaException exception = mDrmSystem.handlePossibleAutoResetException(initialException);

        DLog.errorf("MediaException caught!  initial exception: %s, translated to: %s", initialException, exception);

        final boolean keepOnBuffering = false;
        // If a restart is outstanding, it is closed as failed first. Listeners then see the
        // restart end, such as an audio track FAILURE, before the error. Forwarding is left off
        // afterwards.
        if (!mForwardPlaybackEvents) {
            // There is an outstanding restart; send the restart end event before posting the error.
            onRestartEnd(false);
        }
        // The device reboot config maps the translated exception to the error that notifyError
        // reports.
        mOwner.notifyError(mDeviceRebootErrorConfig.getPlaybackError(exception));

        mOwner.terminate(keepOnBuffering, initialException);
    }

    // Fails with a NullPointerException while events are being forwarded.
    @Subscribe
    public void handleLiveTimeWindowRestrictedEvent(final LiveTimeWindowRestrictedEvent event) {
        if (mForwardPlaybackEvents) {
            throw new NullPointerException();
        }
    }

    @Subscribe
    public void handleInitialLoadingEvent(final InitialLoadingEvent event) {
        // Only send initial loading start event once.
        if (!mHasSentInitialLoadingEvent) {
            // The INITIAL_LOADING buffer start sent here is closed by the INITIAL_LOADING buffer
            // end in handlePlaybackStartEvent.
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, getEventContext(event), null);
            mHasSentInitialLoadingEvent = true;
        }
    }


    @Subscribe
    public void handlePauseEvent(final PauseEvent event) {
        // Pause, resume, seek, status and time data handlers ignore mForwardPlaybackEvents, so
        // they reach listeners even during a restart.
        mListenerProxy.onPause(getEventContext(event));
    }

    /**
     * When a {@link PlaybackMetadataAvailableEvent} is posted, this
     * method is called so there is a chance to send the events to the
     * listeners.
     */
    @Subscribe
    public void handlePlaybackMetadataAvailableEvent(final PlaybackMetadataAvailableEvent event) {
        // Unless configured otherwise, the listener isn't notified about this event during restart.
        if (mDeviceRebootErrorConfig.mForwardPlaybackMetadataAvailableEventDuringRestart.getValue().booleanValue() ||
                mForwardPlaybackEvents) {
            // Forwarded when either the config flag is on or no restart is in progress.
            mListenerProxy.onContentMetadataAvailable(
                    event.mAvailableResolutions, event.getVideoFramerateFps());
        }
    }

    @Subscribe
    public void handlePlaybackRightsValidatedEvent(final PlaybackRightsValidatedEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onPlaybackRightsValidated(event.mPlaybackAuthorityId, event.mSessionToken);
        }
    }

    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent event) {
        /**
         * Order of execution in this method is important. Playback events are sent in
         * the following order:
         * <p>
         *     1) BufferEndEvent(PlaybackBufferEvent.INITIAL_LOADING)
         *     2) onStart and onDynamicRangeChange on the listener proxy
         *     3) onStarted on the owner's event listener
         */
        if (!mHasSentPlaybackStartEvent) {

            // One context is shared by the buffer end and onStart, so both carry the same
            // timestamp.
            final PlaybackEventContext eventContext = getEventContext(event);
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, eventContext);

            mListenerProxy.onStart(eventContext);
            mListenerProxy.onDynamicRangeChange(event.mIsHdr);

            // The data source is read from the owner's playback session at the moment playback
            // first starts.
            final PlaybackDataSource dataSource = mOwner.mPlaybackSession.getDataSource();
            DLog.logf("Notifying started.");
            mOwner.mEventListenerProxy.onStarted(dataSource);
            mHasSentPlaybackStartEvent = true;
        }
        // This sits outside the one-shot block. A restart's start event, which arrives after the
        // first start was already reported, therefore still ends the restart as successful and
        // turns forwarding back on.
        if (!mForwardPlaybackEvents) {
            onRestartEnd(true);
            mForwardPlaybackEvents = true;
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(final PlaybackStopEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onStop(getEventContext(event));
        }
    }

    @Subscribe
    public void handlePreparedEvent(final PlaybackLoadedEvent event) {
        // If this SMF VideoPlayer has been terminated, the player state is left untouched.
        if (mOwner.mIsTerminated) {
            // A terminated player keeps its state, but the one-shot prepared notification below
            // still runs.
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s",
                    mOwner);
        } else {
            // Marks the owner prepared and ends any seek in progress.
            mOwner.mIsPrepared = true;
            mOwner.mIsSeeking = false;

            // Only hold a Wi-Fi lock if we are playing back remote content
            ContentSession contentSession = mOwner.mPlaybackSession.getContentSession();
            // Checks from position zero whether all content is already on the device. Only if it
            // isn't, a lock from the owner's power lock factory is stored.
            if (!contentSession.isFullyDownloadedFromNanos(0 /* startNanos */)) {
                mOwner.mWifiLock.set(mOwner.mPowerLockFactory.newWifiLock("VideoPlayerWifiLock"));
            }

            // The session is read again here and null-checked. The language is refreshed only
            // outside a restart, and an IllegalStateException leaves the previously cached value
            // in place.
            contentSession = mOwner.mPlaybackSession.getContentSession();
            if (!mOwner.isRestarting() && contentSession != null) {
                try {
                    final String language = contentSession.getContext().mStreamSelections
                            .mPrimaryAudioStreamAndQualityPair.mStreamIndex.getLanguage();
                    mOwner.mCachedLanguage.set(Optional.fromNullable(language));
                } catch (final IllegalStateException e) {
                    DLog.logf("The content session is under (re)construction. Using cached language.");
                }
            }

            final Optional<String> cachedLanguage = mOwner.mCachedLanguage.get();
        }

        // Runs whether or not the player was terminated, but notifyPrepared fires only once per
        // adapter.
        if (!mHasSentPlaybackLoadedEvent) {
            mOwner.notifyPrepared(mOwner.mPlaybackSession.getDataSource());
            mHasSentPlaybackLoadedEvent = true;
        }
    }

    @Subscribe
    public void handleRequestRestartEvent(final PlaybackRestartEvent playbackRestartEvent) {
        Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        // Example for LIVE_RESTART_ON_ORIGIN_FAILOVER with a restart time of 5000 ms. On a live
        // stream with UTC restart off, the session starts at 5000 ms. With UTC restart on, it
        // starts at the owner's UTC position. On a non-live stream, it starts at the current
        // position and the 5000 is ignored.
        TimeSpan actualStartTime;
        // Depending on the restart reason, calculate a start time for the restarted session
        switch (playbackRestartEvent.getType()) {
            case PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER:
                if (playbackRestartEvent.mRestartTimeMillis > 0) {
                    if (mOwner.mVideoSpecification.get().isLiveStream()) {
                        final long restartTimeMillis = mOwner.mPlayerRestartConfig.isUTCBasedRestartEnabled()
                                ? mOwner.getCurrentPositionUTC()
                                : playbackRestartEvent.mRestartTimeMillis;
                        actualStartTime = TimeSpan.fromMilliseconds(restartTimeMillis);
                    } else {
                        actualStartTime = mOwner.getCurrentPositionAsTimeSpan();
                    }
                } else {
                    // With no positive restart time, the UTC position is used only when UTC
                    // restart is enabled and the owner's spec exists and is live. Otherwise the
                    // current position is used.
                    if (mOwner.mPlayerRestartConfig.isUTCBasedRestartEnabled()
                            && mOwner.mVideoSpecification.get() != null
                            && mOwner.mVideoSpecification.get().isLiveStream()) {
                        actualStartTime = TimeSpan.fromMilliseconds(mOwner.getCurrentPositionUTC());
                    } else {
                        actualStartTime = mOwner.getCurrentPositionAsTimeSpan();
                    }
                }
                break;
            case PlaybackRestartEvent.LIVE_KEY_ROTATION:
                // Key rotation starts exactly at the event's restart time, with no UTC or position
                // adjustment.
                actualStartTime = TimeSpan.fromMilliseconds(playbackRestartEvent.mRestartTimeMillis);
                break;
            default:
                // Every other restart type uses the same UTC-or-current-position rule as a
                // failover without a restart time.
                if (mOwner.mPlayerRestartConfig.isUTCBasedRestartEnabled()
                        && mOwner.mVideoSpecification.get() != null
                        && mOwner.mVideoSpecification.get().isLiveStream()) {
                    actualStartTime = TimeSpan.fromMilliseconds(mOwner.getCurrentPositionUTC());
                } else {
                    actualStartTime = mOwner.getCurrentPositionAsTimeSpan();
                }
        }

        // Prefers the session context's spec and falls back to the owner's stored spec when the
        // context has none.
        final VideoSpecification fullVidSpec = (mOwner.mPlaybackSession.getContext().getVideoSpec() == null)
                ? mOwner.mVideoSpecification.get()
                : mOwner.mPlaybackSession.getContext().getVideoSpec();

        // Update VideoSpecification with new values based on PlaybackRestartEvent
        final VideoSpecification.Builder builder = new VideoSpecification.Builder(fullVidSpec);
        // Only the start time and video region change; everything else is copied from fullVidSpec.
        builder.mStartTime = actualStartTime;
        builder.mVideoRegion = mOwner.mVideoRegion;
        final VideoSpecification trimmedSpec = builder.build();

        // If the restart is caused by livekeyrotation, add a delay to the restart, else restart directly
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.LIVE_KEY_ROTATION) {
            final long timeNow = mOwner.getCurrentPosition();
            // Example: restart time 12000, position 10000, configured maximum 5000 gives a 2000 ms
            // delay. If the position is already past 12000, the delay clamps to 0 and the restart
            // fires at once. With a restart time of 30000, the delay is capped at 5000.
            final long timeFromNow = Math.max(0, playbackRestartEvent.mRestartTimeMillis - timeNow);
            final long configDelay = LiveKeyRotationConfig.SingletonHolder.INSTANCE
                    .mMaxLiveKeyRotationRestartDelayMillis.getValue().longValue();
            final long delayMillis = Math.min(timeFromNow, configDelay);

            /*
             * restart player with the updated spec after a delay
             */
            final Timer restartTimer = new Timer();
            restartTimer.schedule(new SmoothStreamingVideoPlayer.RestartTimerTask(mOwner, trimmedSpec,
                    playbackRestartEvent, restartTimer), delayMillis);
        } else {
            // All other causes restart right away on the calling thread.
            mOwner.restart(trimmedSpec, playbackRestartEvent);
        }
    }

    @Subscribe
    public void handleRestartBeginEvent(final RestartBeginEvent event) {
        final PlaybackEventContext.PlayerType playerType = PlaybackEventContext.PlayerType.MAIN_PLAYER;
        DLog.logf("Event adapter received RestartBeginEvent of type " + event.mCause.getTypeString());
        // Forwarding is switched off before anything else, so gated handlers drop events until
        // onRestartEnd closes the restart. The cause is kept for that call.
        mForwardPlaybackEvents = false;
        mOwner.mIsRestarting.set(true);
        mPlaybackRestartEvent = event.mCause;

        switch (mPlaybackRestartEvent.getType()) {
            case PlaybackRestartEvent.LIVE_KEY_ROTATION:
                // These buffer starts use the owner's current position and are matched by buffer
                // ends of the same type in onRestartEnd.
                mListenerProxy.sendBufferStartEvent(
                        PlaybackBufferEventType.LIVE_KEY_ROTATION,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), playerType),
                        null);
                break;
            case PlaybackRestartEvent.LIVE_RESTART_ON_ORIGIN_FAILOVER:
                mListenerProxy.sendBufferStartEvent(
                        PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                        new PlaybackEventContext(mOwner.getCurrentPosition(), playerType),
                        null);
                break;
            case PlaybackRestartEvent.AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.AUDIO_TRACK_AND_FORMAT_CHANGE:
                final List<String> oldAudioTrackIds = event.mOldSpec.mAudioTrackIds;
                final List<String> newAudioTrackIds = event.mNewSpec.mAudioTrackIds;
                // Only the first id of each list is reported, and an empty list gives absent. For
                // example, [] becomes absent and ["a","b"] becomes "a".
                final Optional<String> oldAudioTrackId = (oldAudioTrackIds.size() == 0) ? Optional.<String>absent() : Optional.of(oldAudioTrackIds.get(0));
                final Optional<String> newAudioTrackId = (newAudioTrackIds.size() == 0) ? Optional.<String>absent() : Optional.of(newAudioTrackIds.get(0));
                mListenerProxy.onAudioTrackChangeStarted(oldAudioTrackId, newAudioTrackId);
                break;
            default:
                // do nothing
        }
        /*
         * for all restart types, aloysius should only record those configured in the stall restart config
         */
        if (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldBeReportedToAloysius(mPlaybackRestartEvent.getTypeString())) {
            mAloysiusStallEventReporter.reportStallEvent(mPlaybackRestartEvent);
        }
    }

    @Subscribe
    public void handleResumeEvent(final ResumeEvent event) {
        mListenerProxy.onResume(getEventContext(event));
    }

    @Subscribe
    public void handleSeekEndEvent(final SeekEndEvent event) {
        // The owner's seeking flag is cleared before listeners are notified.
        mOwner.mIsSeeking = false;
        final PlaybackEventContext context = getEventContext(event);
        // Only send the buffer event if it is out-of-cached region.
        if (!event.mIsInCachedRegion) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, context);
        } 

        // onSeekEnd is sent whether or not the seek left the cached region.
        mListenerProxy.onSeekEnd(context);
    }

    @Subscribe
    public void handleSeekStartEvent(final SeekStartEvent event) {
        final PlaybackEventContext context = getEventContext(event);
        // Only send the buffer event if it is out-of-cached region.
        if (!event.mIsInCachedRegion) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, context, null);
        }

        // onSeekStart always receives the target timestamp; the SEEK buffer start above only
        // happens for uncached targets.
        mListenerProxy.onSeekStart(event.mTargetTimeStamp, context);
    }

    @Subscribe
    public void handleSeekUpdateEvent(final SeekUpdateEvent event) {
        final PlaybackEventContext context = getEventContext(event);
        // Send buffer start/end events when the seek moves out of or into the cached region
        if (event.mOldInCachedRegion && !event.mNewInCachedRegion) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, context, null);
        } else if (!event.mOldInCachedRegion && event.mNewInCachedRegion) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, context);
        }
    }

    @Subscribe
    public void handleStatusEvent(final StatusEvent event) {
        Preconditions.checkNotNull(event, "StatusEvent");

        // The same status event feeds both performance evaluators before the time update is sent.
        mHighFrameRatePlayerPerformanceEvaluator.processPerformanceData(
                event.mEventTimeStamp, event.mRendererPerformanceData);

        mAutoEvalPlayerPerformanceEvaluator.processPerformanceData(event);

        // Send the last rendered timestamp, converted from nanoseconds to milliseconds, to the listener proxy
        mListenerProxy.onTimeDataChange(TimeUnit.MILLISECONDS.convert(
                event.mLastRenderedTimestampInNanoseconds, TimeUnit.NANOSECONDS));
    }

    @Subscribe
    public void handleTimeDataChangeEvent(final TimeDataChangeEvent timeDataChangeEvent) {
        Preconditions.checkNotNull(timeDataChangeEvent, "timeDataChangeEvent");
        // Like handleStatusEvent, this calls onTimeDataChange, but it passes the playback
        // position, which is already in milliseconds.
        mListenerProxy.onTimeDataChange(timeDataChangeEvent.mPlaybackCurrentPositionInMs);
    }

    @Subscribe
    public void handleVideoQualityChangeEvent(final VideoQualityChangeEvent event) {
        if (mForwardPlaybackEvents) {
            // Sends the bitrate, current and available resolutions and the event context, but only
            // while no restart is in progress.
            mListenerProxy.onVideoQualityChanged(event.getBitrate(), event.mCurrentResolution,
                    event.mAvailableResolutions, getEventContext(event));
        }
    }

    @Subscribe
    public void handleErrorEvent(final RetriablePlaybackErrorEvent event) {
        final MediaException initialException = event.mPlaybackException;

        // Only these three error codes are acted on; any other retriable error passes through
        // without effect.
        final MediaInternalErrorCode mediaInternalErrorCode = initialException.getErrorCode();
        if (mediaInternalErrorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION ||
            mediaInternalErrorCode == PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED ||
            mediaInternalErrorCode == PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED) {
            Preconditions.checkNotNull(initialException, "initialException");
            Preconditions.checkNotNull(mediaInternalErrorCode, "errorCode");

            final PVDownloadPlayerShim download = mOwner.mPlaybackSession.getDownload();
            // Checks run in priority order. First, a title recorded as fully downloaded turns
            // buffering into a fatal FILE_MISSING error, whatever the code. Next comes the
            // no-data-connection code. Last, the restriction is reported as download or streaming.
            // Example: a download not yet DOWNLOADED with
            // PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED yields
            // DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT.
            if (download != null && download.getState() == UserDownloadState.DOWNLOADED) {
                // Buffering on fully downloaded content means some of it is missing on disk
                final ContentException contentException = new ContentException(ContentException.ContentError.FILE_MISSING,
                        "Download info indicated fully downloaded content, but not all content is present on disk (encountered buffering before end of content).",
                        null, null);
                final ContentSession contentSession = mOwner.mPlaybackSession.getContentSession();
                // This becomes a fatal error event on the owner's transport. It carries the
                // current position, the original message, and the consumption id when a content
                // session exists.
                mOwner.mPlaybackEventTransport.postEvent(new FatalPlaybackErrorEvent(mOwner.getCurrentPositionAsTimeSpan(),
                        contentException, initialException.getMessage(),
                        contentSession != null ? contentSession.getConsumptionId() : null));
            } else if (mediaInternalErrorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
                mOwner.notifyError(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
            } else if (download != null) {
                mOwner.notifyError(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            } else {
                mOwner.notifyError(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            }
        }
    }

    @Subscribe
    public void handleErrorEvent(PlaybackNeedsTerminationEvent event) {
        Preconditions.checkNotNull(event, "event");
        DLog.logf("terminating playback based on PlaybackNeedsTerminationEvent with cause %s", event.mMediaException);
        // Terminates directly. Unlike the fatal path, it does no DRM translation, no restart-end
        // handling and no error notification.
        mOwner.terminate(false, event.mMediaException);
    }

}
