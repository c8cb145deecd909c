package com.amazon.avod.playback.session.iva.simid;

import android.os.SystemClock;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.media.ads.internal.AdErrorReporter;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.media.playback.iva.IVAWebViewVisibilityListener;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;
import com.amazon.avod.playback.session.iva.simid.message.EndCreativeArgs;
import com.amazon.avod.playback.session.iva.simid.message.EndCreativeCode;
import com.amazon.avod.playback.session.iva.simid.message.FatalErrorArgs;
import com.amazon.avod.playback.session.iva.simid.message.PreloadArgs;
import com.amazon.avod.playback.session.iva.simid.message.TimeUpdateArgs;
import com.amazon.avod.util.DLog;

import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Represents a SIMID creative which plays for IVA.  There is a J2JS pathway for the SIMID creative and mediaplayer commands to communicate.
 */
public class AdClipSimidPlayer {


    // Handler of the SIMID creative, set once in preloadCreative.
    public final AtomicReference<AdClipSimidCreativeJSHandler> mAdClipSimidCreativeJSHandler;
    // Internal id of the SIMID clip, sent over to SIMID creative in preloadCreative.
    public final String mAdClipSimidId;
    // The AdInfo is used to send error messages
    public final AdInfo mAdInfo;
    // Reporter used to send IVA errors and tracking URLs.
    public final AdErrorReporter mAdErrorReporter;
    // Current time of the video relative to the ad start time.
    public double mRelativeCurrentTime = 0;
    // Relative current time in string and ready to be logged
    public String mRelativeCurrentTimeStr = "-1";
    // Initial parameters parsed from the SIMID ad clip
    public final CreativeInitParams mInitParams;
    // Start time in seconds of the ad relative to ad break.
    public final double mAdStartTime;
    // Duration of the ad in seconds.
    public final double mAdDuration;

    /**
     * Starts at PENDING_PRELOAD. Transitions that must not race use compareAndSet, so only one
     * caller wins each move out of PLAYING, PENDING_PRELOAD or PRELOAD_SUCCEEDED.
     */
    @Nonnull
    public final AtomicReference<AdClipSimidState> mAdClipState;

    public IVAEventReporter mIvaEventReporter;


    /**
     * Non-null only between preloadCreative and the first endCreative, which stops and clears it.
     */
    public AdVisibilityLifecycleObserver mAdClipSimidPlayerVisibilityObserver;

    // Listener associated to this SIMID clip
    public final IVAWebViewVisibilityListener mIvaWebviewVisibilityListener = new IVAWebViewVisibilityListener() {
    };

    /**
     * Constructs an instance of AdClipSimidPlayer.
     *
     * @param initParams Initial parameters parsed from the SIMID ad clip.
     * @param adInfo info of the ad, used to report errors and trackers.
     * @param errorReporter Used if an iva error occurs for this SIMID ad clip to raise an error.
     * @param adStartTime an ad clips start timecode within an ad break.
     * @param adDuration duration of an ad clip in seconds.
     */
    public AdClipSimidPlayer(
                      @Nonnull final CreativeInitParams initParams,
                      @Nonnull final AdInfo adInfo,
                      @Nonnull final AdErrorReporter errorReporter,
                      final double adStartTime,
                      final double adDuration) {

        // Stays empty until the first preloadCreative. Every method here except reportMetrics
        // checks for null before using it.
        mAdClipSimidCreativeJSHandler = new AtomicReference<>();

        mInitParams = checkNotNull(initParams, "initParams");
        // A fresh id for each player. It keys the handler's pending queue, pending start set and
        // start times, and is the first argument of every JS call.
        mAdClipSimidId = UUID.randomUUID().toString();
        mAdInfo = checkNotNull(adInfo, "adInfo");
        mAdErrorReporter = checkNotNull(errorReporter, "errorReporter");
        mAdStartTime = adStartTime;
        mAdDuration = adDuration;

        // Set the default start state of the adclip as pending preload.
        mAdClipState = new AtomicReference<>(AdClipSimidState.PENDING_PRELOAD);

        // Construction fails fast if the shared event reporter singleton is missing.
        mIvaEventReporter = checkNotNull(IVAEventReporter.SingletonHolder.INSTANCE, "ivaEventReporter can't be null");
    }

