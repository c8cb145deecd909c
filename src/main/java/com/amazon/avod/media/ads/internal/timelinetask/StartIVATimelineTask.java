/*
 * Marks the start of an interactive ad's creative: the task is scheduled exactly at the ad's start
 * time and, when run, tells the ads manager to start the creative for that ad's id.
 */
package com.amazon.avod.media.ads.internal.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A Start IVA timeline task. For representing an IVA ads creative start.
 */
public class StartIVATimelineTask implements AdTimelineTask {

    public final IVALinearAdsManager mIVALinearAdsManager;
    public final Ads mAds;

    public StartIVATimelineTask(final @Nonnull Ads ads, final @Nonnull IVALinearAdsManager ivaLinearAdsManager) {
        Preconditions.checkNotNull(ivaLinearAdsManager, "ivaLinearAdsManager can't be null");
        mIVALinearAdsManager = ivaLinearAdsManager;
        Preconditions.checkNotNull(ads, "ads can't be null");
        mAds = ads;
    }

    @Override
    public long getStartTimeInMilliseconds() {
        return mAds.getStartTimeInMilliseconds();
    }

    @Override
    public void run() {
        // Only the ad id is passed, the same id that the preload and end tasks hand to the manager
        // for this ad.
        mIVALinearAdsManager.startCreative(mAds.getAdId());
    }


}
