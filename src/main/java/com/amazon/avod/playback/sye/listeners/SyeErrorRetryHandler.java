package com.amazon.avod.playback.sye.listeners;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.sye.SyeDomainHolder;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.Iterables;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.ISyeScteChannelInfo;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles SyePlayer error/retry and handles failover
 *
 * Design:
 * When onErrorRetry is called, we schedule a retry on the SyePlayer after the requested delay, and schedule a task on the provided executor with delay to handle the error timeout, i.e. to attempt playback from a fail-over CDN.
 * onStateChange callback will set mHasPlayed to true when it receives SyePlayerState.Playing. Once mHasPlayed is set, subsequent error retry is considered to be midstream.
 * If the requested retry delay exceeds MaxRetryTimeoutMillis, the next SYE domain is tried immediately. If there is none, this results in either
 *   - Video exit due to UDP block (startup), or mid-stream terminate
 *   - Mid-stream fallback
 */
public class SyeErrorRetryHandler implements IStateChangeListener, IErrorListener {

    public final SyeTimelineHolder mSyeTimelineHolder;
    public final ScheduledExecutorService mExecutor;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    public final PlaybackMediaEventReporters mReporters;
    public final SyeConfig mConfig;
    public final int mMaxRetryTimeoutMillis;
    public final SyeErrorTerminationHandler mErrorTerminationHandler;
    public boolean mHasPlayed = false;
    public ScheduledFuture<?> mRetryTimeoutFuture;
    public ISyePlayer mSyePlayer;

    public SyeErrorRetryHandler(final ScheduledExecutorService executor,
                                final PlaybackListenerProxy playbackListenerProxy,
                                final PlaybackEventTransport eventTransport,
                                final SyeDomainVendingMachine syeDomainVendingMachine,
                                final PlaybackMediaEventReporters reporters,
                                final SyeConfig config,
                                final SyeErrorTerminationHandler errorTerminationHandler,
                                final SyeTimelineHolder timelineHolder) {
        mExecutor = checkNotNull(executor, "executor");
        checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        checkNotNull(eventTransport, "eventTransport");

        mSyeDomainVendingMachine = checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");

        mReporters = checkNotNull(reporters, "reporters");
        mConfig = checkNotNull(config, "config");
        mMaxRetryTimeoutMillis = config.getMaxRetryTimeoutMillis();

        mErrorTerminationHandler = checkNotNull(errorTerminationHandler, "errorTerminationHandler");
        mSyeTimelineHolder = checkNotNull(timelineHolder, "timelineHolder");
    }

