/*
 * Prepares a session's ads before playback in two independent steps. First, if IVA is enabled and
 * the plan contains IVA, it builds the IVA web view on the primary player and blocks until the
 * container reports a releasing status or the configured timeout ends. It then hands the player's
 * creative JS handler to every break. Second, if pre-init preloading is enabled and playback
 * starts at zero, it preloads the first break that starts at zero. The IVA step runs even when
 * preloading is disabled, because the early return comes after it.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.session.AmazonVideoPlayer;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.IVAContainerLoadStatus;
import com.amazon.avod.playback.session.iva.simid.IVAContainerLoadStatusListener;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Pre-initialize any ad that qualifies as a pre-roll (position of 0).
 */
public class PreloadPrerollBreaks extends SimpleTask {
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final AdsConfig mAdsConfig;
    public final IVAServerConfig mIvaServerConfig;

    public PreloadPrerollBreaks(@Nonnull final EventBus eventBus,
                                @Nonnull final ExceptionCallback exceptionCallback,
                                @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mAdsConfig = Preconditions.checkNotNull(AdsConfig.getInstance(), "adsConfig");
        this.mIvaServerConfig = Preconditions.checkNotNull(IVAServerConfig.SingletonHolder.INSTANCE, "ivaServerConfig");
    }

    @Override
    public void execute() throws MediaException {
        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        final TimeSpan startTime = videoSpec.mStartTime;
        final AdPlan adPlan = mPlaybackSessionContext.getAdPlan();
        // A missing video spec or ad plan fails the task with NullPointerException before any IVA
        // or preload work starts.
        Preconditions.checkNotNull(adPlan, "adPlan");

        // Set up IVA for the breaks when IVA is enabled and the ad plan contains IVA.
        final AdEnabledPlaybackManager ivaAdEnabledPlaybackManager = mPlaybackSessionContext.getAdEnabledPlaybackManager();
        boolean isIvaEnabled = mIvaServerConfig.getEnableIVA();
        DLog.logf("IVA is enabled: %s", isIvaEnabled);
        // The IVA setup is skipped silently when the ad-enabled playback manager is absent, but
        // preloading below still proceeds.
        if (isIvaEnabled && (ivaAdEnabledPlaybackManager != null)) {
        	if (adPlan.isAdPlanContainsIva()) {   
                final AdPlaybackStateMachineContext ivaAdPlaybackStateMachineContext = ivaAdEnabledPlaybackManager.getContext();
                // The primary player must be an AmazonVideoPlayer to host the IVA web view; when
                // the cast gives null, no wait happens and no handler is attached.
                final AmazonVideoPlayer amzVideoPlayer = CastUtils.castTo(ivaAdPlaybackStateMachineContext.mPrimaryVideoPlayer, AmazonVideoPlayer.class);

                if (amzVideoPlayer != null) {
                    // Wait for the IVA container to finish loading, up to the configured timeout.
                    final CountDownLatch ivaContainerLoadStatusLatch = new CountDownLatch(1);
                    // The listener may be invoked several times, but the latch has a count of one,
                    // so only the first releasing status matters and later ones have no effect.
                    amzVideoPlayer.initializeIVAWebView(new IVAContainerLoadStatusListener() {
                        @Override
                        public void onStatusChanged(IVAContainerLoadStatus ivaContainerLoadStatus) {
                            // Statuses with ordinals 0, 1 and 3 do not release the wait.
                            int ordinal = ivaContainerLoadStatus.ordinal();
                            if (ordinal != 0 && ordinal != 1 && ordinal != 3) {
                                ivaContainerLoadStatusLatch.countDown();
                            }
                        }
                    });

                    // Blocks this task's thread for at most the configured number of seconds and
                    // ignores whether the latch was released. A container that never reports a
                    // releasing status therefore delays the task by the full timeout, after which
                    // it continues. An interrupt does not cut the wait short.
                    Uninterruptibles.awaitUninterruptibly(ivaContainerLoadStatusLatch, mIvaServerConfig.mIvaContainerTimeoutInSeconds.getValue().intValue(), TimeUnit.SECONDS);

                    // Pass the IVA WebView's creative JS handler into the breaks.
                    final AdClipSimidCreativeJSHandler adClipSimidJSCreativeHandler = amzVideoPlayer.mAdClipSimidCreativeJSHandler;
                    // The handler is read after the wait, so if loading timed out before the
                    // handler was set, no break receives one.
                    if (adClipSimidJSCreativeHandler != null) {
                        // Every break in the plan gets the same handler, not only pre-rolls.
                        for (final AdBreak adBreak : adPlan.getBreaks()) {
                            adBreak.setIvaCreativeJSHandler(adClipSimidJSCreativeHandler);
                        }
                    }
                }
            }
        }

        if (!mAdsConfig.getPreInitAdPreloadingEnabled()) {
            return;
        }
        // Preloading only applies when playback starts at zero; resuming mid-title preloads
        // nothing.
        if (startTime.isZero()) {
            // Stays null when there is no content session, and preload then receives a null
            // session id.
            String sessionId = null;
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            if (contentSession != null) {
                sessionId = contentSession.getConsumptionId();
            }
            // We want to preload the pre-roll break if there is one.
            for (final AdBreak adBreak : adPlan.getBreaks()) {
                if (adBreak.getStartTime().isZero()) {
                    final AdPositionType adPositionType = adBreak.getAdPositionType();
                    final boolean isDraperServerSideAd = adPlan.isDraper();
                    final boolean preferPersistentCacheForDraperPreRolls = mAdsConfig.mEnablePersistentCacheForDraperPreRolls.getValue().booleanValue();
                    final boolean preferPersistentCacheForAvodPreRolls = mAdsConfig.mEnablePersistentCacheForAvodPreRolls.getValue().booleanValue();
                    // The persistent-cache flag is true only for a PRE_ROLL position whose
                    // matching setting is on. For example, a Draper plan with the Draper flag true
                    // and the AVOD flag false gives true, while the same settings on a non-Draper
                    // plan give false.
                    adBreak.preload(
                            startTime,
                            adPositionType == AdPositionType.PRE_ROLL && (isDraperServerSideAd ? preferPersistentCacheForDraperPreRolls : preferPersistentCacheForAvodPreRolls),
                            sessionId
                    );
                    // Only the first zero-start break in plan order is preloaded, even if several
                    // breaks start at zero.
                    break;
                }
            }
        }
    }
}