    /**
     * Intializes handshake with a SIMID creative happens before startCreative.
     *
     * @param creativeJsHandler - {@link AdClipSimidCreativeJSHandler} can't be null
     */
    public void preloadCreative(@Nonnull final AdClipSimidCreativeJSHandler creativeJsHandler) {
        // Set the SIMID creative message handler once only and then return as an erroneous state if second call.
        if (!mAdClipSimidCreativeJSHandler.compareAndSet(null,
                checkNotNull(creativeJsHandler, "adClipSimidCreativeJSHandler"))) {
            // A second preload keeps the first handler and leaves the state and observer
            // untouched.
            DLog.warnf("AdClipSimidPlayer, Preload already called");
            return;
        }

        // Set the AdClipSimidCreativeHandler on which we fire back the JS commands to
        mAdErrorReporter.mAdClipSimidCreativeJSHandler = checkNotNull(creativeJsHandler, "IVA AdClipSimidCreativeJSHandler is null");

        // Created once per successful preload; endCreative is responsible for stopping it.
        mAdClipSimidPlayerVisibilityObserver = new AdClipSimidPlayerVisibilityObserver(mAdClipSimidId, creativeJsHandler);
        mAdClipSimidPlayerVisibilityObserver.start();

        // The getters read the fields at call time, so the creative side sees later state and time
        // changes.
        final AdClipSimidPlayerListener listener = new AdClipSimidPlayerListener() {

            @Override
            public AdClipSimidState getAdClipSimidState() {
                return mAdClipState.get();
            }

            @Override
            public double getAdStartTime() {
                return mAdStartTime;
            }

            @Override
            public double getAdRelativeCurrentTime() {
                return mRelativeCurrentTime;
            }

            @Override
            public double getAdDuration() {
                return mAdDuration;
            }

            @Override
            public IVAWebViewVisibilityListener getWebviewVisibilityListener() {
                return mIvaWebviewVisibilityListener;
            }

            // Sends a message to report the tracking URLs back to us
            @Override
            public void reportTrackers(@Nonnull final List<URL> trackingUrls) {
                AdClipSimidPlayer.this.reportTrackers(trackingUrls);
            }

            // Handles a creative error in case trying to start a creative is unsuccessful.
            @Override
            public void reportFatalError(@Nonnull final IVAErrorCode errorCode, final String errorMessage) {
                // Unlike fatalError(), this sets FATAL_ERROR from any current state.
                hideWebview(true);

                mAdClipState.set(AdClipSimidState.FATAL_ERROR);

                // Fatal error has a predefined error code that can be reported.
                reportErrors(errorCode);
            }

            // Sets the state of the SIMID ad clip.
            @Override
            public void setAdClipSimidState(@Nonnull final AdClipSimidState adClipSimidState) {
                mAdClipState.set(adClipSimidState);
            }

            // Start the ad after preload success.
            @Override
            public void startDelayedCreative() {
                // Goes through the PRELOAD_SUCCEEDED check in startCreative, so the state must
                // already have been set to PRELOAD_SUCCEEDED through setAdClipSimidState for the
                // start to happen.
                AdClipSimidPlayer.this.startCreative();
            }
        };

        // Report a pmet when sending a preload command to an ad creativeSimid
        reportMetrics(IVAPmetMetric.CREATIVE_INIT_PRELOADING, IVAAloysiusMetric.IVACounterMetric.CREATIVE_INIT_PRELOADING);

        final PreloadArgs preloadArgs = new PreloadArgs(listener, mInitParams);

        // There are three outcomes: preload now, queue until the container loads, or fail without
        // a preload.
        if (creativeJsHandler.getContainerLoadStatus() == IVAContainerLoadStatus.SUCCEEDED) {
            creativeJsHandler.preloadCreative(mAdClipSimidId, preloadArgs);
        } else if (creativeJsHandler.getContainerLoadStatus() != IVAContainerLoadStatus.FAILED_PERMANENTLY) {
            // Queue the preload until the container has loaded.
            synchronized (creativeJsHandler.mPendingPreloadQueue) {
                // Keyed by mAdClipSimidId, which is the key endCreative uses to drop the entry.
                // The lock is the same one endCreative takes.
                creativeJsHandler.mPendingPreloadQueue.put(mAdClipSimidId, preloadArgs);
            }
            // A delayed preload is only reported to Aloysius and metrics, not to the error URI.
            reportAloysiusError(IVAErrorCode.AD_CLIP_PRELOAD_DELAYED);
            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_PRELOAD_DELAYED);

            // The container may have loaded meanwhile, so preload the queued clips now.
            if (creativeJsHandler.getContainerLoadStatus() == IVAContainerLoadStatus.SUCCEEDED) {
                creativeJsHandler.preloadPendingClips();
            }
        } else {
            // only FAILED_PERMANENTLY will result in this subsequent pathway.
            mAdClipState.set(AdClipSimidState.PRELOAD_FAILED);
            // Reporting the failed preload is deferred until endCreative().
        }
    }

    /**
     * PostMediaTimeUpdate to the SIMID creative to let it know its current media time.
     *
     * @param newPositionMs time of the media, absolute playback time.
     */
    public void postMediaTimeUpdate(final double newPositionMs) {
        final AdClipSimidCreativeJSHandler creativeSimidHandler = mAdClipSimidCreativeJSHandler.get();

        // Return if no SIMID creative is available or it is not playing.
        if (creativeSimidHandler == null || AdClipSimidState.PLAYING != mAdClipState.get()) {
            return;
        }

        // Ignore updates outside of the time range of the clip.
        if (newPositionMs >= mAdStartTime + mAdDuration || newPositionMs <= mAdStartTime) {
            return;
        }

        // Updates the total media time
        DLog.logf("IVA postMediaTimeUpdate with adClipSimidId - %s", mAdClipSimidId);
        // The time is sent relative to the ad start, with both clip bounds excluded. Example: with
        // mAdStartTime 30 and mAdDuration 15, only positions strictly between 30 and 45 are
        // posted, and 37.5 is sent as 7.5.
        creativeSimidHandler.executeJS(String.format("postMediaTimeUpdate('%s', '%s');", mAdClipSimidId,
                new TimeUpdateArgs(newPositionMs - mAdStartTime).toString()));
    }

    /**
     * Start playback of a SIMID creative.
     * The creative is only started from the PRELOAD_SUCCEEDED state, see {@link AdClipSimidState}.
     */
    public void startCreative() {
        // Return if no SIMID creative is available.
        final AdClipSimidCreativeJSHandler creativeSimidHandler = mAdClipSimidCreativeJSHandler.get();
        if (creativeSimidHandler == null) {
            return;
        }

        // Intermediate state PRELOAD_SUCCEEDED works with compareAndSet w/o the need to introduce locking.
        if (mAdClipState.compareAndSet(AdClipSimidState.PRELOAD_SUCCEEDED, AdClipSimidState.PLAYING)) {
            DLog.logf("IVA starts creative with adClipSimidId - %s", mAdClipSimidId);
            // The start time is recorded under the clip id before the JS start call is issued.
            creativeSimidHandler.mCreativeStartTimes.put(mAdClipSimidId, SystemClock.elapsedRealtime());
            creativeSimidHandler.executeJS(String.format("startCreative('%s');", mAdClipSimidId));

            reportMetrics(IVAPmetMetric.CREATIVE_START_SUCCESS, IVAAloysiusMetric.IVACounterMetric.CREATIVE_START_SUCCESS);

            // Preload is still in progress, so the start is delayed until it succeeds.
        } else if (AdClipSimidState.PENDING_PRELOAD == mAdClipState.get()) {
            // Other states (PLAYING, ENDED, the failure states) make startCreative a no-op.
            synchronized (creativeSimidHandler.mPendingStartSet) {
                creativeSimidHandler.mPendingStartSet.add(mAdClipSimidId);
            }
            // If endCreative is called meanwhile, the clip is removed from the pending start set again.
            reportAloysiusError(IVAErrorCode.AD_CLIP_START_DELAYED);
            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_START_DELAYED);
        }
    }

    /* Ends playback of a SIMID creative.
     * 1. PLAYING : the creative is ended and its webview hidden.
     * 2. PENDING_PRELOAD : the pending preload and start are dropped and a preload failure is reported.
     * 3. PRELOAD_SUCCEEDED : a start failure is reported.
     * 4. PRELOAD_FAILED : a preload failure is reported.
     *
     * @param endCreativeCode can't be null
     * */
    public void endCreative(@Nonnull final EndCreativeCode endCreativeCode) {
        // Fails before any cleanup if the code is null.
        checkNotNull(endCreativeCode, "endCreativeCode");

        // The observer is stopped even when no handler was ever set. Clearing it keeps a repeated
        // endCreative from stopping it twice.
        if (mAdClipSimidPlayerVisibilityObserver != null) {
            mAdClipSimidPlayerVisibilityObserver.stop();
            mAdClipSimidPlayerVisibilityObserver = null;
        }

        final AdClipSimidCreativeJSHandler creativeSimidHandler = mAdClipSimidCreativeJSHandler.get();

        if (creativeSimidHandler == null) {
            return;
        }

        // Normal workflow via endCreative(...) JS method call.
        if (mAdClipState.compareAndSet(AdClipSimidState.PLAYING, AdClipSimidState.ENDED)) {
            DLog.logf("IVA ends creative with adClipSimidId - %s", mAdClipSimidId);
            creativeSimidHandler.executeJS(String.format("endCreative('%s', '%s');", mAdClipSimidId, new EndCreativeArgs(endCreativeCode)));
            reportMetrics(IVAPmetMetric.CREATIVE_ENDED, IVAAloysiusMetric.IVACounterMetric.CREATIVE_ENDED);
            // The webview is hidden as a normal end, not as a fatal error.
            hideWebview(false);

            // endCreative got called before the SIMID preload resolved.
        } else if (mAdClipState.compareAndSet(AdClipSimidState.PENDING_PRELOAD, AdClipSimidState.PRELOAD_FAILED)) {
            synchronized (creativeSimidHandler.mPendingPreloadQueue) {
                creativeSimidHandler.mPendingPreloadQueue.remove(mAdClipSimidId);
            }

            // Also drops any start queued while preloading, so the ended clip is not started
            // later.
            creativeSimidHandler.removeClipFromPendingStartSet(mAdClipSimidId);
            reportErrors(IVAErrorCode.AD_CLIP_PRELOAD_FAILED);
            reportMetrics(IVAPmetMetric.CREATIVE_PRELOAD_ERROR, IVAAloysiusMetric.IVACounterMetric.CREATIVE_PRELOAD_ERROR);
        } else if (mAdClipState.compareAndSet(AdClipSimidState.PRELOAD_SUCCEEDED, AdClipSimidState.START_FAILED)) {
            // The preload succeeded but the creative was never started.
            reportErrors(IVAErrorCode.AD_CLIP_START_FAILED);
            reportMetrics(IVAPmetMetric.CREATIVE_START_FAILURE, IVAAloysiusMetric.IVACounterMetric.CREATIVE_START_FAILURE);
        } else if (mAdClipState.get() == AdClipSimidState.PRELOAD_FAILED) {
            // endCreative got called after the SIMID preload failed.
            reportErrors(IVAErrorCode.AD_CLIP_PRELOAD_FAILED);
            // The state stays PRELOAD_FAILED, so each further endCreative call reports this
            // failure again.
            reportMetrics(IVAPmetMetric.CREATIVE_PRELOAD_ERROR, IVAAloysiusMetric.IVACounterMetric.CREATIVE_PRELOAD_ERROR);
        }
    }

    /**
     * Pings the ad tracking URLs through the error reporter.
     *
     * @param trackingUrls not null - URLs to ping
     */
    void reportTrackers(@Nonnull final List<URL> trackingUrls) {
        // Fails on a null list before anything is sent.
        checkNotNull(trackingUrls, "trackingUrls");

        mAdErrorReporter.sendTrackers(mAdInfo, trackingUrls);
    }

    /**
     * Hides the webview of this SIMID creative.
     *
     * @param fatalError if this was a fatalError.
     */
    public void hideWebview(final boolean fatalError) {
        AdClipSimidCreativeJSHandler creativeSimidHandler = mAdClipSimidCreativeJSHandler.get();

        if (creativeSimidHandler == null) {
            return;
        }

        final AdClipSimidPlayerJSHandler playerJSHandler = creativeSimidHandler.mPlayerJSHandler;
        // A listener exists only once the preload reached the player JS handler's map. Otherwise
        // nothing is hidden.
        final AdClipSimidPlayerListener listener = playerJSHandler.mPreloadListenerMap.get(mAdClipSimidId);
        if (listener != null) {
            playerJSHandler.mIvaCallbacks.hideWebview(listener.getWebviewVisibilityListener(), fatalError);
        }
    }

    public void setAdRelativeCurrentTime(final double relativeCurrentTime) {
        // Values at or before the ad start are ignored and the previous time is kept. Until the
        // first accepted value, errors carry "-1" as the time.
        if (relativeCurrentTime <= mAdStartTime) {
            return;
        }

        // Example: with mAdStartTime 30, an input of 42 stores 12.0 and the string "12.0".
        mRelativeCurrentTime = relativeCurrentTime - mAdStartTime;
        mRelativeCurrentTimeStr = String.valueOf(mRelativeCurrentTime);
    }

    public AdClipSimidState getAdClipState() {
        return mAdClipState.get();
    }

    // End time in seconds of the ad.
    public double getAdEndTimeInSeconds() {
        // Example: start 30 and duration 15 end at 45.
        return mAdStartTime + mAdDuration;
    }

    public String getAdId() {
        return mAdInfo.getAdId();
    }

    // Sends the IVA error to the error URI, if any, and reports it to Aloysius.
    public final void reportErrors(
            @Nonnull final IVAErrorCode ivaErrorCode) {
        checkNotNull(ivaErrorCode, "ivaErrorCode");

        checkNotNull(ivaErrorCode, "ivaErrorCode");
        // The error URI is optional. Without it the error only goes to Aloysius.
        if (mInitParams.getErrorUri() != null) {
            mAdErrorReporter.sendIVAError(mAdInfo, ivaErrorCode.mErrorCode, mInitParams.getErrorUri(), mRelativeCurrentTimeStr);
        }
        reportAloysiusError(ivaErrorCode);
    }


    /**
     * Reports Aloysius only error.
     */
    public void reportAloysiusError(@Nonnull final IVAErrorCode errorCode) {
        checkNotNull(errorCode, "IVAErrorCode can't be null");

        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();

        if (adClipSimidCreativeHandler != null) {
            adClipSimidCreativeHandler.reportAloysiusError(errorCode.mErrorCode, errorCode.mErrorMessage,
                    errorCode.mErrorCode, false, mInitParams.getImpressionId(), mInitParams.getIdentifiers());
        }
    }

    /**
     * Unlike postMediaTimeUpdate, the media events below are posted in any clip state once a
     * handler is set.
     */
    public void postMediaPlay() {
        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            DLog.logf("IVA postMediaPlay with adClipSimidId - %s", mAdClipSimidId);
            adClipSimidCreativeHandler.executeJS(String.format("postMediaPlay('%s');", mAdClipSimidId));
        }
    }

    public void postMediaPause() {
        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            DLog.logf("IVA postMediaPause with adClipSimidId - %s", mAdClipSimidId);
            adClipSimidCreativeHandler.executeJS(String.format("postMediaPause('%s');", mAdClipSimidId));
        }
    }

    public void postMediaStalled() {
        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            DLog.logf("IVA postMediaStalled with adClipSimidId - %s", mAdClipSimidId);
            adClipSimidCreativeHandler.executeJS(String.format("postMediaStalled('%s');", mAdClipSimidId));
        }
    }

    public void postMediaPlaying() {
        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            DLog.logf("IVA postMediaPlaying with adClipSimidId - %s", mAdClipSimidId);
            adClipSimidCreativeHandler.executeJS(String.format("postMediaPlaying('%s');", mAdClipSimidId));
        }
    }

    public void postMediaEnded() {
        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            DLog.logf("IVA postMediaEnded with adClipSimidId - %s", mAdClipSimidId);
            adClipSimidCreativeHandler.executeJS(String.format("postMediaEnded('%s');", mAdClipSimidId));
        }
    }

    public void fatalError(@Nonnull final AdInfoErrorCode errorCode) {
        checkNotNull(errorCode, "errorCode");

        // The creative gets the reportable string of the converted content error, together with
        // the numeric code.
        final String errorMessage = AdManagerBasedAdClip.convertAdInfoErrorToContentError(errorCode).toReportableString();
        checkNotNull(errorMessage, "errorMessage");
        final FatalErrorArgs fatalErrorArgs = new FatalErrorArgs(errorCode.getErrorCode(), errorMessage);

        final AdClipSimidCreativeJSHandler adClipSimidCreativeHandler = mAdClipSimidCreativeJSHandler.get();
        if (adClipSimidCreativeHandler != null) {
            // Only a playing creative gets the fatal error.
            if (mAdClipState.compareAndSet(AdClipSimidState.PLAYING, AdClipSimidState.FATAL_ERROR)) {
                hideWebview(true);

                mAdClipState.set(AdClipSimidState.FATAL_ERROR);

                // The error URI gets the code with the "RTH-IVA_" prefix, the same form used for
                // Aloysius below.
                reportIVAError(errorCode);
                adClipSimidCreativeHandler.reportAloysiusError(errorMessage, errorMessage, "RTH-IVA_" + errorCode.getErrorCode(),
                        true, mInitParams.getImpressionId(), mInitParams.getIdentifiers());

                DLog.logf("IVA sends fatal error with adClipSimidId - %s and fatal error %s", mAdClipSimidId, fatalErrorArgs);
                adClipSimidCreativeHandler.executeJS(String.format("fatalError('%s', '%s');", mAdClipSimidId, fatalErrorArgs.toString()));

                // REX reporting happens only when the shared reporter has it enabled.
                if (mIvaEventReporter.mReportIVAEventsToREX) {
                    mIvaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_PLAYER_FATAL_ERROR, errorMessage);
                }
                adClipSimidCreativeHandler.reportCounterMetricToPmet(IVAPmetMetric.PLAYER_FATAL_ERROR);
            }
        }
    }

    public void reportIVAError(@Nonnull final AdInfoErrorCode adInfoErrorCode) {
        checkNotNull(adInfoErrorCode, "adInfoErrorCode");

        if (mInitParams.getErrorUri() != null) {
            mAdErrorReporter.sendIVAError(mAdInfo, "RTH-IVA_" + adInfoErrorCode.getErrorCode(), mInitParams.getErrorUri(),
                    mRelativeCurrentTimeStr);
        }
    }

    public final void reportMetrics(@Nonnull final IVAPmetMetric iVAPmetMetric,
                               @Nonnull final IVAAloysiusMetric.IVACounterMetric iVACounterMetric) {
        // Requires the handler set by preloadCreative. Every call in this class follows that set
        // or a non-null check.
        mAdClipSimidCreativeJSHandler.get().reportCounterMetricToPmet(iVAPmetMetric);
        mIvaEventReporter.reportCreativeEvent(iVACounterMetric);
    }

}