    /**
     * Called by SYE on a retryable error. The retry is scheduled on the current SYE domain after
     * retryAfterMillis, together with a timeout task that runs after the max retry timeout.
     * If retryAfterMillis exceeds the max retry timeout, the next SYE domain is tried immediately,
     * or playback is terminated depending on whether it has played yet.
     */
    @Override
    public void onErrorRetry(final SyePlayerError error, final String message, final int retryAfterMillis) {
        // The player must be assigned before the first retry callback, or this throws
        // IllegalArgumentException.
        checkArgument(mSyePlayer != null, "setSyePlayer must be called before start");

        DLog.warnf("SyeErrorRetryHandler#onErrorRetry %s : %s : retryMs %s",
                error, message, retryAfterMillis);

        // The comparison is strictly greater. With a max of 30000 ms, a request of 45000 switches
        // domain at once, while a request of exactly 30000 is still retried on the current domain.
        if (retryAfterMillis > mMaxRetryTimeoutMillis) {
            //If the requested retryAfterMillis > mMaxRetryTimeoutMillis then playback has no chance
            //to restart within the given timeout, therefore we should just try the next CDN immediately
            DLog.warnf("SyeErrorRetryHandler#onErrorRetry, retryAfterMillis exceeds %s", mMaxRetryTimeoutMillis);
            playNextDomainOrFallback();
            // The pending timeout is cancelled after the switch, so its handleErrorTimeout cannot
            // switch domain or terminate again for the same failure.
            if (mRetryTimeoutFuture != null) {
                mRetryTimeoutFuture.cancel(true);
                mRetryTimeoutFuture = null;
            }
        } else {
            //retry playback in current CDN
            if (mExecutor.isTerminated() || mExecutor.isShutdown()) {
                DLog.warnf("onErrorRetry executor is shutdown, player was exiting...");
            } else {
                mExecutor.schedule(this::schedulePlayIfErrored, retryAfterMillis, TimeUnit.MILLISECONDS);
            }
            //trigger a future to stop retry in case playback cannot recover within mMaxRetryTimeoutMillis
            if (mRetryTimeoutFuture == null) {
                if (mExecutor.isTerminated() || mExecutor.isShutdown()) {
                    DLog.warnf("SyeErrorRetryHandler#setErrorHandleTimeout executor is shutdown...");
                } else {
                    // The task keeps the error and message of the retry that created it, not those
                    // of later retries.
                    mRetryTimeoutFuture = mExecutor.schedule(() -> {
                        handleErrorTimeout(error, message);
                    }, mMaxRetryTimeoutMillis, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @Override
    public void onError(SyePlayerError error, String message) {
        // NoOp
    }

    @Override
    public void onStateChange(SyePlayerState fromState, SyePlayerState toState) {
        DLog.logf("SyeErrorRetryHandler#onStateChange from %s -> %s", fromState, toState);
        if (toState == SyePlayerState.Playing) {
            // Nothing in this class resets this flag, so once Playing is reached every later
            // failure is handled as midstream.
            mHasPlayed = true;
            if (mRetryTimeoutFuture != null) {
                mRetryTimeoutFuture.cancel(false);
                mRetryTimeoutFuture = null;
            }
        }
    }

    private void handleErrorTimeout(final SyePlayerError error, final String message) {
        mRetryTimeoutFuture = null;
        // Before the first Playing state, a timeout ends playback as a startup error instead of
        // trying another domain.
        if (mHasPlayed) {
            // If has played before, we try the next CDN
            playNextDomainOrFallback();
        } else {
            DLog.warnf("SyeErrorRetryHandler#handleErrorTimeout, mHasPlayed is false");
            mErrorTerminationHandler.handleStartupError(mSyeDomainVendingMachine.currentSyeDomain().consumptionId);
        }
    }

    private void schedulePlayIfErrored() {
        // If the player has left the error state by the time the delay elapses, the retry does
        // nothing.
        if (mSyePlayer.isInErrorState()) {
            final SyePlayerState state = mSyePlayer.getPlayerState();
            final int channelId = Iterables.<ISyeScteChannelInfo>getFirst(mSyePlayer.getAllScteChannelInfo(), () -> 0).getChannelId();
            // A paused player is resumed. Otherwise start() is called only when the first SCTE
            // channel id is 0 or there is no SCTE channel info, and any other case is left alone.
            if (state == SyePlayerState.Paused) {
                DLog.logf("SyeErrorRetryHandler#schedulePlayIfErrored #RESUME from state %s", state);
                mSyePlayer.playResume();
            } else if (channelId == 0) {
                DLog.logf("SyeErrorRetryHandler#schedulePlayIfErrored #RESTARTING from state %s", state);
                mSyePlayer.start();
            }
        } else {
            DLog.logf("SyeErrorRetryHandler#schedulePlayIfErrored #DO NOTHING");
        }
    }

    public void playNextDomainOrFallback() {
        // Captured before nextSyeDomain() is called, and used both in the switch event and as the
        // id passed on termination.
        String previousConsumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
        checkNotNull(previousConsumptionId, "previousConsumptionId");

        final SyeDomainHolder currentSyeDomainHolder = mSyeDomainVendingMachine.nextSyeDomain();
        // If the switch setting is off, a domain being available still leads to the termination
        // path below.
        if (currentSyeDomainHolder != null && mConfig.mSwitchFrontendUrlEnabledForRetryableError.getValue()) {
            DLog.logf("SyeErrorRetryHandler#playNextDomainOrFailover, switching to SyeDomain %s : %s, "
                            + "switching consumptionId from %s : to %s",
                    currentSyeDomainHolder.syeDomain.getBaseUrl(), currentSyeDomainHolder.syeDomain.getName(),
                    previousConsumptionId, currentSyeDomainHolder.consumptionId);
            // The reporter gets the new consumption id before the player is pointed at the new
            // SyeSystem.
            mReporters.getPlaybackReporter().updateConsumptionId(currentSyeDomainHolder.consumptionId);
            final SyeSystem replacementSyeSystem = new SyeSystem(currentSyeDomainHolder.syeDomain,
                    currentSyeDomainHolder.token);
            mSyePlayer.updateSyeSystem(replacementSyeSystem);

            // With this setting, live playback is stopped and restarted from live on the new
            // domain's channel, and other playback types are paused and then resumed.
            if (mConfig.mStopPlaybackBeforeCDNFailover.getValue()) {
                if (mSyeTimelineHolder.getPlaybackType() == PlaybackType.Live) {
                    mSyePlayer.stop();
                    mSyePlayer.playFromLive(currentSyeDomainHolder.channelId);
                } else {
                    mSyePlayer.pause();
                    mSyePlayer.playResume();
                }
            } else {
                mSyePlayer.playResume();
            }

            //TODO : need to find a better way to get the origin info
            final LiveStreamingRestartEvent syeLiveEvent = LiveStreamingRestartEvent.newOriginSwitchEvent(
                    mSyeDomainVendingMachine.currentSyeDomain().consumptionId,
                    null,
                    System.currentTimeMillis(),
                    false,
                    null,
                    null,
                    previousConsumptionId,
                    null
            );
            mReporters.getAloysiusFailoverReporter().handleLiveStreamingRestartEvent(syeLiveEvent);

        } else {
            // With no domain to switch to, the kind of termination depends only on whether
            // playback ever reached Playing.
            if (!mHasPlayed) {
                DLog.warnf("SyeErrorRetryHandler#playNextDomainOrFailover, mHasPlayed is false");
                mErrorTerminationHandler.handleStartupError(previousConsumptionId);
            } else {
                mErrorTerminationHandler.handleMidstreamError(previousConsumptionId);
            }
        }
    }
}
