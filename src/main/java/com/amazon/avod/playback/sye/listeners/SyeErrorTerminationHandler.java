/*
 * Turns a Sye failure that will not be retried into a posted playback event followed by an onError
 * callback carrying a SyeMediaErrorCodeExtra code. Startup failures are reported as UDP blocked,
 * while midstream failures either exit or fall back, as chosen by the mDisableMidStreamFallback
 * config flag. The consumption id passed in is attached to every event it posts.
 */
package com.amazon.avod.playback.sye.listeners;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.sye.events.SyeExitMidStreamEvent;
import com.amazon.avod.playback.sye.events.SyeFallbackMidStreamEvent;
import com.amazon.avod.playback.sye.events.SyeUDPBlockEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

public class SyeErrorTerminationHandler {
    public final PlaybackListenerProxy mPlaybackListenerProxy;
    public final PlaybackEventTransport mPlaybackEventBus;
    public final SyeConfig mSyeConfig;

    public SyeErrorTerminationHandler(final PlaybackListenerProxy playbackListenerProxy,
                                      final PlaybackEventTransport eventTransport,
                                      final SyeConfig config) {
        mPlaybackListenerProxy = checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        mPlaybackEventBus = checkNotNull(eventTransport, "eventTransport");
        mSyeConfig = checkNotNull(config, "syeConfig");
    }

    /**
     * Handles a failure before playback ever started; the UDP block event is posted on the bus
     * before the listener's onError is called.
     */
    public void handleStartupError(final String consumptionId) {
        DLog.warnf("SyeErrorTerminationHandler#handleStartupError, notifying UDP_BLOCKED");
        mPlaybackEventBus.postEvent(new SyeUDPBlockEvent(false, consumptionId));
        mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.UDP_BLOCKED);
    }

    /**
     * With fallback disabled this exits, and the exit event's fatal flag is read from
     * mReportFatalForFallback; otherwise a fallback event is posted tagged PlayingStateTimeout,
     * whatever error led here.
     */
    public void handleMidstreamError(final String consumptionId) {
        if (mSyeConfig.mDisableMidStreamFallback.getValue()) {
            DLog.warnf("SyeErrorTerminationHandler#handleMidstreamError, notifying EXIT_MIDSTREAM");
            mPlaybackEventBus.postEvent(new SyeExitMidStreamEvent(
                    mSyeConfig.mReportFatalForFallback.getValue(), consumptionId));
            mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.EXIT_MIDSTREAM);
        } else {
            DLog.warnf("SyeErrorTerminationHandler#handleMidstreamError, notifying FALLBACK_MIDSTREAM");
            mPlaybackEventBus.postEvent(new SyeFallbackMidStreamEvent(SyePlayerError.PlayingStateTimeout, false,
                    consumptionId));
            mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.FALLBACK_MIDSTREAM);
        }
    }
}
