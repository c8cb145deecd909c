/*
 * Schedules the early preload of an interactive ad's creative. The task fires a lead time before
 * the ad starts and asks the ads manager to preload the parsed extension for that ad's id, start
 * time and duration.
 */
package com.amazon.avod.media.ads.internal.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A Preload IVA timeline task. For handle preloading of IVA resources.
 */
public class PreloadIVATimelineTask implements AdTimelineTask {

    public final IVALinearAdsManager mIvaLinearAdsManager;
    public final IVAVastExtension mIvaVastExtension;
    public final Ads mAds;
    /**
     * Lead time subtracted from the ad's start; it is not checked here, but the IVA converter only
     * builds this task when the ad starts later than the lead, so the resulting time stays
     * positive.
     */
    public final long mPreloadBeforeStartInMilliseconds;

    public PreloadIVATimelineTask(final @Nonnull Ads ads,
                                  final @Nonnull IVAVastExtension ivaVastExtension,
                                  final long preloadBeforeStartInMilliseconds,
                                  final @Nonnull IVALinearAdsManager ivaLinearAdsManager) {
        Preconditions.checkNotNull(ads, "ads can't be null");
        this.mAds = ads;

        Preconditions.checkNotNull(ivaVastExtension, "ivaVastExtension can't be null");
        this.mIvaVastExtension = ivaVastExtension;

        Preconditions.checkNotNull(ivaLinearAdsManager, "ivaLinearAdsManager can't be null");
        this.mIvaLinearAdsManager = ivaLinearAdsManager;

        this.mPreloadBeforeStartInMilliseconds = preloadBeforeStartInMilliseconds;
    }

    @Override
    public long getStartTimeInMilliseconds() {
        // Example: an ad starting at 30000 ms with a 5000 ms lead is scheduled at 25000 ms.
        return mAds.getStartTimeInMilliseconds() - mPreloadBeforeStartInMilliseconds;
    }

    @Override
    public void run() {
        // Passes the ad's own start time and duration, not this task's earlier scheduled time.
        mIvaLinearAdsManager.preloadCreative(mAds.getAdId(), mIvaVastExtension,
                mAds.getStartTimeInMilliseconds(),
                mAds.getDurationInMilliseconds());
    }
}
