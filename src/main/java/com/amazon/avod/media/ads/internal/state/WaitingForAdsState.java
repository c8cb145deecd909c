/*
 * Waits for the ad plan while registered as the listener for user-launched playback. It fires
 * AD_PLAN_READY either when the plan is first delivered or when the offer type is in the
 * configured skip list and the user has already launched playback. Each delivery replaces a
 * differing plan in the shared context, but only the first delivery reports a counter metric and
 * fires the trigger. The listener is set on enter and removed on exit.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * This state handles waiting for ad data to be retrieved, or if the user has started playback
 * already it will skip ads playback.
 *
 * @deprecated
 */
@Deprecated
public class WaitingForAdsState extends AdEnabledPlaybackState
        implements UserLaunchedPlaybackListener, AsyncAdPlanRetriever.AsyncAdPlanRetrieverListener {
    public final AdsConfig mAdsConfig;
    public final String mOfferType;
    /**
     * Makes each delivery's plan update and notified-flag check happen together.
     */
    public final Object mAdPlanLock = new Object();
    // Ensures AD_PLAN_READY is triggered only once on retrieval completion
    public boolean mAlreadyNotified = false;

    public WaitingForAdsState(final PlayerStateType stateType,
                              final AdPlaybackStateMachineContext context,
                              final String offerType) {
        super(stateType, context);
        final AdsConfig adsConfig = AdsConfig.getInstance();
        // A null offer type or config fails with NullPointerException at construction.
        Preconditions.checkNotNull(offerType, "offerType");
        mOfferType = offerType;
        Preconditions.checkNotNull(adsConfig, "adsConfig");
        mAdsConfig = adsConfig;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Listening for the user to trigger primary playback
        mContext.setUserLaunchedPlaybackEventListener(this);
        // Checks at once, in case the user launched playback before this state was entered.
        skipAdsIfNecessary();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        mContext.removeUserLaunchedPlaybackEventListener();
    }

    @Override
    public void notifyRetrievalComplete(final AdPlan adPlan) {
        Preconditions.checkNotNull(adPlan, "adPlan");
        synchronized (mAdPlanLock) {
            // The comparison uses equals, so a plan equal to the current one is not replaced.
            if (!mContext.getPlan().equals(adPlan)) {
                mContext.updatePlan(adPlan);
            }
            // Later deliveries still update the plan, but they send no metric and no trigger.
            if (!mAlreadyNotified) {
                mAlreadyNotified = true;
                final String metricValue = "NonSkipped";
                final ImmutableList<String> dimensions =
                        ImmutableList.of("Metric", mOfferType, metricValue);
                Profiler.reportCounterMetric(new SimpleCounterMetric("AdPlanRetrieval", dimensions, 1L));
                DLog.logf("AdPlan retrieval complete.");
                doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
            }
        }
    }

    /**
     * Called to check and skip ads playback if necessary
     */
    public void skipAdsIfNecessary() {
        // Both must hold: the offer type is listed in the config and the user has already launched
        // playback; otherwise nothing happens and the state keeps waiting.
        if (mAdsConfig.mDNWFDOfferTypeList.getValue().contains(mOfferType) && mContext.hasUserLaunchedPlayback()) {
            mContext.getPrimaryEventReporter().reportMetric("AdEvent", "AdPlanSkipped", null, null, null);
            // Set counter metrics to notify the number of skipped ads
            final String metricValue = "Skipped";
            final ImmutableList<String> dimensions =
                    ImmutableList.of("Metric", mOfferType, metricValue);
            Profiler.reportCounterMetric(new SimpleCounterMetric("AdPlanRetrieval", dimensions, 1L));
            DLog.logf("AdPlan retrieval not yet complete. Skipping ads playback for now.");
            // mAlreadyNotified is left unset here, so a plan delivered later still reports its
            // metric and fires the trigger.
            doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
        }
    }

}
