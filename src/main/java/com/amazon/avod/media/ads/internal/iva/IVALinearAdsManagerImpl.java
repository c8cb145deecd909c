/*
 * Drives SIMID interactive creatives for linear ads on top of the video player's IVA web
 * container. A received IVA extension starts one container load, whose result gates
 * `preloadCreative`, which builds one player per ad id into a shared map. `startCreative` marks
 * one of those players as current, ending any previous one, and the event-bus handlers forward
 * playback events only to that current player. `handleStatusEvent` ends the current creative when
 * playback passes its end time, and `deInit` ends every remaining creative and unsubscribes from
 * events.
 */
package com.amazon.avod.media.ads.internal.iva;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.api.livetracking.Extension;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.amazon.avod.media.ads.internal.AdErrorReporter;
import com.amazon.avod.media.ads.internal.LiveAdUtil;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.session.AmazonVideoPlayer;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayer;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayerFactory;
import com.amazon.avod.playback.session.iva.simid.DefaultAdClipSimidPlayerFactory;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidState;
import com.amazon.avod.playback.session.iva.simid.IVAContainerLoadStatus;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;
import com.amazon.avod.playback.session.iva.simid.message.EndCreativeCode;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class IVALinearAdsManagerImpl implements IVALinearAdsManager {

    /**
     * Process-wide IVA configuration; `isExtensionSupported` reads its enable flag on every call.
     */
    public final IVAServerConfig mIvaServerConfig;
    public final AdHttpClient mAdHttpClient;
    public final AdClipSimidPlayerFactory mAdClipSimidPlayerFactory;
    public final AdErrorReporter mAdErrorReporter;

    /**
     * Players keyed by ad id, from preload until `endCreative` removes them. Concurrent because
     * event handlers and the public calls may run on different threads.
     */
    public final ConcurrentHashMap<String, AdClipSimidPlayer> mAdIdSimidPlayerMap;
    /**
     * The single started player that receives playback events, or null when none is started.
     * `startCreative` replaces it, and `endCreative` clears it only when it holds the player being
     * ended.
     */
    public final AtomicReference<AdClipSimidPlayer> mCurrentSimidPlayer = new AtomicReference<>();
    /**
     * Stays null until the first `onExtensionReceived`. It becomes PENDING_LOAD, then takes
     * whatever status the container load reports. `preloadCreative` accepts only SUCCEEDED.
     */
    public final AtomicReference<IVAContainerLoadStatus> mIVAContainerLoadStatus = new AtomicReference<>();
    public final AmazonVideoPlayer mAmazonVideoPlayer;

    public final IVAEventReporter mIvaEventReporter;
    public final EventDispatcher mPlaybackEventDispatcher;
    /**
     * Set once by `deInit`. After that, `preloadCreative` refuses new creatives.
     */
    public final AtomicBoolean mDeInited = new AtomicBoolean(false);
    /**
     * Throttle state for media time updates, read and written only in `handleStatusEvent`.
     */
    public IVALiveEventing mIvaLiveEventing;

    /**
     * The executor is used only by the error reporter. The video player may be a type other than
     * `AmazonVideoPlayer`, in which case IVA support is reported as unavailable.
     */
    public IVALinearAdsManagerImpl(final AdHttpClient adHttpClient,
                                   final ExecutorService executorService,
                                   final VideoPlayer videoPlayer,
                                   final EventDispatcher eventDispatcher) {
        final IVAServerConfig iVAServerConfig = IVAServerConfig.SingletonHolder.INSTANCE;
        final AdClipSimidPlayerFactory adClipSimidPlayerFactory = new DefaultAdClipSimidPlayerFactory();
        final IVAEventReporter ivaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;
        mPlaybackEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "eventDispatcher can't be null");
        mAdHttpClient = Preconditions.checkNotNull(adHttpClient, "adHttpClient can't be null");
        mAdErrorReporter = new AdErrorReporter(Preconditions.checkNotNull(executorService, "executorService can't be null"));
        mAdIdSimidPlayerMap = new ConcurrentHashMap<>();
        mIvaLiveEventing = new IVALiveEventing();
        // null when the player is not an AmazonVideoPlayer
        mAmazonVideoPlayer = CastUtils.castTo(videoPlayer, AmazonVideoPlayer.class);

        mAdClipSimidPlayerFactory = Preconditions.checkNotNull(adClipSimidPlayerFactory, "adClipSimidPlayerFactory can't be null");

        mIvaEventReporter = Preconditions.checkNotNull(ivaEventReporter, "ivaEventReporter can't be null");
        mIvaServerConfig = Preconditions.checkNotNull(iVAServerConfig, "ivaServerConfig can't be null");

        // Registered last, so every field is assigned before any subscribed handler can run.
        mPlaybackEventDispatcher.registerEventBusHandler(this);
    }


    @Override
    public void deInit() {
        // `compareAndSet` makes teardown run at most once, even with concurrent callers.
        if (mDeInited.compareAndSet(false, true)) {
            // copy the keys since endCreative removes entries from the map
            Set<String> allAdIds = new HashSet<>(mAdIdSimidPlayerMap.keySet());
            for (String adId : allAdIds) {
                // Each call removes that id from the map and, if the player is current, clears the
                // current reference.
                endCreative(adId);
            }
            // stop listening to playback events
            mPlaybackEventDispatcher.unregisterEventBusHandler(this);
        }
    }

    @Override
    public void endCreative(String adId) {
        // Removing first means a second `endCreative` for the same id finds nothing and only logs
        // a warning.
        final AdClipSimidPlayer adClipSimidPlayerCurrent = mAdIdSimidPlayerMap.remove(adId);
        if (adClipSimidPlayerCurrent != null) {
            // Clears the current reference only if it still points at this player, so a newer
            // current player is left in place. Otherwise a warning names whichever player is
            // current.
            if (!mCurrentSimidPlayer.compareAndSet(adClipSimidPlayerCurrent, null)) {
                AdClipSimidPlayer currentPlayer = mCurrentSimidPlayer.get();
                DLog.warnf("IVALinearAdsManagerImpl.endCreative: AdClipSimidPlayer(%s) was ended "
                                + "without being current player(%s)",
                        adId,
                        currentPlayer != null ? currentPlayer.getAdId() : "<NULL>");
            }

            // The player is told its media ended before its creative is closed with the auto-close
            // code.
            adClipSimidPlayerCurrent.postMediaEnded();
            adClipSimidPlayerCurrent.getAdClipState();
            adClipSimidPlayerCurrent.endCreative(EndCreativeCode.AUTO_CLOSE);
        } else {
            DLog.warnf("IVALinearAdsManagerImpl.endCreative: AdClipSimidPlayer for %s doesn't exist", adId);
        }
    }

    /**
     * This and the following handlers translate playback events into SIMID media messages for the
     * current player only. Preloaded players that were never started get none of them. A buffer
     * start is reported as a stall.
     */
    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        Preconditions.checkNotNull(bufferStartEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            currentSimidPlayer.postMediaStalled();
        }
    }

    @Subscribe
    public void handleBufferStopEvent(final BufferStopEvent bufferStopEvent) {
        Preconditions.checkNotNull(bufferStopEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            // Leaving the buffering state is reported as playing again.
            currentSimidPlayer.postMediaPlaying();
        }
    }

    @Subscribe
    public void handleFatalPlaybackErrorEvent(final FatalPlaybackErrorEvent fatalPlaybackErrorEvent) {
        Preconditions.checkNotNull(fatalPlaybackErrorEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            // A fatal playback error is passed to the creative as a general linear ad error.
            currentSimidPlayer.fatalError(AdInfoErrorCode.GENERAL_LINEAR_ERROR);
        }
    }

    @Subscribe
    public void handlePauseEvent(final PauseEvent pauseEvent) {
        Preconditions.checkNotNull(pauseEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            currentSimidPlayer.postMediaPause();
        }
    }

    @Subscribe
    public void handlePlaybackRestartEvent(final PlaybackRestartEvent playbackRestartEvent) {
        Preconditions.checkNotNull(playbackRestartEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            // A restart is reported the same way as a start: as media playing.
            currentSimidPlayer.postMediaPlaying();
        }
    }

    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        Preconditions.checkNotNull(playbackStartEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            currentSimidPlayer.postMediaPlaying();
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(final PlaybackStopEvent playbackStopEvent) {
        Preconditions.checkNotNull(playbackStopEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            // Stopping playback ends the current creative's media but does not end its creative or
            // remove it from the map.
            currentSimidPlayer.postMediaEnded();
        }
        // stop listening to events since playback has been stopped
        mPlaybackEventDispatcher.unregisterEventBusHandler(this);
    }

    @Subscribe
    public void handleResumeEvent(final ResumeEvent resumeEvent) {
        Preconditions.checkNotNull(resumeEvent, "event");
        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        if (currentSimidPlayer != null) {
            // Resume maps to a play message, while buffer stop, start and restart map to playing.
            currentSimidPlayer.postMediaPlay();
        }
    }

    @Subscribe
    public void handleStatusEvent(final StatusEvent statusEvent) {
        Preconditions.checkNotNull(statusEvent, "event");

        final AdClipSimidPlayer currentSimidPlayer = mCurrentSimidPlayer.get();
        // Both players are read once into locals so the checks and the calls below use the same
        // references.
        final AmazonVideoPlayer amazonVideoPlayer = mAmazonVideoPlayer;

        if (amazonVideoPlayer != null && currentSimidPlayer != null) {
            final long rawVideoPositionMs = LiveAdUtil.getRawVideoPositionInMillisecond(amazonVideoPlayer);
            // Converted to seconds because the ad end time and the SIMID time messages are in
            // seconds. For example, 12,500 ms becomes 12.5 s.
            final double rawVideoPositionSeconds = rawVideoPositionMs / 1000.0;

            // end the creative once playback reaches the ad end time
            if (rawVideoPositionSeconds >= currentSimidPlayer.getAdEndTimeInSeconds()) {
                // With an ad ending at 30.0 s, any status event at 30.0 s or later ends the
                // creative and clears the current player. Later events then do nothing until
                // another creative starts.
                endCreative(currentSimidPlayer.getAdId());
            } else {
                final IVALiveEventing ivaLiveEventing = mIvaLiveEventing;
                // The player's relative time is set on every status event, even when the time
                // update below is throttled.
                currentSimidPlayer.setAdRelativeCurrentTime(rawVideoPositionSeconds);
                // `Math.abs` means a jump backwards counts the same as moving forwards. Because
                // the last value starts at 0, the first update is posted once the position reaches
                // the configured interval.
                long mediaTimeUpdateMsToPost = Math.abs(rawVideoPositionMs - ivaLiveEventing.mLastIvaTimeUpdateInMs);

                // throttle time updates to the configured frequency
                if (mediaTimeUpdateMsToPost >= ivaLiveEventing.mIvaLiveTimeUpdateInMs) {
                    currentSimidPlayer.postMediaTimeUpdate(rawVideoPositionSeconds);
                    ivaLiveEventing.mLastIvaTimeUpdateInMs = rawVideoPositionMs;
                }
            }
        }
    }

    @Override
    public boolean isExtensionSupported(final Extension vastExtension) {
        // A container status of null or PENDING_LOAD still counts as supported; only
        // FAILED_PERMANENTLY turns support off. The extension must also carry exactly the fixed
        // type string below.
        return mIvaServerConfig.getEnableIVA()
                && mAmazonVideoPlayer != null
                && (mIVAContainerLoadStatus.get() != IVAContainerLoadStatus.FAILED_PERMANENTLY)
            && ("ava.amazon.com/actionable".equals(vastExtension.getType()));
    }

    @Override
    public void onExtensionReceived(final IVAVastExtension ivaVastExtension) {
        // The cheap null read skips the atomic step once loading has begun. The `compareAndSet`
        // then lets exactly one caller start the container load; the extension argument itself is
        // not used here.
        if (mIVAContainerLoadStatus.get() == null) {
            if (mIVAContainerLoadStatus.compareAndSet(null, IVAContainerLoadStatus.PENDING_LOAD)) {
                DLog.logf("IVALinearAdManagerImpl: Initializing IVAContainerStatus");
                // The callback may run later. Until it does, the status stays PENDING_LOAD and
                // every preload is rejected.
                mAmazonVideoPlayer.initializeIVAWebView(status -> {
                    mIVAContainerLoadStatus.set(status);
                });

            }
        }
    }

    @Override
    public void preloadCreative(final String linearAdId,
                                final IVAVastExtension ivaVastExtension,
                                final long assetPositionMs,
                                final long assetDurationMs) {
        DLog.logf("IVALinearAdsManagerImpl.preloadCreative: start preload linear id: %s", linearAdId);
        // Built before the checks, so a null result is one of the rejection reasons below.
        final CreativeInitParams creativeInitParams = CreativeInitParams.fromIVAVastExtension(
                ivaVastExtension, mIvaEventReporter);
        AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler = mAmazonVideoPlayer.mAdClipSimidCreativeJSHandler;
        boolean canPreload = false;

        // Checks run in order, and only the first failing reason is logged. For example, a preload
        // before the container succeeded is rejected even if the id is a duplicate.
        if (mIVAContainerLoadStatus.get() != IVAContainerLoadStatus.SUCCEEDED) {
            DLog.warnf("IVALinearAdsManager.preloadCreative: failed for linearAdId: %s, "
                    + "invalid container load status: %s", linearAdId, String.valueOf(mIVAContainerLoadStatus.get()));
        } else if (mDeInited.get()) {
            DLog.warnf("IVALinearAdsManager.preloadCreative: failed for linearAdId: %s, IVALinearManager already destructed", linearAdId);
        } else if (mAdIdSimidPlayerMap.containsKey(linearAdId)) {
            DLog.warnf("IVALinearAdsManagerImpl.preloadCreative: linearAdId %s already preloaded", linearAdId);
        } else if (creativeInitParams == null) {
            DLog.warnf("IVALinearAdsManager.preloadCreative: failed for linearAdId: %s, "
                    + "IVA VAST extension not available or device is part of blocked list", linearAdId);
        } else if (adClipSimidCreativeJSHandler == null) {
            DLog.warnf("IVALinearAdsManager.preloadCreative: failed for linearAdId: %s, "
                    + "container JS handler is null", linearAdId);
        } else {
            canPreload = true;
        }

        if (!canPreload) {
            return;
        }

        // Checked again because another thread may have added the id since `containsKey`.
        // `putIfAbsent` keeps whichever player was stored first.
        final AdClipSimidPlayer adClipSimidPlayer = mAdIdSimidPlayerMap.get(linearAdId);
        if (adClipSimidPlayer == null) {
            final AdInfoNode adInfoNode = new AdInfoNode(mAdHttpClient, false, linearAdId);
            // Times are handed to the player in seconds. A position of 90,000 ms and a duration of
            // 30,000 ms become 90.0 and 30.0.
            mAdIdSimidPlayerMap.putIfAbsent(linearAdId, mAdClipSimidPlayerFactory.createSimidPlayer(
                    creativeInitParams, adInfoNode, mAdErrorReporter, (double) assetPositionMs / 1000.0, (double) assetDurationMs / 1000.0));
        }
        // Re-read so the player that actually ended up in the map is the one preloaded into the
        // container's JS handler.
        final AdClipSimidPlayer adClipSimidPlayerByTransactionId = mAdIdSimidPlayerMap.get(linearAdId);
        if (adClipSimidPlayerByTransactionId != null) {
            adClipSimidPlayerByTransactionId.preloadCreative(adClipSimidCreativeJSHandler);
        } else {
            DLog.warnf("IVALinearAdsManagerImpl.preloadCreative: cannot preload linear id: %s", linearAdId);
        }
    }

    @Override
    public void startCreative(final String adId) {
        final AdClipSimidPlayer adClipSimidPlayer = mAdIdSimidPlayerMap.get(adId);
        if (adClipSimidPlayer != null) {
            // Swapping atomically lets the previous current player be found and handled. Starting
            // the same player twice only warns and leaves it current.
            final AdClipSimidPlayer adClipSimidPlayerCurrent = mCurrentSimidPlayer.getAndSet(adClipSimidPlayer);
            if (adClipSimidPlayerCurrent != null) {
                if (adClipSimidPlayerCurrent == adClipSimidPlayer) {
                    DLog.warnf("IVALinearAdsManagerImpl.startCreative: AdClipSimidPlayer(%s) "
                            + " was started more than once", adId);
                    return;
                } else {
                    // The old player is removed and its creative closed. Since the current
                    // reference already points at the new player, `endCreative` logs that the old
                    // one was not current.
                    endCreative(adClipSimidPlayerCurrent.getAdId());
                    DLog.warnf("IVALinearAdsManagerImpl.startCreative: oldAdClipSimidPlayer(%s) "
                                    + " was not ended properly when starting %s",
                            adClipSimidPlayerCurrent.getAdId(),
                            adId);
                }
            }
            // Set again after `endCreative`, so the new player is current when its creative
            // starts.
            mCurrentSimidPlayer.set(adClipSimidPlayer);

            // Only a player whose preload succeeded is started and told media is playing.
            // Otherwise it stays current without starting, so status events can still send it time
            // updates and end it at its end time.
            if (adClipSimidPlayer.getAdClipState() == AdClipSimidState.PRELOAD_SUCCEEDED) {
                adClipSimidPlayer.startCreative();
                adClipSimidPlayer.postMediaPlaying();
            } else {
                DLog.warnf("IVALinearAdsManagerImpl.startCreative: expected state for %s is "
                        + "PRELOAD_SUCCEED, but got %s", adId, adClipSimidPlayer.getAdClipState());
            }
        } else {
            DLog.warnf("IVALinearAdsManagerImpl.startCreative: creative for %s doesn't exist", adId);
        }
    }

}
